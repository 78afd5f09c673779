package app.update;

public interface TranslateListener {
}
