/*
 * Keeps process-wide static game settings and the current activity. The game type stored here
 * selects how Controller maps touches. Swapping or clearing the activity runs under the
 * application instance's lock.
 */
package game;

import app.CoreActivity;
import app.CoreApplication;

import network.ControlHandler;

/**
 * Central static state of the game
 * - game state, type and helper
 * - current activity
 */

public class CoreGame {
	public static int PLAYER_LIVES = 3;

	private static GameState state;
	private static ControlHandler.ApplicationType applicationType;
	/**
	 * Starts at NONE, for which Controller maps no touches to buttons.
	 */
	private static GameState.GameType gameType = GameState.GameType.NONE;
	public static boolean SHOW_DEBUG_INFO = false;
	public static boolean SHOW_DEBUG_INFO_VIS = false;
	public static boolean SHOW_TARGET_VIS = false;

	private static GameHelper helper;
	private static boolean simpleControl = false;

	public static GameState state() {
		return state;
	}

	public static void setState(GameState state) {
		CoreGame.state = state;
	}

	public static void setApplicationType(ControlHandler.ApplicationType applicationType) {
		CoreGame.applicationType = applicationType;
	}

	public static ControlHandler.ApplicationType getApplicationType() {
		return applicationType;
	}

	public static GameHelper helper() {
		return helper;
	}

	public static void setHelper(GameHelper helper) {
		CoreGame.helper = helper;
	}

	public static GameState.GameType getGameType() {
		return gameType;
	}

	public static void setGameType(GameState.GameType gameType) {
		CoreGame.gameType = gameType;
	}

	public static boolean isNeon() {
		return gameType == GameState.GameType.NEON;
	}

	public static boolean isSeattle() {
		return gameType == GameState.GameType.SEATTLE;
	}

	public static boolean isBerlin() {
		return gameType == GameState.GameType.BERLIN;
	}

	public static boolean isControl() {
		return applicationType == ControlHandler.ApplicationType.NEON_CONTROL;
	}

	public static boolean isSimpleControl() {
		return simpleControl;
	}

	public static void setSimpleControl(boolean simpleControl) {
		CoreGame.simpleControl = simpleControl;
	}

	/**
	 * Uses the current activity, or the application when none is registered.
	 */
	public static String getString(int resId) {
		CoreActivity activity = activity();
		if (activity == null)
			return CoreApplication.instance().getString(resId);
		return activity.getString(resId);
	}

	private static CoreActivity activity;

	public static CoreActivity activity() {
		return activity;
	}

	/**
	 * Registering a different activity finishes the previous one, so only one stays registered;
	 * re-registering the same one does nothing.
	 */
	public static void setActivity(CoreActivity activity) {
		synchronized (CoreApplication.instance()) {
			if (CoreGame.activity != activity) {
				if (CoreGame.activity != null) {
					CoreGame.activity.finish();
				}
				CoreGame.activity = activity;
			}
		}
	}

	/**
	 * Clears the slot only if it still holds this activity, so a late call from an older activity
	 * cannot remove a newer one.
	 */
	public static void resetCoreActivity(CoreActivity activity) {
		synchronized (CoreApplication.instance()) {
			if (CoreGame.activity == activity)
				CoreGame.activity = null;
		}
	}

	/**
	 * Does nothing when no activity is registered.
	 */
	public static void activityUpdateUI() {
		CoreActivity activity = activity();
		if (activity == null)
			return;
		activity.updateUI();
	}
}
