package com.torlelin.cloud.v2.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes and flushes on; close only flushes, so the wrapped stream stays open.
 */
public class NoCloseOutputStream extends FilterOutputStream {

    public NoCloseOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the whole range on at once; FilterOutputStream would otherwise write it byte by
        // byte.
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Flushing still pushes out whatever the wrapped stream buffers.
        flush();
    }
}
