/*
 * Parses JSON commands arriving from remote devices over Wi-Fi, Bluetooth or BLE and builds and
 * sends the JSON replies. Connector threads post a Message whose what field is a MessageType value
 * and whose Bundle carries the raw text in "MSG" plus an address key. handleMessage looks up the
 * RemoteDevice through the connector set for that transport, feeds the text into the device's
 * buffer and dispatches each complete message by its "cmd" number to an rx method. The tx methods
 * wrap a command number with an "int", "msg" or "json" payload and hand the string to
 * RemoteDevice.sendMessage. The enums share one scheme: a fixed int code per constant, with
 * fromValue mapping any unknown code to INVALID.
 */
package network;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.CoreApplication;

import game.CoreGame;
import game.RemoteDevice;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ControlHandler extends Handler {
    
    /**
     * Transport tag carried in Message.what; it has no fromValue because handleMessage compares
     * what against getValue() directly.
     */
    public enum MessageType {
        INVALID(0, "INVALID"),
        HANDLER_LOG(1, "HANDLER_LOG"),
        HANDLER_WIFI(2, "HANDLER_WIFI"),
        HANDLER_BT(3, "HANDLER_BT"),
        HANDLER_BLE(4, "HANDLER_BLE");

        private int value;
        private String name;

        MessageType(int value, String strEnum) {
            this.value = value;
            this.name = strEnum;
        }

        public int getValue() {
            return value;
        }
    }
            
    public enum ApplicationType {
        INVALID(0, "INVALID"),
        NEON_CONTROL(1, "NEON_CONTROL"),
        NEON_PROJECT(2, "NEON_PROJECT"),
        SEATTLE_PROJECT(3, "SEATTLE_PROJECT"),
        BERLIN_PROJECT(4, "BERLIN_PROJECT");

        /**
         * Reverse lookup from wire code to constant, filled once by the static block below from
         * values().
         */
        private static final Map<Integer, ApplicationType> _map = new HashMap<Integer, ApplicationType>();
        static {
            ApplicationType[] values = ApplicationType.values();
            for (ApplicationType value : values) {
                _map.put(value.value, value);
            }
        }

        private int value;
        private String name;

        ApplicationType(int value, String strEnum) {
            this.value = value;
            this.name = strEnum;
        }

        public int getValue() {
            return value;
        }

        public static ApplicationType fromValue(int value) {
            // Any code with no constant, such as 99, yields INVALID rather than null, so callers
            // can switch on the result without a null check.
            return _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }

    public enum PlayerState {
        INVALID(0, "INVALID"),
        DISCONNECTED(1, "DISCONNECTED"),
        READY(2, "READY"),
        PLAYING(3, "PLAYING"),
        GAMEOVER(4, "GAMEOVER"),
        REJECTED(5, "REJECTED"),
        PAUSED(6, "PAUSED");

        private static final Map<Integer, PlayerState> _map = new HashMap<Integer, PlayerState>();
        static {
            PlayerState[] values = PlayerState.values();
            for (PlayerState value : values) {
                _map.put(value.value, value);
            }
        }

        private int value;
        private String name;

        PlayerState(int value, String strEnum) {
            this.value = value;
            this.name = strEnum;
        }

        public int getValue() {
            return value;
        }

        public static PlayerState fromValue(int value) {
            return _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }

    /**
     * No constant uses code 6, so GameState.fromValue(6) returns INVALID.
     */
    public enum GameState {
        INVALID(0, "INVALID"),
        QUERY(1, "QUERY"),
        REQUEST(2, "REQUEST"),
        READY(3, "READY"),
        PLAYING(4, "PLAYING"),
        GAMEOVER(5, "GAMEOVER"),
        DISCONNECTED(7, "DISCONNECTED");

        private static final Map<Integer, GameState> _map = new HashMap<Integer, GameState>();
        static {
            GameState[] values = GameState.values();
            for (GameState value : values) {
                _map.put(value.value, value);
            }
        }

        private int value;
        private String name;

        GameState(int value, String strEnum) {
            this.value = value;
            this.name = strEnum;
        }

        public int getValue() {
            return value;
        }

        public static GameState fromValue(int value) {
            return _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }

    /**
     * Codes are sparse: 6 and 14 to 19 have no constant and decode to INVALID. The MOTION_* codes
     * decode normally but processReceivedMessage has no case for them, so they reach its default
     * branch and are logged.
     */
    public enum Command {
        INVALID(0, "INVALID"),
        GAME_PING(1, "GAME_PING"),
        GAME_IDENTIFY(2, "GAME_IDENTIFY"),
        GAME_INFO(3, "GAME_INFO"),
        GAME_STATE(4, "GAME_STATE"),
        PLAYER_STATE(5, "PLAYER_STATE"),
        CONTROLLER_BUTTONS(7, "CONTROLLER_BUTTONS"),
        PLAYER_INFO(8, "PLAYER_INFO"),
        COLLISION(9, "COLLISION"),
        LEFTBAR(10, "LEFTBAR"),
        RIGHTBAR(11, "RIGHTBAR"),
        PLAYER_COLOR(12, "PLAYER_COLOR"),
        PLAYER_HEALTH(13, "PLAYER_HEALTH"),
        MOTION_MOVE_LEFT(20, "MOTION_MOVE_LEFT"),
        MOTION_MOVE_RIGHT(21, "MOTION_MOVE_RIGHT"),
        MOTION_MOVE_UP(22, "MOTION_MOVE_UP"),
        MOTION_MOVE_DOWN(23, "MOTION_MOVE_DOWN"),
        MOTION_STOP_LEFT(24, "MOTION_STOP_LEFT"),
        MOTION_STOP_RIGHT(25, "MOTION_STOP_RIGHT"),
        MOTION_STOP_UP(26, "MOTION_STOP_UP"),
        MOTION_STOP_DOWN(27, "MOTION_STOP_DOWN"),
        GAME_PING_REPLY(28, "GAME_PING_REPLY"),
        PLAYER_DISCONNECT(29, "PLAYER_DISCONNECT"),
        GAME_START(30, "GAME_START"),
        GAME_RESTART(31, "GAME_RESTART"),
        CLOSE_TCP(32, "CLOSE_TCP");

        private static final Map<Integer, Command> _map = new HashMap<Integer, Command>();
        static {
            Command[] values = Command.values();
            for (Command value : values) {
                _map.put(value.value, value);
            }
        }

        private int value;
        private String name;

        Command(int value, String strEnum) {
            this.value = value;
            this.name = strEnum;
        }

        public int getValue() {
            return value;
        }

        public static Command fromValue(int value) {
            return _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }

    /**
     * Shared formatter for outgoing health values, with at most one fraction digit. With the
     * default rounding, 72.46f becomes "72.5". It uses the default locale, so the decimal
     * separator may be a comma, and grouping applies, so 1234.5f prints as "1,234.5".
     */
    private static final DecimalFormat dfHealth = new DecimalFormat();
    static {
        dfHealth.setMaximumFractionDigits(1);
    }
    /**
     * handleMessage dereferences this without a null check, so it must be set before any
     * HANDLER_WIFI message arrives. bluetoothConnector below has the same rule for HANDLER_BT and
     * HANDLER_BLE.
     */
    private WifiConnector wifiConnector = null;
    private BluetoothConnector bluetoothConnector = null;

    public void setWifiConnector(WifiConnector connector) {
        wifiConnector = connector;
    }

    public void setBluetoothConnector(BluetoothConnector connector) {
        bluetoothConnector = connector;
    }

    @Override
    public void handleMessage(Message inputMessage) {
        Bundle data = inputMessage.getData();
        String msg = data.getString("MSG");

        // A what value matching none of the four tags, including INVALID's 0, falls through every
        // branch and is ignored.
        if (inputMessage.what == MessageType.HANDLER_LOG.getValue()) {
            CoreApplication.logMsg("HANDLER_LOG: " + msg);
        }
        else if (inputMessage.what == MessageType.HANDLER_WIFI.getValue()) {
            String ip = data.getString("IP");
            int port = data.getInt("PORT");
            RemoteDevice remoteDevice = null;
            // A missing "IP" key means the text arrived as a broadcast, so the device is looked up
            // by port alone. Bundle.getInt returns 0 when "PORT" is absent.
            if (ip != null) {
                remoteDevice = wifiConnector.getRemoteDevice(ip, port);
            } else {
                remoteDevice = wifiConnector.getBroadcastDevice(port);
            }
            // Text from an address with no known device is dropped. For a known device, the
            // counter and timestamp are updated before parsing, so they count packets even when
            // the payload later fails to parse.
            if (remoteDevice != null) {
                remoteDevice.rxPacketCounter++;
                remoteDevice.updateTimestamp();
                processReceivedData(msg, remoteDevice);
            }
        }
        else if (inputMessage.what == MessageType.HANDLER_BT.getValue()) {
            String address = data.getString("BT");
            RemoteDevice remoteDevice = bluetoothConnector.getRemote(address);
            if (remoteDevice != null) {
                remoteDevice.rxPacketCounter++;
                remoteDevice.updateTimestamp();
                processReceivedData(msg, remoteDevice);
            }
        }
        else if (inputMessage.what == MessageType.HANDLER_BLE.getValue()) {
            String address = data.getString("BLE");
            RemoteDevice remoteDevice = bluetoothConnector.getBLERemote(address);
            if (remoteDevice != null) {
                remoteDevice.rxPacketCounter++;
                remoteDevice.updateTimestamp();
                processReceivedData(msg, remoteDevice);
            }
        }
    }

    /**
     * One received chunk may hold zero, one or several messages. The text is appended to the
     * device's buffer first, then the loop drains every message pollReceivedMessage yields until
     * it returns null.
     */
    private void processReceivedData(String data, RemoteDevice remoteDevice) {
        remoteDevice.addReceivedData(data);

        String message = null;
        while ((message = remoteDevice.pollReceivedMessage()) != null) {
            processReceivedMessage(message, remoteDevice);
        }
    }

    /**
     * Each message is parsed and handled in its own try block. A malformed message is only logged,
     * and the drain loop in processReceivedData goes on to the next one.
     */
    private void processReceivedMessage(String message, RemoteDevice remoteDevice) {
        try {
            JSONObject jCommand = new JSONObject(message);
            // A missing or non-numeric "cmd" makes getInt throw JSONException, which the catch
            // below logs.
            Command command = Command.fromValue(jCommand.getInt("cmd"));
            // Absent payload fields default to 0 and null, so {"cmd":1} is handled like a ping
            // carrying int 0.
            int nValue = jCommand.has("int") ? jCommand.getInt("int") : 0;
            String strValue = jCommand.has("msg") ? jCommand.getString("msg") : null;

            switch (command) {
                case GAME_PING:
                    rxPing(remoteDevice);
                    break;
                case GAME_PING_REPLY:
                    // Ignore
                    break;
                case GAME_IDENTIFY:
                    rxGameIdentify(remoteDevice, nValue);
                    break;
                case GAME_INFO:
                    // getJSONObject throws when "json" is missing or is not an object; the message
                    // is then logged and skipped.
                    rxGameInfo(remoteDevice, jCommand.getJSONObject("json"));
                    break;
                case GAME_STATE:
                    rxGameState(remoteDevice, GameState.fromValue(nValue));
                    break;
                case PLAYER_STATE:
                    rxPlayerState(remoteDevice, PlayerState.fromValue(nValue));
                    break;
                case CONTROLLER_BUTTONS:
                    rxControllerButtons(remoteDevice, nValue);
                    break;
                case PLAYER_INFO:
                    rxPlayerInfo(remoteDevice, jCommand.getJSONObject("json"));
                    break;
                case COLLISION:
                    rxCollision(remoteDevice, nValue);
                    break;
                case LEFTBAR:
                    rxLeftBar(remoteDevice, nValue);
                    break;
                case RIGHTBAR:
                    rxRightBar(remoteDevice, nValue);
                    break;
                case PLAYER_COLOR:
                    rxPlayerColor(remoteDevice);
                    break;
                case PLAYER_HEALTH:
                    rxPlayerHealth(remoteDevice, strValue);
                    break;
                case PLAYER_DISCONNECT:
                    rxDisconnect(remoteDevice);
                    break;
                case GAME_START:
                    rxGameStart(remoteDevice);
                    break;
                case GAME_RESTART:
                    rxGameRestart(remoteDevice);
                    break;
                case CLOSE_TCP:
                    rxCloseTcp(remoteDevice);
                    break;
                // Reached by INVALID and by decoded codes without a case here, such as the
                // MOTION_* commands.
                default:
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.processReceivedMessage() Invalid command=%s; message='%s'", command.name(), message), true);
                    break;
            }
        } catch (JSONException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.processReceivedMessage() JSONException='%s' message='%s'", e.getMessage(), message), true);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.processReceivedMessage() Exception='%s' message='%s'", e.getMessage(), message), true);
        }
    }

    public void rxPing(RemoteDevice remoteDevice) {
        txPingReply(remoteDevice);
    }

    /**
     * Second step of the handshake. The peer's txGameIdentify sent its application code. Here it
     * is stored, and the reply carries this side's identity as GAME_INFO, which the peer stores in
     * rxGameInfo.
     */
    public void rxGameIdentify(RemoteDevice remoteDevice, int nValue) {
        // An unknown application code is stored as ApplicationType.INVALID.
        remoteDevice.setApplicationType(ApplicationType.fromValue(nValue));
        txGameInfo(remoteDevice);
    }

    public void rxGameInfo(RemoteDevice remoteDevice, JSONObject json) {
        if (remoteDevice == null) {
            return;
        }

        remoteDevice.setIdentityInfo(json);
    }

    /**
     * The rx methods with empty bodies accept the decoded value and do nothing. They are public
     * and non-final, so a subclass can override them.
     */
    public void rxGameState(RemoteDevice remoteDevice, GameState gameState) {
    }

    public void rxLeftBar(RemoteDevice remoteDevice, int leftBar) {
    }

    public void rxRightBar(RemoteDevice remoteDevice, int rightBar) {
    }

    public void rxPlayerColor(RemoteDevice remoteDevice) {
    }

    public void rxPlayerInfo(RemoteDevice remoteDevice, JSONObject info) {
    }

    public void rxControllerButtons(RemoteDevice remoteDevice, int buttons) {
    }

    public void rxPlayerState(RemoteDevice remoteDevice, PlayerState playerState) {
    }

    public void rxPlayerHealth(RemoteDevice remoteDevice, String health) {
    }

    public void rxDisconnect(RemoteDevice remoteDevice) {
    }

    public void rxGameStart(RemoteDevice remoteDevice) {
    }

    public void rxGameRestart(RemoteDevice remoteDevice) {
    }

    public void rxCollision(RemoteDevice remoteDevice, int vector) {
    }

    public void rxCloseTcp(RemoteDevice remoteDevice) {
    }

    // Tx data from the UI
    public void txControllerButtons() {
    }

    /**
     * Builds the identity object sent in GAME_INFO, with the keys id, model, name, app and three
     * symbol strings.
     */
    public JSONObject getIdentityInfo() {
        String model = android.os.Build.MODEL;
        String btName = BluetoothConnector.getLocalBluetoothName();
        // Falls back to "" so "name" is always present. JSONObject.put with a null value would
        // remove the key instead.
        String name = btName != null ? btName : "";
        int app = CoreGame.getApplicationType().getValue();
        JSONObject player = new JSONObject();
        try {
            player.put("id", CoreApplication.getAppRandomIdStr());
            player.put("model", model);
            player.put("name", name);
            player.put("app", app);
            // Character.toChars returns a surrogate pair for a code point above 0xFFFF, so these
            // first two strings are two chars long, while the third is a single char.
            player.put("robot", new String(Character.toChars(0x1F47E)));
            player.put("lizard", new String(Character.toChars(0x1F98E)));
            player.put("sun", new String(Character.toChars(0x2600))); // &#x2600;
        } catch (JSONException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.getIdentityInfo() error='%s'", e.getMessage()), true);
        }
        return player;
    }

    public void disconnectPlayer(RemoteDevice remoteDevice) {
    }

    /**
     * Wire form is {"cmd":N,"msg":text}. With org.json, putting a null msg removes the key, so the
     * receiver then reads strValue as null.
     */
    public void sendMessage(RemoteDevice remoteDevice, Command command, String msg) {
        JSONObject jMsg = new JSONObject();
        try {
            jMsg.put("cmd", command.getValue());
            jMsg.put("msg", msg);
            remoteDevice.sendMessage(jMsg.toString());
        } catch (JSONException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.sendMessage(...String) error='%s' cmd=msg=", e.getMessage()), true);
        }
    }

    /**
     * Wire form is {"cmd":N,"int":value}. The receiver reads it as nValue, and for GAME_STATE and
     * PLAYER_STATE decodes it through fromValue.
     */
    public void sendMessage(RemoteDevice remoteDevice, Command command, int value) {
        JSONObject jMsg = new JSONObject();
        try {
            jMsg.put("cmd", command.getValue());
            jMsg.put("int", value);
            remoteDevice.sendMessage(jMsg.toString());
        } catch (JSONException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.sendMessage(...int) error='%s' cmd=msg=", e.getMessage()), true);
        }
    }

    /**
     * Wire form is {"cmd":N,"json":{...}}, matching the getJSONObject("json") reads for GAME_INFO
     * and PLAYER_INFO on the receiving side.
     */
    public void sendMessage(RemoteDevice remoteDevice, Command command, JSONObject json) {
        JSONObject jMsg = new JSONObject();
        try {
            jMsg.put("cmd", command.getValue());
            jMsg.put("json", json);
            remoteDevice.sendMessage(jMsg.toString());
        } catch (JSONException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.sendMessage(...int) error='%s' cmd=msg=", e.getMessage()), true);
        }
    }

    /**
     * Used by commands that carry no payload. It sends int 0, so txPing produces
     * {"cmd":1,"int":0}, and the receiver ignores the number for these commands.
     */
    private void sendMessage(RemoteDevice remoteDevice, Command command) {
        sendMessage(remoteDevice, command, 0);
    }
    
    public void txPing(RemoteDevice remoteDevice) {
        // The peer answers through rxPing with GAME_PING_REPLY, which the receiving side drops
        // without action. Traffic from the peer still updates its timestamp in handleMessage.
        sendMessage(remoteDevice, Command.GAME_PING);
    }

    public void txPingReply(RemoteDevice remoteDevice) {
        sendMessage(remoteDevice, Command.GAME_PING_REPLY);
    }

    public void txGameIdentify(RemoteDevice remoteDevice) {
        // First step of the handshake. It sends this application's type code, and the peer replies
        // through rxGameIdentify with GAME_INFO.
        sendMessage(remoteDevice, Command.GAME_IDENTIFY, CoreGame.getApplicationType().getValue());
    }

    public void txGameInfo(RemoteDevice remoteDevice) {
        sendMessage(remoteDevice, Command.GAME_INFO, getIdentityInfo());
    }
    public void txGameState(RemoteDevice remoteDevice, GameState gameState) {
        sendMessage(remoteDevice, Command.GAME_STATE, gameState.getValue());
    }

    public void txPlayerState(RemoteDevice remoteDevice, PlayerState playerState) {
        sendMessage(remoteDevice, Command.PLAYER_STATE, playerState.getValue());
    }

    public void txPlayerHealth(RemoteDevice remoteDevice, float health) {
        // Sent as a formatted string in "msg" rather than a number, so 72.46f arrives as "72.5"
        // and reaches rxPlayerHealth unchanged as text.
        sendMessage(remoteDevice, Command.PLAYER_HEALTH, dfHealth.format(health));
    }

    public void txPlayerColor(RemoteDevice remoteDevice) {
        sendMessage(remoteDevice, Command.PLAYER_COLOR);
    }

    public void txDisconnect(RemoteDevice remoteDevice) {
        sendMessage(remoteDevice, Command.PLAYER_DISCONNECT);
    }

    public void txGameStart(RemoteDevice remoteDevice) {
        sendMessage(remoteDevice, Command.GAME_START);
    }

    public void txGameRestart(RemoteDevice remoteDevice) {
        sendMessage(remoteDevice, Command.GAME_RESTART);
    }
}
