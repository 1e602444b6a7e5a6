/*
 * Checked IOException subtype raised for an unrecognized header, an unsupported version, a missing
 * V0 separator, or an empty dump on a V0 write.
 */
package com.torlelin.cloud.v2.dump;

import java.io.IOException;

public class DumpFormatException extends IOException {
	public DumpFormatException(String message) {
		super(message);
	}
}
