/*
 * Starts the platform speech recognizer once. It finishes with RESULT_OK and the top match in
 * "result", or with no result if the recognizer is missing, cancelled or returns nothing.
 */
package idv.xunqun.navier.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import idv.xunqun.navier.R;

import java.util.ArrayList;

/**
 * Runs the platform's speech recognizer and returns its best match as extra "result".
 */
public class VoiceRecognitionActivity extends Activity {

	/**
	 * Request code for the recognizer. The result handler does not check it, since this is the
	 * only request.
	 */
	private static final int RECOGNIZE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity is already waiting for the first request's result, so it must not
		// start another one.
		if (savedInstanceState != null)
			return;
		Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		it.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.naviervrecognition_vc));
		try {
			// If no activity handles the intent, this throws, and the activity finishes with the
			// default RESULT_CANCELED.
			startActivityForResult(it, RECOGNIZE);
		} catch (Exception e) {
			// no recognizer on this device
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled recognizer may return null data, which counts as no matches.
		ArrayList<String> matches = data == null ? null : data
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// Only the first, best-ranked match is returned. Otherwise the result stays
		// RESULT_CANCELED.
		if (resultCode == RESULT_OK && matches != null && !matches.isEmpty())
			setResult(RESULT_OK, new Intent().putExtra("result", matches.get(0)));
		finish();
	}
}
