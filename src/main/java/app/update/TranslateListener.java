/*
 * Receives the outcome of a TranslateThread, one callback per run.
 */
package app.update;

public interface TranslateListener {
    void onTranslated(String result);

    void onTranslateFailed(String error);
}
