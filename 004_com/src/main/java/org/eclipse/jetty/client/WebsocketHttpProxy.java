package org.eclipse.jetty.client;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.Connection;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.ClientConnectionFactory;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.Promise;

/**
 * The HTTP proxy of the websocket client. HttpProxy tunnels with CONNECT only to secure
 * destinations and hands a plain ws:// upgrade to the proxy as it is, which common proxies do not
 * pass on; this one tunnels to plain destinations too. Its CONNECT carries the Basic credentials
 * stored for the proxy's URI, if any.
 */
public class WebsocketHttpProxy extends HttpProxy {

    public WebsocketHttpProxy(String host, int port) {
        super(host, port);
    }

    @Override
    public ClientConnectionFactory newClientConnectionFactory(ClientConnectionFactory connectionFactory) {
        // HttpProxy's own factory, which tunnels with CONNECT; only secure destinations go through
        // it.
        ClientConnectionFactory secureTunnels = super.newClientConnectionFactory(connectionFactory);
        return (endPoint, context) -> {
            HttpDestination destination = (HttpDestination) context.get(HttpClientTransport.HTTP_DESTINATION_CONTEXT_KEY);
            if (destination.isSecure()) {
                return secureTunnels.newConnection(endPoint, context);
            }
            @SuppressWarnings("unchecked")
            Promise<Connection> promise = (Promise<Connection>) context.get(HttpClientTransport.HTTP_CONNECTION_PROMISE_CONTEXT_KEY);
            // the connection to the proxy first sends the CONNECT, then serves the destination
            context.put(HttpClientTransport.HTTP_CONNECTION_PROMISE_CONTEXT_KEY, new Promise<Connection>() {
                @Override
                public void succeeded(Connection connection) {
                    tunnel(destination, connection, endPoint, connectionFactory, promise, context);
                }

                @Override
                public void failed(Throwable x) {
                    // If the connection to the proxy cannot be made, the endpoint is closed and
                    // the caller's promise fails.
                    endPoint.close();
                    promise.failed(x);
                }
            });
            // This connection gets the swapped promise, so it speaks HTTP to the proxy and carries
            // only the CONNECT.
            return connectionFactory.newConnection(endPoint, context);
        };
    }

    private void tunnel(HttpDestination destination, Connection connection, EndPoint endPoint, ClientConnectionFactory connectionFactory,
                        Promise<Connection> promise, Map<String, Object> context) {
        // The destination's host:port is both the CONNECT target and the Host header.
        String target = destination.getOrigin().getAddress().asString();
        HttpClient httpClient = destination.getHttpClient();
        long connectTimeout = httpClient.getConnectTimeout();
        // The idle timeout is twice the connect timeout, and the whole exchange is bounded by the
        // connect timeout; e.g. 15000 ms allows 30000 ms idle.
        Request connect = httpClient.newRequest(getAddress().getHost(), getAddress().getPort())
                .method(HttpMethod.CONNECT)
                .path(target)
                .header(HttpHeader.HOST, target)
                .idleTimeout(2 * connectTimeout, TimeUnit.MILLISECONDS)
                .timeout(connectTimeout, TimeUnit.MILLISECONDS);
        // With no Basic credentials stored for the proxy URI, the CONNECT goes without
        // Proxy-Authorization, and a 407 fails the promise below.
        Authentication authentication = httpClient.getAuthenticationStore().findAuthentication("Basic", getURI(), null);
        if (authentication != null) {
            authentication.authenticate(connect, null,
                    new Authentication.HeaderInfo(HttpHeader.PROXY_AUTHORIZATION, "Basic", Collections.emptyMap()), null).apply(connect);
        }
        connection.send(connect, result -> {
            Response response = result.getResponse();
            // Only 200 opens the tunnel; any other status, 407 included, fails with an
            // HttpResponseException carrying the response.
            if (result.isSucceeded() && response.getStatus() == HttpStatus.OK_200) {
                try {
                    // a new HTTP connection over the tunnel completes the original promise
                    context.put(HttpClientTransport.HTTP_CONNECTION_PROMISE_CONTEXT_KEY, promise);
                    org.eclipse.jetty.io.Connection proxyConnection = endPoint.getConnection();
                    org.eclipse.jetty.io.Connection tunnelConnection = connectionFactory.newConnection(endPoint, context);
                    // Creating the tunnel connection may link it to the endpoint; the proxy
                    // connection must be linked again for upgrade to replace it.
                    endPoint.setConnection(proxyConnection);
                    endPoint.upgrade(tunnelConnection);
                } catch (Throwable x) {
                    endPoint.close();
                    promise.failed(x);
                }
            } else {
                endPoint.close();
                promise.failed(result.isSucceeded()
                        ? new HttpResponseException("Unexpected " + response + " for " + result.getRequest(), response)
                        : result.getFailure());
            }
        });
    }
}
