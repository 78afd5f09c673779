/*
 * Plays a study item's audio as a sequence of sources on one shared MediaPlayer, then tells the
 * caller when it has finished. play stores the item, speed, callback and source list, then calls
 * playNext, which steps an index through the list. A clip ends either through the completion
 * listener or, when it has an end time, through a progress poll; both lead back to playNext until
 * the list runs out. stop clears the item and callback and resets the player only when a clip was
 * set on it.
 */
package app.study;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {

    public interface PlayCallback {
        void onComplete(final StudySession.StudyItem item, float speed);
    }

    public interface PlayToken {}

    public static final String TAG = AudioPlayer.class.getSimpleName();

    public static AudioPlayer instance;

    public final Context context;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the progress poll runs
     * there and the player must be built on a thread that has a looper.
     */
    public final Handler handler = new Handler();
    public final MediaPlayer player = new MediaPlayer();
    /**
     * End of the current clip in milliseconds; progressChecker reads it only while a clip with a
     * nonzero end is playing.
     */
    public int maxPosition;
    public int[] sourceTypes = {};
    /**
     * Position in sourceTypes of the source now playing; play sets it to -1 so that the first
     * playNext moves it to 0.
     */
    public int index = 0;
    public StudySession.StudyItem item = null;
    public float speed = 1f;
    public PlayCallback callback = null;
    /**
     * Holds token while a data source is set on the player and null otherwise, so stop knows
     * whether the player needs a reset.
     */
    public PlayToken currentToken = null;

    public final PlayToken token = new PlayToken() {};

    public final Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms and cuts the clip once playback passes maxPosition; otherwise the
            // player would run on to the end of the file. Example: an endMs of 5000 stops at the
            // first check after 5000 ms, up to about 100 ms late.
            if(player.getCurrentPosition() > maxPosition) {
                player.stop();
                player.reset();
                playNext();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    public final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.reset();
            // A clip can end on its own before its end time, so the pending poll is removed to
            // keep it from cutting the next clip.
            handler.removeCallbacks(progressChecker);
            playNext();
        }
    };

    public AudioPlayer(Context context) {
        this.context = context;
        player.setOnCompletionListener(completionListener);
    }

    public final void playNext() {
        // Copied first because reaching the end clears this.item before the callback receives it.
        final StudySession.StudyItem item = this.item;
        if(++index >= sourceTypes.length) {
            // State is cleared before onComplete runs, so the callback can call play again without
            // its new state being wiped.
            final PlayCallback callback = this.callback;
            this.item = null;
            this.callback = null;
            currentToken = null;
            if(callback != null) callback.onComplete(item, speed);
            return;
        }
        try {
            // 1: the item's voice, 2: the memo recording; any other type is skipped
            if(sourceTypes[index] == 1) {
                final StudySession.AudioClip clip = item.pickVoice(context);
                if((clip == null) || (clip.path == null)) {
                    currentToken = null;
                    Log.d(TAG, "play: " + item.name);
                    // A missing voice is skipped by recursing to the next source; each call
                    // advances index, so the depth is at most the number of sources.
                    playNext();
                    return;
                }
                currentToken = token;
                Log.d(TAG, "play: " + clip.path + " [" + clip.beginMs + " ~ " + clip.endMs + "]");
                // An end of 0 means play to the end of the file, so no poll is started.
                if(clip.endMs != 0) {
                    maxPosition = clip.endMs;
                    handler.post(progressChecker);
                }
                player.setDataSource(clip.path);
                player.prepare();
                // Speed is applied only on API 23 and later, where PlaybackParams exists; older
                // devices play at normal speed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final PlaybackParams playbackParams = player.getPlaybackParams();
                    playbackParams.setSpeed(speed);
                    player.setPlaybackParams(playbackParams);
                }
                // Seeks to the clip's begin offset after prepare, because seeking needs a prepared
                // player.
                player.seekTo(clip.beginMs);
                player.start();
            } else if(sourceTypes[index] == 2) {
                final StudySession.AudioClip clip = item.buildClip(context, item.memoVoice);
                // Unlike the voice source, the memo file is also checked on disk, so a recorded
                // path whose file no longer exists is skipped.
                final File file = (clip == null) || (clip.path == null) ? null : new File(clip.path);
                if((file == null) || !file.exists()) {
                    currentToken = null;
                    Log.d(TAG, "play: " + item.memo);
                    playNext();
                    return;
                }
                currentToken = token;
                Log.d(TAG, "play: " + file.getAbsolutePath() + " [" + clip.beginMs + " ~ " + clip.endMs + "]");
                if(clip.endMs != 0) {
                    maxPosition = clip.endMs;
                    handler.post(progressChecker);
                }
                player.setDataSource(file.getAbsolutePath());
                player.prepare();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final PlaybackParams playbackParams = player.getPlaybackParams();
                    playbackParams.setSpeed(speed);
                    player.setPlaybackParams(playbackParams);
                }
                player.seekTo(clip.beginMs);
                player.start();
            } else {
                playNext();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A clip that can't be played is skipped as if it had ended.
            completionListener.onCompletion(player);
        }
    }

    public final void play(final StudySession.StudyItem item, final float speed, final PlayCallback callback, final int ...sourceTypes) {
        // Stopping first drops the previous callback, so an interrupted sequence never reports
        // completion.
        stop();
        this.sourceTypes = sourceTypes;
        this.item = item;
        this.speed = speed;
        this.callback = callback;
        // Set to -1 so that playNext's pre-increment starts at the first source; an empty list
        // completes at once and calls the callback.
        index = -1;
        playNext();
    }

    public final void stop() {
        item = null;
        callback = null;
        handler.removeCallbacks(progressChecker);
        final PlayToken token = currentToken;
        currentToken = null;
        // Resets only when a clip was set, which returns the player to idle so the next
        // setDataSource is accepted.
        if(token != null) player.reset();
    }
}
