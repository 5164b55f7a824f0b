/*
 * Turns Android Bluetooth system broadcasts into calls on a BluetoothConnector. It handles adapter
 * on/off, discovery start and finish, scan-mode and connection-state changes, found devices and
 * bond changes. The connector is fetched from CoreApplication when the receiver is constructed and
 * can be swapped with the setter. Each action is tested by its own if-block rather than an
 * else-chain. After the matching block, if any, updateStatusInfo runs for every broadcast
 * received.
 */
package network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.CoreApplication;

import network.bluetooth.RemoteBluetoothDevice;

public class BluetoothReceiver extends BroadcastReceiver
{
	/**
	 * Every branch and the final status update call this without a null check, so it must be set
	 * before the first broadcast arrives.
	 */
	private BluetoothConnector bluetoothConnector;

	public BluetoothReceiver()
	{
		bluetoothConnector = CoreApplication.getBluetoothConnector();
	}

	public void setBluetoothConnector(BluetoothConnector bluetoothConnector)
	{
		this.bluetoothConnector = bluetoothConnector;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		BluetoothDevice device;

		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
		{
			// When the extra is missing, the ERROR default matches no case below, so only the
			// final status update runs.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

			switch(state)
			{
				case BluetoothAdapter.STATE_OFF:
					CoreApplication.logMsg("BluetoothAdapter.STATE_OFF", true);
					bluetoothConnector.bluetoothStateOff();
					break;

				// The transitional states are only logged; the connector is notified once the
				// adapter has fully reached OFF or ON.
				case BluetoothAdapter.STATE_TURNING_OFF:
					CoreApplication.logMsg("BluetoothAdapter.STATE_TURNING_OFF", true);
					break;

				case BluetoothAdapter.STATE_ON:
					CoreApplication.logMsg("BluetoothAdapter.STATE_ON", true);
					bluetoothConnector.bluetoothStateOn();
					break;

				case BluetoothAdapter.STATE_TURNING_ON:
					CoreApplication.logMsg("BluetoothAdapter.STATE_TURNING_ON", true);
					break;
			}

		}

		if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
		{
			CoreApplication.logMsg("BluetoothAdapter.ACTION_DISCOVERY_STARTED");
			bluetoothConnector.setScanning(true);
		}

		if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
		{
			CoreApplication.logMsg("BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
			bluetoothConnector.setScanning(false);
		}

		if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED))
		{
			// A missing extra yields 0, which is passed to the connector unchanged.
			int m = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);
			bluetoothConnector.updateIsDiscoverable(m);
			CoreApplication.logMsg("BluetoothAdapter.ACTION_SCAN_MODE_CHANGED "+m,true);
		}

		if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
		{
			int m = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
			// m is a connection state, not a scan mode: the scan mode is read from the adapter.
			bluetoothConnector.updateIsDiscoverable(-2);
			CoreApplication.logMsg("BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED "+m, true);
		}

		if (action.equals(BluetoothDevice.ACTION_FOUND))
		{
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// The try only guards the name lookup and logging, so a failure there is logged and
			// the device is still registered below.
			try
			{
				if (BluetoothConnector.getDeviceName(device)!=null)
				{
					// Logs only addresses not yet in the remote map, so repeated discovery results
					// for the same device are not logged again.
					if (!bluetoothConnector.getRemoteDeviceMap().containsKey(device.getAddress()))
					{
						CoreApplication.logMsg("BluetoothDevice.ACTION_FOUND " + device.getAddress() + " " + BluetoothConnector.getDeviceName(device), true);
					}
				}
			}
			catch(Exception ex)
			{
				CoreApplication.logMsg("BluetoothDevice.ACTION_FOUND " + ex.getClass().getName() + "=" + ex.getMessage(), true);
			}

			// Every discovered device is flagged unpaired and the list refreshed, whether or not
			// the name lookup above succeeded.
			bluetoothConnector.getRemote(device).paired = false;
			bluetoothConnector.updateDeviceList();
		}

		if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
		{
			CoreApplication.logMsg("BluetoothDevice.ACTION_BOND_STATE_CHANGED extra=" + intent.getIntExtra(BluetoothDevice.ACTION_BOND_STATE_CHANGED, Integer.MIN_VALUE));

			// The -1 default, like BOND_BONDING, matches neither branch, so only the status update
			// runs.
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (state == BluetoothDevice.BOND_BONDED)
			{
				RemoteBluetoothDevice remote = bluetoothConnector.getRemote(device);
				CoreApplication.logMsg("BluetoothDevice.ACTION_BOND_STATE_CHANGED paired " + (remote!=null ? remote.getInfoString() : ""), true);

				// NOTE: remote can be null here
				bluetoothConnector.updateDeviceList();

				if (remote != null)
				{
					// A record still unpaired at this point, such as one flagged by ACTION_FOUND,
					// is logged before it is marked paired.
					if (remote.paired == false)
					{
						CoreApplication.logMsg("paired==false after BOND_STATE_CHANGED", true);
					}

					remote.paired = true;
				}
			}
			else
			if (state == BluetoothDevice.BOND_NONE)
			{
				RemoteBluetoothDevice remote = bluetoothConnector.getRemote(device);

				CoreApplication.logMsg("BluetoothDevice.ACTION_BOND_STATE_CHANGED unpaired " + (remote!=null ? remote.getInfoString() : ""), true);

				if (remote != null)
				{
					remote.paired = false;

					try
					{
						// Drops the record keyed by its id string; a failure is only logged, so
						// the device list is still refreshed.
						bluetoothConnector.getRemoteDeviceMap().remove(remote.getIdString());
					}
					catch(Exception ex)
					{
						CoreApplication.logMsg("BluetoothDevice.BOND_NONE " + ex.getClass().getName() + "=" + ex.getMessage(), true);
					}
				}

				bluetoothConnector.updateDeviceList();
			}

		}

		if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST))
		{
			CoreApplication.logMsg("BluetoothDevice.ACTION_PAIRING_REQUEST", true);
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		}

		// Runs after every action, including ones none of the blocks above handle.
		bluetoothConnector.updateStatusInfo();

	}
}
