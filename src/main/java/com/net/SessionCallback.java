package com.net;

/**
 * MinaClient's listener: each decoded message, and the loss of the session.
 */
public interface SessionCallback {

	void onDisconnected();

	void onMessage(Object msg);

}
