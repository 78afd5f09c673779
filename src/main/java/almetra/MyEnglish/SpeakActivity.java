/*
 * Runs a listen-and-recall drill over the items of a StudySession, with one ViewPager page per
 * item. Each unpassed page hides its word and plays its audio; "know" reveals the word and
 * switches the buttons to a self-graded correct/wrong choice, while a failure reveals the word and
 * replays the audio a few times before moving on. The click listeners, the audio callback and the
 * lifecycle methods share the state and remaining fields, and refreshState acts on them. The
 * session position and the pager are kept in step in both directions. After the last page a wait
 * dialog holds the screen until the session reports no pending work, and gamepad keys mirror the
 * touch controls.
 */
package almetra.MyEnglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import app.study.EnableButtonsTask;
import app.study.HeightAwareView;
import app.study.StudySession;
import app.study.WaitDialog;
import app.study.WordView;
import app.study.AudioPlayer;

public final class SpeakActivity extends Activity {
    public static final String TAG = SpeakActivity.class.getSimpleName();
    /**
     * Built on the thread that constructs the activity; refreshState uses it to post the delayed
     * EnableButtonsTask.
     */
    public final Handler handler = new Handler();
    public ProgressBar volumeBar;

    public Button passButton, failButton;
    public StudySession session;
    /**
     * One entry per session item, rebuilt in onNewIntent; an index here is the same as the session
     * position and the pager position.
     */
    public PageItem[] pages;

    public SoundPool soundPool;
    public int passSoundId;
    
    /**
     * Per-page state plus the lazily created view for one study item, shared by the adapter, the
     * click listeners and refreshState.
     */
    public final class PageItem {
        public final StudySession.StudyItem lessonEntry;
        /**
         * Comes from session.getFraction() in onNewIntent, so every page of one session gets the
         * same value.
         */
        public final float rate;
        public WordView pageView = null;
        /**
         * Zero means no height is known yet, so instantiateItem skips resizing a reused view.
         */
        public int pageHeight = 0;
        /**
         * Set by both passClick and failClick; showCurrentPage leaves a passed page with disabled
         * buttons, so each item is graded at most once.
         */
        public boolean passed = false;
        /**
         * True once the word is revealed, which selects the extra play argument in startReview;
         * refreshState clears it again for an unpassed page.
         */
        public boolean shown = false;
        public final SpeakActivity activity = SpeakActivity.this;
        
        /**
         * A tap replays the audio with no callback, so it does not count down remaining or advance
         * the drill.
         */
        public final View.OnClickListener clickListener = new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               startReview(null);
           }
        };

        public PageItem(StudySession.StudyItem lesson, float rate) {
            this.lessonEntry = lesson;
            this.rate = rate;
        }
        
        public final void startReview(AudioPlayer.PlayCallback callback)
        {
            if (shown)
                AudioPlayer.instance.play(lessonEntry, rate, callback, 2, 1);
            else
                AudioPlayer.instance.play(lessonEntry, rate, callback, 2);
        }

        /**
         * Resizes the shared pagerFrame rather than the page view, so the frame matches whichever
         * page was last reused.
         */
        public final void adjustHeight()
        {
            ViewGroup.LayoutParams lp = pagerFrame.getLayoutParams();
            lp.height = pageHeight;
            pagerFrame.setLayoutParams(lp);
        }
        
        public final void showWord()
        {
            shown = true;

            // A null or blank name leaves the word field as refreshState left it, which is cleared
            // to null, while the phonetic is always set.
            if(lessonEntry.name != null && !lessonEntry.name.trim().isEmpty())
                pageView.setWord(lessonEntry.name);
            pageView.setPhonetic(lessonEntry.phonetic);
            AudioPlayer.instance.play(lessonEntry, rate, null, 1);
        }
    }

    /**
     * Drives the replay loop: with remaining set to 3, the plays end with it at 2, 1 and then 0,
     * so the audio plays three times before the state returns to page and the drill advances.
     */
    public final AudioPlayer.PlayCallback reviewCallback = new AudioPlayer.PlayCallback() {
        @Override
        public void onComplete(StudySession.StudyItem lesson, float rate) {
            if (--remaining > 0)
                AudioPlayer.instance.play(lesson, rate, this, 2, 1);
            else {
                state = STATE_PAGE;
                advance();
            }
        }
    };
    
    /**
     * Called by the pager and also directly from onNewIntent and onKeyDown; every call stores the
     * position in the session and restarts that page in page state.
     */
    public final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "mPager onPageSelected " + position);
            session.setPosition(position);
            state = STATE_PAGE;
            showCurrentPage();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    
    public final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages==null ? 0 : pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as its key, so identity of view and key
            // is the whole test.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            PageItem item = pages[position];
            // destroyItem only detaches the view, and the PageItem keeps it, so a revisited page
            // reuses its view and is only resized.
            if(item.pageView==null) {
                item.pageView = new HeightAwareView(item, SpeakActivity.this);
                item.pageView.setImage(item.lessonEntry.getAudioPath(SpeakActivity.this));
                item.pageView.setMemo(item.lessonEntry.memo);
                item.pageView.setOnClickListener(item.clickListener);
            }
            else if(item.pageHeight>0) {
                item.adjustHeight();
            }
            container.addView(item.pageView);
            return item.pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }
    };

    public int lessonId;
    public ViewGroup pagerFrame;
    public ViewPager pager;
    
    @Override
    public void onNewIntent(Intent intent) {
        // A missing extra yields -1, which is passed to StudySession.findById unchanged.
        lessonId = intent.getIntExtra("id", -1);
        session = StudySession.findById(lessonId);
        // Pages are rebuilt for every intent, so an earlier set of pages and views is dropped.
        pages = new PageItem[session.getCount()];
        
        for (int i = 0; i < pages.length; ++i)
            pages[i] = new PageItem(session.getItem(i), session.getFraction());
        // Tells the pager the count changed; without it the pager would keep its old page count.
        pagerAdapter.notifyDataSetChanged();

        session.addListener(lessonListener);

        // Nothing selects a page here, so the listener is called directly to start the page the
        // session is already on.
        pageListener.onPageSelected(session.position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* This is important to let the screen light on */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A single-stream pool that holds only the pass sound played by passClick.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        passSoundId = soundPool.load(this, R.raw.pass, 1);
        setContentView(R.layout.activity_test);
        volumeBar = findViewById(R.id.prg_volume);
        passButton = findViewById(R.id.btn_pass);
        failButton = findViewById(R.id.btn_fail);
        pagerFrame = findViewById(R.id.pager_frame);
        pager = findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageListener);
        pager.setEnabled(false);

        session = null;
        onNewIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        if(session!=null) {
            // A positive remaining means the activity was paused mid-review; the review restarts
            // with the full count rather than continuing.
            if(remaining>0) {
                state = STATE_REVIEW;
                remaining = DEFAULT_REMAINING;
                pages[session.position].startReview(reviewCallback);
            }
            else {
                state = STATE_PAGE;
                showCurrentPage();
            }
        }
    }
    
    @Override
    public void onPause() {
        // Idle makes refreshState only clear the volume bar; the stop call then ends any audio
        // still playing.
        state = STATE_IDLE;
        refreshState();
        AudioPlayer.instance.stop();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        soundPool.release();
        if (session != null) {
            // A finished drill drops its session: the commit thread ends once the results are sent.
            if (isFinishing()) {
                session.stopped = true;
            }
            // Unregisters this activity so the session stops calling lessonListener after
            // destruction.
            session.listeners.remove(lessonListener);
            // Frees each page image; pages never shown still have a null view and are skipped.
            for(PageItem pageItem : pages) {
                WordView wv = pageItem.pageView;
                if(wv!=null) {
                    wv.recycleImage();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int source = event.getSource();
        // Only gamepad or joystick events are handled here, and every such key is consumed by the
        // final return, even unmapped ones.
        if ((source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return super.onKeyDown(keyCode, event);
        }
        // Down steps back and up steps forward, each checked against the bounds, with the listener
        // called directly after the pager moves.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int position = session.position;
            if(position > 0) {
                position--;
                pager.setCurrentItem(position, true);
                pageListener.onPageSelected(position);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if(session.position < session.getCount() - 1) {
                int next = session.position + 1;
                pager.setCurrentItem(next, true);
                pageListener.onPageSelected(next);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
            // X acts like tapping the page, which replays its audio.
            pages[session.position].pageView.performClick();
        } else if(keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // A and Y act only when the matching button is enabled, so gamepad input follows the
            // same gating as touch.
            if(passButton.isEnabled())
                passButton.performClick();
        } else if(keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            if(failButton.isEnabled())
                failButton.performClick();
        } else if(keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            finish();
        }
        return true;
    }

    /**
     * Both paths finish and start the main service; isDone finishes only once the session reports
     * no pending work.
     */
    public final WaitDialog.WaitCondition exitCallback = new WaitDialog.WaitCondition() {
        @Override
        public boolean isDone() {
            if (session.hasNoPending()) {
                SpeakActivity.this.finish();
                App.startMainService(SpeakActivity.this);
                return true;
            }
            return false;
        }

        @Override
        public void onCancel() {
            App.startMainService(SpeakActivity.this);
            SpeakActivity.this.finish();
        }
    };
    
    public final void advance() {
        // The next index is taken from the pager, not the session; stepping past the last page
        // opens the wait dialog instead.
        int next = pager.getCurrentItem() + 1;
        if (next < pagerAdapter.getCount()) {
            pager.setCurrentItem(next, true);
            session.setPosition(next);
            showCurrentPage();
        } else {
            WaitDialog.show(this, exitCallback);
        }
    }

    public final View.OnClickListener passClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Plays the pass sound at full volume on both channels, with no loop and at normal
            // rate.
            soundPool.play(passSoundId, 1, 1, 0, 0, 1);
            session.recordResult(true);
            PageItem pageItem = pages[session.position];
            pageItem.passed = true;
            state = STATE_PAGE;
            advance();
        }
    };

    /**
     * Resets both buttons to disabled with their first labels; only an unpassed page gets
     * listeners and is replayed, so a graded page can be viewed but not graded again.
     */
    public final void showCurrentPage()
    {
        AudioPlayer.instance.stop();
        // The title is 1-based, e.g. position 0 of 10 pages shows "1/10".
        setTitle(String.format("%d/%d", session.position + 1, pages.length));
        passButton.setEnabled(false);
        failButton.setEnabled(false);
        passButton.setText(R.string.btn_know);
        failButton.setText(R.string.btn_study);
        if (!pages[session.position].passed) {
            passButton.setOnClickListener(knowClick);
            failButton.setOnClickListener(failClick);
            // Clearing remaining makes a later onResume reshow the page instead of restarting a
            // review.
            remaining = 0;
            refreshState();
        }
    }

    /**
     * Switching to STATE_FAIL reveals the word and turns the buttons into the correct/wrong choice
     * handled by passClick and failClick.
     */
    public final View.OnClickListener knowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            state = STATE_FAIL;
            refreshState();
        }
    };
    
    /**
     * Serves both the first "study" choice and the later "wrong" choice; either way a failure is
     * recorded and the word revealed.
     */
    public final View.OnClickListener failClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            session.recordResult(false);
            passButton.setEnabled(false);
            failButton.setEnabled(false);
            PageItem pageItem = pages[session.position];
            pageItem.showWord();
            pageItem.passed = true;
            StudySession.StudyItem item = session.getItem(session.position);
            // With no voice to replay the drill advances at once; otherwise a review of
            // DEFAULT_REMAINING plays starts.
            StudySession.AudioClip voice = item.pickVoice(SpeakActivity.this);
            if(voice==null)
                advance();
            else {
                state = STATE_REVIEW;
                remaining = DEFAULT_REMAINING;
                refreshState();
            }
        }
    };

    /**
     * Number of plays in a review after a failure, counted down by reviewCallback.
     */
    private static final int DEFAULT_REMAINING = 3;
    private static final int STATE_IDLE = 0, STATE_PAGE = 1, STATE_REVIEW = 2, STATE_FAIL = 3;
    public int state = STATE_IDLE;
    public int remaining = 0;

    /**
     * Clears the volume bar on every call, then acts on the current state.
     */
    public final void refreshState()
    {
        volumeBar.setProgress(0);
        volumeBar.setSecondaryProgress(0);
        switch (state) {
            case STATE_PAGE: {
                PageItem item = pages[session.position];
                if (!item.passed) {
                    item.shown = false;
                    Log.d(TAG, "test: " + item.lessonEntry.name);
                    if (item.pageView != null) {
                        item.pageView.setWord(null);
                        item.pageView.setPhonetic(null);
                    }
                    // EnableButtonsTask is posted 500 ms after the audio starts.
                    handler.postDelayed(new EnableButtonsTask(item), 500L);
                    AudioPlayer.instance.play(item.lessonEntry, item.rate, null, 2);
                }
            }
            break;
            // Rewires the pass button to passClick, while the fail button keeps failClick under
            // its new label.
            case STATE_FAIL:
            {
                PageItem pageItem = pages[session.position];
                pageItem.showWord();
                passButton.setText(R.string.btn_correct);
                passButton.setOnClickListener(passClick);
                failButton.setText(R.string.btn_wrong);
                failButton.setOnClickListener(failClick);
            }
            break;
            case STATE_REVIEW: {
                pages[session.position].startReview(reviewCallback);
            }
            break;
            case STATE_IDLE:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        session.isReady();
        // Each menu item id equals its string resource id, which onOptionsItemSelected matches.
        menu.add(0, R.string.menu_detail, 0, R.string.menu_detail);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id == R.string.menu_detail) {
            session.showDetail(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the pager when the session reports a new position, and only when it differs from the
     * current page.
     */
    public final StudySession.ProgressListener lessonListener = new StudySession.ProgressListener() {
        @Override
        public void onPosition(int position) {
            Log.d(TAG, "mLesson onSelect " + position + " " + session.items.get(position).name);
            int current = pager.getCurrentItem();
            if (position != current) {
                pager.setCurrentItem(position);
            }
        }
    };

    /**
     * Passes the session's instanceId under the "id" extra that onNewIntent reads back.
     */
    public static void start(Context context, StudySession session) {
        Intent intent = new Intent(context, SpeakActivity.class);
        intent.putExtra("id", session.instanceId);
        context.startActivity(intent);
    }
}
