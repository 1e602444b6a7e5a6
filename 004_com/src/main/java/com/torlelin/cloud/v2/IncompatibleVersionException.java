/*
 * CloudException for a version mismatch; the no-argument constructor supplies a default message
 * asking for a plugin update.
 */
package com.torlelin.cloud.v2;

public class IncompatibleVersionException extends CloudException  {

	private static final String DEFAULT_MESSAGE="Incompatible Version. Please update plugin";
	
	public IncompatibleVersionException() {
		super(DEFAULT_MESSAGE);
	}
	
	public IncompatibleVersionException(String message) {
		super(message);		
	}
}
