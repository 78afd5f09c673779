/*
 * Checks the in-app web page screen as App.openWebPage opens it. The loaded URL gets an
 * "is_home=1" marker, and the menu offers reload, open outside and close. The page's alert,
 * confirm and prompt calls are answered through the app's own dialogs. Back walks the page history
 * before leaving, and gamepad keys are consumed, with B closing the page.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Job 8: pages opened as App.openWebPage opens them. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * openWebPage is called with the application context, so the started intent is read from the
     * application's shadow rather than from an activity's.
     */
    private static ActivityController<WebActivity> open(String url) {
        App.openWebPage(RuntimeEnvironment.getApplication(), url);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    @Test
    public void opensPagesWithMarkerMenuDialogsAndHistory() {
        // the marker goes after the query and before the fragment
        assertEquals("http://api.service.example/content/?is_home=1",
                shadowOf(open("http://api.service.example/content/").get().webView).getLastLoadedUrl());
        ActivityController<WebActivity> controller = open("http://api.service.example/content/my_word.php?id=3#top");
        WebActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("http://api.service.example/content/my_word.php?id=3&is_home=1#top", web.getLastLoadedUrl());

        // menu: reload, open outside, close
        shadowOf(activity).clickMenuItem(R.string.menu_reload);
        assertEquals(1, web.getReloadInvocations());
        shadowOf(activity).clickMenuItem(R.string.menu_extern);
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.webView.getUrl(), outside.getDataString());
        // The outside intent carries the current page URL and needs FLAG_ACTIVITY_NEW_TASK to open
        // another app's activity.
        assertTrue((outside.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // page dialogs: alert, confirm, prompt answer the page
        WebChromeClient chrome = web.getWebChromeClient();
        // Slot 0 counts completions of plain JsResults from alert and confirm, and slot 1 counts
        // completions of prompts.
        final int[] answers = new int[2];
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answers[result instanceof JsPromptResult ? 1 : 0]++;
            }
        };
        // Returning true tells the WebView that the app shows its own dialog and will complete the
        // result itself. The dialog cannot be cancelled, so the page always gets an answer.
        assertTrue(chrome.onJsAlert(activity.webView, "u", "Hello", new JsResult(receiver)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(alert).getMessage().toString());
        assertFalse(shadowOf(alert).isCancelable());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(activity.webView, "u", "Sure?", confirm);
        // The negative button cancels the confirm result, which the cancelled check below reads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsPromptResult prompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(activity.webView, "u", "Name?", "Tom", prompt);
        AlertDialog promptDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt dialog's view is a LinearLayout whose second child is the field, filled with
        // the page's default value.
        EditText field = (EditText) ((LinearLayout) shadowOf(promptDialog).getView()).getChildAt(1);
        assertEquals("Tom", field.getText().toString());
        field.setText("Ann");
        promptDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets any completions the dialogs posted reach the receiver
        // before the counts are read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers[0]);
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals("Ann", prompt.getStringResult());

        // back walks the history first, then leaves
        web.pushEntryToHistory("http://api.service.example/content/a");
        web.pushEntryToHistory("http://api.service.example/content/b");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.string.menu_close);
        assertTrue(activity.isFinishing());

        // a gamepad B closes the page, other keys are consumed
        WebActivity other = open("http://api.service.example/log/").get();
        KeyEvent b = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
        KeyEvent a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // A non-B gamepad key still returns true, so it is consumed without closing the page.
        assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, a));
        assertFalse(other.isFinishing());
        assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, b));
        assertTrue(other.isFinishing());
    }
}
