package network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import game.RemoteDevice;

import java.io.IOException;

import network.BluetoothConnector;
import network.Connector;

/**
 * Tracks one Bluetooth peer: its socket, its connection thread and its state. The MAC address
 * serves as its id.
 */
public class RemoteBluetoothDevice extends RemoteDevice {

    public boolean paired = true;
    private int connectFailures = 0;
    private final BluetoothDevice device;
    private final String address;
    // none, connecting or connected
    private volatile int btState = BluetoothConnector.NEON_BT_STATE_NONE;
    private BluetoothSocket btSocket = null;
    BluetoothConnectionThread connectionThread = null;

    public RemoteBluetoothDevice(Connector connector, BluetoothDevice device) {
        super(connector);
        this.device = device;
        address = device.getAddress();
        if (device != null)
            setDeviceName(BluetoothConnector.getDeviceName(device));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getConnectFailures() {
        return connectFailures;
    }

    public void resetConnectFailures() {
        connectFailures = 0;
    }

    public void incConnectFailures() {
        ++connectFailures;
    }

    public int getBtState() {
        return btState;
    }

    private void setBtState(int btState) {
        this.btState = btState;
    }

    /**
     * Called with the outgoing socket, which marks the peer as connecting.
     */
    void setConnectionSocket(BluetoothSocket btSocket) {
        this.btSocket = btSocket;
        btState = BluetoothConnector.NEON_BT_STATE_CONNECTING;
    }

    public BluetoothConnectionThread getConnectionThread() {
        return connectionThread;
    }

    /**
     * The previous thread is cancelled first, which closes its socket. The peer is then marked
     * as connected.
     */
    void setConnectionThread(BluetoothConnectionThread connectionThread) {
        if (this.connectionThread != null)
            this.connectionThread.cancel();
        this.connectionThread = connectionThread;
        btState = BluetoothConnector.NEON_BT_STATE_CONNECTED;
    }

    @Override
    public boolean isDead() {
        // A Bluetooth remote is never reported dead.
        return false;
    }

    @Override
    public void closeConnection() {
        // The thread is cancelled first so its socket closes. The client socket is closed too,
        // which also aborts a connect in progress. State none then ends the read loop.
        if (connectionThread != null) {
            connectionThread.cancel();
            connectionThread = null;
        }
        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (IOException ignored) {
            }
            btSocket = null;
        }
        setBtState(BluetoothConnector.NEON_BT_STATE_NONE);
    }

    @Override
    public boolean canConnect() {
        return ((BluetoothConnector) getConnector()).isEnabled();
    }

    @Override
    public void sendMessage(String message) {
        getConnector().sendRemoteMessage(this, message);
    }

    @Override
    public boolean isAlive() {
        // Only a connected peer counts; a connecting one is not alive.
        if (btState == BluetoothConnector.NEON_BT_STATE_CONNECTED)
            return true;

        return false;
    }

    @Override
    public String getIdString() {
        return address;
    }

    @Override
    public String getInfoString() {
        // Falls back to the MAC address when no name is known.
        if (getDeviceName() != null)
            return getDeviceName();
        else
            return getIdString();
    }
}
