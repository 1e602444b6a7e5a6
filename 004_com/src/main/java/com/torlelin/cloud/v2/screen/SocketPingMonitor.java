/*
 * Periodic task that keeps a fixed set of websocket sessions alive. Each run first checks
 * inactivity when a timestamp supplier was given, disconnecting every session once 60 seconds pass
 * without activity. It then pings each open session with a 4-byte counter. It throws StopException
 * after an inactivity disconnect or when no ping could be sent, which halts a task repeated by a
 * ScheduledExecutorService.
 */
package com.torlelin.cloud.v2.screen;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.List;
import java.util.function.LongSupplier;

import org.eclipse.jetty.websocket.api.Session;

class SocketPingMonitor implements Runnable {

  /**
   * 60000 ms is 60 seconds.
   */
  private static final long INACTIVITY_TIMEOUT = 60000;

  private final Session[] sessions;
  private final LongSupplier lastTimestampSupplier;
  /**
   * Shared across sessions and runs, so each ping payload is one higher than the previous one.
   */
  private int counter;

  public SocketPingMonitor(List<Session> sessions) {
    this(sessions, null);
  }

  public SocketPingMonitor(List<Session> sessions, LongSupplier lastTimestampSupplier) {
    // Copied once, so later changes to the given list do not affect which sessions are pinged.
    this.sessions = sessions.toArray(new Session[sessions.size()]);
    this.lastTimestampSupplier = lastTimestampSupplier;
  }

  @Override
  public void run() {
    int pingCount = 0;
    if (lastTimestampSupplier != null) {
      checkLastTimestamp(lastTimestampSupplier.getAsLong());
    }
    for (Session session : sessions) {
      if (session.isOpen()) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // putInt moves the position to 4; the flip below resets it to 0 so the four bytes are
        // sent.
        buffer.putInt(++counter);
        buffer.flip();

        try {
          session.getRemote().sendPing(buffer);
          // Counted only after a successful send; a failing session neither counts nor stops the
          // loop.
          ++pingCount;
        } catch (IOException ioe) {
          // ignore.
        }
      }
    }
    if (pingCount == 0) {
      if (WebSocketCommon.DEBUG) System.out.println("Stop websocket ping monitor");
      throw new StopException();
    }
    if (WebSocketCommon.DEBUG) System.out.println(Instant.now() + " Pinged " + pingCount + " webscokets");
  }

  private void checkLastTimestamp(long lastTimestamp) {
    // A timestamp of 0 skips the check; with a last message at 1,000,000 ms, the sessions are
    // disconnected once the clock passes 1,060,000 ms.
    if (lastTimestamp != 0 && lastTimestamp + INACTIVITY_TIMEOUT < System.currentTimeMillis()) {
      if (WebSocketCommon.DEBUG) {
        System.out.println(
            Instant.now() + " closing due to inactivity, last message " + Instant.ofEpochMilli(lastTimestamp));
      }
      // Disconnects every session, open or not, and ignores failures so all are tried.
      for (Session session : sessions) {
        try {
          session.disconnect();
        } catch (IOException ioe) {
          // ignore.
        }
      }
      throw new StopException();
    }
  }

  @SuppressWarnings("serial")
  private static class StopException extends RuntimeException {
  }

}
