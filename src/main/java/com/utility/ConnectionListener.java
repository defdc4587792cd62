package com.utility;

/**
 * Implemented by the app to send its heartbeat over its own connection at the session's interval.
 */
public interface ConnectionListener {

	void onHeartbeat();

}
