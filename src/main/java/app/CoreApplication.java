/*
 * Abstract application base that holds process-wide static state: the singleton instance, which
 * the constructor stores, plus the Wi-Fi and Bluetooth connectors, the control handler and a
 * random app id. It reads default shared preferences, restarts the process through an alarm, and
 * plays tones while an activity is visible. Logging takes each message through logMsg, which adds
 * a timestamp, writes it to logcat and the log file at once, and posts the panel part to the main
 * thread. Lines logged before the file stream or the panel view exists are buffered in savedLines
 * and savedUiLines, then written in order ahead of the next line once the target appears.
 */
package app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import network.BluetoothConnector;
import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;
import network.bluetooth.RemoteBluetoothDevice;

public abstract class CoreApplication extends Application {

    /**
     * Assigned in the constructor, so it is null only before the Application object is
     * constructed; most static helpers here read it without a null check.
     */
    private static CoreApplication currentInstance;
    public static CoreApplication instance() {
        return currentInstance;
    }

    /**
     * Shared generator; initAppRandomId draws the app id bytes from it.
     */
    public static Random rand = new Random();
    public static boolean HOME_BUTTON_REVERSED = false;

    private static ControlHandler controlHandler = null;
    public static ControlHandler getControlHandler() {
        return controlHandler;
    }
    public static void setControlHandler(ControlHandler controlHandler) {
        CoreApplication.controlHandler = controlHandler;
    }

    private static WifiConnector wifiConnector = null;
    public static WifiConnector getWifiConnector() {
        return wifiConnector;
    }
    public static void setWifiConnector(WifiConnector wifiConnector) {
        CoreApplication.wifiConnector = wifiConnector;
    }

    private static BluetoothConnector bluetoothConnector = null;
    public static BluetoothConnector getBluetoothConnector() {
        return bluetoothConnector;
    }
    public static void setBluetoothConnector(BluetoothConnector bluetoothConnector) {
        CoreApplication.bluetoothConnector = bluetoothConnector;
    }

    /**
     * The three preference getters read the default shared preferences and return def when the key
     * is absent or no preferences object is returned.
     */
    public int getPreferenceNumber( String key, int def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if( preferences != null )
            return preferences.getInt(key, def);
        else
            return def;
    }

    public boolean getPreferenceBoolean( String key, boolean def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if( preferences != null )
            return preferences.getBoolean(key, def);
        else
            return def;
    }

    public String getPreferenceString( String key, String def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if( preferences != null )
            return preferences.getString(key, def);
        else
            return def;
    }

    public String[] getPermissions() {
        return getPermissions(true);
    }
    /**
     * This base version ignores the flag and returns an empty array.
     */
    public String[] getPermissions(boolean granularMedia) {
        return new String[] {};
    }

    public static final String[] PERMISSIONS_BT = { // for < Android 12
            ACCESS_COARSE_LOCATION
    };

    // for >= Android 12
    public static final String[] PERMISSIONS_BT_31 = {
            ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    public static String[] getBluetoothPermissions() {
        // S is API 31, where advertising, scanning and connecting need their own runtime
        // permissions.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) return PERMISSIONS_BT_31;
        return PERMISSIONS_BT;
    }

    public abstract String getConfigDirectory();
    public abstract int listeningPort();

    /**
     * Describes the app to shared code: addShortcut uses loaderClass as the shortcut target,
     * appName as its label and iconResource as its icon.
     */
    static class CoreAppInfo {
        Class loaderClass;
        Class mainClass;
        String appName;
        Integer iconResource;

        CoreAppInfo(Class loaderClass, Class mainClass, String appName, Integer iconResource) {
            this.loaderClass = loaderClass;
            this.mainClass = mainClass;
            this.appName = appName;
            this.iconResource = iconResource;
        }
    }

    abstract public CoreAppInfo getAppInfo();
    abstract public String getAppName();

    /**
     * Schedules the app's launcher activity to start again as a fresh task, then ends the process,
     * so the alarm is what brings the app back.
     */
    public static void triggerRebirth() {
        CoreApplication.logMsg("CoreApplication.triggerRebirth()");
        Context context = CoreApplication.instance().getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any pending intent already registered under the same
        // request code; FLAG_IMMUTABLE exists from API 23 on, so it is added only there.
        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) flag |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 2234 , mainIntent, flag);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake the device; the alarm is set 77 ms ahead,
        // before the exit below ends the process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 77, mPendingIntent);
        Runtime.getRuntime().exit(0);
    }


    // -------------------------------------------

    CoreApplication() {
        CoreApplication.currentInstance = this;
    }

    /**
     * ToneGenerator volumes on its 0 to 100 scale; onCreate picks one based on isServerApp.
     */
    private static final int volServerTone = 37;
    private static final int volClientTone = 100;

    @Override
    public void onCreate() {
        // Runs before super.onCreate with whatever name setApplicationLogFileName stored; with no
        // name, no file is opened, and messages are buffered in savedLines.
        CoreApplication.logReinit();

        super.onCreate();

        CoreApplication.logMsg("CoreApplication: Package Name = " + this.getPackageName(), true );
        CoreApplication.logMsg("CoreApplication: PackageCodePath "+ this.getPackageCodePath() );
        CoreApplication.logMsg("CoreApplication: PackageResourcePath "+ this.getPackageResourcePath() );

        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The server flag is read only here, so a later setServerApp call does not change the tone
        // volume.
        this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, isServerApp() ? volServerTone : volClientTone);

        initAppRandomId();
    }

    private void initAppRandomId() {
        appRandomId = new byte[6];
        // nextInt(95) + 32 yields values from 32 to 126, so each of the six bytes is a printable
        // ASCII character.
        for( int i = 0; i < 6; i++ )
            appRandomId[i] = (byte)(rand.nextInt(127-32) + 32);
    }

    private static byte[] appRandomId;
    public static byte[] getAppRandomId() {
        return appRandomId;
    }
    /**
     * Below KitKat this returns an empty string; otherwise it returns the six id bytes decoded as
     * US-ASCII. Both require onCreate to have filled appRandomId.
     */
    public static String getAppRandomIdStr() {
        String str = "";
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            str = new String( appRandomId, StandardCharsets.US_ASCII );
        return str;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
        // Each connector is released only if one was set.
        if( wifiConnector != null ) {
            wifiConnector.unregisterReceiver();
        }
        if( bluetoothConnector != null ) {
            bluetoothConnector.terminateBluetooth();
        }
        CoreApplication.logMsg("CoreApplication.onTerminate() Exiting.");
        try {
            logOutStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void memInfo() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int maxStepCnt = 2;
        // Walks from the last array element, the outermost frame, and logs at most two frames
        // before the memory totals.
        for(int idx = stackTraceElements.length - 1;idx >= 0;idx--) {
            StackTraceElement stackTraceElement = stackTraceElements[idx];
            CoreApplication.logMsg("" + stackTraceElement.toString(), true );
            maxStepCnt--;
            if( maxStepCnt == 0 )
                break;
        }
        CoreApplication.logMsg("CoreApplication.memInfo() "
                + String.format(Locale.ENGLISH, "totalMemory=%d, freeMemory=%d ",
                Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory()),
                true);
    }

    private boolean serverApp = false;
    public boolean isServerApp() {
        return serverApp;
    }
    public void setServerApp(boolean serverApp) {
        this.serverApp = serverApp;
    }

    /**
     * Panel views supplied through logListAttach and cleared by logListDetach; uilogMsg appends to
     * them on the main thread.
     */
    private EditText logList = null;
    private ScrollView logScroll = null;

    public EditText getLogList() {
        return logList;
    }
    public ScrollView getLogScroll() {
        return logScroll;
    }

    public void setLogList(ScrollView logScroll, EditText logList) {
        this.logScroll = logScroll;
        this.logList = logList;
    }

    public static EditText getApplicationLogList() {
        CoreApplication app = CoreApplication.instance();
        if( app == null ) return null;
        else return app.getLogList();
    }

    /**
     * Both attach and detach require instance() to be non-null.
     */
    public static void logListAttach(ScrollView view, EditText t) {
        CoreApplication.instance().setLogList(view, t);
    }
    public static void logListDetach() {
        CoreApplication.instance().setLogList(null, null);
    }

    private static String logFileName = null;
    private static File logFile = null;
    /**
     * savedLines holds file lines logged while no stream is open; savedUiLines holds panel lines
     * logged while no panel is attached.
     */
    private static final List<String> savedLines = new ArrayList<>();
    private static final List<String> savedUiLines = new ArrayList<>();
    private static FileOutputStream logOutStream = null;
    /**
     * Static across attachments, so only the first line ever appended to any panel comes without a
     * leading newline.
     */
    private static boolean bStartLog = true;
    private static int msgNo = 0;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Bound to the main looper, so posted work runs on the UI thread even when it is posted from
     * another thread.
     */
    private static final Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void logReinit() {
        logInit( logFileName );
    }

    public static void setApplicationLogFileName( String fileName ) {
        logFileName = fileName;
    }

    /**
     * Opens the log file only when both external storage permissions are granted; otherwise the
     * stream and the stored name stay as they were.
     */
    public static void logInit( String f ) {
        logFileName = f;

        final Context context = CoreApplication.instance().getApplicationContext();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {

            if( logFileName == null ) return;

            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH );
            String dtString = dtFormat.format(new Date());
            // For example, the name game becomes game-<yyyy-MM-dd_HH_mm_ss>.log, formatted with
            // the current time, and is stored back into logFileName.
            logFileName = String.format(logFileName + "-%s.log", dtString);

            File root = Environment.getExternalStorageDirectory();

            // Files go into a neoncore folder at the root of external storage, created if it does
            // not exist.
            File folder = new File(root.getAbsolutePath() + "/neoncore");
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();

            logFile = new File(folder, logFileName);

            try {
                // Opened in append mode, so reopening the same name keeps earlier content. A stream
                // already open is closed first.
                if( logOutStream != null ) logOutStream.close();
                logOutStream = new FileOutputStream( logFile, true);
            } catch (Exception e) {
                e.printStackTrace();
                logOutStream = null;
            }
        }
    }
    public static void logMsg(String s) {
        logMsg(s, false );
    }

    // NOTE: the order is important
    public static void logMsg(String s, boolean bDoLogPanel) {
        // Requires instance() to be non-null, since the logcat tag comes from getAppName.
        Log.d( CoreApplication.instance().getAppName(), s);

        String formattedDate = dateFormat.format(new Date());

        s = String.format(Locale.ENGLISH, "%s %s", formattedDate, s);

        final String finalS = s;
        fileLogMsg(s);
        // The file write above happens at once on the caller's thread, while the panel part runs
        // later on the main thread; msgNo is incremented when the posted lambda runs, not at this
        // call.
        runOnUiThread( () -> uilogMsg(finalS, bDoLogPanel, msgNo++) );
    }

    /**
     * This always posts, even from the main thread, so the runnable runs later and never inline.
     */
    public static void runOnUiThread(Runnable runnable) {
        UIHandler.post(runnable);
    }

    /**
     * Once a stream exists, buffered lines are flushed first, each followed by a newline, so the
     * file keeps call order; write errors are printed and the line is dropped.
     */
    public static void fileLogMsg(String s) {
        if( logOutStream != null ) {
            try {
                if( !savedLines.isEmpty() ) {
                    for( String ss : savedLines ) {
                        logOutStream.write(ss.getBytes());
                        logOutStream.write("\n".getBytes());
                    }
                    savedLines.clear();
                }
                logOutStream.write( s.getBytes() );
                logOutStream.write( "\n".getBytes() );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            savedLines.add(s);
    }

    /**
     * Runs on the main thread through logMsg; it reads the currently attached panel views from the
     * application instance.
     */
    public static void uilogMsg( String s, boolean bDoLogPanel, int msgNo) {
        EditText logList = CoreApplication.instance().getLogList();
        ScrollView logScroll = CoreApplication.instance().getLogScroll();
        // Buffered panel lines are appended before the current one, but only when a panel is
        // attached.
        if( logList != null && !CoreApplication.savedUiLines.isEmpty() ) {
            for( String ss : CoreApplication.savedUiLines )
                CoreApplication.uilogMsg( ss, logScroll, logList, msgNo );
            CoreApplication.savedUiLines.clear();
        }
        // Panel lines wait in savedUiLines while no panel is attached; other lines go to the
        // four-argument overload with null views, which appends nothing.
        if( bDoLogPanel ) {
            if( logList == null )
                CoreApplication.savedUiLines.add(s);
            else
                CoreApplication.uilogMsg(s, logScroll, logList, msgNo);
        } else
            CoreApplication.uilogMsg(s, null, null, msgNo);

    }

    public static void uilogMsg( String s, ScrollView logScroll, EditText logList, int msgNo ) {
        if( logList != null ) {
            try {
                if( bStartLog )
                    bStartLog = false;
                else
                    logList.append("\n");
                logList.append( s );

                // If the parent is not a ScrollView, the cast throws and the catch below prints
                // the error; a null parent skips this scroll.
                ScrollView parent = (ScrollView) logList.getParent();
                if( parent != null )
                    parent.smoothScrollTo(0, logList.getBottom());

                // The second scroll is posted to logScroll, so it runs after work already queued,
                // when the new text's height may already be laid out.
                if( logScroll != null )
                    logScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            logScroll.smoothScrollTo(0, logList.getBottom());
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private Vibrator vibrator = null;

    public Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * Both device getters read the static connector directly, so one must have been set first.
     */
    public static Map<String, RemoteWifiDevice> getWifiDevices() {
        return wifiConnector.getRemoteDevices();
    }

    public static Set<RemoteBluetoothDevice> getBluetoothDevices() {
        return bluetoothConnector.getRemoteDevices();
    }

    private ToneGenerator toneGenerator = null;

    public int iterations = 0;

    /**
     * Counts calls and forwards each one to the Wi-Fi connector when one is set.
     */
    public void Iterate() {
        iterations++;
        if( wifiConnector != null )
            wifiConnector.Iterate();
    }

    public String getGameTitle() {
        return "";
    }

    /**
     * Tones play only while CoreActivity is resumed, and they use the generator created in
     * onCreate.
     */
    static public void playTone(int toneType, int ms) {
        if( CoreActivity.isActivityVisible() )
            CoreApplication.instance().toneGenerator.startTone(toneType, ms);
    }
}
