/*
 * Downloads a study task list and the media files its tasks refer to, then hands the tasks to a
 * StudySession.StudyRequest. A ResourceThread fetches the JSON at url off the main thread and
 * calls downloadIfStale for each task's image, voices, voice and memo_voice entries. It then
 * shuffles the tasks and reports through its Handler, which runs on the thread that created the
 * ResourceThread and drives the progress dialog. The dialog's cancel listener and that handler
 * share the fetcher's cancelled flag, so fetcher must be assigned before the dialog can be
 * cancelled.
 */
package app.study;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.update.HttpClient;
import app.update.StreamUtils;
import almetra.MyEnglish.App;
import almetra.MyEnglish.R;

public final class ResourceLoader {

    public static final String TAG = ResourceLoader.class.getSimpleName();

    public ResourceLoader(final Context context, final String url,
            final StudySession.StudyRequest listener) {
        // Creates the cache directory up front so that downloadIfStale can write files straight
        // into it.
        new File(context.getCacheDir().getAbsolutePath()).mkdirs();

        this.context = context;
        this.url = url;
        this.listener = listener;

        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.msg_loading));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back cancels the dialog and runs cancelListener, while a touch outside the dialog does
        // nothing.
        dialog.setOnCancelListener(cancelListener);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Null entries are skipped, so optional media keys can be passed straight through. A cached
     * file's lastModified serves as its version stamp, and it is reused only when it equals the
     * rounded server timestamp stored after the last download. Every failure is thrown to
     * ResourceThread, which turns it into an error report.
     */
    public final void downloadIfStale(final JSONObject data)
            throws Exception {
        if (data == null) {
            return;
        }
        final String fileName = data.getString("file_name");
        final String path = context.getCacheDir().getAbsolutePath() + "/"
                + fileName;
        // server timestamp rounded down to an even second, in milliseconds
        final long timestamp = (data.getLong("timestamp") >> 1) * 2000;
        final File file = new File(path);
        // Rejects file names that resolve outside the cache directory, such as names containing
        // "..", before anything is read or written.
        if (!isInDirectory(context.getCacheDir(), file)) {
            throw new IOException("invalid file name: " + fileName);
        }
        if (file.exists()) {
            final long lastUpdate = file.lastModified();
            // For example, a server timestamp of 1001 becomes 500 * 2000 = 1000000 ms, the same
            // value setLastModified stored after the earlier download, so the file counts as
            // current.
            if (lastUpdate == timestamp) {
                return;
            }
            Log.d(TAG, String.format("cache=%d, server=%d, update %s",
                    lastUpdate, timestamp, fileName));
        } else {
            Log.d(TAG, String.format("create %s", fileName));
        }
        String uri = data.getString("url");
        // Relative urls are resolved against the app's API base, and urls that contain a scheme
        // are used as given.
        if (!uri.contains("://")) {
            uri = App.baseUrl + "/api/" + uri;
        }
        final HttpURLConnection conn = new HttpClient().sendRequest("GET", uri,
                null, null);
        final int response = conn.getResponseCode();
        conn.getResponseMessage();
        final Map<String, String> headers = new HashMap<String, String>();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        headers.put("Content-Type", "text/html; charset=utf-8");
        for (final Map.Entry<String, List<String>> header : conn.getHeaderFields()
                .entrySet()) {
            final String key = header.getKey();
            for (final String value : header.getValue()) {
                headers.put(key, value);
            }
        }
        // Error statuses make getInputStream throw, so the body is then read from the error
        // stream. Only a 200 reply is written to disk; any other fails the load.
        try (final InputStream in = conn.getInputStream()) {
            final byte[] chunk = StreamUtils.readAll(in);
            out.write(chunk, 0, chunk.length);
        } catch (final IOException e) {
            try (final InputStream in = conn.getErrorStream()) {
                final byte[] chunk = StreamUtils.readAll(in);
                out.write(chunk, 0, chunk.length);
            }
        }
        // setLastModified runs only after writeFile returns, so an interrupted or failed write
        // leaves no matching stamp and the file is fetched again next time.
        if (response == 200) {
            StreamUtils.writeFile(path, out.toByteArray());
            file.setLastModified(timestamp);
        } else {
            throw new IOException(response + " " + uri);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so that a sibling such as /cache2/x does not pass as lying inside /cache. Any IOException
     * counts as outside.
     */
    private static boolean isInDirectory(final File dir, final File file) {
        try {
            final String base = dir.getCanonicalPath();
            final String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base
                    : base + File.separator);
        } catch (final IOException e) {
            return false;
        }
    }

    public final Context context;

    public final ProgressDialog dialog;

    /**
     * Must be set before the dialog can be cancelled, because cancelListener dereferences it.
     */
    public ResourceThread fetcher = null;

    public final String url;

    public final StudySession.StudyRequest listener;

    public final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(final DialogInterface dlg) {
            // Cancelling marks the thread so late messages are dropped, then reports failure.
            fetcher.cancelled = true;
            // Called on the thread that delivers the dialog's cancel event, which is normally the
            // main thread.
            listener.callback.onFailure();
        }

    };

    /**
     * Fetches the task list, downloads its media, then sends what 1 (progress: arg1 done, arg2
     * total), what 0 (result: shuffled tasks in obj, play speed in arg2) or what -1 (failure).
     */
    public final class ResourceThread extends Thread {

        @Override
        public final void run() {
            try {
                final JSONObject reply = new JSONObject(
                        new HttpClient().get(url));
                final int status = reply.getInt("status");
                if (status != 0) {
                    throw new Exception(reply.getString("message"));
                }
                final JSONArray tasks = reply.getJSONArray("tasks");
                final int length = tasks.length();
                // Sends the first progress report at 0 of length, so the dialog's maximum matches
                // the task count before any download starts.
                handler.sendMessage(handler.obtainMessage(1, 0, length));
                final List<JSONObject> list = new ArrayList<JSONObject>();
                for (int i = 0; i < length; ++i) {
                    final JSONObject task = tasks.getJSONObject(i);
                    // image
                    downloadIfStale(task.optJSONObject("image"));
                    // voices
                    final JSONArray voices = task.optJSONArray("voices");
                    if (voices != null) {
                        for (int j = 0, n = voices.length(); j < n; ++j) {
                            downloadIfStale(voices.getJSONObject(j));
                        }
                    }
                    // voice
                    downloadIfStale(task.optJSONObject("voice"));
                    // memo_voice
                    downloadIfStale(task.optJSONObject("memo_voice"));
                    // Reports progress after each task's files are in place, for example 1/3, 2/3,
                    // 3/3 for three tasks.
                    handler.sendMessage(handler.obtainMessage(1, i + 1, length));
                    list.add(task);
                }
                final JSONArray ordered = new JSONArray();
                // Removes a random remaining task on each pass, which gives every order an equal
                // chance. Math.random() * size floors to an index from 0 to size - 1.
                while (!list.isEmpty()) {
                    ordered.put(list.remove((int) (Math.random() * list.size())));
                }
                final double playSpeed = reply.optDouble("play_speed", 1);
                // The play speed travels as an integer percentage in arg2. For example, play_speed
                // 0.85 becomes 85 and is turned back into 0.85f by handleMessage, and a missing
                // play_speed becomes 100.
                handler.sendMessage(
                        handler.obtainMessage(0, 0, (int) Math.round(playSpeed * 100), ordered));
            } catch (final Exception e) {
                e.printStackTrace();
                // Any failure here, whether network, a non-zero status, a missing key or a file
                // download, becomes what -1.
                handler.sendEmptyMessage(-1);
            }
        }

        public boolean cancelled = false;

        /**
         * The handler is created along with the ResourceThread, so it binds to the constructing
         * thread's Looper and handleMessage runs there instead of on the download thread. That is
         * what allows it to touch the dialog.
         */
        public final Handler handler = new Handler() {
            @Override
            public final void handleMessage(final Message msg) {
                // After cancellation every message is dropped, including the final result, so the
                // listener hears only the onFailure sent by the cancel listener.
                if (cancelled) {
                    return;
                }

                switch (msg.what) {
                case 0:
                    dialog.dismiss();
                    listener.handleResult(
                            (JSONArray) msg.obj,
                            msg.arg2 / 100f);
                    break;
                case 1:
                    dialog.setMax(msg.arg2);
                    dialog.setProgress(msg.arg1);
                    break;
                default:
                    dialog.dismiss();
                    listener.showError();
                }
            }
        };

    }

}
