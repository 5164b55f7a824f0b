/*
 * Keeps one Bluetooth link for the app. It tracks whether the adapter is on, whether it is
 * scanning or discoverable, and which remote devices are known, held in an address map and shown
 * through a sorted set. initBluetooth builds the intent filter, registers the receiver that was
 * handed this connector, and calls bluetoothStateOn when the adapter is already on.
 * bluetoothStateOn and bluetoothStateOff refresh discovery and device state, start or stop the
 * server accept threads and disconnect devices. Client connects go through pairing or a client
 * thread, and each open socket gets a connection thread. Received text is posted to the handler,
 * and outgoing text is written as newline-terminated bytes. The adapter field and the sorted set
 * are static, so all instances share them.
 */
package network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.CoreActivity;
import app.CoreApplication;
import app.PermissionsHelper;

import cz.broukpytlik.core.R;

import game.CoreGame;
import game.GameHelper;
import game.RemoteDevice;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import network.bluetooth.BluetoothAcceptThread;
import network.bluetooth.BluetoothClientThread;
import network.bluetooth.BluetoothConnectionThread;
import network.bluetooth.RemoteBluetoothDevice;

/**
 * API 31 (Android 12) & higher require following permissions:
 * <p> `android.permission.BLUETOOTH_CONNECT` for connectToDevice() and other operations.
 * <p> `android.permission.BLUETOOTH_SCAN` for operations on other (=remote) devices.
 * </p>
 */
public class BluetoothConnector extends Connector {
	/**
	 * Discoverable durations in seconds, 300 for a client and 3600 for a server app.
	 * requestBluetoothDiscoverable picks one by app role and passes it as
	 * EXTRA_DISCOVERABLE_DURATION.
	 */
	public static final int DISCOVERABLE_TIMEOUT_CLIENT = 5 * 60;
	public static final int DISCOVERABLE_TIMEOUT_SERVER = 60 * 60;
	/**
	 * Values stored in bluetoothState; isEnabled is true only for the ENABLED value.
	 */
	public static final int NEON_BLUETOOTH_STATE_DISABLED = 1;
	public static final int NEON_BLUETOOTH_STATE_ENABLED = 2;
	/**
	 * Per-device link states; canDiscovery treats NONE as idle.
	 */
	public static final int NEON_BT_STATE_NONE = 0;
	public static final int NEON_BT_STATE_CONNECTING = 1;
	public static final int NEON_BT_STATE_CONNECTED = 2;
	/**
	 * Activity request codes; NEON_REQUEST_BT_DISCOVERABLE is the one passed to
	 * startActivityForResult here.
	 */
	public static final int NEON_REQUEST_BT_ENABLE = 1;
	public static final int NEON_REQUEST_BT_DISCOVERABLE = 2;
	/**
	 * Fixed service UUIDs and names for a secure and an insecure channel variant. A peer has to
	 * use the same UUID to find a listener.
	 */
	public static final UUID NEON_BT_UUID_SECURE = UUID.fromString("ff799999-2ce2-4fef-9f83-97e5ba0e318d");
	public static final UUID NEON_BT_UUID_INSECURE = UUID.fromString("52dc1aa6-a30c-4fc0-ac3f-df9dbbbb2f6b");
	public static final String NEON_BT_NAME_INSECURE = "BluetoothNeonControlInsecure";
	public static final String NEON_BT_NAME_SECURE = "BluetoothNeonControlSecure";
	public static boolean bluetoothDiscoveringLEDState = false;
	/**
	 * Static so the static getLocalBluetoothName can reach it; each constructor overwrites it, and
	 * it is null on hardware without Bluetooth.
	 */
	private static BluetoothAdapter bluetoothAdapter = null;
	/**
	 * 23000 ms, so unpaired devices stay listed for 23 seconds after scanning stops.
	 */
	private static final int DISPLAY_UNPAIRED_DELAY = 23000;
	/**
	 * Orders devices by three checks: a name containing "NEON" in any case, then paired, then
	 * having a name. It returns 0 only for equal devices, and any remaining tie returns 1, so the
	 * TreeSet never drops a distinct device as a duplicate. Example: an unpaired device named
	 * "neon-2" sorts before a paired device named "Phone", because the name check runs before the
	 * paired check.
	 */
	private static final Set<RemoteBluetoothDevice> mRemoteDeviceList = new TreeSet<>((d1, d2) -> {
		if (d1.equals(d2)) {
			return 0;
		}
		// filter all Neons first
		final boolean isD1Neon = d1.getDeviceName() != null && d1.getDeviceName().toUpperCase().contains("NEON");
		final boolean isD2Neon = d2.getDeviceName() != null && d2.getDeviceName().toUpperCase().contains("NEON");
		if (isD1Neon && !isD2Neon) {
			return -1;
		} else if (!isD1Neon && isD2Neon) {
			return 1;
		}
		// now check paired status - paired first
		if (d1.paired && !d2.paired) {
			return -1;
		} else if (!d1.paired && d2.paired) {
			return 1;
		}
		// and finally prefer devices with a name
		final boolean isD1Named = d1.getDeviceName() != null;
		final boolean isD2Named = d2.getDeviceName() != null;
		if (isD1Named && !isD2Named) {
			return -1;
		} else if (!isD1Named && isD2Named) {
			return 1;
		}
		// when everything else fails, do not set to equal as SET content will be lost
		return 1;
	});
	/**
	 * Built in initBluetooth and passed by registerReceiver, so it has to be set before
	 * registering.
	 */
	public IntentFilter intentFilter;
	/**
	 * Server listener threads, one secure and one insecure. Non-null means started; only the
	 * synchronized start and stop methods assign them.
	 */
	private BluetoothAcceptThread mSecureAcceptThread;
	private BluetoothAcceptThread mInsecureAcceptThread;
	private boolean scanning;
	/**
	 * Guards against registering twice and against unregistering a receiver that was never
	 * registered, which Android rejects with an IllegalArgumentException.
	 */
	private boolean isBluetoothRegistered = false;
	private int bluetoothState = NEON_BLUETOOTH_STATE_DISABLED;
	/**
	 * While this device's state is anything but NONE, canDiscovery blocks new discovery.
	 */
	private RemoteBluetoothDevice deviceToConnect = null;
	/**
	 * Bound to the main looper, so startDiscovery run through planDiscovery executes on the UI
	 * thread.
	 */
	private final Handler discoveryHandler = new Handler(Looper.getMainLooper());
	private final Runnable discoveryRunnable = new Runnable() {
		@Override
		public void run() {
			startDiscovery();
		}
	};
	private final BluetoothReceiver receiver = new BluetoothReceiver();
	/**
	 * True while scanning and for 23 seconds afterwards; updateDeviceList drops unpaired entries
	 * only while it is false.
	 */
	private boolean displayUnpaired = false;
	/**
	 * The pending 23-second timer, or null. Every scanning change cancels it.
	 */
	private Handler displayUnpairedDelayedHandler = null;
	private boolean discoverable = false;
	private String statusInfo = "";

	/**
	 * Known remote devices keyed by address. The methods here lock on the map itself before
	 * reading or changing it.
	 */
	private final Map<String, RemoteBluetoothDevice> remoteDeviceMap = new HashMap<>();

	/* Construction */

	public BluetoothConnector(ControlHandler parent) {
		super(parent);
		// Null when the hardware has no Bluetooth adapter; most methods below return early in that
		// case.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		receiver.setBluetoothConnector(this);
	} //end BluetoothConnector constructor

	@Override
	public boolean adapterExists() {
		return bluetoothAdapter != null;
	}

	public boolean isEnabled() {
		return bluetoothState == NEON_BLUETOOTH_STATE_ENABLED;
	}

	/**
	 * Returns 1 (disabled) or 2 (enabled)
	 */
	public int getBluetoothState() {
		return bluetoothState;
	}

	private void setBluetoothState(int state) {
		bluetoothState = state;
	}

	/**
	 * Without an adapter nothing is registered. A receiver added now gets no state-change
	 * broadcast for a state the adapter already reached, so an adapter that is already on is
	 * handled directly.
	 */
	public void initBluetooth() {
		if (bluetoothAdapter == null) {
			return;
		}

		intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// ACTION_PAIRING_REQUEST is added only from API 19 upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		}

		registerReceiver();

		if (bluetoothAdapter.isEnabled()) {
			bluetoothStateOn();
		}
	}

	/**
	 * Unregisters first so no further broadcasts arrive while state-off stops the accept threads
	 * and disconnects every device.
	 */
	public void terminateBluetooth() {
		unregisterReceiver();
		bluetoothStateOff();
	}

	private void registerReceiver() {
		if (!isBluetoothRegistered) {
			isBluetoothRegistered = true;
			CoreApplication.instance().registerReceiver(receiver, intentFilter);
		}
	}

	private void unregisterReceiver() {
		if (isBluetoothRegistered) {
			isBluetoothRegistered = false;
			CoreApplication.instance().unregisterReceiver(receiver);
		}
	}

	/**
	 * switches the Bluetooth adapter on or off, whichever is the opposite of its current state
	 */
	public void toggleBluetooth() {
		if (bluetoothAdapter == null) {
			return;
		}

		// The log line reports the intended switch even when the permission check below stops it.
		final boolean bluetoothEnabled = bluetoothAdapter.isEnabled();
		CoreApplication.logMsg("Bluetooth " + CoreGame.getString(R.string.lang_is3) + " "
				+ CoreGame.getString((bluetoothEnabled ? R.string.net_on : R.string.net_off)) + "; "
				+ CoreGame.getString(R.string.net_switching) + " "
				+ CoreGame.getString((!bluetoothEnabled ? R.string.net_on : R.string.net_off)), true);

		// On API 31+ without BLUETOOTH_CONNECT the adapter is left unchanged.
		if (!canConnect()) {
			return;
		}

		try {
			if (bluetoothEnabled) {
				bluetoothAdapter.disable();
			} else {
				bluetoothAdapter.enable();
			}
		} catch (SecurityException se) {
			CoreApplication.logMsg("BluetoothConnector.toggleBluetooth() error " + se.getMessage(), true);
		}
	}

	public void showBluetoothSettings(final boolean force) {
		if (bluetoothAdapter == null) {
			return;
		}

		final boolean bluetoothEnabled = bluetoothAdapter.isEnabled();
		String message = "Bluetooth " + CoreGame.getString(R.string.lang_is3) + " "
				+ CoreGame.getString((bluetoothEnabled ? R.string.net_on : R.string.net_off));

		// Opens the system Bluetooth settings when the adapter is off, or always when force is
		// true.
		if (!bluetoothEnabled || force) {
			CoreApplication.logMsg(message + "; " + CoreGame.getString(R.string.net_open_settings), true);
			CoreActivity activity = CoreGame.activity();
			if (activity != null) {
				activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		}
	}

	public boolean canScan() {
		// Below API 31 no runtime permission exists for this, so the result is always true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
				|| (ActivityCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
	}

	public boolean canConnect() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
				|| (ActivityCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
	}

	public boolean isDisplayUnpaired() {
		return displayUnpaired;
	}

	public boolean isScanning() {
		return scanning;
	}

	public void setScanning(final boolean is_scanning) {
		// A repeated value returns here, so the 23-second timer is neither reset nor re-armed.
		if (scanning == is_scanning) {
			return;
		}

		if (displayUnpairedDelayedHandler != null) {
			displayUnpairedDelayedHandler.removeCallbacksAndMessages(null);
			displayUnpairedDelayedHandler = null;
		}

		// Starting a scan clears old unpaired entries so only devices found by this scan are
		// added.
		if (is_scanning) {
			displayUnpaired = true;
			removeUnpaired();
		}

		// keep unpaired devices visible for a while after scanning stops
		if (scanning && !is_scanning) {
			// The no-argument Handler binds to the calling thread's Looper and throws if that
			// thread has none, so this must be called on a looper thread.
			displayUnpairedDelayedHandler = new Handler();
			displayUnpairedDelayedHandler.postDelayed(() -> {
				displayUnpaired = false;
				displayUnpairedDelayedHandler = null;
				updateDeviceList();
			}, DISPLAY_UNPAIRED_DELAY);
		}

		scanning = is_scanning;
	}

	public boolean isDiscoverable() {
		return discoverable;
	}

	public void setDiscoverable(boolean value) {
		discoverable = value;
	}

	private void updateIsDiscoverable() {
		updateIsDiscoverable(-2);
	}

	/**
	 * -2 queries the adapter's scan mode, any other value is taken as the current scan mode
	 */
	void updateIsDiscoverable(int scanMode) {
		if (scanMode == -2) {
			if (!canScan()) {
				discoverable = false;
			}
			try {
				// Counts as discoverable only in SCAN_MODE_CONNECTABLE_DISCOVERABLE. Reading the
				// scan mode can throw SecurityException without scan permission.
				discoverable = (bluetoothAdapter != null) && (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			} catch (SecurityException se) {
				CoreApplication.logMsg("BluetoothConnector.updateIsDiscoverable() error " + se.getMessage(), true);
			}
		} else {
			// Either connectable mode counts as scanning; only CONNECTABLE_DISCOVERABLE counts as
			// discoverable. Example: SCAN_MODE_NONE sets both to false, which bluetoothStateOff
			// relies on.
			setScanning(((scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) || (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)));
			setDiscoverable((scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
		}
	}

	public void requestBluetoothDiscoverable() {
		if (bluetoothAdapter == null) {
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			return;
		}

		// The callback proceeds only on result 1. The scan mode is re-read first so the system
		// dialog is shown only when the device is not already discoverable.
		PermissionsHelper.checkAndRequestPermissions(CoreApplication.getBluetoothPermissions(), (result, bundle) -> {
			if (result == 1) {
				updateIsDiscoverable();
				if (!discoverable) {
					final int duration = (CoreApplication.instance().isServerApp() ? DISCOVERABLE_TIMEOUT_SERVER : DISCOVERABLE_TIMEOUT_CLIENT);
					CoreApplication.logMsg("BluetoothConnector.requestBluetoothDiscoverable(): make discoverable for " + duration + " seconds", true);
					Intent discover = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					discover.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
					CoreActivity activity = CoreGame.activity();
					if (activity != null) {
						try {
							activity.startActivityForResult(discover, NEON_REQUEST_BT_DISCOVERABLE);
						} catch (SecurityException se) {
							CoreApplication.logMsg("BluetoothConnector.requestBluetoothDiscoverable() error " + se.getMessage(), true);
						}
					}
				}
				// Runs after the check or request even when no dialog was shown.
				updateStatusInfo();
			}
		});
	}

	void planDiscovery() {
		// Each call queues another run after 7000 ms; an extra run returns early once the adapter
		// is already discovering.
		discoveryHandler.postDelayed(discoveryRunnable, 7000L);
	}

	/**
	 * when discovery is already running, do nothing
	 */
	public void startDiscovery() {
		if (bluetoothAdapter == null) {
			return;
		}
		if (!canScan()) {
			return;
		}

		try {
			// Returning here leaves a running discovery untouched and skips the status update
			// below.
			if (bluetoothAdapter.isDiscovering()) {
				return;
			}
			// isGameConnected returns false in this class, so canDiscovery decides. The adapter
			// starts discovery only after the location permission callback reports 1.
			if (!isGameConnected() && canDiscovery()) {
				PermissionsHelper.checkAndRequestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, (result, bundle) -> {
					if (result == 1) {
						bluetoothAdapter.startDiscovery();
					}
				});
			}
		} catch (SecurityException se) {
			CoreApplication.logMsg("BluetoothConnector.startDiscovery() error " + se.getMessage(), true);
		}
		// Reached whether discovery was requested or skipped by the check above; the earlier
		// returns skip it.
		updateStatusInfo();
	}

	/**
	 * Device needs to be paired to be able to create a connection.
	 * Device pairing is initiated by creating of Bond object.
	 */
	private void pairDevice(BluetoothDevice device) {
		// API 19+ calls createBond directly, asking for BLUETOOTH_CONNECT first when needed; older
		// APIs call it through reflection. Every failure is only logged, and pairing finishes
		// asynchronously.
		CoreApplication.logMsg("BluetoothConnector.pairDevice() address " + device.getAddress(), true);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (canConnect()) {
					try {
						device.createBond();
					} catch (SecurityException se) {
						CoreApplication.logMsg("BluetoothConnector.pairDevice() error " + se.getMessage(), true);
					}
				} else {
					// Below API 31 the array stays empty, so nothing extra is requested.
					String[] permission = {};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						permission = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
					}
					PermissionsHelper.checkAndRequestPermissions(permission, (result, bundle) -> {
						if (result == 1) {
							try {
								device.createBond();
							} catch (SecurityException se) {
								CoreApplication.logMsg("BluetoothConnector.pairDevice() error " + se.getMessage(), true);
							}
						}
					});
				}
			} else {
				// createBond() is not public before API 19
				final Method pair = device.getClass().getMethod("createBond");
				pair.invoke(device);
			}
		} catch (Exception e) {
			CoreApplication.logMsg("BluetoothConnector.pairDevice() error " + e.getMessage(), true);
		}
	}

	private RemoteBluetoothDevice createRemote(BluetoothDevice device) {
		// onRemoteDeviceCreated runs before getRemote puts the new device into the map.
		RemoteBluetoothDevice deviceRemote = new RemoteBluetoothDevice(this, device);
		onRemoteDeviceCreated(deviceRemote);
		return deviceRemote;
	}

	public RemoteBluetoothDevice getRemote(BluetoothDevice device) {
		final String address = device.getAddress();
		// Reuses the entry for a known address; otherwise creates one and stores it under the
		// device address.
		RemoteBluetoothDevice deviceRemote = getRemote(address);
		if (deviceRemote == null) {
			deviceRemote = createRemote(device);
			synchronized (remoteDeviceMap) {
				remoteDeviceMap.put(address, deviceRemote);
			}
		}
		return deviceRemote;
	}

	public RemoteBluetoothDevice getRemote(String id) {
		synchronized (remoteDeviceMap) {
			// Returns null for an address that is not in the map.
			return remoteDeviceMap.containsKey(id) ? remoteDeviceMap.get(id) : null;
		}
	}

	/**
	 * discovery can run if activity is visible and
	 * no device is being connected
	 */
	private boolean canDiscovery() {
		return CoreActivity.isActivityVisible() && (deviceToConnect == null || deviceToConnect.getBtState() == BluetoothConnector.NEON_BT_STATE_NONE);
	}

	private boolean canDisconnect() {
		return !GameHelper.isGameRunning();
	}

	/**
	 * bluetooth state ON
	 */
	void bluetoothStateOn() {
		CoreApplication.logMsg("BluetoothConnector.bluetoothStateOn()", true);
		// Order matters: the state is set first, then discoverability and the device list are
		// refreshed, and discovery and the accept threads come after.
		setBluetoothState(NEON_BLUETOOTH_STATE_ENABLED);

		updateIsDiscoverable();

		updateDeviceList();

		// Without BLUETOOTH_SCAN it returns here, so a server starts no accept threads and the
		// status text is not refreshed.
		if (!canScan()) {
			return;
		}

		try {
			// A running discovery is cancelled so startDiscovery can begin a fresh one instead of
			// returning early.
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			startDiscovery();
		} catch (SecurityException se) {
			CoreApplication.logMsg("BluetoothConnector.bluetoothStateOn() error " + se.getMessage(), true);
		}

		if (CoreApplication.instance().isServerApp()) {
			startAcceptThread();
		}
		updateStatusInfo();
	}

	/**
	 * bluetooth state OFF
	 */
	synchronized void bluetoothStateOff() {
		CoreApplication.logMsg("BluetoothConnector.bluetoothStateOff()", true);
		setBluetoothState(NEON_BLUETOOTH_STATE_DISABLED);

		// An adapter that is off neither scans nor is discoverable.
		updateIsDiscoverable(BluetoothAdapter.SCAN_MODE_NONE);

		if (CoreApplication.instance().isServerApp()) {
			stopAcceptThread();
		}

		// Each remote is told DISCONNECTED before its connection is closed.
		disconnectAllDevices();

		updateStatusInfo();
	}

	/**
	 * disable Bluetooth
	 */
	public void bluetoothEmergencyStop() {
		CoreApplication.logMsg("BluetoothConnector.bluetoothEmergencyStop()", true);
		bluetoothStateOff();

		// The local state is already off. The adapter itself, when there is one, is disabled
		// only when BLUETOOTH_CONNECT is granted.
		if (bluetoothAdapter == null || !canConnect()) {
			return;
		}
		try {
			bluetoothAdapter.disable();
		} catch (SecurityException se) {
			CoreApplication.logMsg("BluetoothConnector.bluetoothEmergencyStop() error " + se.getMessage(), true);
		}
	}

	/**
	 * SERVER LISTEN
	 * Start the ACCEPT thread to begin a session in listening (server) mode
	 */
	private synchronized void startAcceptThread() {
		// Starts only the threads not already running, so repeated calls do not create duplicate
		// listeners; true selects the secure variant.
		try {
			if (mSecureAcceptThread == null) {
				mSecureAcceptThread = new BluetoothAcceptThread(this, true);
				mSecureAcceptThread.start();
			}
			if (mInsecureAcceptThread == null) {
				mInsecureAcceptThread = new BluetoothAcceptThread(this, false);
				mInsecureAcceptThread.start();
			}
		} catch (Exception e) {
			CoreApplication.logMsg("BluetoothConnector.startAcceptThread() error " + e.getMessage(), true);
		}
	}

	private synchronized void stopAcceptThread() {
		try {
			if (mSecureAcceptThread != null) {
				// Each thread is cancelled and its field cleared, so a later startAcceptThread
				// creates fresh listeners.
				mSecureAcceptThread.cancel();
				mSecureAcceptThread = null;
			}
			if (mInsecureAcceptThread != null) {
				mInsecureAcceptThread.cancel();
				mInsecureAcceptThread = null;
			}
		} catch (Exception e) {
			CoreApplication.logMsg("BluetoothConnector.stopAcceptThread() error " + e.getMessage(), true);
		}
	}

	//------
	// CLIENT
	//------

	@Override
	public void connectTo(RemoteDevice remoteDevice) {
		RemoteBluetoothDevice remoteBluetoothDevice = (RemoteBluetoothDevice) remoteDevice;
		if (remoteBluetoothDevice == null) {
			return;
		}
		// Resetting the counter gives connectionFailed a fresh retry budget for this attempt.
		remoteBluetoothDevice.resetConnectFailures();
		CoreApplication.logMsg("BluetoothConnector.connectTo() Connect to game at " + remoteBluetoothDevice.getDeviceName(), true);
		if (remoteBluetoothDevice != null) {
			// A paired device gets an insecure client thread at once. An unpaired one is only sent
			// to pairing, and this call opens no connection for it.
			if (remoteBluetoothDevice.paired) {
				startClientThread(remoteBluetoothDevice.getDevice(), false);
			} else {
				pairDevice(remoteBluetoothDevice.getDevice());
			}
		}
	}

	/**
	 * catch getName() error: BluetoothDevice.getName() requires android.permission.BLUETOOTH_CONNECT
	 */
	public static String getDeviceName(BluetoothDevice bluetoothDevice) {
		try {
			// Without BLUETOOTH_CONNECT on API 31+ this throws, and an empty string is returned
			// instead.
			return bluetoothDevice.getName();
		} catch (SecurityException se) {
			CoreApplication.logMsg("BluetoothConnector.getDeviceName() error " + se.getMessage(), true);
			return "";
		}
	}

	private synchronized void startClientThread(BluetoothDevice device, boolean secure) {
		CoreApplication.logMsg(String.format("BluetoothConnector.startClientThread() [%s] to device name %s, addr %s",
				secure ? "secured" : "insecured",
				getDeviceName(device),
				device.getAddress()),
				true);
		// Each call starts a new client thread that this class does not keep a reference to.
		new BluetoothClientThread(this, device, secure).start();
	}

	public synchronized void startConnectionThread(BluetoothSocket socket, String socketType) {
		BluetoothDevice bluetoothDevice = socket.getRemoteDevice();
		CoreApplication.logMsg(String.format("BluetoothConnector.startConnectionThread() Socket Type:%s Device: %s/%s",
				socketType,
				getDeviceName(bluetoothDevice),
				bluetoothDevice.getAddress()),
				true);
		// Fetching the remote before starting the I/O thread ensures the device is in the map.
		// Both roles send an identify message; only a client also requests the game state.
		RemoteBluetoothDevice rbt = getRemote(bluetoothDevice);

		new BluetoothConnectionThread(this, socket, socketType).start();

		if (CoreApplication.instance().isServerApp()) {
			getHandler().txGameIdentify(rbt);
		} else {
			getHandler().txGameIdentify(rbt);
			// change game state
			getHandler().txGameState(rbt, ControlHandler.GameState.REQUEST);
		}
	}


	/**
	 * Handles a failed connection attempt: retries once, then rejects the device.
	 */
	public void connectionFailed(RemoteBluetoothDevice deviceRemote) {
		// Example: connectTo set the count to 0. The first failure makes it 1, so the link is
		// closed, the calling thread sleeps 333 ms and an insecure client thread retries. A second
		// failure makes it 2, above 1, so the device is rejected, closed and a 77 ms busy tone
		// plays.
		deviceRemote.incConnectFailures();
		if (deviceRemote.getConnectFailures() > 1) {
			CoreApplication.logMsg("BluetoothConnector.connectionFailed() with " + deviceRemote.getInfoString(), true);
			deviceRemote.connectionRejected();
			deviceRemote.closeConnection();
			CoreApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 77);
		} else {
			deviceRemote.closeConnection();
			try {
				Thread.sleep(333);
			} catch (InterruptedException e) {
				CoreApplication.logMsg("BluetoothConnector.connectionFailed() sleep() msg=%s" + e.getMessage(), true);
			}
			startClientThread(deviceRemote.getDevice(), false);
		}
	}

	/**
	 * Closes the lost connection and disconnects the player.
	 */
	public void connectionLost(RemoteBluetoothDevice deviceRemote) {
		CoreApplication.logMsg("BluetoothConnector.connectionLost() with " + deviceRemote.getInfoString(), true);
		// The socket is closed before the handler removes the player.
		deviceRemote.closeConnection();

		getHandler().disconnectPlayer(deviceRemote);
	}

	/**
	 * Get Bluetooth name of local Bluetooth adapter.
	 * Falls back to the device model when the name cannot be read.
	 */
	public static String getLocalBluetoothName() {
		// Returns an empty string when there is no adapter, the adapter name normally, and
		// Build.MODEL only when reading the name threw.
		if (bluetoothAdapter == null) {
			return "";
		}
		try {
			return bluetoothAdapter.getName();
		} catch (SecurityException se) {
			CoreApplication.logMsg("BluetoothConnector.getLocalBluetoothName() error " + se.getMessage(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Build.MODEL;
	}

	public void sendMsgToApp(RemoteBluetoothDevice deviceRemote, String message) {
		// Counts the packet, then posts a HANDLER_BT message whose Bundle holds the text under
		// "MSG" and the device id under "BT", so the handler processes it on its own thread.
		deviceRemote.rxPacketCounter++;
		Message msg = getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_BT.getValue());
		Bundle bundle = new Bundle();
		bundle.putString("MSG", message);
		bundle.putString("BT", deviceRemote.getIdString());
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Sends regular message to given remote neon based on connection type
	 */
	@Override
	public void sendRemoteMessage(RemoteDevice remoteDevice, String message) {
		if (remoteDevice == null) {
			return;
		}
		// The timestamp and counter change even when no connection thread exists and nothing is
		// written.
		remoteDevice.updateTxTimestamp();
		remoteDevice.txPacketCounter++;
		// sending message using selected connection type
		BluetoothConnectionThread connectionThread = ((RemoteBluetoothDevice) remoteDevice).getConnectionThread();
		if (connectionThread != null) {
			// The newline marks the end of each message in the stream. getBytes() with no argument
			// uses the platform default charset.
			message += "\n"; // delimiter line feed
			connectionThread.write(message.getBytes());
		}
	}

	//===============================
	// TXT INFO
	//===============================

	public void updateStatusInfo() {
		// may be called from startDiscovery()
		String info = CoreGame.getString((isEnabled() ? R.string.net_enabled : R.string.net_disabled));
		// Without scan permission, scanning is forced off and statusInfo keeps its previous text.
		// Example: enabled, scanning and discoverable builds the enabled, scanning and visible
		// strings joined by ", ".
		if (!canScan()) {
			setScanning(false);
			return;
		}
		try {
			if (scanning) {
				info += ", " + CoreGame.getString(R.string.net_bt_scanning);
			}
			if (discoverable) {
				info += ", " + CoreGame.getString(R.string.net_visible);
			}
		} catch (SecurityException se) {
			CoreApplication.logMsg("BluetoothConnector.updateStatusInfo() error " + se.getMessage(), true);
		}
		statusInfo = info;
	}

	@Override
	public String getStatusInfo() {
		return statusInfo;
	}

	//===============================
	// RemoteBluetoothDevice handling
	//===============================
	// REMOTE DEVICE HANDLING

	/**
	 * this map holds all known remote devices by address
	 */
	public Map<String, RemoteBluetoothDevice> getRemoteDeviceMap() {
		// Returns the live map; a caller that iterates it should lock on the map as this class
		// does.
		return remoteDeviceMap;
	}

	/**
	 * sorted set of remote devices: Neons first, then paired, then named
	 */
	public Set<RemoteBluetoothDevice> getRemoteDevices() {
		// Returns the shared static set itself, which updateDeviceList clears and refills while
		// holding the CoreApplication instance lock.
		return mRemoteDeviceList;
	}

	public void disconnectAllDevices() {
		// The map lock is held while each disconnect message is sent and each connection is
		// closed.
		synchronized (remoteDeviceMap) {
			for (RemoteBluetoothDevice deviceRemote : remoteDeviceMap.values()) {
				// inform remote player about disconnection
				getHandler().txPlayerState(deviceRemote, ControlHandler.PlayerState.DISCONNECTED);
				deviceRemote.closeConnection();
			}
		}
	}

	public void cleanupRemoteDevices() {
		// Disconnects before clearing so every device is notified; the set is then rebuilt and
		// ends up empty.
		disconnectAllDevices();
		synchronized (remoteDeviceMap) {
			remoteDeviceMap.clear();
		}
		updateDeviceList();
	}

	/**
	 * Remove all unpaired devices from a current list
	 */
	void removeUnpaired() {
		// local remove cache
		final Set<String> removeIDs = new HashSet<>();
		// Keys are collected first and removed afterwards, because removing while iterating keySet
		// would throw ConcurrentModificationException. The sorted set is not rebuilt here.
		synchronized (remoteDeviceMap) {
			for (String key : remoteDeviceMap.keySet()) {
				final RemoteBluetoothDevice deviceRemote = remoteDeviceMap.get(key);
				if ((deviceRemote != null) && (!deviceRemote.paired)) {
					removeIDs.add(key);
				}
			}
			for (String bluetoothDevice : removeIDs) {
				remoteDeviceMap.remove(bluetoothDevice);
			}
		}
	}

	/**
	 * this method updates a list of remote devices and never throws an exception
	 */
	void updateDeviceList() {
		try {
			// Does nothing while the adapter is missing or off, so the set keeps its previous
			// contents.
			if (bluetoothAdapter == null) {
				return;
			}
			if (!bluetoothAdapter.isEnabled()) {
				return;
			}
			try {
				// Every bonded device is added to the map if needed and marked paired. A
				// SecurityException skips only this marking step.
				for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
					getRemote(device).paired = true;
				}
			} catch (SecurityException se) {
				CoreApplication.logMsg("BluetoothConnector.updateDeviceList() error " + se.getMessage(), true);
			}
			if (!isDisplayUnpaired()) {
				removeUnpaired();
			}
			// The set is emptied and refilled from the map, so the comparator recomputes the whole
			// order each time.
			synchronized (CoreApplication.instance()) {
				mRemoteDeviceList.clear();
				mRemoteDeviceList.addAll(remoteDeviceMap.values());
			}
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "BluetoothConnector.updateDeviceList() err=%s", e.getMessage()));
		}
	}

	public RemoteDevice getBLERemote(String id) {
		return null;
	}

	boolean isGameConnected() {
		return false;
	}

}
