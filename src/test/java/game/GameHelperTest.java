/*
 * Checks, under Robolectric, rules of the game helpers and state objects: the colour chosen for
 * Pacman from three integer arguments, where top-bar fields sit in a given rectangle, how far the
 * list's horizontal scroll may go, the game clock across pause and restart, and which boolean
 * queries a player's state turns on. The helper comes from CoreGame.helper(), and private UI
 * fields are set and read through Host.setField and Host.field instead of through a drawn frame.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import app.Host;

import network.ControlHandler.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Colours, layout and list rules of the helpers, the game clock, and the player's states. */
@RunWith(RobolectricTestRunner.class)
public class GameHelperTest {

    @Test
    public void pacmanColoursFollowThePaletteModeAndDwell() {
        GameHelper helper = CoreGame.helper();
        // With the first two arguments at 1, a third argument of 0 gives opaque pure yellow and a
        // third of 10 gives argb(255, 135, 255, 80), so the third argument alone shifts the
        // colour.
        assertEquals(Color.argb(255, 255, 255, 0), helper.getPacmanColor(1, 1, 0));
        assertEquals(Color.argb(255, 135, 255, 80), helper.getPacmanColor(1, 1, 10));
        // Keeping the first argument at 1 but passing 2 as the second gives blue, and the pairs
        // below show that the first argument picks among several colours; 0 with 1 gives white,
        // and 8 with 2 gives the same blue as 1 with 2.
        assertEquals(Color.BLUE, helper.getPacmanColor(1, 2, 0));
        assertEquals(Color.YELLOW, helper.getPacmanColor(2, 3, 0));
        assertEquals(0xFF00BFFF, helper.getPacmanColor(5, 3, 0));
        assertEquals(Color.BLACK, helper.getPacmanColor(7, 4, 0));
        assertEquals(Color.WHITE, helper.getPacmanColor(0, 1, 0));
        assertEquals(Color.BLUE, helper.getPacmanColor(8, 2, 0));
    }

    @Test
    public void topBarFieldsCountFromTheLeftAndFromTheRight() {
        GameHelper.UIHelper ui = CoreGame.helper().createUIHelper();
        // The layout is sized to a 1000 by 800 screen before its margin is read, and every
        // rectangle below is taken inside a full-width bar 100 high.
        ui.sizeChanged(1000, 800);
        RectF bar = new RectF(0, 0, 1000, 100);
        float margin = ui.layoutMarginX;

        // Index 0 counts from the left, index 1 starts one margin after the first, and -1 counts
        // from the right; with false, a margin is kept from each end of the bar and the end fields
        // have equal widths.
        RectF first = ui.getBorderRect(bar, 0, false);
        RectF second = ui.getBorderRect(bar, 1, false);
        RectF last = ui.getBorderRect(bar, -1, false);
        assertEquals(margin, first.left, 1e-3f);
        assertEquals(first.right + margin, second.left, 1e-3f);
        assertEquals(1000 - margin, last.right, 1e-3f);
        assertEquals(first.width(), last.width(), 1e-3f);

        // With true the fields reach the bar's edges: the first starts at 0, the last ends at
        // 1000, and a field ends at the bar's bottom of 100.
        assertEquals(0, ui.getBorderRect(bar, 0, true).left, 1e-3f);
        assertEquals(1000, ui.getBorderRect(bar, -1, true).right, 1e-3f);
        assertEquals(100, ui.getBorderRect(bar, 1, true).bottom, 1e-3f);
    }

    @Test
    public void listScrollStaysWithinTheColumnsOfTheLastFrame() {
        GameHelper.UIHelper ui = CoreGame.helper().createUIHelper();
        // Sets a column count of 4 as if the last frame had been drawn, so the scroll is bounded
        // by that count.
        Host.setField(GameHelper.UIHelper.class, "listTotalCols", ui, 4);

        // Three steps right from 0 end at 2 rather than 3, and three steps back left end at 0,
        // never below it.
        for (int i = 0; i < 3; i++) ui.listScroll(1);
        assertEquals(2, Host.field(GameHelper.UIHelper.class, "listStartCol", ui));
        for (int i = 0; i < 3; i++) ui.listScroll(-1);
        assertEquals(0, Host.field(GameHelper.UIHelper.class, "listStartCol", ui));
    }

    @Test
    public void aPauseIsLeftOutOfTheGameClockAndANewGameRestartsIt() throws InterruptedException {
        GameState state = new GameState();
        // A fresh GameState reports 0 before any state is set.
        assertEquals(0f, state.getGameTime(), 0f);
        state.setState(GameState.State.GAME_RUNNING);
        Thread.sleep(200);
        state.setState(GameState.State.GAME_PAUSED);
        Thread.sleep(500);
        // While paused, getGameTime still counts up: after 200 ms running and 500 ms paused it
        // reports at least 0.7 s.
        assertTrue(state.getGameTime() >= 0.7f);
        state.setState(GameState.State.GAME_RUNNING);
        // Returning to GAME_RUNNING takes the 500 ms pause out again, leaving about the 0.2 s
        // spent running.
        assertTrue(state.getGameTime() >= 0.2f && state.getGameTime() < 0.5f);

        // Passing through GAME_OVER before running again restarts the clock near zero.
        state.setState(GameState.State.GAME_OVER);
        state.setState(GameState.State.GAME_RUNNING);
        assertTrue(state.getGameTime() < 0.1f);
    }

    @Test
    public void playerStatesAndLives() {
        // A new player is not connected; each setState below is checked against the group of
        // queries it turns on or off.
        PlayerInfo player = new ClientPlayerInfo();
        assertFalse(player.isGameConnected());
        player.setState(PlayerState.READY);
        assertTrue(player.isGameConnected() && player.isGameReady() && !player.isGameRunning());
        // PAUSED still counts as connected, running and active but not as playing, and
        // getTimeGameReady stays at 0.
        player.setState(PlayerState.PAUSED);
        assertTrue(player.isGameConnected() && player.isGameRunning() && player.isGameActive() && !player.isGamePlaying());
        assertEquals(0f, player.getTimeGameReady(), 0f);
        player.setState(PlayerState.GAMEOVER);
        assertTrue(player.isGameConnected() && player.isGameOver() && !player.isGameActive());
        // REJECTED makes the player unconnected again, as before any state was set.
        player.setState(PlayerState.REJECTED);
        assertFalse(player.isGameConnected());

        player.setAlive(true);
        player.setLives(1);
        assertTrue(player.isAlive());
        // lostLife has no floor at zero: from 1 life two losses give -1, and isAlive still holds,
        // yet setLives(0) turns it false.
        player.lostLife();
        player.lostLife();
        assertEquals(-1, player.getLives());
        assertTrue(player.isAlive());
        player.setLives(0);
        assertFalse(player.isAlive());
    }
}
