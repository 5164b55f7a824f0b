package game;

import app.NeonControlApplication;

/**
 * The controller app's player. A changed pad is sent to the game at once, under the same
 * condition as the periodic send in ControlClientHandler.Iterate.
 */
public class ClientPlayerInfo extends PlayerInfo {

    @Override
    public void controllerChanged() {
        if (isGameRunning()) {
            NeonControlApplication.getControlHandler().txControllerButtons();
        }
    }
}
