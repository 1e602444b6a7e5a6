/*
 * Keeps one process-wide registry from device keys to their connections and tells registered
 * listeners when a key is added or removed. Connections enter through addConnection. They leave
 * through stop, which closes them on a caller-supplied executor; through remove, which drops only
 * the exact instance still mapped; or through closeAll, which closes every mapped connection and
 * then clears the map without firing events itself. The concurrent map and the copy-on-write
 * listener list let lookups, changes and listener registration happen from different threads.
 */
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

public class DeviceConnectionManager {
	private static final DeviceConnectionManager instance = new DeviceConnectionManager();

	public static DeviceConnectionManager getInstance() {
		return instance;
	}

	private final ConcurrentHashMap<DeviceKey, DeviceConnection> devices = new ConcurrentHashMap<>();
	private final CopyOnWriteArrayList<DeviceConnectionListener> listeners = new CopyOnWriteArrayList<>();

	private DeviceConnectionManager() {
	}

	public void addListener(DeviceConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DeviceConnectionListener listener) {
		listeners.remove(listener);
	}

	public void closeAll() {
		for (DeviceConnection connection : devices.values()) {
			connection.close();
		}
		devices.clear();
	}

	/**
	 * @return may return null to indicated stopped or never started device.
	 */
	public DeviceConnection getConnection(Device device) {
		// A null device is treated as not connected rather than failing while building the key.
		if (device == null) {
			return null;
		}
		// Unlike getConnections, this returns the mapped connection whatever its state.
		return devices.get(new DeviceKey(device));
	}

	/**
	 * @return only connected.
	 */
	public Stream<DeviceConnection> getConnections() {
		// The stream reads the live map, so connections added or removed while it is consumed may
		// or may not appear.
		return devices.values().stream()
				.filter(c -> c.getState() == State.CONNECTED);
	}

	public void addConnection(DeviceConnection deviceConnection) {
		DeviceKey key = deviceConnection.getDeviceKey();
		// Re-adding the instance already mapped is a no-op, so listeners never get a duplicate
		// added event; a different connection with the same key replaces the old one, which is not
		// closed here.
		if (devices.get(key) == deviceConnection) {
			return;
		}
		devices.put(key, deviceConnection);
		for (DeviceConnectionListener listener : listeners) {
			listener.deviceConnectionAdded(key);
		}
	}
	
	public boolean contains(DeviceKey deviceKey) {
		return devices.containsKey(deviceKey);
	}
	
	public boolean contains(Device device) {
		if (device == null) {
			return false;
		}
		return contains(new DeviceKey(device));
	}

	public void stop(DeviceKey deviceKey, Executor executor) {
		// Removing before any work means a second stop for the same key finds nothing and does
		// nothing.
		DeviceConnection connection = devices.remove(deviceKey);
		if (connection != null) {
			// Closing and notifying are two separate tasks, so their relative order depends on the
			// executor.
			executor.execute(connection::close);
			executor.execute(() -> {
				for (DeviceConnectionListener listener : listeners) {
					listener.deviceConnectionRemoved(deviceKey);
				}
			});
		}	
	}

	void remove(DeviceConnection deviceConnection) {
		DeviceKey key = deviceConnection.getDeviceKey();
		// Two-argument remove only succeeds if this exact connection is still mapped, so a stale
		// connection cannot evict its replacement or fire a second removal event.
		// A web session has no key and is never mapped.
		if (key != null && devices.remove(key, deviceConnection)) {
			for (DeviceConnectionListener listener : listeners) {
				listener.deviceConnectionRemoved(key);
			}
		}
	}
}
