/*
 * Serves as a base for Jetty annotated websocket endpoints that track one session. onConnect
 * stores the session and stamps the time, and onClose clears it, releases the close latch and
 * calls each close listener. The send methods write through the stored session's remote endpoint,
 * so they need a prior onConnect and no onClose since. awaitClose lets another thread block until
 * the close arrives.
 */
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.CloudClientDebug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.websocket.api.BatchMode;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;

public abstract class WebSocketCommon {
    protected final String name;

    /**
     * Read once when the class loads; when true, errors, connects, closes and string sends are
     * printed.
     */
    static final boolean DEBUG = CloudClientDebug.isDebugEnabled("webcockets");
    protected Session session;
    protected final AtomicLong lastMessageTimestamp = new AtomicLong();
    protected final CountDownLatch closeLatch;
    protected final ArrayList<CloseListener2> closeListeners = new ArrayList<>();
    protected boolean batchMode = false;

    public WebSocketCommon(CloseListener2 closeListener) {
        // A count of one means the first onClose releases every waiter, and any later countDown
        // has no effect.
        closeLatch = new CountDownLatch(1);
        closeListeners.add(closeListener);
        // Uses the runtime subclass name, so "EchoWebSocket" becomes "Echo" while "EchoSocket"
        // stays whole.
        name = evaluateName();
    }

    private String evaluateName() {
        String name = getClass().getSimpleName();
        String suffix = "WebSocket";
        
        return name.endsWith(suffix) ? name.substring(0,name.length() - suffix.length()) : name;
    }

    /**
     * Returns false if the timeout passes before onClose runs.
     */
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
        return closeLatch.await(duration, unit);
    }
    
    @OnWebSocketError
    public void onWebSocketError(Throwable error) {
        if (DEBUG) {
            error.printStackTrace();
        }
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp.get();
    }

    @OnWebSocketClose
    public final void onClose(int statusCode, String reason) {
        if (DEBUG) {
            System.err.println(name + " onClose: " + statusCode + ", " + reason);
        }

        // From here the send methods have no session to write through until the next onConnect.
        session = null;
        closeLatch.countDown();

        // Listeners run on the thread delivering the close, in order, starting with the one passed
        // to the constructor.
        for (CloseListener2 listener : closeListeners) {
            listener.connectionClosed(statusCode, reason);
        }
    }

    @OnWebSocketConnect
    public final void onConnect(Session session) {
        this.session = session;
        // Epoch milliseconds, returned by getLastMessageTimestamp.
        lastMessageTimestamp.set(System.currentTimeMillis());
        if (DEBUG) {
            System.err.println(name + " connect");
        }
    }

    public void sendMessage(String message, boolean flush) throws IOException {
        session.getRemote().sendString(message);

        if (DEBUG) {
            System.out.println("Sent: " + message);
        }

        // Flushing pushes out frames that batch mode may be holding back.
        if (flush) {
            session.getRemote().flush();
        }
    }

    public Future<Void> sendMessageAsync(String message) {
        if (DEBUG) {
            System.out.println(">> sending: " + message);
        }
        return session.getRemote().sendStringByFuture(message);
    }

    public void sendMessage(String message) throws IOException {
        sendMessage(message, true);
    }

    public void sendBuffer(byte[] buf, int offset, int length) throws IOException {
        // ByteBuffer.wrap shares the array, sending bytes from offset up to offset plus length.
        session.getRemote().sendBytes(ByteBuffer.wrap(buf, offset, length));
    }
    

    public void setBatchMode() {
        session.getRemote().setBatchMode(BatchMode.ON);
        batchMode = true;
    }
}
