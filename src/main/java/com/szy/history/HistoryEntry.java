/*
 * Holds one key's four history strings in plain fields; the "" defaults match the column defaults
 * of HistoryStore's table, so a new entry looks like a fresh row.
 */
package com.szy.history;

/**
 * The four history values of one key; each is "" until set.
 */
public class HistoryEntry {

	private String key;
	private String onFlag = "";
	private String status = "";
	private String value = "";
	private String extra = "";

	public HistoryEntry(String key) {
		this.key = key;
	}

	public String getOnFlag() {
		return onFlag;
	}

	public void setOnFlag(String onFlag) {
		this.onFlag = onFlag;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

}
