/*
 * Reads and writes a dump file that bundles a screenshot image, a UI tree dump, an optional
 * non-instrumented dump and, in the newest layout, optional JSON metadata. readFromStream reads a
 * fixed 9-byte header to choose one of three layouts. In V0 the file is the dump's JSON text, a
 * newline, then the base64 image. V1 and V2 start with an 8-byte signature and a version byte,
 * followed by sections that each begin with a size. writeTo dispatches on the instance's version,
 * so a file read in one layout is written back in that layout, and the image codec is plugged in
 * through ImageFormat.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.screen.DumpResponse;
import com.torlelin.cloud.v2.util.NoCloseOutputStream;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Objects;

import javax.imageio.ImageIO;

public class DumpFile<T> {
	/**
	 * Converts between the image type T and bytes; for V1 and V2 readImage gets a stream bounded
	 * to the image section, and for V0 it gets base64-decoded bytes.
	 */
	public interface ImageFormat<T> {
		T readImage(InputStream inputStream) throws IOException;

		void writeImage(T image, OutputStream outputStream) throws IOException;
	}

	public enum Format implements ImageFormat<BufferedImage> {
		IMAGE_IO {
			@Override
			public BufferedImage readImage(InputStream inputStream) throws IOException {
				return ImageIO.read(inputStream);
			}

			@Override
			public void writeImage(BufferedImage image, OutputStream outputStream) throws IOException {
				// Always encodes PNG, while reading accepts whatever ImageIO can decode;
				// ImageIO.read returns null when no reader recognizes the data, and the
				// constructor then rejects that null image with a NullPointerException.
				ImageIO.write(image, "png", outputStream);
			}
		}
	}

	/**
	 * The ordinal is written as the version byte after the signature, so reordering these
	 * constants changes the file format; V0 has no header at all.
	 */
	public enum Version {
		V0,
		V1,
		V2
	}

	private final Version version;
	/**
	 * Null when absent; only the V2 layout stores it.
	 */
	private final DumpMetadata metadata;
	private final ImageFormat<T> imageFormat;
	private final T image;
	private final DumpNode dump;
	/**
	 * Optional; null when the file has none.
	 */
	private final DumpNode nonInstrumentedDump;

	public DumpFile(ImageFormat<T> imageFormat, T image, DumpNode dump) {
		// Without a version argument, new dumps default to the V1 layout, which has no metadata
		// section.
		this(Version.V1, imageFormat, image, dump, null);
	}

	public DumpFile(ImageFormat<T> imageFormat, T image, DumpNode dump, DumpNode nonInstrumentedDump) {
		this(Version.V1, imageFormat, image, dump, nonInstrumentedDump);
	}

	public DumpFile(Version version, ImageFormat<T> imageFormat, T image, DumpNode dump) {
		this(version, imageFormat, image, dump, null);
	}

	public DumpFile(Version version, ImageFormat<T> imageFormat, T image, DumpNode dump, DumpNode nonInstrumentedDump) {
		this(version, null, imageFormat, image, dump, nonInstrumentedDump);
	}

	public DumpFile(DumpMetadata metadata, ImageFormat<T> imageFormat, T image, DumpResponse dumpResponse) {
		// Only V2 writes metadata, so this constructor fixes the version to V2; a null
		// dumpResponse fails here with a NullPointerException.
		this(Version.V2, metadata, imageFormat, image, dumpResponse.getDefaultDump(), dumpResponse.getNonInstrumentedDump());
	}

	public DumpFile(Version version, DumpMetadata metadata, ImageFormat<T> imageFormat, T image, DumpNode dump, DumpNode nonInstrumentedDump) {
		// Version, image format, image and dump are required, while metadata and the
		// non-instrumented dump may be null.
		this.version = Objects.requireNonNull(version, "version is null");
		this.metadata = metadata;
		this.imageFormat = Objects.requireNonNull(imageFormat, "imageFormat is null");
		this.image = Objects.requireNonNull(image, "image is null");
		this.dump = Objects.requireNonNull(dump, "dump is null");
		this.nonInstrumentedDump = nonInstrumentedDump;
	}

	public Version getVersion() {
		return version;
	}

	public DumpMetadata getMetadata() {
		return metadata;
	}

	public T getImage() {
		return image;
	}

	public DumpNode getDump() {
		return dump;
	}

	public DumpNode getNonInstrumentedDump() {
		return nonInstrumentedDump;
	}

	static final char SEPARATOR_V0 = '\n';

	/**
	 * Eight ASCII bytes; HEADER_LENGTH adds one version byte, giving 9.
	 */
	static final byte[] SIGNATURE = "STADUMP\n".getBytes(StandardCharsets.US_ASCII);
	private static final int SIGNATURE_LENGTH = SIGNATURE.length;
	static final int HEADER_LENGTH = SIGNATURE_LENGTH + 1;

	/**
	 * The 9 header bytes already consumed are the start of the JSON, so they are scanned first. If
	 * they hold no newline, they are kept in baos and the stream is read in 4 KB chunks until one
	 * holds the separator. Reaching end of stream first raises DumpFormatException.
	 */
	static <T> DumpFile<T> readFromStreamV0(byte[] header, ImageFormat<T> imageFormat, InputStream inputStream)
			throws IOException {
		var baos = new ByteArrayOutputStream(0x8000);
		int offset = indexOfSeparatorV0(header, header.length);
		if (offset >= 0) {
			return parseV0(imageFormat, inputStream, baos, header, offset, header.length);
		} else {
			baos.write(header);
			byte[] buffer = new byte[0x1000];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				offset = indexOfSeparatorV0(buffer, length);
				if (offset >= 0) {
					return parseV0(imageFormat, inputStream, baos, buffer, offset, length);
				} else {
					baos.write(buffer, 0, length);
				}
			}
		}
		throw new DumpFormatException("Dump format error: separator not found");
	}

	private static int indexOfSeparatorV0(byte[] buffer, int length) {
		for (int i = 0; i < length; ++i) {
			if (buffer[i] == SEPARATOR_V0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Bytes before the separator complete the JSON, and bytes after it in the same buffer start
	 * the base64 image, so they are replayed ahead of the stream. Example: for the header
	 * {"a":1}\nQ the newline is at offset 7, so 7 bytes go to baos and the single byte Q (9 - 8 =
	 * 1) is prepended.
	 */
	private static <T> DumpFile<T> parseV0(ImageFormat<T> imageFormat, InputStream inputStream,
			ByteArrayOutputStream baos, byte[] buffer, int offset, int length) throws IOException {
		assert buffer[offset] == SEPARATOR_V0;
		baos.write(buffer, 0, offset);
		int remainingLength = length - (offset + 1);
		InputStream imageStream = remainingLength > 0 ? new SequenceInputStream(
				new ByteArrayInputStream(buffer, offset + 1, remainingLength), inputStream) : inputStream;
		T image;
		// Closing the decoder stream also closes imageStream and, with it, the caller's input
		// stream.
		try (InputStream base64stream = Base64.getDecoder().wrap(imageStream)) {
			image = imageFormat.readImage(base64stream);
		}
		// The JSON is parsed only after the image has been read, from the bytes buffered in baos.
		return new DumpFile<>(Version.V0, imageFormat, image, DumpNode.parse(baos.toString("UTF-8")), null);
	}

	/**
	 * Reads three sections in order: the dump, the non-instrumented dump, then the image. Each
	 * starts with a 4-byte big-endian size read through DataInputStream. Each section is read
	 * through a stream limited to that size, and the next readInt continues on the same underlying
	 * stream, so a section must not be read past its size.
	 */
	private static <T> DumpFile<T> readFromStreamV1(ImageFormat<T> imageFormat, InputStream inputStream)
			throws IOException {
		DataInputStream dataInput = new DataInputStream(inputStream);
		int dumpSize = dataInput.readInt();
		DumpNode dump;
		try (LimitedInputStream dumpInputStream = new LimitedInputStream(inputStream, dumpSize)) {
			dump = DumpNode.read(dumpInputStream);
		}
		int nonInstrumentedDumpSize = dataInput.readInt();
		DumpNode nonInstrumentedDump;
		// A size of zero or less means the writer stored no non-instrumented dump.
		if (nonInstrumentedDumpSize > 0) {
			try (LimitedInputStream dumpInputStream = new LimitedInputStream(inputStream, nonInstrumentedDumpSize)) {
				nonInstrumentedDump = DumpNode.read(dumpInputStream);
			}
		} else {
			nonInstrumentedDump = null;
		}
		int imageSize = dataInput.readInt();
		T image;
		try (LimitedInputStream imageInputStream = new LimitedInputStream(inputStream, imageSize)) {
			image = imageFormat.readImage(imageInputStream);
		}
		return new DumpFile<>(Version.V1, imageFormat, image, dump, nonInstrumentedDump);
	}

	/**
	 * Same as V1, but with a leading metadata section of UTF-8 JSON decoded by the shared Gson
	 * instance; a size of zero or less yields null metadata.
	 */
	private static <T> DumpFile<T> readFromStreamV2(ImageFormat<T> imageFormat, InputStream inputStream)
			throws IOException {
		DataInputStream dataInput = new DataInputStream(inputStream);
		int metadataSize = dataInput.readInt();
		DumpMetadata metadata;
		if (metadataSize > 0) {
			try (LimitedInputStream dumpInputStream = new LimitedInputStream(inputStream, metadataSize)) {
				try (Reader reader = new InputStreamReader(dumpInputStream, StandardCharsets.UTF_8)) {
					metadata = DumpNode.getGson().fromJson(reader, DumpMetadata.class);
				}
			}
		} else {
			metadata = null;
		}
		int dumpSize = dataInput.readInt();
		DumpNode dump;
		try (LimitedInputStream dumpInputStream = new LimitedInputStream(inputStream, dumpSize)) {
			dump = DumpNode.read(dumpInputStream);
		}
		int nonInstrumentedDumpSize = dataInput.readInt();
		DumpNode nonInstrumentedDump;
		if (nonInstrumentedDumpSize > 0) {
			try (LimitedInputStream dumpInputStream = new LimitedInputStream(inputStream, nonInstrumentedDumpSize)) {
				nonInstrumentedDump = DumpNode.read(dumpInputStream);
			}
		} else {
			nonInstrumentedDump = null;
		}
		int imageSize = dataInput.readInt();
		T image;
		try (LimitedInputStream imageInputStream = new LimitedInputStream(inputStream, imageSize)) {
			image = imageFormat.readImage(imageInputStream);
		}
		return new DumpFile<>(Version.V2, metadata, imageFormat, image, dump, nonInstrumentedDump);
	}

	public static <T> DumpFile<T> readFromStream(ImageFormat<T> imageFormat, InputStream inputStream)
			throws IOException {
		// readFully throws EOFException when the stream holds fewer than 9 bytes, so even a legacy
		// file must be at least that long.
		byte[] buffer = new byte[HEADER_LENGTH];
		new DataInputStream(inputStream).readFully(buffer);
		// the legacy format has no signature and starts directly with the JSON dump
		if (buffer[0] == '{' && buffer[1] == '"') {
			return readFromStreamV0(buffer, imageFormat, inputStream);
		} else if (signatureMatches(buffer)) {
			// The byte is masked to 0–255. Example: the signature followed by 0x02 selects V2,
			// while 0x00, the V0 ordinal, is rejected because V0 files carry no signature.
			int version = buffer[SIGNATURE_LENGTH] & 0xFF;
			if (version == Version.V1.ordinal()) {
				return readFromStreamV1(imageFormat, inputStream);
			} else if (version == Version.V2.ordinal()) {
				return readFromStreamV2(imageFormat, inputStream);
			} else {
				throw new DumpFormatException("Unsupported file version " + version);
			}
		} else {
			throw new DumpFormatException("Unrecorgnized file format");
		}
	}

	/**
	 * Compares only the first 8 bytes, since the ninth is the version.
	 */
	private static boolean signatureMatches(byte[] buffer) {
		for (int i = 0; i < SIGNATURE_LENGTH; ++i) {
			if (buffer[i] != SIGNATURE[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The writer must be closed before the separator is written, because OutputStreamWriter
	 * buffers encoded characters and would otherwise emit them after the newline. Closing the
	 * Base64 encoder stream writes the final padding.
	 */
	private void writeToV0(OutputStream outputStream) throws IOException {
		if (dump.isEmpty()) {
			throw new DumpFormatException("Cannot save empty dump");
		} else {
			try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
				DumpNode.write(dump, writer);
			}
			outputStream.write(SEPARATOR_V0);
			try (OutputStream base64stream = Base64.getEncoder().wrap(outputStream)) {
				imageFormat.writeImage(image, base64stream);
			}
		}
	}

	/**
	 * Writes the signature, version byte 1, then the dump, the non-instrumented dump and the image
	 * through one reused MemoryBuffer. readFromStreamV1 expects a 4-byte size before each section,
	 * so buffer.writeTo must put that size ahead of the bytes. With no non-instrumented dump the
	 * empty buffer is still written, and the reader treats it as a zero-size section and returns
	 * null.
	 */
	private void writeToV1(OutputStream outputStream) throws IOException {
		outputStream.write(SIGNATURE);
		outputStream.write(Version.V1.ordinal());
		MemoryBuffer buffer = new MemoryBuffer();
		try (OutputStreamWriter writer = new OutputStreamWriter(buffer, StandardCharsets.UTF_8)) {
			DumpNode.write(dump, writer);
		}
		buffer.writeTo(outputStream);
		// reset empties the buffer so the next section does not carry earlier bytes.
		buffer.reset();
		if (nonInstrumentedDump != null) {
			try (OutputStreamWriter writer = new OutputStreamWriter(buffer, StandardCharsets.UTF_8)) {
				DumpNode.write(nonInstrumentedDump, writer);
			}
		}
		buffer.writeTo(outputStream);
		buffer.reset();
		imageFormat.writeImage(image, buffer);
		buffer.writeTo(outputStream);
	}

	/**
	 * Mirrors writeToV1 with a metadata section first; null metadata is written as an empty
	 * section and is read back as null.
	 */
	private void writeToV2(OutputStream outputStream) throws IOException {
		outputStream.write(SIGNATURE);
		outputStream.write(Version.V2.ordinal());
		MemoryBuffer buffer = new MemoryBuffer();
		if (metadata != null) {
			try (OutputStreamWriter writer = new OutputStreamWriter(buffer, StandardCharsets.UTF_8)) {
				DumpNode.getGson().toJson(metadata, writer);
			}
		}
		buffer.writeTo(outputStream);
		buffer.reset();
		try (OutputStreamWriter writer = new OutputStreamWriter(buffer, StandardCharsets.UTF_8)) {
			DumpNode.write(dump, writer);
		}
		buffer.writeTo(outputStream);
		buffer.reset();
		if (nonInstrumentedDump != null) {
			try (OutputStreamWriter writer = new OutputStreamWriter(buffer, StandardCharsets.UTF_8)) {
				DumpNode.write(nonInstrumentedDump, writer);
			}
		}
		buffer.writeTo(outputStream);
		buffer.reset();
		imageFormat.writeImage(image, buffer);
		buffer.writeTo(outputStream);
	}

	public static <T> DumpFile<T> read(ImageFormat<T> imageFormat, URL resource) throws IOException {
		try (var is = resource.openStream()) {
			return readFromStream(imageFormat, is);
		}
	}

	/**
	 * Unlike the URL overload, the Path and File overloads buffer the stream before parsing.
	 */
	public static <T> DumpFile<T> read(ImageFormat<T> imageFormat, Path path) throws IOException {
		try (var is = Files.newInputStream(path)) {
			try (var bis = new BufferedInputStream(is)) {
				return readFromStream(imageFormat, bis);
			}
		}
	}

	public static <T> DumpFile<T> read(ImageFormat<T> imageFormat, File file) throws IOException {
		try (var is = new FileInputStream(file)) {
			try (var bis = new BufferedInputStream(is)) {
				return readFromStream(imageFormat, bis);
			}
		}
	}

	/**
	 * The writers close their inner OutputStreamWriter and Base64 streams, which close whatever
	 * they wrap. For that reason the caller's stream is passed behind a NoCloseOutputStream
	 * wrapper, and the caller still owns and closes it.
	 */
	public void writeTo(OutputStream outputStream) throws IOException {
		switch (version) {
		case V0:
			writeToV0(new NoCloseOutputStream(outputStream));
			break;
		case V1:
			writeToV1(new NoCloseOutputStream(outputStream));
			break;
		case V2:
			writeToV2(new NoCloseOutputStream(outputStream));
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public void writeTo(File file) throws FileNotFoundException, IOException {
		// The buffered stream closes first, flushing its contents into the file before the file
		// stream closes.
		try (var outputStream = new FileOutputStream(file)) {
			try (var bufferedOutputStream = new BufferedOutputStream(outputStream)) {
				writeTo(bufferedOutputStream);
			}
		}
	}
}
