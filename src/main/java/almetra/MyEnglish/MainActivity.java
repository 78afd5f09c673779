/*
 * Shows the home screen as a list of header rows and lesson rows through a hand-written
 * ListAdapter over the items list; tapping a lesson row loads a listen or speak study session and
 * opens the matching screen when it holds tasks. Each resume registers this activity with the
 * shared AppUpdater and starts its check at most once. When the stored user id differs from the
 * one last seen, it also retitles the screen, loads server settings on a background thread to
 * decide whether a recording menu entry appears, and starts a study list fetch. Pausing requests
 * the background service, and gamepad keys are remapped so they move through the list.
 */
package almetra.MyEnglish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.study.SettingsLoader;
import app.study.StudyLoader;
import app.study.StudySession;
import app.update.AppUpdater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import almetra.MyEnglish.record.RecordActivity;

public final class MainActivity extends Activity {
    /**
     * Holds the observers that the ListView registers through the adapter; the adapter has no
     * notify method of its own, so a change to items reaches the list only through these
     * observers.
     */
    public Set<DataSetObserver> observers = new HashSet<DataSetObserver>();
    /**
     * Starts below the -1 default read in onResume, so the first resume always differs from it and
     * loads the list, even with no user stored.
     */
    public int currentUserId = Integer.MIN_VALUE;
    public boolean myEnglishEnabled = false;

    public JSONArray books = null;
    public final List<ListRow> items = new ArrayList<ListRow>();
    /**
     * A minimal adapter over items: positions are used as ids, ids are not stable, and each row's
     * own getViewType and getView decide its layout.
     */
    public final ListAdapter adapter = new ListAdapter() {
        @Override
        public final boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        @SuppressLint("ViewHolder")
        public final View getView(int position, View view, ViewGroup parent) {
            return items.get(position).getView(view, parent);
        }

        @Override
        public final Object getItem(int position) {
            return MainActivity.this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return MainActivity.this.items.size();
        }

        @Override
        public final boolean isEnabled(int position) {
            return true;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }

        @Override
        public final int getItemViewType(int position) {
            return MainActivity.this.items.get(position).getViewType();
        }

        @Override
        public final void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final int getViewTypeCount() {
            // Type 0 is a header row and type 1 a lesson row; every ListRow type must stay below
            // this count, because ListView recycles views per type.
            return 2;
        }
    };

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Resetting to -1 makes the next onResume see a different id whenever a real one is
            // stored (e.g. a stored 42 is not -1), so coming back from a study screen reloads the
            // list; with no stored user (-1) the reload is skipped.
            currentUserId = -1;
            MainActivity.this.items.get(position).open();
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView lessonListView = this.findViewById(R.id.lst_lessons);
        lessonListView.setOnItemClickListener(this.itemClickListener);
        lessonListView.setAdapter(this.adapter);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Item ids reuse the string resource ids so onOptionsItemSelected can tell them apart;
        // order values 0, 1 and 9999 keep Settings last, and the record entry, at 100, sits before
        // it.
        menu.add(0, R.string.menu_all_content, 0, R.string.menu_all_content);
        menu.add(0, R.string.menu_view_log, 1, R.string.menu_view_log);
        menu.add(0, R.string.menu_settings, 9999, R.string.menu_settings);
        // myEnglishEnabled is set once the settings arrive, and the invalidateOptionsMenu call
        // there makes this method run again with the new value.
        if (myEnglishEnabled) {
            menu.add(1, R.string.menu_record, 100, R.string.menu_record);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_all_content) {
            App.openWebPage(this, App.baseUrl + "/content/");
        } else if (item.getItemId() == R.string.menu_view_log) {
            App.openWebPage(this, App.baseUrl + "/log/");
        } else if (item.getItemId() == R.string.menu_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            this.startActivity(i);
        } else if (item.getItemId() == R.string.menu_record) {
            Intent i = new Intent(this, RecordActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The updater is kept as one static instance, and its updating flag lets the check thread
        // start only once, however often resume runs; the activity reference is refreshed every
        // time.
        AppUpdater.activity = this;
        if (AppUpdater.instance == null) {
            AppUpdater.instance = new AppUpdater();
        }
        // Start the update check once
        AppUpdater updater = AppUpdater.instance;
        if (!updater.updating) {
            updater.updating = true;
            new Thread(updater.checkTask).start();
        }

        // A value of -1 means no user id is stored.
        int uid = App.prefs.getInt("user_id", -1);
        if (uid != this.currentUserId) {
            this.currentUserId = uid;
            // set login user name to title
            this.setTitle(String.format(this.getString(R.string.fmt_title), App.prefs.getString("user_name", "")));

            // Get settings; the menu follows them once they are loaded
            final JSONObject[] setting = new JSONObject[]{null};
            SettingsLoader loader = new SettingsLoader(setting) {
                @Override
                public void run() {
                    super.run();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optBoolean yields false when the key is absent, so the record menu
                            // stays hidden unless the server turns it on.
                            MainActivity.this.myEnglishEnabled = setting[0].optBoolean("enable_my_sentences");
                            invalidateOptionsMenu();
                        }
                    });
                }
            };
            loader.start();

            // Load learn tasks
            StudyLoader studyLoader = new StudyLoader(this);
            // The loader's dialog is shown at 0 of 1 before its fetcher thread starts; the fetcher
            // is an inner class of the loader and so is created through studyLoader.new.
            studyLoader.dialog.setProgress(0);
            studyLoader.dialog.setMax(1);
            studyLoader.dialog.show();
            studyLoader.fetcher = studyLoader.new StudyListFetcher();
            studyLoader.fetcher.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so leaving this screen by any route requests the background
        // service.
        App.startMainService(this.getApplicationContext());
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent e) {
        int source = e.getSource();
        // Only key events from a joystick or gamepad are remapped; each mask is compared with the
        // whole source constant, so a source that shares only some of its bits does not match.
        if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            KeyEvent event;
            switch (keyCode) {
                // B closes the screen, X acts as a D-pad center press, and left and right become
                // up and down so they step through the vertical list; every other gamepad key is
                // consumed and does nothing.
                case KeyEvent.KEYCODE_BUTTON_B:
                    finish();
                    return true;
                case KeyEvent.KEYCODE_BUTTON_X:
                    return super.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, e);
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    event = new KeyEvent(e.getAction(), KeyEvent.KEYCODE_DPAD_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    event = new KeyEvent(e.getAction(), KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                default:
                    return true;
            }
            // The new event goes back through dispatchKeyEvent, so the focused list handles it
            // like a real D-pad press.
            this.dispatchKeyEvent(event);
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    /**
     * Both callbacks open their study screen only when the session has at least one task; an empty
     * session or a failed load shows a toast instead.
     */
    public final StudySession.StudyCallback listenCallback = new StudySession.StudyCallback() {
        @Override
        public final void onFailure() {
            Toast.makeText(MainActivity.this, R.string.msg_load_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onReady(StudySession studySession) {
            if (studySession.getCount() > 0) {
                ListenActivity.start(MainActivity.this, studySession);
            } else {
                Toast.makeText(MainActivity.this, R.string.msg_no_word_to_learn, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public final StudySession.StudyCallback speakCallback = new StudySession.StudyCallback() {
        @Override
        public final void onFailure() {
            Toast.makeText(MainActivity.this, R.string.msg_load_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onReady(StudySession studySession) {
            if (studySession.getCount() > 0) {
                SpeakActivity.start(MainActivity.this, studySession);
            } else {
                Toast.makeText(MainActivity.this, R.string.msg_no_word_to_learn, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * A row's view type must be 0 or 1 to fit getViewTypeCount, and open runs when the row is
     * tapped.
     */
    public interface ListRow {
        int getViewType();

        void open();

        View getView(View view, ViewGroup parent);
    }

    /**
     * The row title shows the count, e.g. "Verbs (12)"; a badgeCount of 0 hides the badge, and any
     * other value shows it as text.
     */
    public abstract class LessonItem implements ListRow {
        public final String title;
        public final int count;
        public final int badgeCount;
        public final String bookType;
        public final int bookId;

        public LessonItem(String title, int count, int badgeCount, String bookType, int bookId) {
            this.title = title;
            this.count = count;
            this.badgeCount = badgeCount;
            this.bookType = bookType;
            this.bookId = bookId;
        }

        @Override
        public final int getViewType() {
            return 1;
        }

        @Override
        public final View getView(View view, ViewGroup parent) {
            // A recycled view is reused when one is given; ListView passes only views of the same
            // type, so it is a book row layout.
            if (view == null) {
                view = View.inflate(MainActivity.this, R.layout.view_item_book, null);
            }
            ((TextView) view.findViewById(R.id.txt_title)).setText(String.format("%s (%d)", this.title, this.count));
            TextView badge = view.findViewById(R.id.txt_badge_number);
            if (this.badgeCount == 0) {
                badge.setVisibility(View.GONE);
            } else {
                badge.setText(Integer.toString(this.badgeCount));
                badge.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    public final class ListenItem extends LessonItem {
        public ListenItem(String title, int count, int badgeCount, String bookType, int bookId) {
            super(title, count, badgeCount, bookType, bookId);
        }

        @Override
        public final void open() {
            // Asks for this book's listen tasks in random order; the result goes to
            // listenCallback.
            StudySession.loadTasks(MainActivity.this, "listen", this.bookType, this.bookId, "random", listenCallback);
        }
    }

    public final class SpeakItem extends LessonItem {
        public SpeakItem(String title, int count, int badgeCount, String bookType, int bookId) {
            super(title, count, badgeCount, bookType, bookId);
        }

        @Override
        public final void open() {
            // The same as a listen row, but asks for speak tasks and reports to speakCallback.
            StudySession.loadTasks(MainActivity.this, "speak", this.bookType, this.bookId, "random", speakCallback);
        }
    }

    public final class HeaderItem implements ListRow {
        public final String text;

        public HeaderItem(String text) {
            this.text = text;
        }

        @Override
        public final int getViewType() {
            return 0;
        }

        /**
         * Tapping a header does nothing here, though the click listener has still reset
         * currentUserId.
         */
        @Override
        public final void open() {
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            if (view == null) {
                view = new TextView(MainActivity.this);
            }
            // Colors are set on every bind because a recycled header comes back with whatever it
            // last held.
            view.setBackgroundColor(Color.GRAY);
            ((TextView) view).setTextColor(Color.WHITE);
            ((TextView) view).setText(this.text);
            return view;
        }
    }
}
