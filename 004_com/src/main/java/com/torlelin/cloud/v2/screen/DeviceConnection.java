/*
 * Opens four Jetty WebSocket sessions (screen, command, information, file) to a device reservation
 * and drives the device through JSON commands sent on the command socket. An atomic state moves
 * NEW to CONNECTING to CONNECTED, then to one of two closed states, and every transition is a
 * compare-and-set. connect must run first, because the command, file and information sockets are
 * created there. Request methods register a TemporaryListener on the shared MessageDispatcher
 * before sending, then poll its queue for the reply. The information socket feeds device info into
 * a latch that dump and recording wait on. Server-side closes arrive through CloseListenerList,
 * and close() handles closes made by the caller.
 */
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.BackendException;
import com.torlelin.cloud.v2.Cloud;
import com.torlelin.cloud.v2.CloudClientDebug;
import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.CloudOperationTimeoutException;
import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.recorder.RecorderSession;
import com.torlelin.cloud.v2.recorder.RecorderSessionMessage;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class DeviceConnection implements AutoCloseable {

    private final static boolean DEBUG = CloudClientDebug.isDebugEnabled("deviceConnection");

    /**
     * Both closed values map to State.CLOSED; they record whether the client or the server closed
     * first.
     */
    private final static int STATE_NEW = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;
    private final static int STATE_CLOSED_BY_CLIENT = 3;
    private final static int STATE_CLOSED_BY_SERVER = 4;

    private final String token;
    /**
     * Tried in order by connect; the first URI alone supplies the token and the proxy settings.
     */
    private final List<URI> baseUris;
    private final DeviceKey deviceKey;
    private final AtomicInteger state = new AtomicInteger(STATE_NEW);
    private final Gson gson = new Gson();
    private final WebSocketClient client;
    /**
     * These stay null until connect assigns them, so command and upload methods need a successful
     * connect first.
     */
    private CommandsWebSocket commandsWebSocket;
    private FileWebSocket fileWebSocket;
    private InformationWebSocket informationWebSocket;
    /**
     * Each command gets the next id, starting at 0.
     */
    private final AtomicInteger messageId = new AtomicInteger();

    private final Cloud cloud;
    private final MessageDispatcher dispatcher = new MessageDispatcher();

    /**
     * Copy-on-write, so connect can add sessions while closeSessions or the ping monitor iterates
     * over them.
     */
    private final CopyOnWriteArrayList<Session> sessions = new CopyOnWriteArrayList<>();
    private final CloseListenerList closeListeners = new CloseListenerList();
    private final AtomicReference<DeviceInfo> deviceInfo = new AtomicReference<>();
    /**
     * Counted down once, either by the first DEVICE_INFO message or by a timeout in
     * waitForDeviceInfo.
     */
    private final CountDownLatch deviceInfoLatch = new CountDownLatch(1);

    /**
     * Created lazily by startRecordingTo.
     */
    private RecorderSession recorderSession = null;

    private final static String TOKEN_PREFIX = "/";
    private static final int PING_INTERVAL = 30;

    public static final String MOUSE_MOVE = "mousemove";
    public static final String MOUSE_UP = "mouseup";
    public static final String MOUSE_DOWN = "mousedown";
    public static final String MOUSE_WHEEL_SCROLL = "mousewheel";

    private static final String ACTION_KEYPRESS = "keypress";
    private static final String ACTION_KEYUP = "keyup";

    public DeviceConnection(Cloud cloud, DeviceKey deviceKey, URI baseUri) {
        this(cloud, deviceKey, Collections.singletonList(baseUri));
    }

    /**
     * Rejects an empty list. The DEVICE_INFO listener is registered here, before any socket
     * exists, so the first device info message cannot be missed.
     */
    public DeviceConnection(Cloud cloud, DeviceKey deviceKey, List<URI> baseUris) {
        if (baseUris.isEmpty()) {
            throw new IllegalArgumentException("Reservation link is not provided");
        }
        this.token = extractToken(baseUris.get(0));
        this.baseUris = baseUris;
        this.deviceKey = deviceKey;
        this.cloud = cloud;
        this.client = cloud.createWebSocketClient(cloud.getProxyInformationFor(baseUris.get(0)));
        // Later DEVICE_INFO messages replace the stored value; countDown on a latch already at
        // zero has no effect.
        this.dispatcher.addMessageListener(MessageType.DEVICE_INFO, deviceInfo -> {
            this.deviceInfo.set(deviceInfo);
            this.deviceInfoLatch.countDown();
        });
    }

    public String getToken() {
        return token;
    }

    public void setBatchMode() {
        commandsWebSocket.setBatchMode();
    }

    public DeviceKey getDeviceKey() {
        return deviceKey;
    }

    /**
     * Connect to the device with specified timeout.
     *
     * @param timeoutInMillis timeout in millis.
     */
    public void connect(ScreenReader screenReader, long timeoutInMillis) throws Exception {
        // Throws IllegalStateException unless the state is NEW, so a connection can be connected
        // only once.
        changeState(STATE_NEW, STATE_CONNECTING);
        LongSupplier lastTimestamp;
        try {
            // One deadline covers all four sockets: with a timeout of 10000 ms and a screen
            // connect taking 4000 ms, the other three share the remaining 6000 ms.
            long stopAt = System.currentTimeMillis() + timeoutInMillis;
            ScreenWebSocket screen = new ScreenWebSocket(screenReader, closeListeners);
            int index = 0;
            while (true) {
                // Only a failure on the screen socket falls back to the next URI. With two URIs
                // and the first refused, index becomes 1, which is less than 2, so the loop
                // retries with the second URI. Failures on the later sockets go to the outer
                // catch.
                URI baseUri = baseUris.get(index++);
                try {
                    sessions.add(connect(screen, createURI(baseUri, token, "screen"), stopAt));
                } catch (SocketException | WebSocketException e) {
                    // Fall back to the next base URI, if any
                    if (index >= baseUris.size()) {
                        throw e;
                    }
                    continue;
                }
                this.commandsWebSocket = new CommandsWebSocket(closeListeners);
                sessions.add(connect(commandsWebSocket, createURI(baseUri, token, "command"), stopAt));
                this.informationWebSocket = new InformationWebSocket(closeListeners, dispatcher);
                sessions.add(connect(informationWebSocket, createURI(baseUri, token, "information"), stopAt));
                this.fileWebSocket = new FileWebSocket(closeListeners);
                sessions.add(connect(fileWebSocket, createURI(baseUri, token, "file"), stopAt));
                // The ping monitor receives the later of the screen and information sockets' last
                // message times.
                lastTimestamp = () -> Math.max(screen.getLastMessageTimestamp(), informationWebSocket.getLastMessageTimestamp());
                // Fails if close() or a server close changed the state during the connects.
                if (!state.compareAndSet(STATE_CONNECTING, STATE_CONNECTED)) {
                    // Someone has just called to close() => close all sessions
                    throw new ConnectAbortedException();
                }
                break;
            }
        } catch (Exception e) {
            // Any failure moves the state to closed, closes the sessions already opened, and
            // rethrows.
            close();
            throw e;
        }
        // The ping monitor starts only after a successful connect, with PING_INTERVAL passed in
        // seconds.
        cloud.scheduleAtFixedRate(new SocketPingMonitor(sessions, lastTimestamp), PING_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * The token is the fragment after the leading "/" up to the first '?': fragment "/abc?x=1"
     * gives "abc", and "/abc" also gives "abc". A missing fragment or one without "/" throws.
     */
    private static String extractToken(URI uri) {
        String fragment = uri.getFragment();
        if (fragment != null && fragment.startsWith(TOKEN_PREFIX)) {
            int queryString = fragment.indexOf('?', TOKEN_PREFIX.length());
            return fragment.substring(TOKEN_PREFIX.length(), queryString == -1 ? fragment.length() : queryString);
        }
        throw new IllegalArgumentException("Reservation token is missing");
    }

    /**
     * One instance is handed to every socket as its close listener and fans each close out to the
     * registered listeners.
     */
    private class CloseListenerList extends CopyOnWriteArrayList<CloseListener2> implements CloseListener2 {

        private static final long serialVersionUID = 1L;

        @Override
        public void connectionClosed(int statusCode, String reason) {
            int oldState;
            // The CAS loop makes the first close win; later closes, or one after close(), return
            // without notifying anyone.
            do {
                oldState = state.get();
                if (oldState == STATE_CLOSED_BY_CLIENT || oldState == STATE_CLOSED_BY_SERVER) {
                    return;
                }
            } while (!state.compareAndSet(oldState, STATE_CLOSED_BY_SERVER));
            closeSessions();
            DeviceConnectionManager.getInstance().remove(DeviceConnection.this);
            // Listeners run on the common pool, so the socket thread that reported the close is
            // not blocked by them.
            ForkJoinPool.commonPool().execute(() -> {
                for (CloseListener2 listener : this) {
                    listener.connectionClosed(statusCode, reason);
                }
            });
        }
    }

    public void addCloseListener(CloseListener2 listener) {
        closeListeners.add(listener);
    }

    /**
     * Returns the state of the connection.
     *
     * @return the state of the connection.
     */
    public State getState() {
        // Maps the internal integer to the public State; two internal values share CLOSED.
        switch (state.get()) {
            case STATE_NEW:
                return State.NEW;
            case STATE_CONNECTING:
                return State.CONNECTING;
            case STATE_CONNECTED:
                return State.CONNECTED;
            case STATE_CLOSED_BY_CLIENT:
            case STATE_CLOSED_BY_SERVER:
                return State.CLOSED;
            default:
                throw new AssertionError("Unexpected state " + state.get());
        }
    }

    private void changeState(int oldState, int newState) {
        if (!state.compareAndSet(oldState, newState)) {
            throw new IllegalStateException("Operation is not allowed in state " + getState());
        }
    }

    /**
     * The state check lets close() stop the sequence before the next socket is opened. Once the
     * deadline has passed, the wait is non-positive and get times out unless the future is already
     * done.
     */
    private Session connect(Object websocket, URI uri, long stopAt) throws Exception {
        if (state.get() != STATE_CONNECTING) {
            throw new ConnectAbortedException();
        }
        try {
            Future<Session> future = client.connect(websocket, uri, new ClientUpgradeRequest());
            return future.get(stopAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped so that the caller's catch for SocketException and
            // WebSocketException can trigger the fallback to the next URI.
            if (e.getCause() instanceof WebSocketException) {
                throw (WebSocketException) e.getCause();
            }
            if (e.getCause() instanceof SocketException) {
                throw (SocketException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * An http scheme becomes ws and any other scheme becomes wss; a missing port is replaced by
     * the scheme default. Example: http, no port, path "/r/" and path argument "screen" give ws,
     * port 80 and "/r/screen?token=...". The path is appended without a separator, so the base
     * path needs a trailing "/".
     */
    private static URI createURI(URI url, String token, String path) {
        HttpScheme scheme = HttpScheme.HTTP.is(url.getScheme()) ? HttpScheme.WS : HttpScheme.WSS;
        String urlString = scheme + "://" + url.getHost() + ":" + HttpClient.normalizePort(url.getScheme(), url.getPort()) + url.getPath() + path + "?token=" + token;
        return URI.create(urlString);
    }

    @Override
    public void close() {
        // Only the call that makes the transition removes this connection from the manager; later
        // calls still close the sessions.
        while (true) {
            int oldState = state.get();
            if (oldState == STATE_CLOSED_BY_CLIENT || oldState == STATE_CLOSED_BY_SERVER) {
                break;
            }
            if (state.compareAndSet(oldState, STATE_CLOSED_BY_CLIENT)) {
                DeviceConnectionManager.getInstance().remove(DeviceConnection.this);
                break;
            }
        }
        // Any exception from stopping the recorder is swallowed so that the sessions are still
        // closed.
        try {
            recorderSession.stop();
        } catch (Exception ignore) {
        }
        closeSessions();
    }

    private void closeSessions() {
        // If the list shrinks between size() and toArray, the unused slot is set to null, hence
        // the break.
        for (Session session : sessions.toArray(new Session[sessions.size()])) {
            if (session == null) {
                break;
            }
            session.close();
            sessions.remove(session);
        }
    }

    public <T extends AbstractMessage> void addMessageListener(MessageType<T> type, MessageListener<T> listener) {
        dispatcher.addMessageListener(type, listener);
    }

    public <T extends AbstractMessage> void removeMessageListener(MessageType<T> type, MessageListener<T> listener) {
        dispatcher.removeMessageListener(type, listener);
    }

    /**
     * Stamps a fresh id, serializes the command with Gson, and passes the flush flag to the
     * command socket.
     */
    private void sendCommand(Command command, boolean flush) throws IOException {
        command.setMessageId(messageId.getAndIncrement());
        commandsWebSocket.sendMessage(gson.toJson(command), flush);
    }

    private void sendCommandAsync(Command command) {
        command.setMessageId(messageId.getAndIncrement());
        commandsWebSocket.sendMessageAsync(gson.toJson(command));
    }

    /**
     * The width and height are sent as absoluteX and absoluteY.
     */
    private void sendMouseEvent(
        String event, int x, int y, int width, int height, boolean flush,
        int wheelDeltaX, int wheelDeltaY,
        boolean isCtrl, boolean isAlt, boolean isShift
    ) throws IOException {
        Command command = new Command();
        command.setAction(event);
        command.setX(x);
        command.setY(y);
        command.setAbsoluteX(width);
        command.setAbsoluteY(height);
        command.setCtrlKey(isCtrl);
        command.setAltKey(isAlt);
        command.setShiftKey(isShift);
        command.setWheelDeltaX(wheelDeltaX);
        command.setWheelDeltaY(wheelDeltaY);

        sendCommand(command, flush);
    }

    public void sendMouseEvent(String event, int x, int y, int width, int height) throws IOException {
        // The short form sends wheel deltas of -1 with no modifier keys and goes through the
        // public overload, so it also flushes.
        sendMouseEvent(event, x, y, width, height, -1, -1, false, false, false);
    }

    public void sendMouseEvent(String event, int x, int y, int width, int height, int wheelDeltaX, int wheelDeltaY, boolean isCtrl, boolean isAlt, boolean isShift) throws IOException {
        sendMouseEvent(event, x, y, width, height, true, wheelDeltaX, wheelDeltaY, isCtrl, isAlt, isShift);
    }

    /**
     * Key and viewport commands are sent with the asynchronous send and return without waiting for
     * a reply.
     */
    public void sendKeyPress(char ch) {
        Command command = new Command();
        command.setAction(ACTION_KEYPRESS);
        command.setBody(ch);
        sendCommandAsync(command);
    }

    public void sendShortcut(Shortcut shortcut) {
        Command command = new Command();
        command.setAction(ACTION_KEYUP);
        command.setBody(shortcut);
        sendCommandAsync(command);
    }

    /**
     * Gson serializes this as an object with width and height fields in the command body.
     */
    private static class ClientViewPortSize {
        public int width;
        public int height;
    }

    public void sendScaleMessage(int maxWidth, int maxHeight) {
        ClientViewPortSize viewPortSize = new ClientViewPortSize();
        viewPortSize.width = maxWidth;
        viewPortSize.height = maxHeight;
        Command command = new Command();
        command.setAction("clientviewportsize");
        command.setBody(viewPortSize);
        sendCommandAsync(command);
    }

    public DumpResponse dump(long timeout) {
        return dump(timeout, DumpMode.DEFAULT);
    }

    public DumpResponse dump(long timeout, DumpMode dumpMode) {
        // BOTH falls back to DEFAULT when device info is missing after a wait of up to 30 s, or
        // when the device does not support it.
        if (dumpMode == DumpMode.BOTH) {
            DeviceInfo info;
            try {
                info = waitForDeviceInfo();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CloudException(e);
            }
            if (info == null || !info.isGetAllDumpsSupported()) {
                if (DEBUG) {
                    System.err.println("Taking default dump, as " + DumpMode.BOTH + " is not supported");
                }
                dumpMode = DumpMode.DEFAULT;
            }
        }
        Command command = new Command();
        // The action id and the reply type come from the same message type.
        command.setAction(dumpMode.messageType.id);
        command.setBody("21.5.0");
        // The listener is registered before sending, so a fast reply cannot arrive before anyone
        // listens for it.
        TemporaryListener<DumpResponse> listener = new TemporaryListener<>(dispatcher, dumpMode.messageType);
        try {
            sendCommand(command, true);
            // No reply within the timeout raises CloudOperationTimeoutException, and a reply with
            // an error raises BackendException.
            DumpResponse dump = listener.queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (dump == null) {
                throw new CloudOperationTimeoutException("Timeout while waiting for the device dump");
            }
            if (dump.getError() != null) {
                throw new BackendException(dump.getError());
            }
            return dump;
        } catch (IOException e) {
            throw new CloudException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CloudException(e);
        } finally {
            listener.dispose();
        }
    }

    /**
     * Registers itself on construction and must be disposed afterwards. Its queue holds 10
     * messages, and offer drops further messages instead of blocking the dispatcher.
     */
    private static class TemporaryListener<T extends AbstractMessage> implements MessageListener<T> {

        final MessageDispatcher dispatcher;
        final MessageType<? extends T> messageType;
        final BlockingQueue<T> queue = new ArrayBlockingQueue<>(10);

        public TemporaryListener(MessageDispatcher dispatcher, MessageType<? extends T> messageType) {
            this.dispatcher = dispatcher;
            this.messageType = messageType;
            dispatcher.addMessageListener(messageType, this);
        }

        @Override
        public void onMessage(T m) {
            queue.offer(m);
        }

        public void dispose() {
            dispatcher.removeMessageListener(messageType, this);
        }
    }

    /**
     * Collects install and launch progress and records whether any result text reported an install
     * or launch failure.
     */
    private static class InstallMessageListener extends TemporaryListener<AppInstallNotification> {
        boolean installationFailedMessageReceived = false;
        boolean launchFailedMessageReceived = false;

        public InstallMessageListener(MessageDispatcher dispatcher) {
            super(dispatcher, MessageType.APP_INSTALL);
        }

        /**
         * Timeouts are in seconds. Waiting stops when a poll times out or a message has isLast
         * true, and every message received before that is checked.
         */
        public void waitForMessages(int firstTimeout, int nextTimeout) throws InterruptedException {
            // Every message is checked for failure text, the first and the last included.
            AppInstallNotification m = queue.poll(firstTimeout, TimeUnit.SECONDS);
            while (m != null) {
                installationFailedMessageReceived |= m.getResult() != null && m.getResult().contains("Failed to install");
                launchFailedMessageReceived |= m.getResult() != null && m.getResult().contains("Could not launch");
                m = m.isLast() ? null : queue.poll(nextTimeout, TimeUnit.SECONDS);
            }
        }

        public boolean isInstallationFailedMessageReceived() {
            return installationFailedMessageReceived;
        }

        public boolean isLaunchFailedMessageReceived() {
            return launchFailedMessageReceived;
        }
    }

    /**
     * The version is sent only to clouds older than 12.11. The method returns true unless a
     * "Failed to install" result is seen, so a wait that times out without any messages also
     * returns true.
     */
    public boolean install(Application app, boolean instrument) throws Exception {
        Command command = new Command();
        command.setAction("installServerApp");
        AppDefinition appDef = new AppDefinition();
        appDef.setName(app.getApplicationName());
        appDef.setInstrument(instrument);
        if (cloud.getVersion().isLowerThan(12, 11)) {
            appDef.setVersion(app.getVersion());
        }
        appDef.bundleName = app.getName();
        appDef.id = (long) app.getId();
        command.setBody(appDef);
        InstallMessageListener listener = new InstallMessageListener(dispatcher);
        try {
            sendCommand(command, true);
            listener.waitForMessages(60, 60);
            return !listener.isInstallationFailedMessageReceived();
        } finally {
            listener.dispose();
        }
    }

    public boolean launch(Application app, boolean instrument) throws Exception {
        return launch(app, instrument, true);
    }

    /**
     * Same flow as install with shorter waits (20 s for the first message, 40 s for each next
     * one); only "Could not launch" makes it return false.
     */
    public boolean launch(Application app, boolean instrument, boolean reset) throws Exception {
        Command command = new Command();
        command.setAction("launchServerApp");
        AppDefinition appDef = new AppDefinition();
        appDef.setName(app.getApplicationName());
        appDef.setInstrument(instrument);
        appDef.setReset(reset);
        if (cloud.getVersion().isLowerThan(12, 11)) {
            appDef.setVersion(app.getVersion());
        }
        appDef.bundleName = app.getName();
        appDef.id = (long) app.getId();
        command.setBody(appDef);
        InstallMessageListener listener = new InstallMessageListener(dispatcher);
        try {
            sendCommand(command, true);
            listener.waitForMessages(20, 40);
            return !listener.isLaunchFailedMessageReceived();
        } finally {
            listener.dispose();
        }
    }

    /**
     * Waits for the progress sequence but ignores the failure flags.
     */
    public void launchUrl(String url) throws Exception {
        Command command = new Command();
        command.setAction("launchUrl");
        command.setBody(new LaunchUrl(url));
        InstallMessageListener listener = new InstallMessageListener(dispatcher);
        try {
            sendCommand(command, true);
            listener.waitForMessages(20, 40);
        } finally {
            listener.dispose();
        }
    }

    /**
     * Upload order on the file socket: a JSON start with name and size, then "start", then each
     * chunk followed by "chunk", then a JSON end and "end:" plus a generated name. The command
     * socket then receives "uploadapp" with that same name. With 100 KiB buffers, a 250 KiB file
     * goes as 100, 100 and 50 KiB, and the loop stops early at end of file.
     */
    public void uploadApplication(File app) throws IOException {
        long sizeToRead = app.length();
        FileCommand fc = new FileCommand();
        fc.setFname(app.getName());
        fc.setSize(sizeToRead);
        fc.setOp("start");
        fileWebSocket.sendMessage(gson.toJson(fc));
        fileWebSocket.sendMessage("start");
        try (FileInputStream fis = new FileInputStream(app)) {
            byte[] buffer = new byte[100 * 1024];
            while (sizeToRead > 0) {
                int length = fis.read(buffer, 0, buffer.length);
                if (length == -1) {
                    break;
                }
                fileWebSocket.sendBuffer(buffer, 0, length);
                sizeToRead -= length;
                fileWebSocket.sendMessage("chunk");
            }
        }
        fc = new FileCommand();
        fc.setOp("end");
        fileWebSocket.sendMessage(gson.toJson(fc));
        // The hex of a random double's bits is prefixed to the file name, so repeated uploads of
        // one file get different names.
        String randomFileName = Long.toHexString(Double.doubleToLongBits(Math.random())) + "-" + app.getName();
        fileWebSocket.sendMessage("end:" + randomFileName);
        Command command = new Command();
        command.setAction("uploadapp");
        command.setBody(randomFileName);
        sendCommand(command, true);
    }

    /**
     * Returns null when no reply arrives within 15 s.
     */
    public ReservationEndChanged extendReservation() throws Exception {
        Command command = new Command();
        command.setAction("extendreservation");
        command.setBody("");
        TemporaryListener<ReservationEndChanged> listener = new TemporaryListener<>(dispatcher, MessageType.RESERVATION_END_CHANGED);
        try {
            sendCommand(command, true);
            return listener.queue.poll(15, TimeUnit.SECONDS);
        } finally {
            listener.dispose();
        }
    }

    /**
     * The reservation token is the command body; returns null when no reply arrives within 15 s.
     */
    public RecorderSessionMessage sendRecorderCommand(String action) throws Exception {
        Command command = new Command();
        command.setAction(action);
        command.setBody(token);
        TemporaryListener<RecorderSessionMessage> listener = new TemporaryListener<>(dispatcher, MessageType.RECORDER_SESSION_MESSAGE);
        try {
            sendCommand(command, true);
            return listener.queue.poll(15, TimeUnit.SECONDS);
        } finally {
            listener.dispose();
        }
    }

    /**
     * With no stream, a new file is built from device info, which may wait up to 30 s. Otherwise
     * the given stream is read and then closed. Any failure is wrapped in CloudException.
     */
    public TestDevelopmentFile startRecording(InputStream continueContent) throws CloudException {
        try {
            if (continueContent == null) {
                return startRecordingTo(new TestDevelopmentFile(waitForDeviceInfo()));
            }
            try (InputStream is = continueContent) {
                return startRecordingTo(TestDevelopmentFile.readFromStream(is));
            }
        } catch (Exception e) {
            throw new CloudException(e);
        }

    }

    /**
     * Reuses one recorder session and stops a recording in progress before init. Returns null when
     * init reports false.
     */
    public TestDevelopmentFile startRecordingTo(TestDevelopmentFile file) throws CloudException {
        try {
            if (recorderSession == null) {
                recorderSession = new RecorderSession(this);
            }
            if (recorderSession.isRecording()) {
                recorderSession.stop();
            }
            if (!recorderSession.init(file)) {
                return null;
            }
            return file;
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    /**
     * Returns true whether or not a recording was running.
     */
    public boolean stopRecording() throws Exception {
        if (recorderSession != null && recorderSession.isRecording()) {
            recorderSession.stop();
        }
        return true;
    }

    /**
     * Waits up to 30 s. On timeout the latch is released so later calls return at once, and the
     * result may be null.
     */
    public DeviceInfo waitForDeviceInfo() throws InterruptedException {
        if (!deviceInfoLatch.await(30, TimeUnit.SECONDS)) {
            if (DEBUG) {
                System.err.println("No initialization message received");
            }
            // Making sure that latch is decreased to zero
            deviceInfoLatch.countDown();
        }
        return deviceInfo.get();
    }
}
