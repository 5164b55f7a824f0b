/*
 * Tests the permission screen through Robolectric. Host.start launches the main activity, and
 * nextRequest takes the PermissionsRequestActivity intent that the start queued. answer builds
 * that activity from the intent, reads what the shadow recorded it asking, grants or denies every
 * entry, delivers the result, then idles the main looper. A ResultReceiver placed in the intent's
 * "receiver" extra captures what the screen reports. It must be put in before the intent builds
 * the activity, so that the activity's intent carries it.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.Arrays;

import network.BluetoothConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 12, and the start asking for BLUETOOTH_SCAN (SDK 31 and later) so that scanning can run. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /** The next PermissionsRequestActivity started, passing over other screens. */
    private static Intent nextRequest() {
        // getNextStartedActivity removes each intent it returns, so skipped screens are consumed
        // too, and a second call never sees them again. Null means the queue is empty.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Action-only intents, such as settings screens, have no component, hence the null
            // check.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PermissionsHelper.PermissionsRequestActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The request activity asks; the user answers for all it asked. */
    private static PermissionsHelper.PermissionsRequestActivity answer(Intent request, boolean grant) {
        // setup runs create, start and resume. The permission request the activity makes then is
        // what the shadow reports as last requested.
        PermissionsHelper.PermissionsRequestActivity activity = Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, request).setup().get();
        return answer(activity, shadowOf(activity).getLastRequestedPermission(), grant);
    }

    private static PermissionsHelper.PermissionsRequestActivity answer(PermissionsHelper.PermissionsRequestActivity activity,
            ShadowActivity.PermissionsRequest asked, boolean grant) {
        // One result per asked permission, all granted or all denied, matching the array length
        // the system would pass.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The shadow application is also granted, so later permission checks, such as canScan, see
        // the grant. A denial leaves the app's state as it was.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // run(0) still idles the looper once, because its loop is a do-while, so work posted by
        // the result handler has run before the caller asserts.
        Host.run(0);
        return activity;
    }

    /**
     * The adapter is switched on and the state broadcast sent as Android does, then the looper
     * runs so registered receivers get it.
     */
    private static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.run(0);
    }

    @Test
    public void firstStartAsksForBluetoothScanAndOnceGrantedScanBluetoothDiscovers() {
        Host.start();
        Intent request = nextRequest();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN}, request.getStringArrayExtra("permissions"));
        assertFalse(CoreApplication.getBluetoothConnector().canScan());

        // The app's own answer to a change is a restart (CoreApplication.triggerRebirth, which
        // ends the process); here the result is taken as the app would receive it.
        Bundle[] result = new Bundle[1];
        int[] code = new int[1];
        // With a null handler, the ResultReceiver calls onReceiveResult on the sending thread, so
        // the arrays are filled before answer returns.
        request.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                result[0] = resultData;
            }
        });
        assertTrue(answer(request, true).isFinishing());
        // Result code 1 with both "changed" and "granted" set is the report for a granted, new
        // permission.
        assertEquals(1, code[0]);
        assertTrue(result[0].getBoolean("changed"));
        assertTrue(result[0].getBoolean("granted"));

        // The next start asks for nothing, and scanning works.
        NeonControlActivity activity = Host.start();
        // Null means no request screen was queued since the previous drain, so this start asked
        // for nothing.
        assertNull(nextRequest());
        assertTrue(CoreApplication.getBluetoothConnector().canScan());
        bluetoothOn();
        Host.tapRow(activity, "bluetooth-scan");
        // Discovery also asks for coarse location, through the same activity.
        answer(nextRequest(), true);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void turnedWhileAskingTheRequestWaitsForTheAnswer() {
        Host.start();
        Intent request = nextRequest();
        int[] code = {-1};
        request.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
            }
        });
        ActivityController<PermissionsHelper.PermissionsRequestActivity> controller =
                Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, request).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();

        // Recreate destroys the activity and builds a new one from the same intent, as a rotation
        // would, while the first request is still open.
        controller.recreate();
        Host.run(0);
        assertFalse(controller.get().isFinishing());
        assertEquals(-1, code[0]);
        // The new instance's shadow has no request of its own, so it did not ask a second time.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());

        // The request saved from the first instance is answered on the new one, which then
        // finishes and reports 1.
        assertTrue(answer(controller.get(), asked, true).isFinishing());
        assertEquals(1, code[0]);
    }

    @Test
    public void discoverabilityAsksForScanAndConnectAndAnAdapterAlreadyDiscoverableIsNotAskedAgain() {
        NeonControlActivity activity = Host.start();
        // Drains the start's own BLUETOOTH_SCAN request, so the next request found is the
        // discoverable one.
        nextRequest();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        bluetoothOn();
        BluetoothConnector connector = CoreApplication.getBluetoothConnector();
        assertTrue(connector.isDiscoverable());

        connector.requestBluetoothDiscoverable();
        Intent request = nextRequest();
        assertTrue(Arrays.asList(request.getStringArrayExtra("permissions"))
                .containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)));
        answer(request, true);
        assertTrue(connector.isDiscoverable());
        // Every activity started for a result is checked, and none asks to make the adapter
        // discoverable, because it already is.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started.intent.getAction());
        }
    }

    @Test
    public void refusedTheAppGoesOnWithoutScanning() {
        NeonControlActivity activity = Host.start();
        // Denying every entry still finishes the request screen.
        PermissionsHelper.PermissionsRequestActivity request = answer(nextRequest(), false);
        assertTrue(request.isFinishing());

        assertFalse(activity.isFinishing());
        assertFalse(CoreApplication.getBluetoothConnector().canScan());
        bluetoothOn();
        // With the scan permission refused, the scan row neither asks again nor starts discovery.
        Host.tapRow(activity, "bluetooth-scan");
        assertNull(nextRequest());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
