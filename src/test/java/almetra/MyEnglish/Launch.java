/*
 * Plays the app as a scripted session. start fires the launcher intent, then runs tap and settle
 * for each -Dtaps entry. open turns intents into Robolectric controllers: activities go on the
 * screens stack, whose head is the screen in front, and services are built once per class. settle
 * pumps the app's threads and looper, feeds started intents to open and pops finishing activities;
 * then show prints the front screen, dialog, floating window, toasts and notifications and saves
 * PNGs. tap aims at the showing dialog if there is one, otherwise at the front activity.
 */
package almetra.MyEnglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.recorder.RecordManager;
import app.recorder.RecordWindow;

import host.DumpWave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.StudyServer;

/**
 * The start: does what the phone does when the app's icon is tapped, starts each activity and
 * service the app asks for, and prints each screen (also as target/screens/NN-Name.png). Taps come
 * from -Dtaps, separated by ';': a text or view id, type:id=text, menu:title, back, window (the
 * floating record window), play:file.wav (the phone plays it: the audio-dump device streams it),
 * share:text (another app shares a text or a URL), word:w (a tap on a word of the shared page, which
 * the page's script hands to the app), wait:seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Live activity controllers; push and peek both use the head, so the head is the newest,
     * visible screen.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Service classes already built; a repeated start of the same class is ignored.
     */
    private final Set<Class<?>> services = new HashSet<>();
    /**
     * How many shown toasts are already printed; show prints only those past it.
     */
    private int toasts;
    /**
     * Screenshot counter, raised once per show that has an activity; it gives the NN in the file
     * names.
     */
    private int shot;

    @Test
    public void start() throws IOException {
        StudyServer.start();
        TestSupport.mediaPlays();
        // listFiles returns null while the folder does not exist, as on a first run, so an empty
        // array stands in.
        for (File old : new File("target/screens").listFiles() == null ? new File[0] : new File("target/screens").listFiles()) {
            old.delete();
        }
        // Reports the screen as on, for app code that asks PowerManager whether the device is
        // interactive.
        shadowOf((PowerManager) App.instance.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // The launcher intent names the app's main activity explicitly, so open builds it as the
        // first screen.
        open(App.instance.getPackageManager().getLaunchIntentForPackage(App.instance.getPackageName()));
        settle();
        // An unset property gives one empty entry, which the trim check skips; taps after the app
        // has closed are skipped too.
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.trim().isEmpty() && top() != null) {
                System.out.println("\n>>> " + tap.trim());
                tap(tap.trim());
                settle();
            }
        }
    }

    private Activity top() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        // Implicit intents, such as ACTION_VIEW for a browser, have no component and are only
        // logged.
        if (intent.getComponent() == null) {
            System.out.println("(handed to another app: " + intent + ")");
            return;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (Service.class.isAssignableFrom(type)) {
                // add returns false for a class seen before, so that service is neither rebuilt
                // nor sent a second startCommand.
                if (services.add(type)) {
                    Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
                }
                return;
            }
            if (top() != null) {
                // The covered activity goes through pause and stop as on a phone, which settle
                // later undoes with restart and resume.
                screens.peek().pause().stop();
            }
            // setup runs the activity through create, start, resume and making it visible.
            screens.push(Robolectric.buildActivity((Class<Activity>) type, intent).setup());
        } catch (ClassNotFoundException e) {
            // A component naming a class that cannot be loaded fails the run.
            throw new AssertionError(e);
        }
    }

    /** Lets the app's threads and the main looper run, follows what it starts and finishes, then shows the screen. */
    private void settle() throws IOException {
        // Runs exactly 60 rounds, or up to 600 while a ProgressDialog is showing, so slow loads
        // can finish before the screen is printed.
        for (int i = 0; i < 60 || (dialog() instanceof ProgressDialog && i < 600); i++) {
            TestSupport.idle();
            // Services are drained before activities; anything either one starts in turn is picked
            // up in the next round.
            for (Intent intent; (intent = shadowOf(App.instance).getNextStartedService()) != null; ) {
                open(intent);
            }
            for (Intent intent; (intent = shadowOf(App.instance).getNextStartedActivity()) != null; ) {
                open(intent);
            }
            // This is a loop because the screen revealed by a pop may itself be finishing; each
            // survivor is restarted and resumed.
            while (top() != null && top().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (top() != null) {
                    screens.peek().restart().resume();
                }
            }
        }
        show();
    }

    private void show() throws IOException {
        Activity activity = top();
        if (activity == null) {
            System.out.println("=== (the app has closed)");
            return;
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        // Prints the activity's whole view tree, even when a dialog covers it.
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                // Title and message come from the shadow; either may be null and is then left out.
                System.out.println("    " + (alert.getTitle() == null ? "" : alert.getTitle() + ": ")
                        + (alert.getMessage() == null ? "" : alert.getMessage()));
            }
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (RecordWindow.visible) {
            System.out.println("  [floating window] " + (RecordManager.recording ? "recording" : "not recording") + ", clips: "
                    + ((TextView) RecordWindow.view.findViewById(R.id.txt_badge_number)).getText());
        }
        List<Toast> shown = shadowOf(App.instance).getShownToasts();
        // The counter moves up to the list size, so each toast adds exactly one line.
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // All posted notifications are printed on every show, not only new ones.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  [notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        new File("target/screens").mkdirs();
        // The activity screen is always saved, e.g. the third show on MainActivity writes
        // 03-MainActivity.png; a dialog reuses the same number with -dialog.
        save(activity.getWindow().getDecorView(), String.format("target/screens/%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        if (root != activity.getWindow().getDecorView()) {
            save(root, String.format("target/screens/%02d-%s-dialog.png", shot, activity.getClass().getSimpleName()));
        }
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void save(View view, String path) throws IOException {
        // Views not laid out have zero size, and createBitmap rejects a zero width or height, so
        // nothing is saved.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's package (top byte 0x7f) are turned into entry names; View.NO_ID
        // and framework ids give null.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // Shows the data given to loadData if there is any, otherwise the last URL loaded.
            System.out.println(indent + "[page] " + (web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl()));
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Each row is built fresh by the adapter, so rows outside the screen are printed too.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- " + texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // EditText prints as "[id: text]", Button as "(id: text)", others as "id: text", or
            // just the text without an id; e.g. Button btn_pass with text Know gives "(btn_pass:
            // Know)".
            String kind = view instanceof EditText ? "[%s: %s]" : view instanceof Button ? "(%s%s)" : "%s%s";
            System.out.println(indent + String.format(kind, view instanceof EditText ? id : id == null ? "" : id + ": ",
                    ((TextView) view).getText()) + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof EditText && id != null) {
            // An empty field with an id is still listed, so the fields to type into show up.
            System.out.println(indent + "[" + id + ": ]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String texts(View view) {
        // A TextView gives its text, a ViewGroup joins its visible children with " | ", and any
        // other view gives "".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                out.append(out.length() > 0 ? " | " : "").append(texts(child));
            }
        }
        return out.toString();
    }

    private void tap(String tap) {
        Activity activity = top();
        Dialog dialog = dialog();
        // start calls tap only while top() is not null, so the activity is never null here.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (tap.equals("window")) {
            // A down then an up at (0,0) is what the floating window sees as a tap.
            RecordWindow.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            RecordWindow.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        } else if (tap.startsWith("play:")) {
            try {
                // A file that cannot be streamed is logged and the run goes on.
                DumpWave.stream(new File(tap.substring(5)), "MyEnglish-DumpWave");
            } catch (IOException e) {
                System.out.println("(cannot play " + tap + ": " + e + ")");
            }
        } else if (tap.startsWith("share:")) {
            String text = tap.substring(6);
            // An http or https URL with no spaces becomes ACTION_VIEW, anything else ACTION_SEND
            // with plain text; both name ShareActivity, so open builds it directly.
            open(text.matches("https?://\\S+") ? new Intent(Intent.ACTION_VIEW, Uri.parse(text)).setClass(App.instance, ShareActivity.class)
                    : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setClass(App.instance, ShareActivity.class));
        } else if (tap.startsWith("word:")) {
            ((ShareActivity) activity).new JsBridge().clickWord(tap.substring(5));
        } else if (tap.startsWith("wait:")) {
            // Each second is 20 idle rounds, so "wait:3" runs 60.
            for (int i = Integer.parseInt(tap.substring(5)) * 20; i > 0; i--) {
                TestSupport.idle();
            }
        } else if (tap.equals("back")) {
            // Back cancels a showing dialog first, as the phone's back key does.
            if (dialog != null) {
                dialog.cancel();
            } else {
                activity.onBackPressed();
            }
        } else if (tap.startsWith("menu:")) {
            // A fresh menu is filled by the activity each time, and titles must match exactly.
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equals(tap.substring(5))) {
                    activity.onOptionsItemSelected(item);
                    return;
                }
            }
            System.out.println("(no menu item " + tap + ")");
        } else if (tap.startsWith("type:")) {
            // Form "type:id=text", e.g. "type:edt_user_name=alice"; the text after the first '='
            // is set on the view with that id in the current root.
            int eq = tap.indexOf('=');
            ((TextView) root.findViewById(id(tap.substring(5, eq)))).setText(tap.substring(eq + 1));
        } else if (dialog instanceof AlertDialog && clickDialog((AlertDialog) dialog, tap)) {
            // A dialog button or item that matched is the whole tap.
            return;
        } else if (id(tap) != 0 && root.findViewById(id(tap)) != null) {
            // A known id takes precedence over matching by text.
            root.findViewById(id(tap)).performClick();
        } else if (!click(root, tap)) {
            // Nothing matched, so the entry is logged and skipped.
            System.out.println("(nothing to tap: " + tap + ")");
        }
    }

    private static int id(String name) {
        // getIdentifier gives 0 for an unknown name, which makes plain texts fall through to
        // click.
        return App.instance.getResources().getIdentifier(name, "id", App.instance.getPackageName());
    }

    private static boolean clickDialog(AlertDialog dialog, String text) {
        // Buttons are tried positive, negative, then neutral, and compared ignoring case.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().toString().equalsIgnoreCase(text)) {
                button.performClick();
                return true;
            }
        }
        // List items are read only when the dialog has a list view; they must match exactly.
        CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].toString().equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                return true;
            }
        }
        return false;
    }

    /** Taps the first list row that holds the given text, or the first view whose text starts with it. */
    private static boolean click(View view, String text) {
        // Hidden views and everything under them cannot be tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                    // The row's child view is passed only if it is laid out; the first matching
                    // row ends the search, and counts as tapped whenever a listener is set.
                    return list.performItemClick(list.getChildCount() > i ? list.getChildAt(i) : null, i, i)
                            || list.getOnItemClickListener() != null;
                }
            }
        } else if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            // Any view whose text starts with the given text counts as tapped, whether or not it
            // has a click listener.
            return view.performClick() || true;
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Reached for a list with no matching row and for leaf views without matching text.
        return false;
    }
}
