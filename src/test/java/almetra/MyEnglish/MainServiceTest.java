/*
 * Starts MainService from the start intent App has already requested. It checks the pending-task
 * text of notification 1 after the first refresh, after an explicit update request and after a
 * SCREEN_ON broadcast. Before each later refresh one more task of user 3 is marked done on the
 * StudyServer, so the count drops by one. Last it checks the widget badge broadcast and that the
 * service's thread ends on destroy.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.StudyServer;

/** Job 10: the background service refreshes the list on start, on request and on screen-on. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Gives null until notification 1 is posted, so waitFor keeps polling.
     */
    private static String pending(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void refreshesNotificationAndWidget() throws InterruptedException {
        StudyServer server = StudyServer.start();
        TestSupport.login("alice", "secret1");
        Context app = App.instance;
        // Reports the screen as on, for code that asks PowerManager whether the device is
        // interactive.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);

        // started as the system starts it, from App.onCreate's request
        Intent start = shadowOf(App.instance).getNextStartedService();
        // startCommand passes flags 0 and start id 1.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
        MainService service = controller.get();
        // The server starts with 10 open tasks for this user.
        TestSupport.waitFor("first refresh", () -> "10 tasks pending...".equals(pending(app)));

        // a refresh request, as the drills send when they end
        server.done(3, "listen").add(11);
        // Robolectric only records the started service intent, so the test reads it back and
        // delivers it by hand with start id 2.
        App.startMainService(app);
        Intent request = shadowOf(App.instance).getNextStartedService();
        assertEquals(MainService.ACTION_UPDATE_WIDGETS, request.getAction());
        service.onStartCommand(request, 0, 2);
        // One listen task done, so 10 drops to 9.
        TestSupport.waitFor("refresh on request", () -> "9 tasks pending...".equals(pending(app)));

        // the screen comes on
        server.done(3, "speak").add(21);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The broadcast is delivered to the service's screen-on receiver; one speak task done
        // takes 9 to 8.
        TestSupport.waitFor("refresh on screen-on", () -> "8 tasks pending...".equals(pending(app)));
        List<Intent> broadcasts = shadowOf(App.instance).getBroadcastIntents();
        // The newest broadcast is the widget badge update, carrying the same count as the
        // notification.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppWidget.UPDATE_BADGE_ACTION, badge.getAction());
        assertEquals(8, badge.getIntExtra("badge_number", 0));

        // destroyed, it stops polling
        controller.destroy();
        // The join is capped at 5 seconds so a thread that keeps polling fails the assert instead
        // of hanging.
        service.thread.join(5000);
        assertFalse(service.thread.isAlive());
    }
}
