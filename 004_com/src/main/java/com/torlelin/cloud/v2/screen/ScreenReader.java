/*
 * Receives each decoded frame header with the image bytes given as the slice of screenContent from
 * offset with length bytes.
 */
package com.torlelin.cloud.v2.screen;

public interface ScreenReader {

	void newScreen(ScreenResponse response, byte[] screenContent, int offset, int length);

}
