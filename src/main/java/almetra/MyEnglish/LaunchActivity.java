package almetra.MyEnglish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** 如果是任务根，则启动主界面，然后关闭自身 */
public class LaunchActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTaskRoot())
			startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
