package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric as a user would (not part of the test run):
 * mvn -B -ntp test -Dtest=Launcher -Dseconds=20
 * Wi-Fi reports a connected network, the app runs for the given seconds, then its log panel is
 * printed and its control view written to target/control-view.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Launcher {

    @Test
    public void launch() throws Exception {
        NeonControlActivity activity = Host.start();
        Host.wifi(true, true);
        Host.run(Integer.getInteger("seconds", 20) * 1000L);

        System.out.println("---- log panel ----\n" + CoreApplication.instance().getLogList().getText() + "\n----");
        Bitmap bitmap = Bitmap.createBitmap(activity.controlView.getWidth(), activity.controlView.getHeight(), Bitmap.Config.ARGB_8888);
        // Two frames, as on a device: the first picks the list's selection that the top bar shows.
        activity.controlView.draw(new Canvas(bitmap));
        activity.controlView.draw(new Canvas(bitmap));
        File png = new File("target/control-view.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("control view: " + png.getAbsolutePath());
        Host.stopWifi();
    }
}
