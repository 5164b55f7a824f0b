/*
 * Runs the controller screen. On creation it records the app version, requests missing
 * permissions, sets up the log field, makes the NeonControlView its own touch listener and
 * restores saved preferences. A device-orientation listener turns sensor angles into one of four
 * orientations stored in sensorRotation and calls updateOrientation. That method may rotate the
 * layout by 180 degrees through controlViewLayout when the home button is set as reversed.
 * Preferences are read once in loadConfiguration and written on every pause by saveConfiguration.
 * The sensor listener runs only between onResume and onStop.
 */
package app;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import cz.broukpytlik.neoncontrol.R;

import game.CoreGame;
import game.NeonControlView;

import java.util.Locale;

public class NeonControlActivity extends CoreActivity {
    private final int mLastRotation = 0;
    /**
     * Created in onCreate, which the lifecycle always runs before onResume and onStop dereference
     * it.
     */
    OrientationEventListener orientationEventListener = null;
    /**
     * Public so NeonControlApplication can reach the view through CoreGame.activity() to redraw
     * it; null until it is looked up in onCreate.
     */
    public NeonControlView controlView;
    // -1 while the sensor orientation is not known
    private int sensorRotation = -1;
    /**
     * True when the layout is shown rotated by 180 degrees; only updateOrientation sets it, only
     * in its two portrait cases, and controlViewLayout reads it.
     */
    private boolean reverseLayout = false;

    /**
     * Order matters here: the version is stored before super.onCreate, the content view is set
     * before any findViewById, and controlView is assigned before loadConfiguration uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // loadConfiguration later compares this version with the saved "version" key to decide
            // whether the shortcut is added again.
            setAppVersion(getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry only leaves the version unset; creation continues.
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        checkPermissions();
        setFullscreen();

        setContentView(R.layout.activity_control);

        ScrollView scrollView = (ScrollView)findViewById(R.id.log_scroll);
        EditText logText = (EditText)findViewById(R.id.log_text);
        // Gives the log scroll view and text field to the application's log list; the banners from
        // printHelloAlien are written through CoreApplication.logMsg.
        NeonControlApplication.logListAttach(scrollView, logText);

        float dip = 8f;
        logText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
        // TYPE_NULL gives the field no keyboard input type, so the log is display-only.
        logText.setRawInputType(InputType.TYPE_NULL);
        // getTextSize returns pixels, but the one-argument setTextSize takes sp, so the size is
        // rebuilt from the pixel value. For example, with screenDensity 1.5 and an 8 dip text that
        // reads back as 12 px, the new size is 12 * 1.5 / 1.5 = 12 sp.
        if(screenDensity < 2) {
            logText.setTextSize(logText.getTextSize() * 1.5f / screenDensity);
        }

        // Device-specific checks, currently without effect
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if("b805ad730d3fa7c1".equals(android_id) || "e7eeebd89743c286".equals(android_id)) {
        } else if("c0e16262697d66e7".equals(android_id)) {
        }

        controlView = (NeonControlView)findViewById(R.id.control_view);
        // The player info comes from the application, which also hands the same object to its
        // control handler, so the view and the handler share one instance.
        controlView.setPlayerInfo(NeonControlApplication.instance().getPlayerInfo());
        controlView.setOnTouchListener(controlView);

        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rot = -1;
                // Each 90 degree sector of the device angle picks one orientation. A boundary
                // angle matches two ranges, and the later check wins: 45 gives reverse landscape,
                // 135 reverse portrait, 225 and 315 landscape. For example, 10 gives portrait and
                // 100 gives reverse landscape. ORIENTATION_UNKNOWN (-1) matches no range.
                if ((orientation >= 315) || ((orientation >= 0) && (orientation <= 45))) {rot = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;}
                if ((orientation >= 45) && (orientation <= 135)) {rot = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;}
                if ((orientation >= 135) && (orientation <= 225)) {rot = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;}
                if ((orientation >= 225) && (orientation <= 315)) {rot = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;}
                // Readings that fall in no range are dropped, so the last known rotation stays in
                // sensorRotation.
                if (rot != -1)
                {
                    sensorRotation = rot;
                    NeonControlActivity.this.updateOrientation();
                }
            }
        };

        Thread t = Thread.currentThread();
        ThreadGroup tg = t.getThreadGroup();
        // Raises this thread to the highest priority its thread group allows; getThreadGroup
        // returns null for a terminated thread, hence the check.
        if(tg != null) {
            t.setPriority(tg.getMaxPriority());
        }

        CoreApplication.logMsg("NeonControlActivity.onCreate() thread id=" + String.format(Locale.ENGLISH, "%d", t.getId()));

        // Needs controlView to be set already, because it stores the last server in the view and
        // may call updateOrientation, which rotates the view's parent.
        loadConfiguration();

        printHelloAlien();
    }

    /**
     * From API 23, checks the permission list chosen for this SDK level. If that check fails, then
     * from API 30 it first opens the all-files-access settings page when the app lacks that
     * access, and in every failing case it then requests the permissions. If the request callback
     * reports a change, the app is restarted through triggerRebirth.
     */
    private void checkPermissions() {
        boolean perm_failed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionsHelper.checkPermissions(CoreApplication.instance().getPermissions(true))) {
                perm_failed = true;
            }
        }
        if (perm_failed) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if(!Environment.isExternalStorageManager()) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", NeonControlActivity.this.getPackageName(), null));
                    startActivity(intent);
                }
            }
            PermissionsHelper.requestPermissions(CoreApplication.instance().getPermissions(), (reqType, bdl) -> {
                // Restarts only when the result bundle holds a true "changed" flag; a missing key
                // counts as no change.
                if (bdl.containsKey("changed") && bdl.getBoolean("changed")) {
                    CoreApplication.triggerRebirth();
                }
            });
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // After the base class update, the control view is told through sizeChanged that its size
        // may have changed.
        controlView.sizeChanged();
    }

    /**
     * Turns the last sensor rotation into a requested screen orientation. The two landscape cases
     * map one to one and clear reverseLayout. In the two portrait cases, HOME_BUTTON_REVERSED sets
     * reverseLayout and swaps portrait with reverse portrait. For example, with the flag set and
     * the device upright, REVERSE_PORTRAIT is requested and the parent view is turned 180 degrees,
     * so the content still reads upright. While sensorRotation is -1, nothing is requested.
     */
    public void updateOrientation() {
        int mOrientation = -1;
        switch (sensorRotation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                reverseLayout = false;
                mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                reverseLayout = NeonControlApplication.HOME_BUTTON_REVERSED;
                mOrientation = (reverseLayout) ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                reverseLayout = false;
                mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                reverseLayout = NeonControlApplication.HOME_BUTTON_REVERSED;
                mOrientation = (reverseLayout) ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                break;
        }

        int currentOrient = getRequestedOrientation();
        // Only a real change re-requests the orientation and runs the layout step, so repeated
        // sensor events that give the same result do nothing.
        if((mOrientation != -1) && (mOrientation != currentOrient)) {
            setRequestedOrientation(mOrientation);
            controlViewLayout();
        }
    }

    /**
     * Sets the parent's rotation to 180 degrees when reverseLayout is true, or back to 0, then
     * asks for a new layout pass and hides the action bar if there is one. The control view must
     * already be inside a ViewGroup parent.
     */
    public void controlViewLayout() {
        ViewGroup parentView = (ViewGroup)controlView.getParent();

        parentView.setRotation(reverseLayout ? 180 : 0);

        parentView.requestLayout();

        ActionBar bar = getActionBar();
        if(bar != null) {
            getActionBar().hide();
        }
    }

    /**
     * Logs an ASCII alien banner followed by the localized hello string. Which of the two spacings
     * is used depends on whether screenDensity is below 2, the same threshold that enlarges the
     * log text in onCreate.
     */
    public void printHelloAlien() {
        // Hello Alien
        if(screenDensity < 2) {
            CoreApplication.logMsg(
                    "\n                              #######                                                 #######" +
                            "\n                              ##        ##                                                 ##         ##" +
                            "\n                              #######                                                 #######" +
                            "\n                                             ########                    ########" +
                            "\n                                ######                 #########                ######" +
                            "\n                                ##                                                                                  ##" +
                            "\n                #######           ########                   ########           ######" +
                            "\n                ##*                       ##          ##                    ##           ##                       ##" +
                            "\n  #######                        ##           ##                   ##           ##                      #######" +
                            "\n  ##                                      ########                   ########                                   ##" +
                            "\n  ##                                                                                                                                        ##" +
                            "\n  ##          #######                                                                              #######          ##" +
                            "\n  ##          ##        ##                                                                               ##        ##          ##" +
                            "\n  ##          ##        ######            #############          ######         ##         ##" +
                            "\n  ########                   ##           ##                          ##          ##                     #######" +
                            "\n                             #############                           ###########" +
                            "\n                             ##         ##                                                     ##          ##" +
                            "\n                             ##         ##                                                     ##          ##" +
                            "\n                             #######                                                       #######" +
                            "\n", true);
        } else {
            CoreApplication.logMsg(
                    "\n                              #######                                                 #######" +
                            "\n                              ##        ##                                                ##         ##" +
                            "\n                              #######                                                 #######" +
                            "\n                                             ########                    ########" +
                            "\n                                ######                 #########                ######" +
                            "\n                                ##                                                                             ##" +
                            "\n                #######           ########                   ########           ######" +
                            "\n                ##*                      ##          ##                   ##          ##                      ##" +
                            "\n  #######                         ##          ##                   ##          ##                      #######" +
                            "\n  ##                                      ########                   ########                                   ##" +
                            "\n  ##                                                                                                                                    ##" +
                            "\n  ##          #######                                                                              #######          ##" +
                            "\n  ##          ##        ##                                                                             ##        ##          ##" +
                            "\n  ##          ##        ######            ##############          ######         ##         ##" +
                            "\n  ########                   ##           ##                         ##          ##                    #######" +
                            "\n                             #############                          #############" +
                            "\n                             ##         ##                                                     ##          ##" +
                            "\n                             ##         ##                                                     ##          ##" +
                            "\n                             #######                                                        #######" +
                            "\n", true);
        }

        CoreApplication.logMsg(getString(cz.broukpytlik.core.R.string.hello), true);
    }

    /**
     * Logs a pacman banner and then the localized hello string; unlike the alien banner, it has no
     * density variant.
     */
    public void printHelloPacman() {
        CoreApplication.logMsg(
                "\n                    oooooooooooo                      " +
                        "\n            ooooooo................oooooo            " +
                        "\n        oooo................ooo..............ooo        " +
                        "\n    oooo..................ooooo................ooo    " +
                        "\n  ooo........................ooo..................oooo  " +
                        "\nooo........................................ooooo        " +
                        "\noo..................................ooooo                " +
                        "\noo........................oooooo                        " +
                        "\noo........................oooooo                        " +
                        "\noo................................ooooooo                " +
                        "\nooo......................................oooooo        " +
                        "\n  ..oo..............................................ooooo  " +
                        "\n    oooo............................................ooo    " +
                        "\n        oooo....................................ooo        " +
                        "\n            ..ooooo..................oooooo            " +
                        "\n                  ooooooooooooo                      " +
                        "\n", true);
        CoreApplication.logMsg(getString(cz.broukpytlik.core.R.string.hello), true);
    }

    /**
     * Logs a Berlin banner and then the localized hello string, with a single layout for every
     * density.
     */
    public void printHelloBerlin() {
        // Hello Berlin
        CoreApplication.logMsg("" +
                        "\n                                                               ))  ((" +
                        "\n                                                                ##" +
                        "\n                                                               @@" +
                        "\n                                                             @@@" +
                        "\n                                              @)      @  @@@@        /@" +
                        "\n                                               @@  @@@@@@  @@" +
                        "\n                                            ((  @@  @@   @   @@@  ))" +
                        "\n                                  @@@@@@@@@@@@@@@@@@@" +
                        "\n  @@@@@@@@@@@  @@@@@@@@@@@@@  @@@@@@@@@@@  " +
                        "\n  @@@@@@@@@@@  @@@@@@@@@@@@@  @@@@@@@@@@@  " +
                        "\n######################################################" +
                        "\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" +
                        "\n  @@               @@                @@                         @@                @@               @@" +
                        "\n  @@               @@                @@                         @@                @@               @@" +
                        "\n  @@               @@                @@                         @@                @@               @@" +
                        "\n  @@               @@                @@                         @@                @@               @@" +
                        "\n  @@               @@                @@                         @@                @@               @@" +
                        "\n  @@               @@                @@                         @@                @@               @@" +
                        "\n  @@               @@                @@                         @@                @@               @@" +
                        "\n@@@            @@@            @@@                      @@@            @@@            @@@" +
                        "\n@@@            @@@            @@@                      @@@            @@@            @@@" +
                        "\n@@@            @@@            @@@                      @@@            @@@            @@@" +
                        "\n"
                , true);
        CoreApplication.logMsg(getString(cz.broukpytlik.core.R.string.hello), true);
    }

    /**
     * Reads the default shared preferences that saveConfiguration writes. The run counter goes up
     * by one on each load, so a first run logs appRuns=1. The shortcut is added again when it was
     * never recorded, since shortcutAdded defaults to false, or when the saved version differs
     * from the current one.
     */
    public void loadConfiguration()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setAppRuns(preferences.getInt("appRuns", 0) + 1);
        CoreApplication.logMsg("NeonControlActivity: appRuns="+getAppRuns());

        String prefVer = preferences.getString("version", "");
        boolean prefAdded = preferences.getBoolean("shortcutAdded", false);
        setShortcutAdded(prefAdded);
        if(!prefAdded || !prefVer.equals(getAppVersion()))
        {
            addShortcut();
            setShortcutAdded(true);
        }

        if(preferences.contains("lastNeonServer")) {
            String server = preferences.getString("lastNeonServer", "");
            // An empty stored server is ignored, which matches saveConfiguration never writing an
            // empty one.
            if(!server.isEmpty()) {
                controlView.setLastNeonServer(server);
            }
        }

        // The reversed-home-button flag is a static on the application. After restoring it, the
        // orientation is re-evaluated on the activity that CoreGame.activity() returns, but
        // updateOrientation requests nothing while that activity's sensorRotation is still -1.
        if(preferences.contains("homeButtonReversed")) {
            NeonControlApplication.HOME_BUTTON_REVERSED = preferences.getBoolean("homeButtonReversed", false);
            ((NeonControlActivity)CoreGame.activity()).updateOrientation();
        }
    }

    /**
     * Stores the version, run counter, shortcut flag, last server and reversed flag. commit writes
     * synchronously. An empty server leaves any earlier stored server in place.
     */
    public void saveConfiguration()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putString("version", getAppVersion());
        editor.putInt("appRuns", getAppRuns());
        editor.putBoolean("shortcutAdded",getShortcutAdded());

        String server = controlView.getLastNeonServer();
        if(!server.isEmpty()) {
            editor.putString("lastNeonServer", server);
        }

        editor.putBoolean("homeButtonReversed", NeonControlApplication.HOME_BUTTON_REVERSED);

        editor.commit();
    }

    /**
     * Hides the action bar in landscape and shows it otherwise; an activity without an action bar
     * returns early.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ActionBar bar = getActionBar();
        if(bar == null) {return;}

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            getActionBar().hide();
        } else {
            getActionBar().show();
        }
    }

    @Override
    protected void onResume()
    {
        CoreApplication.logMsg("NeonControlActivity onResume()");
        super.onResume();
        // The sensor listener is used only when the device can report orientation; otherwise it
        // stays off and the screen orientation is never driven by the sensor.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            orientationEventListener.disable();
        }
        controlView.resetController();
    }

    @Override
    protected void onPause()
    {
        CoreApplication.logMsg("NeonControlActivity onPause()");
        // Saving before super.onPause stores the preferences on every pause, not only when the app
        // exits.
        saveConfiguration();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        CoreApplication.logMsg("NeonControlActivity onStop()");
        // Sensor updates stop while the activity is not visible and start again in onResume.
        orientationEventListener.disable();
        super.onStop();
    }
}
