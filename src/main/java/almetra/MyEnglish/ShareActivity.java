/*
 * Shows a web page or shared text in a WebView and overlays a native dictionary panel for words
 * picked from it. After each page load a bundled script is injected, and pages call back through a
 * bridge named MyEnglish. A word click runs searchDict, which uses fetchJson to get JSON on a
 * background thread and then fills rows of phonetics, meanings and pronunciation buttons on the
 * main thread. Tapping a row starts editUserWord, a chain of dialogs and further fetchJson calls
 * that adds or updates the user's memo. The view arrays built in onCreate, voiceUrls and
 * clickEnabled are shared by these steps, so onCreate must run before any lookup.
 */
package almetra.MyEnglish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.update.HttpClient;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareActivity extends Activity {
    public static final String TAG = ShareActivity.class.getSimpleName();

    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted here,
     * including all fetchJson callbacks, runs on the UI thread and may touch views.
     */
    public final Handler handler = new Handler();
    /**
     * One player is shared by all speech buttons: playSound resets it before each new source, and
     * onDestroy releases it.
     */
    public final MediaPlayer player = new MediaPlayer();

    public WebView webView;
    public View dictView;
    public TextView wordText;
    /**
     * Row 0 is the compact layout used when a lookup returns exactly one entry; rows 1 to 3 hold
     * up to three entries otherwise.
     */
    public TextView[] phonticViews;
    public TextView[] meansViews;
    public View[] phonticLines;
    /**
     * Indexed by row and then by button, with four buttons per row; the entry at [x][y] plays
     * voiceUrls[x][y].
     */
    public View[][] speechButtons;
    /**
     * Rebuilt by each successful searchDict. Hidden buttons have no URL, so only visible buttons
     * reach a filled slot.
     */
    public String[][] voiceUrls;

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history first, so Back leaves the activity only
        // when no earlier page is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Labels that the dictionary meanings place after a word joined by "的". linkifyMeans turns the
     * Latin word just before each label into a link to that word.
     */
    public static final String[] WORD_FORM_TAGS = {
        "复数",
        "名词复数",
        "复数形式",
        "第三人称单数",
        "现在分词",
        "过去式",
        "过去分词",
        "比较级",
        "最高级"
    };

    /**
     * Cleared for 100 ms when a link inside a meaning is tapped. The means view's own click
     * listener checks it, so the tap looks up the linked word without also opening the edit
     * dialog.
     */
    public boolean clickEnabled = true;

    /**
     * Encodes for a URL query using form encoding, so "a b" becomes "a+b". UTF-8 is always
     * supported, so the catch only wraps a checked exception.
     */
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AndroidRuntimeException(e);
        }
    }

    /**
     * Works on HTML-escaped text, where the Chinese characters have become numeric entities.
     * Because of that, the tag is escaped before searching, and the letter scan collects only
     * Latin letters. For "went的过去式", i lands at 4, j walks back to 0, and "went" is wrapped in a
     * link.
     */
    public final Spanned linkifyMeans(String withTags) {
        String withLinks = Html.escapeHtml(withTags);
        for (String tag : WORD_FORM_TAGS) {
            String t = "的" + tag;
            // Only the first occurrence of each tag is linked. When the tag is absent, i is -1,
            // the space loop does not run, and the i <= 0 check ends the search.
            int i = withLinks.indexOf(Html.escapeHtml(t));
            while (true) {
                while (i > 0 && Character.isSpaceChar(withLinks.charAt(i - 1))) {
                    -- i;
                }
                // A tag at the very start, or preceded only by spaces, has no word before it, so
                // nothing is linked.
                if (i <= 0) {
                    break;
                }
                int j = i;
                while (j > 0 && Character.isLetter(withLinks.charAt(j - 1))) {
                    -- j;
                }
                String word = withLinks.substring(j, i);
                // The text before j is unchanged by the insertion, so the check below and the
                // index j - length still refer to the right place.
                withLinks = withLinks.substring(0, j) + "<a href='"+word+"'>"+word+"</a>" + withLinks.substring(i);
                if (withLinks.substring(0, j).endsWith(Html.escapeHtml("和"))) {
                    // 多个时态，向前重复搜索
                    i = j - Html.escapeHtml("和").length();
                    continue;
                }
                break;
            }
        }
        Spanned spanned = Html.fromHtml(withLinks);
        // Only a SpannableStringBuilder result can have its spans swapped in place. Any other
        // Spanned is returned with its plain URL links.
        if (spanned instanceof SpannableStringBuilder) {
            SpannableStringBuilder builder = (SpannableStringBuilder) spanned;
            URLSpan[] spans = builder.getSpans(0, builder.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = builder.getSpanStart(span);
                int end = builder.getSpanEnd(span);
                final String url = span.getURL();
                Log.d(TAG, url);
                // Each URLSpan's target is the bare word put in href above. The span is replaced
                // at the same range by a ClickableSpan that looks the word up through searchDict
                // instead of opening a URL.
                builder.removeSpan(span);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        clickEnabled = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickEnabled = true;
                            }
                        }, 100);
                        searchDict(url);
                    }
                };
                builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanned;
    }

    /**
     * Asks the server to prepare a record for word and phonetic, then shows its current memo for
     * editing. What happens next depends on the reply: a user_word_id of 0, which is also what
     * optInt gives when the field is missing, adds a new user word. A memo equal to the old one
     * only reports that nothing changed. Any other memo asks whether tasks should also be updated,
     * then sends updateUserWord with ut set to 1 or 0.
     */
    public final void editUserWord(final String word, final String phontic) {
        fetchJson("/content/read.js.php?f=prepareUserWord&w=" + urlEncode(word) + "&ph=" + urlEncode(phontic),
                new ResultCallback() {
            @Override
            public void onSuccess(final Object result) {
                final JSONObject object = (JSONObject) result;
                Log.d(TAG, "onOK: " + object.toString());
                showEditDialog(word + " [" + phontic + "]", object.optString("user_memo"),
                        new PromptCallback() {
                    @Override
                    public void onInput(String input) {
                        Log.d(TAG, "onPrompt: " + input);
                        // showEditDialog passes null only from its Cancel button. An empty memo
                        // from OK is still sent.
                        if (input == null) {
                            return; // Cancel
                        }

                        // Catches failures raised while building the request, such as the
                        // encoding, and shows them in an alert. Network and server errors arrive
                        // through onError instead.
                        try {
                            if (object.optInt("user_word_id") == 0) {
                                fetchJson("/content/read.js.php?f=addUserWord&w=" + object.optInt("word_id") +
                                        "&m=" + urlEncode(input), new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object r) {
                                        showAlert("Word '"+word+"' added.", null);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        showAlert(e.toString(), null);
                                    }
                                });
                            } else if (object.optString("user_memo").equals(input)) {
                                showAlert("Word '"+word+"' not changed.", null);
                            } else {
                                showConfirm("Also update tasks?", new ConfirmCallback() {
                                    @Override
                                    public void onChoice(boolean updateTask) {
                                        fetchJson("/content/read.js.php?f=updateUserWord&uw=" + object.optInt("user_word_id") +
                                                "&m=" + urlEncode(input) + "&ut=" + (updateTask ? 1 : 0), new ResultCallback() {
                                            @Override
                                            public void onSuccess(Object r) {
                                                showAlert("Word '"+word+"' updated.", null);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                showAlert(e.toString(), null);
                                            }
                                        });
                                    }
                                });
                            }
                        } catch (Exception e) {
                            showAlert(e.toString(), null);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                showAlert(e.toString(), null);
            }
        });
    }

    /**
     * Cannot be dismissed by Back or an outside tap, so the callback is always reached through one
     * of the two buttons: OK gives the typed text, and Cancel gives null. The JS prompt handler
     * and editUserWord both rely on this.
     */
    public final void showEditDialog(String message, String initText, PromptCallback callback) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        {
            TextView titleView = new TextView(this);
            titleView.setText(message);
            layout.addView(titleView);
        }
        final EditText editText = new EditText(this);
        editText.setText(initText);
        layout.addView(editText);

        new AlertDialog.Builder(this)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onInput(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onInput(null);
                    }
                })
                .show();
    }

    /**
     * Runs the GET on a new thread and posts the outcome to the handler, so callbacks run on the
     * UI thread. The reply must be a JSON object whose "status" is 0. For example,
     * {"status":2,"message":"x"} reaches onError as "(2) x". Parse errors, network errors and a
     * missing status take the same path. On success, only the "result" field is passed on, and it
     * may be null.
     */
    public final void fetchJson(final String path, final ResultCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpClient client = new HttpClient();
                    final JSONObject json = new JSONObject(client.get(App.baseUrl + path));
                    int status = json.getInt("status");
                    if (status != 0) {
                        throw new Exception("(" + status + ") " + json.optString("message"));
                    }
                    final Object result = json.opt("result");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The callback is optional; a null callback makes OK just close the alert.
     */
    public final void showAlert(String message, final AlertCallback callback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .show();
    }

    /**
     * Cannot be cancelled, so exactly one onChoice call follows each dialog, and the callback must
     * not be null.
     */
    public final void showConfirm(String message, final ConfirmCallback callback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onChoice(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onChoice(false);
                    }
                })
                .show();
    }

    public final void playSound(String url) {
        Log.d(TAG, "play: " + url);
        try {
            // The player may still hold a previous source
            player.reset();
            player.setDataSource(url);
            // Prepared in the background, so a slow network doesn't hold the screen
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a word and fills the dictionary panel. Exactly one result uses row 0 and hides rows
     * 1 to 3. Any other count, including zero, hides row 0 and fills up to three of rows 1 to 3.
     * For example, two results show rows 1 and 2 and hide row 3, and zero results show only the
     * word.
     */
    public final void searchDict(final String word) {
        fetchJson("/content/read.js.php?f=searchDict&w=" + urlEncode(word), new ResultCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(final Object result) {
                // The cast assumes the server's "result" is a JSON array, as searchDict replies
                // send.
                JSONArray results = (JSONArray) result;
                wordText.setText(word);
                final int size = results.length();
                if (size == 1) {
                    JSONObject single = results.optJSONObject(0);
                    // The leading space and brackets are removed again by the row click listener
                    // in onCreate before the phonetic is sent to editUserWord.
                    phonticViews[0].setText(" [" + single.optString("phontic", "-") + "]");
                    meansViews[0].setText(linkifyMeans(single.optString("means")));
                    voiceUrls = new String[size][];
                    JSONArray voices = single.optJSONArray("voices");
                    int vSize = voices != null ? voices.length() : 0;
                    voiceUrls[0] = new String[vSize];
                    int i;
                    for (i = 0; i < vSize; ++ i) {
                        voiceUrls[0][i] = voices.optString(i);
                        speechButtons[0][i].setVisibility(View.VISIBLE);
                    }
                    for (; i < 4; ++ i) {
                        speechButtons[0][i].setVisibility(View.GONE);
                    }
                    meansViews[0].setVisibility(View.VISIBLE);
                    // phonticLines[0] is null, so row 0 is shown through its means view alone and
                    // only rows 1 to 3 have line views to toggle.
                    phonticLines[1].setVisibility(View.GONE);
                    meansViews[1].setVisibility(View.GONE);
                    phonticLines[2].setVisibility(View.GONE);
                    meansViews[2].setVisibility(View.GONE);
                    phonticLines[3].setVisibility(View.GONE);
                    meansViews[3].setVisibility(View.GONE);
                } else {
                    phonticViews[0].setText("");
                    meansViews[0].setVisibility(View.GONE);
                    for (View button : speechButtons[0]) {
                        button.setVisibility(View.GONE);
                    }
                    // Sized size + 1 so that row numbers can index it directly. Slot 0 stays null
                    // because row 0's buttons are all hidden here.
                    voiceUrls = new String[size + 1][];
                    int i = 0;
                    for (; i < size && i < 3; ++ i) {
                        JSONObject single = results.optJSONObject(i);
                        phonticViews[i + 1].setText("[" + single.optString("phontic", "-") + "]");
                        JSONArray voices = single.optJSONArray("voices");
                        int vSize = voices != null ? voices.length() : 0;
                        voiceUrls[i + 1] = new String[vSize];
                        int j;
                        for (j = 0; j < vSize; ++ j) {
                            voiceUrls[i + 1][j] = voices.optString(j);
                            speechButtons[i + 1][j].setVisibility(View.VISIBLE);
                        }
                        for (; j < 4; ++ j) {
                            speechButtons[i + 1][j].setVisibility(View.GONE);
                        }
                        meansViews[i + 1].setText(linkifyMeans(single.optString("means")));
                        phonticLines[i + 1].setVisibility(View.VISIBLE);
                        meansViews[i + 1].setVisibility(View.VISIBLE);
                    }
                    // Hides leftover rows from an earlier lookup that had more entries.
                    for (; i < 3; ++ i) {
                        phonticLines[i + 1].setVisibility(View.GONE);
                        meansViews[i + 1].setVisibility(View.GONE);
                    }
                }

                // The panel is shown only after the rows are filled. It stays visible until the
                // close button hides it.
                dictView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                showAlert(e.toString(), null);
            }
        });
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        webView = findViewById(R.id.web_view);
        dictView = findViewById(R.id.dict_view);
        wordText = findViewById(R.id.txt_word);
        // The four arrays in this block share the row numbering used by searchDict. Row 0 has no
        // phonetic line view, so phonticLines holds null there.
        phonticViews = new TextView[] {
                findViewById(R.id.txt_phontic0),
                findViewById(R.id.txt_phontic1),
                findViewById(R.id.txt_phontic2),
                findViewById(R.id.txt_phontic3)
        };
        phonticLines = new LinearLayout[] {
                null, findViewById(R.id.line_phontic1),
                findViewById(R.id.line_phontic2),
                findViewById(R.id.line_phontic3)
        };
        meansViews = new TextView[] {
                findViewById(R.id.txt_means0),
                findViewById(R.id.txt_means1),
                findViewById(R.id.txt_means2),
                findViewById(R.id.txt_means3)
        };
        speechButtons = new ImageView[][] {
                {
                        findViewById(R.id.img_speech01),
                        findViewById(R.id.img_speech02),
                        findViewById(R.id.img_speech03),
                        findViewById(R.id.img_speech04)
                }, {
                findViewById(R.id.img_speech11),
                findViewById(R.id.img_speech12),
                findViewById(R.id.img_speech13),
                findViewById(R.id.img_speech14)
        }, {
                findViewById(R.id.img_speech21),
                findViewById(R.id.img_speech22),
                findViewById(R.id.img_speech23),
                findViewById(R.id.img_speech24)
        }, {
                findViewById(R.id.img_speech31),
                findViewById(R.id.img_speech32),
                findViewById(R.id.img_speech33),
                findViewById(R.id.img_speech34)
        }
        };
        // Opens the translate page with the whole word text in the fragment, with newlines written
        // as %0A.
        wordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String word = ((TextView) view).getText().toString();
                App.openWebPage(ShareActivity.this, App.baseUrl + "/content/translate.php#" + word.replace("\n", "%0A"));
            }
        });
        // Each row's phonetic and meaning share one listener. It sends the shown word and the
        // row's phonetic, stripped of spaces and brackets, to editUserWord.
        for (int j = 0; j < 4; ++ j) {
            final int index = j;
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickEnabled) {
                        String word = wordText.getText().toString();
                        String phontic = phonticViews[index].getText().toString().trim()
                                .replace("[", "").replace("]", "");
                        editUserWord(word, phontic);
                    }
                }
            };
            phonticViews[j].setOnClickListener(l);
            meansViews[j].setOnClickListener(l);
        }
        // LinkMovementMethod is what makes the ClickableSpans from linkifyMeans respond to taps.
        for (TextView meansView : meansViews) {
            meansView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        for (int i = 0; i < speechButtons.length; ++ i) {
            for (int j = 0; j < speechButtons[i].length; ++ j) {
                // Copies of the loop indices, because the listener runs later and needs fixed
                // values.
                final int x = i, y = j;
                speechButtons[i][j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playSound(voiceUrls[x][y]);
                    }
                });
            }
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dictView.setVisibility(View.GONE);
            }
        });


        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File URLs may not read other files or other origins. Shared text is loaded as data
        // rather than from a file.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // The script is injected again after every finished load, including reloads and in-page
        // navigation, so each page gets the bridge-calling code.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String js;
                try (InputStream is = getResources().openRawResource(R.raw.share_activity)) {
                    // Reads the number of bytes reported by available(), looping because read may
                    // return fewer. An early end of stream becomes an EOFException, which is then
                    // rethrown unchecked.
                    int n = is.available();
                    byte[] buf = new byte[n];
                    for (int off = 0; off < n; ) {
                        int r = is.read(buf, off, n - off);
                        if (r < 0) {
                            throw new EOFException();
                        }
                        off += r;
                    }
                    js = new String(buf, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new AndroidRuntimeException(e);
                }
                webView.evaluateJavascript(js, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "[Console] #" + consoleMessage.lineNumber() + " " + consoleMessage.message());
                return true;
            }

            // JS alert, confirm and prompt are mapped to this activity's own dialogs. Returning
            // true means the page waits until result is confirmed or cancelled, which each
            // dialog's non-cancelable buttons guarantee.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                showAlert(message, new AlertCallback() {
                    @Override
                    public void onConfirm() {
                        result.confirm();
                    }
                });
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                showConfirm(message, new ConfirmCallback() {
                    @Override
                    public void onChoice(boolean confirmed) {
                        if (confirmed) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                showEditDialog(message, defaultValue, new PromptCallback() {
                    @Override
                    public void onInput(String input) {
                        if (input != null) {
                            result.confirm(input);
                        } else {
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        // Exposes JsBridge to page scripts as the global MyEnglish. The menu's parse-text action
        // relies on this name.
        webView.addJavascriptInterface(new JsBridge(), "MyEnglish");

        // Handles the launching intent through the same path as later intents, after all views and
        // the WebView are set up.
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.string.menu_reload, 0, R.string.menu_reload);
        menu.add(0, R.string.menu_parse_text, 1, R.string.menu_parse_text);
        menu.add(0, R.string.menu_close, 2, R.string.menu_close);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, intent.toUri(0));

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                StringBuilder buf = new StringBuilder();

                final String title = intent.getStringExtra(Intent.EXTRA_TITLE);
                if (title != null) {
                    buf.append("<title>").append(TextUtils.htmlEncode(title)).append("</title>");
                }

                int currPos = 0;
                while (currPos < text.length()) {
                    int found = text.indexOf("http://", currPos);
                    int https = text.indexOf("https://", currPos);
                    if (found < 0 || (https >= 0 && https < found)) {
                        found = https;
                    }
                    if (found < 0) {
                        buf.append(TextUtils.htmlEncode(text.substring(currPos)));
                        break;
                    } else {
                        buf.append(TextUtils.htmlEncode(text.substring(currPos, found)));
                        // The URL ends at the nearest space, tab, CR or LF after its start, or at
                        // the end of the text if there is none.
                        currPos = Integer.MAX_VALUE;
                        for (char c : " \t\r\n".toCharArray()) {
                            int p = text.indexOf(c, found);
                            if (p >= 0 && p < currPos) {
                                currPos = p;
                            }
                        }
                        if (currPos == Integer.MAX_VALUE) {
                            currPos = text.length();
                        }
                        String url = TextUtils.htmlEncode(text.substring(found, currPos));
                        buf.append("<a href=\"").append(url).append("\">").append(url).append("</a>");
                    }
                }
                String html = buf.toString();
                Log.d(TAG, html);
                webView.loadData(html, "text/html", "UTF-8");
            }
        } else {
            String url = intent.getDataString();
            Log.d(TAG, url);
            webView.loadUrl(url);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The menu items use their string resource ids as item ids, as added in
        // onCreateOptionsMenu.
        if (item.getItemId() == R.string.menu_reload) {
            webView.reload();
            return true;
        }
        if (item.getItemId() == R.string.menu_parse_text) {
            // Calls back into JsBridge.read with the page's visible text.
            String js = "MyEnglish.read(document.body.innerText)";
            webView.evaluateJavascript(js, null);
            return true;
        }
        if (item.getItemId() == R.string.menu_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Used by fetchJson. Exactly one of the two methods is called for each request, always on the
     * UI thread.
     */
    public interface ResultCallback {
        void onSuccess(Object result);
        void onError(Exception e);
    }

    public interface AlertCallback {
        void onConfirm();
    }

    public interface ConfirmCallback {
        void onChoice(boolean confirmed);
    }

    public interface PromptCallback {
        void onInput(String input);
    }


    /**
     * Each method is reachable from page scripts as MyEnglish.read, MyEnglish.clickWord and
     * MyEnglish.toast.
     */
    public class JsBridge {
        @JavascriptInterface
        public void read(String text) {
            Log.d(TAG, "read: " + text);
            // Opens the reading page with "@" plus the text in the fragment, writing newlines as
            // %0A as the word-text click does.
            App.openWebPage(ShareActivity.this, App.baseUrl + "/content/read.php#@" + text.replace("\n", "%0A"));
        }

        @JavascriptInterface
        public void clickWord(String word) {
            // searchDict only starts a fetch here; the panel is updated later through the handler
            // on the UI thread.
            searchDict(word);
        }

        @JavascriptInterface
        public void toast(String message) {
            Toast.makeText(ShareActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

}
