/*
 * Finishes straight from onCreate, so launching it shows no screen of its own.
 */
package com.quavivio.app.familysms.activity;

import android.app.Activity;
import android.os.Bundle;

public class NothingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
