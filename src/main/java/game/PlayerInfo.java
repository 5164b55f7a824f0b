/*
 * Holds the abstract per-player state: color and icon, lives, score, health, size and wobble, plus
 * the connection state from PlayerState. setState stamps the time READY was entered, which
 * getTimeGameReady turns into seconds. The isGame* predicates group states for the views. Project
 * checks ask CoreGame in the server app and the remote's flags otherwise. Subclasses implement
 * controllerChanged, which the view calls after input changes.
 */
package game;

import android.graphics.Bitmap;

import app.CoreApplication;

import network.ControlHandler;
import network.ControlHandler.PlayerState;

public abstract class PlayerInfo {
    private int playerColor = 0;
    private Bitmap playerIcon = null;
    public int playerNumber = 0;
    private boolean alive = false;
    private int lives = 0;
    private boolean playing = true;
    private int score = 0;
    private float wobbly = 0;
    private float playerSize = 0;
    private float health = 0;
    /**
     * Wall-clock milliseconds when READY was entered; 0 in every other state.
     */
    private long timeGameReady = 0;
    public PlayerInfo() {
        init();
    }

    public void init() {

    }

    public int getPlayerColor() {
        return playerColor;
    }
    /**
     * Synchronized. Acts only when the color changes, and rebuilds the icon through the helper for
     * Seattle or Berlin projects only. Without a helper, the color is still stored but the old
     * icon stays, and a log line is written.
     */
    public synchronized void setPlayerColor(int color) {
        if (playerColor != color) {
            playerColor = color;
            GameHelper h = CoreGame.helper();
            if (h != null) {
                if (isSeattle() ) {
                    setPlayerIcon(h.createPlayerIcon(playerColor));
                }
                if (isBerlin() ) {
                    setPlayerIcon(h.createPlayerIcon(playerColor));
                }
            } else {
                CoreApplication.logMsg("helper null");
            }
        }
    }

    Bitmap getPlayerIcon() {
        return playerIcon;
    }

    void setPlayerIcon(Bitmap bm) {
        playerIcon = bm;
    }

    /**
     * The server app uses CoreGame's global project setting; a client asks its remote, and with no
     * remote the answer is false. isSeattle and isBerlin follow the same pattern.
     */
    public boolean isNeon() {
        if (CoreApplication.instance().isServerApp())
            return CoreGame.isNeon();
        else if (getRemote() != null)
            return getRemote().isNeonProject();
        return false;
    }

    public boolean isSeattle() {
        if (CoreApplication.instance().isServerApp())
            return CoreGame.isSeattle();
        else if (getRemote() != null)
            return getRemote().isSeattleProject();
        return false;
    }

    public boolean isBerlin() {
        if (CoreApplication.instance().isServerApp())
            return CoreGame.isBerlin();
        else if (getRemote() != null)
            return getRemote().isBerlinProject();
        return false;
    }

    public int getPlayerColorValue() {
        return CoreGame.helper().getPacmanColor(playerColor, 1, 0);
    }

    public int getBubbleColor() {
        return getPlayerColorValue();
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }

    public int getLives() {
        return lives;
    }

    /**
     * Setting lives to 0 also marks the player dead. lostLife does not do this, so a decrement to
     * 0 leaves alive unchanged.
     */
    public void setLives(int lives) {
        this.lives = lives;
        if (lives == 0)
            alive = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void addScore(int score) {
        this.score += score;
    }

    public float getWobbly() {
        return wobbly;
    }

    public void setWobbly(float wobbly) {
        this.wobbly = wobbly;
    }

    public float getPlayerSize() {
        return playerSize;
    }

    public void setPlayerSize(float size) {
        playerSize = size;
    }

    public void lostLife() {
        lives--;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    /**
     * Seconds since READY was entered, as a float: entered 3500 ms ago gives 3.5, which passes the
     * view's 3-second start check. Any other state gives 0.
     */
    public float getTimeGameReady() {
        if (state == ControlHandler.PlayerState.READY) {
            long timeNow = System.currentTimeMillis();
            return (timeNow - timeGameReady) / 1000.0f;
        }
        return 0;
    }
    
    public abstract void controllerChanged();
    private Controller controller = null;

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    private RemoteDevice remote = null;

    public RemoteDevice getRemote() {
        return remote;
    }

    public void setRemote(RemoteDevice remote) {
        this.remote = remote;
    }


    /**
     * A player with no remote device counts as local.
     */
    public boolean isLocal() {
        return remote == null;
    }


    private PlayerState state = PlayerState.DISCONNECTED;

    public PlayerState getState() {
        return state;
    }

    /**
     * Setting READY again restarts the readiness clock; leaving READY resets it to 0.
     */
    public void setState(PlayerState state) {
        this.state = state;
        if (state == ControlHandler.PlayerState.READY)
            timeGameReady = System.currentTimeMillis();
        else
            timeGameReady = 0;
    }

    public boolean isGameConnected() {
        // Connected covers READY, PLAYING, GAMEOVER and PAUSED; isGameRunning is the same set
        // without READY, and any other state gives false.
        return (state == PlayerState.READY || state == PlayerState.PLAYING || state == PlayerState.GAMEOVER  || state == PlayerState.PAUSED);
    }

    public boolean isGameReady() {
        return state == ControlHandler.PlayerState.READY;
    }

    public boolean isGameRunning() {
        return (state == PlayerState.PLAYING || state == PlayerState.GAMEOVER  || state == PlayerState.PAUSED);
    }

    public boolean isGamePlaying() {
        return state == PlayerState.PLAYING;
    }

    public boolean isGamePaused() {
        return state == PlayerState.PAUSED;
    }

    public boolean isGameActive() {
        return isGamePlaying() || isGamePaused();
    }

    public boolean isGameOver() {
        return state == PlayerState.GAMEOVER;
    }
    
}
