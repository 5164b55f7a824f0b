/*
 * Receives Android network broadcasts for WifiConnector. It turns the adapter's enabled flag and
 * the broadcast's NetworkInfo into one of three connector states. The connector is updated and the
 * result logged only when that state changes; a progress note is added while a connection is
 * starting or ending.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.CoreApplication;

import cz.broukpytlik.core.R;

import game.CoreGame;

public class WifiReceiver  extends BroadcastReceiver {
    private WifiConnector wifiConnector;

    public WifiReceiver() {
        // The connector set here is replaced by WifiConnector's constructor through
        // setWifiConnector before registration.
        wifiConnector = CoreApplication.getWifiConnector();
    }

    public void setWifiConnector(WifiConnector wifiConnector) {
        this.wifiConnector = wifiConnector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("networkInfo".equals(action) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra counts as not connected, so the state can only become ENABLED or
            // DISABLED.
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");

            NetworkInfo.DetailedState detailedState = (networkInfo == null)?null:networkInfo.getDetailedState();

            boolean wifiEnabled = wifiConnector.adapterEnabled();
            boolean wifiConnected = (networkInfo != null && networkInfo.isConnected());

            wifiConnector.setEnabled(wifiEnabled);

            int oldWifiState = wifiConnector.getWifiState();

            // Adapter off gives DISABLED whatever the network says; on gives ENABLED, or CONNECTED
            // when the network is connected.
            int newWifiState = WifiConnector.NEON_WIFI_STATE_DISABLED;
            if(wifiEnabled){
                newWifiState = WifiConnector.NEON_WIFI_STATE_ENABLED;
                if(wifiConnected)
                    newWifiState = WifiConnector.NEON_WIFI_STATE_CONNECTED;
            }

            // Only a real change reaches setWifiState, so threads are not restarted or torn down
            // on repeated broadcasts.
            if(oldWifiState != newWifiState)
                wifiConnector.setWifiState(newWifiState);

            String message = "Wifi " + CoreGame.getString(R.string.lang_is3) + " " + wifiConnector.getStatusInfo();
            if(detailedState != null) {
                // prepinam: probiha zapinani / vypinani, zapnuto: smer prepnuti
                boolean prepinam = detailedState.equals(NetworkInfo.DetailedState.CONNECTING);
                boolean zapnuto = prepinam;

                if(detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    zapnuto = true;
                    prepinam = false;
                }

                if(detailedState.equals(NetworkInfo.DetailedState.DISCONNECTING)) {
                    zapnuto = false;
                    prepinam = true;
                }

                if(detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                    zapnuto = false;
                    prepinam = false;
                }

                if(prepinam)
                    message = message + "; "
                            + CoreGame.getString(R.string.net_switching) + " "
                            + (zapnuto?CoreGame.getString(R.string.net_on):CoreGame.getString(R.string.net_off));
            }
            // Broadcasts that leave the state unchanged are not logged, even when they carry a
            // switching note.
            if(oldWifiState != newWifiState)
                CoreApplication.logMsg(message, true);
        }
    }
}
