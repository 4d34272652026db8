/*
 * Connects to a device over a Bluetooth RFCOMM socket with the Serial Port Profile and reports
 * progress to a subclass through abstract callbacks. connect() and disconnect() feed requests into
 * a small state machine. From Disconnected it moves to Enabling when the adapter is off, then to
 * ConnectingToPaired for bonded devices, then to Discovering when no bonded device is accepted,
 * and finally to Connected. A background thread opens the socket and hands the result back through
 * a ResultReceiver, and a second thread reads bytes while connected. The socket and its two
 * streams are fields shared by these threads and the states, and they are cleared when the machine
 * returns to Disconnected or starts discovering.
 */
package quarorex.PET;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/******************************************************************************
 * Class for connecting with PET using Bluetooth SPP
 ******************************************************************************/
public abstract class BT_SPP_provider {

	private final static String TAG = "Quarorex";
	/**
	 * Set by the connecting thread. Disconnected.onEnter and Discovering.onEnter reset all three
	 * to null, and send() and the reader loop treat a null stream as no connection.
	 */
	private BluetoothSocket mmSocket;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	private String mDeviceName;
	/**
	 * Stays null on a device without Bluetooth. Only State_Disconnected.onData checks for that and
	 * reports ERROR_NOT_FOUND, so the later states assume an adapter is present.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	private final Context mContext;
	/**
	 * Lets the reader thread run its state change on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	
	private String str(int id) {
		return PETApplication.getResourceString(id);
	}
	
	/**
	 * Codes passed to onBluetoothError: NOT_FOUND when there is no adapter, CONNECTION_FAILED when
	 * an attempt fails or Bluetooth turns off during discovery, and CONNECTION_LOST from send().
	 */
	public static final int ERROR_NOT_FOUND = 1;
	public static final int ERROR_CONNECTION_FAILED = 2;
	public static final int ERROR_CONNECTION_LOST = 3;

	/**************************************************************************
	 * Notification interfaces. Derived class must override all the functions to
	 * act on. Note, errors are the ERROR_* constants
	 **************************************************************************/
	public abstract void onBluetoothError(int errorCode);
	public abstract void onBluetoothConnected();
	public abstract void onBluetoothDisconnected();
	public abstract void onBluetoothMessage(String message);
	/**
	 * Called on the reader thread once for every value InputStream.read() returns.
	 */
	public abstract void onBluetoothIncomingByte(int b);
	/**
	 * May be called on the connecting thread as well as on the thread that changes state.
	 */
	public abstract void onBluetoothHint(String message);
	
	//Override to filter devices by name. Returns true if device is allowed to connect to. 
	protected boolean useDevice(String name) { return true; }

	/**
	 * Rejects a null device or a device whose name is still unknown before the overridable filter
	 * runs, so subclasses never get a null name.
	 */
	private boolean useDevice(BluetoothDevice bd) {
		if (bd == null)
			return false;
		String deviceName = bd.getName();
		if (deviceName == null)
			return false;
		return useDevice(deviceName);
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	/* ************************************************************************
	 * Interface to send data
	 **************************************************************************/
	protected boolean send(byte[] msg) {
		boolean ok = false;
		// A missing stream means there is no open connection, so ERROR_CONNECTION_LOST is reported
		// and false returned.
		if (mmOutStream == null) {
			onBluetoothError(ERROR_CONNECTION_LOST);
		} else
			try {
				mmOutStream.write(msg);
				ok = true;
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
				onBluetoothError(ERROR_CONNECTION_LOST);
			} catch (NullPointerException e) {
				ok = false;
			}
		return ok;
	}

	public void disconnect() {
		// CStateMachine handles this itself in every state, so an attempt in progress is dropped,
		// and an already disconnected machine re-enters Disconnected.
		StateMachine.onData(REQUEST_DISCONNECT);
	}

	public void connect() {
		// Only Disconnected and Connected act on requests, so a request made while enabling or
		// connecting is dropped.
		if (getIsConnected())
			return;
		StateMachine.onData(REQUEST_CONNECT);
	}

	protected boolean getIsConnected() {
		return (StateMachine.getState() == state_Connected);
	}

	/* ************************************************************************
	 * C O N S T R U C T O R
	 **************************************************************************/
	public BT_SPP_provider(Context context) {
		Log.i(TAG, "BluetoothConnector - constructed");
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The state objects are field initializers, which run before this body, so
		// state_Disconnected already exists; its onEnter finds no socket and sends no callback.
		StateMachine = new CStateMachine(state_Disconnected);
	}

	/* ************************************************************************
	 * S T A T E - M A C H I N E
	 **************************************************************************/
	private static final int REQUEST_CONNECT = 1;
	private static final int REQUEST_DISCONNECT = 2;
	private static final int RESULT_CONNECTED_OK = 0;
	private static final int RESULT_NOT_CONNECTED = -1;

	private interface IState {
		void onData(int data);

		void onError(int errorCode);

		void onEnter();

		void onExit();
	}

	/**
	 * Supplies no-op defaults for everything except onEnter, which each concrete state must
	 * implement.
	 */
	private static abstract class State implements IState {
		public void onData(int data) {
		}

		public void onError(int errorCode) {
		}

		public void onExit() {
		}
	}

	private class CStateMachine {
		private IState mState;

		public CStateMachine(IState state) {
			setState(state);
		}

		public IState getState() {
			return mState;
		};

		/**
		 * mState is assigned before onEnter, so an onEnter that switches again at once (Enabling
		 * with the adapter already on, or ConnectingToPaired with no accepted device) makes the
		 * nested call exit the new state. The first call, from the constructor, has no state to
		 * exit.
		 */
		public void setState(IState newState) {
			if (mState != null)
				mState.onExit();
			Log.d(TAG, "State change to " + newState.toString());
			mState = newState;
			mState.onEnter();
		}

		/**
		 * REQUEST_DISCONNECT bypasses the current state; every other code goes to that state's
		 * onData.
		 */
		public void onData(int data) {
			if (data == REQUEST_DISCONNECT)
				setState(state_Disconnected);
			else
				mState.onData(data);
		}
	}

	/* ************************************************************************
	 * Thread for connecting to BT device
	 **************************************************************************/
	private class ConnectToBTDeviceThread extends Thread {
		BluetoothDevice mDevice;
		ResultReceiver mReceiver;
		
		public ConnectToBTDeviceThread(BluetoothDevice device, ResultReceiver resultReceiver) {
			mDevice = device;
			mReceiver = resultReceiver;
		}

		/**
		 * Runs off the main thread because the socket connect() blocks until it succeeds or fails.
		 */
		public void run() {
			try {
				// Standard Serial Port Profile service UUID.
				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				mmSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
				// For an unbonded device the PIN is set in advance, and the hint names the device
				// the user must pair with.
				if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					byte[] pincode = "1234".getBytes();
					mDevice.setPin(pincode);
					onBluetoothHint(String.format(str(R.string.use_1234_to_connect),
							mDevice.getName()));
				} else {
					onBluetoothHint(String.format(str(R.string.trying_to_connect_to), mDevice.getName()));
				}
				// A running scan slows down RFCOMM connections, so discovery is cancelled before
				// the blocking connect().
				mBluetoothAdapter.cancelDiscovery();
				mmSocket.connect();
				Log.d(TAG, "Connected to: " + mDevice.getName());
				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
				// The streams are set before the result is sent, so the Connected state and send()
				// find them once the receiver runs.
				mReceiver.send(RESULT_CONNECTED_OK, null);
			} catch (Exception e) {
				Log.d(TAG, "Connecting thread failed : " + e);
				// On any failure the socket is closed and all three stream fields are cleared so
				// send() and the reader loop see no half-open connection.
				try {
					if (mmSocket != null)
						mmSocket.close();
				} catch (IOException ignored) {
				}
				mmSocket = null;
				mmInStream = null;
				mmOutStream = null;
				mReceiver.send(RESULT_NOT_CONNECTED, null);
			}
		}
	};

	/* ************************************************************************
	 * State: connecting
	 **************************************************************************/
	private abstract class ConnectingState extends State {
		private BluetoothDevice mDevice;
		/**
		 * The ResultReceiver's Handler binds to the calling thread's looper, so the result comes
		 * back on the thread that runs the state callbacks.
		 */
		void connect(BluetoothDevice device) {
			try {
				ConnectToBTDeviceThread thread = new ConnectToBTDeviceThread(
						device, new ResultReceiver(new Handler()) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								// A result that arrives after the machine left this state (the user
								// disconnected meanwhile) is stale and ignored.
								if (StateMachine.getState() != ConnectingState.this)
									return;
								if (resultCode == RESULT_CONNECTED_OK) {
									StateMachine.setState(state_Connected);
									// This name stays after later disconnects, since nothing else
									// assigns mDeviceName.
									mDeviceName = mDevice.getName();
								} else
								if (resultCode == RESULT_NOT_CONNECTED) {
									// The subclass state decides what happens next:
									// ConnectingToPaired falls back to discovery, and Discovering
									// returns to Disconnected and reports the error.
									onError(ERROR_CONNECTION_FAILED);
								}
							}
						});
				thread.start();
				// Assigned after start(), but still before the result is read, because the result
				// arrives as a later message on this thread's looper.
				mDevice = device;
			} catch (RuntimeException e) {
				// Covers failures to create or start the thread, handled like a failed connection.
				onError(ERROR_CONNECTION_FAILED);
			}
		}
	}
	
	/* ************************************************************************
	 * State: disconnected
	 **************************************************************************/
	IState state_Disconnected = new State_Disconnected();
	private class State_Disconnected extends State {
		public void onEnter() {
			try {
				// Connected.onExit clears mmSocket first, so after a normal session this branch is
				// skipped and the reader thread reports the disconnect. Clearing mmInStream also
				// ends the reader loop.
				if (mmSocket != null) {
					onBluetoothDisconnected();
					if (mmSocket != null)
						mmSocket.close();
				}
				mmSocket = null;
				mmInStream = null;
				mmOutStream = null;
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
		
		/**
		 * Only REQUEST_CONNECT reaches here. Without an adapter it reports ERROR_NOT_FOUND and
		 * re-enters this state; otherwise it goes to the paired check, passing through Enabling
		 * first when the adapter is off.
		 */
		public void onData(int data) {
			if (mBluetoothAdapter == null) {
				onBluetoothError(ERROR_NOT_FOUND);
				StateMachine.setState(state_Disconnected);
			} else {
				if (mBluetoothAdapter.isEnabled())
					StateMachine.setState(state_ConnectingToPaired);
				else
					StateMachine.setState(state_Enabling);
			}
		}
	};
	
	/* ************************************************************************
	 * State: enabling
	 **************************************************************************/
	IState state_Enabling = new State_Enabling();
	private class State_Enabling extends State {
		public void onEnter() {
			if (mBluetoothAdapter.isEnabled()) {
				StateMachine.setState(state_ConnectingToPaired);
			} else {
				// Started as a new task because mContext need not be an Activity. If the adapter
				// never turns on, the machine stays in this state until disconnect().
				Intent enableBTIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IntentFilter filter = new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED);
				mContext.registerReceiver(mReceiver, filter);
				mContext.startActivity(enableBTIntent);
			}
		}

		/**
		 * onEnter skips registration when the adapter was already on, so the receiver may not be
		 * registered here.
		 */
		public void onExit() {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				// ignore if not registered
			}
		}

		// Listen for Bluetooth enabled events
		private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						0);
				final int previousState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_PREVIOUS_STATE,
						0);
				Log.d(TAG, String.format("BT Adapter state changed from %d to: %d", previousState, state));
				// Only a change into STATE_ON from another state moves on. Extras that are missing
				// read as 0.
				if (previousState != BluetoothAdapter.STATE_ON
						&& state == BluetoothAdapter.STATE_ON)
					StateMachine.setState(state_ConnectingToPaired);
			}
		};
	};
	
	/* ************************************************************************
	 * State: connecting to paired
	 **************************************************************************/
	IState state_ConnectingToPaired = new State_ConnectingToPaired();
	private class State_ConnectingToPaired extends ConnectingState {

		public void onEnter() {
			// Connects to the first bonded device the filter accepts, in the set's iteration
			// order, and returns; if none is accepted, discovery starts.
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
				if (useDevice(device)) {
					connect(device);
					return;
				}
			}
			StateMachine.setState(state_Discovering);
		}

		@Override
		public void onError(int errorCode) {
			// A failed connection to a bonded device falls back to scanning for other devices.
			StateMachine.setState(state_Discovering);
		}
	};
	
	/* ************************************************************************
	 * State: discovering
	 **************************************************************************/
	IState state_Discovering = new State_Discovering();
	private class State_Discovering extends ConnectingState {
		/**
		 * Set once a found device is being connected, so the DISCOVERY_FINISHED broadcast caused
		 * by cancelDiscovery() does not restart the search.
		 */
		private boolean mConnecting;

		public void onEnter() {

			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// One receiver is registered for three actions, and the single unregisterReceiver in
			// onExit removes all of its filters.
			mContext.registerReceiver(mDiscoveryReceiver, filter);

			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mContext.registerReceiver(mDiscoveryReceiver, filter);

			// Register for states of BT: listen if BT is disabled during
			// discovery.
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mContext.registerReceiver(mDiscoveryReceiver, filter);

			// Cancels any running scan and clears leftover socket state, so the mmSocket == null
			// checks below start from no socket.
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (IOException e) {
				}
			}
			mmSocket = null;
			mmInStream = null;
			mmOutStream = null;

			onBluetoothHint(str(R.string.looking_for_pet_around));
			Log.d(TAG, "Discovery started");
			mConnecting = false;
			mBluetoothAdapter.startDiscovery();
		}

		public void onExit() {
			mBluetoothAdapter.cancelDiscovery();
			mContext.unregisterReceiver(mDiscoveryReceiver);
		}

		// The BroadcastReceiver that listens for discovered devices
		private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String deviceName;
				Log.d(TAG, "Action= " + action);
				// Found devices are used only while no socket exists; the connecting thread
				// creates one early in its run.
				if (BluetoothDevice.ACTION_FOUND.equals(action)
						&& (mmSocket == null)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					deviceName = (device != null) ? device.getName() : null;
					Log.d(TAG, "Discovered " + (deviceName == null? ((device != null)?device.getAddress():null):deviceName));
					// Devices without a name are logged by address and skipped.
					if (deviceName != null)
						if (useDevice(device)) {
							onBluetoothHint(String.format(str(R.string.discovered_device), deviceName));
							Log.d(TAG, "Device wanted, canceling discovery and connecting");
							mConnecting = true;
							mBluetoothAdapter.cancelDiscovery();
							connect(device);
						} else {
							Log.d(TAG, deviceName +" not wanted and skipped");
						}

				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					// With no device chosen, entering Disconnected and calling its onData directly
					// repeats the paired check and a new discovery, so scanning keeps repeating
					// while no device is accepted.
					if (!mConnecting && (mmSocket == null)) {
						Log.d(TAG, "Discovery finished, device not found");
						StateMachine.setState(state_Disconnected);
						state_Disconnected.onData(REQUEST_CONNECT);
					}
				} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
							0) != BluetoothAdapter.STATE_ON) {
						Log.d(TAG, "BT disabled during discovery.");
						// onError enters Disconnected and reports the error to the subclass.
						onError(ERROR_CONNECTION_FAILED);
						StateMachine.setState(state_Disconnected);
					}
				}
			}
		};

		/**
		 * Unlike ConnectingToPaired, a failure here ends the attempt. The machine enters
		 * Disconnected first, and only then does the subclass get the error.
		 */
		public void onError(int errorCode) {
			StateMachine.setState(state_Disconnected);
			onBluetoothError(errorCode);
		}
	};
	
	/* ************************************************************************
	 * State: Connected
	 **************************************************************************/
	IState state_Connected = new State_Connected();

	private class State_Connected extends State {
		private class StreamReaderThread extends Thread {
			public void run() {
				Log.d(TAG, "Receiving thread started");
				// Reads one byte at a time. The loop ends when Disconnected.onEnter clears
				// mmInStream, or when a read throws, which closing the socket in Connected.onExit
				// causes.
				while (mmInStream != null) {
					int b;
					try {
						b = mmInStream.read();
						onBluetoothIncomingByte(b);
					} catch (IOException e) {
						Log.d(TAG, "BluetoothConnector: disconnected", e);
						onBluetoothDisconnected();
						break;
					}
				}

				Log.d(TAG, "Receiving thread stopped");
				// The state change is handed to the main thread, where all other changes run; it
				// applies only while still connected, so a newer connection attempt is kept.
				mMainHandler.post(new Runnable() {
					public void run() {
						if (StateMachine.getState() == state_Connected)
							StateMachine.setState(state_Disconnected);
					}
				});
			}
		}

		public void onEnter() {
			// Runs before the reader thread starts, so the subclass is notified before the first
			// byte arrives.
			onBluetoothConnected();
			// Register for states of BT: listen if BT is disabled during connection.
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mContext.registerReceiver(mReceiver, filter);
			new StreamReaderThread().start();
		}

		public void onExit() {
			// Only the socket is cleared here; Disconnected.onEnter clears the streams next and,
			// finding no socket, sends no second disconnect callback.
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (IOException e) {
				}
			}
			mmSocket = null;
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				// ignore if not registered
			}
		}

		public void onData(int data) {
			// Any request reaching this state drops the connection, although connect() returns
			// before sending one while connected.
			StateMachine.setState(state_Disconnected);
		}

		// Listen for Bluetooth disabled events
		private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						0);
				final int previousState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_PREVIOUS_STATE,
						0);
				Log.d(TAG, String.format("BT Adapter state changed from %d to: %d", previousState, state));
				// Only a change away from STATE_ON ends the connection, for example Bluetooth
				// being switched off.
				if (previousState == BluetoothAdapter.STATE_ON
						&& state != BluetoothAdapter.STATE_ON)
					StateMachine.setState(state_Disconnected);
			}
		};
	};
	
	/**
	 * Assigned in the constructor; every state and thread reaches the machine through this field.
	 */
	CStateMachine StateMachine;

};
