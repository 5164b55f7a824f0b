/*
 * Listens for incoming RFCOMM connections on the secure or insecure service record for as long as
 * the connector reports Bluetooth enabled. Each pass of the outer loop opens a server socket, and
 * a failed listen waits 3333 ms before the next pass. The inner loop hands each accepted socket to
 * the connector's startConnectionThread. An accept error closes the server socket through
 * cancel(), which sends control back to the outer loop to listen again. A cancel() from another
 * thread ends a blocking accept the same way.
 */
package network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;

import network.BluetoothConnector;

public class BluetoothAcceptThread extends Thread {
    private BluetoothConnector mBluetooth;
    private final BluetoothAdapter mAdapter;
    /**
     * Set on each pass of run() and cleared by cancel(); while it is null the inner accept loop
     * does not run.
     */
    private BluetoothServerSocket serverSocket = null;
    private final boolean secure;
    private final String mSocketType;

    public BluetoothAcceptThread(BluetoothConnector controller, boolean secure) {
        mBluetooth = controller;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        this.secure = secure;
        // Passed with each accepted socket to startConnectionThread and used in the thread name.
        this.mSocketType = secure ? "Secure" : "Insecure";
        String threadName = "BluetoothAcceptThread() " + mSocketType;
        setName(threadName);
        CoreApplication.logMsg(threadName);
    }

    public void run() {
        // Counts IOException listen failures across the whole run; a successful listen does not
        // reset it.
        int versuch = 0;
// create a new listening server socket while Bluetooth is enabled
        while (mBluetooth.getBluetoothState() == BluetoothConnector.NEON_BLUETOOTH_STATE_ENABLED) {
            try {
                if (secure)
                    serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(BluetoothConnector.NEON_BT_NAME_SECURE, BluetoothConnector.NEON_BT_UUID_SECURE);
                else
                    serverSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(BluetoothConnector.NEON_BT_NAME_INSECURE, BluetoothConnector.NEON_BT_UUID_INSECURE);
            } catch (SecurityException ex) {
                CoreApplication.logMsg("BluetoothAcceptThread() listen failed msg=" + ex.getMessage(), true);
                // waits as after a failed listen, instead of retrying at once
                try {
                    sleep(3333);
                } catch (InterruptedException ignored) {
                }
            } catch (IOException e) {
                ++versuch;
                // Failures 1 to 19 wait 3333 ms and retry. The 20th calls bluetoothEmergencyStop()
                // without waiting and starts the count over at 0.
                if (versuch != 20) {
                    try {
                        sleep(3333);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    mBluetooth.bluetoothEmergencyStop();
                    versuch = 0;
                }
            }

// accept new connections while still listening
            while (serverSocket != null && mBluetooth.getBluetoothState() == BluetoothConnector.NEON_BLUETOOTH_STATE_ENABLED) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects or the server socket is closed.
                    socket = serverSocket.accept();
                    if (socket != null) {
                        mBluetooth.startConnectionThread(socket, mSocketType);
                    }
                } catch (IOException e) {
                    // Closing and nulling the server socket before the break makes the outer loop
                    // create a fresh one if Bluetooth is still enabled.
                    cancel();
                    break;
                }
            }
        }
    }

    /**
     * Closing the listening socket makes a blocked accept() in run() throw. The field is nulled
     * only when close() succeeds.
     */
    public void cancel() {
        try {
            if (serverSocket != null)
                serverSocket.close();
            serverSocket = null;
        } catch (IOException ignored) {
        }
    }
}
