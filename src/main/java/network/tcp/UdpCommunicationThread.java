/*
 * Runs a background loop that binds one UDP socket to a local port. On each pass it drains the
 * pending text queues of known remote devices and of broadcast targets into datagrams, then waits
 * up to 123 ms for an incoming datagram. Received text is posted to the connector's handler in a
 * Bundle, together with the sender's IPv4 address and port. The loop ends once setRunning(false)
 * is seen, and the socket is then closed.
 */
package network.tcp;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;

import app.CoreApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.Queue;

import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;

public class UdpCommunicationThread extends Thread {
    private final WifiConnector wifiConnector;

    private DatagramSocket socket;
    /**
     * Caps both directions. Incoming datagrams longer than 256 bytes are truncated by receive, and
     * outgoing strings are cut to their first 256 bytes.
     */
    private final int BUFFER_LENGTH = 256;
    private byte[] rxBuffer = new byte[BUFFER_LENGTH];

    private byte[] txBuffer = new byte[BUFFER_LENGTH];
    /**
     * Volatile so that a call to setRunning from another thread is seen by the loop. A stop takes
     * effect after the current pass, roughly one receive timeout later at most.
     */
    private volatile boolean running = true;

    private int localPort;
    private DatagramPacket txPacket;
    private DatagramPacket rxPacket;

    public UdpCommunicationThread(WifiConnector wifiConnector, int localPort) {
        this.wifiConnector = wifiConnector;
        this.localPort = localPort;
        String msg = String.format(Locale.ENGLISH,
                "UdpCommunicationThread() localPort=%d",
                localPort);
        setName(msg);
        CoreApplication.logMsg(msg);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        String errorStr = "";
        try {
            try {
                // Created unbound so that address reuse and broadcast can be set before the
                // explicit bind below.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);

                errorStr = "new DatagramSocket() ";

                rxPacket = new DatagramPacket(rxBuffer, rxBuffer.length);
                txPacket = new DatagramPacket(txBuffer, txBuffer.length);

                // The short timeout keeps receive from blocking indefinitely, so outgoing queues
                // are still polled about every 123 ms when nothing arrives.
                final int timeoutMs = 123;
                socket.setSoTimeout(timeoutMs);
                socket.bind(new InetSocketAddress(localPort));
            } catch (IOException e) {
                errorStr += "IOException " + e.toString() + "\n";
                CoreApplication.logMsg("UdpCommunicationThread.run() init error " + errorStr);
            }

            while (running) {
                try {
                    // send data from all device queues
                    sendUdpMessages();
                    sendBroadcastMessages();

                    // A receive shrinks the packet length to the size of the datagram just read.
                    // Resetting it restores full capacity, otherwise a later, longer datagram
                    // would be cut to the earlier length.
                    rxPacket.setLength(rxBuffer.length);
                    String msg = null;
                    try {
                        socket.receive(rxPacket);
                        msg = stringFromPacket(rxPacket);
                    } catch (SocketTimeoutException e) {
                        // times out without receiving anything -> no error
                    }
                    if (msg != null && !msg.isEmpty()) {
                        sendReceivedDataToHandler(rxPacket, msg);
                    }

                } catch (IOException e) {
                    CoreApplication.logMsg("UdpCommunicationThread.run() loop error " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Any exception other than an IOException inside the loop lands here and ends the
            // thread, whereas IOExceptions are logged and the loop continues.
            CoreApplication.logMsg("UdpCommunicationThread.run() error " + e.getMessage());
        } finally {
            // Runs on every exit path, so the bound port is released when the thread finishes.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "UdpCommunicationThread.run() finished localPort=%d",
                    localPort));
        }
    }

    private String stringFromPacket(DatagramPacket buffer) {
        // Decodes only the received length of the buffer, using the platform default charset.
        return new String(buffer.getData(), 0, buffer.getLength());
    }

    private void stringToPacket(String str, DatagramPacket buffer) {
        // For example, a 300-byte string fills the whole 256-byte buffer, the packet length is set
        // to 256, and the overflow is logged.
        byte[] data = str.getBytes();
        int len = data.length;
        if (len > BUFFER_LENGTH)
            len = BUFFER_LENGTH;
        System.arraycopy(data, 0, buffer.getData(), 0, len);
        buffer.setLength(len);
        if (data.length > BUFFER_LENGTH)
            CoreApplication.logMsg("UdpCommunicationThread.sendMessagesFromDevice() msg length > txPacket buffer length");
    }

    private void sendReceivedDataToHandler(final DatagramPacket packet, final String msg) {
        try {
            Message m = wifiConnector.getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
            Bundle b = new Bundle();
            b.putString("MSG", msg);
            InetAddress inetAddress = packet.getAddress();
            // Senders that are not IPv4 get no "IP" entry, so the handler must treat that key as
            // optional.
            if (inetAddress instanceof Inet4Address)
                b.putString("IP", inetAddress.toString().substring(1));

            b.putInt("PORT", packet.getPort());
            m.setData(b);
            m.sendToTarget();
        } catch (Exception e) {
            CoreApplication.logMsg("UdpCommunicationThread.sendReceivedDataToHandler() error " + e.getMessage());
        }
    }

    private void sendMessagesToDevice(final RemoteWifiDevice device)
    {
        // Locks the queue so that producers synchronizing on the same object cannot add messages
        // while it is being drained.
        synchronized(device.getMsgQueue()) {
            Queue<String> messageQueue = device.getMsgQueue();
            Inet4Address inetAddress = device.inetAddress;

            if (messageQueue == null || inetAddress == null)
                return;

            if (!messageQueue.isEmpty()) {
                String lastMsg = null;
                txPacket.setAddress(inetAddress);
                txPacket.setPort(device.getPort());
                // Drains the queue completely and drops only consecutive repeats, so the sequence
                // A, A, B, A is sent as A, B, A. A failure on one message is logged, and draining
                // continues with the next.
                while (!messageQueue.isEmpty()) {
                    try {
                        String messageStr = messageQueue.remove();

                        if (lastMsg != null && lastMsg.equals(messageStr))
                            continue;

                        lastMsg = messageStr;
                        stringToPacket(messageStr, txPacket);
                        socket.send(txPacket);
                    } catch (Exception e) {
                        CoreApplication.logMsg("UdpCommunicationThread.sendMessagesToDevice()"
                                + " stream.write err=" + e.getMessage());
                    }
                }
            }
        }
    }

    private void sendUdpMessages() {
        // Holds the device map's lock for the whole iteration, so the map cannot change under the
        // loop for code that also locks it.
        synchronized (wifiConnector.getRemoteDevices()) {
            for (RemoteWifiDevice device: wifiConnector.getRemoteDevices().values()) {
                if (device == null)
                    continue;

                if (wifiConnector.connectionThreadExistsForPort(device.getPort())) {
                    // The queues of these devices are left untouched here for the connection
                    // thread to drain.
                    continue;   // udp msg is sent via tcp
                }

                sendMessagesToDevice(device);
            }
        }
    }

    private void sendBroadcastMessages() {
        // Every broadcast entry is drained through the same per-device path, using that entry's
        // stored address and port.
        synchronized (wifiConnector.getBroadcastDevices()) {
            SparseArray<RemoteWifiDevice> broadcastDevices = wifiConnector.getBroadcastDevices();
            for (int i = 0; i < broadcastDevices.size(); i++) {
                sendMessagesToDevice(broadcastDevices.valueAt(i));
            }
        }
    }
}
