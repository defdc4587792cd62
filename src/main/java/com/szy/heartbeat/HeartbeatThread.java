package com.szy.heartbeat;

import com.core.SessionManager;
import com.utility.ConnectionListener;

/**
 * Calls the session's listener every getTimeout() milliseconds while the session is online. Ends
 * when the session goes offline or the thread is interrupted.
 */
public class HeartbeatThread extends Thread {

	@Override
	public void run() {
		while (SessionManager.getInstance().isOnline()) {
			try {
				Thread.sleep(SessionManager.getInstance().getTimeout());
			} catch (InterruptedException e) {
				return;
			}
			SessionManager session = SessionManager.getInstance();
			ConnectionListener listener = session.getListener();
			if (session.isOnline() && listener != null) {
				listener.onHeartbeat();
			}
		}
	}

}
