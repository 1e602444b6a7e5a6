package com.torlelin.cloud.v2;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection as long as the server's Keep-Alive header says, but never longer than the
 * limit.
 */
public class LimitedConnectionKeepAliveStrategy implements ConnectionKeepAliveStrategy {
    /**
     * One shared instance; it holds only an immutable limit.
     */
    public static final LimitedConnectionKeepAliveStrategy ONE_MINUTE = new LimitedConnectionKeepAliveStrategy(60_000);

    private final long maxMillis;

    public LimitedConnectionKeepAliveStrategy(long maxMillis) {
        this.maxMillis = maxMillis;
    }

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // The default strategy gives -1 when the server sets no limit.
        long duration = DefaultConnectionKeepAliveStrategy.INSTANCE.getKeepAliveDuration(response, context);
        // Example with a 60 000 ms limit: a header of 120 s gives 60 000, 30 s gives 30 000, no
        // header gives 60 000.
        return duration < 0 ? maxMillis : Math.min(duration, maxMillis);
    }
}
