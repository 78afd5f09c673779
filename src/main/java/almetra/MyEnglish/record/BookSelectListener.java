/*
 * Handles a pick in the book dialog. which indexes the parallel ids and names arrays, and the id
 * goes into the activity's bookId, which uploads use. Both values are saved under "record" prefs
 * so RecordItemActivity.onCreate restores them.
 */
package almetra.MyEnglish.record;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public class BookSelectListener implements DialogInterface.OnClickListener {

    public final ShowBookDialog dialog;

    public BookSelectListener(ShowBookDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        dialog.loader.activity.bookId = this.dialog.ids[which];
        dialog.loader.activity.bookButton.setText(this.dialog.names[which]);

        SharedPreferences.Editor editor = dialog.loader.activity.prefs.edit();
        editor.putInt("book_id", dialog.loader.activity.bookId);
        editor.putString("book_name", this.dialog.names[which]);
        editor.apply();
    }

}
