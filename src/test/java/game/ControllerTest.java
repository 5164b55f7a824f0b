/*
 * Tests Controller's mapping of touches to pad buttons. A 100 px square pad sits at the left and a
 * 50 px wide function pad to its right. touch builds a one-pointer MotionEvent and passes it to
 * processTouchOrMove. The pad layout depends on the static game type, which each test sets as
 * needed and which is reset to NONE afterwards. JUnit makes a new test instance per method, so
 * every test gets a fresh Controller.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import game.Controller.Button;

import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pad's rules: which buttons a touch presses, and how pointers combine and expire. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * Pixel coordinates below are read against these two rectangles, for example x 125 is the
     * centre of the function pad.
     */
    private static final RectF PAD = new RectF(0, 0, 100, 100);
    private static final RectF FUNCTIONS = new RectF(100, 0, 150, 100);
    private final Controller controller = new Controller();

    @After
    public void noGame() {
        CoreGame.setGameType(GameState.GameType.NONE);
    }

    /** One pointer's event at (x, y) in pixels, pads at PAD and FUNCTIONS. */
    private void touch(int action, int pointerId, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = pointerId;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        long now = SystemClock.uptimeMillis();
        // A single pointer with the given id. The action is passed as is, so DOWN and MOVE apply
        // to pointer index 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
        controller.processTouchOrMove(event, PAD, FUNCTIONS);
        event.recycle();
    }

    @Test
    public void trianglesSplitTheSquareAlongItsDiagonals() {
        // Coordinates are fractions of the square. The centre (0.5, 0.5) falls to DOWN.
        assertEquals(Button.UP, controller.getButtonFromTriangles(0.5, 0.1));
        assertEquals(Button.LEFT, controller.getButtonFromTriangles(0.1, 0.5));
        assertEquals(Button.RIGHT, controller.getButtonFromTriangles(0.9, 0.5));
        assertEquals(Button.DOWN, controller.getButtonFromTriangles(0.5, 0.9));
        assertEquals(Button.DOWN, controller.getButtonFromTriangles(0.5, 0.5));
    }

    @Test
    public void octagonPressesTwoArrowsNearADiagonalAndOneElsewhere() {
        CoreGame.setGameType(GameState.GameType.NEON);
        // (80, 20) lies near the up-right diagonal, so the octagon presses both UP and RIGHT.
        // Moving to (50, 10), near the top edge's middle, leaves UP alone.
        touch(MotionEvent.ACTION_DOWN, 0, 80, 20);
        assertEquals(EnumSet.of(Button.UP, Button.RIGHT), controller.getButtons());
        touch(MotionEvent.ACTION_MOVE, 0, 50, 10);
        assertEquals(EnumSet.of(Button.UP), controller.getButtons());
        assertEquals(Button.UP.getBit(), controller.getBits());
    }

    @Test
    public void matrixPressesCentreVariantsCornerPairsAndTheFunctionPadHalves() {
        CoreGame.setGameType(GameState.GameType.SEATTLE);
        // In the matrix layout, (50, 40) near the centre gives CUP, and the corner cell (90, 90)
        // gives RIGHT and DOWN.
        touch(MotionEvent.ACTION_DOWN, 0, 50, 40);
        assertEquals(EnumSet.of(Button.CUP), controller.getButtons());
        touch(MotionEvent.ACTION_MOVE, 0, 90, 90);
        assertEquals(EnumSet.of(Button.RIGHT, Button.DOWN), controller.getButtons());
        // On the function pad, the upper half at y 25 gives FUNC1 and the lower half at y 75 gives
        // FUNC2.
        touch(MotionEvent.ACTION_MOVE, 0, 125, 25);
        assertEquals(EnumSet.of(Button.FUNC1), controller.getButtons());
        touch(MotionEvent.ACTION_MOVE, 0, 125, 75);
        assertEquals(EnumSet.of(Button.FUNC2), controller.getButtons());
    }

    @Test
    public void theMaskRaisesChangedOnlyWhenItDiffers() {
        controller.setButtonsFromBits(Button.LEFT.getBit() | Button.UP.getBit());
        assertEquals(EnumSet.of(Button.LEFT, Button.UP), controller.getButtons());
        assertTrue(controller.isChanged());

        controller.setChanged(false);
        // Once changed is cleared, neither the mask 5 nor a NONE for pointer 0 sets it again.
        controller.setButtonsFromBits(5);
        assertFalse(controller.isChanged());
        controller.setPointerButton(0, Button.NONE);
        assertFalse(controller.isChanged());
    }

    @Test
    public void releasingOnePointerKeepsTheOthersButtons() {
        controller.setPointerButton(0, Button.LEFT);
        controller.setPointerButton(1, Button.RIGHT);
        // Pointers 1 and 2 both hold RIGHT. Releasing 1 keeps RIGHT set through pointer 2, while
        // releasing 0 clears LEFT.
        controller.setPointerButton(2, Button.RIGHT);
        assertEquals(Button.LEFT.getBit() | Button.RIGHT.getBit(), controller.getBits());

        controller.releasePointer(0);
        controller.releasePointer(1);
        assertEquals(Button.RIGHT.getBit(), controller.getBits());
    }

    @Test
    public void aTouchOutsideThePadLeavesNothingOnceReleased() {
        CoreGame.setGameType(GameState.GameType.NEON);
        // (50, 200) is below the pad. Once released, that pointer adds nothing to the next one's
        // RIGHT.
        touch(MotionEvent.ACTION_DOWN, 0, 50, 200);
        controller.releasePointer(0);

        touch(MotionEvent.ACTION_DOWN, 1, 95, 50);
        assertEquals(Button.RIGHT.getBit(), controller.getBits());
    }

    @Test
    public void aPointerSilentForTwoSecondsIsDropped() throws InterruptedException {
        CoreGame.setGameType(GameState.GameType.NEON);
        touch(MotionEvent.ACTION_DOWN, 0, 5, 50);
        assertEquals(Button.LEFT.getBit(), controller.getBits());
        // After 2.1 s without events, pointer 0's LEFT is dropped when the next touch comes,
        // leaving only pointer 1's RIGHT.
        Thread.sleep(2100);

        touch(MotionEvent.ACTION_DOWN, 1, 95, 50);
        assertEquals(Button.RIGHT.getBit(), controller.getBits());
    }
}
