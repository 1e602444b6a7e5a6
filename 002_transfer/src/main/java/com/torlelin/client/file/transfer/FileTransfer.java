/*
 * Sends one HTTP request to a remoting endpoint and turns the response into a string, while
 * subclasses decide the request shape and how responses are read. executeRequest builds the URL
 * from the connection info and getContext, gets the request from buildRequest, copies every stored
 * header onto it, runs it through HttpApiAccessor, and sends the status to the success or failure
 * handler. Headers build up in a map that starts with the session id.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.HttpApiAccessor;
import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class FileTransfer {

    protected static ILogger _log = Utils.initDefaultLogger(Level.INFO);

    private static final String SESSION_ID = "headless-sessionid";
    private ConnectionInfo connectionInfo;
    private Map<String, String> additionalInfo;

    public FileTransfer(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        additionalInfo = new HashMap<>();
        // Map.put replaces a duplicate key, so a later call with this key overrides the session
        // id.
        addAdditionalInfo(SESSION_ID, connectionInfo.getSessionId());
    }

    public String executeRequest() {
        try {
            String url = buildURL();
            HttpApiAccessor httpClientGenerator = new HttpApiAccessor(URI.create(url), null);
            HttpRequestBase httpRequest = buildRequest(url);
            injectAdditionalInfo(httpRequest);
            // The one-slot array lets the anonymous handler hand back its result, since captured
            // locals must be effectively final; it stays null if the handler never runs.
            final String[] result = new String[1];
            httpClientGenerator.runApiAccess(httpRequest, new HttpApiAccessor.ResponseHandler() {
                @Override
                public void handle(HttpResponse httpResponse) throws IOException {
                    result[0] = parseResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse);
                }
            });
            return result[0];
        } catch (Exception e) {
            _log.log(Level.WARN, e.getMessage(), e);
            throw new InternalException(e, e.getMessage(), "OPERATION_FAILURE");
        }
    }

    protected void injectAdditionalInfo(HttpMessage httpMessage) {
        if (additionalInfo != null) {
            for (Map.Entry<String, String> header : additionalInfo.entrySet()) {
                injectAdditionalInfo(httpMessage, header.getKey(), header.getValue());
            }
        }
    }

    private void injectAdditionalInfo(HttpMessage httpMessage, String headerKey, String headerValue) {
        httpMessage.addHeader(headerKey, headerValue);
    }

    protected boolean isRequestSuccessful(int statusCode, HttpResponse httpResponse) {
        // Only exactly 200 counts as success, so 201 or 204 go to handleFailureResponse.
        return statusCode == 200 && httpResponse != null;
    }

    protected abstract String getContext() throws IllegalArgumentException;

    protected abstract HttpRequestBase buildRequest(String url);

    protected abstract String handleFailureResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;

    private String buildURL() throws IllegalArgumentException {
        String scheme = !connectionInfo.isSecure() ? "http" : "https";
        return scheme + "://" + connectionInfo.getEhmHostOrIp() + ":" + connectionInfo.getEhmPort() + connectionInfo.getUrlPathPrefix() + "/remoting/" + getContext();
    }

    protected String parseResponse(int statusCode, HttpResponse httpResponse) throws IOException, IllegalArgumentException {
        if (isRequestSuccessful(statusCode, httpResponse)) {
            return handleSuccessResponse(httpResponse);
        }

        return handleFailureResponse(httpResponse);
    }

    protected abstract String handleSuccessResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;

    /**
     * Headers are copied onto the request only inside executeRequest, so they must be added before
     * that call.
     */
    protected void addAdditionalInfo(String key, String value) {
        additionalInfo.put(key, value);
    }
}
