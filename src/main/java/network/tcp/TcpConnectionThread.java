/*
 * Runs one TCP link to a RemoteWifiDevice, alternating in a single loop between writing that
 * remote's queued outgoing messages and reading incoming bytes. Received bytes become a Message
 * for the connector's handler, carrying the text, the peer's IPv4 address when known, and a port.
 * The loop stops when running is cleared by setRunning or cancel, when the socket closes, when the
 * peer closes its side, or once more than MAX_ERRORS read or write errors have built up. cancel()
 * unregisters the thread from the connector by remote port and closes the socket.
 */
package network.tcp;

import android.os.Bundle;
import android.os.Message;

import app.CoreApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.Queue;

import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;

public class TcpConnectionThread extends Thread {
    /**
     * Once errorCount goes above 7, that is on the 8th error, the next pass calls cancel().
     */
    private static final int MAX_ERRORS = 7;
    private final RemoteWifiDevice remote;
    private final WifiConnector wifiConnector;
    /**
     * 256 bytes, the most that one read takes.
     */
    private final int BUFFER_LENGTH = 1024 / 4;
    private byte[] rxBuffer = new byte[BUFFER_LENGTH];
    private int localPort;
    private int remotePort;
    /**
     * Subtracted from the thread group's maximum priority in run(); 0 gives the thread that
     * maximum.
     */
    private static final int wifiThreadMinusPriority = 0;   //makes the thread high prior
    private Socket socket;
    /**
     * volatile, so a setRunning or cancel from another thread is seen by the loop.
     */
    private volatile boolean running = true;
    private int errorCount = 0;
    private String ipAddress = null;

    public TcpConnectionThread(WifiConnector wifiConnector, Socket socket, RemoteWifiDevice remote) {
        this.wifiConnector = wifiConnector;
        this.socket = socket;
        this.remote = remote;

        localPort = socket.getLocalPort();
        remotePort = socket.getPort();

        final InetAddress address = socket.getInetAddress();
        // Only IPv4 peers get an address string. For others ipAddress stays null, and no IP entry
        // is put in the bundle.
        if (address instanceof Inet4Address) {
            ipAddress = address.toString().substring(1);
        }

        String threadName = String.format(Locale.ENGLISH, "TcpConnectionThread() localPort=%d remotePort=%d", localPort, remotePort);
        setName(threadName);
        CoreApplication.logMsg(threadName);
    }


    public void setRunning(boolean value) {
        running = value;
    }

    public void run() {
        setPriority(getThreadGroup().getMaxPriority() - wifiThreadMinusPriority);
        try {
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            // A read waits at most 1 ms, so queued messages still go out while the peer is silent,
            // and a peer that closed its side is seen (-1).
            socket.setSoTimeout(1);
            while (running && socket != null && !socket.isClosed()) {
                // cancel() clears running, so the loop ends after this pass.
                if (errorCount > MAX_ERRORS)
                    cancel();
                try {
                    //send queued messages first, then read whatever is available
                    sendMessagesToDevice(outputStream);

                    int availableBytes = inputStream.available();
                    // Reads at most 256 bytes: with 600 available, 256 are read now and the rest on
                    // later passes. With none available it waits for one.
                    int bytes = inputStream.read(rxBuffer, 0, Math.max(1, Math.min(availableBytes, BUFFER_LENGTH)));
                    // bytes is either positive or -1 here, because the requested length is always
                    // at least 1.
                    if (bytes > 0) {
                        sendReceivedDataToHandler(rxBuffer, bytes);
                    } else if (bytes < 0) {
                        cancel();
                    }
                } catch (SocketTimeoutException ex) {
                    // nothing arrived within the timeout
                } catch (IOException ex) {
                    // Timeouts are caught above and do not count as errors.
                    ++errorCount;
                    CoreApplication.logMsg("TcpConnectionThread.run() loop err=" + ex.getMessage());

                }
            }
        } catch (Exception e) {
            CoreApplication.logMsg("TcpConnectionThread.run() error " + e.getMessage());
        } finally {
            // Always runs, so the connector drops this thread, while it is still the one
            // registered for its remote port, even after an exception.
            cancel();
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "WifiConnector.ConnectionThread.run() finished localPort=%d remotePort=%d ", localPort, remotePort));
        }
    }

    private void sendReceivedDataToHandler(byte[] data, int length) {
        // obtainMessage sets the handler as the message's target, so sendToTarget below delivers
        // it there.
        Message message = wifiConnector.getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
        Bundle bundle = new Bundle();
        // Each read becomes one MSG string, so one message from the peer can arrive spread over
        // several handler messages.
        bundle.putString("MSG", new String(data, 0, length));
        if (ipAddress != null)
            bundle.putString("IP", ipAddress);
        // A server app reports the fixed CLIENT_PORT instead of the peer's port.
        if (CoreApplication.instance().isServerApp())
            bundle.putInt("PORT", WifiConnector.CLIENT_PORT);
        else
            bundle.putInt("PORT", remotePort);
        message.setData(bundle);
        message.sendToTarget();
    }

    private void sendMessagesToDevice(OutputStream stream) {
        // Holds the queue's monitor for the whole drain, so other code synchronized on the same
        // queue waits until it is empty.
        synchronized (remote.getMsgQueue()) {
            Queue<String> myQueue = remote.getMsgQueue();
            if (myQueue != null && !myQueue.isEmpty()) {
                String actMsg = null;
                while (!myQueue.isEmpty()) {
                    try {
                        String nextMsg = myQueue.remove();
                        // skip immediate duplicates of the previous message
                        if (actMsg == null || !actMsg.equals(nextMsg)) {
                            actMsg = nextMsg;
                            // getBytes uses the platform default charset, and no delimiter is
                            // added between messages.
                            stream.write(actMsg.getBytes());
                        }
                    } catch (Exception ex) {
                        // The message was already removed, so a failed write is not retried.
                        ++errorCount;
                        CoreApplication.logMsg("TcpConnectionThread.sendMessagesFromDevice() stream.write err=" + ex.getMessage());
                    }
                }
            }
        }
    }

    public void cancel() {
        try {
            running = false;
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpConnectionThread.cancel() localPort=%d remotePort=%d", localPort, remotePort));
            wifiConnector.removeConnectionThread(remotePort, this);
            // The socket is closed and nulled only while it is connected and open. A later
            // cancel(), such as the one from finally, then skips this step.
            if (socket != null && socket.isConnected() && !socket.isClosed()) {
                socket.close();
                socket = null;
            }
        } catch (IOException err) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpConnectionThread.cancel() localPort=%d err=%s", localPort, err.getMessage()));
        }
    }
}
