/*
 * Checks the update flow. The first check after login finds no newer version and shows no offer.
 * Raising the server's versionCode to 403 makes the next resume offer "4.3_403". Accepting the
 * offer downloads the package with progress and starts an ACTION_VIEW install intent for the
 * downloaded file. A second download then stalls halfway, and cancelling its progress dialog must
 * end the download without waiting for the stalled bytes.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.update.AppUpdater;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StudyServer;

/** Job 4: the update check offers a newer version, downloads it with progress and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * True only when the latest alert exists and its message begins with the new version's text;
     * any other dialog, or none at all, gives false.
     */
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
        // The check triggered at login must be over before the absence of an offer proves
        // anything.
        TestSupport.waitFor("check", () -> !AppUpdater.instance.updating);
        assertFalse(offered());

        // The version in the server data is changed in place, so the check that the next resume
        // triggers sees a newer version.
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
        // The installer's file must match the served package byte for byte, and the download
        // counter must show more than 100 KiB, that is 102400 bytes.
        assertArrayEquals(server.updateBytes(), Files.readAllBytes(apk.toPath()));
        assertTrue(AppUpdater.instance.downloadedBytes > 100 * 1024);
        assertFalse(AppUpdater.instance.updating);

        // a download cancelled while the network stalls doesn't hold the screen
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean sent = new AtomicBoolean();
        HttpServer stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stalling.createContext("/update.apk", exchange -> {
            // The reply declares 2048 bytes, sends and flushes the first 1024, and holds the rest
            // until released or until 5 s pass.
            exchange.sendResponseHeaders(200, 2048);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            sent.set(true);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        stalling.start();
        controller.pause().resume();
        TestSupport.waitFor("update dialog", UpdateTest::offered);
        // The URL is replaced between the offer and the click, so the download that the click
        // starts goes to the stalling server.
        AppUpdater.instance.downloadUrl = "http://api.service.example:" + stalling.getAddress().getPort() + "/update.apk";
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly 1024 bytes means the download has reached the stall point.
        TestSupport.waitFor("first bytes", () -> AppUpdater.instance.downloadedBytes == 1024);
        AppUpdater.instance.progressDialog.cancel();
        // One pass of the main looper is enough for the cancel to take effect while the server
        // still holds the second half. The dialog reference is cleared, and the test does not wait
        // for the rest of the file.
        ShadowLooper.idleMainLooper();
        assertFalse(sent.get());
        assertNull(AppUpdater.instance.progressDialog);
        // Releasing the latch lets the handler thread finish.
        release.countDown();
    }
}
