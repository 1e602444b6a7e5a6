/*
 * Read view of a launchable entry: OS, display name, version list, and a current selection indexed
 * into that list.
 */
package com.torlelin.cloud.v2.pojo.app;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;

public interface ApplicationGroup {

    Device.OS getOsType();

    String getName();

    String[] getVersions();

    int getCurrentIndex();

    void setCurrentIndex(int i);

    Application getCurrentApp();

}
