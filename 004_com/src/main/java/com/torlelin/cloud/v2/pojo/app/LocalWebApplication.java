/*
 * A web app identified by URL and OS, treated as a group with a single implicit entry. It reports
 * no versions and a fixed index of 0, ignores index changes, and has no Application behind it. Its
 * fields map to the JSON keys url and os through Gson.
 */
package com.torlelin.cloud.v2.pojo.app;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalWebApplication implements ApplicationGroup {
    @SerializedName("url")
    private String url;
    @SerializedName("os")
    private Device.OS osType;

    public LocalWebApplication() {
    }

    public LocalWebApplication(String url, Device.OS osType) {
        this.url = url;
        this.osType = osType;
    }

    @Override
    public Device.OS getOsType() {
        return osType;
    }

    public void setOsType(Device.OS osType) {
        this.osType = osType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Valid only when the URL is non-empty and an OS is set.
     */
    public boolean isValid() {
        return !(url == null || url.isEmpty() || osType == null);
    }

    @Override
    public String getName() {
        return getUrl();
    }

    private static final String[] NO_VERSIONS = new String[0];

    @Override
    public String[] getVersions() {
        return NO_VERSIONS;
    }

    @Override
    public int getCurrentIndex() {
        return 0;
    }

    @Override
    public void setCurrentIndex(int i) {
    }

    @Override
    public Application getCurrentApp() {
        throw new IllegalStateException("Operation not supported for " + getClass().getSimpleName());
    }

    private static final Pattern SCHEME = Pattern.compile("https?://(.+)", Pattern.CASE_INSENSITIVE);

    public static Comparator<LocalWebApplication> comparator() {
        return Comparator.comparing((LocalWebApplication app) -> {
            final Matcher matcher = SCHEME.matcher(app.url);
            return matcher.matches() ? matcher.group(1) : app.url;
        }, String.CASE_INSENSITIVE_ORDER);
    }
}
