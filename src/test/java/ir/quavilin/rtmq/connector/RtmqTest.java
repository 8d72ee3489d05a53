/*
 * Tests the push client's connection life cycle against a PushServer that accepts only
 * "rtmq-demo-token". The recorder turns callbacks into strings on a queue, and next() waits up to
 * ten seconds for each one, so the tests check the order of events. The inbox callback returns
 * acceptInbox, and false makes the client disconnect instead of finishing the connection. A client
 * is built, started once and then connected; calling start a second time throws
 * IllegalStateException.
 */
package ir.quavilin.rtmq.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.PushServer;

public class RtmqTest {
	PushServer server = new PushServer(Collections.singleton("rtmq-demo-token"));
	BlockingQueue<String> events = new LinkedBlockingQueue<>();
	Rtmq rtmq;
	/**
	 * The field is volatile because the callback that reads it runs on the client's thread, not
	 * the test's.
	 */
	volatile boolean acceptInbox = true;

	EventExecutor recorder = new EventExecutor() {
		public void onRtmqConnectedEvent() {
			events.add("connected");
		}

		public void onRtmqConnectingFailedEvent(Exception exception) {
			events.add("failed: " + exception.getMessage());
		}

		public void onRtmqDisconnectEvent(Throwable cause) {
			events.add("disconnected");
		}

		public void onRtmqBroadcastEvent(RtmqMessage message) {
		}

		public void onRtmqUnicastEvent(RtmqMessage message) {
		}

		public boolean onRtmqGotInboxEvent(List<RtmqMessage> inbox) {
			events.add("inbox " + inbox.size());
			return acceptInbox;
		}
	};

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stop() throws Exception {
		// Each test must assign rtmq, since this calls destroy on it unconditionally.
		rtmq.destroy();
		server.stop();
	}

	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void connectsAndDisconnectsThroughItsStates() throws Exception {
		rtmq = new Rtmq("rtmq-demo-token", "device-2", recorder);
		assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
		rtmq.start();
		assertTrue(rtmq.connect());
		// The inbox callback, here with an empty inbox, comes before the connected event.
		assertEquals("inbox 0", next());
		assertEquals("connected", next());
		assertEquals(ConnectivityState.CONNECTED, rtmq.getConnectivityState());
		try {
			rtmq.start();
			fail("started twice");
		} catch (IllegalStateException expected) {
		}
		assertTrue(rtmq.disconnect());
		assertEquals("disconnected", next());
		// After the disconnect, no further event arrives within one second.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
	}

	@Test
	public void declinedInboxDisconnectsAndALaterConnectGoesOn() throws Exception {
		rtmq = new Rtmq("rtmq-demo-token", "device-2", recorder);
		acceptInbox = false;
		rtmq.start();
		rtmq.connect();
		assertEquals("inbox 0", next());
		// A declined inbox ends in a disconnect rather than a failure, and the same client can
		// connect again.
		assertEquals("disconnected", next());
		assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
		acceptInbox = true;
		rtmq.connect();
		assertEquals("inbox 0", next());
		assertEquals("connected", next());
	}

	@Test
	public void refusedTokenFailsWithTheServersDescription() throws Exception {
		rtmq = new Rtmq("someone-else", "device-2", recorder);
		rtmq.start();
		rtmq.connect();
		// The failure event carries the server's own description of the refused token.
		assertEquals("failed: Unknown api token.", next());
		assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
	}
}
