/*
 * Fetches the user's settings on its own thread into settings[0], the one-element array shared
 * with the caller. On any failure, whether network, parsing or a non-zero status, settings[0]
 * becomes an empty JSONObject, so it is never null once the thread has ended.
 */
package app.study;

import org.json.JSONObject;

import app.update.HttpClient;
import almetra.MyEnglish.App;

public class SettingsLoader extends Thread {

    public SettingsLoader(final JSONObject[] settings) {
        this.settings = settings;
    }

    public final JSONObject[] settings;

    @Override
    public void run() {
        try {
            final JSONObject reply = new JSONObject(
                    new HttpClient().get(App.baseUrl + "/api/get_my_settings.php"));
            if (reply.getInt("status") != 0) {
                throw new Exception(reply.getString("message"));
            }
            settings[0] = reply.getJSONObject("settings");
        } catch (final Exception e) {
            e.printStackTrace();
            settings[0] = new JSONObject();
        }
    }

}
