/*
 * Draws the player figures and the touch interface around the game: a device selection screen, the
 * in-game controller with arrows and an optional control pad, player lists and game-over screens.
 * GameHelper holds the logical game size read from preferences, a colour palette indexed by player
 * colour, bitmaps that its owner assigns, and routines that turn mask bitmaps into coloured player
 * icons or draw the figure built by drawPacmanLayer. The inner UIHelper must get sizeChanged
 * before any draw call, because that call builds every layout rectangle the draw methods read.
 * drawGameSelection rebuilds a list of items on each frame, drawSelectionList lays them out in
 * scrollable columns and records each item's hit rectangle in listRectMap, and processListTouch
 * maps touches back to device ids through that map. Paints, scratch rectangles and textBounds are
 * shared by the draw methods, so each method sets the paint state it needs before drawing.
 */
package game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.util.SparseArray;

import app.CoreActivity;
import app.CoreApplication;

import cz.broukpytlik.core.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import network.BluetoothConnector;
import network.ControlHandler;
import network.RemoteWifiDevice;
import network.bluetooth.RemoteBluetoothDevice;

/**
 * One instance owns the player bitmaps, colour filters and figure paints. UIHelper is an inner
 * class, so each UIHelper made by createUIHelper reads this instance's fields directly.
 */
public class GameHelper {
    /**
     * Fixed logical width of the game area; reloadSettings copies it into gameSize.x.
     */
    public static final int GAME_WIDTH = 1000;
    /**
     * Static and writable: reloadSettings on any instance replaces it with the loaded height, so
     * every reader of GameHelper.GAME_HEIGHT sees the last value loaded.
     */
    public static int GAME_HEIGHT = 800;

    /**
     * A 4x5 ColorMatrix: each row computes one output channel as the dot product with (R, G, B, A,
     * 1), clamped to 0..255. Adding 255 to red, green and blue turns any pixel white while alpha
     * passes through, e.g. (10, 20, 30, 200) becomes (255, 255, 255, 200).
     */
    private final static float[] FILTER_WHITE = {
            // R                G       B       A       Const
            1, 0, 0, 0, 255,      // R
            0, 1, 0, 0, 255,      // G
            0, 0, 1, 0, 255,      // B
            0, 0, 0, 1, 0         // A
    };

    /**
     * Only the green row adds 255, so red and blue are kept and green saturates; a black pixel (0,
     * 0, 0, a) becomes (0, 255, 0, a).
     */
    private final static float[] FILTER_GREEN = {
            // R G B A Const
            1, 0, 0, 0, 0,        // R
            0, 1, 0, 0, 255,      // G
            0, 0, 1, 0, 0,        // B
            0, 0, 0, 1, 0         // A
    };

    /**
     * Blue saturates and green rises by 85 while red is kept; a black pixel becomes (0, 85, 255)
     * with its alpha unchanged.
     */
    private final static float[] FILTER_BLUE = {
            1, 0, 0, 0, 0,       // R
            0, 1, 0, 0, 85,      // G
            0, 0, 1, 0, 255,     // B
            0, 0, 0, 1, 0        // A
    };

    /**
     * drawPlayerList prints this in the bottom-left corner only when CoreGame.isBerlin() and
     * CoreGame.SHOW_DEBUG_INFO are both true; it starts as an empty string.
     */
    public static String testScoreMessage = "";

    /**
     * The whole icon is shown next to matching remotes in the selection list, while the fill and
     * eyes bitmaps act as masks in createPlayerIcon, where any non-zero pixel counts as set. These
     * public bitmaps start null and have to be assigned before they are drawn.
     */
    public Bitmap icon_seattle_alien;
    public Bitmap icon_seattle_alien_fill;
    public Bitmap icon_seattle_alien_eyes;

    /**
     * icon_berlin is the list icon; in createPlayerIcon the fill bitmap gives the body,
     * icon_berlin_farb serves as the second-colour mask and icon_berlin_cntr as a black contour
     * mask laid over both.
     */
    public Bitmap icon_berlin;
    public Bitmap icon_berlin_fill;
    public Bitmap icon_berlin_cntr;
    public Bitmap icon_berlin_farb;

    /**
     * Drawn on the home-button list item in client view; icon_android_r is picked while
     * CoreApplication.HOME_BUTTON_REVERSED is true.
     */
    public Bitmap icon_android;
    public Bitmap icon_android_r;

    /**
     * Radio icons for the selection top bar; drawBmpInRect tints them with a colour filter and an
     * alpha chosen from the adapter state.
     */
    public Bitmap icon_wifi;
    public Bitmap icon_bluetooth;

    /**
     * List icon for remotes whose isNeonProject() is true.
     */
    public Bitmap icon_pacman;

    /**
     * Kept for the helper's lifetime; getGameSize hands out this same object, and UIHelper divides
     * by gameSize.y to scale stroke widths to the canvas height.
     */
    private PointF gameSize = new PointF();

    /**
     * Forced true for the NEON_CONTROL application type, otherwise read from the game_fullscreen
     * preference on each reloadSettings.
     */
    public boolean enableFullscreen = false;

    /**
     * Shared paint for createPlayerIcon's rectangle fill and for drawing cached player icons in
     * drawPlayer.
     */
    private Paint paint = new Paint();

    /**
     * Picks a default by game flavour, then lets the game_height preference override it. The
     * checks run in order and a later true check replaces the earlier result: isNeon gives 800,
     * otherwise 777, and isSeattle or isBerlin give 675 whatever came before.
     */
    private int retrieveGameHeight() {
        int defaultHeight = CoreGame.isNeon() ? 800 : 777;
        defaultHeight = CoreGame.isSeattle() ? 675 : defaultHeight;
        defaultHeight = CoreGame.isBerlin() ? 675 : defaultHeight;

        return CoreApplication.instance().getPreferenceNumber("game_height", defaultHeight);
    }

    /**
     * Returns the live object, not a copy, so a holder sees later reloadSettings values and any
     * change it makes reaches every other user.
     */
    public PointF getGameSize() {
        return gameSize;
    }

    /**
     * Re-reads the height and fullscreen preferences; the constructor calls it once, and each
     * later call updates the shared static height and the gameSize object in place.
     */
    public void reloadSettings() {
        GAME_HEIGHT = retrieveGameHeight();
        // set copies the coordinates into the existing gameSize, so references handed out earlier
        // by getGameSize stay valid and show the new size.
        gameSize.set(new PointF(GAME_WIDTH, GAME_HEIGHT));

        // NEON_CONTROL skips the preference and runs fullscreen.
        if (CoreGame.getApplicationType() == ControlHandler.ApplicationType.NEON_CONTROL) {
            enableFullscreen = true;
        } else {
            enableFullscreen = CoreApplication.instance().getPreferenceBoolean("game_fullscreen", false);
        }
    }

    /**
     * Field initialisers run before this body, so mPacBody and the three colour filters already
     * exist here; the outline and eye paints are created here. reloadSettings comes last and reads
     * preferences through CoreApplication.instance(), which must already be available.
     */
    public GameHelper() {
        mPacBody.setStyle(Paint.Style.FILL);
        mPacOutline = new Paint();
        mPacOutline.setStyle(Paint.Style.STROKE);
        mPacOutline.setStrokeCap(Paint.Cap.ROUND);
        mPacEye = new Paint();
        mPacEye.setStyle(Paint.Style.FILL);

        reloadSettings();
    }

    /**
     * Returns an ARGB colour for palette entry colorIdx 1 to 7 and a part mode: drawPacmanLayer
     * uses mode 1 for the body, 2 for the eye and 3 for the outline, and createPlayerIcon uses
     * modes 1 and 2. Any other colorIdx, such as 0, falls through to white, blue and black, and
     * any other mode gives black. dwell shifts channels linearly; every caller in this file passes
     * 0, which yields the base colours.
     */
    public int getPacmanColor(int colorIdx, int mode, float dwell) {
        // Example: colorIdx 1, mode 1, dwell 0 gives argb(255, 255, 255, 0); dwell 2 gives
        // argb(255, 231, 255, 16). Color.argb packs the ints by shifting and does no clamping, so
        // each formula keeps its channels in 0..255 only over a limited dwell range.
        if (colorIdx == 1) {
            if (mode == 1) return Color.argb(255, 255 - (int) (dwell * 12.0f), 255, (int) (dwell * 8.0f));
            else if (mode == 2) return Color.BLUE;
            else if (mode == 3) return Color.BLACK;
            return Color.BLACK;
        }
        else if (colorIdx == 2) {
            if (mode == 1) return Color.argb(255, (int) (180.0f - dwell * 8.0f), (int) (dwell * 8.0f), (int) (210.0f - dwell * 8.0f));
            else if (mode == 2) return Color.argb(255, 0, (int) (120 + dwell * 8.0f), 0);
            else if (mode == 3) return Color.YELLOW;

            return Color.BLACK;
        }
        else if (colorIdx == 3) {
            if (mode == 1) return Color.argb(255, (int) (100 + dwell * 8.0f), (int) (255 - dwell * 8.0f), (int) (255 - dwell * 8.0f));
            else if (mode == 2) return Color.argb(255, (int) (160 + dwell * 6.0f), 0, 0);
            else if (mode == 3) return Color.BLACK;

            return Color.BLACK;
        }
        else if (colorIdx == 4) {
            if (mode == 1) return Color.argb(255, (int) (255 - dwell * 7.0f), (int) (170 + dwell * 8.0f), 0);
            else if (mode == 2) return Color.argb(255, (int) (130.0f - dwell * 8.0f), (int) (dwell * 8.0f),(int) (120 + dwell * 8.0f));
            else if (mode == 3) return Color.BLACK;

            return Color.BLACK;
        }
        else if (colorIdx == 5) {
            if (mode == 1) return Color.argb(255, (int) (44 + dwell * 8.0f), (int) (44 + dwell * 8.0f), (int) (255 - dwell * 8.0f));
            else if (mode == 2) return Color.argb(255, (int) (255 - dwell * 7.0f), (int) (220 + dwell * 8.0f), 128);
            else if (mode == 3) return UIHelper.LIGHT_BLUE;

            return Color.BLACK;
        }
        else if (colorIdx == 6) {
            if (mode == 1) return Color.argb(255, (int) (64 + dwell * 8.0f), (int) (255 - dwell * 8.0f), (int) (64 - dwell * 8.0f));
            else if (mode == 2) return Color.RED;
            else if (mode == 3) return Color.BLACK;

            return Color.BLACK;
        }
        else if (colorIdx == 7) {
            if (mode == 1) return Color.argb(255, (int) (255 - dwell * 8.0f), (int) (64 - dwell * 8.0f), (int) (64 - dwell * 8.0f));
            else if (mode == 2) return Color.GREEN;
            else if (mode == 3) return Color.BLACK;
            return Color.BLACK;
        }

        // Default palette for colorIdx values outside 1..7.
        if (mode == 1) return Color.WHITE;
        if (mode == 2) return Color.BLUE;
        if (mode == 3) return Color.BLACK;

        return Color.BLACK;
    }

    /**
     * Scratch matrix for updateColorTransform; only the diagonal entries are written, so every
     * other entry stays 0 and no channel mixes into another.
     */
    private float[] colorTransform = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};

    /**
     * Loads color's channels onto the diagonal as raw multipliers in 0..255, not fractions, so the
     * ColorMatrix multiplies each input channel by the matching channel of color before clamping;
     * e.g. a red of 2 turns input red 100 into 200.
     */
    private void updateColorTransform(int color, ColorMatrix matrixColor) {
        colorTransform[0 + 0] = Color.red(color);
        colorTransform[5 + 1] = Color.green(color);
        colorTransform[10 + 2] = Color.blue(color);
        colorTransform[15 + 3] = Color.alpha(color);

        matrixColor.setSaturation(0);

        matrixColor.set(colorTransform);
    }

    /**
     * Builds a new ARGB_8888 icon the size of the fill mask: pixels set in the fill mask take the
     * body colour (palette mode 1), pixels set in the eyes mask take mode 2, pixels set in the
     * contour mask become black, and all others stay transparent. Each later mask overrides the
     * earlier ones. Any exception, including a null mask or a mask smaller than the fill bitmap,
     * is logged and turns into a null result.
     */
    public Bitmap createPlayerIcon(int colorIdx) {
        try {
            Bitmap bmpFill;
            Bitmap bmpEyes;
            // Stays null for the Seattle style, which skips the contour pass.
            Bitmap bmpCntr = null;

            if (CoreGame.isSeattle()) {
                bmpFill = icon_seattle_alien_fill;
                bmpEyes = icon_seattle_alien_eyes;
            } else {
                bmpFill = icon_berlin_fill;
                bmpEyes = icon_berlin_farb;
                bmpCntr = icon_berlin_cntr;
            }

            // All masks are read with these dimensions, so the eyes and contour bitmaps need to be
            // at least as large as the fill bitmap; a smaller one makes getPixels throw and the
            // catch return null.
            int w = bmpFill.getWidth();
            int h = bmpFill.getHeight();

            Rect rect1 = new Rect(0, 0, w, h);
            Bitmap bmpIcon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmpIcon);

            // colorIdx 0 is only logged here; getPacmanColor then hands back its default colours
            // for it.
            if (colorIdx == 0) {
                CoreApplication.logMsg("0");
            }

            int color1 = getPacmanColor(colorIdx, 1, 0.0f);
            int color2 = getPacmanColor(colorIdx, 2, 0.0f);

            paint.setStyle(Paint.Style.FILL);

            paint.setColor(color2);
            canvas.drawRect(0, (int) (h * 0.6f), w/2, h, paint);

            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameHelper.updatePlayerIcon() colorIds=%d", colorIdx), true);
            // array1 becomes the output pixels; array0 is reused first for the eyes mask and then
            // for the contour mask.
            int[] array1 = new int[w*h];
            int[] array0 = new int[w*h];

            bmpFill.getPixels(array1, 0, w, 0, 0, w, h);
            // Any non-zero pixel counts as part of the shape, including a fully transparent one
            // that still carries colour bits, so anti-aliased edge pixels become solid colour
            // rather than blended.
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != 0) {
                    array1[i] = color1;
                } else {
                    array1[i] = 0x0;
                }
            }

            // The eyes pass runs after the fill pass so eye pixels overwrite body pixels; the
            // contour pass runs last so black outlines win over both.
            if (bmpEyes != null) {
                bmpEyes.getPixels(array0, 0, w, 0, 0, w, h);
                for (int i = 0; i < array1.length; i++) {
                    if (array0[i] != 0) {
                        array1[i] = color2;
                    }
                }
            }

            if (bmpCntr != null) {
                bmpCntr.getPixels(array0, 0, w, 0, 0, w, h);
                for (int i = 0; i < array1.length; i++) {
                    if (array0[i] != 0) {
                        array1[i] = Color.BLACK;
                    }
                }
            }

            // setPixels writes the ARGB values straight into the bitmap with no blending.
            bmpIcon.setPixels(array1, 0, w, 0, 0, w, h);

            return bmpIcon;

        } catch (Exception e) {
            // The caller receives null; drawPlayer then leaves the player without an icon and asks
            // for one again on its next call.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameHelper.updatePlayerIcon() %s", e.getMessage()), true);
        }

        return null;
    }


    /**
     * Per-view interface renderer bound to its GameHelper: it reads the outer instance's icons,
     * colour filters, gameSize, rectPac and drawPlayer. serverView selects the host variant of the
     * selection list and labels. sizeChanged must run before any draw method, because the layout
     * rectangles stay null until then.
     */
    public class UIHelper {
        /**
         * Compile-time constants, which is why they may be static members of this inner class;
         * getPacmanColor reads LIGHT_BLUE as UIHelper.LIGHT_BLUE.
         */
        public static final int LIGHT_BLUE = 0xFF00BFFF;
        public static final int LIGHT_TYRKYS = 0xFF00E0A0;
        public static final int LIGHT_MAGENTA = 0xFF8040E0;

        // layout units
        private RectF rWhole = new RectF();
        /**
         * Layout rectangles built by sizeChanged; each ...In rectangle is its partner inset by the
         * layout margins. The top-bar draw methods may move rRightBar.left and rRightBarIn.left
         * leftwards to fit a label, and that change lasts until the next sizeChanged.
         */
        private RectF rOriginal;
        private RectF rBarOuter;
        RectF rBar;
        public RectF rControl;
        public RectF rArrows;
        public RectF rArrowsIn;
        public RectF rControlPad;
        public RectF rControlPadIn;
        public RectF rIconWifi;
        private RectF rIconWifiIn;
        public RectF rIconBlue;
        private RectF rIconBlueIn;
        private RectF rIconDrei;
        RectF rIconDreiIn;
        public RectF rControlIn;
        public RectF rRightBar;
        RectF rRightBarIn;
        private RectF rRightTop;

        /**
         * Twenty random addresses in colon-separated hex, generated once in the constructor from
         * CoreApplication.rand.
         */
        private String[] macs = new String[20];

        /**
         * Host-side counters that choose the top-bar label: a local player with exactly one game
         * player gives the single label, fewer than two players the wait label, anything else the
         * start label.
         */
        boolean serverLocalPlayer = true;
        int serverGamePlayers = 0;
        /**
         * Player whose controller is drawn; null until setPlayerInfo. It is read without a null
         * check in the client top bar while Wi-Fi is enabled and in the host list while
         * serverLocalPlayer is set, so it has to be set before those draws.
         */
        private PlayerInfo playerInfo = null;

        /**
         * Id of the highlighted list entry. Besides device ids it can hold the pseudo ids of list
         * items, such as "local", "game-settings", "home-button-reversed" or "game-exit";
         * drawGameSelection fills it with the first listed device while it is null, and
         * processListTouch sets it on a device hit.
         */
        public String mSelectedDeviceAddr = null;

        /**
         * Screen density from CoreActivity, scaled down by sizeChanged on small and medium
         * screens; it multiplies most text sizes.
         */
        float densityRatio = 1.0f;
        /**
         * Horizontal spacing between layout fields, 7% of one field width; it also serves as the
         * horizontal corner radius of the rounded rectangles.
         */
        public float layoutMarginX = 0.0f;
        float layoutMarginY = 0.0f;
        private float layoutFieldWidth = 0.0f;
        /**
         * Number of equal slots across mediumWH that getBorderRect places icons into; sizeChanged
         * sets it to 5 on big screens and to 6 when the density there also exceeds 2.
         */
        private int layoutFieldCount = 4;
        private float layoutT = 0.0f;
        private float layoutL = 0.0f;
        private float layoutR = 0.0f;
        /**
         * Geometric mean of the view width and height, shrunk on small and medium screens; the
         * basis for field width and margins.
         */
        float mediumWH = 1.0f;
        /**
         * mediumWH divided by the view height, capped at 1; it multiplies the large overlay text
         * sizes so they shrink on tall screens.
         */
        float textWHFactor = 1.0f;
        float marginT = 0.0f;

        Paint mPaintText;
        public Paint paintBold;
        Paint mPaintRejected;

        /**
         * Written by drawGameController during each connected frame, so they describe the last
         * drawn frame; rectLivesTouch is a wider area around the lives icons and rectTopCommand
         * covers the bar left of them.
         */
        public RectF rectLives = new RectF();
        public RectF rectLivesTouch = new RectF();
        public RectF rectTopCommand = new RectF();

        /**
         * Scratch rectangles reused by drawBmpInRect and drawSelectionList so no rectangle is
         * allocated per item.
         */
        RectF rectInside = new RectF();

        private RectF textRect = new RectF();
        private Rect textBounds = new Rect();
        private RectF rectSmaller = new RectF();

        /**
         * Set by sizeChanged and cleared by drawGameTitle once it has recomputed scoreZoomFactor
         * for the new size.
         */
        private boolean recalculateScoreZoomFactor = false;

        /**
         * One entry of the selection list. A null title makes a spacer whose height comes from
         * vertMargin alone; a non-null id registers a touch rectangle; frameColor 0 draws no
         * frame; a non-zero pointColor draws a coloured dot and hides the icon; rejectedProgress
         * above 0 draws the rejected cross; newColumn forces a column break; arrows draws the
         * arrow pad.
         */
        public class SelectionListItem {
            String title = null;
            public String id = null;
            int titleColor = 0;
            boolean alignBottom = false;
            int frameColor = 0;
            int pointColor = 0;
            Bitmap icon = null;
            float vertMargin = 0;
            float rejectedProgress = 0;
            int rejectedColor = 0;
            boolean newColumn = false;
            boolean arrows = false;
            boolean arrowActive = false;
            Controller controller = null;
        }

        /**
         * Rebuilt on each drawGameSelection frame and read by drawSelectionList in insertion
         * order, which is also the visual order down each column.
         */
        private final List<SelectionListItem> selectionListItems = new LinkedList<>();
        /**
         * listStartCol is the first column shown and listColCount the number shown side by side;
         * listTotalCols is recounted by every drawSelectionList pass and starts one above the
         * visible count.
         */
        private int listStartCol = 0;
        private int listColCount = 2;
        private int listTotalCols = listColCount + 1;
        private RectF selectionListItemIconRect = new RectF();

        /**
         * Controller attached to every arrows list item; drawSelectionList draws its pressed
         * buttons.
         */
        public Controller polygonModeArrows = new Controller();

        /**
         * Fixed at construction: true gives the host variant of the list and labels, false the
         * client variant that createUIHelper makes.
         */
        final boolean serverView;
        /**
         * Title zoom shared with drawPlayerList, which sizes its list text from it; drawGameTitle
         * computes it. scoreLineStep is reset to 1 there and multiplies the player list line
         * height.
         */
        float scoreZoomFactor = 1.0f;
        float scoreLineStep = 1.0f;

        /**
         * Creates the paints the draw methods share; mPaintFill and mPaintLine are declared near
         * the end of the class and assigned only here.
         */
        UIHelper(boolean serverViewAllowed) {
            serverView = serverViewAllowed;
            mPaintFill = new Paint();
            mPaintFill.setStyle(Paint.Style.FILL);

            mPaintLine = new Paint();
            mPaintLine.setStyle(Paint.Style.STROKE);

            mPaintText = new Paint();
            mPaintText.setStyle(Paint.Style.FILL);
            mPaintText.setAntiAlias(true);

            mPaintRejected = new Paint();
            mPaintRejected.setStyle(Paint.Style.STROKE);
            mPaintRejected.setAntiAlias(true);

            paintBold = new Paint();
            paintBold.setStyle(Paint.Style.FILL_AND_STROKE);
            paintBold.setStrokeCap(Paint.Cap.ROUND);
            paintBold.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            paintBold.setAntiAlias(true);

            // One buffer reused for all addresses; each formatted string holds its own copy of the
            // values.
            byte[] mac = new byte[6];

            for (int i = 0; i < macs.length; i++) {
                CoreApplication.rand.nextBytes(mac);

                // A byte formatted with %02x prints as its unsigned two-digit form, so a byte of
                // -1 appears as ff.
                macs[i] = String.format(Locale.ENGLISH, "%02x:%02x:%02x:%02x:%02x:%02x",
                        mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
            }
        }

        public PlayerInfo getPlayerInfo() {
            return playerInfo;
        }

        public void setPlayerInfo(PlayerInfo playerInfo) {
            this.playerInfo = playerInfo;
        }

        /**
         * Draws a black rounded box over r, then, when bmp has a size, draws it inside the
         * margin-inset area, centred and scaled to keep its aspect ratio. status picks the tint: 4
         * the white filter at alpha 16, 3 the blue filter opaque, 2 the green filter opaque, 1 the
         * green filter at alpha 80, anything else the white filter at alpha 80. A null or empty
         * bitmap leaves just the box, which is how selectionDrawTopBar frames the right bar.
         */
        void drawBmpInRect(Canvas canvas, Bitmap bmp, RectF r, int status) {
            mPaintFill.setAlpha(255);
            mPaintFill.setColor(Color.BLACK);
            canvas.drawRoundRect(r, layoutMarginX, layoutMarginY, mPaintFill);

            // rectSmaller is r shrunk by one margin on each side; rectInside starts as its copy
            // and then loses height or width. Centring on r's centre works because the inset is
            // equal on opposite sides.
            rectSmaller.left = r.left+layoutMarginX;
            rectSmaller.top = r.top+layoutMarginY;
            rectSmaller.right = r.right-layoutMarginX;
            rectSmaller.bottom = r.bottom-layoutMarginY;

            if (bmp != null && bmp.getWidth() != 0 && bmp.getHeight() != 0) {
                rectInside.left = rectSmaller.left;
                rectInside.top = rectSmaller.top;
                rectInside.right = rectSmaller.right;
                rectInside.bottom = rectSmaller.bottom;

                // Example: inner area 100x50 (ratio 2) and a 300x100 bitmap (ratio 3): the bitmap
                // is relatively wider, so it keeps the full width and its height becomes 100/3 ≈
                // 33.3, centred on r. A 200x100 bitmap has ratio 2, takes the else branch and
                // fills the area exactly.
                float factor = bmp.getWidth() / (float) bmp.getHeight();

                // keep the bitmap's aspect ratio inside the rect
                if (factor > rectInside.width() / rectInside.height()) {
                    float sz = rectInside.width() / factor / 2.0f;
                    rectInside.top = r.centerY() - sz;
                    rectInside.bottom = r.centerY() + sz;
                } else {
                    float sz = rectInside.height() * factor / 2.0f;
                    rectInside.left = r.centerX() - sz;
                    rectInside.right = r.centerX() + sz;
                }

                if (bmp != null) {
                    switch (status) {
                        case 4:
                            mPaintFill.setAlpha(16);
                            mPaintFill.setColorFilter(matrixFilterWhite);
                            break;

                        case 3:
                            mPaintFill.setAlpha(255);
                            mPaintFill.setColorFilter(matrixFilterBlue);
                            break;

                        case 2:
                            mPaintFill.setAlpha(255);
                            mPaintFill.setColorFilter(matrixFilterGreen);
                            break;

                        case 1:
                            mPaintFill.setAlpha(80);
                            mPaintFill.setColorFilter(matrixFilterGreen);
                            break;

                        default:
                            mPaintFill.setAlpha(80);
                            mPaintFill.setColorFilter(matrixFilterWhite);
                            break;
                    }

                    // A null source rectangle draws the whole bitmap scaled into rectInside.
                    canvas.drawBitmap(bmp, null, rectInside, mPaintFill);

                    // Restores full alpha and removes the filter because mPaintFill is shared with
                    // all other fills in this class.
                    mPaintFill.setAlpha(255);
                    mPaintFill.setColorFilter(null);
                }
            }
        }

        /**
         * Rebuilds every layout rectangle for a view of w by h pixels. The split into arrows and
         * control pad and the width of the top bar depend on playerInfo at the moment of this
         * call, so a change of player style or game-over state shows in the layout only after the
         * next call.
         */
        public void sizeChanged(float w, float h) {
            rOriginal = new RectF(0, 0, w, h);

            // Example: 1080x1920 gives sqrt(2073600) = 1440, a big screen; 320x480 gives about
            // 391.9, which the small-screen branch scales to about 235.1.
            mediumWH = (float) Math.sqrt(w*h);

            densityRatio = CoreActivity.screenDensity;

            if (mediumWH < 500) {
                // small screen
                mediumWH *= 0.6f;
                densityRatio *= 0.6f;

            } else if (mediumWH < 800) {
                // average screen
                mediumWH *= 0.75f;
                densityRatio *= 0.75f;

            } else {
                // big screen
                layoutFieldCount = 5;
                if (densityRatio > 2.0f) {
                    layoutFieldCount = 6;
                }
            }

            // Example: 1440 / 1920 = 0.75; a 1920x1080 view gives 1440 / 1080 ≈ 1.33, which is
            // capped at 1.
            textWHFactor = mediumWH / h;
            textWHFactor = Math.min(textWHFactor, 1.0f);

            // Fits layoutFieldCount fields, a 7% margin before each and one after them into
            // mediumWH. Example: 1440 with 6 fields gives 1440 / 6.49 ≈ 221.9, so layoutMarginX ≈
            // 15.5.
            layoutFieldWidth = mediumWH / (layoutFieldCount*(1 + 0.07f) + 0.07f);
            layoutMarginX = layoutFieldWidth * 0.07f;

            // On dense screens yFactor lowers the vertical margin and raises the bar height
            // multiplier by the same ratio; e.g. density 3 gives max(1, 3/1.7) ≈ 1.76.
            float yFactor = 1.0f;
            if (densityRatio > 2.0f) {
                yFactor = Math.max(1.0f, densityRatio / 1.7f);
            }

            // The divisor is layoutFieldWidth's for four fields (4.35), so the vertical margin
            // follows a four-field layout whatever layoutFieldCount is. Example: mediumWH
            // 1440 and yFactor 1 give 1.3*(1440/4.35*0.07) ≈ 30.1.
            layoutMarginY = 1.3f * (mediumWH / (4*(1 + 0.07f) + 0.07f) * 0.07f) / yFactor;
            layoutL = 0;
            layoutR = w;
            // In portrait the bar is 7 vertical margins times yFactor tall, which cancels the
            // division above: with the earlier numbers, 30.1 / 1.76 * 7 * 1.76 ≈ 211 pixels
            // whatever the density.
            layoutT = layoutMarginY * 7.0f * yFactor;

            if (!serverView && playerInfo != null) {
                playerInfo.isGameConnected();
            }

            int multiplicator = 8;

            // Landscape replaces that with 8 margins, or 6 in polygon draw mode, without the
            // yFactor multiplier.
            if (w > h) {
                // horizontal
                multiplicator = 8;
                layoutT = multiplicator * layoutMarginY;

                if (isPolygonDrawModeEnabled()) {
                    multiplicator = 6;
                    layoutT = multiplicator * layoutMarginY;
                }
            }

            // Screens below the big-screen threshold get two extra margins of bar height.
            if (mediumWH < 800) {
                // add some height on small screens
                layoutT += layoutMarginY * 2.0f;
            }

            // Top strip across the full width, layoutT tall; rBar is its margin-inset content
            // area.
            rBarOuter = new RectF(layoutL, 0, layoutR, layoutT);

            rBar = new RectF(rBarOuter.left+layoutMarginX, rBarOuter.top+layoutMarginY,
                    rBarOuter.right-layoutMarginX, rBarOuter.bottom-layoutMarginY);

            // Slots 0, 1 and 2 from the left hold the Wi-Fi, Bluetooth and third icons; slot -2
            // counts from the right and is stretched to the right edge to hold the status label.
            rIconWifi = getBorderRect(rBarOuter, 0, true);
            rIconBlue = getBorderRect(rBarOuter, 1, true);
            rIconDrei = getBorderRect(rBarOuter, 2, true);

            rRightBar = getBorderRect(rBarOuter, -2, true);
            rRightBar.right = layoutR;

            // The same slots without the outer margin, used as the drawing areas inside the
            // frames.
            rIconWifiIn = getBorderRect(rBarOuter, 0, false);
            rIconBlueIn = getBorderRect(rBarOuter, 1, false);
            rIconDreiIn = getBorderRect(rBarOuter, 2, false);

            rRightBarIn = getBorderRect(rBarOuter, -2, false);
            rRightBarIn.right = layoutR-layoutMarginX;

            // The third slot loses 60% of a field width on its right side, in both variants.
            rIconDrei.right -= layoutFieldWidth * 0.6f;
            rIconDreiIn.right -= layoutFieldWidth * 0.6f;

            // Starts right of rBar; while rBar spans almost the full width this has negative
            // width, and it becomes a real box, five margins wide, only when the branch below
            // shortens rBar for a player that is set and not game over.
            rRightTop = new RectF(rBar.right+layoutMarginX, rBar.top, w-layoutMarginX, rBar.bottom);

            // The control area starts one margin above the bar's bottom, so its inset top lines up
            // with the bar strip's bottom edge, and it runs to the bottom of the view.
            rControl = new RectF(layoutL, layoutT-layoutMarginY, layoutR, h);
            rControlIn = new RectF(rControl.left+layoutMarginX, rControl.top+layoutMarginY,
                    rControl.right-layoutMarginX, rControl.bottom-layoutMarginY);

            float controlWidth = rControlIn.width();
            // Seattle players get the left 80% for arrows and the right 20% for a control pad,
            // measured from the inset width. Other players share one area: rArrows and rArrowsIn
            // become the very same objects as rControl and rControlIn, and the pad rectangles are
            // null; drawGameController draws the pad only for Seattle players.
            if (playerInfo != null && playerInfo.isSeattle()) {
                // split area into arrows and control pad
                rArrows = new RectF(rControl.left, rControl.top, rControl.left+controlWidth*0.8f, rControl.bottom);
                rArrowsIn = new RectF(rArrows.left+layoutMarginX, rArrows.top+layoutMarginY,
                        rArrows.right-layoutMarginX, rArrows.bottom-layoutMarginY);

                rControlPad = new RectF(rControl.left+controlWidth*0.8f, rControl.top, rControl.right, rControl.bottom);
                // The pad's inner left edge is not inset, since the arrows' inner area already
                // stops one margin short of it.
                rControlPadIn = new RectF(rControlPad.left, rControlPad.top+layoutMarginY,
                        rControlPad.right-layoutMarginX, rControlPad.bottom-layoutMarginY);
            } else {
                rArrows = rControl;
                rArrowsIn = rControlIn;
                rControlPad = null;
                rControlPadIn = null;
            }

            if (playerInfo == null || playerInfo.isGameOver()) {
                // touch::restart
            } else {
                // Makes room for rRightTop between rBar and the right edge: rBar ends 7 margins
                // from the right and rRightTop spans from 6 margins to 1 margin from it.
                rBar.right = layoutR-layoutMarginX*7;

                rRightTop.left = rBar.right+layoutMarginX;
            }

            // drawGameTitle recomputes its zoom on its next call, since the canvas width may have
            // changed.
            recalculateScoreZoomFactor = true;
        }

        /**
         * Returns slot id of layoutFieldCount equal slots across parent. Non-negative ids count
         * from the left: with margin 10, field width 100 and parent.left 0, id 0 spans 10..110 and
         * id 1 spans 120..220. Negative ids count from the right: with parent.right 1000, id -1
         * spans 890..990 and id -2 spans 780..880. Top and bottom sit one vertical margin inside
         * parent.
         */
        public RectF getBorderRect(RectF parent, int id, boolean withMargin) {
            RectF rect = new RectF();

            if (id >= 0) {
                rect.left = parent.left + (id + 1) * layoutMarginX + id * layoutFieldWidth;
                rect.top = parent.top + layoutMarginY;
                rect.right = rect.left + layoutFieldWidth;
                rect.bottom = parent.bottom - layoutMarginY;

            } else {
                rect.right = parent.right + id * layoutMarginX + (id + 1) * layoutFieldWidth;
                rect.left = rect.right - layoutFieldWidth;
                rect.top = parent.top + layoutMarginY;
                rect.bottom = parent.bottom - layoutMarginY;
            }

            // Without margin this is the inner area; withMargin grows it by half a margin left and
            // right and a full margin up and down, so it reaches parent's top and bottom and
            // touches the neighbouring slots.
            if (!withMargin) return rect;

            rect.left -= layoutMarginX / 2.0f;
            rect.right += layoutMarginX / 2.0f;
            rect.top -= layoutMarginY;
            rect.bottom += layoutMarginY;

            // The outermost slots also take the other half margin so they reach the parent's side:
            // id 0 on the left, and the last left-counted slot or id -1 on the right.
            if (id == 0) rect.left -= layoutMarginX / 2.0f;
            if (id == (layoutFieldCount - 1) || id == -1) rect.right += layoutMarginX / 2.0f;

            return rect;
        }

        /**
         * Draws an X and a frame over r whose colour and stroke follow factor: at 1 the colour is
         * unchanged with a hairline cross and a 3-pixel frame; toward 0 the colour moves to (254,
         * 0, 0) and cross and frame thicken to 7 pixels. Example: 0xFF00FF00 at factor 0.5 gives
         * (127, 127, 0), a 3.5-pixel cross and a 5-pixel frame.
         */
        void drawRectRejected(Canvas canvas, RectF r, int color, float factor) {
            // draw rejected cross and frame
            int c = Color.argb(255,
                    (int) (Color.red(color) * factor) + (int) (254 * (1 - factor)),
                    (int) (Color.green(color) * factor),
                    (int) (Color.blue(color) * factor));

            mPaintRejected.setColor(c);
            mPaintRejected.setStrokeWidth(7*(1 - factor));
            canvas.drawLine(r.left, r.top, r.right, r.bottom, mPaintRejected);
            canvas.drawLine(r.left, r.bottom, r.right, r.top, mPaintRejected);

            mPaintRejected.setStrokeWidth(3+(1 - factor)*4);
            canvas.drawRect(r, mPaintRejected);
            // Back to hairline for the next user of this shared paint.
            mPaintRejected.setStrokeWidth(0);
        }

        /**
         * Draws the empty right-bar box, both radio icons and a status label. Icon states for
         * drawBmpInRect: Wi-Fi gives 4 without an adapter, otherwise 0 when off, 1 when on, and in
         * client view 2 when the player is connected; Bluetooth gives 4 without an adapter, 0 when
         * off, 3 while BluetoothConnector.bluetoothDiscoveringLEDState is set and 1 otherwise.
         */
        private void selectionDrawTopBar(Canvas canvas) {
            drawBmpInRect(canvas, null, rRightBarIn, 0);

            boolean enabledWifi = CoreApplication.getWifiConnector().isEnabled();
            boolean connectedWifi = CoreApplication.getWifiConnector().isConnected();
            boolean enabledBlue = CoreApplication.getBluetoothConnector().isEnabled();

            int iconType = 0;

            if (!CoreApplication.getWifiConnector().adapterExists()) iconType = 4;
            else {
                if (serverView) {
                    iconType = CoreApplication.getWifiConnector().isEnabled() ? 1 : 0;
                } else {
                    iconType = CoreApplication.getWifiConnector().isEnabled() ? (playerInfo.isGameConnected() ? 2 : 1) : 0;
                }
            }

            drawBmpInRect(canvas, icon_wifi, rIconWifiIn, iconType);

            if (!CoreApplication.getBluetoothConnector().adapterExists()) iconType = 4;
            else iconType = CoreApplication.getBluetoothConnector().isEnabled() ? (BluetoothConnector.bluetoothDiscoveringLEDState ? 3 : 1) : 0;

            drawBmpInRect(canvas, icon_bluetooth, rIconBlueIn, iconType);

            // The label shows when any radio is on or in host view. The host shows the single,
            // wait or start label; the client shows connect, or pair when the selected Bluetooth
            // remote is known and unpaired, in green when the selected remote can connect over
            // Wi-Fi or Bluetooth and grey otherwise.
            if (connectedWifi || enabledWifi || enabledBlue || serverView) {
                String drawLabel = null;
                int color = 0xFF00FF00;
                float textSize = densityRatio * 33.0f;
                float factX = 1.0f;

                if (serverView) {
                    if (serverLocalPlayer && serverGamePlayers == 1) {
                        drawLabel = CoreGame.getString(R.string.game_single);
                        color = Color.LTGRAY;
                    } else if (serverGamePlayers < 2) {
                        drawLabel = CoreGame.getString(R.string.game_wait);
                        textSize = densityRatio * 27.0f;
                        factX = 1.3f;
                    } else drawLabel = CoreGame.getString(R.string.game_start);
                } else {
                    drawLabel = CoreGame.getString(R.string.game_connect);

                    RemoteBluetoothDevice remoteDevice = CoreApplication.getBluetoothConnector().getRemote(mSelectedDeviceAddr);
                    if (remoteDevice != null && !remoteDevice.paired) {
                        drawLabel = CoreGame.getString(R.string.net_pair);
                    }
                    RemoteDevice remoteWifi = CoreApplication.getWifiConnector().getRemoteDevice(mSelectedDeviceAddr);
                    if (remoteWifi != null && remoteWifi.canConnect()) color = 0xFF00FF00;
                    else {
                        RemoteDevice remoteService = CoreApplication.getBluetoothConnector().getRemote(mSelectedDeviceAddr);
                        if (remoteService != null && remoteService.canConnect()) color = 0xFF00FF00;
                        else color = 0xFF888888;
                    }
                }

                // Raising the size by factX while scaling X by 1/factX makes taller glyphs at
                // about their usual width; the wait label uses 1.3.
                mPaintText.setTextSize(textSize * factX);
                mPaintText.setTextScaleX(1f / factX);
                mPaintText.getTextBounds(drawLabel, 0, drawLabel.length(), textBounds);

                // When the label plus eight margins does not fit, rRightBar grows leftwards but
                // not past the Wi-Fi icon's right edge; the wider bar stays until sizeChanged
                // rebuilds it.
                float textWidth = mPaintText.measureText(drawLabel) + layoutMarginX * 8;
                if (rRightBar.width() < textWidth) {
                    float newLeft = rRightBar.right - textWidth;
                    if (newLeft < rIconWifi.right) newLeft = rIconWifi.right;
                    rRightBar.left = newLeft;
                    rRightBarIn.left = newLeft + layoutMarginX;
                }

                // getTextBounds measures relative to the baseline origin, so subtracting the
                // bounds' centre centres the text both ways.
                float textX = rRightBar.centerX() - textBounds.centerX();
                float textY = rRightBar.centerY() - textBounds.centerY();

                mPaintText.setColor(color);
                canvas.drawText(drawLabel, textX, textY, mPaintText);
            }
        }

        /**
         * Draws the device selection screen: background, control area, top bar, then a list
         * rebuilt from current radio state and painted by drawSelectionList. In polygon draw mode
         * it draws that mode's bar and menu and shows the list without rebuilding it; in this
         * class isPolygonDrawModeEnabled returns false, so the rebuild path runs. On the way it
         * picks a default selection and updates selectedRemoteDevice.
         */
        public void drawGameSelection(Canvas canvas) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            canvas.drawARGB(255, 0, 0, 64);

            mPaintFill.setColor(Color.BLACK);
            canvas.drawRoundRect(rControlIn, layoutMarginX, layoutMarginY, mPaintFill);

            boolean enabledWifi = CoreApplication.getWifiConnector().isEnabled();
            boolean connectedWifi = CoreApplication.getWifiConnector().isConnected();
            boolean enabledBlue = CoreApplication.getBluetoothConnector().isEnabled();

            if (isPolygonDrawModeEnabled()) {
                polygonDrawModeTopBar(canvas);
                drawPolygonModeMenu();
                drawSelectionList(canvas);
                return;
            } else {
                selectionDrawTopBar(canvas);
            }
            // Cleared only after the top bar, so each frame's items come solely from the code
            // below.
            clearSelectionList();

            int color = 0xFF00FF00;

            // Host only: the local-player toggle comes first and shows the player's colour dot
            // while enabled.
            if (serverView) {
                addSelectionListItem(CoreGame.getString(serverLocalPlayer ? R.string.game_local_player_enabled : R.string.game_local_player_disabled),
                        "local", color,
                        "local".equals(mSelectedDeviceAddr) ? 0xFF00FF00 : 0,
                        serverLocalPlayer ? playerInfo.getPlayerColorValue() : 0, layoutMarginY/2);
                addSelectionSeparator();
            }

            if (isPolygonDrawModeAllowed()) {
                drawPolygonModeEnableItem();
            }

            // Entries are added in display order: Wi-Fi status and devices, a spacer, Bluetooth
            // header, count and devices, a spacer with the settings or home entry, unpaired
            // Bluetooth devices when shown separately, game-specific items, then the exit entry
            // pinned to the bottom.
            if (!CoreGame.isSimpleControl()) {
                color = 0xFF00FF00;
                addSelectionListItem("Wi-Fi: " + CoreApplication.getWifiConnector().getStatusInfo(), null, color, 0, 0, 0);
            }
            if (CoreApplication.getWifiConnector().isEnabled()) {
                Map<String, RemoteWifiDevice> wifiDevices = CoreApplication.getWifiDevices();

                // Iterates under the map's own monitor; this excludes only code that synchronizes
                // on the same map.
                synchronized (wifiDevices) {
                    int count = wifiDevices.size();

                    if (CoreGame.isSimpleControl()) {
                        addSelectionListItem("Wi-Fi", null, color, 0, 0, 0);
                    } else {
                        String label = CoreGame.getString(serverView ? R.string.net_remote_devices : R.string.net_servers) + ": ";

                        if (!serverView) {
                            addSelectionListItem(label + (count > 0 ? Integer.valueOf(count) : CoreGame.getString(R.string.net_none)), null,
                                    connectedWifi ? 0xFF00FF00 : (enabledWifi ? 0xFFFFFF80 : 0xFF888888), 0, 0, 0);
                        }
                    }

                    // Devices come in the map's iteration order; while nothing is selected the
                    // first one becomes the selection.
                    for (RemoteDevice remote : wifiDevices.values()) {
                        // select the first remote if none selected
                        if (mSelectedDeviceAddr == null) {
                            mSelectedDeviceAddr = remote.getIdString();
                        }
                        if (mSelectedDeviceAddr.equals(remote.getIdString())) {
                            selectedRemoteDevice = remote;
                        }

                        // Alive remotes are green, dead ones grey and any other state dark red;
                        // all turn grey while Wi-Fi is not connected.
                        color = remote.isAlive() ? 0xFF00FF00 : (remote.isDead() ? 0xFF888888 : 0xFF800000);
                        color = connectedWifi ? color : 0xFF888888;

                        String info = remote.getInfoString();
                        int frameColor = remote.getIdString().equals(mSelectedDeviceAddr) ? 0xFF00FF00 : 0x0;
                        PlayerInfo playerInfo = remote.getPlayer();

                        SelectionListItem item1 = addSelectionListItem(info, remote.getIdString(), color, frameColor,
                                playerInfo != null && serverView && remote.isConnected() ? playerInfo.getPlayerColorValue() : 0, 0);
                        // A later check wins when a remote reports more than one project type.
                        if (remote.isNeonProject()) item1.icon = CoreGame.helper().icon_pacman;
                        if (remote.isSeattleProject()) item1.icon = CoreGame.helper().icon_seattle_alien;
                        if (remote.isBerlinProject()) item1.icon = CoreGame.helper().icon_berlin;

                        // getConnectionRejectedProgress becomes drawRectRejected's fade factor.
                        if (remote.isConnectionRejected()) {
                            item1.rejectedProgress = remote.getConnectionRejectedProgress();
                            item1.rejectedColor = 0xFF00FF00;
                        }
                    }
                }
            }

            addSelectionSeparator();

            // Simple control offers a scan entry while no scan runs; otherwise a discoverability
            // entry appears while the device is not discoverable.
            if (enabledBlue) {
                Set<RemoteBluetoothDevice> bluetoothDevices = CoreApplication.getBluetoothDevices();
                int count = 0;

                if (CoreGame.isSimpleControl()) {
                    addSelectionListItem("Bluetooth", null, 0xFF00FF00, 0, 0, 0);
                    if (!CoreApplication.getBluetoothConnector().isScanning()) {

                        addSelectionListItem(CoreGame.getString(R.string.net_scan_bluetooth), "bluetooth-scan",
                                0xFF00FF00, 0, 0, 0);
                    }
                } else {
                    addSelectionListItem("Bluetooth", null, 0xFF00FF00, 0, 0, 0);
                    if (!CoreApplication.getBluetoothConnector().isDiscoverable()) {

                        addSelectionListItem(CoreGame.getString(R.string.net_bluetooth_discovery), "bluetooth-discoverable",
                                0xFF00FF00, 0, 0, 0);
                    }
                }

                // Counts paired devices under the application instance's monitor; the header then
                // shows the paired count, or the none label, and adds the total when some devices
                // are unpaired.
                synchronized (CoreApplication.instance()) {
                    count = bluetoothDevices.size();
                    int paired = 0;

                    for (RemoteBluetoothDevice remote : bluetoothDevices) {
                        paired += remote.paired ? 1 : 0;
                    }

                    if (!CoreGame.isSimpleControl()) {
                        String pairedInfo = CoreGame.getString(R.string.net_paired_devices) + ": " +
                                (paired > 0 ? (Integer.valueOf(paired)) : (CoreGame.getString(R.string.net_none)));

                        if (paired < count) {
                            pairedInfo += (count > 0 ? (", " + CoreGame.getString(R.string.net_total_count) + ": " + count) : "");
                        }
                        addSelectionListItem(pairedInfo, null, 0xFF00FF00, 0, 0, 0);
                    }

                    // Outside simple control every device passes this test; in simple control only
                    // paired devices do, or all of them while the connector displays unpaired
                    // ones. Paired and unpaired entries get different title colours.
                    for (RemoteBluetoothDevice remote : bluetoothDevices) {
                        if (remote.paired || !CoreGame.isSimpleControl() || CoreApplication.getBluetoothConnector().isDisplayUnpaired()) {
                            // select the first remote if none selected
                            if (mSelectedDeviceAddr == null) {
                                mSelectedDeviceAddr = remote.getIdString();
                            }
                            if (mSelectedDeviceAddr.equals(remote.getIdString())) {
                                selectedRemoteDevice = remote;
                            }

                            color = remote.paired ? 0xFF0080ff : 0xFFcccccc;

                            SelectionListItem item1 = addSelectionListItem(remote.getInfoString(), remote.getIdString(), color,
                                    remote.getIdString().equals(mSelectedDeviceAddr) ? 0xFF0000FF : 0x0,
                                    serverView && remote.isConnected() && remote.getPlayer() != null ? remote.getPlayer().getPlayerColorValue() : 0,
                                    0);

                            if (remote.isConnectionRejected()) {
                                item1.rejectedProgress = remote.getConnectionRejectedProgress();
                                item1.rejectedColor = 0xFF0000FF;
                            }
                        }
                    }
                }
            }

            // Host view ends with a settings entry; client view gets a home-button entry whose
            // icon shows the current HOME_BUTTON_REVERSED setting.
            if (serverView) {
                addSelectionSeparator();
                addSelectionListItem(CoreGame.getString(R.string.menu_settings), "game-settings",
                        0xFF800080, "game-settings".equals(mSelectedDeviceAddr) ? 0xFF800080 : 0x0, 0, 0);
            } else {
                addSelectionSeparator();
                SelectionListItem item1 = addSelectionListItem(CoreGame.getString(R.string.game_home_button_reversed), "home-button-reversed",
                        0xFF800080, "home-button-reversed".equals(mSelectedDeviceAddr) ? 0xFF800080 : 0x0, 0, 0);
                item1.icon = CoreApplication.HOME_BUTTON_REVERSED ? CoreGame.helper().icon_android_r : CoreGame.helper().icon_android;
            }

            // display unpaired Bluetooth devices
            if (enabledBlue && (!CoreGame.isSimpleControl() && CoreApplication.getBluetoothConnector().isDisplayUnpaired())) {
                // Runs only outside simple control while the connector displays unpaired devices,
                // and lists unpaired devices after the settings or home entry.
                Set<RemoteBluetoothDevice> bluetoothDevices = CoreApplication.getBluetoothDevices();

                synchronized (CoreApplication.instance()) {
                    for (RemoteBluetoothDevice remote : bluetoothDevices) {
                        if (!remote.paired) {
                            // select the first remote if none selected
                            if (mSelectedDeviceAddr == null) {
                                mSelectedDeviceAddr = remote.getIdString();
                            }
                            if (mSelectedDeviceAddr.equals(remote.getIdString())) {
                                selectedRemoteDevice = remote;
                            }

                            int color1 = remote.paired ? 0xFF0080ff : 0xFFcccccc;
                            SelectionListItem item1 = addSelectionListItem(remote.getInfoString(), remote.getIdString(), color1,
                                    remote.getIdString().equals(mSelectedDeviceAddr) ? 0xFF0000FF : 0x0,
                                    serverView && remote.isConnected() && remote.getPlayer() != null ? remote.getPlayer().getPlayerColorValue() : 0,
                                    0);

                            if (remote.isConnectionRejected()) {
                                item1.rejectedProgress = remote.getConnectionRejectedProgress();
                                item1.rejectedColor = 0xFF0000FF;
                            }
                        }
                    }
                }
            }

            addSelectionSeparator();
            // Hook for extra entries just above the exit entry; empty in this class.
            gameSpecificFunctions();
            String t = CoreGame.getString(R.string.menu_exit);
            // Exit takes two steps: while the selection is not "game-exit" the entry carries the
            // id "game-exit-to-confirm"; once it equals "game-exit" the title gains a question
            // mark, the id becomes "game-exit" and a frame is drawn.
            boolean exitSelected = "game-exit".equals(mSelectedDeviceAddr);

            SelectionListItem item1 = addSelectionListItem(exitSelected ? t + "?" : t,
                    exitSelected ? "game-exit" : "game-exit-to-confirm", 0xFF00FF00, exitSelected ? 0xFF00FF00 : 0x0, 0, 0);
            // drawSelectionList moves this entry to the bottom of its column.
            item1.alignBottom = true;

            drawSelectionList(canvas);
        }

        /**
         * Appends an item and returns it so callers can set icon, rejection or alignment fields
         * afterwards.
         */
        protected SelectionListItem addSelectionListItem(String title, String id, int titleColor, int frameColor, int pointColor, float vertMargin) {
            SelectionListItem item = new SelectionListItem();
            item.title = title;
            item.id = id;
            item.titleColor = titleColor;
            item.frameColor = frameColor;
            item.pointColor = pointColor;
            item.vertMargin = vertMargin;
            selectionListItems.add(item);
            return item;
        }

        /**
         * A spacer: with a null title its height is twice vertMargin, one vertical margin in all.
         */
        void addSelectionSeparator() {
            addSelectionListItem(null, null, 0, 0, 0, layoutMarginY/2);
        }

        /**
         * Zero-height marker that makes drawSelectionList start a new column at this point.
         */
        void addSelectionNewColumn() {
            SelectionListItem item = new SelectionListItem();
            item.newColumn = true;
            selectionListItems.add(item);
        }

        /**
         * Adds an arrow pad item bound to polygonModeArrows; active picks green instead of grey
         * for the arrows.
         */
        void addSelectionArrows(String id, float vertMargin, boolean active) {
            SelectionListItem item = new SelectionListItem();
            item.id = id;
            item.vertMargin = vertMargin;
            item.arrows = true;
            item.arrowActive = active;
            item.controller = polygonModeArrows;
            selectionListItems.add(item);
        }

        public void clearSelectionList() {
            selectionListItems.clear();
        }

        /**
         * Touch rectangles of the drawn items, keyed by item id and rebuilt on every
         * drawSelectionList pass; items in scrolled-out columns get no entry.
         */
        Map<String, Rect> listRectMap = new HashMap<>();

        /**
         * Scrolls one column: -1 moves left while listStartCol is above 0, 1 moves right while
         * columns remain beyond the visible ones, and a move plays a short busy tone. A refused
         * move, or any other dir, plays a confirm tone only when there are more columns than fit.
         * Example: 3 total and 2 visible let start go from 0 to 1; a second move right is refused.
         */
        public void listScroll(int dir) {
            if (dir == -1 && listStartCol > 0) {
                listStartCol -= 1;
                CoreApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
            } else if (dir == 1 && listStartCol < (listTotalCols - listColCount)) {
                listStartCol += 1;
                CoreApplication.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT, 60);
            } else {
                if (listTotalCols > listColCount) {
                    CoreApplication.playTone(ToneGenerator.TONE_CDMA_CONFIRM, 60);
                }
            }
        }

        /**
         * Lays the items out top to bottom in columns of rControlIn, breaking to a new column when
         * an item would pass the bottom or asks for one, skips columns before listStartCol and
         * stops after listColCount visible columns. Column width uses the previous pass's
         * listTotalCols, capped at listColCount, so a list that fitted in one column spans the
         * full width.
         */
        void drawSelectionList(Canvas canvas) {
            float listTextSize = densityRatio * 23.0f;
            mPaintText.setTextSize(listTextSize);
            mPaintText.setTextScaleX(1.0f);
            mPaintText.setColor(0xFF00FF00);

            // The text baseline adds half of lineHeight below the text size; the dot and icon
            // radius is 30% of line height plus text size.
            float lineHeight = listTextSize*0.2f + layoutMarginY;
            float iconSize = (lineHeight + listTextSize) * 0.3f;

            float left = rControlIn.left + layoutMarginX;
            float vertOffset = 0.0f;
            float top = rControlIn.top + vertOffset;

            listRectMap.clear();
            int minCols = listColCount;
            // listTotalCols from the previous pass is read here before it is recounted below.
            int colCount = listTotalCols >= minCols ? minCols : listTotalCols;
            listTotalCols = 0;

            int countLeft = selectionListItems.size();
            int idx = 0;
            int col = 0;
            boolean onTopOfCol = true;

            // idx counts the items seen so far, so an item is at the top of its column only when
            // it is the first item or a break happens on it.
            for (SelectionListItem it : selectionListItems) {
                onTopOfCol = idx == 0;
                idx++;

                textRect.left = (int) (left-layoutMarginX);

                if (it.frameColor == 0 && it.rejectedColor == 0)
                    textRect.right = textRect.left + (int) (rControlIn.width() / colCount);
                else
                    textRect.right = textRect.left + (int) (rControlIn.width() / colCount);
                textRect.top = (int) top;

                // Titled items take two margins, the text size and twice vertMargin; spacers take
                // only twice vertMargin.
                if (it.title != null) {
                    textRect.bottom = textRect.top + (int) (layoutMarginY*2 + listTextSize + it.vertMargin*2);
                } else {
                    textRect.bottom = textRect.top + (int) (it.vertMargin*2);
                }

                // start a new column when the item does not fit
                if (textRect.bottom > rControlIn.bottom || it.newColumn) {
                    // The item moves to the column top. The x position advances only for columns
                    // after listStartCol, so skipped columns stack at the base x and the first
                    // visible column is drawn at the left. Example: listStartCol 1 draws column 1
                    // at the left and column 2 one column width to its right.
                    col++;

                    float yOffset = rControlIn.top - textRect.top;
                    top += yOffset;
                    textRect.top += yOffset;
                    textRect.bottom += yOffset;

                    if (col > listStartCol) {
                        float colWidth = rControlIn.width() / colCount;
                        left += colWidth;
                        textRect.left += colWidth;
                        textRect.right += colWidth;
                    }

                    onTopOfCol = true;
                }

                // Columns are counted up to the one where the pass stops, so listTotalCols reaches
                // at most listStartCol + listColCount + 1: with start 0, two visible and five
                // columns of content it becomes 3, and each scroll right exposes one more.
                listTotalCols = col + 1;

                // A spacer that ends the list and would open a column by itself does not count as
                // a column.
                if (idx == countLeft && onTopOfCol && it.title == null) {
                    listTotalCols--;
                    break;
                }

                // Items in columns before the visible range only advance the vertical position, by
                // the same amounts used for drawn items.
                if (col < listStartCol) {
                    top += it.vertMargin
                        + (it.title != null ? (layoutMarginY*2 + listTextSize + it.vertMargin) : it.vertMargin); // line height
                    continue;
                }
                if (col - listStartCol >= listColCount) break;

                // The arrow pad is eight text lines tall, cut at the column bottom, and its inner
                // pad is inset by vertMargin on each side.
                if (it.arrows) {
                    textRect.bottom = textRect.top + (int) (layoutMarginY*2 + listTextSize*8 + it.vertMargin*2);
                    if (textRect.bottom > rControlIn.bottom) textRect.bottom = rControlIn.bottom;

                    RectF arrowsIn = new RectF(textRect);
                    arrowsIn.left += it.vertMargin;
                    arrowsIn.top += it.vertMargin;
                    arrowsIn.right -= it.vertMargin;
                    arrowsIn.bottom -= it.vertMargin;

                    drawArrows(canvas, textRect, arrowsIn, polygonModeArrows,
                            0xFF400040, 0xFF800080,
                            ((it.arrowActive) ? 0xFF006000 : 0xFF202020),
                            ((it.arrowActive) ? 0xFF00C000 : 0xFF606060),
                            it.vertMargin, it.vertMargin);
                }

                // Shifts the item so its bottom meets rControlIn's bottom; top moves by the same
                // amount, so items after it continue below that point.
                if (it.alignBottom) {
                    float diffTop = rControlIn.bottom - textRect.bottom;
                    textRect.top += diffTop;
                    textRect.bottom += diffTop;
                    top += diffTop;
                }
                // Integer copy of the item's rectangle for processListTouch.
                if (it.id != null) {
                    listRectMap.put(it.id, new Rect((int) textRect.left, (int) textRect.top, (int) textRect.right, (int) textRect.bottom));
                }

                // The cross takes the item's rejectedColor only when the item has a frame;
                // unframed items fade between black and red.
                if (it.rejectedProgress > 0) {
                    drawRectRejected(canvas, textRect, it.frameColor == 0 ? 0 : it.rejectedColor, it.rejectedProgress);
                }

                // Clips icon and title to the item rectangle so long titles are cut at the column
                // edge; restore removes the clip before the frame is drawn.
                canvas.save();
                canvas.clipRect(textRect);

                float offset = 0;

                // The dot and the icon each take two radii plus one margin of indent before the
                // title; an item with a dot shows no icon.
                if (it.pointColor != 0) {
                    mPaintFill.setColor(it.pointColor);
                    canvas.drawCircle(left+iconSize, textRect.centerY(), iconSize, mPaintFill);
                    offset = iconSize*2 + layoutMarginX;
                }
                if (it.icon != null && it.pointColor == 0) {
                    // The icon is 2*iconSize tall and twice sW wide, which keeps its aspect ratio:
                    // a 64x32 icon with iconSize 10 gets sW 20 and a 40x20 rectangle.
                    float sW = it.icon.getWidth() * iconSize / (float) it.icon.getHeight();
                    selectionListItemIconRect.set(left, textRect.centerY() - iconSize, left + 2 * sW, textRect.centerY() + iconSize);
                    canvas.drawBitmap(it.icon, null, selectionListItemIconRect, mPaintFill);
                    offset = iconSize*2 + layoutMarginX;
                }

                mPaintText.setColor(it.titleColor);
                if (it.title != null) {
                    canvas.drawText(it.title, left+offset, top + it.vertMargin + listTextSize + lineHeight/2, mPaintText);
                }

                canvas.restore();

                if (it.frameColor != 0) {
                    mPaintLine.setColor(it.frameColor);
                    mPaintLine.setStrokeWidth(3.0f);
                    canvas.drawRect(textRect, mPaintLine);
                }

                top += it.vertMargin + (it.title != null ? (layoutMarginY*2 + listTextSize + it.vertMargin) : (it.vertMargin)); // line height
            }

            // Pulls listStartCol back when the list has shrunk: with 2 columns counted and start
            // 1, max(0, 2 - 2) = 0 returns the view to the first column.
            listStartCol = Math.min(listStartCol, Math.max(0, listTotalCols-minCols));
        }

        /**
         * Draws text centred on (x, y) with paintBold in up to three passes: an outer stroke in
         * outerShadowColor when outerLineWidth is positive, an inner stroke in shadowColor when
         * innerLineWidth is positive, then the fill in color. paintBold uses FILL_AND_STROKE, so
         * the wider passes show as outlines round the later ones. The caller sets size and scale
         * first; textBounds keeps this text's bounds afterwards, and drawGameController and
         * drawPlayerList space their following lines with them.
         */
        public void drawBigText(Canvas canvas, String text, float x, float y, float innerLineWidth, float outerLineWidth, int color, int shadowColor, int outerShadowColor) {
            paintBold.getTextBounds(text, 0, text.length(), textBounds);

            if (outerLineWidth > 0) {
                paintBold.setStrokeWidth(outerLineWidth);
                paintBold.setColor(outerShadowColor);
                canvas.drawText(text, x - textBounds.centerX(), y - textBounds.centerY(), paintBold);
            }

            if (innerLineWidth > 0) {
                paintBold.setStrokeWidth(innerLineWidth);
                paintBold.setColor(shadowColor);
                canvas.drawText(text, x - textBounds.centerX(), y - textBounds.centerY(), paintBold);
            }

            // Stroke width 0 gives the final pass the plain glyph shape without widening.
            paintBold.setStrokeWidth(0);
            paintBold.setColor(color);
            canvas.drawText(text, x - textBounds.centerX(), y - textBounds.centerY(), paintBold);
        }

        /**
         * Paints the parent background and a black rounded pad, lights the quarter of the pad
         * facing each pressed arrow button, then draws four arrow triangles in the fill and
         * outline colours.
         */
        private void drawArrows(Canvas canvas, RectF parent, RectF rect, Controller controller, int bgColor, int highlightColor1, int fill, int outline, float rx, float ry) {
            mPaintFill.setColor(bgColor);
            canvas.drawRect(parent, mPaintFill);

            mPaintFill.setColor(0xFF000000);
            canvas.drawRoundRect(rect, rx, ry, mPaintFill);

            // display active arrow direction
            for (Controller.Button ob : controller.getButtons()) {
                if (ob.isArrow()) {
                    Path triangle = new Path();
                    triangle.moveTo(parent.centerX(), parent.centerY());
                    // The button angle is negated because canvas y grows downward, and 45 degrees
                    // either side cover one quarter. Vertices at width/√2 and height/√2 land on
                    // the parent's corners: angle 0 gives (centerX + w/2, centerY ∓ h/2), the
                    // wedge toward the right edge, and angle 90 gives the top wedge.
                    double angle1 = -ob.getAngle() - 45;
                    double angle2 = -ob.getAngle() + 45;
                    angle1 = angle1 * Math.PI / 180;
                    angle2 = angle2 * Math.PI / 180;
                    double width2 = parent.width() / Math.sqrt(2);
                    double height2 = parent.height() / Math.sqrt(2);

                    triangle.lineTo( (float) (parent.centerX() + width2 * Math.cos(angle1)),
                                (float) (parent.centerY() + height2 * Math.sin(angle1)));
                    triangle.lineTo( (float) (parent.centerX() + width2 * Math.cos(angle2)),
                                (float) (parent.centerY() + height2 * Math.sin(angle2)));

                    // Clipping to the triangle repaints only that quarter in the highlight colour.
                    canvas.save();
                    canvas.clipPath(triangle);

                    mPaintFill.setColor(bgColor);
                    canvas.drawRect(parent, mPaintFill);

                    mPaintFill.setColor(highlightColor1);
                    canvas.drawRoundRect(rect, rx, ry, mPaintFill);

                    canvas.restore();
                }
            }

            // draw arrows
            for (int direction = 0; direction < 4; direction++) {
                // Directions 0 to 3 point right, up, left and down: angle1 is the pointing
                // direction with y flipped and angle2 is at right angles to it.
                int deg = direction * 90;
                double angle1 = Math.PI * -deg / 180.0f;
                double angle2 = Math.PI * (90 - deg) / 180.0f;
                double width3 = 0.4;
                double height3 = 0.4;
                double dirX1 = width3 * Math.cos(angle1);
                double dirY1 = height3 * Math.sin(angle1);
                double dirX2 = width3 * Math.cos(angle2);
                double dirY2 = height3 * Math.sin(angle2);
                double cosA = Math.cos(angle1), sinA = Math.sin(angle1);

                // Arrow size follows the average of width and height in wide areas and the height
                // otherwise.
                float len = parent.width() > parent.height() ? (parent.width() + parent.height()) / 2 : parent.height();
                // Each arrow sits 23% of the pad size from its centre toward its direction; for
                // direction 0 that is 73% across.
                double ctrX = parent.left + rect.width() * (0.5 + 0.23 * cosA);
                double ctrY = parent.top + rect.height() * (0.5 + 0.23 * sinA);

                Path arrow = new Path();
                double len2 = len * 0.2;

                // Triangle with its tip 0.08 len ahead of the centre point and its base corners
                // 0.08 len to either side; for direction 0 it points right with a vertical base
                // through the centre point.
                arrow.moveTo((float) (ctrX + len2 * (0 + dirX1)),  (float) (ctrY + len2 * (0 + dirY1)));
                arrow.lineTo((float) (ctrX + len2 * dirX2),      (float) (ctrY + len2 * dirY2));
                arrow.lineTo((float) (ctrX - len2 * dirX2),      (float) (ctrY + len2 * -dirY2));
                arrow.lineTo((float) (ctrX + len2 * (0 + dirX1)),  (float) (ctrY + len2 * (0 + dirY1)));

                mPaintFill.setColor(fill);
                canvas.drawPath(arrow, mPaintFill);
                mPaintLine.setColor(outline);
                mPaintLine.setStrokeWidth(5);
                canvas.drawPath(arrow, mPaintLine);
            }
        }

        /**
         * Paints the pad background, lights the top half while any button reports isFunc1 and the
         * bottom half for isFunc2, then draws a notched triangle in the upper quarter and a
         * seven-pointed shape in the lower quarter.
         */
        private void drawControlPad(Canvas canvas, RectF parent, RectF src, Controller controller, int bgColor, int highlightColor1, int fill, int outline, float rx, float ry) {
            mPaintFill.setColor(bgColor);
            canvas.drawRect(parent, mPaintFill);

            mPaintFill.setColor(0xFF000000);
            canvas.drawRoundRect(src, rx, ry, mPaintFill);

            Path br1 = new Path();
            Path br2 = new Path();
            // Top and bottom halves of parent, used as clip paths for the highlights.
            br1.addRect(parent.left, parent.top, parent.right, parent.centerY(), Path.Direction.CCW);
            br2.addRect(parent.left, parent.centerY(), parent.right, parent.bottom, Path.Direction.CCW);

            // highlight pressed function buttons
            for (Controller.Button but : controller.getButtons()) {
                if (but.isFunc1()) {
                    canvas.save();
                    canvas.clipPath(br1);

                    mPaintFill.setColor(bgColor);
                    canvas.drawRect(parent, mPaintFill);

                    mPaintFill.setColor(highlightColor1);
                    canvas.drawRoundRect(src, rx, ry, mPaintFill);

                    canvas.restore();
                }
                if (but.isFunc2()) {
                    canvas.save();
                    canvas.clipPath(br2);

                    mPaintFill.setColor(bgColor);
                    canvas.drawRect(parent, mPaintFill);

                    mPaintFill.setColor(highlightColor1);
                    canvas.drawRoundRect(src, rx, ry, mPaintFill);

                    canvas.restore();
                }
            }

            // Symbol half-size is 23% of the pad width; the symbols are centred at 25% and 75% of
            // its height.
            float sz = src.width() * 0.23f;
            float ctrX = parent.centerX();
            float ctrY1 = src.top + src.height() * 0.25f;
            float ctrY2 = src.top + src.height() * 0.75f;

            // Arrowhead outline: apex above, two base corners below and a notch that pulls the
            // base midpoint up to half the size.
            Path triangle = new Path();
            triangle.moveTo(ctrX, ctrY1 - sz);
            triangle.lineTo(ctrX + sz, ctrY1 + sz);
            triangle.lineTo(ctrX, ctrY1 + (sz / 2.0f));
            triangle.lineTo(ctrX - sz, ctrY1 + sz);
            triangle.close();

            Path sponge = new Path();
            float kx = sz * 0.9f;

            sponge.moveTo(ctrX, ctrY2 - kx);

            RectF kx2 = new RectF(ctrX - kx, ctrY2 - kx, ctrX + kx, ctrY2 + kx);
            // For each of 7 parts an arc of 41 degrees on radius 0.9*sz starts at 275 + k*360/7
            // degrees (integer division, 270 being the top), then a line runs out to radius sz at
            // (k+1)/7 of a turn clockwise from the top, which gives seven spikes.
            int parts = 7;
            for (int k = 0; k < parts; k++) {
                sponge.arcTo(kx2, 270 + 5 + k * 360 / parts, 43-2, false);
                double ax = Math.PI * 2 * (float) (k+1)/parts;
                sponge.lineTo(ctrX + (float) Math.sin(ax) * sz, ctrY2 - (float) Math.cos(ax) * sz);
            }
            sponge.close();

            mPaintFill.setColor(fill);
            canvas.drawPath(triangle, mPaintFill);
            mPaintLine.setColor(outline);
            mPaintLine.setStrokeWidth(5);
            canvas.drawPath(triangle, mPaintLine);

            mPaintFill.setColor(fill);
            canvas.drawPath(sponge, mPaintFill);
            mPaintLine.setColor(outline);
            mPaintLine.setStrokeWidth(5);
            canvas.drawPath(sponge, mPaintLine);
        }

        /**
         * Only while the player's game is over: draws the restart prompt centred in rRightBar,
         * widening that bar leftwards as selectionDrawTopBar does, with a black outline pass under
         * a green fill.
         */
        private void controllerDrawTopBar(Canvas canvas) {
            if (playerInfo != null && playerInfo.isGameOver()) {
                float textSize = densityRatio * 23.0f;

                String drawLabel = CoreGame.getString(R.string.game_touch_to_restart);

                // Glyphs 1.3 times taller, scaled back horizontally to about their usual width.
                paintBold.setTextSize(textSize * 1.3f);
                paintBold.setTextScaleX(1f / 1.3f);

                paintBold.getTextBounds(drawLabel, 0, drawLabel.length(), textBounds);

                float textWidth = paintBold.measureText(drawLabel) + layoutMarginX * 8;
                if (rRightBar.width() < textWidth) {
                    float newLeft = rRightBar.right - textWidth;
                    if (newLeft < rIconWifi.right) newLeft = rIconWifi.right;
                    rRightBar.left = newLeft;
                    rRightBarIn.left = newLeft + layoutMarginX;
                }

                float textX = rRightBar.centerX() - textBounds.centerX();
                float textY = rRightBar.centerY() - textBounds.centerY();

                // The outline stroke is 17% of the base text size, e.g. about 3.9 pixels at
                // textSize 23.
                paintBold.setStrokeWidth(textSize * 0.17f);
                paintBold.setColor(Color.BLACK);
                canvas.drawText(drawLabel, textX, textY, paintBold);

                paintBold.setStrokeWidth(0);
                paintBold.setColor(0xFF00FF00);
                canvas.drawText(drawLabel, textX, textY, paintBold);
            }
        }

        /**
         * Draws the in-game controller for playerInfo from controller's pressed buttons and touch
         * pointers: bar boxes, arrow pad, the optional control pad, Neon statistics, touch guide
         * lines and, when connected, the score, start prompt, game-over or pause overlay, labels,
         * lives icons and health bar. It also updates rectLives, rectLivesTouch and
         * rectTopCommand.
         */
        public void drawGameController(Canvas canvas, Controller controller) {
            int height = canvas.getHeight();
            String drawLabel;
            int color, shift;

            float textSize = densityRatio * 9.0f;

            // draw colored bars
            mPaintFill.setColor(0xFF000000);
            canvas.drawRoundRect(rBar, layoutMarginX, layoutMarginY, mPaintFill);

            // Same condition that sizeChanged used to give rRightTop its width.
            if (!(playerInfo == null || playerInfo.isGameOver())) {
                canvas.drawRoundRect(rRightTop, layoutMarginX, layoutMarginY, mPaintFill);
            }

            for (int i = 0; i < 6; i++) {
                color = getBarColor(i);
                mPaintFill.setColor(color);

                canvas.drawRect(
                        0,
                        (int) layoutT + (int) (rControl.height() * i / 6.0f),
                        (int) layoutL,
                        (int) layoutT + (int) (rControl.height() * (i + 1) / 6.0f),
                        mPaintFill);
            }

            // display arrows
            if (playerInfo != null) {
                // Highlight colour by player style; isBerlin and then isNeon override earlier
                // choices, and the first colour applies when none of the three is true.
                int bgColor = playerInfo.isSeattle() ? 0xFF000060 : 0xFFC00000;

                bgColor = playerInfo.isBerlin() ? 0xFF006020 : bgColor;
                bgColor = playerInfo.isNeon() ? 0xFF400060 : bgColor;

                // Inactive games get greys throughout, so the pad looks disabled.
                drawArrows(canvas, rArrows, rArrowsIn, controller,
                        playerInfo.isGameActive() ? 0xFF000040 : 0xFF202020,
                        playerInfo.isGameActive() ? bgColor : 0xFF606060,
                        playerInfo != null && playerInfo.isGameActive() ? 0xFF006000 : 0xFF202020,
                        playerInfo != null && playerInfo.isGameActive() ? 0xFF00C000 : 0xFF606060,
                        layoutMarginX, layoutMarginY);

                if (playerInfo.isSeattle()) {
                    drawControlPad(canvas, rControlPad, rControlPadIn, controller,
                            playerInfo.isGameActive() ? 0xFF000040 : 0xFF202020,
                            playerInfo.isGameActive() ? bgColor : 0xFF606060,
                            playerInfo != null && playerInfo.isGameActive() ? 0xFF006000 : 0xFF202020,
                            playerInfo != null && playerInfo.isGameActive() ? 0xFF00C000 : 0xFF606060,
                            layoutMarginX, layoutMarginY);
                }
            }

            // Four debug lines in rRightTop: size, wobble halved as per mille, then received and
            // sent packet counts when a remote exists.
            if (playerInfo != null && playerInfo.isNeon() && !playerInfo.isGameOver()) {
                float textLeft = rRightTop.left + layoutMarginX;

                mPaintText.setColor(0xFFFFFFFF);
                float textSize1 = textSize*0.3f;

                mPaintText.setTextSize(textSize);
                mPaintText.setTextScaleX(1.0f);
                mPaintText.setColor(0xFFFFFFFF);

                mPaintText.setTextSize(textSize);
                String drawLabel2 = String.format(Locale.ENGLISH, "siz=%d", (int) playerInfo.getPlayerSize());
                // The block of four lines is centred vertically: base = top + (height - 4*step)/2
                // - textSize1 with step = textSize + textSize1, and line n sits at base + n*step.
                // At densityRatio 3, textSize is 27, textSize1 8.1 and step 35.1.
                canvas.drawText(drawLabel2, textLeft, rRightTop.top + (rRightTop.height() - 4*(textSize+textSize1))/2.0f - textSize1 + (textSize + textSize1), mPaintText);

                drawLabel2 = String.format(Locale.ENGLISH, "alc=%d\u2030", (int) (playerInfo.getWobbly() / 2.0f));
                canvas.drawText(drawLabel2, textLeft, rRightTop.top + (rRightTop.height() - 4*(textSize+textSize1))/2.0f - textSize1 + (textSize + textSize1)*2, mPaintText);

                if (playerInfo.getRemote() != null) {
                    drawLabel2 = String.format(Locale.ENGLISH, "rx:%d", playerInfo.getRemote().rxPacketCounter);
                    canvas.drawText(drawLabel2, textLeft, rRightTop.top + (rRightTop.height() - 4*(textSize+textSize1))/2.0f - textSize1 + (textSize + textSize1)*3, mPaintText);

                    drawLabel2 = String.format(Locale.ENGLISH, "tx:%d", playerInfo.getRemote().txPacketCounter);
                    canvas.drawText(drawLabel2, textLeft, rRightTop.top + (rRightTop.height() - 4*(textSize+textSize1))/2.0f - textSize1 + (textSize + textSize1)*4, mPaintText);
                }
            }

            // pointers
            SparseArray<Controller.TouchPointer> pointers = controller.getPointers();

            // Each touch inside rControl gets twelve thin semi-transparent lines from the corners
            // and third-points of the area's border to the finger, blue while the game is active
            // and grey otherwise.
            for (int pointerIndex = 0; pointers != null && pointerIndex < pointers.size(); pointerIndex++) {
                float x = pointers.valueAt(pointerIndex).getEventX();
                float y = pointers.valueAt(pointerIndex).getEventY();

                if (rControl.contains(x, y)) {
                    mPaintLine.setColor(playerInfo != null && playerInfo.isGameActive() ? 0x800060FF : 0x80404040);
                    mPaintLine.setStrokeWidth(1);

                    canvas.drawLine(rControl.left + 0, rControl.top, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 1.0f / 3, rControl.top, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 2.0f / 3, rControl.top, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width(), rControl.top, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width(), rControl.top + rControl.height() * 1.0f/3, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width(), rControl.top + rControl.height() * 2.0f/3, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width(), rControl.bottom, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 2.0f/3, rControl.bottom, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 1.0f/3, rControl.bottom, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + 0, rControl.bottom, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + 0, rControl.top + rControl.height() * 2.0f/3, x, y, mPaintLine);
                    canvas.drawLine(rControl.left + 0, rControl.top + rControl.height() * 1.0f/3, x, y, mPaintLine);
                }
            }

            mPaintLine.setColor((playerInfo != null && playerInfo.isGameConnected()) ? 0xFF00C000 : 0xFF404040);

            // The rest needs a connected player.
            if (!(playerInfo == null || !playerInfo.isGameConnected())) {
                String scoreLabel = String.format(Locale.ENGLISH, CoreGame.getString(R.string.game_score) + " %d", playerInfo.getScore());
                float factX;

                // A running game shows the score, otherwise the disconnect label. The score uses
                // 0.7 times the size with X scale 1/0.7, shorter glyphs at about their usual
                // width.
                if (playerInfo.isGameRunning()) {
                    drawLabel = scoreLabel;
                    factX = 0.7f;
                } else {
                    drawLabel = CoreGame.getString(R.string.game_disconnect);
                    factX = 1.0f;
                }

                textSize = densityRatio * 44.0f;

                mPaintText.setColor(Color.WHITE);
                mPaintText.setTextSize(textSize * factX);
                mPaintText.setTextScaleX(1.0f / factX);
                mPaintText.getTextBounds(drawLabel, 0, drawLabel.length(), textBounds);

                float textX = rControlIn.left+layoutMarginX*2;
                float textY = rBar.centerY() - textBounds.centerY();

                mPaintText.setColor(Color.WHITE);
                canvas.drawText(drawLabel, textX, textY, mPaintText);

                float strokeWidth;

                if (playerInfo.isGameReady()) {
                    // After three seconds in the ready state a flashing start prompt appears. The
                    // colour changes every five iterations: 0 to 4 green, 5 to 9 yellow. The
                    // stroke scales 16 game units to the canvas, e.g. canvas height 1600 and
                    // gameSize.y 800 give 32.
                    if (playerInfo.isGameReady() && playerInfo.getTimeGameReady() >= 3.0f) {

                        boolean flashGreen = (((CoreApplication.instance().iterations) / 5) % 2) == 0;
                        color = flashGreen ? 0xFF00FF00 : 0xFFFFFF00;

                        String drawLabelGameReady = "<" + CoreGame.getString(R.string.game_touch_to_start) + ">";
                        float TEXT_SIZE_GAMEREADY = textWHFactor * 77.0f;
                        paintBold.setTextSize(TEXT_SIZE_GAMEREADY * 1.0f);
                        paintBold.setTextScaleX(1.0f);
                        strokeWidth = height * 16.0f / gameSize.y;

                        float textX1 = rControl.centerX();
                        float textY1 = rControl.centerY() - TEXT_SIZE_GAMEREADY / 2.0f;
                        drawBigText(canvas, drawLabelGameReady, textX1, textY1, strokeWidth, 0, color, Color.BLACK, 0);
                    }
                }

                // shift is 1 for a host playing locally alone, which turns off the game-over and
                // pause overlay here.
                shift = (serverLocalPlayer && serverGamePlayers == 1) ? 1 : 0;

                if ((playerInfo.isGameOver() || playerInfo.isGamePaused()) && shift == 0) {
                    boolean flashGreen = (((CoreApplication.instance().iterations) / 5) % 2) == 0;

                    color = flashGreen ? Color.LTGRAY : Color.YELLOW;

                    // Overlay text at 70% size with X scale 1/0.7: shorter glyphs at about their
                    // usual width.
                    float factorBig = 0.7f;
                    float TEXT_SIZE_GAMEOVER = textWHFactor * 176.0f;
                    paintBold.setTextSize(TEXT_SIZE_GAMEOVER * factorBig);
                    paintBold.setTextScaleX(1 / factorBig);
                    strokeWidth = height * 13.0f / gameSize.y;

                    if (playerInfo.isGameOver()) {
                        float textX1 = rControl.centerX();
                        float textY1 = rControl.centerY() - rControl.height() / 5;

                        String drawLine1 = CoreGame.getString(R.string.game_gameover_1);
                        drawBigText(canvas, drawLine1, textX1, textY1, strokeWidth, 0, color, Color.RED, 0);

                        String drawLine2 = CoreGame.getString(R.string.game_gameover_2);
                        // Each following line sits 1.5 line heights lower, using the bounds
                        // drawBigText measured for the previous line.
                        float textY2 = textY1 + (float) (textBounds.height() * 1.5);
                        drawBigText(canvas, drawLine2, textX1, textY2, strokeWidth, 0, color, Color.RED, 0);

                        String drawLine3 = scoreLabel;

                        // The score line uses a smaller base size, 123 instead of 176, with the
                        // same factor.
                        float TEXT_SIZE_SOBIG = textWHFactor * 123.0f;

                        paintBold.setTextSize(TEXT_SIZE_SOBIG * factorBig);

                        float textY3 = textY2 + (float) (textBounds.height() * 1.5);
                        drawBigText(canvas, drawLine3, textX1, textY3, strokeWidth, 0, color, Color.RED, 0);
                    }

                    if (playerInfo.isGamePaused()) {
                        float textX1 = rControl.centerX();
                        float textY1 = rControl.centerY();

                        String drawLabelPause = CoreGame.getString(R.string.game_game_paused_1);
                        drawBigText(canvas, drawLabelPause, textX1, textY1, strokeWidth, 0, color, Color.RED, 0);
                    }
                }

                float TEXT_SIZE_BIG = textWHFactor * 33.0f;
                mPaintText.setTextSize(TEXT_SIZE_BIG);
                mPaintText.setTextScaleX(1.0f);

                float playerX = rBar.left+layoutMarginX;

                drawLabel = CoreGame.getString(R.string.game_player) + " " + playerInfo.playerNumber;
                canvas.drawText(drawLabel, playerX, rBar.bottom + TEXT_SIZE_BIG+layoutMarginY, mPaintText);

                TEXT_SIZE_BIG = textWHFactor * 33.0f;
                mPaintText.setTextSize(TEXT_SIZE_BIG);
                mPaintText.setTextScaleX(1.0f);

                float alignX = rRightTop.right - layoutMarginX;

                if (serverView) {
                    if (serverGamePlayers > 1 || (!serverLocalPlayer && serverGamePlayers > 0)) {
                        drawLabel = CoreGame.getString(R.string.net_remote_players) + ":";
                        mPaintText.getTextBounds(drawLabel, 0, drawLabel.length(), textBounds);

                        canvas.drawText(drawLabel,
                                alignX - textBounds.width(),
                                rBar.top + rBar.height() / 3.0f + rBar.height() - textBounds.centerY(),
                                mPaintText);
                    }
                }
                // Client view names the remote this controller is connected to, so
                // playerInfo.getRemote() must be non-null here.
                if (!serverView) {
                    drawLabel = CoreGame.getString(R.string.net_connected_to) + ": "
                            + playerInfo.getRemote().getReadableDeviceId();

                    mPaintText.getTextBounds(drawLabel, 0, drawLabel.length(), textBounds);

                    canvas.drawText(drawLabel,
                            alignX - textBounds.width(),
                            rBar.top + rBar.height() / 3.0f + rBar.height() - textBounds.centerY(),
                            mPaintText);
                }

                float factor;
                float textH1 = rBar.height()*0.33f;

                int maxLives = playerInfo.getLives();

                if (!serverView && !playerInfo.isGameRunning()) {
                    // do not display lives if not playing
                    maxLives = 1;
                }

                // Lives icons run right to left from rBar's right edge, 7 margins apart, each a
                // square two thirds of the bar height: with margin 10, icon 0 starts at right - 70
                // and icon 1 at right - 140. rectLives grows to cover them.
                for (int i = 0; i < maxLives; i++) {
                    rectPac.left = rBar.right - (layoutMarginX * 7) * (i + 1);
                    float alignY = rBar.top + (rBar.height() / 2.0f);
                    rectPac.top = alignY - textH1;
                    rectPac.right = rectPac.left + textH1 * 2;
                    rectPac.bottom = alignY + textH1;
                    if (i == 0) {
                        rectLives.top = rectPac.top;
                        rectLives.bottom = rectPac.bottom;
                        rectLives.right = rectPac.right;
                    }

                    rectLives.left = rectPac.left;

                    drawPlayer(canvas, rectPac, playerInfo);
                }

                // Pads the lives area, then derives a larger touch area from the bar top to the
                // control area's right edge, and the command area to its left.
                rectLives.left -= layoutMarginX*3;
                rectLives.top -= layoutMarginY;
                rectLives.bottom += layoutMarginX*3;
                rectLivesTouch.set(rectLives);
                rectLivesTouch.left -= layoutMarginX*7;
                rectLivesTouch.top = rBar.top;
                rectLivesTouch.right = rControlIn.right;
                rectLivesTouch.bottom += layoutMarginY*2;

                rectTopCommand.top = rectLives.top;
                rectTopCommand.bottom = rectLives.bottom;
                rectTopCommand.right = rectLives.left;
                rectTopCommand.left = rControlIn.left;

                controllerDrawTopBar(canvas);

                // Health fills rRightTop from the bottom, red at factor 0 to green at 1: factor
                // 0.25 gives argb(192, 191, 63, 0) over the bottom quarter. rectLives is reused as
                // the clip here, so after a running frame it holds this health rectangle while
                // rectLivesTouch keeps the lives area.
                if (playerInfo.isGameRunning()) {
                    factor = playerInfo.getHealth() / 100;
                    color = Color.argb(192, (int) ((1 - factor) * 255), (int) (factor * 255), 0);

                    mPaintFill.setColor(color);

                    rectLives.set(rRightTop);
                    rectLives.top = rectLives.bottom - factor * rectLives.height();

                    canvas.save();
                    canvas.clipRect(rectLives);

                    canvas.drawRoundRect(rRightTop, layoutMarginX, layoutMarginY, mPaintFill);

                    canvas.restore();
                }
            }
        }

        private String getGameTitle() {
            return CoreApplication.instance().getGameTitle();
        }

        /**
         * Draws the game title centred at (alignH, alignTop) with a white inner and a coloured
         * outer outline. After each sizeChanged it finds scoreZoomFactor by shrinking 5% per step,
         * at most 20 times (floor 0.95^20 ≈ 0.36), until the title fits 93% of the width, capped
         * at twice the height. Example: a title 1200 wide against a target of 1000 measures 1140,
         * 1083, 1029, then 977, ending near 0.815. drawBigText draws with paintBold, which is what
         * drawPlayerList passes here.
         */
        public void drawGameTitle(Canvas canvas, float alignH, float alignTop, Paint paint, float textSize) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            String title = getGameTitle();

            paint.setTextSize(textSize);

            if (recalculateScoreZoomFactor) {
                recalculateScoreZoomFactor = false;
                scoreZoomFactor = 1.0f;
                scoreLineStep = 1.0f;

                float targetWidth = 0.93f * width;
                float maxWidth = 2 * height;
                float scaleStep = 0.95f;

                if (targetWidth > maxWidth) targetWidth = maxWidth;

                for (int k = 20; k > 0; k--) {
                    paint.setTextSize(scoreZoomFactor * textSize);

                    if (paint.measureText(title) > targetWidth) {
                        scoreZoomFactor *= scaleStep;
                    } else {
                        break;
                    }
                }
            }

            // Outline widths scale with the zoom: 16 and 4 units at factor 1.
            float textSize1 = scoreZoomFactor * 16.0f;
            float textSizeShadow = scoreZoomFactor * 4.0f;

            paint.setTextSize(scoreZoomFactor*textSize);
            int outerColor = CoreGame.isBerlin() ? LIGHT_TYRKYS : LIGHT_BLUE;

            drawBigText(canvas, title, alignH, alignTop,
                    textSizeShadow, textSize1, Color.BLACK, Color.WHITE, outerColor);
        }

        /**
         * Draws the title, extraMsg as a heading, the local Bluetooth name during game selection,
         * and one row per player with number, life bullets while a game runs, dot leaders, score,
         * player icon and the remote's name beneath. Rows are spaced by the smaller of the free
         * space per player and a height taken from the last measured text bounds.
         */
        public void drawPlayerList(Canvas canvas, String extraMsg, Set<PlayerInfo> players) {
            String title = extraMsg.replace('*', '*');

            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int x;
            int color;
            String drawLabel;
            Set<PlayerInfo> sortedPlayers;

            paintBold.setTextScaleX(1.25f);

            // Title at one sixth of the height; the heading follows at a gap that shrinks with
            // more players, since lines is 1 for up to two players, 2 for three and 3 for more.
            // Example: a 1080x1920 canvas with four players puts the heading at 320 + 1080/6 =
            // 500.
            float headerOffset = height/6.0f;

            float alignH = rControl.centerX();
            drawGameTitle(canvas, alignH, headerOffset, paintBold, 141.6f);

            float TEXT_SIZE_PLAYERLIST = scoreZoomFactor * 77.0f * 0.9f;

            paintBold.setTextSize(TEXT_SIZE_PLAYERLIST);
            paintBold.setTextScaleX(1 / 0.9f);

            int lines = 1;

            if (players.size() == 3) lines++;
            else if (players.size() > 3) lines += 2;

            float listTop = headerOffset + Math.min(width, height) / (float) (3+lines);
            // Example: smaller side 1080 and gameSize.y 800 give 1080*7/800 = 9.45.
            float strokeWidth = Math.min(width, height)*7.0f / gameSize.y;

            drawLabel = title;

            // auto zoom
            while (true) {
                // Shrinks 5% per step until the heading fits 95% of the width; a smaller size
                // narrows the text, so the loop ends once the width drops under that limit.
                paintBold.getTextBounds(drawLabel, 0, drawLabel.length(), textBounds);
                if (textBounds.width() > width*0.95) {
                    TEXT_SIZE_PLAYERLIST *= 0.95;
                    paintBold.setTextSize(TEXT_SIZE_PLAYERLIST);
                } else break;
            }

            drawBigText(canvas, drawLabel, alignH, listTop, strokeWidth, 0, 0xFFFFFFFF, 0xFF000000, 0);

            String message = "";
            boolean displayHostAddr = CoreGame.state().isGameSelection();

            if (displayHostAddr) {
                message = BluetoothConnector.getLocalBluetoothName();

                float hostTop = listTop + (players.size() == 0 ? textBounds.height() : textBounds.height()) * 1.5f;

                if (players.size() < 3) {
                    listTop += textBounds.height();
                }

                drawBigText(canvas, message, alignH, hostTop, strokeWidth, 0, 0xFFFF0000, 0xFF000000, 0);

                if (players.size() < 3) {
                    listTop += 0.5*textBounds.height();
                }
            }

            // Space per row when the remaining height is split among the players plus one.
            float freeSpace = (height - listTop) / (players.size() + 1);

            float yIncrement;

            float PLAYER_TEXT_SIZE = scoreZoomFactor * 66.0f * 0.9f;
            float maxLen = width * 0.7f;

            float alignX = width / 2.0f;
            float shiftY = textBounds.height()*0.2f;
            float remoteTextSize = scoreZoomFactor * 33.0f * 0.9f;

            // textBounds now holds the last drawn heading or host name, so the row height follows
            // that text.
            float drawLineHeight = scoreLineStep*1.7f*textBounds.height()+layoutMarginY;
            yIncrement = freeSpace > drawLineHeight ? drawLineHeight : freeSpace;

            boolean alive;
            StringBuilder tab = new StringBuilder();

            sortedPlayers = players;

            for (PlayerInfo p : sortedPlayers) {
                if (p == null) continue;

                String namePlayer1 = CoreGame.getString(R.string.game_player) + " " + p.playerNumber;
                String nameScore1 = CoreGame.getString(R.string.game_score) + " " + p.getScore();

                paintBold.setTextSize(PLAYER_TEXT_SIZE);

                float maxNameLen = paintBold.measureText(namePlayer1);
                float maxScoreLen = paintBold.measureText(nameScore1);

                // Builds the gap between name and score: seven spaces, one bullet per life while a
                // game runs, then dot pairs until name, gap and score measure at least 70% of the
                // width.
                tab.setLength(0);
                tab.append("       ");

                float tabLen = paintBold.measureText(tab.toString());
                int lives = isGameRunning() ? p.getLives() : 0;

                for (x = 0; x < lives; x++) {
                    tab.append("•").append(" ");
                }

                // fill the gap between name and score with dots
                while (maxNameLen + tabLen + maxScoreLen < maxLen) {
                    tab.append(".").append(" ");
                    tabLen = paintBold.measureText(tab.toString());
                }

                alive = p.isAlive();
                color = alive ? 0xFFFFFFFF : 0xFF888888;

                listTop += yIncrement;

                drawLabel = namePlayer1 + tab + nameScore1;

                drawBigText(canvas, drawLabel, alignH, listTop, strokeWidth, 0, color, 0xFF000000, 0);

                // After drawBigText, textBounds holds this row, so iconX lands near the end of the
                // player name, half a text height into the gap; the icon is a square of the row's
                // text height.
                float iconX = alignX -
                        textBounds.centerX() + maxNameLen + textBounds.height()/2.0f;
                float iconTop = listTop + shiftY;

                RectF rect = new RectF(iconX, iconTop+textBounds.top,
                        iconX+textBounds.height(), iconTop+textBounds.bottom);

                drawPlayer(canvas, rect, p);

                paintBold.setTextSize(remoteTextSize);

                // Players without a remote are labelled Local; the caption is drawn in red just
                // under the row and shifted right by half its own width.
                String remoteCapt = p.getRemote() != null ? p.getRemote().getInfoString() : "Local";
                float textLen = paintBold.measureText(remoteCapt)/2.0f;

                float revealStartX = alignH - textBounds.centerX() + textLen + layoutMarginX*2;
                float revealStartY = listTop+remoteTextSize+layoutMarginY/3.0f;
                drawBigText(canvas, remoteCapt, revealStartX, revealStartY, strokeWidth, 0, 0xFFFF0000, 0xFF000000, 0);
            }

            if (CoreGame.isBerlin() && CoreGame.SHOW_DEBUG_INFO) {
                float TEXT_SIZE_DEBUG = textWHFactor * 21.0f;
                mPaintText.setTextSize(TEXT_SIZE_DEBUG);
                mPaintText.setTextScaleX(1f);
                mPaintText.setColor(0x80FFFFFF);
                canvas.drawText(testScoreMessage, 10, height-20, mPaintText);
            }
        }

        /**
         * Remote device behind mSelectedDeviceAddr, updated by drawGameSelection and
         * processListTouch.
         */
        public RemoteDevice selectedRemoteDevice = null;

        /**
         * Maps a touch to a device id through listRectMap from the last drawn list: Wi-Fi devices
         * are checked only while Wi-Fi is connected, then Bluetooth devices while Bluetooth is
         * enabled. A hit updates the selection and returns true; pseudo entries such as settings
         * or exit are not devices, so touches on them return false.
         */
        public boolean processListTouch(float tx, float ty) {
            if (CoreApplication.getWifiConnector().isConnected()) {
                Map<String, RemoteWifiDevice> devices = CoreApplication.getWifiDevices();

                synchronized (CoreApplication.getWifiDevices()) {
                    for (RemoteDevice remoteDevice : devices.values()) {
                        String id = remoteDevice.getIdString();
                        Rect r = listRectMap.get(id);

                        // Coordinates are truncated to ints to match the integer rectangles;
                        // Rect.contains excludes the right and bottom edges.
                        if (r != null && r.contains((int) tx, (int) ty)) {
                            mSelectedDeviceAddr = id;
                            selectedRemoteDevice = CoreApplication.getWifiConnector().getRemoteDevice(id);
                            return true;
                        }
                    }
                }
            }

            if (CoreApplication.getBluetoothConnector().isEnabled()) {
                Set<RemoteBluetoothDevice> bluetoothDevices = CoreApplication.getBluetoothDevices();

                synchronized (CoreApplication.getBluetoothDevices()) {
                    for (RemoteBluetoothDevice remoteDevice : bluetoothDevices) {
                        String id = remoteDevice.getIdString();
                        Rect r = listRectMap.get(id);

                        if (r != null && r.contains((int) tx, (int) ty)) {
                            mSelectedDeviceAddr = id;
                            selectedRemoteDevice = CoreApplication.getBluetoothConnector().getRemote(id);
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * When true, drawRestartGameInfo skips its background and the game-over title and shows
         * only the restart prompt.
         */
        public boolean isSinglePlayer = false;

        /**
         * Draws the restart screen; frameNumber parity flashes the outline colour, and from frame
         * 6 on a restart prompt appears at two thirds of the height. Both texts are black fills
         * with the flashing colour as their outline, because the colour goes in as shadowColor.
         */
        public void drawRestartGameInfo(Canvas canvas, int frameNumber) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            float alignH, alignV;
            float strokeWidth;
            String drawLabel;
            int color;

            if (!isSinglePlayer) {
                canvas.drawARGB(255, 0, 0, 64);

                rWhole.left = layoutMarginX;
                rWhole.top = layoutMarginY;
                rWhole.right = width-layoutMarginX;
                rWhole.bottom = height-layoutMarginY;
                mPaintFill.setColor(0xFF000000);
                canvas.drawRoundRect(rWhole, layoutMarginX, layoutMarginY, mPaintFill);
            }

            // Example: textWHFactor 0.75 gives 132 / 1.5 * 0.75 = 66 for the title; the prompt
            // multiplies by 0.77 and textWHFactor again, about 38.1.
            float TEXT_SIZE_GAMEOVER = textWHFactor * 132.0f / 1.5f;
            paintBold.setTextSize(TEXT_SIZE_GAMEOVER * 1.0f);
            paintBold.setTextScaleX(1.0f);
            // The int product height * 7 is divided as a float, e.g. height 1600 and gameSize.y
            // 800 give 14.
            strokeWidth = height * 7 / gameSize.y;
            // alignH and alignV come from integer divisions of the canvas size.
            alignH = width / 2;
            alignV = height / 3;

            drawLabel = CoreGame.getString(R.string.game_gameover);
            if ((frameNumber % 2) == 0) color = 0xFFFF0000;
            else color = 0xFFFFFF00;
            if (!isSinglePlayer) {
                drawBigText(canvas, drawLabel, alignH, alignV, strokeWidth, 0, 0xFF000000, color, 0);
            }

            if (frameNumber > 5) {
                TEXT_SIZE_GAMEOVER = TEXT_SIZE_GAMEOVER * 0.77f * textWHFactor;
                paintBold.setTextSize(TEXT_SIZE_GAMEOVER * 1.0f);
                drawLabel = CoreGame.getString(R.string.game_touch_to_restart);
                if ((frameNumber % 2) == 0) color = 0xFFFF0000;
                else color = 0xFF00FF00;
                drawBigText(canvas, drawLabel, alignH, height * 4 / 6, strokeWidth, 0, 0xFF000000, color, 0);
            }
        }

        /**
         * Created in the UIHelper constructor and shared by all fill and stroke drawing in this
         * class.
         */
        private Paint mPaintFill;
        private Paint mPaintLine;

        /**
         * Polygon draw mode hooks: this class draws nothing for them and reports the mode as
         * neither allowed nor enabled, so drawGameSelection here always takes its device list
         * path.
         */
        void polygonDrawModeTopBar(Canvas canvas) {}

        boolean isPolygonDrawModeEnabled() { return false; }

        boolean isPolygonDrawModeAllowed() { return false; }

        void drawPolygonModeMenu() {}

        void drawPolygonModeEnableItem() {}

        void gameSpecificFunctions() {
            /* Override */
        }
    }

    /**
     * Creates a client-view helper; serverView false selects the client list and labels.
     */
    public UIHelper createUIHelper() {
        return new UIHelper(false);
    }

    /**
     * i 0..4 gives grey levels at opaque alpha, for example i 2 → 127 → 0xFF7F7F7F. i 5 gives 318,
     * which spills into the neighbouring channels.
     */
    public int getBarShade(int i) {
        // Between those values: i 1 gives 63.75, truncated to 63.
        int shade = (int) (i * 255.0d / 4.0d);
        return 0xFF000000 + (shade << 16) + (shade << 8) + shade;
    }

    /**
     * Per-instance filters built from the static matrices; drawBmpInRect picks among them by icon
     * status.
     */
    public ColorMatrixColorFilter matrixFilterGreen = new ColorMatrixColorFilter(FILTER_GREEN);
    public ColorMatrixColorFilter matrixFilterBlue = new ColorMatrixColorFilter(FILTER_BLUE);
    public ColorMatrixColorFilter matrixFilterWhite = new ColorMatrixColorFilter(FILTER_WHITE);

    public Bitmap[] icon_game_level = null;
    public Bitmap[] icon_battery_level = null;

    /**
     * Created here so the constructor can set its style; the outline and eye paints are made in
     * the constructor.
     */
    private Paint mPacBody = new Paint();
    private Paint mPacOutline;
    private Paint mPacEye;

    /**
     * Scratch rectangle for the lives icons in drawGameController.
     */
    private RectF rectPac = new RectF();

    /**
     * Draws one player figure into r: Neon players through drawPacman facing 180 degrees with
     * mouth size 0.2, Seattle and Berlin players as a cached icon built on first use.
     */
    public void drawPlayer(Canvas canvas, RectF r, PlayerInfo playerInfo) {
        if (playerInfo.isNeon()) {
            drawPacman(canvas, r, playerInfo.getPlayerColor(), 180, 0, 0.2f);
        }

        if (playerInfo.isSeattle() || playerInfo.isBerlin()) {
            if (playerInfo.getPlayerIcon() == null) {
                // generate icon from parts
                CoreApplication.logMsg("playerInfo.getPlayerIcon()==null");
                // The icon is stored in playerInfo, so it is built once; when createPlayerIcon
                // returns null the next call tries again.
                playerInfo.setPlayerIcon(createPlayerIcon(playerInfo.getPlayerColor()));
            }
            if (playerInfo.getPlayerIcon() != null) {
                canvas.drawBitmap(playerInfo.getPlayerIcon(), null, r, paint);
            }
        }
    }

    /**
     * Layer 0 draws the full coloured figure in one call.
     */
    private void drawPacman(final Canvas c, final RectF r, int color, float direction, float dwell, float animSize) {
        drawPacmanLayer(c, r, color, 0, direction, dwell, animSize);
    }

    /**
     * Layer 0 draws body, eye and outline in palette colours; layers 1, 2 and 3 draw only body,
     * eye or outline in white; other layers draw nothing. The mouth gap is twice arc degrees wide
     * and centred on -direction in canvas angles, so 0 opens right, 90 up and 180 left. Example:
     * animSize 0.2 gives arc 7.6; with direction 180, arcStart is -172.4 and arcLen 172.4, so the
     * arcs cover 344.8 degrees.
     */
    public void drawPacmanLayer(final Canvas c, final RectF r, int color, int layer, float direction, float dwell, float animSize) {
        switch (layer) {
            case 0:
                mPacBody.setColor(getPacmanColor(color, 1, dwell));
                mPacEye.setColor(getPacmanColor(color, 2, dwell));
                mPacOutline.setColor(getPacmanColor(color, 3, dwell));
                break;

            case 1:
                mPacBody.setColor(Color.WHITE);
                break;

            case 2:
                mPacEye.setColor(Color.WHITE);
                break;

            case 3:
                mPacOutline.setColor(Color.WHITE);
                break;

            default:
                return;
        }

        // Outline stroke is 3% of the rectangle height.
        float width = r.height() * 0.03f;
        mPacOutline.setStrokeWidth(width);
        float arc = 1.0f + 33.0f * Math.abs(animSize);
        float arcStart = arc - direction;
        float arcLen = 180.0f - arc;

        float desiredwidthheight = Math.min(r.width(), r.height());

        // half size of the body
        float eyeDistX = r.width() / 2.0f;
        float eyeDistY = r.height() / 2.0f;

        double eyeTheta = -90.0f * Math.PI / 180.0f;

        // The eye sits a third of the smaller side straight above the centre, whatever the
        // direction.
        float eyeX = r.centerX() + (float) ((desiredwidthheight / 3.0f) * Math.cos(eyeTheta));
        float eyeY = r.centerY() + (float) ((desiredwidthheight / 3.0f) * Math.sin(eyeTheta));

        // body path and mouth outline path
        Path p = new Path();
        Path p2 = new Path();

        // Point a lies on the ellipse opposite the mouth, so the filled polygon a-b-c1-c spans the
        // back of the body.
        float ax = r.centerX() - (float) (eyeDistX * Math.cos(-Math.PI * direction / 180.0f));
        float ay = r.centerY() - (float) (eyeDistY * Math.sin(-Math.PI * direction / 180.0f));

        p.moveTo(ax, ay);

        // first mouth corner on the arc
        float bx = r.centerX() + (float) (eyeDistX * Math.cos(Math.PI * arcStart / 180.0f));
        float by = r.centerY() + (float) (eyeDistY * Math.sin(Math.PI * arcStart / 180.0f));

        p.lineTo(bx, by);
        p2.moveTo(bx, by);

        // inner point of the mouth
        float cx1 = r.centerX() - (float) (eyeDistX * 0.5f * Math.cos(-Math.PI * direction / 180.0f));
        // c1 lies halfway from the centre toward the back point, so the mouth wedge reaches past
        // the centre.
        float cy1 = r.centerY() - (float) (eyeDistY * 0.5f * Math.sin(-Math.PI * direction / 180.0f));

        p.lineTo(cx1, cy1);
        p2.lineTo(cx1, cy1);

        // second mouth corner on the arc
        float cx = r.centerX() + (float) (eyeDistX * Math.cos(Math.PI * (arcStart + arcLen * 2.0f) / 180.0f));
        float cy = r.centerY() + (float) (eyeDistY * Math.sin(Math.PI * (arcStart + arcLen * 2.0f) / 180.0f));

        p.lineTo(cx, cy);
        p2.lineTo(cx, cy);

        if (layer == 0 || layer == 1) {
            // Two overlapping open arcs filled with the body paint cover the rim on each side of
            // the mouth; each is one degree longer so no seam shows where they meet, and path p
            // fills the region between them.
            c.drawArc(r, arcStart, arcLen + 1.0f, false, mPacBody);
            c.drawArc(r, arcStart + arcLen - 1.0f, arcLen + 1.0f, false, mPacBody);
            c.drawPath(p, mPacBody);
        }

        // Eye radius is an eighth of the height.
        float rectRadius = r.height() / 8.0f;

        if (layer == 0 || layer == 2) {
            c.drawCircle(eyeX, eyeY, rectRadius, mPacEye);
        }

        if (layer == 0 || layer == 3) {
            // Outline: one arc along the whole rim, the mouth edges from p2 and a ring round the
            // eye.
            c.drawArc(r, arcStart, arcLen * 2.0f, false, mPacOutline);
            c.drawPath(p2, mPacOutline);
            c.drawCircle(eyeX, eyeY, rectRadius, mPacOutline);
        }
    }

    /**
     * Returns false while CoreGame.state() is null.
     */
    public static boolean isGameRunning() {
        GameState state = CoreGame.state();
        return state != null ? state.isGameRunning() : false;
    }

    /**
     * Indices 0 to 4 have fixed opaque colours and any other index gets the default;
     * drawGameController asks for indices 0 to 5, so index 5 takes the default.
     */
    private int getBarColor(int i) {
        int color1;

        switch (i) {
            case 2: color1 = 0xFF00FF40; break;
            case 3: color1 = 0xFF00FFFF; break;
            case 4: color1 = 0xFFFF00FF; break;
            case 1: color1 = 0xFFFF0000; break;
            case 0: color1 = 0xFF000000; break;

            default: color1 = 0xFF0000FF;
        }

        return color1;
    }
}
