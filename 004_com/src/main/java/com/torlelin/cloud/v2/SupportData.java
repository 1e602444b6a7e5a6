package com.torlelin.cloud.v2;

public class SupportData {
    private final Cloud cloud;

    public SupportData(Cloud cloud) {
        this.cloud = cloud;
    }
}
