/*
 * Implements CloudClient by passing every call straight to a wrapped Cloud. A subclass can
 * override selected calls, and the rest still reach the wrapped instance. getCloud returns that
 * instance with its concrete type.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Role;

public class ForwardingCloudClient<T extends Cloud> implements CloudClient {
	
	
	private final T cloud;

	public ForwardingCloudClient(T cloud) {
		this.cloud = cloud;
	}
	
	public T getCloud() {
		return cloud;
	}
	
	@Override
	public String getUser() {
		return cloud.getUser();
	}
	
	@Override
	public long getProjectId() {
		return cloud.getProjectId();
	}

	@Override
	public Role getProjectRole() {		
		return cloud.getProjectRole();
	}

	@Override
	public Applications applications() {
		return cloud.applications();
	}

	@Override
	public Devices devices() {
		return cloud.devices();
	}

	@Override
	public Users users() {
		return cloud.users();
	}

	@Override
	public DeviceGroups deviceGroups() {
		return cloud.deviceGroups();
	}

	@Override
	public Projects projects() {
		return cloud.projects();
	}

	@Override
	public Reporter reporter(String url) {
		return cloud.reporter(url);
	}


	@Override
	public CurrentUser currentUser() {
		return this.cloud.currentUser();
	}

	@Override
	public Requests requests() {
		return cloud.requests();
	}

}
