/*
 * Drives an in-app update. checkTask fetches version info from the server and posts an update
 * dialog when the server's versionCode exceeds 402, the same value the constructor requires of the
 * bundled version-info.json asset. Accepting the dialog opens a progress dialog and starts
 * downloadTask on a new thread, which streams the APK into a cache file and posts progressTask,
 * downloadFailedTask or installTask back through handler. downloadThread is the shared ownership
 * token: a thread keeps writing only while it is still the value stored there, and cancelListener
 * clears it to stop the download. The static activity must be set before construction and backs
 * every dialog and the install intent.
 */
package app.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import almetra.MyEnglish.App;

public final class AppUpdater {
    @SuppressLint("StaticFieldLeak")
    public static AppUpdater instance;
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs AppUpdater, and
     * every dialog step runs there.
     */
    public final Handler handler = new Handler();
    /**
     * Cleared when a check finds nothing, when a dialog is cancelled, or when the installer is
     * launched.
     */
    public boolean updating = false;
    public String versionName;
    public String description;
    public String downloadUrl;
    /**
     * volatile so the download thread sees the null or replacement thread written by the handler
     * thread; downloadTask compares it with itself to know whether it still owns apkPath.
     */
    public volatile Thread downloadThread;
    public String apkPath;
    public AlertDialog progressDialog;
    /**
     * Written by the download thread and read by progressTask on the handler thread.
     */
    public int downloadedBytes;

    /**
     * Checks that the bundled asset describes this build: a missing or malformed asset ends the
     * process, and a mismatched code or name throws from the constructor.
     */
    public AppUpdater() {
        try (InputStream stream = activity.getAssets().open("version-info.json")) {
            // assume the asset file is *NOT* too big
            byte[] buf = new byte[stream.available()];
            for (int offset = 0; offset < buf.length; offset += stream.read(buf, offset, buf.length - offset)) {
            }
            JSONObject info = new JSONObject(new String(buf, StandardCharsets.UTF_8));
            if (info.getInt("versionCode") != 402)
                throw new RuntimeException("invalid versionCode in 'version-info.json'");
            if (!info.getString("versionName").equals("4.2_402"))
                throw new RuntimeException("invalid versionName in 'version-info.json'");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            System.exit(-1);
            throw new RuntimeException(e);
        }
    }

    public static final String TAG = AppUpdater.class.getSimpleName();

    public final Runnable checkTask = new Runnable() {
        @Override
        public final void run() {
            Log.i(TAG, "Checking update...");
            // Does blocking network I/O, so this task belongs on a background thread; only the
            // dialog is posted to handler.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new URL(App.baseUrl + "/api/check_update.php").openStream()))) {
                JSONObject result;
                {
                    StringBuilder sb = new StringBuilder();
                    // readLine drops the line breaks, which leaves the JSON text still parseable.
                    for (String line; (line = reader.readLine()) != null; ) {
                        sb.append(line);
                    }
                    result = new JSONObject(sb.toString());
                }
                JSONObject info = result.getJSONObject("version_info");
                versionName = info.getString("versionName");
                int versionCode = info.getInt("versionCode");
                // Only a strictly greater code counts as new; an equal or lower code is logged and
                // falls through to clear updating.
                if (versionCode > 402) {
                    description = info.getString("description");
                    downloadUrl = result.getString("url");
                    // A relative link is resolved against baseUrl: "../files/a.apk" keeps
                    // "/files/a.apk", which is appended to baseUrl.
                    if (downloadUrl.startsWith("../"))
                        downloadUrl = App.baseUrl + downloadUrl.substring(2);
                    Log.i(TAG, "New version " + versionName + " found.");
                    handler.post(showUpdateDialogTask);
                    // Returning here leaves updating set while the dialog is shown; cancelling
                    // that dialog clears it through cancelListener.
                    return;
                }
                Log.i(TAG, "Current is the most recent version " + versionName + ".");
            } catch (Exception e) {
                Log.w(TAG, "Checking update failed!");
            }
            updating = false;
        }
    };

    public final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Also attached to the progress and retry dialogs, so cancelling any of them resets
            // the whole flow.
            progressDialog = null;
            updating = false;
            Thread thread = downloadThread;
            if (thread != null) {
                // stop downloading thread: it leaves after the read it waits on, so the screen
                // doesn't wait for a slow network
                downloadThread = null;
                // Drops the queued results of the abandoned thread, so a late progress update,
                // install or failure dialog does not appear.
                handler.removeCallbacks(progressTask);
                handler.removeCallbacks(installTask);
                handler.removeCallbacks(downloadFailedTask);
            }
        }
    };

    public final Runnable showUpdateDialogTask = new Runnable() {
        @Override
        public final void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Auto Update");
            builder.setMessage("New version " + versionName + " ready:\n\n" + description);
            // There is no negative button; declining means cancelling the dialog, which goes
            // through cancelListener.
            builder.setPositiveButton("Update Now", updateClickListener);
            builder.setOnCancelListener(cancelListener);
            builder.show();
        }
    };

    /**
     * Shared by "Update Now" and "Retry", so each retry writes the same apkPath from a fresh
     * thread.
     */
    public final DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Auto Update");
            builder.setMessage("Downloading...");
            builder.setOnCancelListener(cancelListener);
            progressDialog = builder.show();
            File externalCache = activity.getExternalCacheDir();
            // Falls back to the internal cache directory when external storage is absent.
            File apkDirectory = externalCache != null && externalCache.exists() ? externalCache : activity.getCacheDir();
            apkPath = apkDirectory.getAbsolutePath() + "/update.apk";
            // Assigning before start() makes the new thread the owner that the download loop
            // checks for.
            downloadThread = new Thread(downloadTask);
            downloadThread.start();
        }
    };

    public final Runnable downloadTask = new Runnable() {
        @Override
        @SuppressLint("SetWorldReadable")
        public final void run() {
            // Stays false on cancellation, so the file is neither made readable nor installed.
            boolean completed = false;
            try (FileOutputStream fileOutputStream = new FileOutputStream(apkPath);
                 InputStream inputStream = new URL(downloadUrl).openStream()) {
                // Reads 1 KB at a time, and each chunk posts a progress update.
                byte[] buffer = new byte[1024];
                downloadedBytes = 0;
                while (downloadThread == Thread.currentThread()) {
                    int bytes = inputStream.read(buffer);
                    // cancelled meanwhile: a newer download may own the file now
                    if (downloadThread != Thread.currentThread())
                        break;
                    if (bytes < 0) {
                        completed = true;
                        break;
                    }
                    fileOutputStream.write(buffer, 0, bytes);
                    downloadedBytes += bytes;
                    // progressTask reads the shared counter only when it runs, so several posts
                    // may all show the same latest value.
                    handler.post(progressTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A thread that was cancelled or replaced fails without showing anything.
                if (downloadThread == Thread.currentThread())
                    handler.post(downloadFailedTask);
                return;
            }
            // download cancelled
            if (!completed)
                return;
            // download completed
            new File(apkPath).setReadable(true, false);
            // The file is made world-readable first so the package installer, a separate app, can
            // open it in the cache directory.
            handler.post(installTask);
        }
    };

    public final Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (progressDialog != null) {
                String sizeStr;
                // For example, 51200 bytes gives "50.0K", 204800 gives "200K" and 1572864 gives
                // "1.5M"; from 100 KB to 1 MB the decimal is dropped.
                if (downloadedBytes < 1024) {
                    sizeStr = downloadedBytes + "B";
                } else if (downloadedBytes < 102400) {
                    sizeStr = String.format(Locale.ENGLISH, "%.1f", (double) downloadedBytes / 1024) + "K";
                } else if (downloadedBytes < 1048576) {
                    sizeStr = String.format(Locale.ENGLISH, "%d", downloadedBytes / 1024) + "K";
                } else {
                    sizeStr = String.format(Locale.ENGLISH, "%.1f", (double) downloadedBytes / 1024 / 1024) + "M";
                }
                progressDialog.setMessage("Downloading " + versionName + "..." + sizeStr);
            }
        }
    };

    public final Runnable downloadFailedTask = new Runnable() {
        @Override
        public final void run() {
            // Relies on progressDialog still being set; cancelListener removes this callback when
            // it nulls the dialog.
            progressDialog.dismiss();
            progressDialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Auto Update");
            builder.setMessage("Download " + versionName + " failed! Retry it?");
            builder.setPositiveButton("Retry", updateClickListener);
            builder.setOnCancelListener(cancelListener);
            builder.show();
        }
    };

    public final Runnable installTask = new Runnable() {
        @Override
        public final void run() {
            // Posted only by a download that finished while it was still the owner, and cancelling
            // removes it from the queue.
            progressDialog.dismiss();
            progressDialog = null;
            updating = false;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
    };
}
