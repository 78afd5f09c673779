package almetra.MyEnglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.update.AppUpdater;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StudyServer;

/** Job 4: the update check offers a newer version, downloads it with progress and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static boolean offered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && shadowOf(dialog).getMessage().toString().startsWith("New version 4.3_403 ready:");
    }

    @Test
    public void offersDownloadsAndInstallsNewerVersion() throws Exception {
        StudyServer server = StudyServer.start();
        TestSupport.login("alice", "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.waitFor("check", () -> !AppUpdater.instance.updating);
        assertFalse(offered());

        server.data.getJSONObject("version").put("versionCode", 403).put("versionName", "4.3_403");
        controller.pause().resume();
        TestSupport.waitFor("update dialog", UpdateTest::offered);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("installer", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertArrayEquals(server.updateBytes(), Files.readAllBytes(apk.toPath()));
        assertTrue(AppUpdater.instance.downloadedBytes > 100 * 1024);
        assertFalse(AppUpdater.instance.updating);
    }
}
