/*
 * Builds a small accessibility node tree under Robolectric and hands it to the Accessibility
 * service as the active window's root. It then checks that getScreenText flattens the tree into
 * its texts, and that the floating record window's background follows the service's static
 * reference from connect to destroy. The background is read back as the resource id its drawable
 * was created from, so the test sees which drawable the app set.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;

import app.recorder.RecordWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 16: the service collects the screen's text and tells the floating window whether it runs. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    @Test
    public void collectsScreenTextAndMarksWindow() {
        // Before any service exists, the window already shows the "none" background.
        assertEquals(R.drawable.bg_acc_none, background());
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo box = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(node("Title"));
        shadowOf(root).addChild(box);
        shadowOf(box).addChild(node("first line"));
        // This node has empty text and no entry in the expected array, so empty texts are dropped.
        shadowOf(box).addChild(node(""));
        shadowOf(box).addChild(node("second line"));
        shadowOf(root).addChild(node("footer"));

        ServiceController<Accessibility> controller = Robolectric.buildService(Accessibility.class).create();
        Accessibility service = controller.get();
        // With no root set, the result is an empty array, not null, since length is read without a
        // null check.
        assertEquals(0, service.getScreenText().length); // no active window yet
        shadowOf(service).setRootInActiveWindow(root);
        service.onServiceConnected();
        assertEquals(service, Accessibility.service);
        assertEquals(R.drawable.bg_acc_ready, background());
        // The order is depth-first: Title, then box's children, then footer; box has no text and
        // adds nothing.
        assertArrayEquals(new String[] {"Title", "first line", "second line", "footer"}, service.getScreenText());

        controller.destroy();
        assertNull(Accessibility.service);
        assertEquals(R.drawable.bg_acc_none, background());
    }

    private static AccessibilityNodeInfo node(String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        return node;
    }

    /**
     * Needs RecordWindow.view to exist already; the drawable shadow gives the resource id the
     * background was made from.
     */
    private static int background() {
        return shadowOf(RecordWindow.view.getBackground()).getCreatedFromResId();
    }
}
