/*
 * Holds a device group's id, name, type and stored device count, and fetches its devices from the
 * cloud on first request; getData renders chosen fields as strings.
 */
package com.torlelin.cloud.v2.pojo;

import com.torlelin.cloud.v2.Cloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceGroup implements DataProvider {

	/**
	 * Transient, so the cloud handle stays out of serialized output; it is used only to load
	 * devices.
	 */
	private final transient Cloud cloud;

	private int id;
	private String name;

	public enum Type {
		DEFAULT, CLEANUP, NORMAL
	}

	private Type type;
	private int numberOfDevices;

	private List<Device> devices;

	public DeviceGroup(Cloud cloud) {
		this.cloud = cloud;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public int getNumberOfDevices() {
		return numberOfDevices;
	}

	public List<Device> getDevices() {
		// Loads once and caches the result, even an empty one; an id of zero gives an empty list
		// without asking the cloud.
		if (devices == null) {
			devices = id != 0 ? cloud.devices().getGroup(id) : new ArrayList<>();
		}
		return devices;
	}

	@Override
	public String[] getData(String... fields) {
		String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// Names match case-insensitively, and unrecognised ones give "N/A"; asking for devices
			// may trigger the lazy fetch and yields text like "[a, b]".
			if ("id".equalsIgnoreCase(fields[i])) {
				values[i] = String.valueOf(id);
			} else if ("name".equalsIgnoreCase(fields[i])) {
				values[i] = name == null ? "" : name;
			} else if ("email".equalsIgnoreCase(fields[i])) {
				values[i] = type == null ? "" : type.name();
			} else if ("role".equalsIgnoreCase(fields[i])) {
				values[i] = String.valueOf(numberOfDevices);
			} else if ("devices".equalsIgnoreCase(fields[i])) {
				ArrayList<String> devicesList = new ArrayList<>();
				for (Device d : getDevices()) {
					devicesList.add(d.getName());
				}
				values[i] = Arrays.toString(devicesList.toArray());
			} else {
				values[i] = "N/A";
			}
		}
		return values;
	}

}
