/*
 * Builds the settings screen from an XML preference resource, where four keyed entries open the
 * accessibility settings, the server settings web page or the login screen in forced-input mode,
 * or clear the app's caches. The cache size is summed recursively over the internal and external
 * cache directories and turned into a binary-unit string off the UI thread, then shown as the
 * clear-cache summary on it; clearing measures again afterwards. Each resume refreshes the account
 * summary and whether the accessibility entry is enabled.
 */
package almetra.MyEnglish;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

/**
 * Settings page
 */
public final class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * The size is measured in the constructor, on whatever thread creates the task, and run only
     * applies the text, so run must be posted to the UI thread.
     */
    public class CacheSizeTask implements Runnable {
        public final String cacheSizeText;

        public CacheSizeTask() {
            long size =
                    SettingsActivity.getDirectorySize(SettingsActivity.this.getCacheDir())
                            + getDirectorySize(SettingsActivity.this.getExternalCacheDir());
            String str;
            // Uses the largest unit the size strictly exceeds and truncates; e.g. 5,000,000 bytes
            // is above 1,048,576 but below 1 GiB, so 5,000,000 / 1024 / 1024 gives 4 and the text
            // is "4MB". Exactly 1024 bytes stays "1024B" because each test is strict.
            if (size > 1L << 40) {// TB
                str = (int) (size / 1024 / 1024 / 1024 / 1024) + "TB";
            } else if (size > 1L << 30) {// GB
                str = (int) (size / 1024 / 1024 / 1024) + "GB";
            } else if (size > 1L << 20) {// MB
                str = (int) (size / 1024 / 1024) + "MB";
            } else if (size > 1L << 10) {// KB
                str = (int) (size / 1024) + "KB";
            } else {
                str = size + "B";
            }
            this.cacheSizeText = str;
        }

        @Override
        public void run() {
            SettingsActivity.this.findPreference(PREFS_CLEAR_CACHE).setSummary(this.cacheSizeText);
        }
    }

    private static final String PREFS_SERVER_SETTINGS = "server_settings";
    private static final String PREFS_CHANGE_ACCOUNT = "change_account";
    private static final String PREFS_CLEAR_CACHE = "clear_cache";
    private static final String PREFS_ACCESSIBILITY = "enable_acc";

    // Recursively delete the contents of a directory
    public static void clearDirectory(File directory) {
        // A null directory, as getExternalCacheDir gives when no external storage is available, is
        // skipped; subdirectories are emptied first because File.delete fails on a directory that
        // is not empty.
        if (directory != null) {
            for (File file : directory.listFiles()) {
                if (file.isDirectory()) {
                    SettingsActivity.clearDirectory(file);
                }
                file.delete();
            }
        }
    }

    public static long getDirectorySize(File directory) {
        long size = 0L;
        if (directory != null) {
            for (File file : directory.listFiles()) {
                // Subdirectories add the size of their contents, and files add their length in
                // bytes.
                size += file.isDirectory() ? SettingsActivity.getDirectorySize(file) : file.length();
            }
        }
        return size;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.settings_preferences);
        // Each of these keys must exist in the XML resource, since findPreference returns null for
        // an unknown key.
        for (String key : new String[]{
                PREFS_SERVER_SETTINGS,
                PREFS_CHANGE_ACCOUNT,
                PREFS_CLEAR_CACHE,
                PREFS_ACCESSIBILITY,
        }) {
            this.findPreference(key).setOnPreferenceClickListener(this);
        }
        // Locale.ENGLISH keeps the digits from %d in ASCII whatever the device locale is.
        this.findPreference("version").setSummary(String.format(
                Locale.ENGLISH, "v%s (%d)",
                "4.2_402", 402
        ));

        // Calculate and display cached data size
        new Thread() {
            @Override
            public void run() {
                // Only the posting happens here; the measuring runs in CacheSizeTask's constructor
                // on this background thread.
                runOnUiThread(new CacheSizeTask());
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.findPreference(PREFS_CHANGE_ACCOUNT).setSummary(App.prefs.getString("user_name", ""));
        // The accessibility entry is enabled only while Accessibility.service is null.
        this.findPreference(PREFS_ACCESSIBILITY).setEnabled(Accessibility.service == null);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent i;
        // Cases that build an Intent break to the shared startActivity below, the others return at
        // once, and an unknown key returns false.
        switch (preference.getKey()) {
            case PREFS_ACCESSIBILITY:
                i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;
            case PREFS_SERVER_SETTINGS:
                App.openWebPage(this, App.baseUrl + "/settings/");
                return true;
            case PREFS_CHANGE_ACCOUNT:
                i = new Intent(this, LoginActivity.class);
                // force_input stops LoginActivity from logging in on its own with the saved user
                // name, so a different account can be entered.
                i.putExtra("force_input", true);
                break;
            case PREFS_CLEAR_CACHE:
                new Thread() {
                    @Override
                    public void run() {
                        // Both directories are cleared off the UI thread, then measured again on
                        // the same thread, so the summary shows what is left.
                        SettingsActivity.clearDirectory(getCacheDir());
                        SettingsActivity.clearDirectory(getExternalCacheDir());
                        runOnUiThread(new CacheSizeTask());
                    }
                }.start();
                return true;
            default:
                return false;
        }
        this.startActivity(i);
        return true;
    }
}
