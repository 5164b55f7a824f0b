package network.tcp;

import app.CoreApplication;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

import network.RemoteWifiDevice;
import network.WifiConnector;

/**
 * Opens a TCP connection to a game found over Wi-Fi and hands the socket to the connector, which
 * runs it in a TcpConnectionThread.
 */
public class TcpClientThread extends Thread {
    private final WifiConnector wifiConnector;
    private final RemoteWifiDevice device;

    public TcpClientThread(WifiConnector wifiConnector, RemoteWifiDevice device) {
        this.wifiConnector = wifiConnector;
        this.device = device;
        String threadName = String.format(Locale.ENGLISH, "TcpClientThread() remote=%s", device.getIdString());
        setName(threadName);
        CoreApplication.logMsg(threadName);
    }

    public void run() {
        try {
            Socket socket = new Socket(device.inetAddress, device.getPort());
            wifiConnector.startConnectionThread(socket);
        } catch (IOException err) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpClientThread.run() remote=%s err=%s", device.getIdString(), err.getMessage()), true);
        }
    }
}
