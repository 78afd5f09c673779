/*
 * Checks a first run with no saved login. Creating the App sets up a notification channel, the
 * recorder notification, the recorder clips, the audio player, the MainService start and the base
 * URL. The launcher intent resolves to LaunchActivity, which finishes at once after starting
 * MainActivity. With no user, MainActivity then starts LoginActivity and loads no study items.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.recorder.RecordManager;
import app.study.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StudyServer;

/** Job 1: the launcher starts LaunchActivity, which opens MainActivity; a first run asks to log in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainAndFirstRunAsksForLogin() {
        StudyServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // App.onCreate: channel, recorder notification and window, player, service, cookies
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("1"));
        // Notification id 0 is the recorder notification posted from App.onCreate; the task
        // notification checked in StudyListTest uses id 1.
        assertNotNull(shadowOf(nm).getNotification(0));
        assertNotNull(RecordManager.clips);
        assertNotNull(AudioPlayer.instance);
        // The service start is recorded on the application's shadow, because App starts it rather
        // than an activity.
        assertEquals(MainService.class.getName(), shadowOf(App.instance).getNextStartedService().getComponent().getClassName());
        assertEquals("http://api.service.example", App.baseUrl);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // LaunchActivity is only a relay: it has already finished by the end of setup, leaving
        // MainActivity as its single started activity.
        assertTrue(launch.isFinishing());
        Intent main = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // This polls with looper steps, because the login screen may be opened from posted or
        // background work and not during setup itself.
        TestSupport.waitFor("login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.items.isEmpty());
    }
}
