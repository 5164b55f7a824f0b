/*
 * Drives the control app end to end over Bluetooth under Robolectric: the adapter turning on,
 * discovery, connecting to a paired game and exchanging messages, losing the link, pairing an
 * unpaired device, the fallback to a second link when the first connect fails, and a retry that
 * ends in rejection. The game's side is played by Peer, which reads and writes the shadow socket's
 * streams on two daemon threads while the app's own client and connection threads run. UI steps go
 * through Host helpers that tap, draw and wait, and results are read back from the connector's
 * remote for the game's address and from the player info.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import app.CoreApplication;
import app.Host;
import app.NeonControlActivity;
import app.NeonControlApplication;

import game.ClientPlayerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import network.bluetooth.BluetoothClientThread;
import network.bluetooth.RemoteBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Job 7: a game over Bluetooth, at the other end of Robolectric's RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Addresses of the game and the phone; the connector's remotes are looked up by these strings.
     */
    private static final String GAME = "00:11:22:33:44:55";
    private static final String PHONE = "66:77:88:99:AA:BB";

    /** The game's end of the link: reads the app's lines, writes its own from one thread. */
    private static class Peer {
        /**
         * received gathers each line the app wrote; toSend holds lines for the writer thread,
         * where an empty string stops it.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final BlockingQueue<String> toSend = new LinkedBlockingQueue<>();

        Peer(ShadowBluetoothSocket socket) {
            Thread reader = new Thread(() -> {
                // Reads what the app wrote to its socket, line by line, until that stream ends or
                // fails.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink()))) {
                    for (String line; (line = in.readLine()) != null; ) received.add(line);
                } catch (IOException ignored) {
                }
            });
            // When this thread ends the link is gone: the app's next read fails.
            Thread writer = new Thread(() -> {
                try {
                    // The empty string is never written; taking it ends the loop and so the
                    // thread.
                    for (String line; !(line = toSend.take()).isEmpty(); ) {
                        socket.getInputStreamFeeder().write((line + "\n").getBytes());
                    }
                } catch (IOException | InterruptedException ignored) {
                }
            });
            // Daemon threads, so a thread still blocked on a read or a take does not keep the test
            // JVM running.
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }
    }

    private static void broadcast(Intent intent) {
        // Each broadcast is followed by Host.run(0) because the checks after it look at what the
        // app's receivers did.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.run(0);
    }

    @Test
    public void listsScansConnectsPlaysPairsAndLosesTheLink() {
        // Grants the permissions that scanning and connecting need, and makes the game a bonded
        // device before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice game = adapter.getRemoteDevice(GAME);
        shadowOf(game).setName("NEON game");
        shadowOf(adapter).setBondedDevices(Collections.singleton(game));
        NeonControlActivity activity = Host.start();

        shadowOf(adapter).setEnabled(true);
        // Turning the adapter on and announcing STATE_ON makes the app list the bonded game and
        // begin discovery.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(Host.draw(activity).contains("NEON game"));
        assertTrue(adapter.isDiscovering());

        // Discovery finds an unpaired phone, listed while scanning.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice phone = adapter.getRemoteDevice(PHONE);
        shadowOf(phone).setName("Phone");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        assertTrue(Host.draw(activity).contains("Phone"));

        // Connect to the paired game; it answers the app's identify and state request.
        Host.tapRow(activity, GAME);
        // Tapping the right bar with the game's row selected starts the connection, whose thread
        // appears asynchronously, hence the waitFor before the Peer is attached.
        Host.tap(activity, Host.ui(activity).rRightBar);
        RemoteBluetoothDevice remote = CoreApplication.getBluetoothConnector().getRemote(GAME);
        assertTrue(Host.waitFor(() -> remote.getConnectionThread() != null));
        // Peer can attach only once the connection thread's socket exists.
        Peer peer = new Peer(shadowOf(remote.getConnectionThread().getSocket()));
        // The app sends command 4 with int 2 first; the game's replies of command 5 with int 2 and
        // then int 3 make the player ready, bound to this remote, and then playing.
        assertTrue(Host.waitFor(() -> peer.received.contains("{\"cmd\":4,\"int\":2}")));
        peer.toSend.add("{\"cmd\":5,\"int\":2}");
        ClientPlayerInfo player = NeonControlApplication.instance().getPlayerInfo();
        assertTrue(Host.waitFor(player::isGameReady));
        assertSame(remote, player.getRemote());
        peer.toSend.add("{\"cmd\":5,\"int\":3}");
        assertTrue(Host.waitFor(player::isGamePlaying));

        // The link is lost: the player is disconnected.
        peer.toSend.add("");
        // After the writer stops, the player loses its remote and the remote's Bluetooth state
        // drops to 0.
        assertTrue(Host.waitFor(() -> !player.isGameConnected()));
        assertNull(player.getRemote());
        assertEquals(0, remote.getBtState());

        // The phone is not paired: Connect pairs it.
        Host.tapRow(activity, PHONE);
        assertTrue(Host.draw(activity).contains("Pair"));
        // The shadow is told bonding succeeds, so tapping the bar bonds the phone and opens no
        // connection thread.
        shadowOf(phone).setCreatedBond(true);
        Host.tap(activity, Host.ui(activity).rRightBar);
        assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
        assertNull(CoreApplication.getBluetoothConnector().getRemote(PHONE).getConnectionThread());
    }

    @Test
    public void aGameReachedOnlyOnChannelOneIsPlayedOverTheFallbackLink() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Host.start();
        BluetoothConnector connector = CoreApplication.getBluetoothConnector();
        // As BluetoothConnector.startClientThread builds it. Its first socket is closed, so the
        // first connect fails.
        BluetoothClientThread client = new BluetoothClientThread(connector, adapter.getRemoteDevice(GAME), false);
        // The remote already exists after the constructor and holds the socket in its private
        // btSocket field.
        RemoteBluetoothDevice remote = connector.getRemote(GAME);
        ((BluetoothSocket) Host.field(RemoteBluetoothDevice.class, "btSocket", remote)).close();
        // run is called on the test thread, so the fallback attempt has finished before the
        // failure count is read.
        client.run();
        // Not counted as a failure, so no retry took over.
        assertEquals(0, remote.getConnectFailures());

        Peer peer = new Peer(shadowOf(remote.getConnectionThread().getSocket()));
        assertTrue(Host.waitFor(() -> peer.received.contains("{\"cmd\":4,\"int\":2}")));
        // Besides command 4, the app sent a command 2 message over the fallback link.
        assertTrue(peer.received.stream().anyMatch(l -> l.startsWith("{\"cmd\":2,")));

        // A new link to the game replaces this one; the old one's end leaves the new link be.
        Thread old = remote.getConnectionThread();
        new BluetoothClientThread(connector, adapter.getRemoteDevice(GAME), false).run();
        Thread replacing = remote.getConnectionThread();
        // Command 28 and then the empty line end the first link's writer; after the old thread
        // dies, the remote must still hold the replacing thread and a connected state.
        peer.toSend.add("{\"cmd\":28,\"int\":0}");
        peer.toSend.add("");
        assertTrue(Host.waitFor(() -> !old.isAlive()));
        assertSame(replacing, remote.getConnectionThread());
        assertEquals(BluetoothConnector.NEON_BT_STATE_CONNECTED, remote.getBtState());
    }

    @Test
    public void aGameWhoseSocketCannotBeMadeIsRetriedOnceThenRejected() {
        Host.start();
        BluetoothConnector connector = CoreApplication.getBluetoothConnector();
        // With the adapter off, Android makes no RFCOMM socket.
        BluetoothClientThread client = new BluetoothClientThread(connector, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GAME), false);
        // The failure starts a retry that fails too; the remote ends up rejected with state NONE,
        // which can take a moment, hence waitFor.
        client.run();

        RemoteBluetoothDevice remote = connector.getRemote(GAME);
        assertTrue(Host.waitFor(remote::isConnectionRejected));
        assertEquals(BluetoothConnector.NEON_BT_STATE_NONE, remote.getBtState());
    }
}
