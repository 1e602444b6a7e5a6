package com.torlelin.cloud.v2;

public class SupportData {

    public SupportData(Cloud cloud) {
    }
}
