/*
 * Fetches the book list on a background thread and hands the result to the UI thread. On success a
 * ShowBookDialog gets the names and ids; on any exception a ShowErrorRunnable gets the error.
 * Either one dismisses the progress dialog the caller passed in.
 */
package almetra.MyEnglish.record;

import android.app.ProgressDialog;

import app.update.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import almetra.MyEnglish.App;

public class BookLoader extends Thread {

    public final RecordItemActivity activity;
    public final ProgressDialog dialog;

    public BookLoader(RecordItemActivity recordItemActivity, ProgressDialog dialog) {
        this.activity = recordItemActivity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            // The leading byte-order mark is removed before parsing, because JSONObject would not
            // accept it as the start of the text.
            JSONArray books = new JSONObject(RecordItemActivity.stripBom(new HttpClient().get(App.baseUrl + "/api_books_for_upload.php"))).getJSONArray("books");

            int length = books.length();

            // ids and names are parallel arrays: index i of both describes the same book, and
            // BookSelectListener relies on this.
            int[] ids = new int[length];
            String[] names = new String[length];

            for (int i = 0; i < length; i++) {
                JSONObject book = books.getJSONObject(i);

                ids[i] = book.getInt("id");
                names[i] = book.getString("name");
            }

            this.activity.runOnUiThread(new ShowBookDialog(this, names, ids));
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.runOnUiThread(new ShowErrorRunnable(this, e));
        }
    }
}
