/*
 * Callback contract for turning a WAV file into recognized text.
 */
package app.speech;

public interface Recognizer {

    void start(String wavPath, ResultCallback callback);

    interface ResultCallback {
        void onResult(String result);

        void onError(String error);
    }
}
