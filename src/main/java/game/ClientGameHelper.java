/*
 * Supplies the client's UI helper, which adds options to the base list-touch handling. These
 * options cover the home-button orientation, Bluetooth discovery and visibility, and a two-step
 * exit. processListTouch first lets the base class try the touch, then tests the point against
 * named rects in listRectMap. It marks the entry it hits in mSelectedDeviceAddr and returns
 * whether anything handled the touch.
 */
package game;

import android.graphics.Rect;

import app.CoreApplication;
import app.NeonControlActivity;
import app.NeonControlApplication;

public class ClientGameHelper extends GameHelper {

    @Override
    public UIHelper createUIHelper() {
        return new ClientUIHelper();
    }

    public class ClientUIHelper extends UIHelper {

        ClientUIHelper() {
            super(false);
        }

        @Override
        public boolean processListTouch(float x, float y) {
            if (super.processListTouch(x, y)) {
                return true;
            }

            Rect testRect;
            // Rects are tested in this order, so where two overlap the earlier key wins;
            // coordinates are truncated to int before testing.
            if ((testRect = listRectMap.get("home-button-reversed")) != null && testRect.contains((int)x, (int)y)) {
                // The flag is toggled, so each tap switches between the two orientations.
                NeonControlApplication.HOME_BUTTON_REVERSED = !NeonControlApplication.HOME_BUTTON_REVERSED;
                NeonControlActivity a = (NeonControlActivity) CoreGame.activity();
                a.updateOrientation();
                mSelectedDeviceAddr = "home-button-reversed";
            } else if ((testRect = listRectMap.get("bluetooth-scan")) != null && testRect.contains((int)x, (int)y)) {
                mSelectedDeviceAddr = "bluetooth-scan";
                CoreApplication.getBluetoothConnector().startDiscovery();
            } else if ((testRect = listRectMap.get("bluetooth-discoverable")) != null && testRect.contains((int)x, (int)y)) {
                mSelectedDeviceAddr = "bluetooth-discoverable";
                CoreApplication.getBluetoothConnector().requestBluetoothDiscoverable();
            } else if ((testRect = listRectMap.get("game-exit-to-confirm")) != null && testRect.contains((int)x, (int)y)) {
                mSelectedDeviceAddr = "game-exit";
            } else if ((testRect = listRectMap.get("game-exit")) != null && testRect.contains((int)x, (int)y)) {
                if ("game-exit".equals(mSelectedDeviceAddr)) {
                    NeonControlActivity a = (NeonControlActivity)CoreGame.activity();
                    a.saveConfiguration();
                    System.exit(0);
                } else {
                    mSelectedDeviceAddr = "game-exit";
                }
            } else {
                // A touch outside every rect returns false and leaves the selection unchanged.
                return false;
            }

            return true;
        }

    }
}
