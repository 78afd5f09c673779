/*
 * Runs the speaking drill end to end against the local study server. The test logs in, opens the
 * fifth study row as a SpeakActivity, and then answers three cards. The first card is answered
 * with Know and then Correct, the second with Study, and the third with Know and then Study. It
 * then checks that the three answers reached the server under "speak" and not under "listen".
 * Every media source lasts 500 ms, so each replay ends after about ten of TestSupport's 50 ms
 * looper steps.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import app.study.StudySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StudyServer;

/** Job 6: the speaking drill from a Speak row: hidden word, Know reveals it, Study replays it. */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest {
    @Test
    public void drillsSpeakItemsAndSendsResults() throws Exception {
        StudyServer server = StudyServer.start();
        // Without a media duration, playback and the replay countdown would have nothing to wait
        // on, and the Study step could not advance.
        TestSupport.mediaPlays();
        TestSupport.login("alice", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("study list", () -> !main.items.isEmpty());
        ((ListView) main.findViewById(R.id.lst_lessons)).performItemClick(null, 4, 4);
        TestSupport.waitFor("tasks", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeakActivity.class.getName(), intent.getComponent().getClassName());
        // The session is found from the intent's "id" extra, which gives -1 when it is absent;
        // this is the object whose items the later answers are checked against.
        StudySession session = StudySession.findById(intent.getIntExtra("id", -1));

        SpeakActivity activity = Robolectric.buildActivity(SpeakActivity.class, intent).setup().get();
        Button pass = activity.passButton;
        Button fail = activity.failButton;
        assertEquals("1/3", activity.getTitle().toString());
        // Both conditions are needed, because the next line reads the page view, which may not
        // exist yet when the button is already enabled.
        TestSupport.waitFor("buttons", () -> pass.isEnabled() && activity.pages[0].pageView != null);
        // A null word means the card starts with its word hidden.
        assertNull(activity.pages[0].pageView.word);

        // Know reveals the word, Correct (with the gamepad) goes on
        pass.performClick();
        assertEquals(session.getItem(0).name, activity.pages[0].pageView.word);
        assertEquals("Correct", pass.getText().toString());
        // The gamepad A key takes the same path as the pass button in its "Correct" state, so the
        // title moves from 1/3 to 2/3.
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
        assertEquals("2/3", activity.getTitle().toString());

        // Study reveals and replays three times, then the next card
        TestSupport.waitFor("buttons", fail::isEnabled);
        // Study reveals the card and sets the replay counter to 3; each finished 500 ms replay
        // lowers it by one.
        fail.performClick();
        assertEquals(3, activity.remaining);
        TestSupport.waitFor("replays", () -> activity.remaining == 2);
        // After the first replay the drill is still on card 2; it moves to 3/3 only when the
        // counter reaches 0.
        assertEquals("2/3", activity.getTitle().toString());
        TestSupport.waitFor("next card", () -> activity.getTitle().toString().equals("3/3"));
        assertEquals(0, activity.remaining);

        TestSupport.waitFor("buttons", pass::isEnabled);
        // On the last card, Know reveals the word and the fail button then records it as wrong, so
        // the results are right, wrong, wrong. The activity then sends them and finishes.
        pass.performClick();
        fail.performClick();
        TestSupport.waitFor("results sent", activity::isFinishing);
        TestSupport.assertDrillCommits(server, session, "speak");
        // A result committed for "speak" must not mark the item as done for "listen".
        assertFalse(server.done(3, "listen").contains(session.getItem(0).id));
    }
}
