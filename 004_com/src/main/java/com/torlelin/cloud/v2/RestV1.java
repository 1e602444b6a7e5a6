package com.torlelin.cloud.v2;

/**
 * The reporter's REST client.
 */
public class RestV1 extends Rest {

    /**
     * Adds nothing to Rest; every argument passes straight to its constructor.
     */
    public RestV1(String url, CloudAuthentication cloudAuthentication, Cloud cloud, ProxyInformation proxyInformation) {
        super(url, cloudAuthentication, cloud, proxyInformation);
    }
}
