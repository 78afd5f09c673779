/*
 * Checks the logged-in main screen. The study list has two section headers, each followed by
 * badged rows, and the per-row counts add up to the pending total. That total appears in the task
 * notification text and in the widget badge broadcast. The test also checks that the Record menu
 * depends on the user's settings. Three resume cycles follow, each after changing prefs or the
 * base URL: a second user without My Sentences, a server that cannot be reached, which leads to
 * the login screen, and a slow settings reply that must not block resume.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import server.StudyServer;

/** Job 3: the study list in rows with badges, the task notification, the widget badge, the Record menu. */
@RunWith(RobolectricTestRunner.class)
public class StudyListTest {
    @Test
    public void listsStudiesWithBadgesNotificationAndMenu() throws IOException {
        StudyServer server = StudyServer.start();
        // Marking one listen item as done for the server user makes the Listen "My Words" badge
        // show 2, while the Speak row for the same study still shows 3.
        server.done(3, "listen").add(12);
        TestSupport.login("alice", "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.waitFor("study list", () -> !activity.items.isEmpty());

        ListView list = activity.findViewById(R.id.lst_lessons);
        String[] rows = {"Listen Training", "My Words (3)", "Daily Sentences (2)", "Express Training",
                "My Words (3)", "Daily Sentences (2)"};
        // Headers at positions 0 and 3 carry no badge. Pending counts are 2 + 2 + 3 + 2 = 9, which
        // the notification and the widget broadcast repeat below.
        String[] badges = {null, "2", "2", null, "3", "2"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A header row may be a bare TextView, while study rows hold a title and a badge view
            // inside a layout.
            TextView title = row instanceof TextView ? (TextView) row : row.findViewById(R.id.txt_title);
            assertEquals(rows[i], title.getText().toString());
            if (badges[i] != null) {
                assertEquals(badges[i], ((TextView) row.findViewById(R.id.txt_badge_number)).getText().toString());
            }
        }
        assertTrue(activity.items.get(1) instanceof MainActivity.ListenItem);
        assertTrue(activity.items.get(4) instanceof MainActivity.SpeakItem);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("9 tasks pending...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<Intent> broadcasts = shadowOf(App.instance).getBroadcastIntents();
        // Earlier badge broadcasts may exist, so only the last one, sent after this list load, is
        // checked.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppWidget.UPDATE_BADGE_ACTION, badge.getAction());
        assertEquals("alice", badge.getStringExtra("user_name"));
        assertEquals(9, badge.getIntExtra("badge_number", 0));

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.string.menu_record));

        // bob may not record his own sentences
        TestSupport.login("bob", "secret2");
        // A pause and resume makes the activity re-read the stored login, which shows in the
        // title. The settings that decide myEnglishEnabled come later, so they are polled.
        controller.pause().resume();
        assertEquals("MyEnglish - bob", activity.getTitle().toString());
        TestSupport.waitFor("bob's settings", () -> !activity.myEnglishEnabled);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(null, menu.findItem(R.string.menu_record));

        // an unreachable server fails the load after a few tries, which opens the login screen
        App.baseUrl = "http://nothing.example";
        App.prefs.edit().putInt("user_id", 8).commit();
        controller.pause().resume();
        TestSupport.waitFor("login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // settings that are slow to come don't hold the screen
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // Port 0 picks a free loopback port. The handler waits on the latch for up to 5 s, so its
        // thread ends even if the test never releases it.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/api/get_my_settings.php", exchange -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            answered.set(true);
            byte[] body = "{\"status\": 0, \"settings\": {\"enable_my_sentences\": true}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        App.baseUrl = "http://api.service.example:" + slow.getAddress().getPort();
        App.prefs.edit().putInt("user_id", 3).commit();
        // Resume must return while the settings request is still waiting, so the answer cannot
        // have been sent yet.
        controller.pause().resume();
        assertFalse(answered.get());
        release.countDown();
        // Once the latch is released, the late reply still reaches the activity and turns
        // enable_my_sentences into myEnglishEnabled.
        TestSupport.waitFor("slow settings", () -> activity.myEnglishEnabled);
    }
}
