/*
 * Reads reporter projects and tests through a separate RestV1 client, while timeouts still come
 * from Cloud. The shortPath flag chosen at construction sets the prefix for every request, either
 * "/api" or "/reporter/api".
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.ReporterProject;
import com.torlelin.cloud.v2.pojo.ReporterTest;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class Reporter {


	
	private static final String REPORTER_PATH="/reporter/api";
	private static final String SHORT_PATH="/api";
	
	private String path;
	private Cloud cloud;
	private RestV1 client;
	
	public Reporter(Cloud cloud,RestV1 client, boolean shortPath) {
		super();
		this.client = client;
		this.cloud = cloud;
		this.path = shortPath ? SHORT_PATH : REPORTER_PATH;
	}
	
	public List<ReporterProject> getProjects() {
		return client.getList(path+"/projects", ReporterProject.class, cloud.getTimeouts().shortOperation);
	}
	
	/**
	 * Posts an empty JSON object as the filter and reads the tests from the reply's data array.
	 * Arrays.asList returns a fixed-size list backed by that array.
	 */
	public List<ReporterTest> getTests(int projectId) {
		StringEntity requestEntity = new StringEntity(
				"{}",
				ContentType.APPLICATION_JSON);
		String resultText =  client.post(path+"/tests/list?projectId="+projectId, requestEntity, cloud.getTimeouts().canTakeSomeTime);
		Result result = new Gson().fromJson(resultText, Result.class);
		return Arrays.asList(result.data);
	}
	
	public String getTest(String projectName, int testId) {
		return client.get(path+"/tests/" + testId + "/project/" + projectName,
				cloud.getTimeouts().canTakeSomeTime);
	}
	
	/**
	 * Gson target for the list reply, whose tests sit under "data".
	 */
	class Result {
		private ReporterTest[] data;
	}
}
