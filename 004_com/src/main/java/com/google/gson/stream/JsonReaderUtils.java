package com.google.gson.stream;

import java.io.IOException;

/**
 * Helpers that use the package-private peek state of {@link JsonReader}.
 */
public class JsonReaderUtils {
    /**
     * These values must equal JsonReader's internal peek constants, or the check below misreports.
     */
    private static final int PEEKED_NONE = 0;
    private static final int PEEKED_LONG = 15;

    public static boolean isNextLong(JsonReader reader) throws IOException {
        int p = reader.peeked;
        // A fresh peek fills the reader's peek state without consuming the token.
        if (p == PEEKED_NONE) {
            p = reader.doPeek();
        }
        return (p == PEEKED_LONG);
    }
}
