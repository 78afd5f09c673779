package almetra.MyEnglish;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public final class AppWidget extends AppWidgetProvider {
	private static final String TAG = AppWidget.class.getSimpleName();
	public static final String UPDATE_BADGE_ACTION = AppWidget.class.getName()
			+ ".UPDATE_BADGE_NUMBER";
	private static String userName = null;
	private static int badgeNumber = 0;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			// 获取到对应的view布局
			RemoteViews view = new RemoteViews(context.getPackageName(),
					R.layout.appwidget);
			Intent intent = new Intent(context, MainActivity.class);

			view.setTextViewText(
					R.id.txt_title,
					userName == null ? context
							.getString(R.string.app_name) : String.format(
							context.getString(R.string.fmt_title),
							userName));

			if (badgeNumber == 0) {
				view.setViewVisibility(R.id.txt_badge_number, View.GONE);
			} else {
				view.setTextViewText(R.id.txt_badge_number,
						Integer.toString(badgeNumber));
				view.setViewVisibility(R.id.txt_badge_number, View.VISIBLE);
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendIntent = PendingIntent.getActivity(
					context.getApplicationContext(), 0, intent, 0);
			view.setOnClickPendingIntent(R.id.btn_start, pendIntent);

			appWidgetManager.updateAppWidget(new int[] { appWidgetIds[i] },
					view);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive " + action);
			if (UPDATE_BADGE_ACTION.equals(action)) {
				userName = intent.getStringExtra("user_name");
				badgeNumber = intent.getIntExtra("badge_number", 0);
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				ComponentName componentName = new ComponentName(context,
						AppWidget.class);
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(componentName);
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
		super.onReceive(context, intent);
	}
}
