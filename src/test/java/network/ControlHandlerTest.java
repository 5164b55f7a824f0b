/*
 * Tests the client control handler directly: received chunks go in as Wi-Fi handler messages, sent
 * lines are caught by a RemoteDevice whose sendMessage records them, and results are read from the
 * app's player info and its log panel. The app is started before each test through Host.start, and
 * Wi-Fi remotes registered by received messages are cleared afterwards.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import app.CoreApplication;
import app.Host;
import app.NeonControlApplication;

import game.ClientPlayerInfo;
import game.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message rules: parsing received chunks, the payload of each sent message, the player's states. */
@RunWith(RobolectricTestRunner.class)
public class ControlHandlerTest {
    /**
     * Every message the handler sent to remote, in order.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * A remote built with null whose sends are only recorded and whose canConnect always returns
     * true.
     */
    private final RemoteDevice remote = new RemoteDevice(null) {
        @Override
        public void sendMessage(String msg) {
            sent.add(msg);
        }

        @Override
        public boolean canConnect() {
            return true;
        }
    };
    private ControlClientHandler handler;
    private ClientPlayerInfo player;

    @Before
    public void start() {
        Host.start();
        handler = NeonControlApplication.getControlHandler();
        player = NeonControlApplication.instance().getPlayerInfo();
    }

    @After
    public void forget() {
        CoreApplication.getWifiConnector().cleanupRemoteDevices();
    }

    private static String logPanel() {
        return CoreApplication.instance().getLogList().getText().toString();
    }

    @Test
    public void aChunkOfSeveralMessagesDropsOnlyTheBadOnes() {
        // Built as the Wi-Fi receive path delivers it: the text under MSG and the sender's address
        // under IP and PORT.
        Message message = handler.obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
        Bundle data = new Bundle();
        // Five lines in one chunk: a full player info, malformed JSON, a command lacking its
        // payload, an unknown command number and a health value; the good lines apply despite the
        // bad ones between them.
        data.putString("MSG", "{\"cmd\":8,\"json\":{\"score\":5,\"no\":1,\"color\":1,\"lives\":3,\"wobbly\":0,\"size\":1}}\n"
                + "{bad\n{\"cmd\":8}\n{\"cmd\":99}\n{\"cmd\":13,\"msg\":\"55\"}\n");
        data.putString("IP", "127.0.0.1");
        data.putInt("PORT", WifiConnector.NEON_SERVER_PORT);
        message.setData(data);
        handler.handleMessage(message);
        Host.run(0);

        assertEquals(5, player.getScore());
        assertEquals(55f, player.getHealth(), 0f);
        assertTrue(logPanel().contains("message='{bad'"));
        assertTrue(logPanel().contains("message='{\"cmd\":8}'"));
        assertTrue(logPanel().contains("Invalid command=INVALID"));
        assertEquals(1, CoreApplication.getWifiDevices().get("127.0.0.1:1666").rxPacketCounter);
    }

    @Test
    public void eachSentMessageCarriesItsPayloadKey() throws Exception {
        // Ping and identify carry an int, health is rounded to one decimal and sent as a string
        // under msg, a null string leaves the payload key out, and game info nests the app type
        // and the app's random id under json.
        handler.txPing(remote);
        handler.txGameIdentify(remote);
        handler.txPlayerHealth(remote, 72.46f);
        handler.sendMessage(remote, ControlHandler.Command.PLAYER_HEALTH, (String) null);
        handler.txGameInfo(remote);

        assertEquals("{\"cmd\":1,\"int\":0}", sent.get(0));
        assertEquals("{\"cmd\":2,\"int\":1}", sent.get(1));
        assertEquals("{\"cmd\":13,\"msg\":\"72.5\"}", sent.get(2));
        assertEquals("{\"cmd\":13}", sent.get(3));
        JSONObject info = new JSONObject(sent.get(4));
        assertEquals(3, info.getInt("cmd"));
        assertEquals(1, info.getJSONObject("json").getInt("app"));
        assertEquals(CoreApplication.getAppRandomIdStr(), info.getJSONObject("json").getString("id"));
    }

    @Test
    public void readyGreetsOnlyOnEntry() {
        // Two READY messages in a row greet only once, as the second finds the state already
        // READY.
        remote.setApplicationType(ControlHandler.ApplicationType.NEON_PROJECT);
        handler.rxPlayerState(remote, ControlHandler.PlayerState.READY);
        handler.rxPlayerState(remote, ControlHandler.PlayerState.READY);
        Host.run(0);

        // Once at the start, once for entering READY.
        assertEquals(2, logPanel().split("Hello! Pick a game", -1).length - 1);
        assertTrue(logPanel().contains("ooooooooooooo"));
        handler.gameDisconnect(remote);
    }

    @Test
    public void playerInfoStopsAtTheFirstBadField() throws Exception {
        // Fields apply in order until "color" fails as a string: score and number are set, colour
        // and lives stay 0, and the log records err=3.
        handler.rxPlayerInfo(remote, new JSONObject("{\"score\":7,\"no\":3,\"color\":\"red\",\"lives\":2}"));
        Host.run(0);

        assertEquals(7, player.getScore());
        assertEquals(3, player.playerNumber);
        assertEquals(0, player.getPlayerColor());
        assertEquals(0, player.getLives());
        assertTrue(logPanel().contains("rxPlayerInfo() err=3"));
    }

    @Test
    public void aRemoteSilentForThirtySecondsTimesOut() {
        player.setState(ControlHandler.PlayerState.READY);
        player.setRemote(remote);
        // 20 s of silence is under the 30 s limit, so Iterate keeps the player connected; at 31 s
        // Iterate disconnects it and clears its remote.
        Host.setField(RemoteDevice.class, "timestamp", remote, System.currentTimeMillis() - 20000);
        handler.Iterate();
        assertTrue(player.isGameConnected());

        Host.setField(RemoteDevice.class, "timestamp", remote, System.currentTimeMillis() - 31000);
        handler.Iterate();
        assertFalse(player.isGameConnected());
        assertNull(player.getRemote());
    }
}
