/*
 * Runs the listening drill against the StudyServer. A tap on a study list row downloads the task's
 * media and starts ListenActivity on a three-item session. Each card is then answered with the
 * gamepad or the buttons, until the activity finishes and its commits reach the server.
 * AudioPlayer is then probed directly: its progress checker and a clip that cannot be prepared.
 * press feeds a gamepad key, and shows looks through the pager's WordView children.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import app.study.AudioPlayer;
import app.study.StudySession;
import app.study.WordView;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StudyServer;

/** Job 5: the listening drill from a Listen row, to the results sent. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    private static void press(ListenActivity activity, int keyCode) {
        // The source is a gamepad, so the activity sees a controller button, not a keyboard key.
        activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /**
     * Only children attached to the pager are checked, so a word counts as shown only while its
     * WordView is attached.
     */
    private static boolean shows(ListenActivity activity, String word) {
        ViewGroup pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (word.equals(((WordView) pager.getChildAt(i)).word)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void drillsListenItemsAndSendsResults() throws Exception {
        StudyServer server = StudyServer.start();
        TestSupport.mediaPlays();
        TestSupport.login("alice", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("study list", () -> !main.items.isEmpty());
        ListView list = main.findViewById(R.id.lst_lessons);
        // Taps the row at position 1, passing no view.
        list.performItemClick(null, 1, 1);
        TestSupport.waitFor("tasks", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Once the start intent is seen, the clip and image files of the task must already be in
        // the cache.
        for (String file : new String[] {"v_11_1.wav", "v_11_2.wav", "m_12.wav", "i_13.png"}) {
            assertTrue(file, new File(main.getCacheDir(), file).length() > 0);
        }

        Intent intent = shadowOf(main).getNextStartedActivity();
        // The id extra links the intent to the in-memory session; a missing extra gives -1.
        StudySession session = StudySession.findById(intent.getIntExtra("id", -1));
        assertEquals(3, session.getCount());
        ActivityController<ListenActivity> controller = Robolectric.buildActivity(ListenActivity.class, intent).setup();
        ListenActivity activity = controller.get();
        Button pass = activity.findViewById(R.id.btn_pass);
        Button fail = activity.findViewById(R.id.btn_fail);
        // The title is the card's position over the session's count.
        assertEquals("1/3", activity.getTitle().toString());
        assertFalse(pass.isEnabled());

        // menu detail opens the item's page
        shadowOf(activity).clickMenuItem(R.string.menu_detail);
        assertEquals("http://api.service.example/content/my_word.php?id=" + session.getItem(0).id,
                shadowOf(activity).getNextStartedActivity().getDataString());

        // first card, with the gamepad: Know, then Correct
        TestSupport.waitFor("buttons", pass::isEnabled);
        assertEquals("Know", pass.getText().toString());
        // On the gamepad, button A acts as pass; after Know, the buttons turn into Correct and
        // Wrong.
        press(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("Correct", pass.getText().toString());
        assertEquals("Wrong", fail.getText().toString());
        TestSupport.waitFor("buttons", pass::isEnabled);
        press(activity, KeyEvent.KEYCODE_BUTTON_A);
        // The second A, on Correct, moves to the next card.
        assertEquals("2/3", activity.getTitle().toString());

        // second card: Study reveals the word and replays it before the next card
        TestSupport.waitFor("buttons", fail::isEnabled);
        String word = session.getItem(1).name;
        assertFalse(shows(activity, word));
        fail.performClick();
        assertTrue(shows(activity, word));
        // While the revealed word replays, pass stays disabled and the title keeps the card's
        // number.
        assertFalse(pass.isEnabled());
        assertEquals("2/3", activity.getTitle().toString());
        TestSupport.waitFor("replays", () -> activity.getTitle().toString().equals("3/3"));

        // last card: Know, then Wrong, then the wait until the results are sent
        TestSupport.waitFor("buttons", pass::isEnabled);
        pass.performClick();
        TestSupport.waitFor("buttons", fail::isEnabled);
        fail.performClick();
        // The activity finishes only once the results are sent, so this wait covers the upload.
        TestSupport.waitFor("results sent", activity::isFinishing);
        TestSupport.assertDrillCommits(server, session, "listen");
        // the finished drill drops its session, whose commit thread then ends
        controller.destroy();
        // The join is capped at 5 seconds, so a thread that never ends fails the assert instead of
        // hanging the test.
        session.mCommitThread.join(5000);
        assertFalse(session.mCommitThread.isAlive());

        // a clip with an end time is no longer watched once playback stops
        AudioPlayer player = AudioPlayer.instance;
        // The hand-made item uses the downloaded clip's id and file name, so the cached wave is
        // played.
        StudySession.StudyItem item = new StudySession.StudyItem(new JSONObject().put("id", 11).put("memo", "")
                .put("voice", new JSONObject().put("file_name", "v_11_1.wav").put("end", 0.2)));
        // No completion callback is passed to this play.
        player.play(item, 1f, null, 1);
        player.stop();
        assertFalse(player.handler.hasCallbacks(player.progressChecker));

        // a clip that can't be prepared is skipped, and the callback still comes
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(main.getCacheDir(), "v_11_1.wav").getPath()),
                new IOException("corrupt"));
        // A one-element array lets the lambda set a flag the test can read.
        boolean[] completed = {false};
        player.play(item, 1f, (played, speed) -> completed[0] = true, 1);
        // No wait comes before this assert, so the callback runs within play itself.
        assertTrue(completed[0]);
        assertFalse(player.handler.hasCallbacks(player.progressChecker));
    }
}
