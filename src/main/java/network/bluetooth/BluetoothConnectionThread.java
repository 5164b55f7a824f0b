/*
 * Reads from one connected Bluetooth socket and forwards each chunk as text to the connector's
 * sendMsgToApp; write() sends outgoing bytes on the same socket. The constructor registers the
 * thread with the RemoteBluetoothDevice of the socket's peer, and that registration sets the
 * connected state that run() loops on. The loop ends when the remote is no longer marked
 * connected, or when a read fails after a newer thread has replaced this one. cancel() closes the
 * socket, which makes a blocked read throw.
 */
package network.bluetooth;

import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import network.BluetoothConnector;

public class BluetoothConnectionThread extends Thread {
    private final BluetoothSocket mSocket;
    private final InputStream mInStream;
    private final OutputStream mOutStream;
    private final String mSocketType;
    private final BluetoothConnector mBluetooth;
    private final RemoteBluetoothDevice remoteDevice;

    public BluetoothSocket getSocket() {
        return mSocket;
    }

    public BluetoothConnectionThread(BluetoothConnector controller, BluetoothSocket socket, String socketType) {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mSocket = socket;
        mSocketType = socketType;
        mBluetooth = controller;
        // This is the remote whose state run() polls and to which incoming text is attributed.
        remoteDevice = mBluetooth.getRemote(socket.getRemoteDevice());
        // Registering cancels any earlier connection thread of this remote and sets its state to
        // connected, which keeps run() looping.
        remoteDevice.setConnectionThread(this);

        CoreApplication.logMsg("BluetoothConnectionThread()", true);
        String threadName = "BluetoothConnectionThread" + mSocketType;
        setName(threadName);
        CoreApplication.logMsg(threadName);

//Obtain the BluetoothSocket input and output streams
        try {
            // If either call throws, the stream not yet obtained stays null.
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            CoreApplication.logMsg("BluetoothConnectionThread() getInputStream()/getOutputStream() "
                    + e.getMessage(), true);
        }
        mInStream = tmpIn;
        mOutStream = tmpOut;
    }

    public void run() {
        // Each read takes at most 1024 bytes and turns them into one String with the platform
        // default charset. Longer input therefore reaches sendMsgToApp over several calls.
        byte[] buffer = new byte[1024];
        int bytes;
        CoreApplication.logMsg("BluetoothConnectionThread.run()", true);
// Keep listening to the InputStream while connected
        while (remoteDevice.getBtState() == BluetoothConnector.NEON_BT_STATE_CONNECTED) {
            try {
                bytes = mInStream.read(buffer);
                String incomingMessage = new String(buffer, 0, bytes);
                mBluetooth.sendMsgToApp(remoteDevice, incomingMessage);
            } catch (IOException e) {
                // A thread replaced by a newer link of the remote just ends, leaving that link be.
                if (remoteDevice.getConnectionThread() != null && remoteDevice.getConnectionThread() != this) {
                    break;
                }
                CoreApplication.logMsg(String.format("BluetoothConnectionThread.run() disconnected %s",
                        e.getMessage()), true);
                // After this the loop test runs again, so the loop goes on only while the remote
                // is still marked connected.
                mBluetooth.connectionLost(remoteDevice);
            }
        }
    }

    public void write(byte[] buffer) {
        try {
            // Write errors are dropped without logging and without changing the remote's state.
            mOutStream.write(buffer);
        } catch (IOException ignored) {
        }
    }

    /**
     * Called from setConnectionThread when a newer thread replaces this one, and from
     * closeConnection.
     */
    public void cancel() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
