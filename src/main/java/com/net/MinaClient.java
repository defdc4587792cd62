/*
 * Runs a MINA TCP client that is also its own event handler. connect builds one NioSocketConnector
 * on first use, with silenced logging and a ProtocolCodec filter. It then starts an asynchronous
 * connect and blocks up to three seconds on a semaphore that sessionOpened releases after storing
 * the session. send and isConnected depend on that stored session, which sessionClosed and
 * exceptionCaught clear. disconnect closes the session, waits up to one second on a second
 * semaphore that sessionClosed releases, then disposes the connector. Received messages and closes
 * are passed to the SessionCallback.
 */
package com.net;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaClient extends IoHandlerAdapter {

	private SessionCallback listener;
	private NioSocketConnector connector = null;
	private IoSession session = null;
	/**
	 * Both semaphores start with zero permits and are replaced before each connect or close.
	 */
	private Semaphore connectLatch = new Semaphore(0);
	private Semaphore closeLatch = new Semaphore(0);

	public void disconnect() {
		if (session != null) {
			// Replaced before closing so that only this close's release is counted.
			closeLatch = new Semaphore(0);
			session.close(true);
			try {
				// The outcome is not checked; after one second the method goes on to clear the
				// session and dispose the connector.
				closeLatch.tryAcquire(1, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			session = null;
		}
		if(connector!=null){
			connector.dispose();
			connector = null;
		}
	}

	public void setListener(SessionCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns true at once when a session is already open. protocolVersion only matters when the
	 * connector is built, so a later call with another version keeps the first codec.
	 */
	public boolean connect(String host, int port, byte protocolVersion) {
		boolean connected = true;
		try {
			if (session == null) {
				if (connector == null) {
					connector = new NioSocketConnector();
					LoggingFilter lf = new LoggingFilter();
					lf.setSessionClosedLogLevel(LogLevel.NONE);
					lf.setSessionCreatedLogLevel(LogLevel.NONE);
					lf.setSessionOpenedLogLevel(LogLevel.NONE);
					lf.setMessageReceivedLogLevel(LogLevel.NONE);
					lf.setMessageSentLogLevel(LogLevel.NONE);
					connector.getFilterChain().addLast("logger", lf);
					connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolCodec(protocolVersion)));
					connector.setConnectTimeoutMillis(3 * 1000L);
					connector.getSessionConfig().setReuseAddress(true);
					// Fires idle events after 60 seconds without reads or writes; sessionIdle here
					// only passes them to the superclass.
					connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
					connector.setHandler(this);
				}
				InetSocketAddress address = new InetSocketAddress(host, port);
				// A fresh semaphore for each attempt keeps a permit left over from an earlier open
				// from satisfying this wait.
				connectLatch = new Semaphore(0);
				connector.connect(address);
				// Returns false on timeout, but the connect keeps running and a late sessionOpened
				// can still store the session.
				connected = connectLatch.tryAcquire(3, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			Log.d("3215", "连接异常");
			e.printStackTrace();
			connected = false;
		}
		return connected;
	}

	public boolean send(byte[] msg) {
		try {
			if (connector != null) {
				if (session != null) {
					session.write(msg);
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isConnected() {
		if (connector != null) {
			if (session != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		// Drops the session and connector so isConnected reports false and the next connect
		// rebuilds the connector. Disposing closes the session, and sessionClosed tells the listener.
		this.session = null;
		if(connector!=null){
			connector.dispose();
			connector = null;
		}
		super.exceptionCaught(session, cause);
	}

	@Override
	public void messageReceived(IoSession session, Object msg) throws Exception {
		if (listener != null) {
			listener.onMessage(msg);
		}
		super.messageReceived(session, msg);
	}

	@Override
	public void messageSent(IoSession session, Object msg)
			throws Exception {
		super.messageSent(session, msg);
		// Decodes the sent bytes as GB2312 only to log them.
		String message = new String((byte[]) msg, "GB2312");
		Log.d("Connect2Control", "send = " + message);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		this.session = null;
		closeLatch.release();
		if (listener != null) {
			listener.onDisconnected();
		}
		super.sessionClosed(session);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		SocketSessionConfig socketConfig = (SocketSessionConfig) session
				.getConfig();
		// A linger of zero makes closing reset the socket at once instead of waiting for unsent
		// data.
		socketConfig.setSoLinger(0);
		super.sessionCreated(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		super.sessionIdle(session, status);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		this.session = session;
		connectLatch.release();
		super.sessionOpened(session);
	}

}
