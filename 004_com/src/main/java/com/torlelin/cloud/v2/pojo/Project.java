/*
 * Carries one project's summary as plain properties, each with a getter and setter and no logic
 * beyond them; User keeps an array of these as its projects.
 */
package com.torlelin.cloud.v2.pojo;

public class Project {
    private long id;
    private String name;
    private int amountOfUsers;
    /**
     * createdAt is a number while date is a separate string; both are set independently and
     * nothing here keeps them in step.
     */
    private long createdAt;
    private int amountOfApplications;
    private String deviceGroupsForDisplay;

    public int getReservations() {
        return reservations;
    }

    public void setReservations(int reservations) {
        this.reservations = reservations;
    }

    /**
     * Starts at 0, so a project that is never given a count reads as having no reservations.
     */
    private int reservations = 0;
    private String projectRole;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    private String date;

    public int getAmountOfUsers() {
        return amountOfUsers;
    }

    public void setAmountOfUsers(int amountOfUsers) {
        this.amountOfUsers = amountOfUsers;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getAmountOfApplications() {
        return amountOfApplications;
    }

    public void setAmountOfApplications(int amountOfApplications) {
        this.amountOfApplications = amountOfApplications;
    }

    public String getDeviceGroupsForDisplay() {
        return deviceGroupsForDisplay;
    }

    public void setDeviceGroupsForDisplay(String deviceGroupsForDisplay) {
        this.deviceGroupsForDisplay = deviceGroupsForDisplay;
    }

    public String getProjectRole() {
        return projectRole;
    }

    public void setProjectRole(String projectRole) {
        this.projectRole = projectRole;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // Prints only id and name, so counts, role and date stay out of logs.
        return "Project [id=" + id + ", name=" + name + "]";
    }

}
