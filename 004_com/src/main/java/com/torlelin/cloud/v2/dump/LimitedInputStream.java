package com.torlelin.cloud.v2.dump;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes; closing skips what is left of them and leaves the
 * underlying stream open.
 */
class LimitedInputStream extends FilterInputStream {
	private int remaining;

	LimitedInputStream(InputStream in, int limit) {
		super(in);
		this.remaining = limit;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int b = in.read();
		if (b != -1) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		// Asking for at most remaining bytes keeps every read inside the limit.
		int n = in.read(b, off, Math.min(len, remaining));
		// n is -1 at end of stream; only a positive count is taken off.
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// skipped never exceeds remaining, so it fits the int cast.
		long skipped = in.skip(Math.min(n, remaining));
		remaining -= (int) skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return Math.min(in.available(), remaining);
	}

	@Override
	public boolean markSupported() {
		// No mark and reset, since remaining would not be restored on a reset.
		return false;
	}

	@Override
	public void close() throws IOException {
		// Drains the rest so the underlying stream ends just past the limited section; in itself
		// is never closed.
		while (remaining > 0 && (skip(remaining) > 0 || read() != -1)) {
			// skip() may stop short; read() then tells whether the stream has ended
		}
		// Later reads return -1 even if the underlying stream ended early.
		remaining = 0;
	}
}
