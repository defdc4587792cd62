/*
 * Holds one device's id, three descriptive strings and two separate ints, status and state; only
 * status feeds isOnline. The strings start as "" and both ints as 0, so a new device reads as
 * offline.
 */
package com.utility;

/**
 * One device of the session's device list. Status 1 is online, 0 offline.
 */
public class DeviceInfo {

	private String id;
	private String name = "";
	private String address = "";
	private String type = "";
	private int status = 0;
	private int state = 0;

	public DeviceInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isOnline() {
		return status == 1;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
