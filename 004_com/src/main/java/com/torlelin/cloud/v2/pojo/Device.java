/*
 * Holds one device record whose fields Gson maps to and from JSON, with the deviceModel key stored
 * in model and two nested enums translating the service's display strings for status and operating
 * system. Most members are plain accessors. equals and hashCode treat two records as the same
 * device when id and uid match, and update copies only the changing live state onto an existing
 * record. getVersionnumber and isGridEnabled both read osVersion through one shared pattern to
 * pull out its leading major.minor pair.
 */
package com.torlelin.cloud.v2.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device
{
    private int id;
    private String notes;
    private String name;
    private String uid;
    private OS os;
    private String osVersion;
    /**
     * Gson fills this field from the JSON key deviceModel, so the Java name and the wire name
     * differ; getModel and the deprecated getDeviceModel both return it.
     */
    @SerializedName("deviceModel")
    private String model;
    private Status status;
    private String iosDeviceId;
    private String manufacturer;
    private String lastUsed;
    private String hostAdress;
    private String currentUser;

    private String currentAgentName;
    private String defaultWifiSsid;
    private String[] deviceGroupNames;
    private String groups;
    private String displayDefaultLanguage;
    private String displayDefaultRegion;
    private String cleanupEnabledForAtLeastOneProject;
    private String androidScreenshotMode;
    private String nvServerName;
    private String deviceModelName;

    private boolean manualProxySettings;
    /**
     * Boxed, so it stays null when the value is never set, unlike the primitive fields that
     * default to zero or false.
     */
    private Long lastUsedTimestamp;


    public String getDisplayDefaultLanguage()
    {
        return displayDefaultLanguage;
    }

    public void setDisplayDefaultLanguage(String displayDefaultLanguage)
    {
        this.displayDefaultLanguage = displayDefaultLanguage;
    }

    public String getDisplayDefaultRegion()
    {
        return displayDefaultRegion;
    }

    public void setDisplayDefaultRegion(String displayDefaultRegion)
    {
        this.displayDefaultRegion = displayDefaultRegion;
    }

    public String getCleanupEnabledForAtLeastOneProject()
    {
        return cleanupEnabledForAtLeastOneProject;
    }

    public void setCleanupEnabledForAtLeastOneProject(String cleanupEnabledForAtLeastOneProject)
    {
        this.cleanupEnabledForAtLeastOneProject = cleanupEnabledForAtLeastOneProject;
    }

    public String getAndroidScreenshotMode()
    {
        return androidScreenshotMode;
    }

    public void setAndroidScreenshotMode(String androidScreenshotMode)
    {
        this.androidScreenshotMode = androidScreenshotMode;
    }

    public String getNvServerName()
    {
        return nvServerName;
    }

    public void setNvServerName(String nvServerName)
    {
        this.nvServerName = nvServerName;
    }

    public String getDeviceModelName()
    {
        return deviceModelName;
    }

    public void setDeviceModelName(String deviceModelName)
    {
        this.deviceModelName = deviceModelName;
    }

    public boolean isManualProxySettings()
    {
        return manualProxySettings;
    }

    public void setManualProxySettings(boolean manualProxySettings)
    {
        this.manualProxySettings = manualProxySettings;
    }


    public String getGroups()
    {
        return groups;
    }

    public void setGroups(String groups)
    {
        this.groups = groups;
    }

    public String[] getDeviceGroupNames() {
        return deviceGroupNames;
    }

    public void setDeviceGroupNames(String[] deviceGroupNames) {
        this.deviceGroupNames = deviceGroupNames;
    }

    public String getCurrentAgentName() {
        return currentAgentName;
    }

    public void setCurrentAgentName(String currentAgentName) {
        this.currentAgentName = currentAgentName;
    }

    public String getDefaultWifiSsid() {
        return defaultWifiSsid;
    }

    public void setDefaultWifiSsid(String defaultWifiSsid) {
        this.defaultWifiSsid = defaultWifiSsid;
    }

    public String getCurrentUser()
    {
        return currentUser;
    }

    public void setCurrentUser(String currentUser)
    {
        this.currentUser = currentUser;
    }

    public void setLastUsed(String lastUsed)
    {
        this.lastUsed = lastUsed;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public OS getOs()
    {
        return os;
    }

    public void setOs(OS os)
    {
        this.os = os;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    /**
     * Returns the same field as getModel, which is read from the deviceModel key.
     */
    @Deprecated
    public String getDeviceModel()
    {
        return getModel();
    }

    public String getHostAdress()
    {
        return hostAdress;
    }

    public void setHostAdress(String hostAdress)
    {
        this.hostAdress = hostAdress;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public String getIosDeviceId()
    {
        return iosDeviceId;
    }

    public void setIosDeviceId(String iosDeviceId)
    {
        this.iosDeviceId = iosDeviceId;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public String getLastUsed()
    {
        return lastUsed;
    }

    public Long getLastUsedTimestamp()
    {
        return lastUsedTimestamp;
    }

    public void setLastUsedTimestamp(Long lastUsedTimestamp)
    {
        this.lastUsedTimestamp = lastUsedTimestamp;
    }

    @Override
    public int hashCode()
    {
        // Uses only id and uid, the same fields equals compares, so equal devices always share a
        // hash; a null uid adds 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // Device and the relation stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        Device other = (Device) obj;
        // Null-safe uid check: two devices with the same id and both uids null count as equal.
        return id == other.id && (uid != null ? uid.equals(other.uid) : other.uid == null);
    }

    @Override
    public String toString()
    {
        // Leaves out notes, groups and timestamps, so two printed devices can look alike yet still
        // differ.
        return "Device [id=" + id + ", name=" + name + ", uid=" + uid + ", os=" + os + ", osVersion=" + osVersion + ", model=" + model
                + ", status=" + status + ", manufacturer=" + manufacturer + ", currentUser=" + currentUser + "]";
    }

    /**
     * Refreshes only currentUser and status from the other record and leaves identity and hardware
     * fields untouched; null values in update are copied over as they are.
     */
    public void update(Device update)
    {
        currentUser = update.currentUser;
        status = update.status;
    }

    /**
     * Alias that returns uid, so serial number and uid are one value here.
     */
    public String getSerialnumber()
    {
        return this.getUid();
    }

    /**
     * Alias for getOsVersion that returns the full string, unlike getVersionnumber.
     */
    public String getVersion()
    {
        return this.getOsVersion();
    }

    /**
     * Used with lookingAt, so the digits-dot-digits pair must sit at the start of the string but
     * may be followed by anything, as in 12.4.1.
     */
    private final static Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)");

    /**
     * Trims osVersion to its leading major.minor part, e.g. "13.2.1" gives "13.2"; a null, or a
     * string that does not begin with digits-dot-digits such as "10", is returned unchanged.
     */
    public String getVersionnumber()
    {
        if (osVersion != null)
        {
            final Matcher matcher = VERSION_PATTERN.matcher(osVersion);
            if (matcher.lookingAt())
            {
                return matcher.group(0);
            }
        }
        return osVersion;
    }

    /**
     * Versions are packed as major * 256 + minor, so this is 4 * 256 + 4 = 1028; comparisons stay
     * correct as long as the minor part is below 256.
     */
    private static final int MIN_ANDROID_VERSION = (4 << 8) | 4; // Android 4.4
    private static final int MIN_IOS_VERSION = (9 << 8); // iOS 9

    /**
     * Returns false only for a parsed Android version below 4.4 or a parsed iOS version below 9; a
     * null osVersion, or one without a leading major.minor, counts as enabled. E.g. iOS "9.3"
     * packs to 9 * 256 + 3 = 2307 >= 2304, so true; Android "4.3" packs to 1027 < 1028, so false.
     */
    public boolean isGridEnabled()
    {
        if (osVersion != null)
        {
            final Matcher matcher = VERSION_PATTERN.matcher(osVersion);
            if (matcher.lookingAt())
            {
                // Same packing as the minimum constants, so a single integer test compares both
                // the major and minor parts.
                final int versionNum = Integer.parseInt(matcher.group(1)) * 256 + Integer.parseInt(matcher.group(2));
                switch (getOs())
                {
                    case ANDROID:
                        return versionNum >= MIN_ANDROID_VERSION;
                    case IOS:
                        return versionNum >= MIN_IOS_VERSION;
                }
            }
        }
        return true;
    }

    /**
     * Relative API path for device resources, kept as a constant on this class.
     */
    public static final String DEVICES_PATH = "/api/v2/devices";

    /**
     * Each SerializedName is the exact display string Gson reads and writes, e.g. "In Use" maps to
     * IN_USE; by default Gson reads an unknown string as null.
     */
    public enum Status
    {
        @SerializedName("Available")
        AVAILABLE,

        @SerializedName("In Use")
        IN_USE,

        @SerializedName("Offline")
        OFFLINE,

        @SerializedName("Cleanup")
        CLEANUP,

        @SerializedName("Unauthorized")
        UNAUTHORIZED,

        @SerializedName("Error")
        ERROR
    }

    /**
     * Gson maps "Android" and "iOS" to these constants, and isGridEnabled switches on them to
     * choose the minimum version.
     */
    public enum OS
    {
        @SerializedName("Android")
        ANDROID,

        @SerializedName("iOS")
        IOS
    }

}
