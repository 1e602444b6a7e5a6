package com.torlelin.cloud.v2;

import java.util.Objects;

import org.apache.http.HttpHost;

/**
 * An HTTP proxy, with optional basic credentials.
 */
public class ProxyInformation {
    private final HttpHost host;
    private final String username;
    private final String password;

    public ProxyInformation(String host, int port, String username, String password) {
        // This HttpHost constructor uses the http scheme.
        this.host = new HttpHost(host, port);
        this.username = username;
        this.password = password;
    }

    public HttpHost getHost() {
        return host;
    }

    public boolean hasCredentials() {
        // Only the username decides, so a username with a null password still counts as
        // credentials.
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, username, password);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProxyInformation)) {
            return false;
        }
        ProxyInformation other = (ProxyInformation) obj;
        // host is never null, since the constructor always creates it; equals and hashCode use the
        // same three fields.
        return host.equals(other.host) && Objects.equals(username, other.username) && Objects.equals(password, other.password);
    }
}
