package com.torlelin.cloud.v2.pojo;

import com.torlelin.cloud.v2.Rest;
import com.google.gson.annotations.JsonAdapter;

/**
 * Application stored in the cloud; name is the package or bundle name.
 */
public class Application {
    /**
     * There are no setters; the fields keep Java defaults unless filled from JSON.
     */
    private int id;
    private String name;
    private String applicationName;
    /**
     * osType goes through Rest.OsTypeAdapter instead of Gson's default enum handling.
     */
    @JsonAdapter(Rest.OsTypeAdapter.class)
    private Device.OS osType;
    private String version;
    private String buildVersion;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Device.OS getOsType() {
        return osType;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildVersion() {
        return buildVersion;
    }
}
