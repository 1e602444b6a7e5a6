/*
 * Holds every version of one cloud application and marks one of them as current by index. Name and
 * OS are read from the current application, so they follow the selection. The builder adds
 * applications in arrival order and calls sortByVersion before handing the group out.
 */
package com.torlelin.cloud.v2.pojo.app;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class CloudApplicationGroup implements ApplicationGroup {
    private final List<Application> applications = new ArrayList<>();

    private int currentIndex = 0;

    public CloudApplicationGroup(Application application) {
        applications.add(application);
    }

    public void addApplication(Application app) {
        applications.add(app);
    }

    @Override
    public Device.OS getOsType() {
        return getCurrentApp().getOsType();
    }

    @Override
    public String[] getVersions() {
        final int size = applications.size();
        String[] versions = new String[size];

        for (int i = 0; i < size; i++) {
            versions[i] = applications.get(i).getBuildVersion();

        }
        return versions;

    }

    @Override
    public String getName() {
        return getCurrentApp().getApplicationName();
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    @Override
    public Application getCurrentApp() {
        return applications.get(currentIndex);
    }

    void sortByVersion() {
        // Comparison is plain string order, so "10" sorts before "9"; a null build version throws.
        // The current application stays current wherever the sort moves it.
        if (applications.size() > 1) {
            Application current = getCurrentApp();
            applications.sort(Comparator.comparing(Application::getBuildVersion));
            currentIndex = applications.indexOf(current);
        }
    }
}
