/*
 * Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves:
 * only the members the app calls. See stubs/com/iflytek/cloud/SpeechRecognizer.java.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
	void onVolumeChanged(int volume, byte[] data);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle bundle);
}
