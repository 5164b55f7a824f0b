/*
 * Holds an abstract peer reached through a Connector. It stores the peer's identity and
 * application-type flags, splits incoming text into newline-terminated messages and queues
 * outgoing ones. It also tracks liveness, a cooldown after a rejected connection, and a connected
 * flag. addReceivedData and pollReceivedMessage share the receive queue under this object's lock,
 * while addMsg guards the outgoing queue with that queue's own lock. Subclasses supply sendMessage
 * and canConnect, and gameConnect hands the device to its connector.
 */
package game;

import app.CoreApplication;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import network.Connector;
import network.ControlHandler.ApplicationType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteDevice {

    private final  Connector connector;

    public Connector getConnector() {
        return connector;
    }
    private boolean isNeonControl = false;
    private boolean isNeonProject = false;
    private boolean isSeattleProject = false;
    private boolean isBerlinProject = false;
    private final Queue<String> receivedMessages = new LinkedList<>();
    /**
     * Text after the last newline received, kept until a later call completes the line.
     */
    private String receivedRemainder = "";
    private int port = 0;
    private String deviceId = "";
    private String deviceName = "";
    private String deviceModel = "";
    private long timestamp = 0;
    private long txTimestamp = 0;
    private final Queue<String> msgQueue = new LinkedList<>();

    public RemoteDevice(Connector connector) {
        this.connector = connector;
    }

    public boolean isNeonControl() {
        return isNeonControl;
    }

    public boolean isNeonProject() {
        return isNeonProject;
    }

    public boolean isSeattleProject() {
        return isSeattleProject;
    }

    public boolean isBerlinProject() {
        return isBerlinProject;
    }

    public int rxPacketCounter = 0;
    public int txPacketCounter = 0;

    /**
     * receive & buffer: splits the data into newline-terminated messages,
     * keeping an unterminated rest for the next call
     */
    public synchronized void addReceivedData(String data) {
        // Example: a held rest "ab" plus new data "c\nde\n\nf" queues "abc" and "de", skips the
        // empty line and keeps "f". Data ending exactly in a newline breaks out with the rest left
        // empty.
        if (!receivedRemainder.isEmpty()) {
            data = receivedRemainder + data;
            receivedRemainder = "";
        }
        while (true) {
            int i = data.indexOf('\n');
            if (i < 0) {
                receivedRemainder = data;
                break;
            }
            String msg = data.substring(0, i);
            if (msg.length() > 0)
                receivedMessages.add(msg);
            data = data.substring(i + 1);
            if (data.length() <= 0)
                break;
        }
    }
    /**
     * receive & buffer
     */
    public synchronized String pollReceivedMessage() {
        // Returns null when no complete message is waiting.
        return receivedMessages.poll();
    }

    public void setPort(int _port) {
        port = _port;
    }

    public int getPort() {
        return port;
    }

    public String getIdString() {
        return null;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public String getReadableDeviceId() {
        return deviceName != null && !deviceName.isEmpty() ? deviceName : deviceModel;
    }

    /**
     * Expects exactly four '/'-separated fields: id, model, name and a numeric application type.
     * Any other count leaves every field unchanged, and a non-numeric last field throws
     * NumberFormatException.
     */
    public void setIdentificationFromLinearString(String s) {
        String token[] = s.split("/");
        if (token.length == 4) {
            deviceId = token[0];
            deviceModel = token[1];
            deviceName = token[2];
            setApplicationType(ApplicationType.fromValue(Integer.parseInt(token[3])));
        }
    }
    public void setIdentityInfo(JSONObject js) {
        // Fields are cleared first, so a failed parse keeps only the values read before the
        // missing key; for example, a missing "name" keeps id and model but leaves name empty and
        // the type INVALID.
        deviceId = "";
        deviceModel = "";
        deviceName = "";
        setApplicationType(ApplicationType.INVALID);
        try {
            deviceId = js.getString("id");
            deviceModel = js.getString("model");
            deviceName = js.getString("name");
            int app = js.getInt("app");
            setApplicationType(ApplicationType.fromValue(app));
        } catch (JSONException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "RemoteDevice.setIdentityInfo() json='%s' error='%s'", js, e.getMessage()), true);
        }
    }

    public String getInfoString() {
        return null;
    }

    /**
     * At most one flag becomes true; INVALID or any other type clears all four.
     */
    public void setApplicationType(ApplicationType appType) {
        this.isNeonControl = appType == ApplicationType.NEON_CONTROL;
        this.isNeonProject = appType == ApplicationType.NEON_PROJECT;
        this.isSeattleProject = appType == ApplicationType.SEATTLE_PROJECT;
        this.isBerlinProject = appType == ApplicationType.BERLIN_PROJECT;
    }

    long getTimestamp() {
        return timestamp;
    }

    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public long getTxTimestamp() {
        return txTimestamp;
    }

    public void updateTxTimestamp() {
        this.txTimestamp = System.currentTimeMillis();
    }


    /**
     * Returns the live queue; addMsg locks on this same object, so readers need that lock too.
     */
    public Queue<String> getMsgQueue() {
        return msgQueue;
    }

    public abstract void sendMessage(String msg);

    public void addMsg(String msg) {
        synchronized (msgQueue) {
            updateTxTimestamp();
            msgQueue.add(msg);
        }
    }


    /**
     * Seen within 10 s counts as alive, and last seen over 30 s ago counts as dead; between those,
     * and before the first update (timestamp 0), it is neither.
     */
    public boolean isAlive() {
        return timestamp > 0 && System.currentTimeMillis() - timestamp < 10000;
    }

    /**
     * @return is dead if it was alive but was last seen more than 30 seconds ago
     */
    public boolean isDead() {
        return timestamp > 0 && System.currentTimeMillis() - timestamp > 30000;
    }

    public abstract boolean canConnect();

    public long timestampConnectionRejected = 0;
    public void connectionRejected() {
        timestampConnectionRejected = System.currentTimeMillis();
    }
    private static final long CONNECTION_REJECTED_RETRY_TIMEOUT = 10000;
    /**
     * Rejected within the last 10 s; with no rejection the stamp is 0 and the test is false. The
     * progress value rises from 0, for example 0.4 at 4 s, and passes 1 after the timeout.
     */
    public boolean isConnectionRejected() {
        return System.currentTimeMillis() - timestampConnectionRejected < CONNECTION_REJECTED_RETRY_TIMEOUT;
    }
    
    public float getConnectionRejectedProgress() {
        return (System.currentTimeMillis() - timestampConnectionRejected ) / (float)CONNECTION_REJECTED_RETRY_TIMEOUT;
    }

    public void closeConnection() {
    }
    
    boolean connected = false;
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    private PlayerInfo player = null;

    public PlayerInfo getPlayer() {
        return player;
    }

    public void setPlayer(PlayerInfo p) {
        player = p;
    }

    /**
     * Connecting is left to the connector, which receives this device.
     */
    public void gameConnect() {
        CoreApplication.logMsg( "RemoteDevice.gameConnect() Connect to game at " + getDeviceName());
        getConnector().connectTo(this);
    }
}
