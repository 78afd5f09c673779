/*
 * Seeds a stored user name and a small file in the cache, opens the settings screen and checks
 * every preference. It checks the version and account summaries, the cache size that fills in
 * asynchronously and then clears, and the intents that the change-account, accessibility and
 * server-settings entries start.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: version, cache size and clearing, change account, accessibility and server settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showsVersionCacheAndOpensSettingsPages() throws IOException {
        App.prefs.edit().putString("user_name", "alice").apply();
        File cached = new File(App.instance.getCacheDir(), "v_1_1.wav");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // A 3172-byte file (3 × 1024 + 100) is expected to show as "3KB".
            out.write(new byte[3 * 1024 + 100]);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("v4.2_402 (402)", activity.findPreference("version").getSummary());
        assertEquals("alice", activity.findPreference("change_account").getSummary());
        final Preference cache = activity.findPreference("clear_cache");
        // The cache size is filled in after the screen opens, so the summary is waited for.
        TestSupport.waitFor("cache size", () -> "3KB".equals(String.valueOf(cache.getSummary())));

        cache.getOnPreferenceClickListener().onPreferenceClick(cache);
        // Clearing must both reset the summary to "0B" and delete the file.
        TestSupport.waitFor("cache cleared", () -> "0B".equals(String.valueOf(cache.getSummary())));
        assertFalse(cached.exists());

        click(activity, "change_account");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started with force_input set.
        assertTrue(login.getBooleanExtra("force_input", false));

        click(activity, "enable_acc");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The accessibility entry stays enabled after being clicked.
        assertTrue(activity.findPreference("enable_acc").isEnabled());

        click(activity, "server_settings");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://api.service.example/settings/", page.getDataString());
    }

    /**
     * Calls the click listener directly and requires it to return true, meaning the click was
     * handled.
     */
    private static void click(SettingsActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
    }
}
