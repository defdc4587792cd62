/*
 * Wraps one MINA NioSocketConnector, built in the constructor with silenced logging, a
 * ProtocolCodec for the given version, a three-second connect timeout, an idle time and this
 * object as handler. connect starts an asynchronous connect, hands this object and a latch to a
 * ConnectFutureListener, and waits up to six seconds before returning the connected flag. Every
 * session event goes to the MessageListener with this connection as the first argument.
 * setListener must therefore run before connecting, because the handlers call the listener without
 * a null check. disconnect clears the flag and closes the session, optionally disposing the
 * connector for good.
 */
package com.net;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaConnection extends IoHandlerAdapter {

	private NioSocketConnector connector = null;
	MessageListener listener;
	InetSocketAddress address = null;
	IoSession session = null;
	boolean connected = false;
	/**
	 * Idle time for new sessions; 0 turns idle events off.
	 */
	int idleTimeSeconds = 60;
	Object attachment = null;

	public MinaConnection(byte protocolVersion) {
		try {
			connector = new NioSocketConnector();
			LoggingFilter lf = new LoggingFilter();
			lf.setSessionClosedLogLevel(LogLevel.NONE);
			lf.setSessionCreatedLogLevel(LogLevel.NONE);
			lf.setSessionOpenedLogLevel(LogLevel.NONE);
			lf.setMessageReceivedLogLevel(LogLevel.NONE);
			lf.setMessageSentLogLevel(LogLevel.NONE);
			connector.getFilterChain().addLast("logger", lf);
			connector.getFilterChain().addLast("codec",
					new ProtocolCodecFilter(new ProtocolCodec(protocolVersion)));
			connector.setConnectTimeoutMillis(3 * 1000L);
			connector.getSessionConfig().setReuseAddress(true);
			// Field initializers run before this body, so the 60-second default applies here; a
			// value of 0 would leave idle events off.
			if (idleTimeSeconds != 0) {
				connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE,
						idleTimeSeconds);
			}
			connector.setHandler(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭session
	 * 
	 * @param dispose also wait for the close and dispose the connector
	 */
	private void closeSession(boolean dispose) {
		try {
			if (session != null) {
				session.close(true);
				if (dispose) {
					try {
						if (session.getCloseFuture() != null) {
							session.getCloseFuture().awaitUninterruptibly();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (connector != null) {
						connector.dispose();
						Log.d("closemina", "彻底关闭mina");
					}
				}
				session = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the constructor, this applies any value, including 0; new sessions take their
	 * settings from the connector's config.
	 */
	public void setIdleTime2(int timeSeconds) {
		this.idleTimeSeconds = timeSeconds;
		connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, timeSeconds);
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public void setAttachment(Object obj) {
		this.attachment = obj;
	}

	public void disconnect(boolean dispose) {
		// Cleared first so that isConnected reports false even while the close is still in
		// progress.
		connected = false;
		closeSession(dispose);
	}

	/**
	 * Silently drops the bytes when no session is held.
	 */
	public void send(byte[] array) {
		try {
			if (session != null) {
				session.write(array);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean connect(String host, int port) {
		try {
			// Reset so that a true left from an earlier connection is not returned after a failed
			// attempt.
			connected = false;
			address = new InetSocketAddress(host, port);
			ConnectFuture future = connector.connect(address);
			CountDownLatch latch = new CountDownLatch(1);
			future.addListener(new ConnectFutureListener(this, latch));
			try {
				// The wait's result and any interrupt are ignored, and the flag is returned as it
				// stands after up to six seconds.
				latch.await(6000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e1) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		cause.printStackTrace();
		// Closing here triggers sessionClosed, which notifies the listener.
		session.close(true);
		connected = false;
		Log.d("3215", "exceptionCaught");
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		listener.onMessageReceived(this, message);
	}

	@Override
	public void messageSent(IoSession session, Object message) {
		listener.onMessageSent(this, message);
	}

	@Override
	public void sessionClosed(IoSession session) {
		this.listener.onSessionClosed(this);
		connected = false;
		Log.d("3215", "sessionClosed");
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		SocketSessionConfig socketConfig = (SocketSessionConfig) session
				.getConfig();
		// A linger of zero makes close reset the socket rather than wait for unsent data.
		socketConfig.setSoLinger(0);
		super.sessionCreated(session);
		Log.d("3215", "session2=" + session);
		Log.d("3215", "sessionCreated");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		listener.onSessionIdle(this, status);
	}

	@Override
	public void sessionOpened(IoSession session) {
		this.listener.onSessionStarted(this);
		Log.d("3215", "sessionOpened");
	}

}
