/*
 * Runs a MINA echo server on a loopback port, framed by ProtocolCodec, and tests against it.
 * MinaClient and MinaConnection must connect, exchange byte[] messages and disconnect, and a
 * connect to a closed port must fail quickly. The server's decoder must also rebuild frames that
 * are split or joined on the wire. Each test gets a fresh server.
 */
package com.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinaClientTest {

	private NioSocketAcceptor server;
	private int port;

	/** Answers each frame with its own payload, through the project's codec. */
	@Before
	public void startServer() throws Exception {
		server = new NioSocketAcceptor();
		server.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolCodec((byte) 1)));
		server.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				session.write(message);
			}
		});
		// Port 0 lets the system pick a free port, which is read back below.
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		port = server.getLocalAddress().getPort();
	}

	@After
	public void stopServer() {
		// true waits for the acceptor's threads to end before the next test binds again.
		server.dispose(true);
	}

	@Test
	public void clientExchangesMessagesAndDisconnects() throws Exception {
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		MinaClient client = new MinaClient();
		client.setListener(new SessionCallback() {
			public void onDisconnected() {
			}

			public void onMessage(Object msg) {
				received.add(msg);
			}
		});
		// Version byte 1 matches the server's codec.
		assertTrue(client.connect("127.0.0.1", port, (byte) 1));
		assertTrue(client.isConnected());
		assertTrue(client.send("one".getBytes()));
		assertTrue(client.send("two".getBytes()));
		// poll gives null after 3 s instead of blocking, which fails the test; replies arrive in
		// the order they were sent.
		assertArrayEquals("one".getBytes(), (byte[]) received.poll(3, TimeUnit.SECONDS));
		assertArrayEquals("two".getBytes(), (byte[]) received.poll(3, TimeUnit.SECONDS));

		client.disconnect();
		assertFalse(client.isConnected());
	}

	@Test
	public void connectSucceedsWhenTheSessionOpensBeforeConnectReturns() throws Exception {
		MinaClient client = new MinaClient();
		// Starts the connector's and processor's threads, which connect calls for, and returns only
		// once the session is open, as a fast connection can.
		Executor openBeforeReturning = runnable -> {
			new Thread(runnable).start();
			// Waits up to 300 × 10 ms = 3 s for the session, then 100 ms more, so connect's own
			// wait starts after the session is already open.
			for (int i = 0; i < 300 && !client.isConnected(); i++) {
				LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
			}
			LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
		};
		NioProcessor processor = new NioProcessor(openBeforeReturning);
		NioSocketConnector connector = new NioSocketConnector(openBeforeReturning, processor);
		// The client is the connector's handler, and reflection puts this connector into its
		// private field so that connect uses it.
		connector.setHandler(client);
		Field field = MinaClient.class.getDeclaredField("connector");
		field.setAccessible(true);
		field.set(client, connector);
		assertTrue(client.connect("127.0.0.1", port, (byte) 1));
		client.disconnect();
		// The processor was made here, so the test disposes of it.
		processor.dispose();
	}

	@Test
	public void connectionTellsItsListenerOfStartMessageAndClose() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		MinaConnection connection = new MinaConnection((byte) 1);
		connection.setListener(new MessageListener() {
			public void onMessageReceived(MinaConnection c, Object message) {
				events.add("received " + new String((byte[]) message));
			}

			public void onMessageSent(MinaConnection c, Object message) {
			}

			public void onSessionClosed(MinaConnection c) {
				events.add("closed");
			}

			public void onSessionStarted(MinaConnection c) {
				events.add("started");
			}

			public void onSessionIdle(MinaConnection c, IdleStatus status) {
			}
		});
		assertTrue(connection.connect("127.0.0.1", port));
		assertTrue(connection.isConnected());
		// The started event may come on another thread, so it is polled rather than checked at
		// once.
		assertEquals("started", events.poll(3, TimeUnit.SECONDS));
		connection.send("ping".getBytes());
		assertEquals("received ping", events.poll(3, TimeUnit.SECONDS));

		connection.disconnect(false);
		assertFalse(connection.isConnected());
		assertEquals("closed", events.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void connectToAClosedPortFails() throws Exception {
		int closed;
		// Binding port 0 and then closing the socket leaves a port nothing listens on, so the
		// connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertFalse(new MinaClient().connect("127.0.0.1", closed, (byte) 1));
		// ConnectFutureListener releases connect's latch on failure as well; the timer holds
		// MinaConnection.connect to under 5 s.
		long start = System.nanoTime();
		assertFalse(new MinaConnection((byte) 1).connect("127.0.0.1", closed));
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
	}

	@Test
	public void frameSentInPartsAndFramesSentTogetherAreDecoded() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(3000);
			OutputStream out = socket.getOutputStream();
			// The header for a 2-byte payload plus only its first byte: 6 of 7 bytes, so the
			// decoder must wait.
			out.write(new byte[] { 1, 0, 0, 0, 2, 'h' });
			out.flush();
			Thread.sleep(200);
			// 'i' completes "hi", then two whole 1-byte frames follow in the same write.
			out.write(new byte[] { 'i', 1, 0, 0, 0, 1, 'a', 1, 0, 0, 0, 1, 'b' });
			// The echo is 7 + 6 + 6 = 19 bytes, framed again with version 1, so it equals
			// everything sent; readFully blocks until all of it arrives or the 3 s timeout throws.
			byte[] answer = new byte[19];
			new DataInputStream(socket.getInputStream()).readFully(answer);
			assertArrayEquals(new byte[] { 1, 0, 0, 0, 2, 'h', 'i', 1, 0, 0, 0, 1, 'a', 1, 0, 0, 0, 1, 'b' }, answer);
		}
	}

}
