/*
 * Loads the user's study list for MainActivity and turns it into the activity's list rows.
 * StudyListFetcher requests get_study_list.php on its own thread and posts the books array to its
 * Handler, which runs on the thread that created the fetcher. There the rows are rebuilt,
 * observers are notified and a task notification is shown. Cancelling the progress dialog marks
 * the fetcher cancelled and finishes the activity, while a failed load opens LoginActivity.
 */
package app.study;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.update.HttpClient;
import almetra.MyEnglish.App;
import almetra.MyEnglish.LoginActivity;
import almetra.MyEnglish.MainActivity;
import almetra.MyEnglish.R;

public final class StudyLoader {

    public StudyLoader(final MainActivity activity) {
        this.activity = activity;

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_loading));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setOnCancelListener(cancelListener);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    public final MainActivity activity;

    public final ProgressDialog dialog;

    /**
     * Must be assigned before the dialog can be cancelled, because cancelListener dereferences it.
     */
    public StudyListFetcher fetcher = null;

    public final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(final DialogInterface dlg) {
            // The flag is set first so that a reply arriving later does not rebuild the rows of an
            // activity that is finishing.
            fetcher.cancelled = true;
            activity.finish();
        }

    };

    public final class StudyListFetcher extends Thread {

        @Override
        public final void run() {
            try {
                final JSONObject reply = new JSONObject(
                        new HttpClient().get(App.baseUrl + "/api/get_study_list.php"));
                if (reply.getInt("status") != 0) {
                    throw new Exception(reply.getString("message"));
                }

                // what 0 carries the books array in obj. Any exception, including a non-zero
                // status, sends what -1.
                handler.sendMessage(handler.obtainMessage(0, reply.getJSONArray("books")));
            } catch (final Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(-1);
            }
        }

        public boolean cancelled = false;

        /**
         * The handler binds to the Looper of the thread that constructs the fetcher, so the
         * activity's rows and the dialog are changed on that thread.
         */
        public final Handler handler = new Handler() {
            @Override
            public final void handleMessage(final Message msg) {
                if (cancelled) {
                    return;
                }

                switch (msg.what) {
                case 0:
                    dialog.dismiss();

                    final JSONArray books = (JSONArray) msg.obj;
                    // Clearing before rebuilding keeps a repeated load from duplicating rows.
                    activity.books = books;
                    activity.items.clear();
                    try {
                        // Makes two passes over the same books. The first adds a ListenItem for
                        // each Listen task and the second a SpeakItem for each Speak task, so
                        // every Listen row comes before the Express header. For example, two books
                        // that each have both kinds of task give: header, 2 Listen rows, header, 2
                        // Speak rows.
                        activity.items.add(activity.new HeaderItem("Listen Training"));
                        for (int i = 0; i < books.length(); ++i) {
                            final JSONObject book = books.getJSONObject(i);
                            final String type = book.getString("type");
                            // optInt gives 0 for a book without an id, while type, name, total,
                            // tasks and each task's type and count are required and throw when
                            // missing.
                            final int id = book.optInt("id");
                            final String name = book.getString("name");
                            final int total = book.getInt("total");
                            final JSONArray tasks = book.getJSONArray("tasks");
                            for (int j = 0; j < tasks.length(); ++j) {
                                final JSONObject task = tasks.getJSONObject(j);
                                if (task.getString("type").equals("Listen")) {
                                    activity.items.add(activity.new ListenItem(
                                            name, total, task.getInt("count"), type, id));
                                }
                            }
                        }

                        activity.items.add(activity.new HeaderItem("Express Training"));
                        for (int i = 0; i < books.length(); ++i) {
                            final JSONObject book = books.getJSONObject(i);
                            final String type = book.getString("type");
                            final int id = book.optInt("id");
                            final String name = book.getString("name");
                            final int total = book.getInt("total");
                            final JSONArray tasks = book.getJSONArray("tasks");
                            for (int j = 0; j < tasks.length(); ++j) {
                                final JSONObject task = tasks.getJSONObject(j);
                                if (task.getString("type").equals("Speak")) {
                                    activity.items.add(activity.new SpeakItem(
                                            name, total, task.getInt("count"), type, id));
                                }
                            }
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        // A malformed book stops the rebuild and finishes the activity, but the
                        // rows added so far stay and the observers below are still notified.
                        activity.finish();
                    }
                    // Adapters watching items learn of the new rows only through these observers.
                    for (final DataSetObserver observer : activity.observers) {
                        observer.onChanged();
                    }
                    App.showTaskNotification(activity, activity.books, true);
                    break;
                case 1:
                    dialog.setMax(msg.arg2);
                    dialog.setProgress(msg.arg1);
                    break;
                default:
                    dialog.dismiss();
                    // Every failure is treated as a need to log in again.
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                }
            }
        };

    }

}
