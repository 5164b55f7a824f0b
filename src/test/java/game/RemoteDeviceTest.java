/*
 * Exercises RemoteDevice through a Wi-Fi remote on loopback and one Bluetooth remote: the line
 * buffer that rejoins received chunks into messages, identity set from JSON or from a
 * slash-separated string, and the time windows behind isAlive, isDead and isConnectionRejected.
 * Time is moved by rewriting the private timestamp field or the rejection time rather than by
 * sleeping.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import app.CoreApplication;
import app.Host;

import java.net.Inet4Address;
import java.net.InetAddress;

import network.RemoteWifiDevice;
import network.bluetooth.RemoteBluetoothDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a remote keeps of its peer: buffered lines, identity, and its alive, dead and rejected windows. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {

    private static RemoteWifiDevice wifiDevice() throws Exception {
        return new RemoteWifiDevice(CoreApplication.getWifiConnector(), (Inet4Address) InetAddress.getByName("127.0.0.1"), 1666);
    }

    /** Moves the time the peer was last heard from into the past. */
    private static void lastSeen(RemoteDevice remote, long msAgo) {
        // Backdates the private field so the alive and dead windows can be reached without real
        // delays.
        Host.setField(RemoteDevice.class, "timestamp", remote, System.currentTimeMillis() - msAgo);
    }

    @Test
    public void linesAreRejoinedAcrossChunksAndEmptyLinesDropped() throws Exception {
        RemoteDevice remote = wifiDevice();
        // The trailing "b" has no newline yet, so it stays buffered and only "a" can be polled.
        remote.addReceivedData("a\nb");
        assertEquals("a", remote.pollReceivedMessage());
        assertNull(remote.pollReceivedMessage());

        // This chunk completes the buffered "b" into "bc", and the two empty lines before "d"
        // yield no messages.
        remote.addReceivedData("c\n\n\nd\n");
        assertEquals("bc", remote.pollReceivedMessage());
        assertEquals("d", remote.pollReceivedMessage());
        assertNull(remote.pollReceivedMessage());
    }

    @Test
    public void identityComesFromJsonAndAMissingKeyLeavesTheTypeInvalid() throws Exception {
        RemoteDevice remote = wifiDevice();
        // An app value of 3 marks the Seattle project, and the "name" key is used as the readable
        // id.
        remote.setIdentityInfo(new JSONObject("{\"id\":\"a\",\"model\":\"M\",\"name\":\"N\",\"app\":3}"));
        assertTrue(remote.isSeattleProject());
        assertEquals("N", remote.getReadableDeviceId());

        // With "name" missing, the model becomes the readable id and neither project type is set,
        // even though app is 4.
        remote.setIdentityInfo(new JSONObject("{\"id\":\"b\",\"model\":\"M2\",\"app\":4}"));
        assertEquals("b", remote.getDeviceId());
        assertEquals("M2", remote.getReadableDeviceId());
        assertFalse(remote.isSeattleProject() || remote.isBerlinProject());

        // The string holds id, model, name and app separated by slashes; four fields with app 4
        // give a Berlin project, while the five-field string leaves the id at c.
        remote.setIdentificationFromLinearString("c/M3/N3/4");
        assertTrue(remote.isBerlinProject());
        remote.setIdentificationFromLinearString("d/M4/N/4/x");
        assertEquals("c", remote.getDeviceId());
    }

    @Test
    public void aliveUnderTenSecondsDeadAfterThirtyRejectedForTen() throws Exception {
        RemoteDevice remote = wifiDevice();
        // A remote never heard from is neither alive, dead nor rejected.
        assertFalse(remote.isAlive() || remote.isDead() || remote.isConnectionRejected());

        remote.updateTimestamp();
        assertTrue(remote.isAlive());
        // After 20 s of silence a Wi-Fi remote is neither alive nor dead; after 31 s it is dead.
        lastSeen(remote, 20000);
        assertFalse(remote.isAlive() || remote.isDead());
        lastSeen(remote, 31000);
        assertTrue(remote.isDead());

        remote.connectionRejected();
        assertTrue(remote.isConnectionRejected());
        // Backdating the rejection time by just over 10 s ends the rejection window.
        remote.timestampConnectionRejected -= 10001;
        assertFalse(remote.isConnectionRejected());
    }

    @Test
    public void aBluetoothRemoteIsAliveOnlyWhileConnectedAndNeverDead() throws Exception {
        RemoteBluetoothDevice remote = new RemoteBluetoothDevice(CoreApplication.getBluetoothConnector(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // A Bluetooth remote with no connection is not alive even right after being heard from,
        // and a minute of silence still does not make it dead.
        remote.updateTimestamp();
        assertFalse(remote.isAlive());
        lastSeen(remote, 60000);
        assertFalse(remote.isDead());
    }
}
