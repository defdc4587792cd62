package com.channel;

/**
 * One channel of an account's channel lists, found by id.
 */
public class ChannelInfo {

	private String id;
	private boolean enabled = false;
	private int value = 0;

	public ChannelInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}
