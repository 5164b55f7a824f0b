/*
 * Lays out its children in two regions that divide the view according to its shape. In landscape
 * the first child gets the left third and the second child gets the rest. In portrait the first
 * child gets the top part: half the height when the player's game is connected, 37 percent
 * otherwise. onMeasure and onLayout both recompute the regions through setRects and then size or
 * place each child with childRect, so the split follows the connection state on each pass.
 */
package display;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.NeonControlApplication;

import game.ClientPlayerInfo;

public class NeonControlLayout extends ViewGroup {

    /**
     * Reused on every pass; rect0 holds the first child's region and rect1 the second's.
     */
    private Rect layoutRect = new Rect();
    private Rect rect0 = new Rect();
    private Rect rect1 = new Rect();

    public NeonControlLayout(Context context) {
        super(context);
    }

    public NeonControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NeonControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        final int w = p.x;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        // Children are placed in this view's own coordinates, whatever its offset in the parent.
        setRects(0, 0, r - l, b - t);

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                // GONE children are skipped, but their index still counts.
                final Rect rect = childRect(i);
                child.layout(rect.left, rect.top, rect.right, rect.bottom);

                // Make sure scroll views are not rotated
                if (child instanceof ScrollView) {
                    child.setRotation(0);
                }
            }
        }
    }

    /** Children past index 1 are stacked onto rect0. */
    private Rect childRect(int i) {
        return i == 0 ? rect0 : (i == 1 ? rect1 : rect0);
    }

    private void setRects(int l, int t, int r, int b) {
        layoutRect.set(l, t, r, b);

        // A square view counts as portrait.
        final boolean isLandscape = layoutRect.width() > layoutRect.height();

        // Read on each pass, so a change in connection moves the split only once a new measure or
        // layout runs.
        final ClientPlayerInfo player = NeonControlApplication.instance().getPlayerInfo();
        final boolean connected = player != null && player.isGameConnected();

        if (isLandscape) {
            // E.g. 1920x1080: w is 639, rect0 spans x 0 to 639, and rect1 spans x 639 to 1920,
            // both at full height.
            final int w = (int) (layoutRect.width() * 0.3333f);
            final int h = layoutRect.height();
            final int separatorW = w * 4 / 5;

            rect0.set(l, t, l + w, b);
            rect1.set(l + w, t, r, b);
        } else {
            final float connectedPerc = connected ? 0.5f : 0.37f;
            // E.g. height 1000: connected gives 500 and otherwise 370, with rect1 taking the
            // remaining height.
            final int h = (int) (layoutRect.height() * connectedPerc);
            rect0.set(l, t, r, t + h);
            rect1.set(l, t + h, r, b);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // super fills the measured size from the specs, and the regions are then derived from that
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every child is measured to the rect it is laid out in.
        setRects(0, 0, getMeasuredWidth(), getMeasuredHeight());

        for (int i = 0; i < getChildCount(); i++) {
            final Rect rect = childRect(i);
            final int childWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
            final int childHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
            getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * False means pressed states on children show at once; this layout does not scroll, so there
     * is no scroll gesture to wait for.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
