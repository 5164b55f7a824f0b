/*
 * Base activity that registers itself with the game core when created, derives a clamped screen
 * density from the display metrics, and manages immersive full-screen flags, a home-screen
 * shortcut and Bluetooth enable and discoverable requests. Lifecycle callbacks keep static state
 * that other code reads: a creation counter, and a visibility flag that CoreApplication.playTone
 * checks before sounding a tone. The homeBarVisible flag is shared by two methods. hideSystemUI
 * clears it, and the listener installed by setFullscreen sets it when the bars come back, so
 * updateUI re-hides the bars only after they have reappeared. Bluetooth enable requests are gated
 * by enableIntent, which onActivityResult clears seven seconds after a result arrives.
 */
package app;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import game.CoreGame;

import java.util.ArrayList;
import java.util.List;

public class CoreActivity extends Activity {

    private String appVersion = null;
    private Boolean shortcutAdded = false;
    /**
     * Static, so code without an activity reference can read it; each onCreate overwrites both
     * densities, so the most recently created activity's display wins.
     */
    public static float metricsDensity = 1.0f;
    public static float screenDensity = 1.0f;

	@Override
	protected  void onCreate(Bundle savedInstanceState) {
        CoreGame.setActivity(this);

        // Static and never reset, so it counts every onCreate in the process, including
        // recreations after a configuration change, and the count is logged right after.
        activityNo++;
        super.onCreate(savedInstanceState);
        // Also reads androidID, so getAndroidID returns null until onCreate has run.
        logOnCreateInfo();

        //noinspection deprecation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        metricsDensity = dm.density;
        // Clamped to the range 1.0 to 2.0: a density of 0.75 gives 1.0, 2.625 gives 2.0, and
        // exactly 3.0 still gives 2.0.
        screenDensity = Math.min(Math.max(metricsDensity, 1.0f), 2.0f);
        // Only densities strictly above 3.0 get this value, so 3.5 becomes 2.3 rather than 2.0.
        if(metricsDensity > 3.0f)
            screenDensity = 2.3f;
    }

    private String androidID;
    public String getAndroidID() {
        return androidID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion( String appVersion ) {
        this.appVersion = appVersion;
    }

    public Boolean getShortcutAdded() {
        return shortcutAdded;
    }

    public void setShortcutAdded(Boolean shortcutAdded) {
        this.shortcutAdded = shortcutAdded;
    }

    private static int activityNo = 0;
    public static int getActivityNo() {
        return activityNo;
    }

    private static int appRuns = 0;
    public static void setAppRuns(int appRuns) {
        CoreActivity.appRuns = appRuns;
    }
    public static int getAppRuns() {
        return appRuns;
    }

    private void logOnCreateInfo() {
		CoreApplication.logMsg("CoreActivity: Title = " + this.getTitle(), true);

		CoreApplication.logMsg("activityNo=" + getActivityNo());

        this.androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		CoreApplication.logMsg("AndroidID=" + androidID);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding is reapplied on every focus gain, because with plain IMMERSIVE a user swipe
        // reveals the bars and clears the hide flags.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Starts true, so the first updateUI call hides the bars; hideSystemUI sets it to false, and
     * the setFullscreen listener sets it back to true.
     */
    private boolean homeBarVisible = true;

    // This snippet hides the system bars.
    public void updateUI() {
        if( homeBarVisible )
            hideSystemUI();
    }

    private void hideSystemUI() {
        // With full screen disabled, nothing is changed and homeBarVisible stays true, so each
        // updateUI call comes back here and returns again.
        if( !CoreGame.helper().enableFullscreen )
            return;

        int uiOptions;
        // SYSTEM_UI_FLAG_IMMERSIVE exists from KitKat on; older versions get the same flags
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Set the IMMERSIVE flag.
            // Set the content to appear under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // Hide navigation bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // Hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // Hide navigation bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN; // Hide status bar
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // Once this is false, updateUI does nothing until the visibility listener sees the bars
        // again.
        homeBarVisible = false;
    }

    private void showSystemUI() {
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        //noinspection deprecation
        getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
    }

    /**
     * Unlike hideSystemUI, it sets no LAYOUT_* flags, so the content may be laid out again when
     * the bars toggle, and it leaves homeBarVisible unchanged.
     */
    void setFullscreen() {
        if( !CoreGame.helper().enableFullscreen )
            return;

        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            //noinspection deprecation
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        else
            //noinspection deprecation
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN );

        // Replaces any listener set before. For example, a visibility with only HIDE_NAVIGATION
        // still set counts as hidden, and the flag is not changed.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // System bars are "visible" if neither the
            // HIDE_NAVIGATION nor the FULLSCREEN flag is set.
            if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0)
                this.homeBarVisible = true;
        });
    }

    /**
     * Pins a home-screen shortcut that launches the loader class from CoreAppInfo, with the app
     * name as label and the app icon resource.
     */
    public void addShortcut() {
        CoreApplication.CoreAppInfo appInfo = CoreApplication.instance().getAppInfo();
        // Adding shortcut for the loader activity on Home screen
        Intent shortcutIntent = new Intent(getApplicationContext(), appInfo.loaderClass );
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // Before Android O, the launcher is asked through an install-shortcut broadcast, and the
        // duplicate extra set to false asks it not to add a second copy.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.appName);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), appInfo.iconResource));

            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            addIntent.putExtra("duplicate", false);
            getApplicationContext().sendBroadcast(addIntent);
        }else {
            ShortcutManager mShortcutManager = getSystemService(ShortcutManager.class);
            // If the launcher cannot pin shortcuts, the method returns without doing anything.
            if( mShortcutManager.isRequestPinShortcutSupported() ) {
                List<ShortcutInfo> shortcutList = mShortcutManager.getPinnedShortcuts();
                List<ShortcutInfo> findShortcuts = new ArrayList<>();

                // The shortcut id is the package name, so at most one pinned shortcut can match in
                // the loop below.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(getApplicationContext(), getApplicationContext().getPackageName())
                                .setIcon(Icon.createWithResource(getApplicationContext(), appInfo.iconResource))
                                .setIntent(shortcutIntent)
                                .setShortLabel(appInfo.appName)
                                .build();

                // When the pinned list holds that id, the list gets the freshly built info, and
                // updateShortcuts refreshes the existing pin's label, icon and intent instead of
                // asking the user again.
                for( ShortcutInfo si : shortcutList ) {
                    if( si.getId().equals(pinShortcutInfo.getId()) )
                        findShortcuts.add(pinShortcutInfo);
                }
                if( findShortcuts.isEmpty() ) {
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            getApplicationContext(), 0,
                            shortcutIntent, PendingIntent.FLAG_IMMUTABLE);
                    mShortcutManager.requestPinShortcut(pinShortcutInfo, pendingIntent.getIntentSender());
                } else
                    mShortcutManager.updateShortcuts( findShortcuts );
            }
        }
    }

    @Override
    protected void onResume()
    {
        CoreApplication.logMsg("CoreActivity.onResume()");
        super.onResume();
        // Set after super.onResume and cleared in onPause before super.onPause, so playTone sees
        // true only between these two points.
        activityVisible = true;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onPause()
    {
        CoreApplication.logMsg("CoreActivity.onPause()");
        activityVisible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        CoreApplication.logMsg("CoreActivity.onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CoreApplication.logMsg("CoreActivity onDestroy()");

        // Detaching the log views afterwards means later panel lines are buffered in savedUiLines
        // instead of being appended to this activity's views.
        CoreGame.resetCoreActivity(this);

        CoreApplication.logListDetach();

        super.onDestroy();
    }

    private static boolean activityVisible = false; // Variable that will check the
    // current activity state

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the two constants below are ignored.
        switch (requestCode) {
            case NEON_REQUEST_BT_ENABLE: {
                CoreApplication.logMsg("NEON_REQUEST_BT_ENABLE", true );
                // The lambda's this is the activity, so it takes the same lock as
                // requestBluetoothOn; for 7000 ms after the result, further enable requests are
                // still skipped.
                new Handler().postDelayed( () -> {
                    synchronized (this) {
                        enableIntent = null;
                    }
                }, 7000 );
                break;
            }

            case NEON_REQUEST_BT_DISCOVERABLE: {
                CoreApplication.logMsg("NEON_REQUEST_BT_DISCOVERABLE", true );
                // Any result other than RESULT_CANCELED counts as accepted.
                boolean bDiscoverable = resultCode != RESULT_CANCELED;
                if( bDiscoverable ) {
                    CoreApplication.getBluetoothConnector().setDiscoverable(true);
                    CoreApplication.getBluetoothConnector().startDiscovery();
                }
                // The status is refreshed whether or not the user agreed.
                CoreApplication.getBluetoothConnector().updateStatusInfo();
                break;
            }

        }
    }

    public static final int NEON_REQUEST_BT_DISCOVERABLE = 2;
    public static final int NEON_REQUEST_BT_ENABLE = 1;

    /**
     * Non-null while an enable request is outstanding, and until seven seconds after its result.
     */
    private Intent enableIntent = null;
    public void requestBluetoothOn() {
        boolean request;
        Intent intent = null;
        // Checked and set under one lock, so concurrent calls launch one request.
        synchronized (this) {
            request = enableIntent == null;
            if( request )
                intent = enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        }
        if( request ) {
            // The activity is started after the lock is released, using the local copy of the
            // intent.
            startActivityForResult(intent, CoreActivity.NEON_REQUEST_BT_ENABLE);
        }
    }
}
