/*
 * Drives the app under Robolectric against a GameServer running on loopback. Each test starts the
 * server, starts the activity, switches Wi-Fi on and waits until the server's UDP announcement
 * puts a row for it in the app's device list. Taps and touches on the activity's UI rectangles
 * then produce JSON lines, which the server records in its received queue. Events pushed with
 * game.event change the player's state, which the tests poll. The server and Wi-Fi are shut down
 * after every test, so the next test can bind the same game port again.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.MotionEvent;

import app.CoreApplication;
import app.Host;
import app.NeonControlActivity;
import app.NeonControlApplication;

import game.ClientPlayerInfo;
import game.Controller;
import game.CoreGame;
import game.GameHelper;
import game.GameState;

import gameserver.GameServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 6 and 11, played against the stand-in game server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WifiGameTest {
    /**
     * Null when a test fails before creating the server, which is why stop checks it.
     */
    private GameServer game;
    private NeonControlActivity activity;

    /**
     * Closing the server stops its UDP and TCP loops and releases the port; Wi-Fi is stopped even
     * when no server was made.
     */
    @After
    public void stop() {
        if (game != null) game.close();
        Host.stopWifi();
    }

    /**
     * Set by find; it forms the second half of the device map key.
     */
    private int port;

    private RemoteWifiDevice found() {
        return CoreApplication.getWifiDevices().get("127.0.0.1:" + port);
    }

    /** The app started, Wi-Fi connected and the stand-in found and identified. */
    private RemoteWifiDevice find(String type) throws IOException {
        game = new GameServer(type, "127.0.0.1");
        game.start();
        // The app's port constant must match the port the server binds for the same type, or
        // found() looks under the wrong key.
        port = type.equals("SEATTLE") ? WifiConnector.SEATTLE_SERVER_PORT : WifiConnector.NEON_SERVER_PORT;
        activity = Host.start();
        Host.wifi(true, true);
        // The row alone is not enough: the model is only filled once the server has answered the
        // app's identify request with its GAME_INFO json.
        assertTrue(Host.waitFor(() -> found() != null && !found().getDeviceModel().isEmpty()));
        return found();
    }

    /** Tap the game's row, then "Connect". */
    private RemoteWifiDevice connect(String type) throws IOException {
        RemoteWifiDevice remote = find(type);
        // Selects the row first, since the right bar acts as Connect only for the selected device.
        Host.tapRow(activity, remote.getIdString());
        Host.tap(activity, Host.ui(activity).rRightBar);
        // Ready means the server has sent PLAYER_STATE READY from its ready(), together with
        // player info and health.
        assertTrue(Host.waitFor(() -> player().isGameReady()));
        return remote;
    }

    /**
     * Read afresh on each call, so polling lambdas always see the current state.
     */
    private static ClientPlayerInfo player() {
        return NeonControlApplication.instance().getPlayerInfo();
    }

    /** Waits for the game to receive the line, without running the app's main looper. */
    private boolean arrives(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // received is a LinkedBlockingQueue that the server's threads add to, so it can be polled
        // from the test thread.
        while (!game.received.contains(line) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a line that arrives right at the deadline still
        // counts.
        return game.received.contains(line);
    }

    private static String buttons(int bits) {
        // Builds the exact line expected for command 7 with a button bitmask; bits 0 gives
        // {"cmd":7,"int":0}, the release message, and contains compares whole lines.
        return "{\"cmd\":7,\"int\":" + bits + "}";
    }

    /** Touches the control pad at (dx, dy) of the rectangle. */
    private void touchPad(int action, RectF pad, float dx, float dy) {
        // Turns fractions into screen points: with dx 0.5, dy 0.8 on a pad at left 100, top 200,
        // 400 wide and 300 high, the touch lands at (300, 440).
        Host.touch(activity, action, pad.left + dx * pad.width(), pad.top + dy * pad.height());
    }

    @Test
    public void findsTheGameAndListsItWithItsIcon() throws IOException {
        RemoteWifiDevice remote = find("NEON");

        // The name comes from the "name" field of the server's GAME_INFO reply.
        assertEquals("NEON stand-in", remote.getDeviceName());
        assertTrue(remote.isNeonProject());
        List<Object> drawn = Host.draw(activity);
        // The drawn row joins the model and the name.
        assertTrue(drawn.contains("GameServer (NEON stand-in)"));
        assertTrue(drawn.contains(CoreGame.helper().icon_pacman));
        // The app told the game who it is and answered its ping.
        assertTrue(Host.waitFor(() -> game.received.stream().anyMatch(l -> l.startsWith("{\"cmd\":3,\"json\":{") && l.contains("\"app\":1"))));
        assertTrue(Host.waitFor(() -> game.received.contains("{\"cmd\":28,\"int\":0}")));
    }

    @Test
    public void wifiJoiningAfterSwitchOnStillFindsTheGameWithOneUdpThread() throws IOException {
        // Built by hand instead of with find, so the test controls every Host.wifi call itself.
        game = new GameServer("NEON", "127.0.0.1");
        game.start();
        port = WifiConnector.NEON_SERVER_PORT;
        Host.start();

        // Host.wifi is called with its second argument false and then true, twice, with discovery
        // confirmed between the two rounds.
        Host.wifi(true, false);
        Host.wifi(true, true);
        assertTrue(Host.waitFor(() -> found() != null));
        Host.wifi(true, false);
        Host.wifi(true, true);

        assertTrue(CoreApplication.getWifiConnector().isConnected());
        // Exactly one UDP receiver on the app's port must be alive after the repeated calls.
        assertEquals(1, alive("UdpCommunicationThread() localPort=1777"));
        // Once the list is emptied, only the server's next announcement, sent every 2 seconds, can
        // bring the row back, which shows the single receiver still works.
        CoreApplication.getWifiConnector().cleanupRemoteDevices();
        assertTrue(Host.waitFor(() -> found() != null));
    }

    @Test
    public void connectGetsReadyAndShowsTheController() throws IOException {
        RemoteWifiDevice remote = connect("NEON");

        // The player holds the same object that the device list holds.
        assertSame(remote, player().getRemote());
        assertEquals(GameState.GameType.NEON, CoreGame.getGameType());
        assertTrue(Host.draw(activity).contains("Connected to: NEON stand-in"));
        // Nothing else to send: the app pings the game.
        assertTrue(Host.waitFor(() -> game.received.contains("{\"cmd\":1,\"int\":0}")));

        // The game closes its side: the app's end of the link ends too.
        game.close();
        // Closing the server closes the player's stream, so the app's TCP thread must end, as
        // counted by alive.
        assertTrue(Host.waitFor(() -> alive("TcpConnectionThread()") == 0));
    }

    @Test
    public void connectWithNothingListeningIsLoggedAndTheSelectionStays() throws IOException {
        RemoteWifiDevice remote = find("NEON");
        // Closed right after discovery, so nothing accepts on the game port when Connect is
        // tapped.
        game.close();

        Host.tapRow(activity, remote.getIdString());
        Host.tap(activity, Host.ui(activity).rRightBar);

        assertTrue(Host.waitFor(() -> CoreApplication.instance().getLogList().getText().toString()
                .contains("TcpClientThread.run() remote=127.0.0.1:1666 err=")));
        assertFalse(player().isGameConnected());
        // The list with its Exit entry stays on screen instead of the controller.
        assertTrue(Host.draw(activity).contains("Exit"));
    }

    @Test
    public void beforeTheGameLivesChangeColourAndTheLowerPadStartsAfterThreeSeconds() throws IOException {
        connect("NEON");
        GameHelper.UIHelper ui = Host.ui(activity);
        Host.draw(activity);

        // The tap sends PLAYER_COLOR; the server steps color by color % 7 + 1, from 1 to 2, and
        // sends player info back.
        Host.tap(activity, ui.rectLivesTouch);
        assertTrue(Host.waitFor(() -> player().getPlayerColor() == 2));

        // A tap on the lower part of the pad within the first three seconds must not send
        // GAME_START (cmd 30).
        touchPad(MotionEvent.ACTION_DOWN, ui.rControlIn, 0.5f, 0.8f);
        touchPad(MotionEvent.ACTION_UP, ui.rControlIn, 0.5f, 0.8f);
        Host.run(200);
        assertFalse(game.received.contains("{\"cmd\":30,\"int\":0}"));

        // After 3000 ms on the looper the same touch sends GAME_START, and the server answers
        // PLAYING.
        Host.run(3000);
        touchPad(MotionEvent.ACTION_DOWN, ui.rControlIn, 0.5f, 0.8f);
        assertTrue(Host.waitFor(() -> player().isGamePlaying()));
        // The server replies only after it has recorded the line, so it is already there once the
        // player is playing.
        assertTrue(game.received.contains("{\"cmd\":30,\"int\":0}"));
    }

    @Test
    public void playingNeonSendsTheOctagonButtonsAtOnceAndZeroOnRelease() throws Exception {
        connect("NEON");
        RectF pad = Host.ui(activity).rArrowsIn;
        // Touches before the game plays send no command 7 at all, so any line with that prefix
        // counts against the test.
        touchPad(MotionEvent.ACTION_DOWN, pad, 0.05f, 0.2f);
        touchPad(MotionEvent.ACTION_UP, pad, 0.05f, 0.2f);
        Host.run(300);
        assertTrue(game.received.stream().noneMatch(l -> l.startsWith("{\"cmd\":7,")));

        // Sent as PLAYER_STATE PLAYING.
        game.event("resume");
        assertTrue(Host.waitFor(() -> player().isGamePlaying()));
        // The left edge at mid-height hits only the LEFT button.
        touchPad(MotionEvent.ACTION_DOWN, pad, 0.05f, 0.5f);
        assertTrue(arrives(buttons(Controller.Button.LEFT.getBit())));
        // Cleared so that the zero line found next can only come from the release.
        game.received.clear();
        touchPad(MotionEvent.ACTION_UP, pad, 0.05f, 0.5f);
        assertTrue(arrives(buttons(0)));
    }

    @Test
    public void playingSeattleSendsTheMatrixCornerAndTheFunctionPad() throws Exception {
        connect("SEATTLE");
        game.event("resume");
        assertTrue(Host.waitFor(() -> player().isGamePlaying()));
        GameHelper.UIHelper ui = Host.ui(activity);

        // The top-left corner of the arrow matrix sets both LEFT and UP, ORed into one mask.
        touchPad(MotionEvent.ACTION_DOWN, ui.rArrowsIn, 0.1f, 0.1f);
        assertTrue(arrives(buttons(Controller.Button.LEFT.getBit() | Controller.Button.UP.getBit())));
        touchPad(MotionEvent.ACTION_UP, ui.rArrowsIn, 0.1f, 0.1f);

        // A tap in the upper middle of the function pad sends FUNC1.
        touchPad(MotionEvent.ACTION_DOWN, ui.rControlPadIn, 0.5f, 0.25f);
        touchPad(MotionEvent.ACTION_UP, ui.rControlPadIn, 0.5f, 0.25f);
        assertTrue(arrives(buttons(Controller.Button.FUNC1.getBit())));
    }

    @Test
    public void gameEventsReachThePlayerAndGameOverRestartsOnTouch() throws IOException {
        connect("NEON");
        game.event("resume");
        // The server answers with PLAYER_INFO holding this score, 3 lives and size 1.5, which the
        // assertions below read.
        game.event("score 42");
        // Health is sent as a quoted string in a "msg" field.
        game.event("health 40");
        game.event("collision");
        assertTrue(Host.waitFor(() -> player().getScore() == 42 && player().getHealth() == 40f));
        assertEquals(3, player().getLives());
        assertEquals(1.5f, player().getPlayerSize(), 0f);
        Vibrator vibrator = (Vibrator) CoreApplication.instance().getSystemService(Context.VIBRATOR_SERVICE);
        // The collision vibrates once; Robolectric's shadow gives the pattern last used.
        assertArrayEquals(new long[] {0, 7}, shadowOf(vibrator).getPattern());

        game.event("pause");
        assertTrue(Host.waitFor(() -> player().isGamePaused()));
        assertTrue(Host.draw(activity).contains("Paused"));

        game.event("over");
        assertTrue(Host.waitFor(() -> player().isGameOver()));
        assertTrue(Host.draw(activity).contains("Touch to restart"));
        // On game over the right bar sends GAME_RESTART (cmd 31), which the server answers with
        // ready().
        Host.tap(activity, Host.ui(activity).rRightBar);
        assertTrue(Host.waitFor(() -> player().isGameReady()));
        assertTrue(game.received.contains("{\"cmd\":31,\"int\":0}"));

        Host.draw(activity);
        // The top command sends PLAYER_DISCONNECT (cmd 29); the server answers DISCONNECTED, and
        // the app then drops its remote.
        Host.tap(activity, Host.ui(activity).rectTopCommand);
        assertTrue(Host.waitFor(() -> !player().isGameConnected()));
        assertTrue(game.received.contains("{\"cmd\":29,\"int\":0}"));
        assertNull(player().getRemote());
    }

    @Test
    public void closeTcpThenRejectMarksTheRowAndDisconnectedResets() throws IOException {
        RemoteWifiDevice remote = connect("NEON");
        WifiConnector wifi = CoreApplication.getWifiConnector();

        // CLOSE_TCP makes the server drop its player stream, so from here its events go over UDP
        // to the app's port.
        game.event("close");
        assertTrue(Host.waitFor(() -> !wifi.connectionThreadExistsForPort(remote.getPort())));

        // Arrives over UDP; the row is marked and the remote kept, while the list is shown again.
        game.event("reject");
        assertTrue(Host.waitFor(remote::isConnectionRejected));
        assertFalse(player().isGameConnected());
        assertSame(remote, player().getRemote());
        assertTrue(Host.draw(activity).contains("GameServer (NEON stand-in)"));

        // The remote is still selected, so the right bar reconnects without a new row tap.
        Host.tap(activity, Host.ui(activity).rRightBar);
        assertTrue(Host.waitFor(() -> player().isGameReady()));
        // Disconnect resets color, game type and remote.
        game.event("disconnect");
        assertTrue(Host.waitFor(() -> !player().isGameConnected()));
        assertNull(player().getRemote());
        assertEquals(0, player().getPlayerColor());
        assertEquals(GameState.GameType.NONE, CoreGame.getGameType());

        // Connected again: the new link replaces the old one in the register, and CLOSE_TCP ends it.
        Host.tapRow(activity, remote.getIdString());
        Host.tap(activity, Host.ui(activity).rRightBar);
        assertTrue(Host.waitFor(() -> player().isGameReady()));
        assertTrue(Host.waitFor(() -> alive("TcpConnectionThread()") == 1));
        assertTrue(wifi.connectionThreadExistsForPort(remote.getPort()));
        game.event("close");
        assertTrue(Host.waitFor(() -> alive("TcpConnectionThread()") == 0));
    }

    /** Live threads whose name starts so. */
    private static long alive(String name) {
        // Counts over every thread in the JVM and matches by prefix, so names carrying more text
        // after the prefix are counted too.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith(name) && t.isAlive()).count();
    }

    @Test
    public void swipesScrollTheListBetweenColumns() throws IOException {
        find("NEON");
        // More games announce themselves than one column holds.
        List<DatagramSocket> games = new ArrayList<>();
        // The same GAME_IDENTIFY line with app type 2 that the server announces for NEON.
        byte[] identify = "{\"cmd\":2,\"int\":2}\n".getBytes();
        for (int i = 0; i < 30; i++) {
            // Each socket takes its own ephemeral port, so each one becomes a separate key and
            // row: 30 new rows plus the server's gives 31.
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            socket.send(new DatagramPacket(identify, identify.length, InetAddress.getLoopbackAddress(), WifiConnector.CLIENT_PORT));
            games.add(socket);
        }
        assertTrue(Host.waitFor(() -> CoreApplication.getWifiDevices().size() == 31));
        // Closed once registered; the list keeps the rows.
        games.forEach(DatagramSocket::close);
        RectF list = Host.ui(activity).rControlIn;
        // The header is only on the first column, so its presence shows which column is drawn.
        assertTrue(Host.draw(activity).contains("Wi-Fi"));

        // A right-to-left swipe moves to the next column, and the opposite swipe returns.
        swipe(list, 0.9f, 0.1f);
        assertFalse(Host.draw(activity).contains("Wi-Fi"));
        swipe(list, 0.1f, 0.9f);
        assertTrue(Host.draw(activity).contains("Wi-Fi"));
    }

    private void swipe(RectF list, float fromDx, float toDx) {
        // Only DOWN and UP are sent, at mid-height; the horizontal distance between them decides
        // the direction.
        touchPad(MotionEvent.ACTION_DOWN, list, fromDx, 0.5f);
        touchPad(MotionEvent.ACTION_UP, list, toDx, 0.5f);
    }
}
