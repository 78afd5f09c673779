/*
 * Lists the recorded clips kept in RecordManager's static state. It lets the user show or hide the
 * recording window, open a clip, delete one or clear them all. The adapter reads
 * RecordManager.clips directly and is refreshed through a listener that is registered in onCreate
 * and removed in onDestroy. Tapping a row starts RecordItemActivity with the row position as its
 * "index" extra.
 */
package almetra.MyEnglish.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.recorder.RecordManager;
import app.recorder.RecordWindow;

import java.io.File;

import almetra.MyEnglish.R;

public final class RecordActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Row positions are indexes into RecordManager.clips, so getItemId just returns the position.
     */
    public final BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return RecordManager.clips.size();
        }

        @Override
        public Object getItem(int position) {
            return RecordManager.getClip(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new TextView and ignores convertView. The label is the file name
            // plus the duration to three decimals, e.g. "clip.wav [1.250]" for a duration of 1.25.
            RecordManager.Clip clip = RecordManager.getClip(position);

            TextView view = new TextView(RecordActivity.this);
            String text = String.format("%s [%.3f]", new File(clip.path).getName(), clip.duration);
            view.setText(text);
            view.setPadding(10, 10, 10, 10);
            return view;
        }
    };

    /**
     * RecordManager calls this whenever the clip list changes, including from the clear action
     * below, so the list redraws.
     */
    public final RecordManager.RecordListener dataChangeListener = new RecordManager.RecordListener() {
        @Override
        public void onChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    public ListView listView;
    public Switch recordSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecordManager.addListener(dataChangeListener);

        setContentView(R.layout.activity_record);
        this.listView = findViewById(R.id.record_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        this.recordSwitch = findViewById(R.id.record_switch);
        // Checked shows the RecordWindow and unchecked hides it.
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RecordWindow.setVisible(true);
                } else {
                    RecordWindow.setVisible(false);
                }
            }
        });
        // The switch starts out matching RecordManager.recording, and the window is also shown
        // explicitly when recording is already under way.
        if (RecordManager.recording) {
            recordSwitch.setChecked(true);
            RecordWindow.setVisible(true);
        } else {
            recordSwitch.setChecked(false);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Id 0 is the clear item added in onCreateOptionsMenu.
        if (item.getItemId() == 0) {
            // Clearing deletes every file in the record directory and empties the list. It then
            // resets the notification's number to 0 with an empty ticker, re-posts it under id 0,
            // and tells every registered listener, including this activity's adapter.
            for (File file : RecordManager.recordDir.listFiles()) {
                file.delete();
            }
            RecordManager.clips.clear();
            RecordManager.notificationBuilder.setNumber(RecordManager.clips.size());
            RecordManager.notificationBuilder.setTicker("");
            RecordManager.notificationManager.notify(0, RecordManager.notificationBuilder.build());

            for (RecordManager.RecordListener listener : RecordManager.listeners) {
                listener.onChanged();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        RecordManager.paused = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        RecordManager.paused = true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_clear_records);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with addListener in onCreate, so the static listener list stops
        // holding this finished activity.
        RecordManager.removeListener(dataChangeListener);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(RecordActivity.this, RecordItemActivity.class);
        // RecordItemActivity reads this extra in onNewIntent and uses 0 when it is absent.
        intent.putExtra("index", position);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new AlertDialog.Builder(RecordActivity.this).setMessage(R.string.msg_confirm_delete_record_item)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecordManager.removeClip(RecordManager.getClip(position));
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

        return true;
    }
}
