package app.speech;

public interface Recognizer {

    /**
     * Empty marker. Implementations cast it to the concrete callback type they expect.
     */
    interface ResultCallback {}
}
