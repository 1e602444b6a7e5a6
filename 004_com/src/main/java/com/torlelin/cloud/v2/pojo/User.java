/*
 * Holds one user account with its project memberships and exposes chosen fields as display strings
 * through getData, the only logic in the class. getData takes field names in any letter case and
 * returns an array of the same length and order. It turns null strings into empty strings, numeric
 * account states into labels, and unknown names into N/A. The two path constants name API
 * resources that relate to user data.
 */
package com.torlelin.cloud.v2.pojo;

public class User implements DataProvider {
    private int id;
    private String email;
    private String username;
    private boolean multiProject;
    private long currentProjectId;
    private Project[] projects;
    private String lastAuthentication;
    private boolean sso;
    private boolean ldap;
    private String note;
    private long createdAt;
    /**
     * Typed project role, separate from the role string that getData reports; the two are set
     * independently.
     */
    private Role projectRole;

    /**
     * Numeric state code; getData shows 100, 420 and 200 as Active, Locked and New and shows any
     * other code as its number.
     */
    private int accountStatus;
    private String role;
    private String projectString;

    public boolean isSso() {
        return sso;
    }

    public void setSso(boolean sso) {
        this.sso = sso;
    }

    public boolean isLdap() {
        return ldap;
    }

    public void setLdap(boolean ldap) {
        this.ldap = ldap;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getLastAuthentication() {
        return lastAuthentication;
    }

    public void setLastAuthentication(String lastAuthentication) {
        this.lastAuthentication = lastAuthentication;
    }


    public void setProjectRole(Role projectRole) {
        this.projectRole = projectRole;
    }

    public String getProjectString() {
        return projectString;
    }

    public void setProjectString(String projectString) {
        this.projectString = projectString;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(int accountStatus) {
        this.accountStatus = accountStatus;
    }

    public long getCurrentProjectId() {
        return currentProjectId;
    }

    public void setCurrentProjectId(long currentProjectId) {
        this.currentProjectId = currentProjectId;
    }

    public Project[] getProjects() {
        return projects;
    }

    public void setProjects(Project[] projects) {
        this.projects = projects;
    }

    public boolean isMultiProject() {
        return multiProject;
    }

    public void setMultiProject(boolean multiProject) {
        this.multiProject = multiProject;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String name) {
        this.username = name;
    }

    public Role getProjectRole() {
        return projectRole;
    }

    /**
     * Fills the result slot by slot, so returnValues[i] always answers fields[i]; e.g.
     * getData("EMAIL", "foo") gives the email, or "" if it is null, and then "N/A".
     */
    @Override
    public String[] getData(final String... fields) {
        final String[] returnValues = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if ("id".equalsIgnoreCase(fields[i])) {
                // id is a primitive, so it always prints as a number, 0 when it was never set.
                returnValues[i] = String.valueOf(this.id);
            } else if ("username".equalsIgnoreCase(fields[i])) {
                // Null strings become "", so callers never get null back for a known field.
                returnValues[i] = this.username == null ? "" : this.username;
            } else if ("email".equalsIgnoreCase(fields[i])) {
                returnValues[i] = this.email == null ? "" : this.email;
            } else if ("role".equalsIgnoreCase(fields[i])) {
                returnValues[i] = this.role == null ? "" : this.role;
            } else if ("projectstring".equalsIgnoreCase(fields[i])) {
                returnValues[i] = this.projectString == null ? "" : this.projectString;
            } else if ("lastauthentication".equalsIgnoreCase(fields[i])) {
                returnValues[i] = this.lastAuthentication == null ? "" : this.lastAuthentication;
            } else if ("accountStatus".equalsIgnoreCase(fields[i])) {
                // Starts as the raw number, e.g. 300 stays "300"; only the three known codes below
                // replace it.
                String ret = String.valueOf(this.accountStatus);
                if (this.accountStatus == 100) {
                    ret = "Active";
                } else if (this.accountStatus == 420) {
                    ret = "Locked";
                } else if (this.accountStatus == 200) {
                    ret = "New";
                }
                returnValues[i] = ret;
            } else {
                // Unrecognised names, null entries included, yield N/A instead of failing.
                returnValues[i] = "N/A";
            }
        }
        return returnValues;
    }

    /**
     * Relative API paths for the current user's status and for the user list.
     */
    public static final String USER_PATH = "/api/v2/status/user";
    public static final String USERS_INFO_PATH = "/api/v2/users";

}
