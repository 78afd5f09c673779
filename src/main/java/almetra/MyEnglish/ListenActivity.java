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

import app.study.AudioPlayer;
import app.study.StudySession;
import app.study.WaitDialog;
import app.study.WordView;

public final class ListenActivity extends Activity {

	private static final String TAG = ListenActivity.class.getSimpleName();
	private StudySession session;
	private ViewPager pager;
	private LessonCard[] cards;
	private Button passButton;
	private Button failButton;

	private final Handler handler = new Handler();
	private int passSoundId;
	private SoundPool soundPool;
	private int lessonId;

	private ViewGroup pagerFrame;
	private final WaitDialog.WaitCondition backListener = new WaitDialog.WaitCondition() {
		@Override
		public boolean isDone() {
			if (session.hasNoPending()) {
				finish();
				App.startMainService(ListenActivity.this);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onCancel() {
			App.startMainService(ListenActivity.this);
			finish();
		}
	};

	private void disableButtons() {
		passButton.setEnabled(false);
		failButton.setEnabled(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isPressKey = false;
		int source = event.getSource();
		if (((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
				|| ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
			isPressKey = true;
		}
		if (!isPressKey) {
			return super.onKeyDown(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (session.position > 0) {
				final int prev = session.position - 1;
				pager.setCurrentItem(prev, true);
				pageChangeListener.onPageSelected(prev);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (session.position < session.getCount() - 1) {
				final int next = session.position + 1;
				pager.setCurrentItem(next, true);
				pageChangeListener.onPageSelected(next);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
			cards[session.position].view.performClick();
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			if (passButton.isEnabled())
				passButton.performClick();
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
			if (failButton.isEnabled())
				failButton.performClick();
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			finish();
		}
		return true;
	}

	private final StudySession.ProgressListener lessonSelectListener = new StudySession.ProgressListener() {
		@Override
		public void onPosition(int position) {
			Log.d(TAG,
					"mLesson onSelect " + position + " "
							+ session.items.get(position).name);
			if (position != pager.getCurrentItem()) {
				pager.setCurrentItem(position);
			}
		}
	};

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "mPager onPageSelected " + position);
			session.setPosition(position);
			cards[position].show();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		lessonId = intent.getIntExtra("id", -1);

		session = StudySession.findById(lessonId);

		cards = new LessonCard[session.getCount()];
		for (int i = 0, q = cards.length; i < q; i++) {
			cards[i] = new LessonCard(session.getItem(i), session.getFraction());
		}
		pagerAdapter.notifyDataSetChanged();

		session.addListener(lessonSelectListener);
		pageChangeListener.onPageSelected(session.position);
	}

	private final class LessonCard {
		private WordView view;
		private final StudySession.StudyItem item;
		private final float speed;
		private int measuredHeight;
		boolean answered;
		boolean revealed;

		private void adjustHeight() {
			ViewGroup.LayoutParams lp = pagerFrame.getLayoutParams();
			lp.height = measuredHeight;
			pagerFrame.setLayoutParams(lp);
		}

		LessonCard(StudySession.StudyItem item, float speed) {
			view = null;
			measuredHeight = 0;
			answered = false;
			revealed = false;
			this.item = item;
			this.speed = speed;
		}

		private void ensureView() {
			if (view == null) {
				view = new WordView(ListenActivity.this) {
					@Override
					public void onMeasure(int widthMeasureSpec,
							int heightMeasureSpec) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						measuredHeight = getMeasuredHeight();
						adjustHeight();
					}
				};
				view.setOnClickListener(playClickListener);
			} else {
				if (measuredHeight > 0)
					adjustHeight();
			}
		}

		final View.OnClickListener playClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (revealed) {
					AudioPlayer.instance.play(item, speed, null, 1, 2);
				} else {
					AudioPlayer.instance.play(item, speed, null, 1);
				}
			}
		};

		final View.OnClickListener knowClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindWord();
				passButton.setText(R.string.btn_correct);
				passButton.setOnClickListener(correctClickListener);
				failButton.setText(R.string.btn_wrong);
				failButton.setOnClickListener(wrongClickListener);
				disableButtons();
				if (!answered) {
					handler.postDelayed(enableButtonsRunnable, 100);
				}
				AudioPlayer.instance.play(item, speed, null, 2);
			}
		};

		private void bindWord() {
			revealed = true;
			if (item.name != null && !item.name.trim().isEmpty())
				view.setWord(item.name);
			view.setPhonetic(item.phonetic);
			final StudySession.AudioClip clip = item.buildClip(
					ListenActivity.this, item.image);
			view.setImage(clip == null ? null : clip.path);
			view.setMemo(item.memo);
		}

		final View.OnClickListener correctClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundPool.play(passSoundId, 1, 1, 0, 0, 1.0f);
				session.recordResult(true);
				answered = true;
				goToNextCard();
			}
		};
		private int repeatCount = 0;
		private final View.OnClickListener wrongClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				session.recordResult(false);
				answered = true;

				bindWord();
				disableButtons();
				repeatCount = 3;
				playbackListener.onComplete(item, speed);
			}
		};
		private final AudioPlayer.PlayCallback playbackListener = new AudioPlayer.PlayCallback() {
			@Override
			public void onComplete(StudySession.StudyItem item, float speed) {
				if (repeatCount-- > 0) {
					AudioPlayer.instance.play(item, speed, this, 1, 2);
				} else {
					goToNextCard();
				}
			}
		};

		public void show() {
			setTitle(String.format("%d/%d", session.position + 1, cards.length));

			ensureView();
			AudioPlayer.instance.stop();

			if (!answered) {
				revealed = false;
				disableButtons();
				handler.postDelayed(enableButtonsRunnable, 500);
				view.setWord(null);
				view.setPhonetic(null);
				view.setImage(null);
				view.setMemo(null);
				passButton.setText(R.string.btn_know);
				passButton.setOnClickListener(knowClickListener);
				failButton.setText(R.string.btn_study);
				failButton.setOnClickListener(wrongClickListener);
				playClickListener.onClick(null);
			} else {
				bindWord();
				passButton.setText(R.string.btn_correct);
				passButton.setOnClickListener(correctClickListener);
				failButton.setText(R.string.btn_wrong);
				failButton.setOnClickListener(wrongClickListener);
				disableButtons();
			}
		}
	}

	private final PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return cards == null ? 0 : cards.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LessonCard card = cards[position];
			card.ensureView();
			WordView v = card.view;
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view.equals(obj);
		}
	};
	private final Runnable enableButtonsRunnable = new Runnable() {
		@Override
		public void run() {
			passButton.setEnabled(true);
			failButton.setEnabled(true);
		}
	};

	private void goToNextCard() {
		final int next = pager.getCurrentItem() + 1;
		if (next < pagerAdapter.getCount()) {
			pager.setCurrentItem(next, true);
			session.setPosition(next);
			cards[next].show();
		} else {
			WaitDialog.show(this, backListener);
		}
	}

	public static void start(Context context, StudySession session) {
		Intent intent = new Intent(context, ListenActivity.class);
		intent.putExtra("id", session.instanceId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Init audio file pool
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		passSoundId = soundPool.load(ListenActivity.this, R.raw.pass, 1);
		soundPool.load(this, R.raw.fail, 1);

		setContentView(R.layout.activity_test);

		passButton = findViewById(R.id.btn_pass);
		failButton = findViewById(R.id.btn_fail);

		pagerFrame = findViewById(R.id.pager_frame);
		pager = findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);
		pager.setEnabled(false);

		session = null;
		onNewIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (session != null)
			cards[session.position].show();
	}

	@Override
	protected void onPause() {
		AudioPlayer.instance.stop();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		session.isReady();
		menu.add(0, R.string.menu_detail, 0, R.string.menu_detail);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.menu_detail) {
			session.showDetail(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		if (session != null) {
			// A finished drill drops its session: the commit thread ends once the results are sent
			if (isFinishing()) {
				session.stopped = true;
			}
			session.listeners.remove(lessonSelectListener);
			for (LessonCard card : cards) {
				if (card.view != null) {
					card.view.recycleImage();
				}
			}
		}
		super.onDestroy();
	}
}
