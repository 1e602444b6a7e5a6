/*
 * Mutable bean describing one running test request, next to a constant API path. Every field is
 * held as a String, even those that look numeric or boolean, and the nested TestsStatus carries
 * pass, wait and fail counts. Getters and setters are plain pass-throughs with no checks. The
 * object can therefore be filled field by field, or by a JSON library, and read back unchanged.
 */
package com.torlelin.cloud.v2.pojo;

public class TestRequests {

	/**
	 * Starts with a slash and carries no host or scheme, so it must be joined to a server base
	 * address before use.
	 */
	public static final String TEST_REQUESTS_PATH = "/api/v2/test-requests/running";

	/**
	 * Kept as text rather than as a boolean, so callers parse it themselves; Boolean.parseBoolean,
	 * for example, gives false for anything but "true" in any letter case.
	 */
	private String deviceNvEnabled;

	private String deviceModel;

	/**
	 * Nested object with its own counts; null until it is set or supplied.
	 */
	private TestsStatus testsStatus;

	/**
	 * Numeric ids are strings here too, so a value such as "12" needs Integer.parseInt before
	 * arithmetic, and a null or empty one would throw NumberFormatException there.
	 */
	private String projectId;

	private String gridClientVersion;

	private String id;

	private String creatorRole;

	private String ehmName;

	private String username;

	private String nodePort;

	private String deviceName;

	private String deviceManufacturer;

	/**
	 * Timestamps are stored as given; no format is assumed or checked.
	 */
	private String createdAt;

	private String deviceUid;

	private String name;

	/**
	 * deviceOs is plain text here, not an enum, so any value is accepted.
	 */
	private String deviceOs;

	private String deviceId;

	/**
	 * Status-like values, including this one and status below, are free text; no fixed set of
	 * values is enforced.
	 */
	private String inRunningOrQueuedStatus;

	private String lastAccessed;

	/**
	 * A text flag that needs the same parsing as deviceNvEnabled.
	 */
	private String releaseDevice;

	private String deviceOsVersion;

	private String status;

	private String searchQuery;

	private String deviceCategory;

	private String sessionId;

	private String deviceAudioInLineExists;

	private String executionType;

	private String projectName;

	/**
	 * No setter validates or trims its input; null and empty strings are stored as given and
	 * returned unchanged by the matching getter.
	 */
	public String getDeviceNvEnabled() {
		return deviceNvEnabled;
	}

	public void setDeviceNvEnabled(String deviceNvEnabled) {
		this.deviceNvEnabled = deviceNvEnabled;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public TestsStatus getTestsStatus() {
		return testsStatus;
	}

	/**
	 * Stores the reference itself, so later changes to the passed TestsStatus show through this
	 * object.
	 */
	public void setTestsStatus(TestsStatus testsStatus) {
		this.testsStatus = testsStatus;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getGridClientVersion() {
		return gridClientVersion;
	}

	public void setGridClientVersion(String gridClientVersion) {
		this.gridClientVersion = gridClientVersion;
	}

	public String getId() {
		return id;
	}

	/**
	 * Takes the id as text, so leading zeros or spaces are kept and compare as different strings.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getCreatorRole() {
		return creatorRole;
	}

	public void setCreatorRole(String creatorRole) {
		this.creatorRole = creatorRole;
	}

	public String getEhmName() {
		return ehmName;
	}

	public void setEhmName(String ehmName) {
		this.ehmName = ehmName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNodePort() {
		return nodePort;
	}

	public void setNodePort(String nodePort) {
		this.nodePort = nodePort;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public void setDeviceManufacturer(String deviceManufacturer) {
		this.deviceManufacturer = deviceManufacturer;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getDeviceUid() {
		return deviceUid;
	}

	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getInRunningOrQueuedStatus() {
		return inRunningOrQueuedStatus;
	}

	public void setInRunningOrQueuedStatus(String inRunningOrQueuedStatus) {
		this.inRunningOrQueuedStatus = inRunningOrQueuedStatus;
	}

	public String getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(String lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public String getReleaseDevice() {
		return releaseDevice;
	}

	public void setReleaseDevice(String releaseDevice) {
		this.releaseDevice = releaseDevice;
	}

	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}

	public void setDeviceOsVersion(String deviceOsVersion) {
		this.deviceOsVersion = deviceOsVersion;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public String getDeviceCategory() {
		return deviceCategory;
	}

	public void setDeviceCategory(String deviceCategory) {
		this.deviceCategory = deviceCategory;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getDeviceAudioInLineExists() {
		return deviceAudioInLineExists;
	}

	public void setDeviceAudioInLineExists(String deviceAudioInLineExists) {
		this.deviceAudioInLineExists = deviceAudioInLineExists;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	@Override
	public String toString() {
		// Output begins with the label "ClassPojo", lists every field in declaration order, and
		// embeds testsStatus through its own toString.
		return "ClassPojo [deviceNvEnabled = " + deviceNvEnabled + ", deviceModel = " + deviceModel + ", testsStatus = " + testsStatus + ", projectId = " + projectId + ", gridClientVersion = " + gridClientVersion
				+ ", id = " + id + ", creatorRole = " + creatorRole + ", ehmName = " + ehmName + ", username = " + username + ", nodePort = " + nodePort + ", deviceName = " + deviceName
				+ ", deviceManufacturer = " + deviceManufacturer + ", createdAt = " + createdAt + ", deviceUid = " + deviceUid + ", name = " + name + ", deviceOs = " + deviceOs + ", deviceId = " + deviceId
				+ ", inRunningOrQueuedStatus = " + inRunningOrQueuedStatus + ", lastAccessed = " + lastAccessed + ", releaseDevice = " + releaseDevice + ", deviceOsVersion = " + deviceOsVersion + ", status = "
				+ status + ", searchQuery = " + searchQuery + ", deviceCategory = " + deviceCategory + ", sessionId = " + sessionId + ", deviceAudioInLineExists = " + deviceAudioInLineExists + ", executionType = "
				+ executionType + ", projectName = " + projectName + "]";
	}
	
}
