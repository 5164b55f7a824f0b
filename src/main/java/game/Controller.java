/*
 * Turns touch pointers on an on-screen pad into a mask of pressed direction and function buttons.
 * processTouchOrMove normalizes each pointer against the pad and function rectangles, stores it in
 * a TouchPointer and queues its id in changedPointers. It then drops pointers that have been idle
 * for two seconds and maps each queued pointer with the octagon or matrix rule, chosen by the
 * CoreGame game type. update recounts the buttons of all live pointers into buttons and bits.
 * Every use of the changedPointers lock is nested inside the controller's monitor.
 */
package game;

import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller Object for the Gamepad.
 * This class keeps the touch pointers of the controller and the buttons pressed by them.
 * Synchronized methods:
 * - reset()
 * - setButtonsFromBits(int bits)
 * - processTouchOrMove(MotionEvent event, RectF rect, RectF func)
 * - setPointerButton(int pointerId, Button button)
 * - setPointerPosition(int pointerId, double dx, double dy, float x, float y, Button func)
 * - releasePointer(int pointerId)
 * - private TouchPointer getPointer(int)
 * - private void update()
 */
public class Controller {

    /**
     * Each constant has a distinct power-of-two bit, so a set of buttons folds into one int mask
     * and back; NONE has bit 0 and never shows in a mask. arrow marks the eight direction buttons,
     * angle gives their direction in degrees with up at 90, and center marks the C variants the
     * matrix rule uses near the middle.
     */
    public enum Button {
        NONE            (     0, "NONE",    "None", false, 0.0f, false),
        LEFT            (     1, "LEFT",    "Left", true, 180.0f, false),
        RIGHT           (     2, "RIGHT",   "Right", true, 0.0f, false),
        UP              (     4, "UP",      "Up", true, 90.0f, false),
        DOWN            (     8, "DOWN",    "Down", true, -90.0f, false),
        CLEFT           (    16, "CLEFT",   "CenterLeft", true, 180.0f, true),
        CRIGHT          (    32, "CRIGHT",  "CenterRight", true, 0.0f, true),
        CUP             (    64, "CUP",     "CenterUp", true, 90.0f, true),
        CDOWN           (   128, "CDOWN",   "CenterDown", true, -90.0f, true),
        FUNC1           (   256,  "FUNC1",      "Function1", false, 0.0f, false),
        FUNC2           (   512,  "FUNC2",      "Function2", false, 0.0f, false);

        private int bit;
        private String id;
        private String name;
        boolean arrow;
        private float angle;
        private boolean center;

        Button(int bit, String id, String name, boolean arrow, float angle, boolean center) {
            this.bit = bit;
            this.id = id;
            this.name = name;
            this.arrow = arrow;
            this.angle = angle;
            this.center = center;
        }

        public int getBit() {
            return bit;
        }

        public String toString() {
            return id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isArrow() {
            return arrow;
        }

        public float getAngle() {
            return angle;
        }

        public boolean isCenter() {
            return center;
        }

        public boolean isFunc1() {
            return this == FUNC1;
        }

        public boolean isFunc2() {
            return this == FUNC2;
        }
    }

    /**
     * One touch: x and y are relative to the pad (0 to 1 spans it), eventX and eventY are the raw
     * event coordinates, func is the function button hit, timestamp is the last event time, and
     * buttons is what this pointer currently holds.
     */
    public static class TouchPointer {
        private double x = 0.0, y = 0.0;
        private float eventX = 0.0f, eventY = 0.0f;
        private Button func = Button.NONE;
        long timestamp = 0;

        private EnumSet<Button> buttons = EnumSet.noneOf(Button.class);

        TouchPointer() {
        }

        public double getX() { return x; }
        public double getY() { return y; }
        public float getEventX() { return eventX; }
        public float getEventY() { return eventY; }
        public Button getFunc() { return func; }
        public void setFunc(Button func) { this.func = func; }

        /**
         * Returns false and changes nothing when all four values match the stored ones; callers
         * queue the pointer for mapping only on true.
         */
        public boolean setPosition(double x, double y, float eventX, float eventY) {
            if (this.x == x && this.y == y && this.eventX == eventX && this.eventY == eventY)
                return false;
            this.x = x;
            this.y = y;
            this.eventX = eventX;
            this.eventY = eventY;
            return true;
        }

        private void clearButtons() {
            buttons.clear();
        }

        void setButton(Controller.Button button) {
            buttons.add(button);
        }

    }

    /**
     * Sum of the pressed buttons' bits, kept in step with buttons by update and
     * setButtonsFromBits.
     */
    private int bits = 0;
    private EnumSet<Button> buttons = EnumSet.noneOf(Button.class);
    private final EnumSet<Button> squareControllerButtons = EnumSet.noneOf(Button.class);
    /**
     * How many live pointers hold each button; update rebuilds it from scratch.
     */
    private Map<Button, Integer> buttonTouches = new HashMap<>();
    private EnumSet<Button> pressedButtons = EnumSet.noneOf(Button.class);
    private SparseArray<TouchPointer> pointers = new SparseArray<>();
    /**
     * Set whenever bits changes; only setChanged(false) clears it.
     */
    private boolean changed = false;
    private StringBuilder sb = new StringBuilder();

    public int getBits() {
        return bits;
    }

    /**
     * Returns the field itself, which update and setButtonsFromBits clear and refill in place.
     */
    public EnumSet<Button> getButtons() {
        return buttons;
    }

    /**
     * Clears mask, buttons and pointers; the changed flag and the queued pointer ids keep their
     * values.
     */
    public synchronized void reset() {
        bits = 0;
        buttons.clear();
        pointers.clear();
    }

    /**
     * Each bit is a distinct power of two and a set holds no duplicates, so the sum equals a
     * bitwise OR, e.g. LEFT and UP give 1 + 4 = 5.
     */
    private synchronized int getButtonBits(EnumSet<Button> buttons) {
        int value = 0;
        for (Button but: buttons) {
            value += but.getBit();
        }
        return value;
    }

    /**
     * Rebuilds buttons from a mask, e.g. 9 gives LEFT and DOWN; NONE is never added since its bit
     * is 0. Mask and changed flag move only when the value differs.
     */
    public synchronized void setButtonsFromBits(int bits) {
        buttons.clear();
        for (Button but: Button.values()) {
            if ((but.getBit() & bits) > 0)
                buttons.add(but);
        }
        if (this.bits != bits) {
            setChanged(true);
            this.bits = bits;
        }
    }


    /**
     * With fullName, joins display names in enum order with + and gives None for an empty set.
     * Otherwise it writes one character per constant, NONE included, with - for absent ones and
     * the lower-cased second letter for C buttons, so LEFT and UP give -L-U-------.
     */
    private synchronized String getButtonString(EnumSet<Button> buttons, boolean fullName) {
        sb.setLength(0);
        boolean first = false;
        for (Button b: Button.values()) {
            if (fullName) {
                if (buttons.contains(b)) {
                    if (first) sb.append("+");
                    sb.append(b.getName());
                    first = true;
                }
            } else if (buttons.contains(b)) {
                char ch = b.getId().charAt(0);
                if (ch == 'C')
                    ch = Character.toLowerCase(b.getId().charAt(1));
                sb.append(ch);
            } else {
                sb.append("-");
            }
        }
        if (buttons.isEmpty() && fullName)
            sb.append("None");
        return sb.toString();
    }


    /**
     * Cuts the unit square along both diagonals, with y growing downward: d1 holds in the
     * upper-left half, d2 in the upper-right half. (0.5, 0.1) has both, so UP; (0.1, 0.5) only d1,
     * so LEFT. Points on a diagonal count as outside that half, so the centre gives DOWN, and
     * values outside 0 to 1 still fall in one region.
     */
    private Button getButtonFromTriangles(double dx, double dy, boolean center) {
        boolean d1 = (dy + dx) < 1.0;
        boolean d2 = (dy - dx) < 0.0;
        if (d1 && d2) {
            return center ? Button.CUP : Button.UP;
        } else if (d1 && !d2) {
            return center ? Button.CLEFT : Button.LEFT;
        } else if (!d1 && d2) {
            return center ? Button.CRIGHT : Button.RIGHT;
        } else {
            return center ? Button.CDOWN : Button.DOWN;
        }
    }

    public Button getButtonFromTriangles(double dx, double dy) {
        return getButtonFromTriangles(dx, dy, false);
    }

    private void pressButtonFromTriangles(int pointerId) {
        TouchPointer p = getPointer(pointerId);
        Button b = getButtonFromTriangles(p.x, p.y);
        setPointerButton(pointerId, b);
    }

    /**
     * Yields eight sectors by classifying twice, once with x pulled 20% toward the centre and once
     * with y, which shifts the diagonals apart. Near a diagonal the two disagree and both
     * neighbours are held. (0.9, 0.1) becomes (0.82, 0.1), UP, and (0.9, 0.18), RIGHT, so UP and
     * RIGHT are held; (0.5, 0.1) gives UP twice. A set function button replaces the direction
     * mapping.
     */
    private void pressButtonFromOctagon(int pointerId) {
        TouchPointer p = getPointer(pointerId);
        p.clearButtons();
        p.timestamp = System.currentTimeMillis();
        if (p.getFunc() != Button.NONE) {
            p.setButton(p.getFunc());
            update();
            return;
        }
        double dx = p.x;
        double dy = p.y;
        double dx1 = (dx - 0.5) * 0.8 + 0.5;
        double dy1 = (dy - 0.5) * 0.8 + 0.5;
        Button b1 = getButtonFromTriangles(dx1, dy);
        Button b2 = getButtonFromTriangles(dx, dy1);
        p.setButton(b1);
        p.setButton(b2);
        update();
    }

    /**
     * Points within 0.25 of the centre choose a C button, others an outer one. Outside that
     * circle, a coordinate in the first or last quarter of an axis adds that side, so (0.1, 0.1)
     * holds LEFT and UP and (0.5, 0.1) only UP. With no band, the triangle rule decides: (0.3,
     * 0.3) gives LEFT and (0.4, 0.5) gives CLEFT. The shared scratch set is only reached under
     * processTouchOrMove's monitor.
     */
    private void pressButtonFromMatrix(int pointerId) {
        final TouchPointer p = getPointer(pointerId);
        p.clearButtons();
        p.timestamp = System.currentTimeMillis();
        if (p.getFunc() != Button.NONE) {
            p.setButton(p.getFunc());
            update();
            return;
        }
        double dx = p.x;
        double dy = p.y;
        squareControllerButtons.clear();
        double dist = Math.sqrt((dx - 0.5) * (dx - 0.5) + (dy - 0.5) * (dy - 0.5));
        if (dist < 0.25) {
            if (0 <= dx && dx <= 0.25)
                squareControllerButtons.add(Button.CLEFT);
            if (0.75 <= dx && dx <= 1.0)
                squareControllerButtons.add(Button.CRIGHT);
            if (0 <= dy && dy <= 0.25)
                squareControllerButtons.add(Button.CUP);
            if (0.75 <= dy && dy <= 1.0)
                squareControllerButtons.add(Button.CDOWN);
            if (squareControllerButtons.isEmpty())
                squareControllerButtons.add(getButtonFromTriangles(dx, dy, true));
        } else {
            if (0 <= dx && dx <= 0.25)
                squareControllerButtons.add(Button.LEFT);
            if (0.75 <= dx && dx <= 1.0)
                squareControllerButtons.add(Button.RIGHT);
            if (0 <= dy && dy <= 0.25)
                squareControllerButtons.add(Button.UP);
            if (0.75 <= dy && dy <= 1.0)
                squareControllerButtons.add(Button.DOWN);
            if (squareControllerButtons.isEmpty())
                squareControllerButtons.add(getButtonFromTriangles(dx, dy, false));
        }
        for (Button button: squareControllerButtons) {
            p.setButton(button);
        }
        update();
    }

    SparseArray<TouchPointer> getPointers() {
        return pointers;
    }

    /**
     * Looks up the pointer, or creates it and queues its id so it is mapped on the next pass.
     */
    private synchronized TouchPointer getPointer(int pointerId) {
        TouchPointer ptr = pointers.get(pointerId);
        synchronized (changedPointers) {
            if (ptr == null) {
                // a new second pointer also marks the existing one as changed
                if (pointers.size() == 1) {
                    changedPointers.add(pointers.keyAt(0));
                }
                ptr = new TouchPointer();
                pointers.put(pointerId, ptr);
                changedPointers.add(pointerId);
            }
            return ptr;
        }
    }

    /**
     * Every event refreshes timestamp and func, postponing expiry, but the id is queued only when
     * the position moved or the pointer is new.
     */
    private synchronized void setPointerPosition(int pointerId, double dx, double dy, float eventX, float eventY, Button func) {
        TouchPointer p = getPointer(pointerId);
        p.timestamp = System.currentTimeMillis();
        p.setFunc(func);
        if (p.setPosition(dx, dy, eventX, eventY)) {
            synchronized (changedPointers) {
                changedPointers.add(pointerId);
            }
        }
    }

    /**
     * Recomputes the mask from the remaining pointers, so buttons held only by this pointer are
     * released. Its queued entries go too, so a later event does not recreate it.
     */
    public synchronized void releasePointer(int pointerId) {
        pointers.remove(pointerId);
        synchronized (changedPointers) {
            changedPointers.removeAll(Collections.singleton(pointerId));
        }
        update();
    }


    /**
     * NONE leaves the pointer's buttons untouched; any other button replaces them all before the
     * mask is recomputed.
     */
    public synchronized void setPointerButton(int pointerId, Button button) {
        if (button == Button.NONE) {
            return;
        }
        TouchPointer p = getPointer(pointerId);
        p.timestamp = System.currentTimeMillis();
        p.clearButtons();
        p.setButton(button);
        update();
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    public synchronized void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Output of recalcClientPosition, read right after each call; processTouchOrMove fills it for
     * the function rect, then overwrites it for the pad.
     */
    private double dx = 0, dy = 0;

    /**
     * Normalizes a point against a rectangle, 0 to 1 inside it: x 150 with left 100 and width 200
     * gives 0.25. Points outside give values below 0 or above 1.
     */
    public void recalcClientPosition(RectF e, double x, double y) {
        dx = (x - e.left) / e.width();
        dy = (y - e.top) / e.height();
    }

    public float getDx() {
        return (float) dx;
    }

    public float getDy() {
        return (float) dy;
    }

    /**
     * Ids waiting to be mapped; a list, so one id can be queued more than once.
     */
    private final ArrayList<Integer> changedPointers = new ArrayList<>();
    /**
     * Scratch list holding first the expired ids, then a snapshot of the queue; cleared after each
     * use.
     */
    private ArrayList<Integer> tmpChangedPointers = new ArrayList<>();

    public synchronized void processTouchOrMove(MotionEvent event, RectF e, RectF func) {
        final int action = event.getActionMasked();
        // Down and up actions concern one pointer, found by the action index; an up action only
        // stores its position here and releases nothing. Moves report every pointer and go to the
        // else branch.
        if (action != MotionEvent.ACTION_MOVE) {
            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);
            float pX = event.getX(pointerIndex);
            float pY = event.getY(pointerIndex);
            Button fButton = Button.NONE;
            if (func != null) {
                recalcClientPosition(func, pX, pY);
                // The function rect is checked first: its upper half, midline included, gives
                // FUNC1, the lower half FUNC2.
                if (0.0 <= dx && dx <= 1.0 && 0.0 <= dy && dy <= 1.0) {
                    fButton = dy <= 0.5 ? Button.FUNC1 : Button.FUNC2;
                }
            }
            recalcClientPosition(e, pX, pY);
            setPointerPosition(pointerId, dx, dy, pX, pY, fButton);
            // A touch that hit neither the pad nor the function area returns here after its
            // position is stored. The pointer stays queued, and no buttons are recomputed or
            // expired until a later event.
            if (fButton == Button.NONE && (dx < 0.0 || dx > 1.0))
                return;
            if (fButton == Button.NONE && (dy < 0.0 || dy > 1.0))
                return;
        } else {
            // No range check here, so a pointer dragged off the pad is still mapped, e.g. (1.5,
            // 0.5) gives RIGHT under either rule.
            for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
                int pointerId = event.getPointerId(pointerIndex);
                float pX = event.getX(pointerIndex);
                float pY = event.getY(pointerIndex);
                Button fButton = Button.NONE;
                if (func != null) {
                    recalcClientPosition(func, pX, pY);
                    if (0.0 <= dx && dx <= 1.0 && 0.0 <= dy && dy <= 1.0) {
                        fButton = dy <= 0.5 ? Button.FUNC1 : Button.FUNC2;
                    }
                }
                recalcClientPosition(e, pX, pY);
                setPointerPosition(pointerId, dx, dy, pX, pY, fButton);
            }
        }

        // remove inactive pointers
        for (int i = 0; i < pointers.size(); i++) {
            // Drops pointers with no event for over 2000 ms, which releases what they held.
            if (pointers.valueAt(i).timestamp + 2000 < System.currentTimeMillis())
                tmpChangedPointers.add(pointers.keyAt(i));
        }
        for (Integer pointerId: tmpChangedPointers) {
            pointers.remove(pointerId);
            // Every queued entry of the id is dropped by value, as one id can be queued twice.
            changedPointers.removeAll(Collections.singleton(pointerId));
            // Releases the buttons that the expired pointer held.
            update();
        }
        tmpChangedPointers.clear();

        // The queue is copied and emptied in one locked step; each id is then mapped outside that
        // lock.
        synchronized (changedPointers) {
            tmpChangedPointers.addAll(changedPointers);
            changedPointers.clear();
        }

        // NEON and BERLIN use the octagon rule, SEATTLE the matrix rule; with NONE the queued ids
        // are discarded unmapped. A duplicate id is mapped again to the same result.
        for (Integer pointerId : tmpChangedPointers) {
            if (CoreGame.isNeon()) {
                pressButtonFromOctagon(pointerId);
            }
            if (CoreGame.isSeattle()) {
                pressButtonFromMatrix(pointerId);
            }
            if (CoreGame.isBerlin()) {
                pressButtonFromOctagon(pointerId);
            }
        }
        tmpChangedPointers.clear();
    }

    /**
     * Counting holders per button keeps a button held by two fingers pressed when one lets go. The
     * pressed set, and from it buttons and bits, is rebuilt from these counts, skipping NONE;
     * changed rises only if the mask really differs.
     */
    private void update() {
        synchronized (this) {
            buttonTouches.clear();
            for (int i = 0; i < pointers.size(); i++) {
                TouchPointer p = pointers.valueAt(i);
                for (Button button: p.buttons) {
                    Integer touches = buttonTouches.containsKey(button) ? buttonTouches.get(button) : 0;
                    touches++;
                    buttonTouches.put(button, touches);
                }
            }
            pressedButtons.clear();
            sb.setLength(0);
            for (Button b : Button.values()) {
                if (b == Button.NONE)
                    continue;
                int touches = buttonTouches.containsKey(b) ? buttonTouches.get(b) : 0;
                char ch = b.getId().charAt(0);
                if (ch == 'C')
                    ch = Character.toLowerCase(b.getId().charAt(1));
                sb.append(ch + touches);
                if (touches > 0)
                    pressedButtons.add(b);
            }

            buttons.clear();
            buttons.addAll(pressedButtons);
            int bits = getButtonBits(buttons);
            if (this.bits != bits) {
                setChanged(true);
                this.bits = bits;
            }
        }
    }
}
