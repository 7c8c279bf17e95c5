/*
 * Login screen that checks the phone and password fields and posts them, together with the stored
 * push ids, as HTTP task 3. On success it saves the user and the credentials, then opens
 * MainActivity. username and pswd hold what onClick read, so resultCallback can persist the same
 * values after the async reply. The saved login_username, login_password and is_login values are
 * what LoadingActivity uses for auto-login. The activity adds itself to FamilyApp.activitys on
 * create and removes itself on destroy.
 */
package com.quavivio.app.familysms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.ClearEditView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpAsyncTask.ResultCallback {
	private static final String TAG = "LoginActivity";
	private ClearEditView usernameField;
	private ClearEditView passwordField;
	private TextView forgetPswdBtn;
	private Button loginBtn;
	private Button back;

	private MyProgressDialog mPd;
	private String username;
	private String pswd;

	/**
	 * Used only to delay the keyboard request in onResume.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();

		FamilyApp.activitys.add(this);

	}

	private void initView() {
		mPd = MyProgressDialog.createDialog(this);
		mPd.setMessage(getString(R.string.login_ing));

		usernameField = (ClearEditView) findViewById(R.id.username_edit);
		// The phone field cannot be focused or clicked, so its text comes from the mobile extra
		// rather than from typing.
		usernameField.setFocusable(false);
		usernameField.setClickable(false);
		passwordField = (ClearEditView) findViewById(R.id.password_edit);

		loginBtn = (Button) findViewById(R.id.sign_in_button);
		loginBtn.setOnClickListener(this);

		forgetPswdBtn = (TextView) findViewById(R.id.forget_password_tx);
		forgetPswdBtn.setOnClickListener(this);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			String mobile = intent.getStringExtra("mobile");
			if (mobile != null) {
				usernameField.setText(mobile);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is requested 300 ms after resume rather than at once. SHOW_FORCED keeps it
		// open until it is hidden explicitly, which onPause and the sign-in tap do.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// 显示软键盘
				im.showSoftInput(passwordField, InputMethodManager.SHOW_FORCED);

			}
		}, 300);
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.sign_in_button:
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
				// Kept in fields rather than locals because resultCallback saves these exact
				// values after the reply.
				username = usernameField.getText().toString();
				pswd = passwordField.getText().toString();
				// The checks run in order, so only the first empty field is reported; input made
				// only of spaces passes.
				if (username.equals("")) {
					MyToast.showLongToast(this, getString(R.string.please_input_phone));
					return;
				}
				if (pswd.equals("")) {
					MyToast.showLongToast(this, getString(R.string.please_input_pwd));
					return;
				}

				doLogin(username, pswd);
				break;

			case R.id.forget_password_tx:// 忘记密码
				// Forgot-password needs a phone number, which is passed to ResetPswdActivity as
				// mobile.
				String filledMobile = usernameField.getText().toString();
				if (filledMobile.equals("")) {
					MyToast.showLongToast(this, getString(R.string.please_input_));
					return;
				}
				Intent intent = new Intent(this, ResetPswdActivity.class);
				intent.putExtra("mobile", filledMobile);
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	private void doLogin(String username, String pswd) {

		// Unlike the splash screen, a missing network only aborts this attempt and leaves the form
		// on screen.
		if (!MyUtil.isNetAvailableWithToast(this)) {
			return;
		}
		HttpAsyncTask ht = new HttpAsyncTask(this);
		JSONObject data = new JSONObject();
		try {
			data.put("user_name", username);
			data.put("pwd", pswd);
			data.put("baidu_userid", SharedPrefer.getSetting(this, "baidu_userid", ""));
			data.put("baidu_channelid", SharedPrefer.getSetting(this, "baidu_channelid", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Shown just before execute and dismissed first thing in resultCallback.
		mPd.show();
		ht.execute(3, data);

	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		mPd.dismiss();
		// Both null and http_exception show net_error and keep the user on the form to retry.
		if (result != null) {
			if (result.equals("http_exception")) {
				MyToast.showLongToast(this, R.string.net_error);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("success");
					if (success) {
						JSONObject data = obj.getJSONObject("data");
						SharedPrefer.setUser(this, data);
						MyToast.showDebugToast(this, getString(R.string.login_ok)); // 登录成功
						// These three settings drive LoadingActivity's next start. With is_login
						// set to true, it takes the auto-login path with this username and
						// password.
						SharedPrefer.putSetting(this, "login_username", username);
						SharedPrefer.putSetting(this, "login_password", pswd);
						SharedPrefer.putSetting(this, "is_login", true);
						Intent intent = new Intent(this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						finish();
					} else {
						// The server's msg is shown as it is, and both fields keep their text.
						String msg = obj.getString("msg");
						System.out.println("isOK==>msg  " + msg);
						MyToast.showLongToast(this, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			MyToast.showLongToast(this, R.string.net_error);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (FamilyApp.activitys.contains(this)) {
			FamilyApp.activitys.remove(this);
		}
	}
}
