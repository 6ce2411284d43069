/*
 * Drives a Bluetooth headset through a small framed command protocol and relays every outcome to
 * registered listeners on threads of their choosing. connectToHealthset starts a connect helper
 * thread, plus a watcher thread that turns Bluetooth off and on again if the connect does not
 * finish within 50 seconds; the Bluetooth layer then reports through deviceConnected and
 * deviceDisconnected, which set the connected flag. simpleHealthsetCommand frames start, stop, set
 * and get commands as preamble, length, command and parameters, and runs each on one
 * HealthsetCommandWorker thread. While a worker exists, under the instance lock, further commands
 * return false. Pause and resume only notify listeners and never contact the device.
 */
package com.lantelix.android.healthset.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothFactory;
import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothInterface;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetListener.FailureType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HealthsetInterface implements HealthsetBluetoothInterface.HealthsetBluetoothListener {

	/**
	 * Request codes sent as the third byte of a packet; COMMAND_ACK and COMMAND_DATA are the
	 * response types expected in the third byte of a reply.
	 */
	public static final byte COMMAND_START = 1;
	public static final byte COMMAND_STOP  = 2;
	public static final byte COMMAND_SET_PARAMETERS = 4;
	public static final byte COMMAND_GET_PARAMETERS = 8;
	public static final byte COMMAND_DATA  = 32;
	public static final byte COMMAND_ACK   = 16;

	/**
	 * Status bytes of an ACK reply; simpleHealthsetCommand accepts ACK and MEH and reports every
	 * other value as a NACK failure.
	 */
	public static final byte PREAMBLE = (byte) 0x44;
	public static final byte ACK      = (byte) 0x00;
	public static final byte NACK     = (byte) 0x01;
	public static final byte MEH      = (byte) 0x02;
	public static final byte NOGO     = (byte) 0x03;
	public static final byte UNK      = (byte) 0x04;
	public static final byte NOSTOP   = (byte) 0x05;

	static 	final String TAG = HealthsetInterface.class.getSimpleName();
    /**
     * An ACK reply is preamble, count 2, response type and status, so four bytes, e.g. 44 02 10
     * 00.
     */
    private static final int ACK_LENGTH = 4;

	private Context _context;

	private static volatile HealthsetInterface instance = null;

	/**
	 * Always wraps the application context, so the singleton does not hold on to a passed-in
	 * Activity.
	 */
	public static HealthsetInterface getInstance(Context context){
		if(instance == null) {
			instance = new HealthsetInterface(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The worker and helper are stopped under the instance lock so no new command can slip in
	 * between. The Bluetooth link is then dropped and both flags are reset, so a later
	 * connectToHealthset creates a fresh link through the factory.
	 */
	public void shutdown() {
		if(instance != null) {
			synchronized(instance) {
				// the helper thread clears the field without the lock, so it is read once
				HealthsetConnectDisconnectHelper helper = healthsetConnectDisconnectHelper;
				if(helper != null) {
					helper.shutdown();
					healthsetConnectDisconnectHelper = null;
				}
				if(currentWorker != null) {
					currentWorker.shutdown();
					currentWorker = null;
				}
			}
			if(bluetooth != null) {
				bluetooth.disconnect();
				bluetooth = null;
			}
			setHealthsetConnected(false);
			connecting = false;
		}
	}

	/**
	 * True while a command packet is in flight and awaiting its reply; commands issued then return
	 * false.
	 */
	public boolean isHealthsetBusy() {
		synchronized(instance) {
			return (currentWorker != null);
		}
	}

	public interface HealthsetListener {
		enum FailureType {
			TIMEOUT,
			UNKNOWN,
			WRITE,
			READ,
			INVALID_PACKET_RECEIVED,
			UNEXPECTED_RESPONSE,
			NACK,
		};

		public void onHealthsetConnected(String address);
		public void onHealthsetDisconnected();
		public void onHealthsetSetParametersComplete();
		public void onHealthsetGetParametersComplete(Map<HealthsetReadableParam, String> paramMap);
		public void onHealthsetWorkoutStarted();
		public void onHealthsetWorkoutPaused();
		public void onHealthsetWorkoutResumed();
		public void onHealthsetWorkoutStopped();
		public void onHealthsetCommandFailed(FailureType failureType);
	}

	/**
	 * Thrown by the command methods when no device has been reported connected.
	 */
	public class HealthsetException extends Exception {};
	public class NoHealthsetConnected extends HealthsetException {};

	/**
	 * Moves each event onto a listener's own thread by posting a Message to a Handler; the TYPE
	 * constants are the message codes that _handleMessage switches on.
	 */
	private class HealthsetListenerTransport {

		private static final int TYPE_HEALTHSET_CONNECTED = 0;
		private static final int TYPE_HEALTHSET_DISCONNECTED = 1;
		private static final int TYPE_HEALTHSET_SET_PARAMS_COMPLETE = 2;
		private static final int TYPE_HEALTHSET_GET_PARAMS_COMPLETE = 3;
		private static final int TYPE_HEALTHSET_WORKOUT_STARTED = 4;
		private static final int TYPE_HEALTHSET_WORKOUT_PAUSED = 5;
		private static final int TYPE_HEALTHSET_WORKOUT_RESUMED = 6;
		private static final int TYPE_HEALTHSET_WORKOUT_STOPPED = 7;
		private static final int TYPE_HEALTHSET_COMMAND_FAILED = 8;

		private HealthsetListener listener;
		private Handler          handler;

		HealthsetListenerTransport(HealthsetListener listener, Looper looper) {
			this.listener = listener;
		    // With no looper, the Handler binds to the Looper of the thread calling
		    // registerListener, which must have one or Android throws; callbacks then run on that
		    // thread.
		    if(looper == null) {
		    	handler = new Handler() {
		    	    @Override
		    	    public void handleMessage(Message msg) {					
		    	    	_handleMessage(msg);
		    	    }
				};
		    } else {
		    	handler = new Handler(looper) {
		    	    @Override
		    	    public void handleMessage(Message msg) {					
		    	    	_handleMessage(msg);
		    	    }
				};
		    }
		}

		/**
		 * Payloads travel in msg.obj: the MAC address string, the parameter map or the
		 * FailureType, cast back here by message type.
		 */
		private void _handleMessage(Message msg) {
    	   switch(msg.what) {
    	       case TYPE_HEALTHSET_CONNECTED: {
    	    	   String macAddress = (String) msg.obj;
                   listener.onHealthsetConnected(macAddress);
                   break;
    	       }
    	       case TYPE_HEALTHSET_DISCONNECTED: {
                   listener.onHealthsetDisconnected();
                   break;
    	       }
    	       case TYPE_HEALTHSET_SET_PARAMS_COMPLETE: {
                   listener.onHealthsetSetParametersComplete();
                   break;
    	       }
    	       case TYPE_HEALTHSET_GET_PARAMS_COMPLETE: {
    	    	   Map<HealthsetReadableParam, String> readParameters = (Map<HealthsetReadableParam, String>) msg.obj;
                   listener.onHealthsetGetParametersComplete(readParameters);
                   break;
    	       }
    	       case TYPE_HEALTHSET_WORKOUT_STARTED: {
                   listener.onHealthsetWorkoutStarted();
                   break;
    	       }
    	       case TYPE_HEALTHSET_WORKOUT_PAUSED: {
                   listener.onHealthsetWorkoutPaused();
                   break;
    	       }
    	       case TYPE_HEALTHSET_WORKOUT_RESUMED: {
                   listener.onHealthsetWorkoutResumed();
                   break;
    	       }
    	       case TYPE_HEALTHSET_WORKOUT_STOPPED: {
                   listener.onHealthsetWorkoutStopped();
                   break;
    	       }
    	       case TYPE_HEALTHSET_COMMAND_FAILED: {
    	    	   FailureType failureType = (FailureType) msg.obj;
                   listener.onHealthsetCommandFailed(failureType);
                   break;
    	       }
    	   }
		}

		public void healthsetConnected(String macAddress) {
			Message.obtain(handler, TYPE_HEALTHSET_CONNECTED, macAddress).sendToTarget();
		}
		public void healthsetDisconnected() {
			Message.obtain(handler, TYPE_HEALTHSET_DISCONNECTED).sendToTarget();
		}
		public void healthsetGetParametersComplete(Map<HealthsetReadableParam, String> readParameters) {
			Message.obtain(handler, TYPE_HEALTHSET_GET_PARAMS_COMPLETE, readParameters).sendToTarget();
		}
		public void healthsetSetParametersComplete() {
			Message.obtain(handler, TYPE_HEALTHSET_SET_PARAMS_COMPLETE).sendToTarget();
		}
		public void healthsetWorkoutStarted() {
			Message.obtain(handler, TYPE_HEALTHSET_WORKOUT_STARTED).sendToTarget();
		}
		public void healthsetWorkoutPaused() {
			Message.obtain(handler, TYPE_HEALTHSET_WORKOUT_PAUSED).sendToTarget();
		}
		public void healthsetWorkoutResumed() {
			Message.obtain(handler, TYPE_HEALTHSET_WORKOUT_RESUMED).sendToTarget();
		}
		public void healthsetWorkoutStopped() {
			Message.obtain(handler, TYPE_HEALTHSET_WORKOUT_STOPPED).sendToTarget();
		}
		public void healthsetCommandFailed(FailureType failureType) {
			Message.obtain(handler, TYPE_HEALTHSET_COMMAND_FAILED, failureType).sendToTarget();
		}
	}

    /**
     * Set while a connect attempt is under way so repeated connectToHealthset calls do not start a
     * second helper. It is cleared when Bluetooth is disabled, on connect failure, in
     * deviceConnected and in shutdown.
     */
    boolean connecting;
	private boolean healthsetConnected = false;
	private HealthsetBluetoothInterface bluetooth;
	/**
	 * Non-null from the moment a command is built until its worker reports success or failure; it
	 * is read and written under the instance lock.
	 */
	private HealthsetCommandWorker currentWorker 	= null;
	/**
	 * One transport per listener; every notification loop iterates it under its own lock.
	 */
	private Map<HealthsetListener, HealthsetListenerTransport> listeners = null;
	private HealthsetBluetoothFactory healthsetBluetoothFactory;

	/**
	 * Parameter ids sent in a get request and echoed before each value in the reply.
	 */
	public enum HealthsetReadableParam {
		IN_EAR(0x11),
		BPM(0x20),
		BPM_AVERAGE(0x21),
		BPM_PERCENT_MAX(0x23),
		SPM(0x30),
		DISTANCE(0x31),
		SPEED_MILES_PER_HOUR(0x34),
		VO2(0x40),
		CALORIE_RATE(0x41),
		CALORIES(0x42),
		VO2_MAX(0x43);

		byte value;
		HealthsetReadableParam(int newValue) {
			this.value = (byte) newValue;
		}
		public byte valueOf() {
			return value;
		}
		/**
		 * Returns null for an id not in the list; getParameters stores such a value under a null
		 * key.
		 */
		public static HealthsetReadableParam convert(byte value) {
			for(HealthsetReadableParam p : values()) {
				if(p.valueOf() == value) return p;
			}
			return null;
		}
	}

	/**
	 * Parameter ids for a set request; each is followed on the wire by a 16-bit value parsed from
	 * its string.
	 */
	public enum HealthsetWriteableParam {
		AGE(0x10),
		GENDER(0x11),
		WEIGHT(0x12),
		HEIGHT(0x13),
		HEARTRATE_REST(0x14),
		ACTIVITY_MODE(0x20),
		WALK_SCALE(0x21),
		RUN_SCALE(0x23);

		/**
		 * Gender values as strings, because setParameters takes every value as a decimal string.
		 */
		public final static String FEMALE = "0";
		public final static String MALE   = "1";

		byte value;
		HealthsetWriteableParam(int newValue) {
			this.value = (byte) newValue;
		}
		public byte getValue() {
			return value;
		}
	}

	public enum HealthsetActivityMode {
		RUNNING(0x01),
		LOW_HR(0x02),
		CYCLING(0x03),
		WEIGHTS(0x04),
		AEROBICS(0x05);

		byte value;
		HealthsetActivityMode(int newValue) {
			this.value = (byte) newValue;
		}
		public byte valueOf() {
			return value;
		}
		/**
		 * Gives the numeric code as text, e.g. CYCLING becomes "3", so a mode can be passed
		 * directly as the ACTIVITY_MODE value in setParameters.
		 */
		public String toString() {
			return Byte.toString(value);
		}
		public static HealthsetActivityMode convert(byte value) {
			for(HealthsetActivityMode p : values()) {
				if(p.valueOf() == value) return p;
			}
			return null;
		}
	}

	/**
	 * Sends one packet on its own thread and reads one reply, reporting exactly one of
	 * commandFailed or commandSucceeded in the normal paths.
	 */
	static class HealthsetCommandWorker {

		static final String TAG = HealthsetCommandWorker.class.getName();

		public interface WorkerListener {
			void commandFailed(FailureType failureType);
			void commandSucceeded(ByteArrayOutputStream stream);
		}

		boolean done = false;
		private Thread thread = null;
		private Runnable runnable = null;

		public HealthsetCommandWorker(final HealthsetBluetoothInterface bluetooth, final ByteArrayOutputStream os, final WorkerListener listener, byte command) {
			runnable = new Runnable() {
				@Override
				public void run() {
					// A reply ends the loop through done; write and read failures end it with
					// break, so the packet is written at most once.
					while(!done) {
						if(bluetooth == null) {
							done = true;
							listener.commandFailed(FailureType.UNKNOWN);
						} else if(!bluetooth.write(os.toByteArray())) {
							Log.v(TAG, "Bluetooth write failed");
							listener.commandFailed(FailureType.WRITE);
							break;
						} else {
		                    byte[] returnBytes = bluetooth.read();
		                    // A null read reports TIMEOUT once and ends the command, like a failed
		                    // write.
		                    if(returnBytes == null) {
								Log.v(TAG, "Bluetooth read failed");
		                    	listener.commandFailed(FailureType.TIMEOUT);
		                    	break;
		                    } else {
		                        // The reply is copied into a fresh stream, and commandSucceeded
		                        // parses it on this worker thread, not a listener thread.
		                        ByteArrayOutputStream commandOS = new ByteArrayOutputStream();
		                		try {
									commandOS.write(returnBytes);
								} catch (IOException e) {
									e.printStackTrace();
									listener.commandFailed(FailureType.UNKNOWN);
									return;
								}
		                		listener.commandSucceeded(commandOS);
		                		done = true;
		                    }
						}
					}
				}
			};
	    	thread = new Thread(runnable);
	    	thread.setName(TAG + "->" + stringForCommand(command));	    	
	    	thread.start();
	    }
	    
	    /**
	     * Sets done and interrupts the thread; the listener callbacks are not invoked from here,
	     * so shutdown ends a command without any failure notice.
	     */
	    public void shutdown() {
	    	done = true;
	    	thread.interrupt();
	    	thread = null;
	    	runnable = null;
	    }

	    /**
	     * Only used to name the thread, e.g. "...HealthsetCommandWorker->GET", which makes it easy
	     * to identify in thread dumps.
	     */
	    private CharSequence stringForCommand(byte command) {
	    	String rv = "UNK";
	    	switch(command) {
	    	    case COMMAND_START:
	    	    	rv = "START";
	    	    	break;
	    	    case COMMAND_STOP:
	    	    	rv = "STOP";
	    	    	break;
	    	    case COMMAND_SET_PARAMETERS:
	    	    	rv = "SET";
	    	    	break;
	    	    case COMMAND_GET_PARAMETERS:
	    	    	rv = "GET";
	    	    	break;
	    	}
	    	return rv;
	    }
	}

	private interface OnSuccessHandler {
		void onSuccess(byte[] bytes);
	}

	private HealthsetInterface(Context c) {
		listeners = new HashMap<HealthsetListener, HealthsetListenerTransport>();
		_context = c;
	}

	/**
	 * Registering a listener that is already known keeps its existing transport, so the looper
	 * argument is ignored on a repeat call.
	 */
	public void registerListener(HealthsetListener listener, Looper looper) {
		synchronized(listeners) {
			HealthsetListenerTransport transport = listeners.get(listener);
			if(transport == null) transport = new HealthsetListenerTransport(listener, looper);
			listeners.put(listener, transport);
		}
	}

	public void unregisterListener(HealthsetListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns false only when Bluetooth is disabled; it also returns true when already connected
	 * or while a connect is pending. The real outcome arrives later, as onHealthsetConnected or a
	 * TIMEOUT failure.
	 */
	public boolean connectToHealthset(String macAddress) {
	    synchronized(instance) {
		if( !isHealthsetConnected()) {
            if( !connecting) {
			connecting = true;
            // The link is created once through the factory and kept; this is registered as its
            // listener on every attempt.
            if(bluetooth == null) bluetooth = getHealthsetBluetoothFactory().create(_context);
			bluetooth.registerListener(this);
			if( !bluetooth.isEnabled()) {
				Log.v(TAG, "Bluetooth not enabled");
				connecting = false;
				return false;
			}
			Log.v(TAG, "Connecting to [" + macAddress + "]");
			// The helper starts its own threads from the constructor and stores itself in
			// healthsetConnectDisconnectHelper, so the instance is not kept here.
			new HealthsetConnectDisconnectHelper(this, bluetooth, macAddress, true);
		}
		}
		return true;
	    }
	}

	/**
	 * Non-null while a connect or disconnect helper is running.
	 */
	HealthsetConnectDisconnectHelper healthsetConnectDisconnectHelper;

	/**
	 * Runs one connect or disconnect on a thread, with a second watcher thread that counts down a
	 * latch against a 50-second limit.
	 */
	static class HealthsetConnectDisconnectHelper {

		Thread thread = null;

		public HealthsetConnectDisconnectHelper(final HealthsetInterface healthset, final HealthsetBluetoothInterface bluetooth, final String macAddress, final boolean connect) {
			final CountDownLatch latch = new CountDownLatch(1);
			Runnable runnable = new Runnable() {
				public void run() {
				    if(connect) {
				    	Log.v(TAG, "connecting...");
				    	// On success nothing is flagged here; the connected state is set when the
				    	// Bluetooth layer calls deviceConnected.
				    	if(!bluetooth.connect(macAddress)) {
							Log.v(TAG, "- failed to connect");
							healthset.notifyListenersOfFailure(FailureType.TIMEOUT);
							healthset.connecting = false;
						} else {
							Log.v(TAG, "- connected!");
						}
					} else {
				    	Log.v(TAG, "disconnecting...");
				    	if(!bluetooth.disconnect()) {
							Log.v(TAG, "- failed to disconnect");
							healthset.notifyListenersOfFailure(FailureType.TIMEOUT);
						} else {
							Log.v(TAG, "- disconnected!");
						}
					}
					Log.v(TAG, "- counting down latch");
					latch.countDown();
					// The helper clears its own reference once finished. disconnectFromHealthset
					// reads null as "nothing in progress". The constructor sets it before this
					// thread starts.
					healthset.healthsetConnectDisconnectHelper = null;
				}
			};
	    	thread = new Thread(runnable);
	    	thread.setName(TAG + (connect ? "->CONNECT" : "->DISCONNECT"));
	    	// Stored before the thread starts, so the null written at the end of run always comes
	    	// after it.
	    	healthset.healthsetConnectDisconnectHelper = this;
	    	thread.start();
	    	Runnable watcher = new Runnable() {
				public void run() {
					boolean needKill = true;
					try {
						Log.v(TAG, "awaiting latch");
						// If the operation returns within 50 seconds, nothing is reset. If it
						// hangs, Bluetooth is disabled to free it, with up to 10 more seconds to
						// finish. Bluetooth is then re-enabled and TIMEOUT reported, even if the
						// disable call failed.
						boolean waitOK = latch.await(50, TimeUnit.SECONDS);
						if(waitOK) {
							Log.v(TAG, "got latch, not killing");
							needKill = false;
						}
					} catch (InterruptedException e) {}
					if(needKill) {
						Log.v(TAG, "need to turn off bluetooth");
						if(bluetooth.disable()) {
							Log.v(TAG, " - bluetooth disabled.");
							try {
								Log.v(TAG, " - awaiting latch again");
								latch.await(10, TimeUnit.SECONDS);
							} catch (InterruptedException e) {}
						}
						Log.v(TAG, "enabling bluetooth again");
						bluetooth.enable();
						Log.v(TAG, "done");
						healthset.notifyListenersOfFailure(FailureType.TIMEOUT);
					}
					Log.v(TAG, "done in watcher");
				}
	    	};
	    	Thread watcherThread = new Thread(watcher);
	    	watcherThread.setName("Watcher"+(connect ? "->CONNECT" : "->DISCONNECT"));
	    	watcherThread.start();
	    }
	    
	    /**
	     * Interrupts only the connect or disconnect thread; the watcher keeps waiting on its
	     * latch.
	     */
	    void shutdown() {
	    	thread.interrupt();
	    }
	}

	/**
	 * Starts a disconnect only when connected and no helper is running. False is returned in every
	 * case; the result arrives as onHealthsetDisconnected or a TIMEOUT failure.
	 */
	public boolean disconnectFromHealthset() {
		if(isHealthsetConnected() && healthsetConnectDisconnectHelper == null) {
    		new HealthsetConnectDisconnectHelper(this, bluetooth, null, false);
		}
		return false;
	}

	/**
	 * Each entry adds an id byte and two value bytes, so AGE "35" becomes 10 00 23 and the whole
	 * packet 44 04 04 10 00 23. Map order decides the order on the wire.
	 */
	public boolean setParameters(Map<HealthsetWriteableParam, String> parametersToWrite) throws NoHealthsetConnected, IOException {
		ByteArrayOutputStream bytesForParams = new ByteArrayOutputStream();
		for(HealthsetWriteableParam parameter : parametersToWrite.keySet()) {
			String value = parametersToWrite.get(parameter);
			
			bytesForParams.write(parameter.getValue());
			bytesForParams.write(getBytesForString(value));
		}

		return simpleHealthsetCommand(COMMAND_SET_PARAMETERS, bytesForParams, ACK_LENGTH, COMMAND_ACK, new OnSuccessHandler() {
			@Override
			public void onSuccess(byte[] bytes) {
				synchronized(listeners) {
					for(HealthsetListenerTransport transport : listeners.values()) {
						transport.healthsetSetParametersComplete();
					}
				}
			}
		});
	}

	/**
	 * Reading BPM and SPM sends 44 03 08 20 30. The expected reply is 3 + 2*3 = 9 bytes: 44 07 20,
	 * then 20 hi lo and 30 hi lo.
	 */
	public boolean getParameters(List<HealthsetReadableParam> parametersToRead) throws NoHealthsetConnected, IOException {
		
		ByteArrayOutputStream bytesForParams = new ByteArrayOutputStream();
		
		for(HealthsetReadableParam parameter : parametersToRead) {
			bytesForParams.write(parameter.valueOf());
		}
		
		int receiveByteCount = 3 + parametersToRead.size()*3;
		
		return simpleHealthsetCommand(COMMAND_GET_PARAMETERS, bytesForParams, receiveByteCount, COMMAND_DATA, new OnSuccessHandler() {
			@Override
			public void onSuccess(byte[] bytes) {
				Map<HealthsetReadableParam, String> readParameters = new HashMap<HealthsetReadableParam, String>();
				byte[] lookahead = new byte[2];
				// Each three-byte record after the header is id, high byte, low byte; the two
				// value bytes are copied into lookahead and decoded as an unsigned 16-bit number.
				for(int i=3; i<bytes.length; i+=3) {
					lookahead[0] = bytes[i+1];
					lookahead[1] = bytes[i+2];
					HealthsetReadableParam param = HealthsetReadableParam.convert(bytes[i]);
					readParameters.put(param, getStringForBytes(lookahead));
				}
				synchronized(listeners) {
					for(HealthsetListenerTransport transport : listeners.values()) {
						// The same map instance is posted to every listener.
						transport.healthsetGetParametersComplete(readParameters);
					}
				}
			}
		});
	}

	/**
	 * Sends the three-byte packet 44 01 01 and expects an ACK reply before listeners hear
	 * onHealthsetWorkoutStarted.
	 */
	public boolean startWorkout() throws NoHealthsetConnected, IOException {
		Log.v(TAG, "startWorkout()");
		return simpleHealthsetCommand(COMMAND_START, null, ACK_LENGTH, COMMAND_ACK, new OnSuccessHandler() {
			@Override
			public void onSuccess(byte[] bytes) {
				Log.v(TAG, "startWorkout().onSuccess()");
				synchronized(listeners) {
					for(HealthsetListenerTransport transport : listeners.values()) {
						transport.healthsetWorkoutStarted();
					}
				}
			}
		});
	}

	public boolean stopWorkout() throws NoHealthsetConnected, IOException {
		return simpleHealthsetCommand(COMMAND_STOP, null, ACK_LENGTH, COMMAND_ACK, new OnSuccessHandler() {
			@Override
			public void onSuccess(byte[] bytes) {
				synchronized(listeners) {
					for(HealthsetListenerTransport transport : listeners.values()) {
						transport.healthsetWorkoutStopped();
					}
				}
			}
		});
	}


	/**
	 * No packet is sent; listeners are told at once, even if no device is connected.
	 */
	public boolean pauseWorkout() throws NoHealthsetConnected, IOException {
		synchronized(listeners) {
			for(HealthsetListenerTransport transport : listeners.values()) {
				transport.healthsetWorkoutPaused();
			}
		}
		return true;
	}

	public boolean resumeWorkout() throws NoHealthsetConnected, IOException {
		synchronized(listeners) {
			for(HealthsetListenerTransport transport : listeners.values()) {
				transport.healthsetWorkoutResumed();
			}
		}
		return true;
	}

	public boolean isHealthsetConnected() {
		return healthsetConnected;
	}

	public boolean isMockBluetoothFactory() {
		return getHealthsetBluetoothFactory().isMock();
	}

	/**
	 * Keeps only the low 16 bits, high byte first: 300 gives 01 2C, while -1 gives FF FF and reads
	 * back as 65535. Non-numeric text throws NumberFormatException from setParameters.
	 */
	private byte[] getBytesForString(String theString) {
		int val = Integer.parseInt(theString);
		byte valBytes[] = new byte[2];
		valBytes[0] = (byte) ((val & 0xff00) >> 8);
		valBytes[1] = (byte) ((val & 0x00ff));
		return valBytes;
	}

	private String getStringForBytes(byte[] bytes) {
		// Both bytes are masked with 0xff so they are read as unsigned; 01 2C gives "300".
		int val = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
		return (new Integer(val)).toString();
	}

	private void setHealthsetConnected(boolean newValue) {
		healthsetConnected = newValue;
	}

	/**
	 * Each failure is posted to every listener; one that registers later does not see earlier
	 * failures.
	 */
	final void notifyListenersOfFailure(FailureType failureType) {
		synchronized(listeners) {
			for(HealthsetListenerTransport transport : listeners.values()) {
				transport.healthsetCommandFailed(failureType);
			}
		}
	}

	/***
	 * This is the funky method for updating the healthset.  It allows for
	 * stopping, starting workouts, as well as getting and setting parameters.
	 */
	private boolean simpleHealthsetCommand(byte command, ByteArrayOutputStream parameters, final int expectedReceiveByteCount, final byte expectedResponse, final OnSuccessHandler onSuccessHandler) throws NoHealthsetConnected, IOException {

	    // Checked before taking the lock, so this throws even when another command is also
	    // pending.
	    if(isHealthsetConnected() == false) throw new NoHealthsetConnected();

		boolean rv = false;
	    synchronized(instance) {
		if(currentWorker == null){
			ByteArrayOutputStream fullCommand = new ByteArrayOutputStream();
		
			fullCommand.write(PREAMBLE);                                     // write first byte
			// The count covers the command byte plus the parameter bytes, not the preamble or the
			// count itself. The reply check below applies the same rule with length minus 2.
			int packetCount = (parameters == null ? 0 : parameters.size())+1;  // the +1 is for the command
			fullCommand.write(packetCount);                                  // write second byte
			fullCommand.write(command);                                      // write command
		    if(parameters != null)fullCommand.write(parameters.toByteArray());          // write the parameters
			
			// The worker starts its thread in the constructor, so the packet is already being sent
			// when currentWorker is assigned. Both steps happen under the lock, so commandFailed
			// and commandSucceeded wait for the assignment before clearing it.
			currentWorker = new HealthsetCommandWorker(bluetooth, fullCommand, new HealthsetCommandWorker.WorkerListener() {
				@Override
				public void commandFailed(FailureType failureType) {
					if(instance != null) {
						synchronized(instance) {
							// Cleared before listeners are notified, so a listener reacting to the
							// failure can issue the next command.
							currentWorker = null;
						}
						notifyListenersOfFailure(failureType);
					}
				}

				@Override
				public void commandSucceeded(ByteArrayOutputStream commandOS) {
					synchronized(instance) {
						currentWorker = null;
					}
				if(expectedResponse == COMMAND_ACK) {
					try {
				    	// The catch covers a reply shorter than four bytes, which would otherwise
				    	// throw while only logging.
				    	Log.d(TAG, "commandSucceeded : "+Byte.toString(commandOS.toByteArray()[3]));
				    } catch(Exception e) {}
					}
				    byte[] receiveBytes = commandOS.toByteArray();
				    int receiveByteCount = receiveBytes.length;
          // A reply must start with the preamble and give in its second byte the number of bytes
          // after the first two; e.g. a nine-byte get reply must say 7.
          if(receiveBytes[0] == PREAMBLE && receiveBytes[1] == (receiveByteCount-2)) {   			
		        if(receiveBytes[2] != expectedResponse) {
                    notifyListenersOfFailure(FailureType.UNEXPECTED_RESPONSE);
			     } else if(expectedResponse == COMMAND_ACK && receiveBytes[3] != ACK  && receiveBytes[3] != MEH) {
                    notifyListenersOfFailure(FailureType.NACK);
                 } else {
                	// success
                    onSuccessHandler.onSuccess(receiveBytes);
                 }
           } else {
                    notifyListenersOfFailure(FailureType.INVALID_PACKET_RECEIVED);
           }
		}}, command);
		
		rv = true;
		} else {
			Log.v(TAG, "busy");
		}
	    }
		
		return rv;
	}
	
	/**
	 * Creates the default factory lazily unless one was injected with
	 * setHealthsetBluetoothFactory.
	 */
	private HealthsetBluetoothFactory getHealthsetBluetoothFactory() {
		if(healthsetBluetoothFactory == null) healthsetBluetoothFactory = new HealthsetBluetoothFactory();
		return healthsetBluetoothFactory;
	}
	
	/**
	 * Drops the current link so the next connectToHealthset builds one from the new factory.
	 */
	public void setHealthsetBluetoothFactory(HealthsetBluetoothFactory factory) {
		healthsetBluetoothFactory = factory;
		if(bluetooth != null) {
			bluetooth.disconnect();
			bluetooth = null;
		}
	}

@Override
public void deviceConnected(String macAddress) {
	// The flag and connecting are updated before listeners are notified, so a listener that sends
	// a command at once passes the connected check.
	setHealthsetConnected(true);
	connecting = false;

	synchronized(listeners) {
		for(HealthsetListenerTransport transport : listeners.values()) {
			transport.healthsetConnected(macAddress);
		}
	}
}

@Override
public void deviceDisconnected() {
	// Only the flag changes here; connecting and the Bluetooth link are left as they are.
	setHealthsetConnected(false);

	synchronized(listeners) {
		for(HealthsetListenerTransport transport : listeners.values()) {
			transport.healthsetDisconnected();
		}
	}
}
}
