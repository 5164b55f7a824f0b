/*
 * Tests GameHelper's drawing helpers. Each test draws on Host.recorder canvases sized 1000 x 800,
 * or checks pixels of player icons built for a given game type. The static game state and game
 * type set for a test are cleared at its end.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the drawing helpers that game apps call, and the player icons built from the masks. */
@RunWith(RobolectricTestRunner.class)
public class DrawingHelpersTest {

    private static GameHelper.UIHelper ui() {
        // A new UIHelper that is told the 1000 x 800 size before drawing.
        GameHelper.UIHelper ui = CoreGame.helper().createUIHelper();
        ui.sizeChanged(1000, 800);
        return ui;
    }

    @Test
    public void playerListShowsTheTitleTheHostAndEachPlayersScore() {
        // A GameState is set for the list to draw from, and cleared at the end.
        CoreGame.setState(new GameState());
        ClientPlayerInfo player = new ClientPlayerInfo();
        player.playerNumber = 2;
        player.setScore(10);
        List<Object> drawn = new ArrayList<>();

        ui().drawPlayerList(Host.recorder(drawn, 1000, 800), "Players", Collections.singleton(player));

        assertTrue(drawn.contains("Touch Gamepad"));
        assertTrue(drawn.contains("Players"));
        assertTrue(drawn.contains("DefaultBluetoothDeviceName"));
        // The player's line begins "Player 2" and ends "Score 10".
        assertTrue(drawn.stream().anyMatch(t -> t instanceof String && ((String) t).matches("Player 2 .*Score 10")));
        assertTrue(drawn.contains("Local"));
        CoreGame.setState(null);
    }

    @Test
    public void restartInfoShowsGameOverAndTheRestartPromptAfterFrameFive() {
        GameHelper.UIHelper ui = ui();
        List<Object> early = new ArrayList<>();
        // Frame 5 draws "Game over" without the restart prompt, which first appears at frame 6.
        ui.drawRestartGameInfo(Host.recorder(early, 1000, 800), 5);
        List<Object> late = new ArrayList<>();
        ui.drawRestartGameInfo(Host.recorder(late, 1000, 800), 6);

        assertTrue(early.contains("Game over"));
        assertFalse(early.contains("Touch to restart"));
        assertTrue(late.contains("Touch to restart"));
    }

    @Test
    public void playerIconsColourTheBodyAndEyesAndBerlinsContourBlack() {
        GameHelper helper = CoreGame.helper();
        CoreGame.setGameType(GameState.GameType.SEATTLE);
        Bitmap alien = helper.createPlayerIcon(3);
        // In the alien icon, pixel (24, 40) has colour (3, 1, 0), pixel (24, 18) has (3, 2, 0),
        // and the corner stays transparent (0).
        assertEquals(helper.getPacmanColor(3, 1, 0), alien.getPixel(24, 40));
        assertEquals(helper.getPacmanColor(3, 2, 0), alien.getPixel(24, 18));
        assertEquals(0, alien.getPixel(0, 0));

        CoreGame.setGameType(GameState.GameType.BERLIN);
        Bitmap balloon = helper.createPlayerIcon(3);
        assertEquals(helper.getPacmanColor(3, 1, 0), balloon.getPixel(24, 11));
        assertEquals(helper.getPacmanColor(3, 2, 0), balloon.getPixel(24, 24));
        // The balloon keeps the same two colours at its own spots and has a black pixel at (6, 24)
        // on its contour.
        assertEquals(Color.BLACK, balloon.getPixel(6, 24));
        CoreGame.setGameType(GameState.GameType.NONE);
    }
}
