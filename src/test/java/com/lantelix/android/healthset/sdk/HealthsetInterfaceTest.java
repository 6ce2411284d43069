/*
 * Drives the HealthsetInterface singleton through its connect, parameter, workout and failure
 * paths under Robolectric. Its Bluetooth link is swapped for mock factories or, in one test, for
 * Robolectric's shadowed Bluetooth socket. Callbacks reach RecordingListener on the main looper,
 * so each test issues a command and then calls await, which runs that looper until the expected
 * event or failure appears. setUp registers the listener on the instance, and tearDown shuts it
 * down and clears its static field, so no test starts from another's link or listener.
 */
package com.lantelix.android.healthset.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothFactory;
import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothInterface;
import com.lantelix.android.healthset.bluetooth.mock.NormalHealthsetBluetoothFactory;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetListener;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetReadableParam;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetWriteableParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HealthsetInterfaceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** The parameters WorkoutTracker reads on every poll. */
	private static final List<HealthsetReadableParam> TRACKER_PARAMS = Arrays.asList(
			HealthsetReadableParam.IN_EAR, HealthsetReadableParam.BPM, HealthsetReadableParam.BPM_AVERAGE,
			HealthsetReadableParam.BPM_PERCENT_MAX, HealthsetReadableParam.CALORIE_RATE,
			HealthsetReadableParam.CALORIES, HealthsetReadableParam.DISTANCE,
			HealthsetReadableParam.SPEED_MILES_PER_HOUR, HealthsetReadableParam.SPM,
			HealthsetReadableParam.VO2_MAX, HealthsetReadableParam.VO2);

	private HealthsetInterface healthset;
	private RecordingListener listener;

	@Before
	public void setUp() {
		healthset = HealthsetInterface.getInstance(RuntimeEnvironment.getApplication());
		listener = new RecordingListener();
		healthset.registerListener(listener, Looper.getMainLooper());
	}

	@After
	public void tearDown() throws Exception {
		healthset.shutdown();
		// Clears the private static field holding the singleton after shutdown, so the next test
		// does not start from this one's instance.
		Field instance = HealthsetInterface.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void connectsSetsParametersAndStartsWorkout() throws Exception {
		connectTo(new NormalHealthsetBluetoothFactory(), "test");

		Map<HealthsetWriteableParam, String> params = new HashMap<HealthsetWriteableParam, String>();
		// Values are sent as strings; GENDER takes a constant of HealthsetWriteableParam and
		// ACTIVITY_MODE takes the enum's toString().
		params.put(HealthsetWriteableParam.AGE, "360");
		params.put(HealthsetWriteableParam.GENDER, HealthsetWriteableParam.MALE);
		params.put(HealthsetWriteableParam.WEIGHT, "700");
		params.put(HealthsetWriteableParam.HEIGHT, "175");
		params.put(HealthsetWriteableParam.HEARTRATE_REST, "60");
		params.put(HealthsetWriteableParam.ACTIVITY_MODE, HealthsetInterface.HealthsetActivityMode.RUNNING.toString());
		params.put(HealthsetWriteableParam.WALK_SCALE, "8192");
		params.put(HealthsetWriteableParam.RUN_SCALE, "8192");
		assertTrue(healthset.setParameters(params));
		// The start command is sent only after the set acknowledgement, so the two commands are
		// checked one after the other.
		await(() -> listener.events.contains("set"));

		assertTrue(healthset.startWorkout());
		await(() -> listener.events.contains("started"));
		assertTrue(listener.failures.isEmpty());
	}

	@Test
	public void getParametersReportsEveryTrackerParameter() throws Exception {
		connectTo(new NormalHealthsetBluetoothFactory(), "test");
		// before any heart rate, the average is 0
		assertTrue(healthset.getParameters(Arrays.asList(HealthsetReadableParam.BPM_AVERAGE)));
		await(() -> listener.readParameters != null);
		assertEquals("0", listener.readParameters.get(HealthsetReadableParam.BPM_AVERAGE));
		// Cleared so the next await waits for the reply to the second request rather than seeing
		// this one.
		listener.readParameters = null;

		assertTrue(healthset.getParameters(TRACKER_PARAMS));
		await(() -> listener.readParameters != null);

		// Set equality, so the reply must hold every tracker parameter and nothing else.
		assertEquals(EnumSet.copyOf(TRACKER_PARAMS), listener.readParameters.keySet());
		assertEquals("40", listener.readParameters.get(HealthsetReadableParam.VO2));
		assertTrue(listener.failures.isEmpty());
	}

	@Test
	public void disconnectsAfterAQuickConnect() {
		healthset.setHealthsetBluetoothFactory(new NormalHealthsetBluetoothFactory());
		for(int i = 0; i < 20; i++) {
			// Cleared every round so each await sees only this round's callbacks; the twenty
			// rounds repeat the quick connect and disconnect.
			listener.connectedAddress = null;
			listener.events.clear();
			assertTrue(healthset.connectToHealthset("test"));
			await(() -> "test".equals(listener.connectedAddress));
			// a disconnect waits for the connect's helper to finish
			await(() -> healthset.healthsetConnectDisconnectHelper == null);

			healthset.disconnectFromHealthset();
			await(() -> listener.events.contains("disconnected"));
			assertFalse(healthset.isHealthsetConnected());
		}
	}

	@Test
	public void badRepliesReportFailures() throws Exception {
		ReplyingFactory factory = new ReplyingFactory();
		connectTo(factory, "test");

		// The count byte 2 covers the two bytes after it; NACK in place of ACK must surface as a
		// NACK failure.
		factory.reply = new byte[] { HealthsetInterface.PREAMBLE, 2, HealthsetInterface.COMMAND_ACK, HealthsetInterface.NACK };
		assertTrue(healthset.startWorkout());
		await(() -> listener.failures.contains(HealthsetListener.FailureType.NACK));

		// the count byte says 3, but only 2 bytes follow it
		factory.reply = new byte[] { HealthsetInterface.PREAMBLE, 3, HealthsetInterface.COMMAND_ACK, HealthsetInterface.ACK };
		assertTrue(healthset.stopWorkout());
		await(() -> listener.failures.contains(HealthsetListener.FailureType.INVALID_PACKET_RECEIVED));
		// Neither the rejected start nor the malformed stop reply may be reported as started or
		// stopped.
		assertTrue(listener.events.isEmpty());
	}

	@Test
	public void unansweredCommandTimesOutOnceAndTheNextOneRuns() throws Exception {
		ReplyingFactory factory = new ReplyingFactory();
		connectTo(factory, "test");
		// reply is still null here, so the start command gets no answer and must end in a failure.
		assertTrue(healthset.startWorkout());
		await(() -> !listener.failures.isEmpty());
		// Gives any repeated failure for the unanswered start time to arrive before the exact-list
		// checks below.
		Thread.sleep(100);

		factory.reply = new byte[] { HealthsetInterface.PREAMBLE, 2, HealthsetInterface.COMMAND_ACK, HealthsetInterface.ACK };
		assertTrue(healthset.stopWorkout());
		await(() -> listener.events.contains("stopped"));
		// Exactly one TIMEOUT, one stopped event and one write per command, so the unanswered
		// start was not sent again.
		assertEquals(List.of(HealthsetListener.FailureType.TIMEOUT), listener.failures);
		assertEquals(List.of("stopped"), listener.events);
		assertEquals(2, factory.writes);
	}

	@Test
	public void realLinkRoundTripsOverRfcomm() throws Exception {
		// No factory is set on this instance, so the link goes through Robolectric's shadowed
		// adapter and socket.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		assertTrue(healthset.connectToHealthset(ADDRESS));
		await(() -> listener.connectedAddress != null);
		assertEquals(ADDRESS, listener.connectedAddress);

		// The shadow hands every caller the same socket.
		BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP_UUID);
		assertTrue(socket.isConnected());

		assertTrue(healthset.startWorkout());
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		// The output sink fills as the interface writes, so this polls until the whole three-byte
		// packet is there.
		await(() -> available(sent) >= 3);
		byte[] packet = new byte[3];
		assertEquals(3, sent.read(packet));
		// The count byte 1 covers the single command byte, just as the count 2 in the replies
		// covers command and status.
		assertArrayEquals(new byte[] { HealthsetInterface.PREAMBLE, 1, HealthsetInterface.COMMAND_START }, packet);

		// Feeding the acknowledgement into the socket's input is what lets the interface report
		// the start.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { HealthsetInterface.PREAMBLE, 2, HealthsetInterface.COMMAND_ACK, HealthsetInterface.ACK });
		await(() -> listener.events.contains("started"));
		assertTrue(listener.failures.isEmpty());
	}

	/**
	 * Fails unless the listener hears the connect to this address and the interface then reports
	 * itself connected.
	 */
	private void connectTo(HealthsetBluetoothFactory factory, String address) {
		healthset.setHealthsetBluetoothFactory(factory);
		assertTrue(healthset.connectToHealthset(address));
		await(() -> address.equals(listener.connectedAddress));
		assertTrue(healthset.isHealthsetConnected());
	}

	/** Runs the main looper until the condition holds, for at most 5 seconds. */
	private void await(BooleanSupplier condition) {
		// Checks after each idle, so a condition that already holds returns without sleeping; a
		// timeout reports the failures seen so far.
		long deadline = System.currentTimeMillis() + 5000;
		while(true) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) return;
			assertTrue("timed out, failures " + listener.failures, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static int available(InputStream stream) {
		try {
			// Wraps the checked exception so that available can be called inside a BooleanSupplier
			// lambda.
			return stream.available();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Records the callbacks; they arrive on the main looper, so on the test thread. */
	private static class RecordingListener implements HealthsetListener {
		/**
		 * Events and failures are kept in arrival order, which the exact-list assertions rely on.
		 */
		final List<String> events = new ArrayList<String>();
		final List<FailureType> failures = new ArrayList<FailureType>();
		String connectedAddress;
		Map<HealthsetReadableParam, String> readParameters;

		public void onHealthsetConnected(String address) { connectedAddress = address; }
		public void onHealthsetDisconnected() { events.add("disconnected"); }
		public void onHealthsetSetParametersComplete() { events.add("set"); }
		public void onHealthsetGetParametersComplete(Map<HealthsetReadableParam, String> paramMap) { readParameters = paramMap; }
		public void onHealthsetWorkoutStarted() { events.add("started"); }
		public void onHealthsetWorkoutPaused() { events.add("paused"); }
		public void onHealthsetWorkoutResumed() { events.add("resumed"); }
		public void onHealthsetWorkoutStopped() { events.add("stopped"); }
		public void onHealthsetCommandFailed(FailureType failureType) { failures.add(failureType); }
	}

	/** A headset that answers every command with the packet in reply. */
	private static class ReplyingFactory extends HealthsetBluetoothFactory {
		/**
		 * volatile because the test thread sets reply and reads writes, while the interface calls
		 * read and write, possibly from another thread.
		 */
		volatile byte[] reply;
		volatile int writes;

		@Override
		public HealthsetBluetoothInterface create(Context context) {
			return new HealthsetBluetoothInterface(context) {
				public boolean isEnabled() { return true; }
				public boolean enable() { return true; }
				public boolean disable() { return true; }
				// Reports the connect at once and succeeds for any address.
				public boolean connect(String address) { notifyListenersOfConnect(address); return true; }
				public boolean disconnect() { notifyListenersOfDisconnect(); return true; }
				// Returns whatever reply holds at the moment, which is null until a test sets it.
				public byte[] read() { return reply; }
				public boolean write(byte[] buffer) { writes++; return true; }
			};
		}
	}
}
