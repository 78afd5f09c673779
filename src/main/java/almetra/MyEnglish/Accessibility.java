package almetra.MyEnglish;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Accessibility extends AccessibilityService {
	public static Accessibility service = null;

	@Override
	protected void onServiceConnected() {
		service = this;
		for (ServiceListener l : listeners) {
			l.onService(this);
		}
	}

	private void collectText(List<String> list, AccessibilityNodeInfo node) {
		// No active window, or a child that went away meanwhile, has no text
		if (node == null) {
			return;
		}
		CharSequence txt = node.getText();
		if (txt != null && txt.length() > 0) {
			list.add(txt.toString());
		}
		for (int i = 0, q = node.getChildCount(); i < q; i++) {
			collectText(list, node.getChild(i));
		}
	}

	public String[] getScreenText() {
		List<String> list = new ArrayList<String>();
		collectText(list, getRootInActiveWindow());
		return list.toArray(new String[list.size()]);
	}

	@Override
	public void onDestroy() {
		for (ServiceListener listener : listeners) {
			listener.onService(null);
		}
		service = null;
	}

	public static Set<ServiceListener> listeners = new HashSet<ServiceListener>();

	@Override
	public final void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public final void onInterrupt() {
	}

	public static void addListener(ServiceListener listener) {
		Set<ServiceListener> newListeners = new HashSet<ServiceListener>(
				listeners);
		newListeners.add(listener);
		listeners = newListeners;
	}

	public interface ServiceListener {
		public void onService(Accessibility s);
	}
}
