/*
 * Runs speech recognition on a WAV file through the speech SDK. The constructor sets up the SDK
 * and configures a single English recognizer that reads from a file. start records the caller's
 * callback and source path, then begins listening. The shared listener appends each partial
 * result's words to a buffer for that run until the last result arrives.
 */
package app.speech;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recognizes English speech from a WAV file and reports the joined text through its
 * ResultCallback.
 */
public final class SpeechRecognizerImpl implements Recognizer {
    public static final String TAG = SpeechRecognizerImpl.class.getSimpleName();

    /**
     * Created and configured once in the constructor; each start call only adds the source path
     * before listening.
     */
    public final SpeechRecognizer recognizer;
    public ResultCallback callback;
    /**
     * Holds the text of the current run; start replaces it with an empty builder, so results from
     * an earlier file don't carry over.
     */
    public StringBuilder resultBuilder;

    public SpeechRecognizerImpl(final Context context) {
        // Called before createRecognizer so the SDK utility is set up first.
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
        recognizer = SpeechRecognizer.createRecognizer(context, new InitListener() {
            @Override
            public void onInit(int code) {
                // Only logs the init code; a failed init is not reported to any ResultCallback.
                Log.d(TAG, "createRecognizer => " + code);
            }
        });
        recognizer.setParameter("language", "en_us");
        recognizer.setParameter("text_encoding", "utf-8");
        recognizer.setParameter("audio_format", "wav");
        // recognize from a file given by asr_source_path instead of the microphone
        recognizer.setParameter("audio_source", "-2");
    }

    public final RecognizerListener listener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            try {
                // Each chunk's JSON has a ws array of words, each with a cw list of candidates;
                // only the first candidate's w text is kept.
                final JSONArray words = (new JSONObject(recognizerResult.getResultString())).getJSONArray("ws");
                for(int i=0; i<words.length(); i++) {
                    try {
                        // Words are appended with no separator, and a word entry that fails to
                        // parse is skipped while the rest of the chunk is kept.
                        resultBuilder.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Partial results accumulate across calls, and the callback fires only with the
                // last one.
                if(isLast) callback.onResult(resultBuilder.toString());
            } catch (JSONException e) {
                // A chunk whose ws array can't be read is dropped whole; if that chunk is the last
                // one, onResult is not called for the run.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            // Errors reach the callback as the SDK's message text only, without any partial text
            // from the builder.
            callback.onError(speechError.getMessage());
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

        }
    };

    @Override
    public void start(final String wavPath, final ResultCallback callback) {
        Log.d(TAG, "start " + wavPath);
        // The builder and callback are shared with the listener, so a new start should wait until
        // the previous run has reported a result or an error.
        resultBuilder = new StringBuilder();
        this.callback = callback;
        // The path is set before startListening because file-source mode reads its audio from
        // asr_source_path.
        recognizer.setParameter("asr_source_path", wavPath);
        recognizer.startListening(listener);
    }
}
