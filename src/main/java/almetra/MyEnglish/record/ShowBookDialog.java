/*
 * Runs on the UI thread after BookLoader succeeds: it dismisses the loading dialog and lists the
 * book names. It passes itself to BookSelectListener so a pick can reach the ids, the names and
 * the activity.
 */
package almetra.MyEnglish.record;

import android.app.AlertDialog;

public class ShowBookDialog implements Runnable {
    public final BookLoader loader;
    public final String[] names;
    public final int[] ids;

    public ShowBookDialog(BookLoader loader, String[] names, int[] ids) {
        this.loader = loader;
        this.names = names;
        this.ids = ids;
    }

    @Override
    public void run() {
        this.loader.dialog.dismiss();
        new AlertDialog.Builder(this.loader.activity).setItems(this.names, new BookSelectListener(this)).show();
    }
}
