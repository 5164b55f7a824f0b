/*
 * Accepts TCP connections on a fixed local port while the WifiConnector reports Wi-Fi connected,
 * passing each accepted socket to the connector's startConnectionThread. Each pass of the loop
 * opens a new ServerSocket, accepts a single connection and closes the server socket in the
 * finally block, so the port is bound again on the next pass. A failed bind or accept waits 3000
 * ms before the next pass. cancel() closes the current server socket, which ends a blocked accept.
 */
package network.tcp;

import app.CoreApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import network.WifiConnector;

public class TcpAcceptThread extends Thread {
    private final WifiConnector wifiConnector;
    private ServerSocket serverSocket = null;
    private final int localPort;



    public TcpAcceptThread(WifiConnector wifiConnector, int localPort) {
        this.wifiConnector = wifiConnector;
        this.localPort = localPort;
        String threadName = String.format(Locale.ENGLISH, "TcpAcceptThread() localPort=%d", localPort);
        setName(threadName);
        CoreApplication.logMsg(threadName);
    }

    public void run() {
// create a new listening server socket
        while (wifiConnector.isWifiConnected()) {
            try {
                Socket socket = null;
                try {
                    serverSocket = new ServerSocket(localPort);
                    socket = serverSocket.accept();
                } catch (IOException ignored) {
                    // sleep may throw InterruptedException, which the outer catch logs before it
                    // waits 333 ms.
                    sleep(3000);
                }
                if (socket != null) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpAcceptThread.run() accepted"), true);
                    wifiConnector.startConnectionThread(socket);
                }
            } catch (Exception err) {
                CoreApplication.logMsg("TcpAcceptThread.run() main loop err=%s" + err.getMessage(), true);
                try {
                    sleep(333);
                } catch (InterruptedException ex) {
                    CoreApplication.logMsg("TcpAcceptThread.run() sleep() err=%s" + ex.getMessage(), true);
                }
            } finally {
                // Closing after every pass frees localPort for the ServerSocket created on the
                // next pass.
                if (serverSocket != null && !serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException ex) {
                        CoreApplication.logMsg("TcpAcceptThread.run() close() msg=%s" + ex.getMessage(), true);
                    }
                }
                // Logged after every pass, not only when the thread ends.
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpAcceptThread.run() finished localPort=%d", localPort));
            }
        }
    }


    public void cancel() {
        try {
            if (serverSocket != null)
                serverSocket.close();
            // Nulled only after close() succeeds. A close error is logged and leaves the field
            // set.
            serverSocket = null;
        } catch (IOException err) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpAcceptThread.cancel() localPort=%d err=%s", localPort, err.getMessage()));
        }
    }
}
