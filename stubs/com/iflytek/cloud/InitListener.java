/*
 * Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves:
 * only the members the app calls. See stubs/com/iflytek/cloud/SpeechRecognizer.java.
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
