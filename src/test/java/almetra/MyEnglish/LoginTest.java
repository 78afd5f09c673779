/*
 * Walks LoginActivity through a failed login, two good ones, an automatic login from the saved
 * account and a forced prompt. After each it checks user_id in App.prefs, and after the first good
 * one also the login cookie. A MainActivity built at the end shows the user in its title and loads
 * the study list.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StudyServer;

/** Job 2: log in with name and password, keep the account, log in by itself unless forced to ask. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void logsInStoresAccountAndLogsInBySelf() {
        StudyServer.start();
        // nothing saved: no automatic login
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No progress dialog means no automatic login was started.
        assertNull(first.progressDialog);

        LoginActivity wrong = TestSupport.login("alice", "wrong");
        assertEquals("wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        // A failed login leaves user_id at the -1 default.
        assertEquals(-1, App.prefs.getInt("user_id", -1));

        // a password whose MD5 starts with a zero digit
        assertTrue(TestSupport.login("carol", "secret11").isFinishing());
        // The user ids 8 and 3 are the ones the StudyServer assigns to these accounts.
        assertEquals(8, App.prefs.getInt("user_id", -1));

        LoginActivity right = TestSupport.login("alice", "secret1");
        assertTrue(right.isFinishing());
        assertEquals(3, App.prefs.getInt("user_id", -1));
        // The cookie set for the base URL carries the logged-in user's id.
        assertTrue(CookieManager.getInstance().getCookie(App.baseUrl).contains("logon_user=3"));

        // the saved account logs in by itself
        App.logon(-1, "", false);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The saved account is enough for the new activity to log in and finish by itself.
        TestSupport.waitFor("automatic login", again::isFinishing);
        assertEquals(3, App.prefs.getInt("user_id", -1));

        // force_input shows the saved account and waits
        LoginActivity forced = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("force_input", true)).setup().get();
        assertNull(forced.progressDialog);
        assertEquals("alice", ((EditText) forced.findViewById(R.id.edt_user_name)).getText().toString());
        assertEquals("secret1", ((EditText) forced.findViewById(R.id.edt_password)).getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title is the app's name followed by the logged-in user's name.
        assertEquals("MyEnglish - alice", main.getTitle().toString());
        TestSupport.waitFor("study list", () -> !main.items.isEmpty());
    }
}
