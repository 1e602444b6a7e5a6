package com.torlelin.cloud.v2.pojo;

/**
 * Only getters: id stays 0 and name null unless filled reflectively.
 */
public class ReporterProject {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
