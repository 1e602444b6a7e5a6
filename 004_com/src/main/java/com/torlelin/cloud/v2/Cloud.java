/*
 * Central client object that owns one Rest client, built from the server URL, an authentication
 * strategy and an optional proxy. Each resource accessor method returns a new wrapper; the
 * wrappers send their requests through getRestClient() and read limits from getTimeouts(). A
 * single-thread scheduler, when enabled, sends a current-user request whenever the connection has
 * been idle too long. A RestV1 reporter client and one WebSocketClient are created on first use
 * and cached. close() tears all of these down.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Role;
import com.torlelin.cloud.v2.util.ComparableVersion;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.jetty.client.WebsocketHttpProxy;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class Cloud implements CloudClient, Closeable {
    private final Rest client;
    private RestV1 reporterClient = null;
    /**
     * Set to false only when the first reporter() call passes a null base URL; every Reporter
     * created afterwards receives this value.
     */
    private boolean linkNeedsProjectId = true;
    /**
     * Null when pinging is disabled or a test constructor is used; scheduleAtFixedRate then
     * returns a cancelled future.
     */
    private final ScheduledExecutorService scheduledExecutor;
    private final TimeoutConfiguration timeouts = new TimeoutConfiguration();
    private final CloudErrorListener errorListener;
    private final ProxyInformation proxyInformation;
    private CloudAuthentication cloudAuthentication;

    public Cloud(String cloudUrl, String user, String password) {
        this(cloudUrl, user, password, null);
    }

    public Cloud(String cloudUrl, String user, String password, ProxyInformation proxyInformation) {
        this(cloudUrl, new BasicCloudAuthentication(user, password), proxyInformation);
    }

    public Cloud(String cloudUrl, CloudAuthentication authentication, ProxyInformation proxyInformation) {
        this(cloudUrl, authentication, NoopErrorListener.INSTANCE, 10, proxyInformation);
    }

    Cloud(CloseableHttpClient testClient) {
        this(testClient, "test");
    }

    /**
     * Test-only path: it has no ping scheduler and no proxy, and leaves cloudAuthentication null,
     * so reporter() would pass null authentication to RestV1.
     */
    Cloud(CloseableHttpClient testClient, String user) {
        errorListener = NoopErrorListener.INSTANCE;
        client = new Rest(testClient, user, this);
        proxyInformation = null;
        scheduledExecutor = null;
    }

    protected Cloud(String cloudUrl, CloudAuthentication cloudAuthentication, CloudErrorListener errorListener, final int pingEverySec,
                    ProxyInformation proxyInformation) {
        this.cloudAuthentication = cloudAuthentication;
        // A null listener is replaced so that errorOccurred never has to check for null.
        this.errorListener = errorListener != null ? errorListener : NoopErrorListener.INSTANCE;
        if (cloudUrl.endsWith("/")) {
            cloudUrl = cloudUrl.substring(0, cloudUrl.length() - 1);
        }
        client = new Rest(cloudUrl, cloudAuthentication, this, proxyInformation);
        this.proxyInformation = proxyInformation;

        // With the default of 10, the first check runs after 10 s and then every 5 s after each
        // run finishes. Each check treats more than 10,000 ms since the last interaction as idle.
        // The delay is at least 1 s, so pingEverySec = 1 does not produce a zero delay.
        if (pingEverySec > 0) {
            // Keep the session alive by pinging after idle periods
            scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    ping(pingEverySec * 1000);
                }
            }, pingEverySec, Math.max(pingEverySec / 2, 1), TimeUnit.SECONDS);
        } else
            scheduledExecutor = null;
    }

    private void ping(long maxIdle) {
        // A request is sent only when the last interaction plus maxIdle lies in the past. Recent
        // traffic from any accessor therefore suppresses the ping.
        if (client.getLastInteractionTime() + maxIdle < System.currentTimeMillis()) {
            currentUser().get();
        }
    }

    @Override
    public void close() {
        boolean interrupted = false;
        // The scheduler is stopped first so that a ping cannot run against the clients while they
        // are being closed. shutdownNow interrupts a ping that is already running, and the wait
        // uses shortOperation as a number of seconds.
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
            try {
                scheduledExecutor.awaitTermination(timeouts.shortOperation, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }

        client.close();
        if (reporterClient != null) {
            reporterClient.close();
        }

        // The field is swapped to null under the lock, and stop() runs outside it. A concurrent
        // createWebSocketClient therefore cannot return the client being stopped, and does not
        // block on the stop.
        WebSocketClient tempClient;
        synchronized (wsClientLock) {
            tempClient = wsClient;
            wsClient = null;
        }
        if (tempClient != null) {
            try {
                tempClient.stop();
            } catch (Exception ignored) {
            }
        }

        // Restores the interrupt flag that was swallowed while waiting for the scheduler, so
        // callers can still see the interruption.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public String getUrl() {
        return client.url;
    }

    void errorOccurred(IOException e) {
        errorListener.errorOccurred(this, e);
    }

    /**
     * Each accessor call builds a new lightweight wrapper around this Cloud; the wrappers hold no
     * state of their own beyond that reference.
     */
    @Override
    public Applications applications() {
        return new Applications(this);
    }

    @Override
    public Devices devices() {
        return new Devices(this);
    }

    @Override
    public DeviceGroups deviceGroups() {
        return new DeviceGroups(this);
    }

    public Grid grid() {
        return new Grid(this);
    }

    @Override
    public CurrentUser currentUser() {
        return new CurrentUser(this);
    }

    @Override
    public Projects projects() {
        return new Projects(this);
    }

    @Override
    public Requests requests() {
        return new Requests(this);
    }

    @Override
    public Users users() {
        return new Users(this);
    }

    public SupportData supportData() {
        return new SupportData(this);
    }

    @Override
    public String getUser() {
        return client.username;
    }

    @Override
    public long getProjectId() {
        return client.projectId;
    }

    @Override
    public Role getProjectRole() {
        return client.projectRole;
    }

    /****
     * Reporter API client to upload reports/screenshots and control the run duration.<br>
     * Following the first call to this method, a long-lived internal Http client will be created.
     *
     * @param projectBaseUrl base URL for the reporter client (can be <code>null</code> to use the cloud URL)
     * @return a new reporter instance
     */
    @Override
    public Reporter reporter(String projectBaseUrl) {
        // The reporter client is created once. Later calls ignore projectBaseUrl and keep the
        // first call's base and prefix.
        if (reporterClient == null) {
            // A null base URL means reporter links go to the cloud URL without a project id
            // prefix. Any later call reuses this choice.
            if (projectBaseUrl == null) {
                projectBaseUrl = getUrl();
                linkNeedsProjectId = false;
            }
            reporterClient = new RestV1(projectBaseUrl, cloudAuthentication, this, proxyInformation);
        }

        return new Reporter(this, reporterClient, linkNeedsProjectId);
    }

    /**
     * Returns a password only for Basic authentication, including the project-aware subclass; with
     * an access key the result is null.
     */
    public String getPassword() {
        return client.authentication instanceof BasicCloudAuthentication
                ? ((BasicCloudAuthentication) client.authentication).password
                : null;
    }

    public CloudAuthentication.Type getAuthenticationType() {
        return client.authentication.getType();
    }

    /**
     * Get the timeout settings. Set the timeouts by changing the values in the returned object.
     */
    public TimeoutConfiguration getTimeouts() {
        return timeouts;
    }

    public Rest getRestClient() {
        return client;
    }

    public ComparableVersion getVersion() {
        return client.getCloudServerVersion();
    }

    public final ProxyInformation getProxyInformation() {
        return proxyInformation;
    }

    /**
     * The URI is ignored, and every destination gets the single configured proxy. Unlike
     * getProxyInformation, this method is not final, so a subclass can override it.
     */
    public ProxyInformation getProxyInformationFor(URI uri) {
        return getProxyInformation();
    }

    /**
     * The lock guards both wsClient and wsClientProxy, so the client and the proxy it was built
     * for always change together.
     */
    private final Object wsClientLock = new Object();
    private WebSocketClient wsClient;
    private ProxyInformation wsClientProxy;

    public WebSocketClient createWebSocketClient(ProxyInformation proxyInformation) {
        synchronized (wsClientLock) {
            if (wsClient != null) {
                // Objects.equals treats two null proxies as equal, so a client without a proxy is
                // also reused. A different proxy stops the old client and builds a new one.
                if (Objects.equals(proxyInformation, wsClientProxy)) {
                    return wsClient;
                } else {
                    try {
                        wsClient.stop();
                    } catch (Exception ignored) {
                    }
                    wsClient = null;
                    wsClientProxy = null;
                }
            }

            wsClient = newWebSocketClient(proxyInformation);
            wsClientProxy = proxyInformation;
            return wsClient;
        }
    }

    private WebSocketClient newWebSocketClient(ProxyInformation proxyInformation) {
        WebSocketClient wsClient = new WebSocketClient(new SslContextFactory(false));
        // The idle timeout is effectively unbounded, so open web socket connections are not closed
        // for inactivity.
        wsClient.getPolicy().setIdleTimeout(Long.MAX_VALUE);
        if (proxyInformation != null) {
            configureWebSocketProxy(wsClient, proxyInformation);
        }

        try {
            wsClient.start();
        } catch (Exception e) {
            // Start failures are rethrown unchecked, and the half-built client is not stored.
            throw new UnexpectedCloudException("Error starting WebSocketClient", e);
        }
        return wsClient;
    }

    private static void configureWebSocketProxy(WebSocketClient wsClient, ProxyInformation proxyInformation) {
        HttpHost proxyHost = proxyInformation.getHost();
        WebsocketHttpProxy httpProxy = new WebsocketHttpProxy(proxyHost.getHostName(), proxyHost.getPort());
        wsClient.getHttpClient().getProxyConfiguration().getProxies().add(httpProxy);
        // Proxy credentials are registered for any realm at the proxy's URI, so Jetty can answer a
        // proxy authentication challenge.
        if (proxyInformation.hasCredentials()) {
            BasicAuthentication basicAuthentication = new BasicAuthentication(httpProxy.getURI(), Authentication.ANY_REALM,
                    proxyInformation.getUsername(), proxyInformation.getPassword());
            wsClient.getHttpClient().getAuthenticationStore().addAuthentication(basicAuthentication);
        }
    }

    /**
     * Schedules the specified task for repeated fixed-rate execution,
     * with the first execution after half of the period.
     *
     * @param command Runnable task to schedule
     * @param period  Period between executions
     * @param unit    TimeUnit of period
     * @return Future object of this scheduled task, or an already cancelled future if there is no scheduler.
     */
    public Future<?> scheduleAtFixedRate(Runnable command, final int period, TimeUnit unit) {
        if (scheduledExecutor != null) {
            // The initial delay uses integer division: a period of 5 starts after 2 units, and a
            // period of 1 starts at once.
            return scheduledExecutor.scheduleAtFixedRate(command, period / 2, period, unit);
        }
        // No scheduler available: return an already cancelled future
        CompletableFuture<?> dead = new CompletableFuture<>();
        // The caller gets a future that reports isCancelled() as true, instead of null.
        dead.cancel(false);
        return dead;
    }
}
