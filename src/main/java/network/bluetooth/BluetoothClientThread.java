/*
 * Makes one outgoing RFCOMM connection to a given device and, on success, hands the socket to the
 * connector's startConnectionThread. The constructor stops discovery, creates the secure or
 * insecure socket and registers it with the connector's RemoteBluetoothDevice, which marks that
 * remote as connecting. run() then connects. If connect throws IOException, run() closes that
 * socket and tries a second one, made by calling the device's createRfcommSocket method on channel
 * 1 through reflection. Each handled failure ends with connectionFailed for the remote.
 */
package network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import network.BluetoothConnector;

public class BluetoothClientThread extends Thread {

    private final BluetoothDevice mDevice;
    private final String mSocketType;
    private final BluetoothConnector mBluetooth;
    /**
     * Replaced in run() by the fallback socket. It is null when the constructor could not create a
     * socket.
     */
    private BluetoothSocket mSocket;
    private BluetoothAdapter mAdapter;
    private final RemoteBluetoothDevice remoteDevice;

    public BluetoothClientThread(BluetoothConnector controller, BluetoothDevice device, boolean secure) {
        mBluetooth = controller;
        mDevice = device;
        mSocketType = secure ? "Secure" : "Insecure";
        String threadName = "BluetoothClientThread" + mSocketType;
        setName(threadName);
        CoreApplication.logMsg(threadName);

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            mAdapter.cancelDiscovery();     // stop any running discovery before connecting
        } catch (SecurityException ex) {
            CoreApplication.logMsg("BluetoothClientThread().run failed msg=" + ex.getMessage(), true);
        }
// Get a BluetoothSocket for a connection with the given BluetoothDevice
        BluetoothSocket tmp = null;
        // A SecurityException or IOException here leaves tmp null, which run() turns into
        // connectionFailed.
        try {
            if (secure)
                tmp = device.createRfcommSocketToServiceRecord(BluetoothConnector.NEON_BT_UUID_SECURE);
            else
                tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnector.NEON_BT_UUID_INSECURE);
        } catch (SecurityException ex) {
            CoreApplication.logMsg("BluetoothClientThread() failed msg=" + ex.getMessage(), true);
        } catch (IOException ignored) {
        }

        mSocket = tmp;
        remoteDevice = mBluetooth.getRemote(device);
        // This marks the remote as connecting even when mSocket is null, so the state changes
        // before run() starts.
        remoteDevice.setConnectionSocket(mSocket);

    }

    public void run() {
// try to connect to the BluetoothSocket
// already cancelDiscovery() in constructor
        // No socket could be made: that counts as a failed connect.
        if (mSocket == null) {
            mBluetooth.connectionFailed(remoteDevice);
            return;
        }
        try {
            // Blocks until the link is up or the attempt fails.
            mSocket.connect();
        } catch (SecurityException ex) {
            CoreApplication.logMsg("BluetoothClientThread().run SecurityException=" + ex.getMessage(), true);
            mBluetooth.connectionFailed(remoteDevice);
            return;
        } catch (IOException connectException) {
            // fall back to the hidden createRfcommSocket method on channel 1
            CoreApplication.logMsg(String.format("BluetoothClientThread().run -> fallback, IOException=%s", connectException.getMessage()), true);
            try {
                // The failed first socket is closed before a second one is made for the same
                // device.
                mSocket.close();
            } catch (IOException closeException) {
                CoreApplication.logMsg(String.format("BluetoothClientThread().run error closing socket, IOException=%s", closeException.getMessage()), true);
                // unable to close() socket during connection failure
            }
// Fallback
            try {
                // Looks up a public createRfcommSocket(int) on the device's runtime class; if no
                // such method exists, NoSuchMethodException is caught below.
                Class<?> clazz = mDevice.getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[]{1};
                // invoke returns Object, which is cast to BluetoothSocket. An exception thrown
                // inside the method arrives wrapped in InvocationTargetException.
                mSocket = (BluetoothSocket) m.invoke(mDevice, params);
                // A null result skips the connect and falls through to connectionFailed below.
                if (mSocket != null) {
                    // Held by the remote while it connects, so closing the connection closes it.
                    remoteDevice.setConnectionSocket(mSocket);
                    // A failure here throws IOException, which is caught below and followed by
                    // connectionFailed.
                    mSocket.connect();
                    // Connected on channel 1: go on as with a first-try socket.
                    mBluetooth.startConnectionThread(mSocket, mSocketType);
                    return;
                }
            } catch (SecurityException ex) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed msg=" + ex.getMessage(), true);
            } catch (IOException e2) {
                CoreApplication.logMsg(String.format("fallback: unable to startClientThread() %s socket, msg=%s", mSocketType, e2.getMessage()), true);
            } catch (InvocationTargetException e) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed InvocationTargetException=" + e.getMessage(), true);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed IllegalAccessException=" + e.getMessage(), true);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed NoSuchMethodException=" + e.getMessage(), true);
                e.printStackTrace();
            }

            // Reached when the first connect threw IOException and the fallback did not connect.
            mBluetooth.connectionFailed(remoteDevice);
            return;
        }
// Start the connected thread
        mBluetooth.startConnectionThread(mSocket, mSocketType);
    }
}
