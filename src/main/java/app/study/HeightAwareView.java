/*
 * A WordView that records its own measured height in the owning page and has the page recompute
 * its layout after every measure pass.
 */
package app.study;

import android.content.Context;

import almetra.MyEnglish.SpeakActivity;

public class HeightAwareView extends WordView {

    public HeightAwareView(final SpeakActivity.PageItem host, final Context context) {
        super(context);
        this.host = host;
    }

    public final SpeakActivity.PageItem host;

    @Override
    public final void onMeasure(final int w, final int h) {
        // Calling super first makes getMeasuredHeight return this pass's value, which adjustHeight
        // then reads through pageHeight.
        super.onMeasure(w, h);
        host.pageHeight = getMeasuredHeight();
        host.adjustHeight();
    }

}
