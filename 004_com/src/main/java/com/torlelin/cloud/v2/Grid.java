/*
 * Reads running test requests and fetches a device screenshot as raw bytes for a request's device
 * UID, using the shared cloud REST client.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.TestRequests;

import java.util.List;

public class Grid {
	private Cloud cloud;

	public Grid(Cloud cloud) {
		this.cloud = cloud;
	}
	
	public List<TestRequests> getRunningTestRequests(){
		return cloud.getRestClient().getList(TestRequests.TEST_REQUESTS_PATH, TestRequests.class, cloud.getTimeouts().shortOperation);
	}
	
	/**
	 * Uses the canTakeSomeTime timeout, since image transfer can be slow.
	 */
	public byte[] getSessionCurrentScreen(TestRequests testRequest) {
		return cloud.getRestClient().getAsBytes("/api/v2/test-requests/deviceScreenshot/"+testRequest.getDeviceUid(), cloud.getTimeouts().canTakeSomeTime, false);
	}
	
}
