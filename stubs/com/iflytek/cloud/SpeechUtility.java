/*
 * Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves:
 * only the members the app calls. See stubs/com/iflytek/cloud/SpeechRecognizer.java.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility utility;

	public final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(params);
		return utility;
	}
}
