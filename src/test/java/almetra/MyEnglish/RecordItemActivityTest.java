/*
 * Drives one recorded clip from the record list through the item screen against a locally started
 * study server. The setup writes a clip, a subtitle file with a blank middle line and a stored
 * book choice. The test then checks these steps in order: normalization to a 16 kHz cache file,
 * playback toggling, subtitle selection, speech recognition, translation, a refused upload, book
 * selection and a successful upload. All the steps share one activity, one preference store and
 * the server's upload list, so each step relies on the state the previous one left behind. The
 * refused upload must come before the book change, because the seeded book id 99 is the one the
 * server reports as unknown.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import almetra.MyEnglish.record.RecordActivity;
import almetra.MyEnglish.record.RecordItemActivity;
import app.recorder.RecordManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.StudyServer;

/** Job 15: RecordItemActivity normalizes, plays, picks subtitles, recognizes, translates, uploads. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RecordItemActivityTest {
    @Test
    public void worksOnClipAndUploadsIt() throws Exception {
        // The server is started before anything else so that the login and both uploads reach it;
        // its uploads list is read at the end.
        StudyServer server = StudyServer.start();
        File dir = TestSupport.startWithClips("/speech.wav", "clip.wav");
        File clip = new File(dir, "clip.wav");
        // The subtitle file sits beside the clip, named as the clip plus ".text"; the blank line
        // between the two sentences must not show up as a choice later.
        Files.write(new File(dir, "clip.wav.text").toPath(), "Hello world\n\n你好世界\n".getBytes(StandardCharsets.UTF_8));
        TestSupport.mediaPlays();
        TestSupport.login("alice", "secret1");
        SharedPreferences prefs = App.instance.getSharedPreferences("record", Context.MODE_PRIVATE);
        // The seeded book makes the screen open labelled "Old Book" and makes the first upload go
        // out with id 99.
        prefs.edit().putInt("book_id", 99).putString("book_name", "Old Book").apply();

        RecordActivity list = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.record_list);
        // The first row must start the item screen with index 0, and that same intent is used to
        // build RecordItemActivity.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("index", -1));
        RecordItemActivity activity = Robolectric.buildActivity(RecordItemActivity.class, intent).setup().get();
        // Opening the item screen must set the recorder's paused flag.
        assertTrue(RecordManager.paused);
        assertEquals("Old Book", activity.bookButton.getText().toString());

        // normalized to 16 kHz mono in the cache; then recognition and upload are offered
        TestSupport.waitFor("normalize", () -> activity.uploadButton.isEnabled());
        assertTrue(activity.asrButton.isEnabled());
        File normalized = new File(App.instance.getCacheDir(), "record_16k.wav");
        // The lengths can match because a 16 kHz mono input keeps its sample count and header
        // size; only the sample values are raised.
        assertEquals(clip.length(), normalized.length()); // the clip is 16 kHz mono, at half level
        // Offset 24 of a canonical WAV header holds the little-endian sample rate.
        assertEquals(16000, ByteBuffer.wrap(Files.readAllBytes(normalized.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));

        // play and stop, play to the end
        ShadowMediaPlayer player = shadowOf(activity.player);
        // The first click plays the original clip path rather than the normalized copy, and the
        // second click stops the player back to IDLE.
        activity.playButton.performClick();
        assertEquals("Stop", activity.playButton.getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(clip.getPath()), player.getDataSource());
        activity.playButton.performClick();
        assertEquals("Play", activity.playButton.getText().toString());
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        // The third play is left to run; after 600 ms of main-looper time its completion must
        // restore the Play label with no click.
        activity.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Play", activity.playButton.getText().toString());

        // subtitle lines for each field
        activity.findViewById(R.id.btn_select_english_text).performClick();
        ShadowAlertDialog lines = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The blank subtitle line is dropped, leaving two choices.
        assertArrayEquals(new CharSequence[] {"Hello world", "你好世界"}, lines.getItems());
        lines.clickOnItem(0);
        activity.findViewById(R.id.btn_select_chinese_text).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Hello world", activity.englishText.getText().toString());
        assertEquals("你好世界", activity.chineseText.getText().toString());

        // speech recognition
        activity.englishText.setText("");
        activity.asrButton.performClick();
        assertFalse(activity.asrButton.isEnabled());
        // The wait also ends when the button comes back enabled, so a recognition that returns
        // nothing fails on the next check instead of timing out.
        TestSupport.waitFor("recognition", () -> activity.englishText.length() > 0 || activity.asrButton.isEnabled());
        String heard = activity.englishText.getText().toString();
        // Any one of the spoken words is accepted, because recognized text may vary; (?s) lets the
        // dot match across line breaks.
        assertTrue(heard, heard.matches("(?s).*\\b(hello|world|this|is|a|test)\\b.*"));

        // translation
        activity.englishText.setText("hello world this is a test");
        // The Chinese field is cleared so that the wait notices the translation arriving.
        activity.chineseText.setText("");
        activity.translateButton.performClick();
        TestSupport.waitFor("translation", () -> activity.chineseText.length() > 0);
        assertEquals("你好世界这是一个测试", activity.chineseText.getText().toString());

        // an upload the server refuses shows its message and keeps the clip
        activity.uploadButton.performClick();
        // The server's refusal text is shown as a toast; the clip file, the open screen and the
        // empty upload list must all survive it.
        TestSupport.waitFor("refused", () -> "unknown book 99".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(clip.exists());
        assertFalse(activity.isFinishing());
        assertTrue(server.uploads.isEmpty());

        // books: the chosen one is kept for next time
        activity.bookButton.performClick();
        // The book list arrives asynchronously, so the wait needs both a showing dialog and its
        // items.
        TestSupport.waitFor("books", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        AlertDialog books = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"My Sentences", "Travel English"}, shadowOf(books).getItems());
        shadowOf(books).clickOnItem(1);
        assertEquals("Travel English", activity.bookButton.getText().toString());
        // Picking the second book must store its id and name for the next visit.
        assertEquals(32, prefs.getInt("book_id", 0));
        assertEquals("Travel English", prefs.getString("book_name", ""));

        activity.uploadButton.performClick();
        TestSupport.waitFor("upload", () -> "Upload success.".equals(ShadowToast.getTextOfLatestToast()));
        // A successful upload closes the screen, empties RecordManager.clips and deletes the clip
        // file.
        assertTrue(activity.isFinishing());
        assertTrue(RecordManager.clips.isEmpty());
        assertFalse(clip.exists());
        assertEquals(1, server.uploads.size());
        JSONObject upload = server.uploads.get(0);
        // The upload carries user 3 for the logged-in account, the chosen book, the English text
        // in "s" and the Chinese text in "t".
        assertEquals(3, upload.getInt("user"));
        assertEquals(32, upload.getInt("book"));
        assertEquals("hello world this is a test", upload.getString("s"));
        assertEquals("你好世界这是一个测试", upload.getString("t"));
        // The length matching the normalized file shows that the 16 kHz copy is what gets sent,
        // not the original clip.
        assertEquals(normalized.length(), upload.getInt("length"));
    }
}
