/*
 * Logs in, opens the lesson list against the study server and taps the third row to obtain its
 * study session from the intent that gets started. It then records two correct answers while the
 * server is set to refuse one commit. The test expects both results committed with only two commit
 * POSTs and nothing left pending. After the list is paused and resumed, that row's badge must be
 * cleared and hidden, while the sixth row keeps a count of 2.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import app.study.StudySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StudyServer;

/** Job 7: the session posts answered items in batches, resends after a failure, and the counts fall. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    @Test
    public void postsResultsInBatchesAndResendsAfterFailure() {
        StudyServer server = StudyServer.start();
        TestSupport.login("alice", "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.waitFor("study list", () -> !main.items.isEmpty());
        ListView list = main.findViewById(R.id.lst_lessons);
        // A null view is enough because the list handles the click by its position and id.
        list.performItemClick(null, 2, 2);
        TestSupport.waitFor("tasks", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The session is looked up through the id extra of the started intent, not created by the
        // test.
        StudySession session = StudySession.findById(shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));

        // One commit is refused, so the session has to resend.
        server.failCommits = 1;
        session.setPosition(0);
        session.recordResult(true);
        session.setPosition(1);
        session.recordResult(true);
        TestSupport.waitFor("results", () -> server.commits.size() == 2);
        // Two POSTs in total, one of them refused, means a single accepted request carried both
        // results.
        long posts = server.requests.stream().filter(r -> r.startsWith("POST /api/commit_study_tasks.php?study=listen&type=Book")).count();
        assertEquals(2, posts);
        assertTrue(session.hasNoPending());

        // back on the list, the Daily Sentences listening badge is gone
        controller.pause().resume();
        TestSupport.waitFor("badge gone", () -> ((MainActivity.LessonItem) main.items.get(2)).badgeCount == 0);
        View row = list.getAdapter().getView(2, null, list);
        // A badge count of zero hides the badge view instead of showing 0.
        assertEquals(View.GONE, row.findViewById(R.id.txt_badge_number).getVisibility());
        assertEquals(2, ((MainActivity.LessonItem) main.items.get(5)).badgeCount);
    }
}
