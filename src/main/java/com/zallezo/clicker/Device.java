/*
 * Describes a discovered device by an optional numeric id, uuid, location and friendly name, and
 * derives its address. With a uuid, the stored location is the URL; without one, a URL is rebuilt
 * from the IP on port 8060. Sorting uses the friendly name, equality uses the uuid, and toString
 * returns the name for list display.
 */
package com.zallezo.clicker;

import java.io.Serializable;

public class Device implements Serializable, Comparable {

	private int id;
	private String uuid = null;
	private String location = null;
	private String friendlyName = null;
	private boolean selected = false;

	public Device() {
		this.id = -1;
	}

	public Device(int id, String uuid, String location, String friendlyName) {
		this.id = id;
		this.uuid = uuid;
		this.location = location;
		this.friendlyName = friendlyName;
	}

	public Device(String uuid, String location, String friendlyName) {
		this(-1, uuid, location, friendlyName);
	}

	public int compareByName(Device item) {
		return this.getFriendlyName() != null ? this.getFriendlyName().compareTo(item.getFriendlyName()) : 0;
	}

	public int getId() {
		return this.id;
	}

	public String getUuid() {
		return this.uuid;
	}

	public String getLocation() {
		return this.location;
	}

	public String getUrl() {
		if(this.uuid == null) return "http://" + this.getIp() + ":8060/";
		else return this.location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIp() {
		String result = this.location;
		if(this.location != null) {
			result = this.location.replaceAll("http://", "");
			result = result.replaceAll(":8060/", "");
		}
		return result;
	}

	public String getFriendlyName() {
		return this.friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public int compareTo(Object item) {
		return this.compareByName((Device)item);
	}

	/**
	 * A null uuid is never equal, so devices found without a uuid never match one another.
	 */
	public boolean equals(Object item) {
		return this.getUuid() != null ? this.getUuid().equals(((Device) item).getUuid()) : false;
	}

	public String toString() {
		return this.friendlyName;
	}
}
