/*
 * CloudException for a cloud reply that cannot be used, such as a malformed session link in
 * Devices.
 */
package com.torlelin.cloud.v2;

public class InvalidCloudResponseException extends CloudException {

	private static final long serialVersionUID = 1L;

	public InvalidCloudResponseException(String message) {
		super(message);
	}
	
	public InvalidCloudResponseException(String message,Throwable cause) {
		super(message, cause);
	}
}
