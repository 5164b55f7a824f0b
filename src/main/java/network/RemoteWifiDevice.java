/*
 * Represents a peer reached over Wi-Fi by IPv4 address and port, built on RemoteDevice and its
 * connector. Messages go back through the connector, connecting requires the WifiConnector to be
 * connected and the device alive, and the address text serves as the "ip:port" id and as the
 * fallback label.
 */
package network;

import game.RemoteDevice;

import java.net.Inet4Address;
import java.util.Locale;

public class RemoteWifiDevice extends RemoteDevice {

    private String ipAddress = null;
    private boolean broadcast = false;
    public Inet4Address inetAddress;

    public RemoteWifiDevice(Connector connector, Inet4Address inetAddress, int port) {
        super(connector);
        this.inetAddress = inetAddress;
        ipAddress = inetAddress != null ? inetAddress.toString().substring(1) : null; // odstranění úvodního '/'
        this.setPort(port);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    boolean isBroadcast() {
        return broadcast;
    }

    void setBroadcast(boolean b) {
        broadcast = b;
    }

    @Override
    public void sendMessage(String message) {
        getConnector().sendRemoteMessage(this, message);
    }

    @Override
    public boolean canConnect() {
        // The cast requires the connector to be a WifiConnector.
        return ((WifiConnector) getConnector()).isConnected() && isAlive();
    }

    @Override
    public String getIdString() {
        return String.format(Locale.ENGLISH, "%s:%d", ipAddress, getPort());
    }

    @Override
    public String getInfoString() {
        String info = getDeviceModel();
        // Adds the name only when it differs from the model, e.g. "Pixel (Kitchen)"; a null or
        // empty model falls back to the IP address.
        if (info != null && getDeviceName() != null && !getDeviceName().isEmpty() && !getDeviceName().equals(getDeviceModel()))
            info += " (" + getDeviceName() + ")";
        if (info == null || info.isEmpty()) info = ipAddress;
        return info;
    }
}
