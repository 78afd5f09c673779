/*
 * Exercises ShareActivity against the study server. Shared text is escaped into HTML with links,
 * and a shared URL is loaded with the word script injected after a page load. Word taps arriving
 * through the page's JavaScript bridge fill a panel of up to four rows of phonetic, voice buttons
 * and meaning. Memo dialogs then add, update and leave unchanged a user word on the server,
 * followed by checks of the menu, word and back actions. Helpers flatten the panel into one
 * string, check playback that is prepared in the background, check which web page was started, and
 * drive the memo and message dialogs.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import server.StudyServer;

/** Job 12: shared text or pages, taps on words looked up, user words added and updated. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Each voice button is expected to play a file under this base URL.
     */
    private static final String VOICE = "http://api.service.example/content/voice/";

    @Test
    public void sharedPagesLookUpAndKeepWords() throws Exception {
        StudyServer server = StudyServer.start();
        TestSupport.mediaPlays();
        TestSupport.login("alice", "secret1");

        // shared text: title, escaped text, each link kept
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TITLE, "Tom & Jerry")
                .putExtra(Intent.EXTRA_TEXT, "I <b>went</b> https://a.example/x?a=1&b=2 or\nhttp://b.example/y");
        // The test expects &, < and > turned into entities, each URL wrapped in an anchor with &
        // escaped in both href and text, the line break kept and the title put into a title
        // element.
        ShadowWebView.LoadData data = shadowOf(Robolectric.buildActivity(ShareActivity.class, send).setup().get().webView)
                .getLastLoadData();
        assertEquals("<title>Tom &amp; Jerry</title>I &lt;b&gt;went&lt;/b&gt; "
                + "<a href=\"https://a.example/x?a=1&amp;b=2\">https://a.example/x?a=1&amp;b=2</a> or\n"
                + "<a href=\"http://b.example/y\">http://b.example/y</a>", data.data);
        assertEquals("text/html", data.mimeType);

        // a shared URL is loaded; the word script runs when a page (here a followed link) has loaded
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.service.example/content/a.html"))).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("http://api.service.example/content/a.html", web.getLastLoadedUrl());
        // After a completed load and a followed link, the script that gets evaluated must be the
        // raw share_activity.js resource, read from the source tree.
        web.performSuccessfulPageLoadClientCallbacks();
        activity.webView.loadUrl("http://api.service.example/content/b.html");
        ShadowLooper.idleMainLooper();
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/share_activity.js")), StandardCharsets.UTF_8),
                web.getLastEvaluatedJavascript());

        // a word with one entry, then with several: a row each, a button for each voice
        ShareActivity.JsBridge bridge = (ShareActivity.JsBridge) web.getJavascriptInterface("MyEnglish");
        bridge.clickWord("hello");
        TestSupport.waitFor("hello", () -> "hello".equals(activity.wordText.getText().toString()));
        assertEquals(View.VISIBLE, activity.dictView.getVisibility());
        // "hello" has one entry: row 0 shows its phonetic, four voice buttons and a meaning, and
        // rows 1 to 3 are hidden.
        assertEquals("hello [həˈləʊ]**** int. 你好；喂|-|-|-", panel(activity));
        activity.speechButtons[0][3].performClick();
        assertPlays(activity, VOICE + "hello_4.wav");
        bridge.clickWord("lay");
        TestSupport.waitFor("lay", () -> "lay".equals(activity.wordText.getText().toString()));
        // "lay" fills rows 1 and 2 while row 0 has no phonetic, no buttons and a hidden meaning.
        assertEquals("lay -|[leɪ]*** v. 放置；铺设；产卵|[leɪ]* v. lie和lain的过去式|-", panel(activity));
        activity.speechButtons[2][0].performClick();
        assertPlays(activity, VOICE + "lay_4.wav");
        bridge.clickWord("lie");
        TestSupport.waitFor("lie", () -> "lie".equals(activity.wordText.getText().toString()));
        assertEquals("lie -|[laɪ]** v. 躺；位于|[laɪ]* n. 谎言；v. 说谎|[laɪ] n. 位置；状态", panel(activity));

        // a phonetic or meaning tap keeps the word with a memo: added, updated, not changed
        activity.phonticViews[1].performClick();
        // Tapping a phonetic or a meaning opens the memo dialog, titled with the word and that
        // row's phonetic; the memo is empty for a new word.
        memo("lie [laɪ]", "", "to rest");
        TestSupport.waitFor("added", () -> alert("Word 'lie' added."));
        // The stored object is read again after the update, so the server is expected to change it
        // in place.
        JSONObject kept = server.userWords.values().iterator().next();
        assertEquals("lie to rest 3", kept.getString("word") + " " + kept.getString("memo") + " " + kept.getInt("user"));
        activity.meansViews[3].performClick();
        memo("lie [laɪ]", "to rest", "to be flat");
        // Changing an existing memo first asks whether to update tasks; confirming sets "ut" to 1.
        TestSupport.waitFor("confirm", () -> alert("Also update tasks?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("updated", () -> alert("Word 'lie' updated."));
        assertEquals("to be flat 1", kept.getString("memo") + " " + kept.getInt("ut"));
        activity.meansViews[2].performClick();
        memo("lie [laɪ]", "to be flat", "to be flat");
        // Submitting the same memo reports the word as not changed.
        TestSupport.waitFor("not changed", () -> alert("Word 'lie' not changed."));

        // a word-form link looks its word up
        bridge.clickWord("looked");
        TestSupport.waitFor("looked", () -> "looked".equals(activity.wordText.getText().toString()));
        Spanned means = (Spanned) activity.meansViews[0].getText();
        ClickableSpan[] links = means.getSpans(0, means.length(), ClickableSpan.class);
        // The first link in the meaning of "looked" spans the base form "look", and clicking it
        // looks that word up.
        assertEquals("look", means.subSequence(means.getSpanStart(links[0]), means.getSpanEnd(links[0])).toString());
        links[0].onClick(activity.meansViews[0]);
        TestSupport.waitFor("look", () -> "look".equals(activity.wordText.getText().toString()));

        // parse text sends the page text to the reading page; the word opens the translate page
        shadowOf(activity).clickMenuItem(R.string.menu_parse_text);
        // The menu evaluates a script that hands the page text to the bridge; the test then calls
        // read itself, as the page would.
        assertEquals("MyEnglish.read(document.body.innerText)", web.getLastEvaluatedJavascript());
        bridge.read("I went\nhome");
        // The text follows "#@" with its line break percent-encoded as %0A.
        assertOpens(activity, "http://api.service.example/content/read.php#@I went%0Ahome");
        activity.wordText.performClick();
        assertOpens(activity, "http://api.service.example/content/translate.php#look");

        // close hides the panel; an unknown word says so
        activity.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, activity.dictView.getVisibility());
        bridge.clickWord("zzz");
        // A word the server does not know is reported in a message dialog containing the exception
        // text.
        TestSupport.waitFor("error", () -> alert("java.lang.Exception: (1) word 'zzz' not found"));

        // back goes back in the page first, then leaves
        web.pushEntryToHistory("http://api.service.example/content/a.html");
        web.pushEntryToHistory("http://api.service.example/content/b.html");
        // The first back steps back in the WebView history and keeps the screen open; the second
        // back finishes it.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The word, then each row: phonetic (or - when hidden), a * per voice button, meaning. */
    private static String panel(ShareActivity a) {
        String s = a.wordText.getText().toString();
        for (int i = 0; i < 4; i++) {
            s += i == 0 ? "" : "|";
            // Row 0 is never collapsed to "-", which is why "lay" shows as "lay -" with no
            // phonetic and no buttons.
            if (i > 0 && a.phonticLines[i].getVisibility() != View.VISIBLE) {
                s += "-";
                continue;
            }
            s += a.phonticViews[i].getText();
            for (View button : a.speechButtons[i]) {
                // A "*" marks each visible voice button, so "****" means four buttons.
                s += button.getVisibility() == View.VISIBLE ? "*" : "";
            }
            s += a.meansViews[i].getVisibility() == View.VISIBLE ? " " + a.meansViews[i].getText() : " -";
        }
        return s;
    }

    private static void assertPlays(ShareActivity activity, String url) {
        assertEquals(DataSource.toDataSource(url), shadowOf(activity.player).getDataSource());
        // prepared in the background: the tap returns at once, and the sound starts when ready
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(activity.player).getState());
        // Idling the main looper delivers the prepared callback, which must then start the player.
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
    }

    private static void assertOpens(ShareActivity activity, String url) {
        // Takes the next started activity and requires it to be WebActivity with exactly this URL.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getDataString());
    }

    /** Waits for the memo dialog, checks its title and memo, types the new one and presses OK. */
    private static void memo(String title, String memo, String input) {
        // The wait needs the dialog to be showing with its custom view attached before that view
        // is read.
        TestSupport.waitFor("memo " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog view's first child is the title text and its second child is the memo field.
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        assertEquals(title, ((TextView) layout.getChildAt(0)).getText().toString());
        EditText field = (EditText) layout.getChildAt(1);
        assertEquals(memo, field.getText().toString());
        field.setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns false until a showing dialog has exactly this message; once it matches, it presses
     * the positive button, so a single poll inside waitFor both checks and dismisses the dialog.
     */
    private static boolean alert(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null
                || !message.equals(shadowOf(dialog).getMessage().toString())) {
            return false;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }
}
