/*
 * Read-only view of one running request: its session, project, user, status and the device it
 * holds. The fields have no setters and can only be filled by reflection, as Gson does. Any field
 * absent from the source keeps its default of null, zero or false.
 */
package com.torlelin.cloud.v2.pojo;

public class RunningRequest {
	private String name;
	/**
	 * Both times are raw longs; the class applies no unit or time zone.
	 */
	private long createdAt;
	private long lastAccessed;
	private String sessionId;
	private String searchQuery;
	private String projectName;
	/**
	 * projectId, deviceId and id are ints, so an absent value reads as zero.
	 */
	private int projectId;
	private String deviceName;
	private String username;
	private String creatorRole;
	private int deviceId;
	/**
	 * The node port is kept as text, not as a number.
	 */
	private String nodePort;
	private int id;
	private String status;
	private String deviceModel;
	private String deviceCategory;
	private String ehmName;
	private String deviceUid;
	private String deviceOsVersion;
	private String deviceManufacturer;
	/**
	 * Device capability flags, false when absent.
	 */
	private boolean deviceNvEnabled;
	private boolean deviceAudioInLineExists;
	/**
	 * Typed as the Device.OS enum rather than as text, unlike the other device fields.
	 */
	private Device.OS deviceOs;

	/**
	 * Getters return stored values as they are; none of them computes or converts anything.
	 */
	public String getName() {
		return name;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public String getProjectName() {
		return projectName;
	}

	public int getProjectId() {
		return projectId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getUsername() {
		return username;
	}

	public String getCreatorRole() {
		return creatorRole;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public String getNodePort() {
		return nodePort;
	}

	public int getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceCategory() {
		return deviceCategory;
	}

	public String getEhmName() {
		return ehmName;
	}

	public String getDeviceUid() {
		return deviceUid;
	}

	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public boolean isDeviceNvEnabled() {
		return deviceNvEnabled;
	}

	public boolean isDeviceAudioInLineExists() {
		return deviceAudioInLineExists;
	}

	public Device.OS getDeviceOs() {
		return deviceOs;
	}

	@Override
	public String toString() {
		// Prints every field in declaration order, with nulls shown as "null".
		return "RunningRequest [name=" + name + ", createdAt=" + createdAt + ", lastAccessed=" + lastAccessed + ", sessionId=" + sessionId + ", searchQuery=" + searchQuery + ", projectName=" + projectName
				+ ", projectId=" + projectId + ", deviceName=" + deviceName + ", username=" + username + ", creatorRole=" + creatorRole + ", deviceId=" + deviceId + ", nodePort=" + nodePort + ", id=" + id
				+ ", status=" + status + ", deviceModel=" + deviceModel + ", deviceCategory=" + deviceCategory + ", ehmName=" + ehmName + ", deviceUid=" + deviceUid + ", deviceOsVersion=" + deviceOsVersion
				+ ", deviceManufacturer=" + deviceManufacturer + ", deviceNvEnabled=" + deviceNvEnabled + ", deviceAudioInLineExists=" + deviceAudioInLineExists + ", deviceOs=" + deviceOs + "]";
	}

}
