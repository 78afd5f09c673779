package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import app.study.StudySession;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StudyServer;

/** Runs the main looper, moving its clock along, while the app's own threads work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The device's media decoder: every source plays for half a second. */
    public static void mediaPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Logs in on LoginActivity as a person does and waits until it closes. */
    public static LoginActivity login(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("force_input", true)).setup().get();
        ((EditText) login.findViewById(R.id.edt_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.chk_use_test_server)).setChecked(false);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("login", () -> !login.progressDialog.isShowing());
        return login;
    }

    /**
     * Copies a test WAV into the record folder under each name, then starts the app, which lists
     * them. Needs @LazyApplication(LazyLoad.ON), so that the app starts here; Robolectric makes
     * the app's data folder "<package>-dataDir" in its temporary directory.
     */
    public static File startWithClips(String wav, String... names) throws IOException {
        File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("almetra.MyEnglish-dataDir").resolve("cache/record").toFile();
        dir.mkdirs();
        for (String name : names) {
            try (InputStream in = TestSupport.class.getResourceAsStream(wav)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        RuntimeEnvironment.getApplication();
        return dir;
    }

    /** One step: the main looper's clock moves 50 ms on, the app's threads get 20 ms. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) { // a minute at least: Sphinx takes up to about half of it here
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A drill's three answers reached the server in order: the first right, the others wrong. */
    public static void assertDrillCommits(StudyServer server, StudySession session, String study) throws JSONException {
        assertEquals(3, server.commits.size());
        for (int i = 0; i < 3; i++) {
            JSONObject commit = server.commits.get(i);
            assertEquals(session.getItem(i).id, commit.getInt("id"));
            assertEquals(i == 0, commit.getBoolean("result"));
            assertEquals(study, commit.getString("study"));
        }
        assertTrue(server.done(3, study).contains(session.getItem(0).id));
    }
}
