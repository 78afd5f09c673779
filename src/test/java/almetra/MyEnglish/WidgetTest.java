/*
 * Checks the home screen widget. Before any login it shows "MyEnglish" with its badge hidden.
 * After a login and a study list load, it shows the user's name and the pending count. Its start
 * button opens MainActivity.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import server.StudyServer;

/** Job 11: the widget shows the user's name and pending count and opens the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void showsNameAndCountAndOpensApp() {
        StudyServer.start();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.instance));
        int id = widgets.createWidget(AppWidget.class, R.layout.appwidget);
        View widget = widgets.getViewFor(id);
        assertEquals("MyEnglish", ((TextView) widget.findViewById(R.id.txt_title)).getText().toString());
        // No user is known yet, so the badge view is GONE rather than showing zero.
        assertEquals(View.GONE, widget.findViewById(R.id.txt_badge_number).getVisibility());

        TestSupport.login("alice", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("study list", () -> !main.items.isEmpty());
        // The view is fetched again because the widget's views are rebuilt when the badge
        // broadcast arrives.
        widget = widgets.getViewFor(id);
        assertEquals("MyEnglish - alice", ((TextView) widget.findViewById(R.id.txt_title)).getText().toString());
        TextView badge = widget.findViewById(R.id.txt_badge_number);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // No item is marked done beforehand here, unlike StudyListTest, where the same login gives
        // 9.
        assertEquals("10", badge.getText().toString());

        widget.findViewById(R.id.btn_start).performClick();
        Intent opened = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
