/*
 * Lists running test requests as RunningRequest objects from the same path Grid reads. It also
 * fetches a device screenshot as a string, using the long timeout.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.RunningRequest;
import com.torlelin.cloud.v2.pojo.TestRequests;

import java.util.List;

public class Requests {
	private final Cloud cloud;

	public Requests(Cloud cloud) {
		this.cloud = cloud;
	}

	public List<RunningRequest> running() {
		return cloud.getRestClient().getList(TestRequests.TEST_REQUESTS_PATH, RunningRequest.class, cloud.getTimeouts().shortOperation);
	}
	
	public String deviceScreenshot(String deviceUid) {
		return cloud.getRestClient().get("/api/v2/test-requests/deviceScreenshot/"+deviceUid, cloud.getTimeouts().longOperation);
	}

}
