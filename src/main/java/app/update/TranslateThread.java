/*
 * Runs one HTTP GET on its own thread and posts either the parsed result or the error to the given
 * Handler, so the listener is called on that handler's thread.
 */
package app.update;

import android.os.Handler;

import org.json.JSONObject;

public final class TranslateThread extends Thread {
    public final String text;
    public final Handler handler;
    public final TranslateListener listener;

    public TranslateThread(String text, Handler handler, TranslateListener listener) {
        this.text = text;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // text is used as the whole request URL, and the reply must contain
            // trans_result[0].dst; a missing key or an empty array goes to the failure callback.
            final String translated = new JSONObject(new HttpClient().get(this.text))
                    .getJSONArray("trans_result").getJSONObject(0).getString("dst");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TranslateThread.this.listener.onTranslated(translated);
                }
            });
        } catch (final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The message may be null when the exception carries none.
                    TranslateThread.this.listener.onTranslateFailed(e.getMessage());
                }
            });
        }
    }
}
