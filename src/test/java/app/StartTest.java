/*
 * Tests the main activity's start, orientation handling, exit row and log file. Host.launch
 * returns the controller so the tests can drive pause, recreation and configuration changes.
 * Host.draw records the texts and bitmaps a frame paints, and the assertions check for them. Saved
 * preferences and the static HOME_BUTTON_REVERSED flag carry state from one launch to the next, so
 * the tests reset what they change.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import cz.broukpytlik.neoncontrol.R;

import game.CoreGame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 1, 9, 10 and 13: start, orientation, exit, log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String logPanel() {
        // The log panel's whole text, which holds every line logged so far.
        return CoreApplication.instance().getLogList().getText().toString();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void startShowsHelloAndTheSelectionScreenAndSavesTheConfigurationOnPause() {
        ActivityController<NeonControlActivity> controller = Host.launch();
        NeonControlActivity activity = controller.get();
        // Lets the posted start-up work and layout run before the views are measured.
        Host.run(0);
        // Landscape: the log's lines are laid out within the log panel.
        assertTrue(activity.findViewById(R.id.log_text).getWidth() <= activity.findViewById(R.id.log_scroll).getWidth());
        // Placed lower in its parent, as below a toolbar: its children keep their own places.
        View layout = (View) activity.controlView.getParent();
        int left = activity.controlView.getLeft();
        // The parent is moved 50 px down. Child positions are relative to the parent, so the log
        // panel's top stays 0 and the control view's left is unchanged.
        layout.layout(0, 50, layout.getWidth(), layout.getHeight() + 50);
        assertEquals(0, activity.findViewById(R.id.log_scroll).getTop());
        assertEquals(left, activity.controlView.getLeft());

        assertTrue(logPanel().contains("Hello! Pick a game from the list, then touch Connect."));
        assertTrue(logPanel().contains("##*"));
        List<Object> drawn = Host.draw(activity);
        assertTrue(drawn.contains(CoreGame.helper().icon_wifi));
        assertTrue(drawn.contains(CoreGame.helper().icon_bluetooth));
        assertTrue(drawn.contains("Home button reversed"));
        assertTrue(drawn.contains("Exit"));
        // First run: the home-screen shortcut is asked for.
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // The first pinned shortcut's id is the package name.
        assertEquals(activity.getPackageName(), shortcuts.getPinnedShortcuts().get(0).getId());

        // Pausing saves the configuration: one run, version "1.0" and the shortcut marked as
        // added.
        controller.pause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(1, preferences.getInt("appRuns", 0));
        assertEquals("1.0", preferences.getString("version", ""));
        assertTrue(preferences.getBoolean("shortcutAdded", false));

        // commit writes synchronously, so the second launch reads the stored server and the
        // reversed flag.
        preferences.edit().putString("lastNeonServer", "127.0.0.1:1666").putBoolean("homeButtonReversed", true).commit();
        ActivityController<NeonControlActivity> second = Host.launch();
        NeonControlActivity next = second.get();
        // The run count read back from the preferences is 1, and this start raises it to 2.
        assertEquals(2, CoreActivity.getAppRuns());
        assertEquals("127.0.0.1:1666", next.controlView.getLastNeonServer());
        assertTrue(CoreApplication.HOME_BUTTON_REVERSED);
        // The shortcut stays marked as added, so the next start asks for none.
        second.pause();
        assertTrue(preferences.getBoolean("shortcutAdded", false));
        // Resets the static flag this test set, so it does not reach other tests.
        CoreApplication.HOME_BUTTON_REVERSED = false;
    }

    @Test
    public void homeButtonRowReversesPortraitAndSensorTurnsTheScreen() {
        ActivityController<NeonControlActivity> controller = Host.launch();
        NeonControlActivity activity = controller.get();
        // A sensor angle of 0 requests portrait.
        activity.orientationEventListener.onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        Host.tapRow(activity, "home-button-reversed");
        assertTrue(CoreApplication.HOME_BUTTON_REVERSED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        // Reversing requests reverse portrait and rotates the control view's parent by 180
        // degrees.
        assertEquals(180f, ((View) activity.controlView.getParent()).getRotation(), 0f);
        assertTrue(Host.draw(activity).contains(CoreGame.helper().icon_android_r));
        // The activity handles turns itself: it stays, and so does its reversed layout.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        // assertSame shows the configuration changes kept the same activity instance, with its
        // rotation still 180.
        assertSame(activity, controller.get());
        assertEquals(180f, ((View) activity.controlView.getParent()).getRotation(), 0f);

        // An angle of 270 requests landscape and clears the rotation back to 0.
        activity.orientationEventListener.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(0f, ((View) activity.controlView.getParent()).getRotation(), 0f);

        Host.tapRow(activity, "home-button-reversed");
        assertFalse(CoreApplication.HOME_BUTTON_REVERSED);
        activity.saveConfiguration();
        // The default in the read is true, so the assertion passes only if false was actually
        // written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("homeButtonReversed", true));
    }

    @Test
    public void exitRowAsksFirst() {
        NeonControlActivity activity = Host.start();
        Host.tapRow(activity, "game-exit-to-confirm");
        // The first tap on the exit row only draws the "Exit?" prompt.
        assertTrue(Host.draw(activity).contains("Exit?"));
    }

    @Test
    public void logGoesToAFileUnderExternalStorageOnceStorageIsGranted() throws Exception {
        Host.start();
        // Storage is granted after the start, so the file appears only once logging is
        // reinitialised.
        shadowOf(CoreApplication.instance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // As the next start does first, in CoreApplication.onCreate.
        CoreApplication.logReinit();
        CoreApplication.logMsg("after the grant");

        File[] logs = new File(Environment.getExternalStorageDirectory(), "neoncore").listFiles();
        // Exactly one log file in the neoncore directory, with a name made of digits, underscores
        // and hyphens.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("neoncontrol-[0-9_-]+\\.log"));
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        // The file also holds lines logged before the grant, such as the greeting, and the newest
        // line is last.
        assertTrue(text.contains("Hello! Pick a game"));
        assertTrue(text.trim().endsWith("after the grant"));
        ((FileOutputStream) Host.field(CoreApplication.class, "logOutStream", null)).close();
        Host.setField(CoreApplication.class, "logOutStream", null, null);
    }
}
