/*
 * Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves:
 * only the members the app calls. See stubs/com/iflytek/cloud/SpeechRecognizer.java.
 */
package com.iflytek.cloud;

public class RecognizerResult {
	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
