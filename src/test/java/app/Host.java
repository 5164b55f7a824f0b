package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import game.GameHelper;
import game.NeonControlView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Android's and the user's part for the tests and the launcher: starts the activity, reports the
 * Wi-Fi network state, lets the main looper run in real time and touches the control view.
 */
public class Host {

    public static NeonControlActivity start() {
        return launch().get();
    }

    public static ActivityController<NeonControlActivity> launch() {
        // The device's primary external storage, which Environment.isExternalStorageManager reads.
        ShadowEnvironment.addExternalDir("sdcard");
        return Robolectric.buildActivity(NeonControlActivity.class).setup();
    }

    /** NETWORK_STATE_CHANGED_ACTION as Android sends it, after switching the adapter on or off. */
    public static void wifi(boolean enabled, boolean connected) {
        Context context = CoreApplication.instance();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("networkInfo", info));
        run(0);
    }

    /** Runs the main looper for ms of real time, its clock keeping pace. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(20);
        }
        return true;
    }

    /** Ends the Wi-Fi threads and forgets the games found, so the next test starts afresh. */
    public static void stopWifi() {
        wifi(false, false);
        CoreApplication.getWifiConnector().cleanupRemoteDevices();
        sleep(300);
    }

    /** Draws a frame of the control view and returns the texts and bitmaps it drew. */
    public static List<Object> draw(NeonControlActivity activity) {
        List<Object> drawn = new ArrayList<>();
        activity.controlView.draw(recorder(drawn, activity.controlView.getWidth(), activity.controlView.getHeight()));
        return drawn;
    }

    /** A canvas that notes the texts and bitmaps drawn on it. */
    public static Canvas recorder(List<Object> drawn, int width, int height) {
        return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap);
            }
        };
    }

    public static GameHelper.UIHelper ui(NeonControlActivity activity) {
        return (GameHelper.UIHelper) field(NeonControlView.class, "uiHelper", activity.controlView);
    }

    /** The touch rectangle of a list row, as the last frame laid it out. */
    @SuppressWarnings("unchecked")
    public static Rect row(NeonControlActivity activity, String id) {
        draw(activity);
        return ((Map<String, Rect>) field(GameHelper.UIHelper.class, "listRectMap", ui(activity))).get(id);
    }

    public static Object field(Class<?> type, String name, Object of) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setField(Class<?> type, String name, Object of, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(of, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void tapRow(NeonControlActivity activity, String id) {
        Rect r = row(activity, id);
        tap(activity, r.centerX(), r.centerY());
    }

    public static void tap(NeonControlActivity activity, RectF r) {
        tap(activity, r.centerX(), r.centerY());
    }

    public static void touch(NeonControlActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.controlView.onTouch(activity.controlView, event);
        event.recycle();
    }

    public static void tap(NeonControlActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
