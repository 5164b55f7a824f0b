/*
 * Sets up the controller application process. onCreate stores the singleton and configures
 * CoreGame for the control app. It then links a ControlClientHandler with a Wi-Fi connector, a
 * Bluetooth connector and one shared ClientPlayerInfo, and decodes the icon bitmaps into the game
 * helper. Two main-thread Handler loops follow: one calls Iterate and redraws the control view
 * about every 123 ms, the other refreshes the Bluetooth status every second when an adapter
 * exists. The static accessors reach the activity through CoreGame.activity(), which may return
 * null.
 */
package app;

import android.Manifest;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import cz.broukpytlik.core.R;

import game.ClientGameHelper;
import game.ClientPlayerInfo;
import game.CoreGame;
import game.NeonControlView;

import network.BluetoothConnector;
import network.ClientWifiConnector;
import network.ControlClientHandler;
import network.ControlHandler;
import network.WifiConnector;

public class NeonControlApplication extends CoreApplication {

    /**
     * The permission sets returned by getPermissions. Only the API 31 set asks for anything, the
     * Bluetooth scan permission; the other two are empty.
     */
    public static final String PERMISSIONS[] = {
    };

    public static final String PERMISSIONS_30[] = {
    };

    public static final String PERMISSIONS_31[] = {
            Manifest.permission.BLUETOOTH_SCAN,
    };

    public static final boolean optimizeForProject = false;

    @Override
    public String getAppName() {
        return getString(R.string.app_name_control);
    }

    @Override
    public String getGameTitle() {
        return getString(R.string.app_name_control);
    }

    @Override
    public CoreAppInfo getAppInfo() {
        return new CoreAppInfo(NeonControlActivity.class, NeonControlActivity.class, getResources().getString(R.string.app_name_control), cz.broukpytlik.neoncontrol.R.drawable.supermuf_rainbow_bw);
    }

    @Override
    public String[] getPermissions(boolean granularMedia) {
        if(!granularMedia) {
            return PERMISSIONS;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return PERMISSIONS_31;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return PERMISSIONS_30;
            } else {
                return PERMISSIONS;
            }
        }
    }

    /**
     * Assigned at the start of onCreate, so instance() returns null before the application is
     * created.
     */
    private static NeonControlApplication currentInstance;

    public static NeonControlApplication instance() { return currentInstance; }
    public static ControlClientHandler getControlHandler() { return (ControlClientHandler) CoreApplication.getControlHandler(); }
    public static ClientWifiConnector getWifiConnector() { return (ClientWifiConnector) CoreApplication.getWifiConnector(); }
    /**
     * Returns null when CoreGame has no activity; the cast expects that activity to be a
     * NeonControlActivity.
     */
    public static NeonControlView getControlView() {
        NeonControlActivity act = (NeonControlActivity)CoreGame.activity();
        if(act != null) {
            return act.controlView;
        }
        return null;
    }

    private ClientPlayerInfo playerInfo = null;
    public ClientPlayerInfo getPlayerInfo() { return playerInfo; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // The singleton, application type, simple-control flag, log file name and helper are all
        // set before super.onCreate runs. The log file name comes from the config directory.
        currentInstance = this;
        CoreGame.setApplicationType(ControlHandler.ApplicationType.NEON_CONTROL);
        CoreGame.setSimpleControl(true);
        setApplicationLogFileName(getConfigDirectory());

        CoreGame.setHelper(new ClientGameHelper());

        super.onCreate();
        // The handler and the connectors point to each other: each connector gets the handler in
        // its constructor, and the handler is given each connector afterwards.
        ControlClientHandler controlHandler = new ControlClientHandler(this);
        setControlHandler(controlHandler);
        ClientWifiConnector wifiConnector = new ClientWifiConnector(controlHandler);
        setWifiConnector(wifiConnector);
        controlHandler.setWifiConnector(wifiConnector);

        BluetoothConnector bluetoothConnector = new BluetoothConnector(controlHandler);
        bluetoothConnector.initBluetooth();
        setBluetoothConnector(bluetoothConnector);
        controlHandler.setBluetoothConnector(bluetoothConnector);

        // This one object is shared by the control handler and, through getPlayerInfo, by the
        // activity's control view.
        playerInfo = new ClientPlayerInfo();
        controlHandler.setPlayerInfo(playerInfo);

        Resources res = this.getResources();
        loadBitmaps(res);

        // Periodic update timer
        timerHandler.postDelayed(timerRunnable, 100);

        // BT listener
        if(getBluetoothConnector().adapterExists()) btTimer.postDelayed(btRunnable, 5000);
    }

    private void loadBitmaps(Resources res) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false, each icon is decoded at its stored pixel size, not scaled to the
        // screen density.
        options.inScaled = false;

        CoreGame.helper().icon_wifi = BitmapFactory.decodeResource(res, cz.broukpytlik.neoncontrol.R.drawable.wifi_1_512, options);
        CoreGame.helper().icon_bluetooth = BitmapFactory.decodeResource(res, cz.broukpytlik.neoncontrol.R.drawable.bluetooth_1_512, options);

        CoreGame.helper().icon_pacman = BitmapFactory.decodeResource(res, R.drawable.pacman_icon, options);

        CoreGame.helper().icon_seattle_alien = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_green, options);
        CoreGame.helper().icon_seattle_alien_fill = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_white, options);
        CoreGame.helper().icon_seattle_alien_eyes = BitmapFactory.decodeResource(res, R.drawable.seattle_alien_eyes, options);

        CoreGame.helper().icon_berlin = BitmapFactory.decodeResource(res, R.drawable.branderburger_tor, options);
        CoreGame.helper().icon_berlin_fill = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_fill, options);
        CoreGame.helper().icon_berlin_cntr = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_cntr, options);
        CoreGame.helper().icon_berlin_farb = BitmapFactory.decodeResource(res, R.drawable.berlin_balon_farb, options);

        CoreGame.helper().icon_android = BitmapFactory.decodeResource(res, R.drawable.android_ic, options);
        CoreGame.helper().icon_android_r = BitmapFactory.decodeResource(res, R.drawable.android_ic_reversed, options);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    Handler timerHandler = new Handler();
    /**
     * First runs 100 ms after onCreate, then reposts itself 123 ms after each run, so Iterate runs
     * about 8 times a second for the life of the process. When there is no activity, only the
     * redraw is skipped.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            Iterate();
            NeonControlActivity act = (NeonControlActivity)CoreGame.activity();
            if(act != null) {
                act.controlView.invalidate();
            }
            timerHandler.postDelayed(this, 123);
        }
    };

    // BLUETOOTH

    Handler btTimer = new Handler();
    /**
     * Started 5 s after onCreate, and only when a Bluetooth adapter exists; after that it repeats
     * every second.
     */
    Runnable btRunnable = new Runnable() {
        @Override
        public void run() {
            getBluetoothConnector().updateStatusInfo();
            btTimer.postDelayed(this, 1000);
        }
    };

    /**
     * oldBtDiscovery holds the scanning state seen on the previous Iterate;
     * btDiscoveryBaseModValue shifts the 27-step blink cycle so that it starts where scanning
     * began.
     */
    private boolean oldBtDiscovery = false;
    private int btDiscoveryBaseModValue = 0;

    @Override
    public void Iterate() {
        super.Iterate();

        // Bluetooth discovery LED
        if (oldBtDiscovery != getBluetoothConnector().isScanning()) {
            // When scanning starts, the offset makes (iterations + offset) % 27 equal 0 at that
            // moment. For example, at iteration 40 the offset is 27 - 13 = 14, and 54 % 27 = 0, so
            // the LED turns on at once. It is then on for 2 of every 27 iterations, about 3.3 s
            // per cycle with the 123 ms timer.
            if (!oldBtDiscovery) {
                btDiscoveryBaseModValue = 27 - (iterations % 27);
            }
            oldBtDiscovery = getBluetoothConnector().isScanning();
        }
        boolean indicatorState = false;
        if (getBluetoothConnector().isScanning()) {
            if (((iterations + btDiscoveryBaseModValue) % 27) < 2) {
                indicatorState = true;
            }
        }
        // Only a change in LED state updates the static flag and forces a redraw; the view is null
        // when there is no activity.
        if (BluetoothConnector.bluetoothDiscoveringLEDState != indicatorState) {
            NeonControlActivity act = (NeonControlActivity) CoreGame.activity();
            NeonControlView view = null;
            if (act != null) {
                view = act.controlView;
            }
            BluetoothConnector.bluetoothDiscoveringLEDState = indicatorState;
            if(view != null) view.invalidate();
        }

        // The control handler iterates once per application tick, after the LED state has been
        // updated.
        getControlHandler().Iterate();
    }

    @Override
    public String getConfigDirectory(){ return "neoncontrol"; }
    @Override
    public int listeningPort(){ return WifiConnector.CLIENT_PORT; }
}
