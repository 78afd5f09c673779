/*
 * Holds one study drill: the task items, the current position, and results that are sent to the
 * server in the background. loadTasks starts a ResourceLoader whose result reaches
 * StudyRequest.handleResult, which builds StudyItems and passes a new session to the
 * StudyCallback. Each session registers itself in sMap under an increasing instanceId, so findById
 * can return it while it is alive. Each session also starts mCommitThread, which posts the results
 * that recordResult queues in pendingResults until stopped is set. Callers point position at an
 * item with setPosition, which notifies listeners, before recording a result for it or opening its
 * detail page.
 */
package app.study;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.update.HttpClient;
import almetra.MyEnglish.App;

public final class StudySession {

    public interface ProgressListener {

        public void onPosition(int position);

    }

    public interface StudyCallback {

        public void onReady(StudySession session);

        public void onFailure();
    }

    /**
     * Must be called on the main thread, because the progress dialog is shown here and the
     * ResourceThread's handler is created here, so the result and any error come back on this
     * thread.
     */
    public static final void loadTasks(final Context context,
            final String studyId, final String type, final int id,
            final String sortBy, final StudyCallback callback) {
        final StudyRequest request = new StudyRequest(context, studyId, type, id, sortBy, callback);
        final ResourceLoader loader = new ResourceLoader(request.context, App.baseUrl
                + "/api/get_study_tasks.php?study=" + request.studyId + "&type="
                + request.type + "&id=" + request.id, request);
        // A range of 0 of 1 shows empty progress until the first message supplies the real task
        // count.
        loader.dialog.setProgress(0);
        loader.dialog.setMax(1);
        loader.dialog.show();
        loader.fetcher = loader.new ResourceThread();
        loader.fetcher.start();
    }

    public static final String TAG = StudySession.class.getSimpleName();

    /**
     * fraction is the play speed from the loader. A null sortBy keeps the order received, which
     * ResourceThread has already shuffled.
     */
    public StudySession(final String studyId, final String type,
            final List<StudyItem> items, final String sortBy,
            final float fraction) {
        this.studyId = studyId;
        this.type = type;
        // Ids start at 1 and grow by one with each session created in the process.
        instanceId = ++mCount;
        sMap.put(instanceId, new WeakReference<StudySession>(this));
        this.items = items;
        this.fraction = fraction;
        if (sortBy != null) {
            // "word" sorts by name ignoring case, "id" sorts numerically, and "random" uses this
            // session's seeded comparator.
            Collections.sort(this.items, mComparators.get(sortBy));
        }
        // Started last so the thread sees fully assigned fields. It runs for the life of the
        // session.
        mCommitThread.start();
    }

    public float getFraction() {
        return fraction;
    }

    public final StudyItem getItem(final int index) {
        return items.get(index);
    }

    /**
     * Listeners are called by setPosition in the order they were added.
     */
    public final void addListener(final ProgressListener observer) {
        listeners.add(observer);
    }

    /**
     * Carries the request parameters from loadTasks through ResourceLoader and back, and acts as
     * that loader's listener for results and errors.
     */
    public static final class StudyRequest {

        public StudyRequest(final Context context, final String studyId,
                final String type, final int id, final String sortBy, final StudyCallback callback) {
            this.context = context;
            this.studyId = studyId;
            this.type = type;
            this.id = id;
            this.sortBy = sortBy;
            this.callback = callback;
        }

        public final Context context;
        public final String studyId;
        public final String type;
        public final int id;
        public final String sortBy;
        public final StudyCallback callback;

        /**
         * Dismissing this alert reports onFailure. AlertDialog.Builder.setOnDismissListener exists
         * only from API level 17, so on older platforms the catch lets the alert show anyway, but
         * then without calling onFailure.
         */
        public final void showError() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("ERROR");
            try {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(final DialogInterface dialog) {
                        callback.onFailure();
                    }
                });
            } catch (final Throwable e) {

            }
            builder.show();
        }

        /**
         * Items are built in the array's order, and StudySession then applies sortBy. For example,
         * a missing play_speed arrives here as fraction 1.0f.
         */
        public final void handleResult(final JSONArray objects,
                final float fraction) {
            try {
                final int length = objects.length();
                final List<StudyItem> items = new ArrayList<StudySession.StudyItem>(
                        length);
                for (int i = 0; i < length; ++i) {
                    items.add(new StudyItem(objects.getJSONObject(i)));
                }
                callback.onReady(new StudySession(studyId, type, items, sortBy,
                        fraction));
            } catch (final Exception e) {
                // Any JSON error, such as a task without "id" or "memo", fails the load as a
                // download error does.
                e.printStackTrace();
                showError();
            }
        }

    }

    // Shuffles items by hashing their names with a random factor.
    public static class RandomComparator implements Comparator<StudyItem> {

        /**
         * A value from 0 up to Integer.MAX_VALUE - 1, held as a long.
         */
        public final long seed = (int) (Math.random() * Integer.MAX_VALUE);

        @Override
        public int compare(final StudyItem a, final StudyItem b) {
            // Each name hash times the seed is masked to its low 30 bits, so both keys lie between
            // 0 and 2^30 - 1 and their difference cannot overflow an int. Items with equal names
            // compare equal, and a new seed gives a different order.
            return (int) (0x3fffffff & (a.name.hashCode() * seed))
                    - (int) (0x3fffffff & (b.name.hashCode() * seed));
        }

    }

    public static final Comparator<StudyItem> byIdComparator = new Comparator<StudySession.StudyItem>() {
        @Override
        public final int compare(final StudyItem a, final StudyItem b) {
            return Integer.compare(a.id, b.id);
        }
    };

    public static final Comparator<StudyItem> byWordComparator = new Comparator<StudySession.StudyItem>() {
        @Override
        public final int compare(final StudyItem a, final StudyItem b) {
            return a.name.compareToIgnoreCase(b.name);
        }
    };

    /**
     * An instance field, so each session gets its own RandomComparator with a fresh seed.
     */
    public final Map<String, Comparator<StudyItem>> mComparators = new HashMap<String, Comparator<StudyItem>>() {
        {
            put("id", byIdComparator);
            put("word", byWordComparator);
            put("random", new RandomComparator());
        }
    };

    /**
     * A span of a cached audio file, with both bounds in milliseconds.
     */
    public static final class AudioClip {

        public AudioClip(final String path, final int begin, final int end) {
            this.path = path;
            this.beginMs = begin;
            this.endMs = end;
        }

        public final String path;
        public final int beginMs;
        public final int endMs;

    }

    public static final class StudyItem {

        /**
         * id and memo are required and throw when missing. optString yields "" for an absent name
         * or phontic, and the JSON fields are null when absent.
         */
        public StudyItem(final JSONObject task) throws JSONException {
            this.id = task.getInt("id");
            this.name = task.optString("name");
            this.phonetic = task.optString("phontic");
            this.memo = task.getString("memo");
            this.image = task.optJSONObject("image");
            this.voices = task.optJSONArray("voices");
            this.voice = task.optJSONObject("voice");
            this.memoVoice = task.optJSONObject("memo_voice");
        }

        public final int id;
        public final String name;
        public final String phonetic;
        public final String memo;
        public final JSONObject image;
        public final JSONArray voices;
        public final JSONObject voice;
        public final JSONObject memoVoice;

        /**
         * Returns null when data is null, lacks file_name, or resolves outside the cache
         * directory. Bounds given in seconds become milliseconds: begin 1.25 becomes 1250, and a
         * missing bound becomes 0. Whether the file exists is not checked.
         */
        public final AudioClip buildClip(final Context context,
                final JSONObject data) {
            if (data == null) {
                return null;
            }
            try {
                final String path = context.getCacheDir().getAbsolutePath()
                        + "/" + data.getString("file_name");
                if (!isInDirectory(context.getCacheDir(), new File(path))) {
                    return null;
                }
                final int begin = (int) (data.optDouble("begin", 0.0) * 1000);
                final int end = (int) (data.optDouble("end", 0.0) * 1000);
                return new AudioClip(path, begin, end);
            } catch (final JSONException e) {
                return null;
            }
        }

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

        /**
         * Builds the clip from the image entry and returns its cache path, or null when there is
         * none.
         */
        public final String getAudioPath(final Context context) {
            final AudioClip clip = buildClip(context, image);
            return clip != null ? clip.path : null;
        }

        /**
         * Takes a random entry of voices when it is non-empty, otherwise voice. An entry that is
         * not an object gives null data and therefore a null clip.
         */
        public final AudioClip pickVoice(final Context context) {
            final JSONObject data;
            if (voices != null && voices.length() > 0) {
                data = voices.optJSONObject((int) (Math.random() * voices
                        .length()));
            } else {
                data = voice;
            }
            return buildClip(context, data);
        }

    }

    /**
     * Index into items that recordResult and showDetail use; it must lie between 0 and getCount()
     * - 1.
     */
    public int position = 0;

    /**
     * Guarded by its own monitor. recordResult adds to it and mCommitThread drains it.
     */
    public final List<JSONObject> pendingResults = new ArrayList<JSONObject>();

    /**
     * Queues a record such as {"id":42,"result":true} for the item at position and returns at
     * once, because the post happens later on mCommitThread.
     */
    public final void recordResult(final boolean result) {
        try {
            final JSONObject postData = new JSONObject();
            postData.put("id", getItem(position).id);
            postData.put("result", result);
            Log.d(TAG, postData.toString());
            synchronized (pendingResults) {
                pendingResults.add(postData);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners run synchronously on the caller's thread, before this method returns.
     */
    public final void setPosition(final int index) {
        position = index;
        for (final ProgressListener listener : listeners) {
            listener.onPosition(index);
        }
    }

    /**
     * Volatile so that mCommitThread sees the value set from finalize.
     */
    public volatile boolean stopped = false;

    /**
     * Each pass moves every queued result into postArray under the lock, then posts outside it, so
     * recordResult is never blocked by network I/O. When idle, the thread sleeps 500 ms between
     * checks.
     */
    public final Thread mCommitThread = new Thread() {
        @Override
        public final void run() {
            Log.d(TAG, "==> mCommitThread.run");
            try {
                JSONArray postArray = new JSONArray();
                while (true) {
                    try {
                        synchronized (pendingResults) {
                            for (final JSONObject result : pendingResults) {
                                postArray.put(result);
                            }
                            pendingResults.clear();
                        }
                        if (postArray.length() == 0) {
                            // The loop ends only when stopped is set and nothing remains to send.
                            if (stopped) {
                                break;
                            }
                            Thread.sleep(500);
                            continue;
                        }
                        Log.d(TAG,
                                String.format("commit %d results",
                                        postArray.length()));
                        final String url = App.baseUrl
                                + "/api/commit_study_tasks.php?study="
                                + studyId + "&type=" + type;
                        final JSONObject response = new JSONObject(
                                new HttpClient().post(url, postArray.toString(),
                                        "text/json"));
                        final int status = response.getInt("status");
                        if (status != 0) {
                            throw new Exception(String.format("(%d) %s", status,
                                    response.getString("message")));
                        }
                        // postArray is reset only after status 0. After a failure it keeps its
                        // entries, so they are sent again on the next pass together with newly
                        // queued results.
                        postArray = new JSONArray();
                    } catch (final InterruptedException e) {

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                Log.d(TAG, "<== mCommitThread.run");
            }
        }
    };

    public final List<StudyItem> items;
    public final float fraction;
    public final String studyId;
    public final String type;
    public final Collection<ProgressListener> listeners = new ArrayList<ProgressListener>();

    @Override
    public void finalize() throws Throwable {
        // The commit thread holds the session until the drill that drops it sets stopped. Lets the
        // commit loop end once its remaining results are sent, and drops this session's entry
        // from sMap.
        stopped = true;
        sMap.remove(instanceId);
        super.finalize();
    }

    public final int instanceId;

    public static int mCount = 0;

    /**
     * Holds weak references, so the registry never keeps a session alive. findById returns null
     * once an entry is removed or its session collected.
     */
    public static final SparseArray<WeakReference<StudySession>> sMap = new SparseArray<WeakReference<StudySession>>();

    public static final StudySession findById(final int id) {
        final WeakReference<StudySession> ref = sMap.get(id);
        return ref == null ? null : ref.get();
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Checks only the queue. Results already moved into postArray, whether being posted or
     * awaiting a retry, do not count.
     */
    public final boolean hasNoPending() {
        synchronized (pendingResults) {
            return pendingResults.isEmpty();
        }
    }

    public final int getCount() {
        return items.size();
    }

    /**
     * A "MyWords" session opens the word page, and every other type opens the sentence page, for
     * the id of the item at position.
     */
    public final void showDetail(final Context context) {
        final int resId = getItem(position).id;
        Log.d(TAG, "show detail #" + resId);
        App.openWebPage(context, App.baseUrl
                + (type.equals("MyWords") ? "/content/my_word.php?id="
                        : "/content/my_sentence.php?id=")
                + resId);
    }

}
