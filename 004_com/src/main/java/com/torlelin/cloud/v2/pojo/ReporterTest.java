package com.torlelin.cloud.v2.pojo;

public class ReporterTest {
    private int id;
    private String name;
    /**
     * status is a free string, not checked against any set of values.
     */
    private String status;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
