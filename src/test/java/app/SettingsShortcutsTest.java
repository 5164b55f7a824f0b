/*
 * Checks the Wi-Fi and Bluetooth icons and toggles of the control view. Each test starts the
 * activity with Host.start, then taps the icon rectangles held by the view's UIHelper. It reads
 * the settings intents queued on the application, or checks the adapter state after a toggle.
 * Wi-Fi is stopped after each test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the Wi-Fi and Bluetooth icons open the system settings; the toggles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsShortcutsTest {

    /**
     * stopWifi switches Wi-Fi off, forgets found games and waits 300 ms, so that no Wi-Fi thread
     * outlives the test.
     */
    @After
    public void stop() {
        Host.stopWifi();
    }

    /** The next Wi-Fi or Bluetooth settings screen started, passing over the start's permission screens. */
    private static String nextSettings() {
        // Only these two settings actions count. Any other started intent is removed from the
        // queue and passed over.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_WIFI_SETTINGS.equals(next.getAction()) || Settings.ACTION_BLUETOOTH_SETTINGS.equals(next.getAction())) {
                return next.getAction();
            }
        }
        return null;
    }

    @Test
    public void iconsOpenSettingsWhenOffOrNotConnectedAndOnLongPressAlways() {
        NeonControlActivity activity = Host.start();
        game.GameHelper.UIHelper ui = Host.ui(activity);
        // Right after the start no Wi-Fi network is reported connected, so a tap opens the Wi-Fi
        // settings.
        Host.tap(activity, ui.rIconWifi);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextSettings());
        Host.tap(activity, ui.rIconBlue);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextSettings());

        Host.wifi(true, true);
        Host.tap(activity, ui.rIconWifi);
        // Once connected, a short tap opens nothing.
        assertNull(nextSettings());
        // Held for two seconds.
        Host.touch(activity, MotionEvent.ACTION_DOWN, ui.rIconWifi.centerX(), ui.rIconWifi.centerY());
        // Real time is used, because the hold is measured between the down and the later move. The
        // settings are opened by the move, 2.1 s after the down.
        Host.sleep(2100);
        Host.touch(activity, MotionEvent.ACTION_MOVE, ui.rIconWifi.centerX(), ui.rIconWifi.centerY());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextSettings());
    }

    @Test
    public void togglesSwitchTheAdapters() {
        Host.start();
        WifiManager wifi = (WifiManager) CoreApplication.instance().getSystemService(Context.WIFI_SERVICE);
        boolean wifiOn = wifi.isWifiEnabled();
        CoreApplication.getWifiConnector().toggleWifi();
        assertEquals(!wifiOn, wifi.isWifiEnabled());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        CoreApplication.getBluetoothConnector().toggleBluetooth();
        // The first toggle leaves the adapter off. After BLUETOOTH_CONNECT is granted, the second
        // turns it on.
        assertFalse(adapter.isEnabled());
        shadowOf(CoreApplication.instance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CoreApplication.getBluetoothConnector().toggleBluetooth();
        assertTrue(adapter.isEnabled());
    }
}
