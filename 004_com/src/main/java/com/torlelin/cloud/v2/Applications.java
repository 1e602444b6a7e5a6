/*
 * Wraps the application endpoints of the cloud REST API. Each method builds a path, sends its
 * requests through the Cloud's shared Rest client, and takes a timeout from the Cloud's
 * TimeoutConfiguration. When icons are wanted and the server is 12.4 or newer, the list is fetched
 * in pages after first asking for the total count. Uploads send the file together with every
 * serialized field of the DTO as one multipart form.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class Applications {
    /**
     * Page size for the paged icon listing; it is also the divisor used to work out the number of
     * pages.
     */
    private static final int MAX_BLOCK_SIZE = 128;

    private final Cloud cloud;

    public Applications(Cloud cloud) {
        this.cloud = cloud;
    }

    public Application get(String appId) {
        return cloud.getRestClient().get("/api/v2/applications/" + appId + "/info", Application.class, cloud.getTimeouts().shortOperation);
    }

    public List<Application> get(boolean getImage) {
        // Servers older than 12.4, and callers that do not want images, get the whole list from a
        // single request without icons.
        if (cloud.getVersion().isLowerThan(12, 4) || !getImage)
            return cloud.getRestClient().getList("/api/v2/applications", Application.class, cloud.getTimeouts().shortOperation);
        else {
            int count = cloud.getRestClient().get("/api/v2/applications/countApps", Integer.class, cloud.getTimeouts().shortOperation);
            int rounds;
            // Rounds the count up to whole pages. For example, 300 apps gives 300 % 128 = 44, so 2
            // + 1 = 3 rounds; 256 gives exactly 2; 0 gives no rounds and an empty list.
            if (count % MAX_BLOCK_SIZE == 0) {
                rounds = count / MAX_BLOCK_SIZE;
            } else {
                rounds = (count / MAX_BLOCK_SIZE) + 1;
            }
            List<Application> res = new ArrayList<>();
            for (int i = 0; i < rounds; i++) {
                // Page indexes start at 0, so the paths run "/paged-with-icons/0/128", "/1/128"
                // and so on, and the results are appended in page order.
                res.addAll(cloud.getRestClient().getList("/api/v2/applications/paged-with-icons/" + i + "/" + MAX_BLOCK_SIZE, Application.class,
                        cloud.getTimeouts().shortOperation));
            }
            return res;
        }
    }

    public List<Application> get() {
        return get(true);
    }

    public void delete(Application application) {
        cloud.getRestClient().delete("/api/v2/applications/" + application.getId(), cloud.getTimeouts().shortOperation);
    }

    public void install(int applicationId, int deviceId) {
        cloud.getRestClient().put(null, "/api/v2/applications/" + applicationId + "/install/" + deviceId, Rest.VOID_HANDLER, cloud.getTimeouts().longOperation);
    }

    public void uninstall(int applicationId, int deviceId) {
        // Uses the canTakeSomeTime timeout, while install uses longOperation.
        cloud.getRestClient().put(null, "/api/v2/applications/" + applicationId + "/uninstall/" + deviceId, Rest.VOID_HANDLER, cloud.getTimeouts().canTakeSomeTime);
    }

    public String upload(long projectId, ApplicationUpload application) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addPart("file", new FileBody(application.getFile()));

        // Add other parameters from the DTO (via Gson)
        JsonObject jsonParams = new Gson().toJsonTree(application).getAsJsonObject();
        // Each top-level JSON property becomes a text part named after the property. getAsString
        // only works for primitive values, so nested objects or arrays in the DTO would fail here;
        // Gson leaves null fields out by default.
        for (Map.Entry<String, JsonElement> entry : jsonParams.entrySet()) {
            entityBuilder.addTextBody(entry.getKey(), entry.getValue().getAsString());
        }

        return cloud.getRestClient().post("/api/v2/applications/" + projectId, entityBuilder.build(), cloud.getTimeouts().longOperation);
    }

    public void downloadApplication(int applicationId, File saveFile) {
        cloud.getRestClient().getToFile("/api/v2/applications/" + applicationId, saveFile, cloud.getTimeouts().longOperation, false);
    }
}
