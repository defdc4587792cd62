/*
 * Drives SessionManager, MinaClient and G711Codec in one pass and prints each result. It shows
 * channel and device state, function names, history read back from the database, one answer from
 * the control server and A-law bytes. Channels and devices are set up the way SessionManagerTest
 * sets them up.
 */
package example;

import android.content.Context;

import com.channel.ChannelInfo;
import com.core.SessionManager;
import com.net.MinaClient;
import com.net.SessionCallback;
import com.ralrenia.G711Codec;
import com.utility.DeviceInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's use in one run, under Robolectric as the Android host. Start the stand-in server
 * first (java stubs/ControlServer.java 9700), then: mvn -q test -Dtest=LibraryExample
 * (-Dcontrol.host and -Dcontrol.port point it elsewhere).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		SessionManager session = SessionManager.getInstance();
		session.setAccount("operator");
		LinkedList<ChannelInfo> channels = new LinkedList<ChannelInfo>();
		channels.add(new ChannelInfo("cam1"));
		channels.add(new ChannelInfo("cam2"));
		session.getAccountChannels().put("video", channels);
		session.setChannelEnabled("video", "cam2", true);
		session.setChannelValue("video", "cam2", 3);
		ChannelInfo cam2 = session.findChannel("video", "cam2");
		System.out.println("channel cam2: enabled=" + cam2.isEnabled() + " value=" + cam2.getValue());

		DeviceInfo arm = new DeviceInfo("arm-1");
		arm.setName("arm");
		DeviceInfo cart = new DeviceInfo("cart-1");
		cart.setName("cart");
		// arm is added with 1 and cart with 0, so arm alone makes hasOnlineDevice print true.
		session.addOrUpdateDevice(arm, 1);
		session.addOrUpdateDevice(cart, 0);
		System.out.println("devices: " + session.getDeviceList().size() + ", one online: " + session.hasOnlineDevice());

		session.setFunctionMappings("101,106", "alarm,snapshot", 1);
		System.out.println("function 101: " + session.getChannelName("101") + ", 106: " + session.getChannelName("106"));

		session.setHistoryName("shift-1");
		// Each set writes through to history.db under shift-1 before loadHistory reads the row
		// back.
		session.setHistoryValue(context, "door", "1");
		session.setHistoryFlag(context, "door", "42");
		session.setHistoryExtra(context, "door", "left");
		session.loadHistory(context);
		System.out.println("history door: on=" + session.isHistoryOn("door") + " value="
				+ session.getHistoryValue("door") + " extra=" + session.getHistoryExtra("door"));

		// System properties override the defaults, e.g. -Dcontrol.port=9800.
		String host = System.getProperty("control.host", "127.0.0.1");
		int port = Integer.getInteger("control.port", 9700);
		BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		MinaClient client = new MinaClient();
		client.setListener(new SessionCallback() {
			public void onDisconnected() {
			}

			public void onMessage(Object msg) {
				answers.add(msg);
			}
		});
		// The frame's version byte comes from the session, and the printed value is connect's
		// result.
		System.out.println("connected to " + host + ":" + port + ": "
				+ client.connect(host, port, (byte) session.getProtocolVersion()));
		// The payload is encoded and decoded with the same GB2312 charset, so an echo prints
		// "status?" again.
		client.send("status?".getBytes("GB2312"));
		// If no answer comes within 3 s, poll gives null and "none" is printed.
		Object answer = answers.poll(3, TimeUnit.SECONDS);
		System.out.println("answer: " + (answer == null ? "none" : new String((byte[]) answer, "GB2312")));
		client.disconnect();

		G711Codec codec = new G711Codec();
		// Little-endian pairs 0, 1000 (E8 03), -1000 (18 FC) and 32767 (FF 7F), the first four
		// samples of G711CodecTest.
		byte[] pcm = { 0, 0, (byte) 0xE8, 0x03, 0x18, (byte) 0xFC, (byte) 0xFF, 0x7F };
		byte[] alaw = codec.g711aEncode(pcm, pcm.length);
		System.out.println("A-law of PCM 0, 1000, -1000, 32767: " + Arrays.toString(alaw));
		System.out.println("decoded PCM bytes: " + Arrays.toString(codec.g711aDecode(alaw, alaw.length)));
	}

}
