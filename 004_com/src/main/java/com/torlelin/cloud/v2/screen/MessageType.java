/*
 * Typed enumeration pairing each wire type id with its message class. At class load a static block
 * collects every static field of type MessageType by reflection, so declaring a new constant here
 * is enough to have the dispatcher register it. byId and byType search that list linearly and
 * return null when nothing matches.
 */
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.recorder.RecorderNotificationWrapper;
import com.torlelin.cloud.v2.recorder.RecorderSessionMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageType<T extends AbstractMessage> {
	final String id;
	final Class<T> type;

	/**
	 * Private, so the constants below are the only instances.
	 */
	private MessageType(String id, Class<T> type) {
		this.id = id;
		this.type = type;
	}

	protected static final MessageType<DeviceInfo> DEVICE_INFO = new MessageType<>("",
			DeviceInfo.class);
	public static final MessageType<CommandNotification> COMMAND = new MessageType<>("commandRequest",
			CommandNotification.class);
	public static final MessageType<RecorderNotificationWrapper> RECORDER = new MessageType<>("recorderMessage",
			RecorderNotificationWrapper.class);
	public static final MessageType<AppInstallNotification> APP_INSTALL = new MessageType<>("installapp",
			AppInstallNotification.class);
	public static final MessageType<AppBlockNotification> APP_BLOCK = new MessageType<>("appblock",
			AppBlockNotification.class);
	public static final MessageType<DeviceStatusNotification> DEVICE_STATUS = new MessageType<>("devicestatus",
			DeviceStatusNotification.class);

	protected static final MessageType<DumpResponse> DUMP = new MessageType<>(DumpResponse.TYPE,
			DumpResponse.class);
	protected static final MessageType<DumpResponseAll> DUMP_BOTH = new MessageType<>("getalldumps",
			DumpResponseAll.class);

	protected static final MessageType<ReservationEndChanged> RESERVATION_END_CHANGED = new MessageType<>(ReservationEndChanged.TYPE,
			ReservationEndChanged.class);
	protected static final MessageType<RecorderSessionMessage> RECORDER_SESSION_MESSAGE = new MessageType<>(RecorderSessionMessage.TYPE, RecorderSessionMessage.class);
	public static final MessageType<RemoteDebugStateMessage> REMOTE_DEBUG_STATE_MESSAGE = new MessageType<>(RemoteDebugStateMessage.TYPE, RemoteDebugStateMessage.class);
	
	/**
	 * Static initialisers run in source order, so the block below sees every constant declared
	 * above it; a constant declared after the block would be collected as null.
	 */
	private static final List<MessageType<?>> MESSAGE_TYPES;

	static {
		List<MessageType<?>> messageTypes = new ArrayList<>();
		for (Field field : MessageType.class.getDeclaredFields()) {
			// Compares the raw declared field type, so every constant matches whatever its type
			// argument, while MESSAGE_TYPES itself, declared as a List, does not.
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == MessageType.class) {
				MessageType<?> messageType;
				try {
					// Reading is done from inside this class, so protected and private constants
					// are readable too.
					messageType = (MessageType<?>) field.get(null);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// ignore.
					continue;
				}
				messageTypes.add(messageType);
			}
		}
		MESSAGE_TYPES = Collections.unmodifiableList(messageTypes);
	}

	public static List<MessageType<?>> values() {
		return MESSAGE_TYPES;
	}

	public static MessageType<?> byId(String id) {
		for (MessageType<?> messageType : MESSAGE_TYPES) {
			// A null id throws here instead of returning null.
			if (id.equals(messageType.id)) {
				return messageType;
			}
		}
		return null;
	}
	
	public static <T extends AbstractMessage> MessageType<T> byType(Class<T> type) {
		for (MessageType<?> messageType : MESSAGE_TYPES) {
			// Identity comparison, so a subclass is not matched by its parent's entry.
			if (type == messageType.type) {
				return (MessageType<T>) messageType;
			}
		}
		return null;
	}
}
