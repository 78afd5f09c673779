/*
 * With the application created lazily, TestSupport.startWithClips prepares a record folder holding
 * a.wav and b.wav before the app starts. RecordManager lists those clips, and notification 0
 * carries their count. RecordActivity is then built, and its list, its switch for the floating
 * window, long-press delete and the Clear menu item are checked against the rows, the folder and
 * that count. rows lays the list out and returns its row texts sorted.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import almetra.MyEnglish.record.RecordActivity;
import app.recorder.RecordManager;
import app.recorder.RecordWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 13 and 14: clips in the record folder are listed at start; RecordActivity lists, shows, deletes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RecordActivityTest {
    @Test
    public void listsClipsTogglesWindowAndDeletes() throws Exception {
        File dir = TestSupport.startWithClips("/speech.wav", "a.wav", "b.wav");
        // An empty text file beside a.wav; it is not counted as a clip and must go when a.wav is
        // deleted.
        assertTrue(new File(dir, "a.wav.text").createNewFile());
        NotificationManager nm = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, RecordManager.clips.size());
        // The notification's number is the clip count.
        assertEquals(2, shadowOf(nm).getNotification(0).number);

        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.record_list);
        // Each row is the file name followed by a bracketed value; both clips show the same one.
        assertEquals("[a.wav [2.709], b.wav [2.709]]", rows(list));

        // the switch shows and hides the floating window
        Switch recordSwitch = activity.findViewById(R.id.record_switch);
        // The window manager's shadow lists the views added to it, which shows whether the
        // floating window is attached.
        ShadowWindowManagerImpl wm = Shadow.extract(App.instance.getSystemService(Context.WINDOW_SERVICE));
        recordSwitch.performClick();
        // The window is added and removed through the main looper, so it is idled before each
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(RecordWindow.visible);
        assertTrue(wm.getViews().contains(RecordWindow.view));
        recordSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(RecordWindow.visible);
        assertFalse(wm.getViews().contains(RecordWindow.view));
        // switched on and off again before the window came: it stays away
        recordSwitch.performClick();
        recordSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(wm.getViews().contains(RecordWindow.view));

        // a long press and Yes deletes that clip and its text
        int a = ((TextView) list.getChildAt(0)).getText().toString().startsWith("a") ? 0 : 1;
        // Rows are not in a known order, so a is the position whose text starts with "a", i.e. the
        // a.wav row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(a), a, a);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this clip?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is applied when the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("[b.wav [2.709]]", rows(list));
        assertFalse(new File(dir, "a.wav").exists());
        assertFalse(new File(dir, "a.wav.text").exists());
        // The notification count follows the deletion, from 2 to 1.
        assertEquals(1, shadowOf(nm).getNotification(0).number);

        // the menu clears all
        assertEquals("Clear records", shadowOf(activity).getOptionsMenu().findItem(0).getTitle().toString());
        // The clear item has id 0; clickMenuItem returns true once it is handled.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        ShadowLooper.idleMainLooper();
        assertEquals("[]", rows(list));
        // The folder ends up empty, so b.wav and any text files are removed along with the list
        // rows.
        assertEquals(0, dir.list().length);
        assertEquals(0, shadowOf(nm).getNotification(0).number);
    }

    private static String rows(ListView list) {
        // A ListView makes child rows only after layout, so without measuring and laying it out at
        // 480 by 800 getChildCount would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // Sorting makes the result independent of the order in which the clips are listed.
        Collections.sort(rows);
        return rows.toString();
    }
}
