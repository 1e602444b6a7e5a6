/*
 * Turns incoming JSON text into the AbstractMessage subclass named by its type id and passes it to
 * the listeners registered for that MessageType. The Gson instance knows every type listed by
 * MessageType.values, and listeners are kept in one copy-on-write list per type, so they can be
 * added or removed while messages are being delivered.
 */
package com.torlelin.cloud.v2.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

class MessageDispatcher {

  private final Gson gson;
  private final ConcurrentMap<MessageType<?>, CopyOnWriteArrayList<MessageListener<?>>> listenersByType = new ConcurrentHashMap<>();

  MessageDispatcher() {
    GsonBuilder gsonBuilder = new GsonBuilder();
    RuntimeTypeAdapterFactory<AbstractMessage> msgFactory = RuntimeTypeAdapterFactory.of(AbstractMessage.class);
    for (MessageType<?> messageType : MessageType.values()) {
      // Each registration pairs a message class with the type id that selects it in the JSON.
      msgFactory.registerSubtype(messageType.type, messageType.id);
    }
    gsonBuilder.registerTypeAdapterFactory(msgFactory);
    gson = gsonBuilder.create();
  }

  public void onMessage(String message) {
    AbstractMessage m;
    try {
      m = gson.fromJson(message, AbstractMessage.class);
    } catch (MessageTypeNotRegisteredException e) {
      if (WebSocketCommon.DEBUG) System.err.println("Subtype not declared: " + e.subtype + ", ignore: " + message);
      return;
    }
    CopyOnWriteArrayList<MessageListener<?>> listeners = listenersByType
        .get(MessageType.byType(m.getClass()));
    if (listeners == null || listeners.isEmpty()) {
      if (WebSocketCommon.DEBUG) {
        System.err.println("No listener to message type: " + m.getClass().getName()
            + ", ignore: " + message);
      }
      return;
    }
    // The raw type lets m be passed without a cast; addMessageListener's bounds keep each list's
    // listeners matched to the type they are stored under.
    for (MessageListener listener : listeners) {
      listener.onMessage(m);
    }
  }

  public <T extends AbstractMessage> void addMessageListener(MessageType<? extends T> messageType, MessageListener<T> listener) {
    // computeIfAbsent creates each list once even under concurrent calls; adding the same listener
    // twice delivers each message to it twice.
    listenersByType.computeIfAbsent(messageType, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public <T extends AbstractMessage> void removeMessageListener(MessageType<? extends T> messageType, MessageListener<T> listener) {
    CopyOnWriteArrayList<MessageListener<T>> listeners = (CopyOnWriteArrayList) listenersByType.get(messageType);
    if (listeners != null) {
      // Removes only one occurrence of a listener that was added twice.
      listeners.remove(listener);
    }
  }

}
