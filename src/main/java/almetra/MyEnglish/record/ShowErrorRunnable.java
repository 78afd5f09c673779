package almetra.MyEnglish.record;

import android.widget.Toast;

/**
 * Runs on the UI thread. It closes the loading dialog and shows the exception message in a toast.
 */
public class ShowErrorRunnable implements Runnable {
    public final BookLoader loader;
    public final Exception exception;

    public ShowErrorRunnable(BookLoader loader, Exception exception) {
        this.loader = loader;
        this.exception = exception;
    }

    @Override
    public void run() {
        this.loader.dialog.dismiss();
        Toast.makeText(this.loader.activity, this.exception.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
