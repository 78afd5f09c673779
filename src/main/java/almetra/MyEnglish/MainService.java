/*
 * Runs a background loop that, while the service lives, polls the study list API about once a
 * minute whenever the screen is on, and hands each successful books array to
 * App.showTaskNotification on the main thread through a Handler. A screen-on broadcast or an
 * ACTION_UPDATE_WIDGETS start command sets refreshPending and interrupts the loop's sleep, so the
 * next poll runs at once; the handler passes the flag on with the books and then clears it.
 * onDestroy ends the loop by setting stopped and interrupting the thread.
 */
package almetra.MyEnglish;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import app.update.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background running service
 */
public final class MainService extends Service implements Runnable {
    public static final String TAG = MainService.class.getSimpleName();
    public static final String ACTION_UPDATE_WIDGETS = MainService.class.getName() + ".ACTION_UPDATE_WIDGETS";

    /**
     * Set by the receiver and onStartCommand and cleared in the handler, all on the main thread.
     */
    public boolean refreshPending = false;
    public Thread thread;
    /**
     * volatile because onDestroy sets it on the main thread while the polling thread reads it.
     */
    public volatile boolean stopped = false;
    public BroadcastReceiver screenOnReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void run() {
        Log.i(TAG, "Background service running...");
        // An interrupt only cuts the sleep short; the loop then checks stopped again, so onDestroy
        // ends it and a refresh request starts the next poll at once.
        while (!stopped) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // While the screen is off no request is made, but the loop still wakes every minute to
            // check again.
            if (pm.isScreenOn()) {
                try {
                    String json = new HttpClient().get(App.baseUrl + "/api/get_study_list.php");
                    final JSONObject result = new JSONObject(json);
                    if (result.getInt("status") != 0) {
                        throw new Exception(result.getString("message"));
                    }

                    // Sending through the handler moves the notification update from the polling
                    // thread to the main thread, where refreshPending is read and cleared.
                    handler.sendMessage(handler.obtainMessage(0, result.getJSONArray("books")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(60000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void onCreate() {
        // The thread is started before the receiver is registered, so the receiver always has a
        // thread to interrupt.
        this.thread = new Thread(this);
        this.thread.start();

        // Trigger immediate refresh on SCREEN_ON
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainService.this.refreshPending = true;
                MainService.this.thread.interrupt();
            }
        };
        this.registerReceiver(this.screenOnReceiver, filter);
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(this.screenOnReceiver);
        this.stopped = true;
        this.thread.interrupt();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MainService.ACTION_UPDATE_WIDGETS.equals(intent.getAction())) {
            this.refreshPending = true;
            this.thread.interrupt();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            App.showTaskNotification(MainService.this, (JSONArray) msg.obj, MainService.this.refreshPending);
            MainService.this.refreshPending = false;
        }
    };
}
