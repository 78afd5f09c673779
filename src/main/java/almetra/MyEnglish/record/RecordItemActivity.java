/*
 * Prepares one recorded clip for upload. It plays the clip, fills the English field by speech
 * recognition or by picking a line from the clip's text file, translates English to Chinese over
 * HTTP, and uploads the audio with both texts for the chosen book. onCreate wires the views,
 * restores the book choice and calls onNewIntent. onNewIntent picks the clip by its "index" extra
 * and has Record.normalize write from the clip path to audioPath on a worker thread. Network work
 * also runs on background threads, which post results back through runOnUiThread.
 */
package almetra.MyEnglish.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.recorder.RecordManager;
import app.speech.Recognizer;
import app.speech.SpeechRecognizerImpl;
import app.update.HttpClient;
import app.update.TranslateListener;
import app.update.TranslateThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import almetra.MyEnglish.App;
import almetra.MyEnglish.LoginActivity;
import almetra.MyEnglish.R;
import almetra.MyEnglish.utils.Record;

public class RecordItemActivity extends Activity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, TextView.OnEditorActionListener {

    public static final String TAG = RecordItemActivity.class.getSimpleName();

    /**
     * One player is reused across plays; onCompletion resets it so setDataSource can be called
     * again for the next play.
     */
    public final MediaPlayer player = new MediaPlayer();

    public EditText englishText;
    public EditText chineseText;

    public Button playButton;
    public Button asrButton;
    public Button translateButton;
    public Button bookButton;
    public Button uploadButton;

    public SharedPreferences prefs;

    public Recognizer recognizer;
    public RecordManager.Clip clip;
    /**
     * The cache file written by Record.normalize in onNewIntent. Recognition and upload both read
     * it, while playback uses clip.path.
     */
    public String audioPath;

    /**
     * True between start and onCompletion; the play button toggles on it.
     */
    public boolean playing = false;
    /**
     * -1 until a book is chosen or restored from prefs. BookSelectListener sets it, and the upload
     * sends it as the b parameter.
     */
    public int bookId;

    @Override
    public void onClick(View v) {
        EditText editText;

        switch (v.getId()) {
            case R.id.btn_play:
                // A second press while playing stops through the same path as natural completion,
                // which resets the player and the button label.
                if (playing) {
                    onCompletion(player);
                } else {
                    try {
                        player.setDataSource(clip.path);
                        player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    player.start();
                    playButton.setText(R.string.btn_stop);
                    playing = true;
                }
                return;
            case R.id.btn_asr:
                // Stays disabled until asrCallback reports an empty result or an error; a
                // non-empty result leaves it off.
                asrButton.setEnabled(false);
                recognizer.start(audioPath, asrCallback);
                return;
            case R.id.btn_translate:
                // Re-enabled only by a failure or an empty result. A successful translation leaves
                // it disabled, and onEditorAction decides later from the Chinese field.
                translateButton.setEnabled(false);

                String query = englishText.getText().toString();

                final TranslateListener listener = new TranslateListener() {
                    @Override
                    public void onTranslateFailed(String error) {
                        Log.e(TAG, error);
                        Toast.makeText(RecordItemActivity.this, error, Toast.LENGTH_SHORT).show();
                        translateButton.setEnabled(true);
                    }

                    @Override
                    public void onTranslated(String result) {
                        if (result != null && !result.isEmpty()) {
                            chineseText.setText(result);
                        } else {
                            translateButton.setEnabled(true);
                        }
                    }
                };

                // The no-argument Handler binds to the looper of the current thread, which here is
                // the UI thread.
                Handler handler = new Handler() ;
                try {
                    // The salt is a random value from 0 to Integer.MAX_VALUE - 1, sent both inside
                    // the signature and as a parameter.
                    int salt = (int) (Math.random() * Integer.MAX_VALUE);
                    String appID = "YOUR_APP_ID";
                    String key = "YOUR_SECRET_KEY";
                    // Request signature over app id, query, salt and key
                    String sign = LoginActivity.md5(appID + query + salt + key);

                    // Encoding happens after signing, so the signature covers the raw text while
                    // the URL carries the encoded form.
                    query = URLEncoder.encode(query, "UTF-8");

                    String url = "http://api.fanyi.baidu.com/api/trans/vip/translate?q=" + query
                            + "&from=en&to=zh&appid=" + appID + "&salt=" + salt + "&sign=" + sign;

                    TranslateThread thread = new TranslateThread(url, handler, listener);
                    thread.start();
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    // Both checked exceptions go through the same listener path, which logs, shows
                    // a toast and re-enables the button.
                    listener.onTranslateFailed(e.getMessage());
                }
                return;
            // The two select buttons break out of the switch to chooseText with the matching
            // field; every other case returns early.
            case R.id.btn_select_english_text:
                editText = englishText;
                break;
            case R.id.btn_select_chinese_text:
                editText = chineseText;
                break;
            case R.id.btn_book:
                ProgressDialog pd = new ProgressDialog(RecordItemActivity.this);
                pd.setMessage("Loading...");
                pd.show();

                // BookLoader dismisses pd whether the fetch succeeds or fails.
                new BookLoader(this, pd).start();
                return;
            case R.id.btn_upload:
                final ProgressDialog dialog = new ProgressDialog(RecordItemActivity.this);
                dialog.setMessage("Uploading...");
                dialog.show();

                // user_id comes from the "MyEnglish" prefs and is -1 when absent. Both texts are
                // read here on the UI thread so the worker thread does not touch the views.
                int userId = getSharedPreferences("MyEnglish", MODE_PRIVATE).getInt("user_id", -1);
                String englishText = this.englishText.getText().toString();
                String chineseText = this.chineseText.getText().toString();

                new Thread() {
                    public void run() {
                        try {
                            File file = new File(audioPath);
                            // The whole file at audioPath is read into one array sized from its
                            // length and sent as the POST body with type audio/wave. The texts
                            // travel URL-encoded in the query string.
                            byte[] data = new byte[(int) file.length()];

                            FileInputStream fis = new FileInputStream(audioPath);
                            try {
                                fis.read(data);
                            } finally {
                                fis.close();
                            }

                            HttpClient httpClient = new HttpClient();
                            String body = stripBom(httpClient.readBody(httpClient.sendRequest("POST", String.format("%s/api_upload_sentence.php?u=%d&b=%d&s=%s&t=%s",
                                    App.baseUrl, userId, bookId, URLEncoder.encode(englishText, "UTF-8"), URLEncoder.encode(chineseText, "UTF-8")), data, "audio/wave")));
                            Log.d(TAG, body);
                            JSONObject obj = new JSONObject(body);
                            // A non-zero status becomes an exception carrying the server's
                            // message, so it reaches the same toast as network errors.
                            if (obj.getInt("status") != 0) {
                                throw new Exception(obj.getString("message"));
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    Toast.makeText(RecordItemActivity.this, "Upload success.", Toast.LENGTH_SHORT).show();
                                    // On success the clip is removed from RecordManager and the
                                    // screen closes.
                                    RecordManager.removeClip(clip);
                                    finish();
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    Toast.makeText(RecordItemActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
                return;
            default:
                return;
        }

        chooseText(editText);
    }

    /** Offers the non-empty lines of the clip's text file and puts the chosen one into the given field. */
    public final void chooseText(final EditText editText) {
        // If the text file is missing or unreadable, the error is only printed and the dialog
        // opens with whatever lines were read, possibly none.
        final List<String> choices = new ArrayList<>();

        try {
            // The lines come from a UTF-8 file whose name is the clip path with ".text" appended.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(clip.path + ".text"), "UTF-8"));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    if (!line.isEmpty()) {
                        choices.add(line);
                    }
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(this).setItems(choices.toArray(new String[choices.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editText.setText(choices.get(which));
            }
        }).show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // reset returns the player to its idle state, which setDataSource needs before the next
        // play.
        player.reset();
        playButton.setText(R.string.btn_play);

        playing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_item);

        // The path is fixed, so each clip opened overwrites the copy written for the previous one.
        audioPath = getCacheDir() + "/record_16k.wav";

        player.setOnCompletionListener(this);
        recognizer = new SpeechRecognizerImpl(this);

        englishText = findViewById(R.id.english_text);
        chineseText = findViewById(R.id.chinese_text);

        playButton = findViewById(R.id.btn_play);
        asrButton = findViewById(R.id.btn_asr);
        translateButton = findViewById(R.id.btn_translate);
        bookButton = findViewById(R.id.btn_book);
        uploadButton = findViewById(R.id.btn_upload);

        findViewById(R.id.btn_select_english_text).setOnClickListener(this);
        findViewById(R.id.btn_select_chinese_text).setOnClickListener(this);

        englishText.setOnEditorActionListener(this);
        chineseText.setOnEditorActionListener(this);

        playButton.setOnClickListener(this);
        asrButton.setOnClickListener(this);
        translateButton.setOnClickListener(this);
        bookButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);

        prefs = getSharedPreferences("record", MODE_PRIVATE);

        // Restores the choice saved by BookSelectListener; without one, bookId is -1 and the
        // button shows the prompt.
        bookId = prefs.getInt("book_id", -1);
        bookButton.setText(prefs.getString("book_name", "(Select Book First)"));

        // The launch intent goes through the same path as a later onNewIntent.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Recognition is offered only while the English field is empty, and translation only while
        // the Chinese field is empty. Returning false leaves the default editor action handling in
        // place.
        asrButton.setEnabled(englishText.getText().length() == 0);
        translateButton.setEnabled(chineseText.getText().length() == 0);
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        RecordManager.paused = false;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        RecordManager.paused = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A missing extra picks the first clip.
        int index = intent.getIntExtra("index", 0);
        this.clip = RecordManager.getClip(index);

        englishText.setText("");
        chineseText.setText("");

        // Both stay off until the worker thread finishes writing audioPath, because both read that
        // file.
        asrButton.setEnabled(false);
        uploadButton.setEnabled(false);

        new Thread() {
            @Override
            public void run() {
                Record.normalize(clip.path, audioPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        asrButton.setEnabled(true);
                        uploadButton.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    /**
     * Removes one leading U+FEFF if present. An empty string makes charAt(0) throw
     * StringIndexOutOfBoundsException, which the callers' catch blocks turn into an error toast.
     */
    public static String stripBom(String s) {
        return (s.charAt(0) == '\uFEFF') ? s.substring(1) : s;
    }

    public final Recognizer.ResultCallback asrCallback = new Recognizer.ResultCallback() {
        @Override
        public void onResult(String result) {
            // An empty result re-enables the button for another try; a non-empty one fills the
            // English field and leaves the button disabled.
            if (result == null || result.isEmpty()) {
                asrButton.setEnabled(true);
                return;
            }
            englishText.setText(result);
        }

        @Override
        public void onError(String error) {
            // A null error is logged as an empty string, while the toast gets the raw message.
            Log.e(TAG, "onFail: " + (error == null ? "" : error));

            Toast.makeText(RecordItemActivity.this, error, Toast.LENGTH_SHORT).show();
            asrButton.setEnabled(true);
        }
    };
}
