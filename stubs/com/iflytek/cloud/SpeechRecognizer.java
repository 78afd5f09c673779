/*
 * Stand-in for the iFlytek cloud speech SDK's recognizer (com.iflytek.cloud), which no registry
 * serves. Only file input is offered (audio_source -2 with asr_source_path, a 16 kHz mono 16-bit
 * PCM WAV): the file is recognized on a background thread with CMU Sphinx4 and its US English
 * models, and the listener hears the result on the main thread as {"ws":[{"cw":[{"w":...}]},...]},
 * one entry a word.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
	private static final String MODELS = "resource:/edu/cmu/sphinx/models/en-us/";

	private final Map<String, String> parameters = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		final SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			recognizer.handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		parameters.put(key, value);
		return true;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public int startListening(final RecognizerListener listener) {
		final String path = parameters.get("asr_source_path");
		new Thread("sphinx4") {
			@Override
			public void run() {
				try {
					if (!"-2".equals(parameters.get("audio_source")) || path == null) {
						throw new IOException("only audio_source -2 with asr_source_path is supported");
					}
					final String json = recognize(path);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onBeginOfSpeech();
							listener.onEndOfSpeech();
							listener.onResult(new RecognizerResult(json), true);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(new SpeechError("cannot recognize " + path + ": " + e.getMessage()));
						}
					});
				}
			}
		}.start();
		return 0;
	}

	static String recognize(String path) throws IOException, JSONException {
		Configuration configuration = new Configuration();
		configuration.setAcousticModelPath(MODELS + "en-us");
		configuration.setDictionaryPath(MODELS + "cmudict-en-us.dict");
		configuration.setLanguageModelPath(MODELS + "en-us.lm.bin");
		StreamSpeechRecognizer recognizer = new StreamSpeechRecognizer(configuration);
		StringBuilder text = new StringBuilder();
		try (InputStream stream = new BufferedInputStream(new FileInputStream(path))) {
			byte[] header = new byte[44];
			if (stream.read(header) != 44 || header[0] != 'R' || header[8] != 'W') {
				throw new IOException("not a WAV file");
			}
			recognizer.startRecognition(stream);
			for (SpeechResult result; (result = recognizer.getResult()) != null; ) {
				text.append(' ').append(result.getHypothesis());
			}
			recognizer.stopRecognition();
		}
		JSONArray ws = new JSONArray();
		for (String word : text.toString().trim().split("\\s+")) {
			if (!word.isEmpty()) {
				String w = ws.length() == 0 ? word : " " + word;
				ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", w))));
			}
		}
		return new JSONObject().put("ws", ws).toString();
	}
}
