/*
 * Asks for the pattern lock password and lets the user in only when the drawn pattern checks out.
 * A completed pattern is verified by LocusPassWordView. When the screen was opened from "loading",
 * a match opens a main activity chosen by the device language; otherwise a match just closes this
 * screen. Failures count down from four attempts. At zero, and also on "forget password", every
 * activity in FamilyApp.activitys is finished and IndexActivity is opened.
 */
package com.quavivio.app.familysms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.patternlock.LocusPassWordView;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.view.MyToast;

import java.util.Locale;

public class ShowPatternPswdActivity extends BaseActivity implements
		View.OnClickListener {
	private final String TAG = "ShowPatternPswdActivity";
	private TextView forgetPswd, tipTx;
	private LocusPassWordView lpwv;
	private String comeFrom;
	/**
	 * Attempts left before the app closes all screens and returns to IndexActivity.
	 */
	private int errorTimes = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_pattern_password);
		FamilyApp.activitys.add(this);
		forgetPswd = (TextView) findViewById(R.id.forget_password_tx);
		forgetPswd.setOnClickListener(this);
		tipTx = (TextView) findViewById(R.id.tiptx);

		lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		// Patterns shorter than four points are refused by the view before they reach the
		// listener.
		lpwv.setPasswordMinLength(4);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				// The drawn pattern is cleared from the view first; mPassword still holds it for
				// the check.
				lpwv.clearPassword();
				/* check password here */
				if (lpwv.verifyPassword(mPassword)) {
					// comeFrom is read at the end of onCreate, which runs before the user can
					// finish drawing a pattern.
					if (comeFrom.equals("loading")) {
						String languageCode = Locale.getDefault()
								.getLanguage();
						Intent intent;
						// A "zh" language code opens MainActivity; every other language opens
						// GoogleMainActivity.
						if("zh".equals(languageCode)){
							intent = new Intent(ShowPatternPswdActivity.this, MainActivity.class);
						}else{
							intent = new Intent(ShowPatternPswdActivity.this, GoogleMainActivity.class);
						}
						// REORDER_TO_FRONT brings an existing instance of the main activity
						// forward instead of stacking a new copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
					ShowPatternPswdActivity.this.finish();
				} else {
					// For example, the first wrong pattern takes the count from 4 to 3, so the tip
					// shows 3; the fourth wrong pattern reaches 0 and ends the session.
					errorTimes--;
					if (errorTimes <= 0) {
						MyToast.showLongToast(
								ShowPatternPswdActivity.this,
								getString(R.string.rock_times_over));
						for (Activity acty : FamilyApp.activitys) {
							MyLog.logDebug(TAG + "---------" + acty.toString()
									+ "finished");
							acty.finish();
						}
						Intent intent = new Intent(ShowPatternPswdActivity.this,
								IndexActivity.class);
						startActivity(intent);
					}
					// The tip is updated on every failure, including the one that reaches zero and
					// finishes the activities.
					String str = String.format(getString(R.string.input_times_try), errorTimes);
					tipTx.setText(str);
					lpwv.clearPassword();

				}

			}
		});
		comeFrom = getIntent().getStringExtra("come_from");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (FamilyApp.activitys.contains(this))
			FamilyApp.activitys.remove(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_password_tx:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.continue_to_work));
			builder.setNegativeButton(getString(R.string.no),
					null);
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doYes();
						}
					});
			builder.create();
			builder.show();
			break;
		}
	}

	/**
	 * "Forget password" turns the pattern lock off in settings, so the lock no longer shows after
	 * IndexActivity takes over.
	 */
	protected void doYes() {
		for (Activity acty : FamilyApp.activitys) {
			MyLog.logDebug(TAG + "---------" + acty.toString() + "finished");
			acty.finish();
		}
		// turn the pattern lock off
		SharedPrefer.putSetting(this, "pattern_lock_toggle",
				false);
		
		Intent intent = new Intent(this, IndexActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back finishes every tracked activity, this one included, so the lock cannot be skipped
		// by returning to an earlier screen.
		for (Activity acty : FamilyApp.activitys) {
			MyLog.logDebug(TAG + "---------" + acty.toString() + "finished");
			acty.finish();
		}

	}
}
