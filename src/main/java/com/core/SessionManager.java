/*
 * Keeps one lazily created session object that holds login credentials, server address and host, a
 * request timeout, a sequence counter, the device list, per-account channel lists, function-code
 * names and a map of history entries. Channel lookups go through getAccountChannels, which is
 * keyed by the current account, so setAccount decides which map findChannel and the channel
 * setters see. Each history setter updates or creates the in-memory HistoryEntry, then writes the
 * same field through a new HistoryStore under getHistoryName(). loadHistory refills that map from
 * the store. clearAll empties the collections and, when dropAuth is set, also the credentials and
 * the singleton.
 */
package com.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.channel.ChannelInfo;
import com.szy.device.DeviceManager;
import com.szy.heartbeat.HeartbeatThread;
import com.szy.history.HistoryEntry;
import com.szy.history.HistoryItem;
import com.szy.history.HistoryStore;
import com.szy.net.request.PendingRequest;
import com.szy.settings.SettingsStore;
import com.utility.ConnectionListener;
import com.utility.DeviceInfo;
import com.utility.UtilityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SessionManager {

	/**
	 * Set back to null by clearAll(true), so the next getInstance builds a new manager while older
	 * references keep the cleared one.
	 */
	private static SessionManager instance = null;
	/**
	 * Static and shared by every instance. clearAll nulls it on each call and getInstance rebuilds
	 * it, so getDeviceManager returns null in between.
	 */
	private static DeviceManager deviceManager = null;
	// 登录信息
	private String account = "";
	private String serverAddress = "";
	private String serverHost = "";
	/** 频道列表 */
	private LinkedList<ChannelInfo> channelList = new LinkedList<ChannelInfo>();
	/**
	 * 用户帐号频道列表
	 */
	private Map<String, Map<String, LinkedList<ChannelInfo>>> accountChannels = new HashMap<String, Map<String, LinkedList<ChannelInfo>>>();
	private Map<String, LinkedList<ChannelInfo>> channelsByKey = new HashMap<String, LinkedList<ChannelInfo>>();
	private LinkedList<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();
	/**
	 * Read by getTimeout and replaced only when setTimeout gets a parseable number.
	 */
	private long timeoutMillis = 20000;
	private String sessionKey = "";
	private String authToken = "";
	private String historyName = "";
	private String cloudKey = "";
	private String region = "";
	private boolean loginPending = false;
	private boolean isOnline = false;
	private boolean isEnabled = true;
	/**
	 * nextSequence increments before returning, so the first number handed out is 888889.
	 */
	private int sequence = 888888;
	private String sessionToken = "";
	private int statusCode = 0;
	private Map<String, String> channelNames = new HashMap<String, String>();
	private HeartbeatThread heartbeatThread = null;
	private int protocolVersion = 1;
	private UtilityHelper helper = new UtilityHelper();
	private SettingsStore settings = new SettingsStore();
	private Map<String, LinkedList<ChannelInfo>> channelsByAccount = new HashMap<String, LinkedList<ChannelInfo>>();
	private Map<String, String> deviceNames = new HashMap<String, String>();
	private boolean autoReconnect = true;
	private String historyKey = "";
	private ConnectionListener listener = null;
	private LinkedList<DeviceInfo> deviceList = new LinkedList<DeviceInfo>();
	private String statusText = "";
	private boolean isPushEnabled = true;
	private boolean isSoundEnabled = true;
	private boolean isRecording = false;
	/**
	 * In-memory copy of history entries by key, filled by loadHistory and by the history setters.
	 */
	private HashMap<String, HistoryEntry> historyByKey = new HashMap<String, HistoryEntry>();
	
	private ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();
	private boolean needsRefresh = true;

	/**
	 * Besides creating the singleton, this rebuilds deviceManager whenever clearAll has dropped
	 * it, even if the instance still exists.
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		if (deviceManager == null) {
			deviceManager = new DeviceManager();
		}
		return instance;
	}

	/**
	 * Returns the live inner map for the current account, creating an empty one first, so changes
	 * made by callers persist.
	 */
	public Map<String, LinkedList<ChannelInfo>> getAccountChannels() {
		if (accountChannels.get(account) == null) {
			accountChannels.put(account,
					new HashMap<String, LinkedList<ChannelInfo>>());
		}
		return accountChannels.get(account);
	}

	public String getAccount() {
		return account;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Scans the list stored under key for the first channel whose id equals channelId and returns
	 * null when the key has no list or nothing matches. Any exception, such as a channel with a
	 * null id, is printed and also yields null.
	 */
	public ChannelInfo findChannel(String key, String channelId) {
		try {
			LinkedList<ChannelInfo> channels = getAccountChannels()
					.get(key);
			if (channels != null) {
				int size = channels.size();
				for (int i = 0; i < size; i++) {
					ChannelInfo channel = channels.get(i);
					if (channel != null && channel.getId().equals(channelId)) {
						return channel;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void loadHistory(Context context) {
		// Clearing first makes this a replace rather than a merge of the entries held in memory.
		historyByKey.clear();
		HistoryStore store = new HistoryStore(context);
		// Loads under historyKey, the value that setHistoryName sets.
		Map<String, HistoryEntry> map = store.loadEntries(historyKey);
		historyByKey.putAll(map);
	}

	/**
	 * Same pattern as the other history setters: update the existing entry or create and insert
	 * one, then persist only this field.
	 */
	public void setHistoryValue(Context context, String key, String onFlag) {
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			bean.setOnFlag(onFlag);
		} else {
			bean = new HistoryEntry(key);
			bean.setOnFlag(onFlag);
			historyByKey.put(key, bean);
		}
		HistoryStore store = new HistoryStore(context);
		// The name comes from getInstance() rather than this, so after clearAll(true) an old
		// reference writes under the new instance's history name.
		store.saveOnFlag(SessionManager.getInstance().getHistoryName(), key,
				onFlag);
	}

	/**
	 * Matches on id. For the first match it copies name, address and type from the argument and
	 * sets status, keeping the existing object. Without a match the argument itself is stored
	 * after its status is set.
	 */
	public void addOrUpdateDevice(DeviceInfo deviceInfo, int status) {
		boolean exists = false;
		for (int i = 0; i < deviceList.size(); i++) {
			DeviceInfo di = deviceList.get(i);
			if (di.getId().equals(deviceInfo.getId())) {
				exists = true;
				di.setStatus(status);
				di.setName(deviceInfo.getName());
				di.setAddress(deviceInfo.getAddress());
				di.setType(deviceInfo.getType());
				break;
			}
		}
		if (!exists) {
			deviceInfo.setStatus(status);
			deviceList.add(deviceInfo);
		}
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setServerHost(String host) {
		this.serverHost = host;
	}

	/**
	 * Parses parallel comma lists: codes="101,106,110" and names="A,B" give 101->A, 106->B,
	 * 110->"默认". The map is cleared first. With empty codes, type 2 gets the four built-in entries
	 * and other types leave the map empty. A null codes or names throws inside the try; the
	 * exception is logged and the map keeps whatever was added before it.
	 */
	public void setFunctionMappings(String codes, String names,
			int type) {
		try {
			Log.d("func", "功能:" + codes);
			channelNames.clear();
			// split never returns null and gives at least one element, even for an empty string,
			// so the isEmpty test is what routes empty codes to the else branch.
			String[] keys = codes.split(",");
			if (keys != null && keys.length > 0 && !TextUtils.isEmpty(codes)) {
				String[] values = names.split(",");
				for (int i = 0; i < keys.length; i++) {
					// Names beyond the last code are ignored, and a repeated code keeps the later
					// name: codes "101,101" with names "A,B" map 101 to B.
					if (i < values.length) {
						channelNames.put(keys[i], values[i]);
					} else {
						channelNames.put(keys[i], "默认");
					}
				}
				// Codes 113 and 114 are dropped even when listed in codes.
				channelNames.remove("114");
				channelNames.remove("113");
			} else {
				// only type 2 falls back to the built-in functions
				if (2 == type) {
					if (!TextUtils.isEmpty(codes) && keys != null
							&& keys.length > 0) {
						String[] values = names.split(",");
						for (int i = 0; i < keys.length; i++) {
							if (i < values.length) {
								channelNames.put(keys[i], values[i]);
							} else {
								channelNames.put(keys[i], "默认");
							}
						}
					} else {
						// Reaching this point means codes was empty, so these four built-in codes
						// become the whole map.
						channelNames.put("101", "报警");
						channelNames.put("106", "截图");
						channelNames.put("110", "地图");
						channelNames.put("119", "会议");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing when findChannel finds no match.
	 */
	public void setChannelEnabled(String key, String channelId, boolean enabled) {
		ChannelInfo channel = findChannel(key, channelId);
		if (channel != null) {
			channel.setEnabled(enabled);
		}
	}

	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setHistoryStatus(Context context, String key, String status) {
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			bean.setStatus(status);
		} else {
			bean = new HistoryEntry(key);
			bean.setStatus(status);
			historyByKey.put(key, bean);
		}
		HistoryStore store = new HistoryStore(context);
		store.saveStatus(SessionManager.getInstance().getHistoryName(), key,
				status);
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setChannelValue(String key, String channelId, int value) {
		ChannelInfo channel = findChannel(key, channelId);
		if (channel != null) {
			channel.setValue(value);
		}
	}

	public void setRecording(boolean recording) {
		this.isRecording = recording;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void markDirty() {
		needsRefresh = true;
	}

	public void setHistoryFlag(Context context, String key, String flag) {
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			bean.setValue(flag);
		} else {
			bean = new HistoryEntry(key);
			bean.setValue(flag);
			historyByKey.put(key, bean);
		}
		HistoryStore store = new HistoryStore(context);
		store.saveValue(SessionManager.getInstance().getHistoryName(), key,
				flag);
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setSoundEnabled(boolean enabled) {
		this.isSoundEnabled = enabled;
	}

	public void setHistoryExtra(Context context, String key, String extra) {
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			bean.setExtra(extra);
		} else {
			bean = new HistoryEntry(key);
			bean.setExtra(extra);
			historyByKey.put(key, bean);
		}
		HistoryStore store = new HistoryStore(context);
		store.saveExtra(SessionManager.getInstance().getHistoryName(), key,
				extra);
	}

	/**
	 * Stores into historyKey, which getHistoryName returns and loadHistory reads.
	 */
	public void setHistoryName(String historyKey) {
		this.historyKey = historyKey;
	}

	public void setPushEnabled(boolean enabled) {
		this.isPushEnabled = enabled;
	}

	public boolean needsRefresh() {
		return needsRefresh;
	}

	public String getServerHost() {
		return serverHost;
	}

	/**
	 * Returns null for a null key or for a code that setFunctionMappings did not add.
	 */
	public String getChannelName(String key) {
		try {
			if (key != null) {
				return channelNames.get(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public boolean isSoundEnabled() {
		return isSoundEnabled;
	}

	/**
	 * With no entry for key the answer is true. With an entry, only an on-flag of exactly "1"
	 * counts as on.
	 */
	public boolean isHistoryOn(String key) {
		boolean isOn = true;
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			isOn = "1".equals(bean.getOnFlag());
		}
		return isOn;
	}

	public void setOnline(boolean online) {
		this.isOnline = online;
	}

	public boolean isPushEnabled() {
		return isPushEnabled;
	}

	/**
	 * Unlike isHistoryOn, a missing entry gives false, and only a status of exactly "1" gives
	 * true.
	 */
	public boolean isHistoryFlagSet(String key) {
		boolean hasFlag = false;
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			hasFlag = "1".equals(bean.getStatus());
		}
		return hasFlag;
	}

	/**
	 * deviceList, historyItems, the boolean flags and the timeout are left untouched. Without
	 * dropAuth the account and tokens are kept as well.
	 */
	public void clearAll(boolean dropAuth) {
		if (this.channelNames != null) {
			this.channelNames.clear();
		}
		if (this.accountChannels != null) {
			this.accountChannels.clear();
		}
		if (this.channelList != null) {
			this.channelList.clear();
		}
		if (this.channelsByKey != null) {
			this.channelsByKey.clear();
		}
		if (this.pendingRequests != null) {
			this.pendingRequests.clear();
		}
		if (this.channelsByAccount != null) {
			this.channelsByAccount.clear();
		}
		if (this.deviceNames != null) {
			this.deviceNames.clear();
		}
		if (this.historyByKey != null) {
			this.historyByKey.clear();
		}
		this.serverAddress = "";
		// 心跳
		this.heartbeatThread = null;
		deviceManager = null;
		if (dropAuth) {
			this.account = "";
			this.sessionKey = "";
			this.authToken = "";
			this.sessionToken = "";
			this.statusCode = 0;
			// Existing references still point at this object; only later getInstance calls get a
			// fresh one.
			instance = null;
		}
		Log.d("1234", "清理登录状态");
	}

	public String getStatusText() {
		return statusText;
	}

	/**
	 * Gives "" when no entry exists and "0" when the entry's value is empty.
	 */
	public String getHistoryValue(String key) {
		String value = "";
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			value = bean.getValue();
			if ("".equals(value)) {
				value = "0";
			}
		}
		return value;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * Applies the same defaults as getHistoryValue to the extra field.
	 */
	public String getHistoryExtra(String key) {
		String value = "";
		HistoryEntry bean = historyByKey.get(key);
		if (bean != null) {
			value = bean.getExtra();
			if ("".equals(value)) {
				value = "0";
			}
		}
		return value;
	}

	public LinkedList<DeviceInfo> getDeviceList() {
		return deviceList;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setCloudKey(String cloudKey) {
		this.cloudKey = cloudKey;
	}

	/**
	 * True when any device reports online with a state other than 1. An empty list gives false.
	 */
	public boolean hasOnlineDevice() {
		boolean online = false;
		for (int i = 0; i < deviceList.size(); i++) {
			DeviceInfo deviceBean = deviceList.get(i);
			if (deviceBean.isOnline() && deviceBean.getState() != 1) {
				online = true;
				break;
			}
		}
		return online;
	}

	public ConnectionListener getListener() {
		return listener;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getHistoryName() {
		return historyKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * A null or non-numeric string throws NumberFormatException, which is printed and leaves the
	 * previous value in place.
	 */
	public void setTimeout(String timeout) {
		try {
			this.timeoutMillis = Long.valueOf(timeout);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	public UtilityHelper getHelper() {
		return helper;
	}

	/**
	 * Creates the account's channel map up front so that getAccountChannels finds it.
	 */
	public void setAccount(String account) {
		this.account = account;
		if (accountChannels.get(account) == null) {
			accountChannels.put(account,
					new HashMap<String, LinkedList<ChannelInfo>>());
		}
	}

	public SettingsStore getSettings() {
		return settings;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Starts at most one thread per held reference. Repeat calls do nothing until clearAll drops
	 * it.
	 */
	public void startHeartbeat() {
		if (heartbeatThread == null) {
			heartbeatThread = new HeartbeatThread();
			heartbeatThread.start();
		}
	}

	/**
	 * Wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
	 */
	public int nextSequence() {
		sequence = sequence + 1;
		return sequence;
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public String getSessionToken() {
		return this.sessionToken;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getAuthToken() {
		return this.authToken;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public long getTimeout() {
		return this.timeoutMillis;
	}

}
