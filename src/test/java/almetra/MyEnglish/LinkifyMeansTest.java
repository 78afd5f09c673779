package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StudyServer;

/** Job 12: word-form notes in a meaning become links that look their word up. */
@RunWith(RobolectricTestRunner.class)
public class LinkifyMeansTest {
    @Test
    public void formNotesLinkTheirWords() {
        StudyServer.start();
        TestSupport.login("alice", "secret1");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.service.example/content/a.html"))).setup().get();

        assertEquals("n. book的复数 -> book", links(activity, "n. book的复数"));
        // each word of a 和 chain is linked, in order
        assertEquals("v. lie和lain的过去式 -> lie lain", links(activity, "v. lie和lain的过去式"));
        // the chain goes back from the note only
        assertEquals("v. look的过去式和过去分词 -> look", links(activity, "v. look的过去式和过去分词"));
        assertEquals("n. 书；书籍；本子 ->", links(activity, "n. 书；书籍；本子"));
    }

    /** The text, then each link's words, each after checking that a tap looks that very word up. */
    private static String links(ShareActivity activity, String means) {
        Spanned spanned = activity.linkifyMeans(means);
        String s = spanned + " ->";
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            String word = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
            activity.wordText.setText("");
            span.onClick(activity.meansViews[0]);
            TestSupport.waitFor(word, () -> word.equals(activity.wordText.getText().toString()));
            s += " " + word;
        }
        return s;
    }
}
