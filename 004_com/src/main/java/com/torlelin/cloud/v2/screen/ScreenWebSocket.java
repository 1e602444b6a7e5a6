/*
 * Jetty endpoint for binary screen frames. Each frame holds a 4-byte big-endian header length,
 * that many bytes of UTF-8 JSON read into a ScreenResponse, and then the image bytes. onMessage
 * splits the frame and hands the header and the image slice to the ScreenReader, without copying
 * the buffer.
 */
package com.torlelin.cloud.v2.screen;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import org.apache.http.util.Args;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * 5 * 1024 * 1024 allows binary messages of up to 5,242,880 bytes.
 */
@WebSocket(maxBinaryMessageSize = 5 * 1024 * 1024)
public class ScreenWebSocket extends WebSocketCommon {

	private final ScreenReader screenReader;
	private final Gson gson = new Gson();


	public ScreenWebSocket(ScreenReader screenReader, CloseListener2 closeListener) {
		super(closeListener);
		this.screenReader = Args.notNull(screenReader, "screenReader");
	}

	@OnWebSocketMessage
	public void onMessage(byte[] buf, int offset, int length) {
		lastMessageTimestamp.set(System.currentTimeMillis());
		// A frame of four bytes or fewer cannot hold both a header and image data, so it is
		// dropped silently.
		if (length <= 4) {
			return;
		}
		int headerLength = fromByteArray(buf, offset);
		// With a header length of 20 the image starts at byte 24, so a 1024-byte frame gives the
		// reader offset + 24 and length 1000.
		int dataOffset = 4 + headerLength;
		// A frame that has a header but no image bytes is dropped too.
		if (length <= dataOffset) {
			return;
		}
		String header = new String(buf, offset + 4, headerLength, StandardCharsets.UTF_8);
		ScreenResponse response = gson.fromJson(header, ScreenResponse.class);
		screenReader.newScreen(response, buf, offset + dataOffset, length - dataOffset);
	}

	private static int fromByteArray(byte[] bytes, int index) {
		// The first byte is not masked, so its sign lands in the top bits; the bytes 00 00 01 2C
		// give 300.
		return bytes[index] << 24 | (bytes[index + 1] & 0xFF) << 16 | (bytes[index + 2] & 0xFF) << 8
				| (bytes[index + 3] & 0xFF);
	}

}
