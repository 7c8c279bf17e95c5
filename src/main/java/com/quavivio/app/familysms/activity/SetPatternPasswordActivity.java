/*
 * Uses a drawn pattern to turn the pattern lock on or, when the "isChecked" extra is false, to
 * turn it off after checking the current pattern. Turning it on needs the same pattern drawn twice
 * and hands it to the LocusPassWordView to save. Turning it off needs a match and allows four
 * failures. After the fourth, every screen in FamilyApp.activitys is finished and IndexActivity
 * opens. The outcome is stored as the "pattern_lock_toggle" setting and reported with RESULT_OK,
 * while the back button returns RESULT_CANCELED.
 */
package com.quavivio.app.familysms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.patternlock.LocusPassWordView;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.view.MyToast;

public class SetPatternPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private final String TAG = SetPatternPasswordActivity.class.getSimpleName();
	private LocusPassWordView lpwv;
	private TextView tipTx;
	/**
	 * The first pattern drawn while turning the lock on; later draws are compared with it.
	 */
	private String password = "";
	// 输入密码次数
	private int intputTimes = 0;
	private Button back;
	private boolean isChecked;
	private TextView title;
	private TextView forgetPswd;

	// 错误输入次数
	private int errorTimes = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pattern_password);
		FamilyApp.activitys.add(this);
		lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		lpwv.setPasswordMinLength(4);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				// Cleared before any check, so every draw starts from an empty grid whatever the
				// result.
				lpwv.clearPassword();
				if (isChecked) {
					intputTimes++;
					// The first draw only stores the pattern, and each later draw is compared with
					// that first one. Drawing A, then B, shows a mismatch; drawing A again saves
					// it.
					if (intputTimes >= 2) {
						if (password.equals(mPassword)) {
							MyToast.showLongToast(
									SetPatternPasswordActivity.this,
									getString(R.string.rock_set_ok));
							SharedPrefer.putSetting(
									SetPatternPasswordActivity.this,
									"pattern_lock_toggle", true);
							lpwv.resetPassWord(mPassword);
							setResult(RESULT_OK);
							finish();
						} else {
							tipTx.setText(getString(R.string.rock_two_diff));
						}
					} else {
						tipTx.setText(getString(R.string.rock_set_again));
						password = mPassword;
					}
				} else {
					// This branch checks the drawing against the pattern the view already holds,
					// not the password field.
					if (lpwv.verifyPassword(mPassword)) {
						MyToast.showLongToast(SetPatternPasswordActivity.this,
								getString(R.string.rock_close));
						SharedPrefer.putSetting(
								SetPatternPasswordActivity.this,
								"pattern_lock_toggle", false);
						setResult(RESULT_OK);
						finish();
					} else {
						// errorTimes starts at 4, so the fourth wrong draw brings it to 0 and
						// triggers the exit below.
						errorTimes--;
						if (errorTimes <= 0) {
							MyToast.showLongToast(
									SetPatternPasswordActivity.this,
									getString(R.string.rock_times_over));
							// 退出所有activity
							for (Activity acty : FamilyApp.activitys) {
								MyLog.logDebug(TAG + "---------"
										+ acty.toString() + "finished");
								acty.finish();
							}
							// The lock stays on after too many failures, unlike doYes, which turns
							// it off.
							SharedPrefer.putSetting(
									SetPatternPasswordActivity.this,
									"pattern_lock_toggle", true);
							Intent intent = new Intent(
									SetPatternPasswordActivity.this,
									IndexActivity.class);
							startActivity(intent);
						}
						// Also runs after the exit, and then shows 0 tries left.
						String str = String.format(
								getString(R.string.input_times_try), errorTimes);
						tipTx.setText(str);
					}
				}
			}
		});
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		tipTx = (TextView) findViewById(R.id.tiptx);
		forgetPswd = (TextView) findViewById(R.id.forget_password_tx);
		forgetPswd.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		// Set in onCreate, before any draw can reach the listener above.
		isChecked = getIntent().getBooleanExtra("isChecked", false);
		if (isChecked) {
			// 设置手势密码
			tipTx.setText(getString(R.string.draw_picture));
		} else {
			title.setText(getString(R.string.close_picture));
			tipTx.setText(getString(R.string.add_pwd));
			forgetPswd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// 取消设置
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.forget_password_tx:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.continue_to_work));
			// A null listener just closes the dialog.
			builder.setNegativeButton(getString(R.string.no), null);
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
	 * Called from the dialog's yes button. Finishes every registered screen, turns the pattern
	 * lock off and opens IndexActivity so the user can log in again.
	 */
	protected void doYes() {
		// 退出所有Activity，重新登陆
		for (Activity acty : FamilyApp.activitys) {
			MyLog.logDebug(TAG + "---------" + acty.toString() + "finished");
			acty.finish();
		}
		SharedPrefer.putSetting(this, "pattern_lock_toggle", false);
		Intent intent = new Intent(this, IndexActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing this screen on destroy keeps finished screens out of the list that the exit
		// loops walk.
		if (FamilyApp.activitys.contains(this)) {
			FamilyApp.activitys.remove(this);
		}
	}
}
