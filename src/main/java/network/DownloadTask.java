/*
 * Downloads one named file over HTTP into a "neonproject" folder on external storage as an
 * AsyncTask, holding a partial wake lock from onPreExecute until onPostExecute or onCancelled
 * releases it. doInBackground tries the preferred host first, then a fallback host with a shorter
 * timeout, checks free space against a static reservation shared by every task, streams the body
 * into a ".tmp" file and renames it only when the stream ends normally. Progress flows through
 * onProgressUpdate into the progress and totalValue fields and an optional main-thread callback,
 * while failures accumulate as comma-separated text in sb and become the task's result.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;

import app.CoreApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 3;
    private static final int KEEP_ALIVE_TIME = 50;
    private static final int RESERVE_FREE_SPACE_AFTER_DOWNLOAD = 100;

    private static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    /**
     * With core and maximum size both 3 and an unbounded queue, the pool never grows past three
     * threads, so tasks run on it download at most three files at once and the rest wait in
     * workQueue.
     */
    private static final ThreadPoolExecutor downloadThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, workQueue);
    /**
     * Megabytes that must stay free, shared by all tasks: it starts at 100, and each running
     * download adds its own size and subtracts it again afterwards, so parallel downloads count
     * each other's pending sizes.
     */
    private static float reserveFreeSpaceAfterDownload = RESERVE_FREE_SPACE_AFTER_DOWNLOAD;

    private static int instances = 0; // pro debugovací účely
    private int instanceNo = 0; // pro debugovací účely
    private PowerManager.WakeLock wakeLock;
    private Runnable postExecuteCallback = null;
    private Runnable onProgressCallback = null;
    private Handler onProgressHandler = null;
    private String filename = null, urlFilename = null, localFilePath = null;
    /**
     * Error texts collected across the connection and download steps; each append is preceded by
     * ", " when text is already present.
     */
    private StringBuilder sb = new StringBuilder();
    private int progress = 0, totalValue = 0;

    public DownloadTask() {
        instanceNo = ++instances;
    }

    public static ThreadPoolExecutor getDownloadExecutor() {
        return downloadThreadPoolExecutor;
    }

    public void setPostExecuteCallback(Runnable callback) {
        postExecuteCallback = callback;
    }

    public void setOnProgressCallback(Runnable callback) {
        onProgressCallback = callback;
        // The handler is bound to the main looper, so the progress callback always runs on the
        // main thread.
        onProgressHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Nastavit, aby nedošlo k hibernaci. Nevím zda je potřeba, prozatím pro jistotu. Není uvolněn v případě, že by se aplikace neuspořádaně ukončila
        PowerManager power = (PowerManager)CoreApplication.instance().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        try {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The one-hour timeout (3600000 ms) lets the lock expire even if no release is
            // reached; a failure here is only recorded in sb.
            wakeLock.acquire(3600000L);
        } catch (Exception e) { if(sb.length() > 0) sb.append(", "); sb.append("newWakeLock ").append(e.toString()); }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute does not run for a cancelled task, so the wake lock is released here.
        wakeLock.release();
    }

    public int getProgress() {
        return progress;
    }

    public int getTotalValue() {
        return totalValue;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(onProgressCallback != null) {
            // values[0] is bytes copied and values[1] the content length; the fields change only
            // while a callback is set, so otherwise getProgress and getTotalValue stay 0.
            progress = values[0];
            totalValue = values[1];
            onProgressHandler.post(onProgressCallback);
        }
    }

    private HttpURLConnection getDownloadConnection(String urlHost, int connectTimeout) {
    	URL url; HttpURLConnection connection = null;
        urlFilename = "http://"+urlHost+"/NeonProject/"+filename.replace(" ", "%20");
    	try {
            url = new URL(urlFilename);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(connectTimeout);
        } catch (Exception e) { if(sb.length() > 0) sb.append(", "); sb.append("url.openConnection() ").append(e.toString()); }
        if(connection != null) try {
            connection.connect();
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if(sb.length() > 0) sb.append(", ");
                sb.append("HTTP response=").append(connection.getResponseCode()).append(" ").append(connection.getResponseMessage());
                connection.disconnect(); connection = null;
            }
        } catch (Exception e) { if(sb.length() > 0) sb.append(", "); sb.append("connection.connect() ").append(e.toString()); connection = null; }
        return connection;
    }

    @Override
    protected String doInBackground(String... strings) {
        InputStream input = null;
        OutputStream output = null;
        File file = null, tempFile = null;
        HttpURLConnection connection = null;
        boolean success = false;
        filename = strings[0];
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] doInBackground() start", instanceNo));
        publishProgress(0, 0);
        // Primary host gets a 2333 ms connect timeout, the fallback host 1000 ms, and the fallback
        // is tried only when the first call returned null.
        connection = getDownloadConnection(CoreApplication.instance().getPreferenceString("download_host", "downloads.example"), 2333);
        if(connection == null)
            connection = getDownloadConnection(CoreApplication.instance().getPreferenceString("download_host_fallback", "192.168.0.2"), 1000);
        // connection exists
        if(connection != null) {
            // Clears errors left by a failed primary attempt, so they do not end up in the result
            // once the fallback succeeds.
            sb.setLength(0);
            int fileLength = connection.getContentLength();
            // An unknown length (-1) becomes 0: the space check then only needs the base reserve,
            // the loop publishes no progress, and the final update is (0, 0).
            if(fileLength < 0) fileLength = 0;
            // Bytes to megabytes, e.g. 52428800 bytes gives 50.0.
            float fileSizeMb = (float)fileLength / 1048576;
            // When space is short the connection is closed and success is set true, so lack of
            // space is reported as no error.
            if(hasExternalStorageFreeSpace(fileSizeMb)) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] downloading; length=%.1fMB url=%s", instanceNo, fileSizeMb, urlFilename));
                // The reservation is removed after the finally block whether the download
                // succeeded, failed or was cancelled.
                reserveDownloadSize(fileSizeMb);
                // download the file
                long progressTime = System.currentTimeMillis(), progressTimeNew;
                float progressValue = 0, progressValueNew = 0;
                try {
                	input = connection.getInputStream();
                    File extStorage = Environment.getExternalStorageDirectory();
                    localFilePath = new File(extStorage.getAbsolutePath()+"/neonproject")+"/"+filename;
                    file = new File(localFilePath);
                    // Writing to the ".tmp" name keeps a partial download from ever appearing
                    // under the final file name.
                    tempFile = new File(localFilePath+".tmp");
                    // Creates the folder, including any subfolders contained in filename.
                    tempFile.getParentFile().mkdirs();
                    output = new FileOutputStream(tempFile);
                    publishProgress(0, fileLength);
                    byte data[] = new byte[4096];
                    int total = 0, count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                        	success = false;
                        	break;
                        }
                        total += count;
                        if(fileLength > 0) progressValueNew = (float)total / (float)fileLength;
                        // Throttled to updates more than 100 ms apart that also add more than
                        // 0.1%, e.g. about every 10486 bytes for a 10 MB file.
                        if (fileLength > 0 && (progressTimeNew = System.currentTimeMillis()) - progressTime > 100 && (progressValueNew - progressValue) > 0.001) {
                            progressTime = progressTimeNew;
                            progressValue = progressValueNew;
                            // publishing the progress.... total je v bytech, fileLength je velikost souboru v bytech
                            publishProgress(total, fileLength);
                        }
                        output.write(data, 0, count);
                    }
                    // count is -1 only when the stream ended; a cancel break leaves it positive,
                    // so success stays false.
                    success = count == -1; // konec dat, ne zrušení
                } catch (Exception e) { if(sb.length() > 0) sb.append(", "); sb.append("download loop ").append(e.toString()); }
                finally { try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    // rename temp file
                    if (success) {
                        // On success the temp file is renamed and the bar set to full; otherwise
                        // the partial temp file is deleted.
                        if (tempFile != null && tempFile.exists())
                            tempFile.renameTo(file);
                        // set progress bar to full
                        publishProgress(fileLength, fileLength);
                    }
                    else if (tempFile != null && tempFile.exists())
                        tempFile.delete();
                } catch (Exception e) { if(sb.length() > 0) sb.append(", "); sb.append("download loop finally ").append(e.toString()); } }
                if(connection != null)
                    connection.disconnect();
                unreserveDownloadSize(fileSizeMb);
            }
            else { connection.disconnect(); success = true; } // nedostatek místa neukládáme jako chybu downloadu
        }
        else success = true;
        // The "cancelled" label is shown only for unsuccessful runs, because success is checked
        // first.
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] doInBackground() end [%s] file=%s", instanceNo, success ? "success" : isCancelled() ? "cancelled" : "failed", filename));
        if(sb.length() > 0)
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] errors: %s", instanceNo, sb.toString()), true);
        // Null means no error even when sb holds messages: if both hosts fail or space is short,
        // success is true and the errors are only logged above.
        return success ? null : sb.toString();
    }

    @Override
    protected void onPostExecute(String error) {
        // Released first, pairing the acquire in onPreExecute; a cancelled task releases it in
        // onCancelled instead.
        wakeLock.release();
        if(error != null)
            CoreApplication.logMsg("Download error: "+error);
        else if(localFilePath != null && new File(localFilePath).exists())
            CoreApplication.logMsg("File downloaded: "+filename);
        CoreApplication.runOnUiThread(postExecuteCallback);
    }

    @SuppressWarnings("deprecation")
	public static float getExternalStorageFreeSpace() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long freeSpace;
        // API 18 and up uses the long getters; older devices cast both int values to long before
        // multiplying so large volumes do not overflow.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            freeSpace = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        else
            freeSpace = (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
        return (float)freeSpace / 1048576.0f;
    }

    private boolean hasExternalStorageFreeSpace(float fileSizeMb) {
        float freeSpaceBefore = getExternalStorageFreeSpace();
        // Example: reserve 100 MB and a 50 MB file need more than 150 MB free, so 149 MB free
        // skips the download; with a 200 MB download in progress the same file would need more
        // than 350 MB.
        return (reserveFreeSpaceAfterDownload + fileSizeMb < freeSpaceBefore);
    }

    private void reserveDownloadSize(float sizeMb) {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] reserve; %.1fMB + %.1fMB = %.1fMB", instanceNo, reserveFreeSpaceAfterDownload, sizeMb, reserveFreeSpaceAfterDownload + sizeMb));
        reserveFreeSpaceAfterDownload += sizeMb;
    }

    private void unreserveDownloadSize(float sizeMb) {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] unreserve; %.1fMB - %.1fMB = %.1fMB", instanceNo, reserveFreeSpaceAfterDownload, sizeMb, reserveFreeSpaceAfterDownload - sizeMb));
        reserveFreeSpaceAfterDownload -= sizeMb;
    }
}
