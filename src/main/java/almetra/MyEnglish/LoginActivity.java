/*
 * Signs a user in by sending the entered name and a hashed password to a login API on a background
 * thread. The fields are prefilled from shared preferences, and the login runs when the button is
 * pressed or at once when a user name is saved and the screen was not opened with force_input. The
 * thread posts its result back to the UI thread: success passes the returned user id and token to
 * App.logon and closes the screen, and any failure shows the error text in a toast. Cancelling the
 * progress dialog sets a flag on the current thread so its late result is ignored.
 */
package almetra.MyEnglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import app.update.HttpClient;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    public EditText userNameInput;
    public EditText passwordInput;
    public CheckBox testServerCheck;
    public ProgressDialog progressDialog;
    public LoginThread loginThread;

    /**
     * Hashes the string's bytes in the platform default charset and prints the 16-byte digest as
     * 32 lowercase hex digits; the signum of 1 keeps the BigInteger positive, and %032x pads on
     * the left because BigInteger drops leading zero bytes, so a digest starting 0x0a still prints
     * as "0a…" and not as 31 digits.
     */
    public static String md5(String msg) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(msg.getBytes());
        return String.format("%032x", new BigInteger(1, md.digest()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.userNameInput = this.findViewById(R.id.edt_user_name);
        this.passwordInput = this.findViewById(R.id.edt_password);
        this.testServerCheck = this.findViewById(R.id.chk_use_test_server);

        // Restores the last entered values, falling back to empty fields and the production server
        // when nothing was saved.
        SharedPreferences prefs = App.prefs;
        String userName = prefs.getString("user_name", "");
        this.userNameInput.setText(userName);
        this.passwordInput.setText(prefs.getString("password", ""));
        this.testServerCheck.setChecked(prefs.getBoolean("use_test_server", false));

        this.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.login();
            }
        });
        // Login automatically if there is saved account
        if (!userName.isEmpty()) {
            // Except for force input
            if (!this.getIntent().getBooleanExtra("force_input", false)) {
                this.login();
            }
        }
    }

    /**
     * Builds a new dialog and a new thread on every call and replaces both fields; the cancel
     * listener reads loginThread only when a cancel happens, so it flags the thread started last.
     */
    public final void login() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getString(R.string.msg_login));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Nothing stops the request itself; both runnables posted back by the thread check
                // this flag and then skip dismissing and reporting.
                LoginActivity.this.loginThread.cancelled = true;
                LoginActivity.this.progressDialog.dismiss();
            }
        });
        this.progressDialog.setCancelable(true);
        // The back key cancels the dialog, but a touch outside it does not.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();

        // Save user name, password and server selection to Shared Preferences
        String userName = this.userNameInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        boolean useTestServer = this.testServerCheck.isChecked();
        // The credentials and server choice are saved before the request is sent, so they are kept
        // even when the login fails.
        SharedPreferences.Editor editor = App.prefs.edit();
        editor.putString("user_name", userName);
        editor.putString("password", password);
        editor.putBoolean("use_test_server", useTestServer);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so the UI thread does not wait on storage.
        editor.apply();

        this.loginThread = new LoginThread(userName, password, useTestServer);
        this.loginThread.start();
    }

    /**
     * Holds a copy of the inputs taken when the login began, so edits to the fields during the
     * request do not change what is sent.
     */
    public final class LoginThread extends Thread {
        public final String userName;
        public final String password;
        public final boolean useTestServer;
        /**
         * Set on the UI thread by the dialog's cancel listener, and read only in runnables that
         * run on the UI thread.
         */
        public boolean cancelled = false;

        public LoginThread(String userName, String password, boolean useTestServer) {
            this.userName = userName;
            this.password = password;
            this.useTestServer = useTestServer;
        }

        @Override
        public final void run() {
            try {
                // Chooses the test or production host from the checkbox, URL-encodes the user name
                // as UTF-8 (a name "a b" is sent as u=a+b), and sends the MD5 hex of the password
                // as k.
                String json = new HttpClient().get(
                        (this.useTestServer ? "http://test.api.studyserver.example" : "http://api.studyserver.example")
                                + "/api/login.php?u="
                                + URLEncoder.encode(this.userName, "UTF-8")
                                + "&k=" + md5(this.password)
                );
                final JSONObject result = new JSONObject(json);
                // Status 0 means success; any other status is rethrown with the server's message,
                // so one catch block reports it the same way as network and JSON errors.
                if (result.getInt("status") == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!LoginThread.this.cancelled) {
                                LoginActivity.this.progressDialog.dismiss();
                                try {
                                    // If user_id or token is missing, the JSONException is only
                                    // printed, and the screen stays open with the dialog already
                                    // closed.
                                    App.logon(
                                        result.getInt("user_id"),
                                        result.getString("token"),
                                        LoginThread.this.useTestServer
                                    );
                                    LoginActivity.this.finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    throw new Exception(result.getString("message"));
                }
            } catch (final Exception e) {
                // Every failure ends here, whether from the network, from JSON parsing or from a
                // non-zero status, and the toast shows the exception's own message.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginThread.this.cancelled) {
                            LoginActivity.this.progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
}
