/*
 * Runnable that enables the pass and fail buttons of the activity that owns the given page.
 */
package app.study;

import almetra.MyEnglish.SpeakActivity;

public class EnableButtonsTask implements Runnable {

    public EnableButtonsTask(final SpeakActivity.PageItem host) {
        this.host = host;
    }

    public final SpeakActivity.PageItem host;

    @Override
    public void run() {
        // These are views, so the task should run on the main thread, for example when posted to a
        // view or handler.
        host.activity.passButton.setEnabled(true);
        host.activity.failButton.setEnabled(true);
    }

}
