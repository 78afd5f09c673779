/*
 * Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves:
 * only the members the app calls. See stubs/com/iflytek/cloud/SpeechRecognizer.java.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
	public SpeechError(String message) {
		super(message);
	}
}
