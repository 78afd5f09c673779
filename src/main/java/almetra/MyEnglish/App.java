package almetra.MyEnglish;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.study.AudioPlayer;
import app.recorder.RecordManager;

import org.json.JSONArray;
import org.json.JSONException;

public final class App extends Application {
	public static App instance;
	public static SharedPreferences prefs;
	public static String baseUrl;
	public static final String TAG = App.class.getSimpleName();

	public static void openWebPage(Context context, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static int lastBadgeCount = 0;

	public static void startMainService(Context context) {
		Intent intent = new Intent(context, MainService.class);
		intent.setAction(MainService.ACTION_UPDATE_WIDGETS);
		context.startService(intent);
	}

	public static void showTaskNotification(Context context, JSONArray pending,
			boolean force) {
		try {
			int count = 0;
			for (int i = 0, q = pending.length(); i < q; i++) {
				JSONArray tasks = pending.getJSONObject(i)
						.getJSONArray("tasks");
				for (int j = 0, p = tasks.length(); j < p; j++) {
					count += tasks.getJSONObject(j).getInt("count");
				}
			}
			if (count == lastBadgeCount && !force)
				return;
			lastBadgeCount = count;
			{
				Intent intent = new Intent(AppWidget.UPDATE_BADGE_ACTION);
				intent.setClass(context, AppWidget.class);
				intent.putExtra("user_name",
						prefs.getString("user_name", ""));
				intent.putExtra("badge_number", count);
				context.sendBroadcast(intent);
			}
			Notification.Builder builder = new Notification.Builder(context, "1");
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(count > 0 ? count + " tasks pending..."
					: "No task pending.");
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(
					context, MainActivity.class), 0));
			Notification n = builder.build();
			if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
				try {
					// 获取到extraNotification对象
					Object extraNotification = n.getClass()
							.getDeclaredField("extraNotification").get(n);
					// 获取到extraNotification对应的class
					Class<?> extraClass = extraNotification.getClass();
					// 调用setMessageCount方法来设置
					extraClass.getDeclaredMethod("setMessageCount", int.class)
							.invoke(extraNotification, count);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);
			nm.notify(1, n);
			Log.d(TAG, "Notification.notify");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(vmBuilder.build());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			vmBuilder.detectFileUriExposure();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("1", "1",
					NotificationManager.IMPORTANCE_DEFAULT));
		}

		RecordManager.init(this);

		AudioPlayer.instance = new AudioPlayer(this);

		startService(new Intent(this, MainService.class));

		CookieSyncManager.createInstance(this);

		prefs = getSharedPreferences("MyEnglish", MODE_PRIVATE);
		logon(prefs.getInt("user_id", -1), prefs.getString("token", ""),
				prefs.getBoolean("use_test_server", false));
	}

	public static void logon(int userId, String token, boolean useTest) {
		Log.i(TAG, "logon u=" + userId);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("user_id", userId);
		e.putString("token", token);
		e.apply();

		baseUrl = useTest ? "http://test.api.service.example"
				: "http://api.service.example";

		CookieSyncManager.createInstance(instance);

		CookieManager m = CookieManager.getInstance();
		m.setAcceptCookie(true);
		m.removeSessionCookie();
		m.setCookie(baseUrl, String.format("logon_user=%s", userId));
		m.setCookie(baseUrl, String.format("logon_token=%s", token));

		CookieSyncManager.getInstance().sync();
	}
}
