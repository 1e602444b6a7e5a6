/*
 * In-memory byte buffer with a 32 KiB starting capacity whose writeTo emits a four-byte big-endian
 * length before the contents, so a reader knows how many bytes follow.
 */
package com.torlelin.cloud.v2.dump;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class MemoryBuffer extends ByteArrayOutputStream {

	public MemoryBuffer() {
		super(32 * 1024);
	}

	@Override
	public synchronized void writeTo(final OutputStream out) throws IOException {
		final DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(this.size());
		super.writeTo(out);
	}
}
