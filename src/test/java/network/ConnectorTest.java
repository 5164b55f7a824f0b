/*
 * Checks connector rules without a game on the other end: the Wi-Fi connector keeps one remote per
 * address and port, drops unicast messages it cannot send, lets its multicast lock go and asks
 * unidentified games again; the Bluetooth connector orders its device list, drops unpaired devices
 * when a scan starts, and retries a failed connection once before rejecting. Before each test the
 * adapter is enabled and BLUETOOTH_CONNECT granted, and Bluetooth remotes are registered through
 * bluetoothRemote.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import app.CoreApplication;
import app.Host;
import app.NeonControlApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import network.bluetooth.RemoteBluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowContextImpl;

/** The connectors' rules: where a Wi-Fi message may go, one device per address, Bluetooth's list and retry. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    /**
     * The app's Bluetooth connector, fetched after the adapter is enabled.
     */
    private BluetoothConnector bluetooth;

    @Before
    public void start() {
        shadowOf(CoreApplication.instance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetooth = CoreApplication.getBluetoothConnector();
    }

    /**
     * Registers the device under its address and name with the connector and sets the paired flag
     * directly rather than through a bond.
     */
    private RemoteBluetoothDevice bluetoothRemote(String address, String name, boolean paired) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        RemoteBluetoothDevice remote = bluetooth.getRemote(device);
        remote.paired = paired;
        return remote;
    }

    @Test
    public void wifiMessagesWithNowhereToGoAreDroppedAndEachAddressIsOneDevice() {
        WifiConnector wifi = CoreApplication.getWifiConnector();
        RemoteWifiDevice game = wifi.getRemoteDevice("127.0.0.1", WifiConnector.NEON_SERVER_PORT);
        // The same address and port give the same object and another port gives a second one, so
        // two devices are known.
        assertSame(game, wifi.getRemoteDevice("127.0.0.1", WifiConnector.NEON_SERVER_PORT));
        assertNotSame(game, wifi.getRemoteDevice("127.0.0.1", WifiConnector.SEATTLE_SERVER_PORT));
        assertEquals(2, wifi.getRemoteDevices().size());

        // Before Wi-Fi is up a unicast message is neither sent nor counted, while a broadcast
        // device with no address still queues the line with a trailing newline.
        game.sendMessage("x");
        assertEquals(0, game.txPacketCounter);
        RemoteWifiDevice broadcast = new RemoteWifiDevice(wifi, null, WifiConnector.CLIENT_PORT);
        broadcast.setBroadcast(true);
        broadcast.sendMessage("x");
        assertEquals("x\n", broadcast.getMsgQueue().peek());

        Host.wifi(true, true);
        // With Wi-Fi on, the same kind of send is counted.
        game.sendMessage("y");
        assertEquals(1, game.txPacketCounter);
        Host.stopWifi();
    }

    @Test
    public void wifiLetsItsMulticastLockGoWhenUnregisteredAndStartsWithoutAWifiService() {
        WifiConnector wifi = CoreApplication.getWifiConnector();
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) Host.field(WifiConnector.class, "multicastLock", wifi);
        // The lock is held once the connector is running and released by unregisterReceiver.
        assertTrue(lock.isHeld());
        wifi.unregisterReceiver();
        assertFalse(lock.isHeld());

        ((ShadowContextImpl) Shadow.extract(CoreApplication.instance().getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        assertFalse(new ClientWifiConnector(NeonControlApplication.getControlHandler()).adapterExists());
    }

    @Test
    public void gamesNotYetIdentifiedAreAskedAgainAtMostOnceInTheWindow() {
        ClientWifiConnector wifi = NeonControlApplication.getWifiConnector();
        RemoteWifiDevice silent = wifi.getRemoteDevice("127.0.0.1", WifiConnector.NEON_SERVER_PORT);
        RemoteWifiDevice known = wifi.getRemoteDevice("127.0.0.1", WifiConnector.BERLIN_SERVER_PORT);
        // Only the remote on the Berlin port has an identity; the one on the NEON port has never
        // answered.
        known.setIdentificationFromLinearString("a/GameServer/BERLIN stand-in/4");

        Host.wifi(true, true);
        // One ping round plus 200 ms of queued work sends exactly one packet to the silent game
        // and none to the identified one.
        wifi.connectionPing();
        Host.run(200);
        assertEquals(1, silent.txPacketCounter);
        assertEquals(0, known.txPacketCounter);
        Host.stopWifi();
    }

    @Test
    public void bluetoothListsNeonsFirstThenPairedThenNamed() {
        // Scanning is turned on before the devices join, since starting a scan drops the unpaired
        // ones.
        bluetooth.setScanning(true);
        // Listed in the order 05, 04, 03, 02: each joins a list of the devices it goes before.
        RemoteBluetoothDevice unnamed = bluetoothRemote("00:00:00:00:00:05", null, false);
        RemoteBluetoothDevice phone = bluetoothRemote("00:00:00:00:00:04", "Phone", false);
        RemoteBluetoothDevice tablet = bluetoothRemote("00:00:00:00:00:03", "Tablet", true);
        RemoteBluetoothDevice neon = bluetoothRemote("00:00:00:00:00:02", "my neon", false);
        bluetooth.updateDeviceList();

        // The device named "my neon" leads, then the paired tablet, then the named phone, and the
        // unnamed device comes last, the reverse of their order of joining.
        assertEquals(List.of(neon, tablet, phone, unnamed), new ArrayList<>(bluetooth.getRemoteDevices()));
    }

    @Test
    public void aStartingScanDropsTheUnpairedDevices() {
        bluetoothRemote("00:00:00:00:00:02", "Phone", false);
        RemoteBluetoothDevice tablet = bluetoothRemote("00:00:00:00:00:03", "Tablet", true);

        // Starting the scan leaves only the paired tablet in the map, keyed by its id string.
        bluetooth.setScanning(true);
        assertEquals(List.of(tablet.getIdString()), new ArrayList<>(bluetooth.getRemoteDeviceMap().keySet()));
    }

    @Test
    public void aFailedConnectionIsRetriedOnceThenRejected() {
        RemoteBluetoothDevice game = bluetoothRemote("00:11:22:33:44:55", "NEON game", true);

        // The first failure starts a retry that connects, so the remote is not rejected and has a
        // connection thread whose socket is kept below.
        bluetooth.connectionFailed(game);
        assertTrue(Host.waitFor(() -> game.getBtState() == BluetoothConnector.NEON_BT_STATE_CONNECTED));
        assertFalse(game.isConnectionRejected());
        ShadowBluetoothSocket link = shadowOf(game.getConnectionThread().getSocket());

        // A second failure rejects the remote and sets its state to NONE.
        bluetooth.connectionFailed(game);
        assertTrue(game.isConnectionRejected());
        assertEquals(BluetoothConnector.NEON_BT_STATE_NONE, game.getBtState());
        // One last byte lets the retry's reading thread see the closed state and end.
        new Thread(() -> {
            try {
                link.getInputStreamFeeder().write('\n');
            } catch (IOException ignored) {
            }
        }).start();
    }
}
