/*
 * Shows a cancelable spinner until a WaitCondition reports done, checking isDone every 500 ms on
 * the handler's thread. show builds the dialog and posts the first check at once, and each run
 * either dismisses the dialog or reposts itself. Cancelling removes the pending check and calls
 * onCancel.
 */
package app.study;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import almetra.MyEnglish.R;

public final class WaitDialog implements Runnable {

    public WaitDialog(final Context context, final WaitCondition callback) {
        this.callback = callback;

        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.msg_waiting));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setOnCancelListener(cancelListener);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    public final ProgressDialog dialog;

    /**
     * The handler binds to the constructing thread's Looper, so show must be called from a thread
     * with a Looper, normally the main thread, and isDone runs there.
     */
    public final Handler handler = new Handler();

    public final WaitCondition callback;

    @Override
    public final void run() {
        if (callback.isDone()) {
            dialog.dismiss();
        } else {
            handler.postDelayed(this, 500);
        }
    }

    public final static void show(final Context context,
            final WaitCondition callback) {
        final WaitDialog waiter = new WaitDialog(context, callback);
        waiter.dialog.setProgress(0);
        waiter.dialog.setMax(1);
        waiter.dialog.show();
        waiter.handler.post(waiter);
    }

    public final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dlg) {
            // Removing the pending check first keeps a later run from polling again after the user
            // has cancelled.
            handler.removeCallbacks(WaitDialog.this);
            dialog.dismiss();
            callback.onCancel();
        }

    };

    public interface WaitCondition {

        public boolean isDone();

        public void onCancel();

    }

}
