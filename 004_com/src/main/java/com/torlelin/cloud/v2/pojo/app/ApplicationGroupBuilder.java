/*
 * Collects applications into display groups. Each local web app is kept as its own group in
 * insertion order, while every other application is merged into a group keyed by its name and OS,
 * so several versions of one app share a group. getGroups sorts each merged group's versions, then
 * returns the local groups first, followed by the merged groups ordered by display name.
 */
package com.torlelin.cloud.v2.pojo.app;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ApplicationGroupBuilder {
    /**
     * Map key made of name plus OS. Either part may be null, and two nulls compare equal, so
     * nameless apps of the same OS still share a group.
     */
    private static class Key {
        final String name;
        final Device.OS os;

        Key(Application application) {
            name = application.getName();
            os = application.getOsType();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((os == null) ? 0 : os.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            return Objects.equals(name, other.name) && Objects.equals(os, other.os);
        }

    }

    private final List<ApplicationGroup> localGroups = new ArrayList<>();
    private final Map<Key, CloudApplicationGroup> cloudGroups = new HashMap<>();

    public void add(LocalWebApplication app) {
        localGroups.add(app);
    }

    /**
     * The first app with a new name/OS pair creates the group and becomes its current entry at
     * index 0.
     */
    public void add(Application app) {
        final Key key = new Key(app);
        CloudApplicationGroup group = cloudGroups.get(key);
        if (group != null) {
            group.addApplication(app);
        } else {
            group = new CloudApplicationGroup(app);
            cloudGroups.put(key, group);
        }
    }

    /**
     * Each call builds a fresh list, but it re-sorts the shared groups in place every time.
     */
    public List<ApplicationGroup> getGroups() {
        cloudGroups.values().forEach(CloudApplicationGroup::sortByVersion);
        final List<ApplicationGroup> result = new ArrayList<>(localGroups.size() + cloudGroups.size());
        result.addAll(localGroups);
        // Ordering uses each group's current application name, which comes from getApplicationName
        // rather than the getName used for the grouping key.
        cloudGroups.values().stream().sorted(Comparator.comparing(CloudApplicationGroup::getName)).forEach(result::add);
        return result;
    }

}
