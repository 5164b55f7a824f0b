/*
 * Runs DownloadTask against a local HTTP server whose address is written as both the download host
 * and its fallback in the default preferences. The server returns a fixed 300000-byte random file
 * for /NeonProject/level 1.dat and 404 for any other name under /NeonProject/, and a test can add
 * a more specific path of its own. Downloads land under neonproject/ in external storage, given
 * free space by ShadowStatFs, and completion is seen through the task's callbacks or its status.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.CoreApplication;
import app.Host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** Job 14: a file from the download host (an HTTP server on loopback, named by the settings). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Filled from a generator seeded with 1, so the content is the same on every run.
     */
    private final byte[] level = new byte[300000];
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        new Random(1).nextBytes(level);
        // Port 0 lets the system choose a free port, read back below for the host setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/NeonProject/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/NeonProject/level 1.dat");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? level.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(level);
            }
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(CoreApplication.instance()).edit()
                .putString("download_host", host).putString("download_host_fallback", host).commit();
        // Registers block counts for the external storage directory so the task sees room for the
        // file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aCancelledDownloadLetsItsWakeLockGo() throws InterruptedException {
        CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // This path is served by its own handler: it sends 1000 bytes, then blocks until the test
        // has cancelled before sending the rest.
        server.createContext("/NeonProject/slow.dat", exchange -> {
            exchange.sendResponseHeaders(200, level.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(level, 0, 1000);
                out.flush();
                asked.countDown();
                cancelled.await();
                out.write(level, 1000, level.length - 1000);
            } catch (InterruptedException ignored) {
            }
        });
        DownloadTask task = new DownloadTask();
        task.executeOnExecutor(DownloadTask.getDownloadExecutor(), "slow.dat");
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // cancel(false) does not interrupt the worker, so the rest of the body is sent and the
        // task has to reach FINISHED by itself.
        task.cancel(false);
        cancelled.countDown();

        assertTrue(Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        // The wake lock taken for the download must be released on the cancelled path too.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Runs one download until its post-execute callback, records the latest progress in
     * progress[0], and returns where the file should end up.
     */
    private File download(String name, int[] progress) {
        boolean[] done = {false};
        DownloadTask task = new DownloadTask();
        task.setPostExecuteCallback(() -> done[0] = true);
        task.setOnProgressCallback(() -> progress[0] = task.getProgress());
        task.executeOnExecutor(DownloadTask.getDownloadExecutor(), name);
        assertTrue(Host.waitFor(() -> done[0]));
        return new File(Environment.getExternalStorageDirectory(), "neonproject/" + name);
    }

    @Test
    public void downloadsTheFileThroughATempFileWithProgress() throws IOException {
        int[] progress = {0};
        File file = download("level 1.dat", progress);

        // The bytes match, the .tmp file used while writing is gone, and the last progress equals
        // the byte count.
        assertArrayEquals(level, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertEquals(level.length, progress[0]);
    }

    @Test
    public void aMissingFileIsLoggedAndLeavesNothing() {
        // The app is started so the 404 error reaches the log panel.
        Host.start();
        File file = download("level 2.dat", new int[1]);

        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertTrue(CoreApplication.instance().getLogList().getText().toString().contains("errors: HTTP response=404"));
    }
}
