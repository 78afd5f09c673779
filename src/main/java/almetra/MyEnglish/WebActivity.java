/*
 * Shows the page named by the launching intent in a full-screen WebView with JavaScript on,
 * logging navigation and console output. Every loaded URL gets an is_home=1 query parameter
 * inserted before any fragment. JavaScript alert, confirm and prompt calls are answered through
 * native dialogs that cannot be dismissed without a button. Back walks the web history first, the
 * options menu reloads, opens the page in another app or closes, and a gamepad B press closes.
 */
package almetra.MyEnglish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class WebActivity extends Activity {
    public static final String TAG = WebActivity.class.getSimpleName();

    public WebView webView;

    @Override
    public void onBackPressed() {
        // Walks back through web history and leaves the activity only when there is no earlier
        // page.
        if(webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);

        WebSettings settings = webView.getSettings();
        // Page scripts need this, and the dialog handlers below answer their alert, confirm and
        // prompt calls.
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load every link itself; the URL is only logged.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "[Console] " + cm.message());
                // Returning true marks the console message as handled.
                return true;
            }
            // The script waits on result, so the dialog is non-cancelable and closes only through
            // OK, which confirms it.
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                }).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms and Cancel cancels, which the page sees as true and false.
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }).show();
                return true;
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                // Builds a vertical layout with the message label above an editor prefilled with
                // the default value.
                LinearLayout ll = new LinearLayout(WebActivity.this);
                ll.setOrientation(LinearLayout.VERTICAL);

                TextView tv = new TextView(WebActivity.this);
                tv.setText(message);
                ll.addView(tv);

                final EditText et = new EditText(WebActivity.this);
                et.setText(defaultValue);
                ll.addView(et);

                new AlertDialog.Builder(WebActivity.this)
                        .setView(ll)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Returns the typed text to the page; Cancel returns no
                                        // value.
                                        result.confirm(et.getText().toString());
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }).show();
                return true;
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The activity title follows the page title.
                WebActivity.this.setTitle(title);
            }
        });

        setContentView(webView);
        // The launching intent goes through the same path as later intents.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // An intent without data loads nothing and keeps the current page.
        String url = intent.getDataString();
        if(url!=null) {
            Log.i(TAG, url);
            String hash = null;
            // Splits off the fragment so the parameter goes into the query; a '#' at index 0 is
            // not treated as a fragment.
            int p = url.indexOf('#');
            if (p > 0) {
                hash = url.substring(p + 1);
                url = url.substring(0, p);
            }
            // Because the fragment was already removed, a '?' inside it is ignored; e.g.
            // "page?a=1#top" becomes "page?a=1&is_home=1#top" and "page" becomes "page?is_home=1".
            if (url.contains("?"))
                url += "&is_home=1";
            else
                url += "?is_home=1";
            if(hash!=null)
                url += "#" + hash;
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids equal their string resource ids and the order values set the display order;
        // onOptionsItemSelected matches on them.
        menu.add(0, R.string.menu_reload, 0, R.string.menu_reload);
        menu.add(0, R.string.menu_extern, 1, R.string.menu_extern);
        menu.add(0, R.string.menu_close, 2, R.string.menu_close);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.string.menu_reload) {
            webView.reload();
            return true;
        }
        if(item.getItemId()==R.string.menu_extern) {
            // With no page loaded there is nothing to open outside.
            if(webView.getUrl()==null)
                return true;
            // Hands the current URL to whatever activity handles it, in a new task.
            Intent intent = new Intent();
            intent.setData(Uri.parse(webView.getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if(item.getItemId()==R.string.menu_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only gamepad or joystick keys are handled; B closes and every other such key is consumed
        // without action.
        int source = event.getSource();
        if ((source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return super.onKeyDown(keyCode, event);
        }
        if(keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            finish();
        }
        return true;
    }
}
