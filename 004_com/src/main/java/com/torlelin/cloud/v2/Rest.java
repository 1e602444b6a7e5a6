/*
 * Wraps an Apache HttpClient for talking to a cloud server's REST API under the /api/v2 path and
 * turns JSON bodies into objects with Gson. The long constructor builds the client, checks the
 * server version, then fetches the current user to fix the username, project id and project role;
 * any failure there closes the client again. Every request method follows the same path: it stamps
 * the last interaction time, applies the authentication, adds the XSRF header for non-GET requests
 * from the shared cookie store, and wraps any IOException in a CloudException. The cookie store is
 * shared by the client and the XSRF step, and close() clears it after closing the client.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.DeviceGroup;
import com.torlelin.cloud.v2.pojo.Role;
import com.torlelin.cloud.v2.pojo.User;
import com.torlelin.cloud.v2.util.ComparableVersion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.util.StringUtil;

/**
 * One instance holds one pooled client and its cookies, so it should be closed when no longer
 * used; the request methods can be called from several threads because the last interaction time
 * is atomic.
 */
public class Rest implements Closeable {
  /**
   * Milliseconds since the epoch at the start of the most recent request through any execute
   * variant, or 0 if no request has been made.
   */
  public long getLastInteractionTime() {
    return lastInteractionTime.get();
  }

  /**
   * Both debug flags are read once at class load, so changing the debug setting later has no
   * effect here.
   */
  private static final boolean DEBUG_HTTP = CloudClientDebug.isDebugEnabled("http");
  private static final boolean DEBUG_HTTP_RESPONSE = CloudClientDebug.isDebugEnabled("http/response");
  static final Logger LOG = Logger.getLogger(Rest.class.getName());

  public static final String API_PATH = "/api/v2";

  private static final int MAX_CONNECTIONS = 10;

  private static final int DEFAULT_TIMEOUT = 10_000;

  private static final String XSRF_TOKEN_COOKIE = "XSRF-TOKEN";
  private static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";

  /**
   * Redirects are off, so a 3xx reply reaches the handlers and counts as an error, since both the
   * string handler and checkStatus reject status 300 and above.
   */
  private static final RequestConfig DEFAULT_REQUEST_CONFIG = RequestConfig.custom()
      .setRedirectsEnabled(false)
      .setSocketTimeout(DEFAULT_TIMEOUT)
      .setConnectTimeout(DEFAULT_TIMEOUT)
      .setConnectionRequestTimeout(DEFAULT_TIMEOUT)
      .build();

  public Rest(String url, String user, String password, ProxyInformation proxyInformation) {
    this(url, new BasicCloudAuthentication(user, password), null, proxyInformation);
  }

  public Rest(String url,
              CloudAuthentication cloudAuthentication,
              Cloud cloud,
              ProxyInformation proxyInformation) {
    this.cloud = cloud;
    // url must be set before createHttpClient runs, because that method reads it.
    this.url = url;
    this.authentication = cloudAuthentication;
    client = createHttpClient(proxyInformation);
    boolean versionSupported = true;
    try {

      try {
        // Passes logErrors false so a failed probe does not notify the cloud listener.
        String s = execute(new HttpGet(url + API_PATH + "/status/version-supported/" +
            "21.5.0"), STRING_HANDLER, null, false);
        cloudVersion = ComparableVersion.parse(s);
        versionSupported = StringUtil.isNotBlank(s);
      } catch (CloudException e) {
        // A 404 leaves versionSupported true and cloudVersion EMPTY, so a server without this
        // endpoint is accepted.
        if (!isNotFound(e)) {
          throw e;
        }
      }

      // Only a blank body from a reachable endpoint counts as unsupported.
      if (!versionSupported) {
        throw new IncompatibleVersionException();
      }
      String user = execute(new HttpGet(url + API_PATH + "/status/user"), STRING_HANDLER,
          null, false);
      // gson is an instance field initializer, so it already exists when the constructor body
      // runs.
      User userPojo = gson.fromJson(user, User.class);
      username = userPojo.getUsername();
      projectId = userPojo.getCurrentProjectId();
      projectRole = userPojo.getProjectRole();

    } catch (CloudException e) {
      try {
        client.close();
      } catch (IOException err) {
        //ignore
      }
      // A 500 is read as bad credentials only for access-key authentication; for other schemes it
      // is rethrown unchanged.
      if (e.isUnathorized() ||
          (e.getStatusCode() == 500 && authentication instanceof AccessKeyCloudAuthentication)) {
        throw new BadCredentialsException(e.getCause());
      } else {
        throw e;
      }
    }
  }

  private final Cloud cloud;
  private final CookieStore cookieStore = new BasicCookieStore();
  private final CloseableHttpClient client;
  final String url;
  final CloudAuthentication authentication;
  final String username;
  final long projectId;
  final Role projectRole;
  private ComparableVersion cloudVersion = ComparableVersion.EMPTY;
  private final AtomicLong lastInteractionTime = new AtomicLong();
  static final String TEST_URL = "http://www.example.com";

  /**
   * Folds the first two version parts into one double: 21.5 gives 21 + 5/10 = 21.5, and 21.12
   * gives 21 + 0.9 + 3/100 = 21.93, so minors above 9 still sort above 21.9.
   */
  @Deprecated
  public double getCloudVersion() {
    int major = cloudVersion.get(0);
    int minor = cloudVersion.get(1);
    if (minor <= 9) {
      return major + (double) minor / 10;
    }
    return major + 0.9 + (double) (minor - 9) / 100;
  }

  public ComparableVersion getCloudServerVersion() {
    return cloudVersion;
  }

  /**
   * HttpResponseException is what the string handler throws for a status of 300 or more, and
   * execute keeps it as the CloudException cause, which is how a 404 is found here.
   */
  private boolean isNotFound(CloudException e) {
    return e.getCause() != null && e.getCause() instanceof HttpResponseException &&
        (((HttpResponseException) e.getCause()).getStatusCode() == 404);
  }

  /**
   * Takes a ready client, so no version or user check runs; url, authentication, project id and
   * role are fixed values.
   */
  Rest(CloseableHttpClient httpClient, String username, Cloud cloud) {
    this.cloud = cloud;
    client = httpClient;
    url = TEST_URL;
    authentication = new AccessKeyCloudAuthentication("TEST");
    this.username = username;
    this.projectId = 2;//fake
    this.projectRole = Role.USER;
  }

  private CloseableHttpClient createHttpClient(ProxyInformation proxyInformation) {
    // The default cookie store is the same store addXsrfHeader reads, so an XSRF-TOKEN cookie set
    // by any response is sent back on later writes.
    HttpClientBuilder clientBuilder = HttpClients.custom()
        .setDefaultCookieStore(cookieStore)
        .setKeepAliveStrategy(LimitedConnectionKeepAliveStrategy.ONE_MINUTE)
        .setMaxConnTotal(MAX_CONNECTIONS)
        .setMaxConnPerRoute(MAX_CONNECTIONS)
        .setDefaultRequestConfig(DEFAULT_REQUEST_CONFIG)
        .setSSLContext(buildSslContext())
        ;
    if (url.indexOf('.') == -1) { //host without a domain part
      clientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
    }
    // With credentials, they are scoped to the proxy host only, so they are not offered to the
    // target server.
    if (proxyInformation != null) {
      clientBuilder.setProxy(proxyInformation.getHost());
      if (proxyInformation.hasCredentials()) {
        UsernamePasswordCredentials credentials =
            new UsernamePasswordCredentials(proxyInformation.getUsername(),
                                            proxyInformation.getPassword());
        CredentialsProvider credentialsprovider = new BasicCredentialsProvider();
        credentialsprovider
            .setCredentials(new AuthScope(proxyInformation.getHost()),
                            credentials);
        clientBuilder.setDefaultCredentialsProvider(credentialsprovider);
      }
    }
    return clientBuilder.build();
  }

  private static SSLContext buildSslContext() {
    try {
      // Server certificates are checked against the default trust store.
      return SSLContexts.custom()
          .loadTrustMaterial((KeyStore) null, null)
          .setProtocol("TLS")
          .build();
    } catch (GeneralSecurityException e) {
      LOG.log(Level.SEVERE, "Error building SSLContext", e);
      return null;
    }
  }

  /**
   * Errors on closing are swallowed so the cookies are still cleared.
   */
  @Override
  public void close() {
    try {
      client.close();
    } catch (IOException e) {
      //ignore
    }
    cookieStore.clear();
  }

  /**
   * Returns null to use the client defaults when no timeout is given or it equals the default: 10
   * seconds gives 10 * 1000 = 10_000 and null. A value of 30 copies the defaults with a 30_000 ms
   * socket timeout; the connect and pool timeouts stay at 10_000.
   */
  private HttpContext httpContextForTimeout(Integer timeoutSec) {
    if (timeoutSec == null || (DEFAULT_TIMEOUT == timeoutSec * 1000)) {
      return null;
    }
    HttpClientContext httpContext = HttpClientContext.create();
    httpContext.setRequestConfig(RequestConfig.copy(DEFAULT_REQUEST_CONFIG)
                                     .setSocketTimeout(timeoutSec * 1000)
                                     .build());
    return httpContext;
  }

  /**
   * Public entry taking the timeout before the handler; it and the package variant both log errors
   * to the cloud listener.
   */
  public <T> T execute(HttpUriRequest request,
                       Integer timeoutSec,
                       final ResponseHandler<T> responseHandler) {
    return execute(request, responseHandler, timeoutSec);
  }

  <T> T execute(HttpUriRequest request, final ResponseHandler<T> responseHandler,
                Integer timeoutSec) {
    return execute(request, responseHandler, timeoutSec, true);
  }

  /**
   * The header steps change the request object itself, so reusing a request adds its XSRF header
   * again.
   */
  private <T> T execute(
      HttpUriRequest request,
      final ResponseHandler<T> responseHandler,
      Integer timeoutSec, boolean logErrors) {
    if (DEBUG_HTTP) {
      System.out.println("executing " + request.getMethod() + " " + request.getURI());
    }
    lastInteractionTime.set(System.currentTimeMillis());
    addAuthorization(request);
    if (!"GET".equals(request.getMethod())) {
      addXsrfHeader(request);
    }
    try {
      return client.execute(request, responseHandler, httpContextForTimeout(timeoutSec));
    } catch (IOException e) {
      // An aborted request is not reported, since the abort was asked for by the caller.
      if (logErrors && cloud != null && !request.isAborted()) {
        cloud.errorOccurred(e);
      }
      throw new CloudException(e);
    }
  }

  /**
   * Reads the whole body into memory; unlike the handler path it checks the status itself, and it
   * reports errors even for aborted requests.
   */
  public byte[] execute(HttpUriRequest request, Integer timeoutSec, boolean logErrors) {
    lastInteractionTime.set(System.currentTimeMillis());
    addAuthorization(request);
    if (!"GET".equals(request.getMethod())) {
      addXsrfHeader(request);
    }
    try (CloseableHttpResponse response = client.execute(request,
                                                         httpContextForTimeout(timeoutSec))) {
      checkStatus(response);
      final HttpEntity entity = response.getEntity();
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      entity.writeTo(os);
      return os.toByteArray();
    } catch (IOException e) {
      if (logErrors && cloud != null) {
        cloud.errorOccurred(e);
      }
      throw new CloudException(e);
    }
  }

  /**
   * Streams the body straight into target, replacing any existing file; the status is checked
   * before the file is opened, so an error reply does not create it.
   */
  public void executeToFile(HttpUriRequest request, File target,
                            Integer timeoutSec, boolean logErrors) {
    lastInteractionTime.set(System.currentTimeMillis());
    addAuthorization(request);
    if (!"GET".equals(request.getMethod())) {
      addXsrfHeader(request);
    }
    try (CloseableHttpResponse response = client.execute(request,
                                                         httpContextForTimeout(timeoutSec))) {
      checkStatus(response);
      final HttpEntity entity = response.getEntity();
      try (FileOutputStream os = new FileOutputStream(target)) {
        entity.writeTo(os);
      }
    } catch (IOException e) {
      if (logErrors && cloud != null) {
        cloud.errorOccurred(e);
      }
      throw new CloudException(e);
    }
  }

  /**
   * Like the string handler, a status of 300 or more is an error and its body is not content.
   */
  private static void checkStatus(CloseableHttpResponse response) throws HttpResponseException {
    StatusLine status = response.getStatusLine();
    if (status.getStatusCode() >= 300) {
      throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
    }
  }

  /**
   * The instance creator makes every deserialized DeviceGroup hold this connection's cloud; it
   * reads the field only when Gson builds a group, after the constructor has set it.
   */
  private final Gson gson =
      new GsonBuilder()
          .registerTypeAdapter(DeviceGroup.class, new InstanceCreator<DeviceGroup>() {
            @Override
            public DeviceGroup createInstance(Type type) {
              return new DeviceGroup(cloud);
            }
          })
          .create();

  /**
   * uri is appended to the base url as given, so callers pass it with API_PATH and a leading
   * slash.
   */
  public String get(String uri, Integer timeoutSec) {
    return execute(new HttpGet(url + uri), STRING_HANDLER, timeoutSec);
  }

  public byte[] getAsBytes(String uri, Integer timeoutSec, boolean logErrors) {
    return execute(new HttpGet(url + uri), timeoutSec, logErrors);
  }

  public void getToFile(String uri, File targetFile, Integer timeoutSec, boolean logErrors) {
    executeToFile(new HttpGet(url + uri), targetFile, timeoutSec, logErrors);
  }

  /**
   * Builds the List<T> type at runtime because the element class is only known from the argument.
   */
  public <T> List<T> getList(String uri, Class<T> classOfT, int timeoutSec) {
    String json = get(uri, timeoutSec);
    if (DEBUG_HTTP_RESPONSE) {
      System.out.println("GET " + uri + " response: " + json);
    }

    return gson.fromJson(json, TypeToken.getParameterized(List.class, classOfT).getType());
  }

  public <T> T get(String uri, Class<T> classOfT, int timeoutSec) {
    String json = get(uri, timeoutSec);
    if (DEBUG_HTTP_RESPONSE) {
      System.out.println("GET " + uri + " response: " + json);
    }

    return gson.fromJson(json, classOfT);
  }

  public String delete(String uri, Integer timeoutSec) {
    return execute(new HttpDelete(url + uri), STRING_HANDLER, timeoutSec);
  }

  public <T> T put(String jsonBody, String uri, ResponseHandler<T> handler,
                   Integer timeoutSec) {
    HttpPut request = new HttpPut(url + uri);
    // A null body sends a PUT with no entity.
    if (jsonBody != null) {
      request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
    }
    return execute(request, handler, timeoutSec);
  }

  public <T> T put(String jsonBody, String uri, Class<T> classOfT,
                   Integer timeoutSec) {
    String response = put(jsonBody, uri, STRING_HANDLER, timeoutSec);
    // String is passed through and Void yields null, so the body is parsed only for other classes;
    // an empty body for such a class goes to Gson as is.
    if (classOfT == String.class) {
      return (T) response;
    } else if (classOfT == Void.class || classOfT == void.class) {
      return null;
    } else {
      return gson.fromJson(response, classOfT);
    }
  }

  public String post(String uri, HttpEntity httpEntity, Integer timeoutSec) {
    HttpPost request = new HttpPost(url + uri);
    request.setEntity(httpEntity);
    return execute(request, STRING_HANDLER, timeoutSec);
  }

  /**
   * Sends a POST without a body; the handler decides how the response is read.
   */
  public <T> T post(String uri, ResponseHandler<T> handler, Integer timeoutSec) {
    HttpPost request = new HttpPost(url + uri);
    return execute(request, handler, timeoutSec);
  }

  private static final BasicResponseHandler STRING_HANDLER = new BasicResponseHandler();

  /**
   * Consumes the body so the pooled connection can be reused; as an AbstractResponseHandler it
   * still throws HttpResponseException for status 300 and above.
   */
  static final ResponseHandler<Void> VOID_HANDLER = new AbstractResponseHandler<Void>() {
    @Override
    public Void handleEntity(HttpEntity entity) throws IOException {
      EntityUtils.consume(entity);
      return null;
    }
  };

  private void addXsrfHeader(HttpUriRequest request) {
    // One header is added per cookie with the token name, so two such cookies for different paths
    // give two headers; with none, no header is sent.
    for (Cookie c : cookieStore.getCookies()) {
      if (XSRF_TOKEN_COOKIE.equals(c.getName())) {
        request.addHeader(XSRF_TOKEN_HEADER, c.getValue());
      }
    }
  }

  private void addAuthorization(HttpUriRequest request) {
    authentication.applyTo(request);
  }

  /**
   * Matches names without regard to case, so "android" and "ANDROID" both map to the same
   * constant; writing always uses the exact constant name.
   */
  public static class OsTypeAdapter extends TypeAdapter<Device.OS> {
    private final Device.OS[] values = Device.OS.values();

    @Override
    public Device.OS read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      String value = in.nextString();
      for (Device.OS os : values) {
        if (value.equalsIgnoreCase(os.name())) {
          return os;
        }
      }

      // An unknown value is logged and read as null, so deserialization goes on instead of
      // failing.
      LOG.warning("Invalid value for Application.osType=\"" + value + '"');
      return null;
    }

    @Override
    public void write(JsonWriter out, Device.OS value) throws IOException {
      if (value == null) {
        out.nullValue();
      } else {
        out.value(value.name());
      }
    }
  }
}
