package com.net;

import java.util.concurrent.CountDownLatch;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;

/**
 * Hands a completed connect to MinaConnection: on success it stores the session and sets the
 * connected flag; in every case it releases the latch that connect waits on.
 */
public class ConnectFutureListener implements IoFutureListener<ConnectFuture> {

	private final MinaConnection connection;
	private final CountDownLatch latch;

	public ConnectFutureListener(MinaConnection connection, CountDownLatch latch) {
		this.connection = connection;
		this.latch = latch;
	}

	@Override
	public void operationComplete(ConnectFuture future) {
		if (future.isConnected()) {
			connection.session = future.getSession();
			connection.connected = true;
		}
		latch.countDown();
	}

}
