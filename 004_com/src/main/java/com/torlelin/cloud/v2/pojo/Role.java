/*
 * User roles, each serialized by Gson under its annotated name, e.g. "Admin".
 */
package com.torlelin.cloud.v2.pojo;

import com.google.gson.annotations.SerializedName;

public enum Role {
	@SerializedName("Admin")
	CLOUD_ADMIN,
	@SerializedName("ProjectAdmin")
	PROJECT_ADMIN,
	@SerializedName("User")
	USER
}
