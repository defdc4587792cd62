package com.net;

import org.apache.mina.core.session.IdleStatus;

/**
 * MinaConnection's listener; every event names the connection it came from.
 */
public interface MessageListener {

	void onMessageReceived(MinaConnection connection, Object message);

	void onMessageSent(MinaConnection connection, Object message);

	void onSessionClosed(MinaConnection connection);

	void onSessionStarted(MinaConnection connection);

	void onSessionIdle(MinaConnection connection, IdleStatus status);

}
