/*
 * Connects the accessibility service to a fake screen that holds one line of text, then pushes a
 * test wave through DumpWave and toggles recording by tapping the floating window. After each tap,
 * assertState checks RecordManager's static flags, the ongoing notification and the window's icon
 * and badge against one another. A stream heard while not recording leaves nothing behind. While
 * recording, a stream becomes a clip holding the wave's exact bytes plus a .text file of the
 * screen text. While a record screen is resumed, streams are not kept; once that screen pauses,
 * they become clips again.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import almetra.MyEnglish.record.RecordActivity;
import app.recorder.RecordManager;
import app.recorder.RecordWindow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.DumpWave;

/** Job 13: the floating window toggles recording; streams heard while recording become clips. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Test
    public void windowTogglesRecordingAndStreamsBecomeClips() throws Exception {
        NotificationManager nm = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        File wav = new File(getClass().getResource("/speech.wav").toURI());
        // The active window's root has one child whose text is what ends up in each clip's .text
        // file.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo line = AccessibilityNodeInfo.obtain();
        line.setText("Hello world");
        shadowOf(root).addChild(line);
        Accessibility service = Robolectric.buildService(Accessibility.class).create().get();
        shadowOf(service).setRootInActiveWindow(root);
        // Connecting the service must already show the notification and the window in the
        // not-recording state.
        service.onServiceConnected();
        assertState(false, "Not recording.", 0);

        DumpWave.stream(wav, "MyEnglish-DumpWave"); // not recording: keeps nothing
        // The record directory stays empty because nothing is kept while not recording.
        assertEquals(0, RecordManager.recordDir.list().length);
        tap();
        assertState(true, "Recording...", 0);
        assertEquals("Recording started.", notification(nm).tickerText.toString());
        DumpWave.stream(wav, "MyEnglish-DumpWave");
        TestSupport.waitFor("clip", () -> RecordManager.clips.size() == 1);
        RecordManager.Clip clip = RecordManager.clips.get(0);
        // Duration is the data bytes over 32000 bytes per second (16 kHz × 2 bytes); for example,
        // a 64044-byte file gives 64000 / 32000 = 2.0 s.
        assertEquals((wav.length() - 44) / 32000.0, clip.duration, 1e-9); // 16 kHz mono
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(new File(clip.path).toPath()));
        assertEquals("Hello world\n", new String(Files.readAllBytes(new File(clip.path + ".text").toPath()), StandardCharsets.UTF_8));
        assertState(true, "Recording...", 1);
        assertEquals("1 clips recorded.", notification(nm).tickerText.toString());

        // a record screen in front pauses recording
        ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class).setup();
        DumpWave.stream(wav, "MyEnglish-DumpWave");
        // With the record screen resumed, the directory still holds only the first clip's wave and
        // text, so this stream was ignored.
        assertEquals(2, RecordManager.recordDir.list().length);
        screen.pause();
        DumpWave.stream(wav, "MyEnglish-DumpWave");
        TestSupport.waitFor("second clip", () -> RecordManager.clips.size() == 2);
        // After the pause, the next stream becomes clip two, adding its own wave and text.
        assertEquals(4, RecordManager.recordDir.list().length);

        tap();
        // Stopping keeps the clip count at two and must update the notification text.
        assertState(false, "Not recording.", 2);
        assertEquals("Recording stopped.", notification(nm).tickerText.toString());
    }

    private static Notification notification(NotificationManager nm) {
        // Id 0 is where the test expects the recording notification to be posted.
        return shadowOf(nm).getNotification(0);
    }

    /**
     * Sends a down and an up at the same point 80 ms apart, which the window treats as a tap that
     * toggles recording.
     */
    private static void tap() {
        RecordWindow.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        RecordWindow.view.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Checks the recording flag, the notification text, number and ongoing flag, the window icon
     * and the badge in one place, so they can never disagree silently.
     */
    private static void assertState(boolean recording, String text, int clips) {
        NotificationManager nm = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notification(nm);
        assertEquals(recording, RecordManager.recording);
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(clips, n.number);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        ImageView icon = RecordWindow.view.findViewById(R.id.img_icon);
        assertEquals(recording ? R.drawable.icon_stop : R.drawable.icon_record, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(Integer.toString(clips), ((TextView) RecordWindow.view.findViewById(R.id.txt_badge_number)).getText().toString());
        // The paused flag must be false here even after the record screen was opened and paused
        // earlier.
        assertFalse(RecordManager.paused);
    }
}
