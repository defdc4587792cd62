/*
 * Checks SessionManager's channel lookup, device merging, history persistence and heartbeat
 * thread. Every test uses the one shared instance, so the @After step puts it back offline and
 * clears it. Robolectric supplies the Context that the history database needs.
 */
package com.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.channel.ChannelInfo;
import com.utility.DeviceInfo;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void dropSession() {
		// Going offline first ends any heartbeat loop, which runs only while the session is
		// online.
		SessionManager.getInstance().setOnline(false);
		SessionManager.getInstance().clearAll(true);
	}

	@Test
	public void channelsAreFoundAndChangedByKeyAndId() {
		SessionManager session = SessionManager.getInstance();
		session.setAccount("alice");
		ChannelInfo first = new ChannelInfo("1");
		ChannelInfo second = new ChannelInfo("2");
		LinkedList<ChannelInfo> channels = new LinkedList<ChannelInfo>();
		channels.add(first);
		channels.add(second);
		session.getAccountChannels().put("video", channels);

		assertSame(second, session.findChannel("video", "2"));
		session.setChannelEnabled("video", "2", true);
		session.setChannelValue("video", "2", 7);
		assertTrue(second.isEnabled());
		assertEquals(7, second.getValue());

		// A missing list key or channel id gives null, and the setters below then change nothing,
		// as the unchanged values of both channels show.
		assertNull(session.findChannel("audio", "2"));
		assertNull(session.findChannel("video", "3"));
		session.setChannelEnabled("audio", "1", true);
		session.setChannelValue("video", "3", 9);
		assertFalse(first.isEnabled());
		assertEquals(0, first.getValue());
		assertEquals(7, second.getValue());
	}

	@Test
	public void devicesAreUpdatedInPlaceAndCountOnlineOnlyAtStatusOneAndStateNotOne() {
		SessionManager session = SessionManager.getInstance();
		DeviceInfo robot = new DeviceInfo("r1");
		robot.setName("old");
		session.addOrUpdateDevice(robot, 0);
		assertFalse(session.hasOnlineDevice());

		DeviceInfo update = new DeviceInfo("r1");
		update.setName("new");
		update.setAddress("10.0.0.9");
		update.setType("arm");
		// The id is the same as robot's, so the call copies name, address and type into the listed
		// object instead of adding a second one; the second argument 1 makes it count as online.
		session.addOrUpdateDevice(update, 1);
		assertEquals(1, session.getDeviceList().size());
		assertSame(robot, session.getDeviceList().get(0));
		assertEquals("new", robot.getName());
		assertEquals("10.0.0.9", robot.getAddress());
		assertEquals("arm", robot.getType());
		assertTrue(session.hasOnlineDevice());

		// hasOnlineDevice also needs state other than 1, so state 1 hides an online device.
		robot.setState(1);
		assertFalse(session.hasOnlineDevice());
	}

	@Test
	public void historyComesBackFromTheDatabaseUnderItsName() {
		SessionManager session = SessionManager.getInstance();
		session.setHistoryName("day1");
		session.setHistoryValue(context, "a", "1");
		session.setHistoryStatus(context, "a", "1");
		session.setHistoryFlag(context, "b", "5");
		session.setHistoryExtra(context, "b", "x");
		// Rows for day1 and day2 are kept apart; "c" is saved only under day2.
		session.setHistoryName("day2");
		session.setHistoryFlag(context, "c", "9");

		session.setHistoryName("day1");
		// Clearing memory first and checking that "a" is "" proves the values below come from the
		// database, read back under day1.
		session.clearAll(false);
		assertEquals("", session.getHistoryValue("a"));
		session.loadHistory(context);

		assertTrue(session.isHistoryOn("a"));
		assertTrue(session.isHistoryFlagSet("a"));
		// The read-back values follow SessionManager's mapping rather than echoing what was set:
		// "a", set with value and status "1", reads value "0", while "b", given flag "5", reads
		// value "5".
		assertEquals("0", session.getHistoryValue("a"));
		assertEquals("5", session.getHistoryValue("b"));
		assertEquals("x", session.getHistoryExtra("b"));
		assertFalse(session.isHistoryOn("b"));
		assertFalse(session.isHistoryFlagSet("b"));
		// "c" was saved under day2 only, so it has the defaults of a key with no entry.
		assertTrue(session.isHistoryOn("c"));
		assertFalse(session.isHistoryFlagSet("c"));
		assertEquals("", session.getHistoryValue("c"));
		assertEquals("", session.getHistoryExtra("c"));
	}

	@Test
	public void heartbeatCallsTheListenerAtTheIntervalUntilOffline() throws Exception {
		SessionManager session = SessionManager.getInstance();
		AtomicInteger beats = new AtomicInteger();
		session.setListener(beats::incrementAndGet);
		// A 50 ms interval; the loop waits up to 100 × 20 ms = 2 s for two beats.
		session.setTimeout("50");
		session.setOnline(true);
		session.startHeartbeat();
		for (int i = 0; i < 100 && beats.get() < 2; i++) {
			Thread.sleep(20);
		}
		assertTrue(beats.get() >= 2);

		session.setOnline(false);
		// 100 ms outlasts one 50 ms sleep, so a beat already under way finishes before the count
		// is taken; the next 200 ms must add none.
		Thread.sleep(100);
		int stopped = beats.get();
		Thread.sleep(200);
		assertEquals(stopped, beats.get());
	}

}
