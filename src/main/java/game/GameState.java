/*
 * Tracks the game phase and a play clock that leaves out paused time; setState moves the clock on
 * each transition and getGameTime reads it in seconds.
 */
package game;

public class GameState {

    /**
     * value is an explicit code and POLYGON uses 9, not its ordinal, so use getValue rather than
     * ordinal.
     */
    public enum State  {
        SELECTION(0, "SELECTION"),
        GAME_RUNNING(1, "GAME_RUNNING"),
        GAME_OVER(2, "GAME_OVER"),
        GAME_PAUSED(3, "GAME_PAUSED"),
        POLYGON(9, "POLYGON");

        private int value;
        private String name;

        State(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            return name;
        }

    };

    public enum GameType {
        NONE(0, "NONE"),
        NEON(1, "NEON"),
        SEATTLE(2, "SEATTLE"),
        BERLIN(3, "BERLIN");

        private int value;
        private String name;

        GameType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            return name;
        }
    };

    private State state = State.SELECTION;
    /**
     * Start instant of the clock in milliseconds, not a duration; 0 means not started.
     */
    private long gameTime = 0;
    private long gamePauseTime = 0;

    GameState() {
    }

    public State getState() {
        return state;
    }

    /**
     * Pausing from running records the pause start, and resuming shifts the start forward by the
     * pause length. Entering running from any other state, or entering selection, restarts the
     * clock. Start 10000, pause 15000, resume 18000: start becomes 13000, so at 20000 the clock
     * reads 7.0 s.
     */
    public void setState(State state) {
        if (state == State.GAME_PAUSED && this.state == State.GAME_RUNNING) {
            gamePauseTime = System.currentTimeMillis();
        }
        if (state == State.GAME_RUNNING && this.state == State.GAME_PAUSED && gamePauseTime > 0) {
            gameTime += System.currentTimeMillis() - gamePauseTime;
            gamePauseTime = 0;
        }
        if ((state == State.GAME_RUNNING && this.state != State.GAME_PAUSED) || state == State.SELECTION) {
            gameTime = System.currentTimeMillis();
            gamePauseTime = 0;
        }

        this.state = state;
    }

    /**
     * Returns 0 before any start. While paused the value keeps growing; the pause is taken off
     * only on resume.
     */
    public float getGameTime() {
        if (gameTime == 0)
            return 0.0f;
        return (System.currentTimeMillis() - gameTime) / 1000.0f;
    }

    public synchronized boolean isGameOver() {
        return state == State.GAME_OVER;
    }

    public synchronized boolean isGameRunning() {
        // Paused and game-over count as running here; isGameActive is true only while actually
        // running.
        return state == State.GAME_RUNNING || state == State.GAME_PAUSED || state == State.GAME_OVER;
    }

    public synchronized boolean isGameActive() {
        return state == State.GAME_RUNNING;
    }

    public synchronized boolean isGamePaused() {
        return state == State.GAME_PAUSED;
    }

    public synchronized boolean isGameSelection() {
        return state == State.SELECTION;
    }


}
