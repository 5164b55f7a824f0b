/*
 * Custom Android view that draws and handles touch for one of two screens: a game controller while
 * the player reports a game connection, and a game selection list otherwise. Each touch goes
 * through onTouch, which first refreshes the layout and then picks the handler. The controller
 * handler maps touches onto the pad through the shared Controller and sends bar values or game
 * commands through the application's control handler. The selection handler tracks icon presses
 * and horizontal swipes. Press state in actionPressed and actionTimestamp is shared between down
 * and up events, so actionDown must come before actionUp for TopBar to fire.
 */
package game;

import android.content.Context;
import android.graphics.Canvas;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import app.CoreApplication;
import app.NeonControlApplication;

import java.util.Locale;

public class NeonControlView extends View implements OnTouchListener {

    static private int index = 20;
    /**
     * Pad state read by onDraw and the touch handlers; setPlayerInfo hands this same instance to
     * the player so both see one input state.
     */
    private final Controller controller = new Controller();
    private ClientPlayerInfo playerInfo = null;
    private String lastNeonServer = "";
    public NeonControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skips all-zero bounds, as before the first layout, and unchanged bounds, so the helper
        // is resized only when the view's geometry really changes.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left == 0 && top == 0 && right == 0 && bottom == 0) return;
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return;
            updateUI();
        });
        // The player is fetched from the application singleton and passed to the helper, but the
        // controller is not attached to it here; setPlayerInfo does that.
        playerInfo = NeonControlApplication.instance().getPlayerInfo();
        // uiHelper is final and must be assigned here, because the layout listener and every draw
        // and touch path dereference it.
        uiHelper = CoreGame.helper().createUIHelper();
        uiHelper.setPlayerInfo(playerInfo);
    }

    public void resetController() {
        controller.reset();
    }

    public void setPlayerInfo(ClientPlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        // Links the player to this view's controller so that its controllerChanged callbacks refer
        // to the input this view collects.
        playerInfo.setController(controller);
    }

    public void updateUI() {
        // Lets CoreGame refresh the activity, then recomputes the helper layout and schedules a
        // redraw.
        CoreGame.activityUpdateUI();
        sizeChanged();
    }

    public void sizeChanged() {
        uiHelper.sizeChanged(getWidth(), getHeight());
        invalidate();
    }

    public String getLastNeonServer() {
        return lastNeonServer;
    }

    public void setLastNeonServer(String lastNeonServer) {
        this.lastNeonServer = lastNeonServer;
        // The selected address is written only when it differs, including when it was null.
        if (uiHelper.mSelectedDeviceAddr == null || !uiHelper.mSelectedDeviceAddr.equals(lastNeonServer)) {
            uiHelper.mSelectedDeviceAddr = lastNeonServer;
        }
    }

    /**
     * Supplies the hit-test rectangles (rControlIn, rRightBar, rIconWifi and others),
     * layoutMarginX and both drawing routines.
     */
    private final GameHelper.UIHelper uiHelper;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the same test as onTouch, so what is drawn always matches the handler that will
        // receive the next touch.
        if (playerInfo.isGameConnected()) {
            uiHelper.drawGameController(canvas, controller);
        } else {
            uiHelper.drawGameSelection(canvas);
        }
    }

    public void LeftBar(int value) {
        NeonControlApplication.getControlHandler().txLeftBar(value);
    }

    public void RightBar(int value) {
        NeonControlApplication.getControlHandler().txRightBar(value);
    }

    /**
     * Runs the action for a finished press: 0 opens Wi-Fi settings, 1 opens Bluetooth settings, 2
     * connects to the selected remote if it can connect, and 3 asks for a restart, but only while
     * the game is over. A press held 2500 ms gives longpress true; one held 2000 ms gives false.
     */
    public void TopBar(int icon, long timepressed) {
        boolean longpress = timepressed > 2000;
        if (icon == 0) {
            CoreApplication.getWifiConnector().showWifiSettings(longpress);
        }
        if (icon == 1) {
            CoreApplication.getBluetoothConnector().showBluetoothSettings(longpress);
        }
        if (icon == 2) {
            if (uiHelper.selectedRemoteDevice != null && uiHelper.selectedRemoteDevice.canConnect()) {
                uiHelper.selectedRemoteDevice.gameConnect();
            }
        }
        if (icon == 3) {
            if (playerInfo.isGameOver()) {
               NeonControlApplication.getControlHandler().txGameRestart(playerInfo.getRemote());
            }
        }
    }

    /**
     * -1 means no press is pending; actionTimestamp is 0 at the same time.
     */
    int actionPressed = -1;
    long actionTimestamp = 0;

    private void actionDown(int what) {
        actionPressed = what;
        actionTimestamp = System.currentTimeMillis();
    }

    /**
     * TopBar fires only when the released code matches the pressed one; both fields are cleared in
     * either case, so a stray release does nothing.
     */
    private void actionUp(int what) {
        if (what == actionPressed) {
            long timepressed = System.currentTimeMillis() - actionTimestamp;
            TopBar(what, timepressed);
        }
        actionPressed = -1;
        actionTimestamp = 0;
    }

    /**
     * Swipe start point, set on a down inside rControl on the selection screen and compared on the
     * up.
     */
    float swipeStartX = 0;
    float swipeStartY = 0;
    boolean swipeOn = false;

    private void swipeAction(int swipe) {
        uiHelper.listScroll(swipe);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Refreshes the layout on every touch, so the rectangles used below match the current view
        // size.
        updateUI();
        return playerInfo.isGameConnected() ? onTouchGameController(event) : onTouchGameSelection(event);
    }

    public boolean onTouchGameController(MotionEvent event) {
        boolean touchHandled = false;

        // For down and up events of extra pointers, the action index selects the pointer that
        // changed, so x and y are that finger's position.
        int pointerIndex = event.getActionIndex();
        int action = event.getActionMasked();

        // Clears any swipe begun on the selection screen, so it cannot finish after the screen
        // switches to the controller.
        swipeOn = false;

        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        // Converts the touch into pad-relative dx and dy; the checks below treat dx below 0 as the
        // left bar, dx above 1 as the right bar and dy below 0 as the top area.
        controller.recalcClientPosition(uiHelper.rControlIn, x, y);

        //sideButton handling
        if (action == MotionEvent.ACTION_DOWN) {
            int button = -1;
            // Starts a restart press on the right bar while the game is over; releasing it inside
            // rRightBar later calls actionUp(3), which makes TopBar send the restart.
            if (uiHelper.getPlayerInfo().isGameConnected() && uiHelper.getPlayerInfo().isGameOver() && uiHelper.rRightBar.contains(x, y)) {
                button = 3;
                actionDown(button);
            }
            if (uiHelper.getPlayerInfo().isGameConnected() && uiHelper.getPlayerInfo().isGameReady()) {
                // In the READY state a tap on the lives area sends a color change with a short
                // tone, a tap on the top command disconnects, and a tap in the lower pad (dy above
                // 0.3) starts the game once it has been ready for 3 seconds; at 2.5 seconds the
                // tap falls through to the pad handling.
                if (uiHelper.rectLivesTouch.contains(x, y)) {
                    NeonControlApplication.getControlHandler().txPlayerColor(playerInfo.getRemote());
                    CoreApplication.playTone(ToneGenerator.TONE_CDMA_PIP, 123);
                    invalidate();
                    return true;
                }
                if (uiHelper.rectTopCommand.contains(x, y)) {
                    NeonControlApplication.getControlHandler().txDisconnect(playerInfo.getRemote());
                    invalidate();
                    return true;
                }
                if (controller.getDy() > 0.3f && uiHelper.getPlayerInfo().getTimeGameReady() >= 3) {
                    NeonControlApplication.getControlHandler().txGameStart(playerInfo.getRemote());
                    invalidate();
                    return true;
                }
            }
        }

        // Includes secondary fingers, so a second touch can press a bar while the first stays on
        // the pad.
        boolean downaction = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN);
        if (downaction) {
            //sidepad and topbar touch area
            if (controller.getDx() < 0) {
                // The left bar index is dy times 6, floored: dy 0.5 sends 3, and dy 0.99 sends 5.
                int left = (int) Math.floor(controller.getDy() * 6);
                LeftBar(left);
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "left bar=%d", left));
                invalidate();
                return true;
            }
            if (controller.getDx() > 1) {
                // The right bar uses 5 steps: dy 0.5 sends 2.
                int right = (int) Math.floor(controller.getDy() * 5);
                RightBar(right);
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "right bar=%d", right));
                invalidate();
                return true;
            }
            // Touches above the pad end here with only a redraw.
            if (controller.getDy() < 0) {
                int top = (int) Math.floor(controller.getDx() * 4);
                invalidate();
                return true;
            }
        }

        // a down outside the bars is handled like a move on the control pad
        if (downaction || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_OUTSIDE) {
            controller.processTouchOrMove(event, uiHelper.rArrowsIn, uiHelper.rControlPadIn);
            // The player is notified only when the controller reports a change, which avoids
            // repeated notifications for moves that change nothing.
            if (controller.isChanged() && playerInfo != null) {
                playerInfo.controllerChanged();
            }
            invalidate();
            return true;
        }

        // On release, a finger lifted inside the right bar completes button 3; then that pointer's
        // id is released so the controller drops only that finger.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            int button = -1;
            if (uiHelper.rRightBar.contains(x, y)) {
                button = 3;
            }
            if (button >= 0)
                actionUp(button);

            int pointerId = event.getPointerId(pointerIndex);
            controller.releasePointer(pointerId);
            if (controller.isChanged() && playerInfo != null) {
                playerInfo.controllerChanged();
            }
            invalidate();
            return true;
        }
        // Other actions are logged and reported as unhandled.
        CoreApplication.logMsg("NeonControlView.onTouchGameController() event="+event.toString());
        return touchHandled;
    }

    /**
     * Reads the unmasked action and the first pointer's position; events from a second finger
     * carry index bits, match no branch and return false.
     */
    public boolean onTouchGameSelection(MotionEvent event) {
        boolean handled = false;
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        // A down on an icon records its code: 0 Wi-Fi, 1 Bluetooth, 2 the right-bar connect
        // button. Elsewhere, a down inside rControl also starts a swipe under code 123, and the
        // list helper decides whether the event is consumed.
        if (action == MotionEvent.ACTION_DOWN) {
            if (uiHelper.rIconWifi.contains(x, y)) {
                actionDown(0);
            } else if (uiHelper.rIconBlue.contains(x, y)) {
                actionDown(1);
            } else if (uiHelper.rRightBar.contains(x, y)) {
                actionDown(2);
            } else {
                if (uiHelper.rControl.contains(x, y)) {
                    swipeOn = true;
                    swipeStartX = x;
                    swipeStartY = y;
                    actionDown(123);
                }
                return uiHelper.processListTouch(x, y);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // holding an icon for 2 seconds acts like releasing it
            if (action == MotionEvent.ACTION_MOVE && actionTimestamp != 0 && System.currentTimeMillis() >= actionTimestamp + 2000) {
                action = MotionEvent.ACTION_UP;
            }
            if (action == MotionEvent.ACTION_UP) {
                int what = -1;
                if (uiHelper.rIconWifi.contains(x, y)) {
                    what = 0;
                } else if (uiHelper.rIconBlue.contains(x, y)) {
                    what = 1;
                } else if (uiHelper.rRightBar.contains(x, y)) {
                    what = 2;
                } else if (uiHelper.rControl.contains(x, y)) {
                    if (swipeOn) {
                        // The swipe threshold is 5 layout margins; with a margin of 10, dragging
                        // right by more than 50 px scrolls by -1, and dragging left by more than
                        // 50 px scrolls by 1. A shorter drag counts as a tap, code 123.
                        if ((x - swipeStartX) > uiHelper.layoutMarginX * 5) {
                            swipeAction(-1);
                        } else if ((swipeStartX - x) > uiHelper.layoutMarginX * 5) {
                            swipeAction(1);
                        } else {
                            what = 123;
                        }
                        swipeOn = false;
                    } else {
                        what = 123;
                    }
                }
                // A completed swipe or a release outside every area leaves what at -1 and returns
                // false.
                if (what >= 0) {
                    // A list tap (123) is consumed without calling actionUp, so TopBar never sees
                    // that code.
                    if (what == 123)
                        return true;
                    actionUp(what);
                    return true;
                }
            }
        }
        return handled;
    }
}
