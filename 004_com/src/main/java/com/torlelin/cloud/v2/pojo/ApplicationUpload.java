/*
 * Describes an application file to upload, together with three feature flags that stay false until
 * set.
 */
package com.torlelin.cloud.v2.pojo;

import java.io.File;
import java.util.Objects;

public class ApplicationUpload {

	/**
	 * Transient, so it is left out of serialized output, such as Java serialization or Gson's
	 * default output, while the flags are included.
	 */
	private final transient File file;
	private boolean supportCamera;
	private boolean nonInstrumented;
	private boolean supportFingerprint;

	public ApplicationUpload(File file) {
		// A null file fails here at once with a NullPointerException rather than later.
		this.file = Objects.requireNonNull(file, "file is null");
	}

	public File getFile() {
		return file;
	}

	public boolean isSupportCamera() {
		return supportCamera;
	}

	public void setSupportCamera(boolean supportCamera) {
		this.supportCamera = supportCamera;
	}

	public boolean isNonInstrumented() {
		return nonInstrumented;
	}

	public void setNonInstrumented(boolean nonInstrumented) {
		this.nonInstrumented = nonInstrumented;
	}

	public boolean isSupportFingerprint() {
		return supportFingerprint;
	}

	public void setSupportFingerprint(boolean supportFingerprint) {
		this.supportFingerprint = supportFingerprint;
	}

}
