/*
 * Tracks the device's Wi-Fi state and runs the game's LAN networking on top of it: a TCP accept
 * thread (server apps only), a UDP broadcast thread, and one TCP connection thread per socket
 * port. WifiReceiver pushes state changes into setWifiState, which starts the threads on entering
 * CONNECTED and tears them down on entering DISABLED. Remote peers are kept in two static
 * collections shared by every instance: a map keyed "ip:port" and broadcast devices keyed by
 * listening port. Outgoing messages are only accepted while a matching connection thread or the
 * broadcast thread exists. Iterate must be called repeatedly to renew the multicast lock every 30
 * s.
 */
package network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import app.CoreActivity;
import app.CoreApplication;

import cz.broukpytlik.core.R;

import game.CoreGame;
import game.RemoteDevice;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import network.tcp.TcpAcceptThread;
import network.tcp.TcpClientThread;
import network.tcp.TcpConnectionThread;
import network.tcp.UdpCommunicationThread;

public class WifiConnector extends Connector {

    public static final int BERLIN_SERVER_PORT = 1701;
    public static final int SEATTLE_SERVER_PORT = 1667;
    public static final int NEON_SERVER_PORT = 1666;
    /**
     * Destination port of the broadcast device, and the port under which a server app files every
     * connected client in the device map, whatever the client's real source port.
     */
    public static final int CLIENT_PORT = 1777;

    public static int MAX_BROADCAST_TIMESTAMP = 30000;
    public static int MAX_PING_TIMESTAMP = 60000;
    public static int MIN_CONTROLLER_TX_INTERVAL = 177;
    // Wifi States
    static final int NEON_WIFI_STATE_ENABLED = 1;   // zapnuta (odpojena)
    static final int NEON_WIFI_STATE_DISABLED = 2;  // vypnuta
    static final int NEON_WIFI_STATE_CONNECTED = 3; // zapnuta (pripojena)

    private TcpAcceptThread acceptThread = null;                     // vlakno, ktere ceka na prichozi spojeni
    private UdpCommunicationThread broadcastThread = null;               // vysila a prijima broadcast pakety

    /**
     * Keyed by the socket's remote port; a new connection on a port already in use cancels and
     * replaces the earlier thread.
     */
    private final SparseArray<TcpConnectionThread> connectionThreads = new SparseArray<>();

    // Aktivni zarizeni jsou v MAPe indexovana dle IP + port adresy
    private final static Map<String, RemoteWifiDevice> remoteDeviceMap = new HashMap<>();
    // Broadcast zarizeni jsou organizovana v poli dle portu
    private final static SparseArray<RemoteWifiDevice> broadcastDevices = new SparseArray<>();

    /**
     * Null when the system has no Wi-Fi service; adapterExists reports exactly this, and methods
     * that use it either check it or require it.
     */
    private WifiManager wifiManager;
    private final WifiReceiver receiver = new WifiReceiver();

    private IntentFilter intentFilter;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Makes registerReceiver and unregisterReceiver idempotent, since unregistering a receiver
     * twice with Android throws.
     */
    private boolean receiverRegistered = false;

    private boolean enabled = false;
    /**
     * Starts DISABLED, so the first broadcast reporting a joined network is a real transition and
     * starts the threads.
     */
    private int wifiState = NEON_WIFI_STATE_DISABLED;

    private final int MULTICAST_LOCK_INTERVAL = 30000; // interval obnovy multicastRefreshTime (ms)
    /**
     * Zero makes the first Iterate call renew the lock at once.
     */
    private long multicastRefreshTime = 0;

    /**
     * wifiManager must be fetched before adapterEnabled, and the receiver must point at this
     * instance before initWifi registers it, or early broadcasts would update another connector.
     */
    public WifiConnector(ControlHandler handler) {
        super(handler);
        wifiManager = (WifiManager) CoreApplication.instance().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null)
            enabled = adapterEnabled();
        else
            enabled = false;

        receiver.setWifiConnector(this);

        initWifi();
    }

    @Override
    public boolean adapterExists() {
        return wifiManager != null;
    }

    public boolean adapterEnabled() {
        // Requires a non-null wifiManager; callers must check adapterExists first.
        return wifiManager.isWifiEnabled();
    }

    public synchronized void removeConnectionThread(int port, TcpConnectionThread thread) {
        synchronized (connectionThreads) {
            // The identity check keeps a replaced thread from removing its successor: if thread A
            // on port 40312 was replaced by B, A calling removeConnectionThread(40312, A) finds B
            // and leaves it.
            if (connectionThreads.get(port) == thread)
                connectionThreads.remove(port);
        }
    }

    public boolean connectionThreadExistsForPort(int port) {
        synchronized (connectionThreads) {
            // indexOfKey returns a negative value when the port is absent, so a port stored with a
            // null thread still counts as present.
            return connectionThreads.indexOfKey(port) >= 0;
        }
    }

    private void setReceiverRegistered(boolean reg) {
        this.receiverRegistered = reg;
    }

    private boolean isReceiverRegistered() {
        return this.receiverRegistered;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, RemoteWifiDevice> getRemoteDevices() {
        // Returns the shared static map itself, not a copy; this class guards it by synchronizing
        // on the map.
        return remoteDeviceMap;
    }

    public SparseArray<RemoteWifiDevice> getBroadcastDevices() {
        return broadcastDevices;
    }

    int getWifiState() {
        return this.wifiState;
    }

    void setWifiState(int newState) {
        // The new state is stored first. Leaving CONNECTED for ENABLED neither stops nor restarts
        // anything; threads only stop on reaching DISABLED.
        int oldState = this.wifiState;
        this.wifiState = newState;
        // Threads are started on every transition into CONNECTED while none are running, also
        // from ENABLED (Wi-Fi switched on, network joined after); DISABLED tears them down.
        if (newState == NEON_WIFI_STATE_CONNECTED && broadcastThread == null)
            wifiConnect();      // Wifi zresetovana, obnovit spojeni
        if (newState == NEON_WIFI_STATE_DISABLED && oldState != NEON_WIFI_STATE_DISABLED)
            wifiDisconnect();   // Wifi zresetovana, okamzite rozpojit vsechna spojeni
    }

    /**
     * Procisti MAPu remoteDeviceMap
     */
    public void cleanupRemoteDevices() {
        // Holding the map lock for the whole loop means no device can be added between the
        // DISCONNECTED notices and the clear.
        synchronized (remoteDeviceMap) {
            for (RemoteWifiDevice device : remoteDeviceMap.values()) {
                getHandler().txPlayerState(device, ControlHandler.PlayerState.DISCONNECTED);
            }
            remoteDeviceMap.clear();
        }
    }

    /**
     * Inicializuje prijem informaci o stavu Wifi
     */
    private void initWifi() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // onReceive also handles this custom action like NETWORK_STATE_CHANGED_ACTION.
        // WIFI_STATE_CHANGED_ACTION and "wifiInfo" are matched here but ignored there.
        intentFilter.addAction("networkInfo");
        intentFilter.addAction("wifiInfo");

        registerReceiver();
    }

    private void acquireMulticastLock() {
        // without a Wi-Fi service there is no lock to take
        if (wifiManager == null)
            return;
        // novy zamek ziskam drive, nez uvolnim predchozi
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("neonmulticastlock");
        // Acquiring the new lock before releasing the old one means there is no moment when no
        // lock is held.
        lock.acquire();
        if (multicastLock != null)
            multicastLock.release();
        multicastLock = lock;
    }

    /**
     * Přihlásí se k příjmu globálních zpráv o změne stavu Wifi
     */
    private void registerReceiver() {
        if (!isReceiverRegistered()) {
            // The flag is set before registering, so a nested call during registration does
            // nothing.
            setReceiverRegistered(true);

            CoreApplication.instance().registerReceiver(receiver, intentFilter);

            // The multicast lock lives exactly as long as the registration; unregisterReceiver
            // releases it.
            acquireMulticastLock();
        }
    }

    /**
     * Odhlásí se od příjmu globálních zpráv o změne stavu Wifi
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered()) {
            setReceiverRegistered(false);

            CoreApplication.instance().unregisterReceiver(receiver);
            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
        }
    }

    /* Callbacky */

    public boolean isConnected() {
        return (getWifiState() == NEON_WIFI_STATE_CONNECTED);
    }

    private synchronized void wifiConnect() {
        // Accept thread first, then UDP; if the accept thread throws, the UDP thread is not
        // started and the error is only logged.
        try {
            startAcceptThread();
            startUdpCommunicationThread();

        } catch (Exception e) {
            CoreApplication.logMsg("WifiConnector.wifiConnect() error " + e.getMessage(), true);
            e.printStackTrace();
        }
    }

    /**
     * Vytvori a nastartuje vlakno, ktere ceka na prichozi spojeni
     */
    private synchronized void startAcceptThread() {
        // Client apps never listen for TCP; they reach servers through connectTo.
        if (CoreApplication.instance().isServerApp()) {
            int port = CoreApplication.instance().listeningPort();
            this.acceptThread = new TcpAcceptThread(this, port);
            this.acceptThread.start();
        }
    }

    /**
     * Vytvori a nastartuje vlakno, ktere vysila a prijima broadcast pakety
     */
    private synchronized void startUdpCommunicationThread() {
        int port = CoreApplication.instance().listeningPort();

        // A null IP builds a broadcast device aimed at the subnet broadcast address (which may be
        // null if it cannot be worked out). It is not put into remoteDeviceMap.
        RemoteWifiDevice broadcastAddress = createRemoteWifiDevice(null, CLIENT_PORT);

        synchronized (broadcastDevices) {
            // The broadcast device is stored under the listening port before the thread starts, so
            // getBroadcastDevice(port) finds it from the thread's first run.
            broadcastDevices.put(port, broadcastAddress);
        }

        broadcastThread = new UdpCommunicationThread(this, port);
        broadcastThread.start();
    }

    /**
     * Vytvori a nastartuje klientske vlakno, ktere se pripoji do TCP serveru
     *
     * @param device zarizeni, ke kteremu se pripojuji
     */
    @SuppressWarnings("WeakerAccess")
    private synchronized void startClientThread(RemoteWifiDevice device) {
        CoreApplication.logMsg(String.format("WifiConnector.startClientThread() Device: %s", device.getInfoString()), true);
        // The client thread is not stored in connectionThreads; once it has a socket it is
        // expected to come back through startConnectionThread.
        TcpClientThread clientThread = new TcpClientThread(this, device);
        clientThread.start();
    }

    /**
     * Vytvori a nastartuje vlakno, ktere zpracovava TCP spojeni od zacatku do konce
     *
     * @param socket socket ustanoveneho spojeni
     */
    public synchronized void startConnectionThread(Socket socket) {
        try {
            int clientPort = socket.getPort();
            InetAddress host = socket.getInetAddress();

            String ipAddress = "";
            if (host instanceof Inet4Address) {
                ipAddress = host.toString().substring(1);
            }

            // server eviduje klienty pod portem CLIENT_PORT
            int port = CoreApplication.instance().isServerApp() ? CLIENT_PORT : clientPort;

            RemoteWifiDevice device = getRemoteDevice(ipAddress, port);
            // an address that cannot be resolved has no device: its socket is closed
            if (device == null) {
                socket.close();
                return;
            }
            CoreApplication.logMsg(String.format("WifiConnector.startConnectionThread() %s: %s (%s)",
                    CoreGame.getString(R.string.net_remote_device),
                    device.getIpAddress(), device.getInfoString()), true);

            TcpConnectionThread clientConnectionThread = new TcpConnectionThread(this, socket, device);
            clientConnectionThread.start();

            // vlakna spojeni jsou indexovana dle portu socketu
            synchronized (connectionThreads) {
                // The thread map uses the socket's real port, not the device's port, so two
                // clients from one IP keep separate threads on the server.
                TcpConnectionThread test = connectionThreads.get(clientPort);
                if (test != null)
                    test.cancel();
                connectionThreads.put(clientPort, clientConnectionThread);
            }

            // These calls go through the handler and, via sendRemoteMessage, onto the new device
            // now that its connection thread is registered.
            getHandler().txGameState(device, ControlHandler.GameState.REQUEST);

            if (CoreApplication.instance().isServerApp()) {
                getHandler().txGameIdentify(device);
            } else {
                getHandler().txGameIdentify(device);
                getHandler().txGameState(device, ControlHandler.GameState.REQUEST);
            }
        } catch (Exception e) {
            CoreApplication.logMsg("WifiConnector.startConnectionThread() error " + e.getMessage(), true);
        }
    }

    /**
     * Zastavi vsechna WiFi vlakna a uzavre WiFi spojeni
     */
    private synchronized void wifiDisconnect() {
        // Accept thread, broadcast thread, broadcast devices and connection threads are stopped in
        // that order. remoteDeviceMap is left as is; cleanupRemoteDevices empties it separately.
        try {
            // zastavim vlakno naslouchajici na prichozime spojeni
            if (acceptThread != null) {
                acceptThread.cancel();
                acceptThread = null;
            }

            // zastavim vysilani broadcastu
            if (broadcastThread != null) {
                // Clearing the running flag lets the UDP thread finish its loop on its own.
                // Nulling the field lets the next CONNECTED transition start a fresh thread.
                broadcastThread.setRunning(false);
                broadcastThread = null;
            }

            synchronized (broadcastDevices) {
                broadcastDevices.clear();
            }

            resetConnectionThreads();
        } catch (Exception e) {
            CoreApplication.logMsg("WifiConnector.wifiDisconnect() error " + e.getMessage(), true);
        }
    }

    /**
     * Procisti pole spojeni
     */
    public void resetConnectionThreads() {
        synchronized (connectionThreads) {
            // Threads are only told to stop, not joined; when they later call
            // removeConnectionThread the map is already empty, so nothing is removed twice.
            for (int i = 0; i < connectionThreads.size(); i++)
                connectionThreads.valueAt(i).setRunning(false);
            connectionThreads.clear();
        }
    }

    /**
     * Vytvori RemoteDevice pro danou IP, pro null IP vytvori broadcast device
     *
     * @param ipAddress IP adresa zarizeni
     * @param port      port zarizeni
     * @return vytvorene zarizeni nebo null, pokud IP adresu nelze zpracovat
     */
    private RemoteWifiDevice createRemoteWifiDevice(String ipAddress, int port) {
        // Built before the branch; a null IP gives "null:<port>", which the broadcast branch never
        // uses.
        String key = String.format(Locale.ENGLISH, "%s:%d", ipAddress, port);
        RemoteWifiDevice device;
        if (ipAddress != null) {
            Inet4Address ipAdr = null;
            try {
                // A name that does not resolve leaves ipAdr null, and the method returns null;
                // startConnectionThread then closes the socket.
                ipAdr = (Inet4Address) Inet4Address.getByName(ipAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (ipAdr == null) {
                device = null;
            } else {
                device = new RemoteWifiDevice(this, ipAdr, port);
                // A new device is stored under the key, replacing any entry already there. It is
                // then told identify and DISCONNECTED, so the peer starts from a known state.
                onRemoteDeviceCreated(device);
                synchronized (remoteDeviceMap) {
                    remoteDeviceMap.put(key, device);
                }
                getHandler().txGameIdentify(device);
                getHandler().txPlayerState(device, ControlHandler.PlayerState.DISCONNECTED);
            }
        } else {    // broadcast
            device = new RemoteWifiDevice(this, getBroadcastAddress(), port);
            // Broadcast devices skip the map and the identify messages;
            // startUdpCommunicationThread stores them in broadcastDevices.
            device.setBroadcast(true);  // brodcast device
        }
        return device;
    }

    /**
     * Najde nebo vytvori device pro tuto IP
     *
     * @param ipAddress IP adresa zarizeni
     * @param port      port zarizeni
     * @return nalezene nebo nove vytvorene zarizeni
     */
    RemoteWifiDevice getRemoteDevice(String ipAddress, int port) {
        // String.format never returns null, so the null test below always passes here. An existing
        // entry wins; otherwise a new device is created and registered.
        String key = String.format(Locale.ENGLISH, "%s:%d", ipAddress, port);
        RemoteWifiDevice device;
        synchronized (remoteDeviceMap) {
            device = (key != null && remoteDeviceMap.containsKey(key)) ? remoteDeviceMap.get(key) : null;
        }
        return (device == null) ? createRemoteWifiDevice(ipAddress, port) : device;
    }

    /**
     * Broadcast device pro naslouchani
     *
     * @param port port, pro ktery hledam broadcast device
     * @return broadcast device nebo null
     */
    public RemoteWifiDevice getBroadcastDevice(int port) {
        RemoteWifiDevice device;
        synchronized (broadcastDevices) {
            device = broadcastDevices.get(port);
        }
        return device;
    }

    /**
     * Expects a key in the "ip:port" form built above. A null or unknown key returns null and
     * never creates a device.
     */
    public RemoteWifiDevice getRemoteDevice(String key) {
        RemoteWifiDevice device;
        synchronized (remoteDeviceMap) {
            device = (key != null && remoteDeviceMap.containsKey(key)) ? remoteDeviceMap.get(key) : null;
        }
        return device;
    }

    /**
     * Ziska broadcast adresu v lokální síti
     *
     * @return broadcast adresa nebo null
     */
    public Inet4Address getBroadcastAddress() {
        Inet4Address result;
        try {
            if (wifiManager == null) return null;
            DhcpInfo di = wifiManager.getDhcpInfo();
            if (di == null) return null;
            result = null;
            byte[] quads = new byte[4];
            try {
                for (int k = 0; k < 4; k++) {
                    // DhcpInfo.ipAddress holds the first octet in its low byte, so shifting by 0,
                    // 8, 16 and 24 yields octets in order: 0x0501A8C0 gives 192, 168, 1, 5.
                    quads[k] = (byte) (di.ipAddress >> (k * 8) & 0xFF);
                }
                NetworkInterface ni = NetworkInterface.getByInetAddress(Inet4Address.getByAddress(quads));
                if (ni != null) {
                    // Takes the broadcast address of the last IPv4 entry on the interface; an
                    // interface with no IPv4 entry leaves the result null.
                    for (InterfaceAddress ia : ni.getInterfaceAddresses())
                        if (ia.getAddress() instanceof Inet4Address)
                            result = (Inet4Address) ia.getBroadcast();
                } else {
                    // bez rozhrani pouziju adresu s posledni ctverici 255
                    quads[3] = (byte) 255;
                    result = (Inet4Address) Inet4Address.getByAddress(quads);
                }
            } catch (UnknownHostException e) {
                CoreApplication.logMsg("WifiConnector.getBroadcastAddress() UnknownHostException=" + e.getMessage());
            }
        } catch (IOException e) {
            CoreApplication.logMsg("WifiConnector.getBroadcastAddress() IOException=" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Odesila zpravu do daneho zarizeni
     *
     * @param device deviceID protistrany
     * @param msg    obsah zpravy
     */
    @Override
    public void sendRemoteMessage(RemoteDevice device, String msg) {
        if (device == null)
            return;

        RemoteWifiDevice wifiDevice = (RemoteWifiDevice) device;
        // Non-broadcast messages are dropped only when there is no connection thread on the
        // device's port and no broadcast thread either.
        if (!wifiDevice.isBroadcast() && connectionThreads.get(device.getPort()) == null && broadcastThread == null)
            return;     // nemam se kam poslat

        // The timestamp and counter are updated only for messages that are actually passed on. The
        // trailing newline ends each message as one line.
        device.updateTxTimestamp();
        wifiDevice.txPacketCounter++;
        device.addMsg(msg + "\n");
    }

    @Override
    public void connectTo(RemoteDevice device) {
        CoreApplication.logMsg("WifiConnector.connectTo() Connect to game at " + device.getDeviceName(), true);
        // The cast requires a device created by this connector.
        startClientThread((RemoteWifiDevice) device);
    }

    /* Menu */
    public void toggleWifi() {
        if (wifiManager != null) {

            // The current system value is read first, then inverted and requested. The local flag
            // is set at once, and the next network broadcast overwrites it through WifiReceiver.
            enabled = wifiManager.isWifiEnabled();
            CoreApplication.logMsg("Wifi " + CoreGame.getString(R.string.lang_is3) + " " +
                    (enabled ? CoreGame.getString(R.string.net_on) : CoreGame.getString(R.string.net_off)) +
                    "; " + CoreGame.getString(R.string.net_switching) + " " +
                    (!enabled ? CoreGame.getString(R.string.net_on) : CoreGame.getString(R.string.net_off)), true);

            enabled = !enabled;

            wifiManager.setWifiEnabled(enabled);
        }
    }

    public void showWifiSettings(boolean vzdyZobrazit) {
        if (wifiManager == null)
            return;

        // The message is built before enabled is refreshed, so it shows the state from before this
        // call.
        String message = "Wifi " + CoreGame.getString(R.string.lang_is3) + " " + getStatusInfo();
        enabled = wifiManager.isWifiEnabled();
        // Settings open when not connected or when vzdyZobrazit is true; with no activity only the
        // log line appears.
        if (!isConnected() || vzdyZobrazit) {
            CoreApplication.logMsg(message + "; " +
                    "" + CoreGame.getString(R.string.net_open_settings), true);

            CoreActivity activity = CoreGame.activity();
            if (activity != null) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Vraci string se stavem wifi pripojeni
     *
     * @return popis stavu wifi
     */
    @Override
    public String getStatusInfo() {
        // Connected takes precedence over enabled, so a connected adapter always reports
        // connected.
        String status = isConnected() ? CoreGame.getString(R.string.net_connected) :
                (isEnabled() ? CoreGame.getString(R.string.net_enabled) : CoreGame.getString(R.string.net_disabled));
        return status;
    }

    public boolean isWifiConnected() {
        // Asks the system directly and does not read or change wifiState.
        ConnectivityManager connManager = (ConnectivityManager) CoreApplication.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;
        boolean isWifiConnected = false;
        // API 23 and later check the transport of the active network; older versions use the
        // legacy NetworkInfo type and connected flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connManager.getActiveNetwork();
            if (network == null)
                return false;
            NetworkCapabilities netCap = connManager.getNetworkCapabilities(network);
            if (netCap != null && netCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                isWifiConnected = true;
        } else {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    isWifiConnected = true;
            }
        }
        return isWifiConnected;
    }

    public void Iterate() {
        // Example: the first call sees 0, renews the lock and schedules the next renewal 30 000 ms
        // later; calls before then skip it.
        if (System.currentTimeMillis() > multicastRefreshTime) {
            multicastRefreshTime = System.currentTimeMillis() + MULTICAST_LOCK_INTERVAL;
            // the lock is renewed while the receiver is registered
            if (isReceiverRegistered())
                acquireMulticastLock();
        }

        // kontroluju stav spojeni
        if (getWifiState() == NEON_WIFI_STATE_CONNECTED)
            connectionPing();
    }

    public void connectionPing() {
    }
}
