/*
 * Shows a translucent floating button over other apps that toggles recording on tap and can be
 * dragged, with its position saved in shared preferences. show must run first to build the view
 * and layout parameters and to register listeners. One listener recolors the background as the
 * accessibility service comes and goes, and another updates the icon and clip badge whenever
 * RecordManager reports a change. The view is attached or detached only through setVisible, which
 * posts updateRunnable to the handler.
 */
package app.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import almetra.MyEnglish.Accessibility;
import almetra.MyEnglish.R;

public class RecordWindow {
    /**
     * Created when the class loads, so it runs on the looper of the thread that first touches
     * RecordWindow.
     */
    public final static Handler handler = new Handler();
    public static WindowManager windowManager;
    public static WindowManager.LayoutParams layoutParams;
    public static View view;
    /**
     * Requested state; whether the view is really attached is checked through its parent in
     * updateRunnable.
     */
    public static boolean visible = false;
    public static float touchSlop;
    public static SharedPreferences prefs;
    public static float touchDownX;
    public static float touchDownY;
    /**
     * 0 waits for a press, 1 is pressed but not yet moved beyond touchSlop, 2 is dragging.
     */
    public static int touchState;
    /**
     * Position last stored in preferences; drag offsets are added to this, not to the live layout
     * position.
     */
    public static float savedX;
    public static float savedY;
    /**
     * Also called once from show with the current service, so the background is right before any
     * change arrives.
     */
    public final static Accessibility.ServiceListener accessibilityListener = new Accessibility.ServiceListener() {
        @Override
        public void onService(Accessibility service) {
            view.setBackgroundResource(
                    service != null
                            ? R.drawable.bg_acc_ready
                            : R.drawable.bg_acc_none
            );
        }
    };
    /**
     * Rereads RecordManager state on each call: the stop icon while recording, the record icon
     * otherwise, and the clip count on the badge.
     */
    public final static RecordManager.RecordListener recordListener = new RecordManager.RecordListener() {
        @Override
        public void onChanged() {
            ((ImageView) view.findViewById(R.id.img_icon)).setImageResource(
                    !RecordManager.recording
                            ? R.drawable.icon_record
                            : R.drawable.icon_stop
            );
            ((TextView) view.findViewById(R.id.txt_badge_number))
                    .setText(Integer.toString(RecordManager.clips.size()));
        }
    };
    public final static Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // A change taken back before this ran leaves the window as it is
            if (visible == (view.getParent() != null))
                return;
            // The parent check above means addView only gets a detached view and removeView only
            // an attached one.
            if (visible) {
                windowManager.addView(view, layoutParams);
            } else {
                windowManager.removeView(view);
            }
        }
    };
    /**
     * Tells a tap from a drag by the distance travelled since the press; returning false in states
     * 0 and 1 leaves unhandled actions to the view.
     */
    public final static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x;
            float y;
            switch (touchState) {
                case 0:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        touchState = 1;
                        return true;
                    }
                    break;
                case 1:
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        // Distance is x travel plus y travel, e.g. with touchSlop 100, moving 60
                        // right and 50 down gives 110 and starts a drag; the window only moves on
                        // the next event.
                        if (Math.abs(rawX - touchDownX) + Math.abs(rawY - touchDownY) > touchSlop) {
                            touchState = 2;
                            return true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState = 0;
                        // The notification is updated and the flag flipped before listeners run,
                        // so the icon and badge read the new state.
                        if (!RecordManager.recording) {
                            RecordManager.notificationBuilder.setNumber(RecordManager.clips.size());
                            RecordManager.notificationBuilder.setContentText(RecordManager.appContext.getString(R.string.msg_recording));
                            RecordManager.notificationBuilder.setTicker(RecordManager.appContext.getText(R.string.msg_record_start));
                            RecordManager.notificationManager.notify(0, RecordManager.notificationBuilder.build());
                            RecordManager.recording = true;
                            for (RecordManager.RecordListener listener : RecordManager.listeners)
                                listener.onChanged();
                        } else {
                            RecordManager.notificationBuilder.setNumber(RecordManager.clips.size());
                            RecordManager.notificationBuilder.setContentText(RecordManager.appContext.getString(R.string.msg_not_recording));
                            RecordManager.notificationBuilder.setTicker(RecordManager.appContext.getText(R.string.msg_record_stop));
                            RecordManager.notificationManager.notify(0, RecordManager.notificationBuilder.build());
                            RecordManager.recording = false;
                            for (RecordManager.RecordListener listener : RecordManager.listeners)
                                listener.onChanged();
                        }
                        return true;
                    }
                    break;
                case 2:
                    // New position is the saved spot plus the offset from the press, e.g. saved
                    // 200, pressed at 500, now at 560 gives 260.
                    x = savedX + (event.getRawX() - touchDownX);
                    y = savedY + (event.getRawY() - touchDownY);
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        touchState = 2;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        {
                            // Only the spot on release is persisted, with apply writing in the
                            // background; savedX and savedY move too so the next drag starts from
                            // here.
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat("x", x);
                            editor.putFloat("y", y);
                            editor.apply();
                            savedX = x;
                            savedY = y;
                        }
                        touchState = 0;
                    } else {
                        // Other actions during a drag return false and leave the window where it
                        // is.
                        break;
                    }
                    layoutParams.x = (int) x;
                    layoutParams.y = (int) y;
                    windowManager.updateViewLayout(view, layoutParams);
                    return true;
            }
            return false;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public static void show(Context context) {
        // 50 density-independent pixels, e.g. 100 px on a density-2 screen.
        touchSlop = 50 * context.getResources().getDisplayMetrics().density;
        prefs = context.getSharedPreferences("RecordWindow", Context.MODE_PRIVATE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        view = View.inflate(context, R.layout.window_record, null);
        view.setOnTouchListener(touchListener);

        // Restores the last dragged position, or 0,0 on first run.
        savedX = prefs.getFloat("x", 0);
        savedY = prefs.getFloat("y", 0);
        // An overlay that never takes focus, so key input keeps going to the app beneath it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888
        );
        layoutParams.x = (int) savedX;
        layoutParams.y = (int) savedY;
        layoutParams.alpha = 0.7f;

        // Each listener is registered and then called once so the view shows current state; the
        // view itself is not attached here, setVisible(true) does that.
        Accessibility.addListener(accessibilityListener);
        accessibilityListener.onService(Accessibility.service);
        RecordManager.addListener(recordListener);
        recordListener.onChanged();
    }

    /**
     * Returns false and posts nothing when the request matches the current state. Otherwise a
     * pending update is removed before a new one is posted, so quick toggles leave one runnable
     * that applies only the latest state.
     */
    public static boolean setVisible(boolean visible) {
        if (RecordWindow.visible == visible)
            return false;

        handler.removeCallbacks(updateRunnable);
        RecordWindow.visible = visible;
        handler.post(updateRunnable);
        return true;
    }
}
