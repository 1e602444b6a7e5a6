/*
 * Lists and deletes projects and assigns a device group to a project, all under /api/v2/projects
 * through the shared REST client.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Project;

import java.util.List;
import java.util.logging.Logger;

public class Projects {


	private static final boolean DEBUG = CloudClientDebug.isDebugEnabled("projects");
	private static final Logger LOG = Logger.getLogger(Projects.class.getName());
	
	
	private static final String PROJECTS_PATH = "/api/v2/projects";
	

	private final Cloud cloud;
	
	public Projects(Cloud cloud) {
		super();
		this.cloud = cloud;
	}

	public List<Project> get() {
		return cloud.getRestClient().getList(PROJECTS_PATH, Project.class, cloud.getTimeouts().shortOperation);
	}
	
	/**
	 * Delete project.
	 */
	public void delete(Project project) {
		cloud.getRestClient().delete(PROJECTS_PATH+"/"+project.getId(), cloud.getTimeouts().shortOperation);
	}

	
	/**
	 * The group id goes both in the path and in a hand-built JSON body. For project 3 and group 7,
	 * the request is a PUT of {"deviceGroupId":7} to /api/v2/projects/3/device-groups/7.
	 */
	public void setDeviceGroup(int projectId, int deviceGroupId) {
		String value = "{\"deviceGroupId\":"+deviceGroupId+"}";
		cloud.getRestClient().put(value, PROJECTS_PATH+"/"+projectId+"/device-groups/"+deviceGroupId, Rest.VOID_HANDLER, cloud.getTimeouts().shortOperation);
	}
}
