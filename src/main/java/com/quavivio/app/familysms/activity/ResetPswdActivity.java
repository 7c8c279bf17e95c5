/*
 * Resets the password for the phone number passed in the "mobile" intent extra, then logs in with
 * it. As in registration, creation requests an SMS code and starts a 60-second resend countdown,
 * and the user then enters a new password and the code. Requests run through HttpAsyncTask with
 * this activity as the callback and are chained by task id. A successful reset (15) starts a login
 * request (3). A successful login stores the user, the credentials and a logged-in flag in
 * SharedPrefer and opens a main screen chosen by device language.
 */
package com.quavivio.app.familysms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写新密码
 */
public class ResetPswdActivity extends BaseActivity implements
		View.OnClickListener, HttpAsyncTask.ResultCallback {

	private static final String TAG = ResetPswdActivity.class.getSimpleName();

	private ClearEditView etPswd;
	private Button next;
	private Button back;
	private MyProgressDialog mPd;
	private ClearEditView edtSmscode;
	private TextView sendtip;
	private Button getSmscode;
	private TextView title;
	private String mobile;
	private String pswd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pswd);
		// initView comes first because initData at once starts the countdown, which touches
		// getSmscode.
		initView();
		initData();
		FamilyApp.activitys.add(this);
	}

	/**
	 * Runs on the main thread so the background countdown can change the button text. A what of 0
	 * ends the countdown and re-enables the button.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int count = msg.what;
			if (count != 0) {
				getSmscode.setText(String.valueOf(count)
						+ getString(R.string.input_seconds));
			} else {
				getSmscode.setClickable(true);
				getSmscode.setText(getString(R.string.get_again));
			}
		}
	};

	private void initData() {
		mobile = getIntent().getStringExtra("mobile");
		doGetSmsCode(mobile);
	}

	private void initView() {
		mPd = MyProgressDialog.createDialog(this);
		etPswd = (ClearEditView) findViewById(R.id.edt_pswd);
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(this);
		sendtip = (TextView) findViewById(R.id.sendtip);
		edtSmscode = (ClearEditView) findViewById(R.id.edt_smscode);
		getSmscode = (Button) findViewById(R.id.btn_getsmscode);
		getSmscode.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.reset_pwd));
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:// 返回
			finish();
			break;
		case R.id.next:// 完成
			// Kept in a field because the later login request and the stored credentials both need
			// the new password after this click returns.
			pswd = etPswd.getText().toString();
			if (pswd.equals("")) {
				MyToast.showLongToast(this,
						getString(R.string.please_input_pwd));
				return;
			}
			// Unlike pswd, the code is only passed to doResetPswd and not kept.
			String smsCode = edtSmscode.getText().toString();
			if (smsCode.equals("")) {
				MyToast.showLongToast(this,
						getString(R.string.hint_edit_smscode));
				return;
			}
			doResetPswd(pswd, smsCode);
			break;
		case R.id.btn_getsmscode:// 获得授权码
			doGetSmsCode(mobile);
			break;
		}
	}

	// 获得授权码
	private void doGetSmsCode(String filledMobile) {
		// 连接服务器
		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);
			JSONObject data = new JSONObject();
			try {
				data.put("phone_num", filledMobile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ht.execute(0, data);
			// Started only when a request was actually queued, so without network the button stays
			// clickable.
			countTime4GetAgain();
		}
	}

	/**
	 * Disables the button, then a worker thread posts the seconds left, from 60 down to 1, one
	 * second apart, and finally 0.
	 */
	private void countTime4GetAgain() {
		getSmscode.setClickable(false);
		new Thread() {
			public void run() {
				super.run();
				int count = 60;
				while (count > 0) {
					mHandler.sendEmptyMessage(count);
					count--;// 剩余多少秒后点击获取验证码
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(count);// 0
			};
		}.start();
	}

	// 找回密码 
	private void doResetPswd(String pswd, String smsCode) {
		// 连接服务器
		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);
			JSONObject data = new JSONObject();
			try {
				data.put("phone_num", mobile);
				data.put("pwd", pswd);
				data.put("captcha", smsCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPd.show();
			// resultCallback switches on this id to go on to the login.
			ht.execute(15, data); // 15=重置密码
		}
	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		// Also runs for code requests, where the dialog was never shown.
		mPd.dismiss();
		if (result != null) {
			// A marker string rather than a JSON reply, handled like a null result.
			if (result.equals("http_exception")) {
				MyToast.showLongToast(this, R.string.net_error);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					// A missing "success" key or bad JSON throws and is only printed in the catch
					// below.
					boolean success = obj.getBoolean("success");
					if (success) { // 成功了
						switch (taskId) {
						case 0:// 获得授权码
							sendtip.setText(getString(R.string.validate_has_send)
									+ mobile);
							break;
						// Reached only after doLogin, which case 15 below starts.
						case 3: // 自动登陆
							JSONObject data = obj.getJSONObject("data");
							// 保存用户的所有信息
							SharedPrefer.setUser(this, data);
							MyToast.showDebugToast(ResetPswdActivity.this, getString(R.string.login_ok));
							// 需要保存用户名和密码作自动登录用
							SharedPrefer.putSetting(this, "login_username", mobile);
							// pswd still holds the new password typed in onClick, so later
							// automatic login uses it.
							SharedPrefer.putSetting(this, "login_password", pswd);
							SharedPrefer.putSetting(this, "is_login", true);
							String languageCode = Locale.getDefault().getLanguage();
							// "zh" opens MainActivity; any other language opens
							// GoogleMainActivity.
							if ("zh".equals(languageCode)) {
								startActivity(new Intent(ResetPswdActivity.this,
										MainActivity.class));
							} else {
								startActivity(new Intent(ResetPswdActivity.this,
										GoogleMainActivity.class));
							}
							finish();
							break;
						case 15: // 重置密码成功，自动登陆
							MyToast.showLongToast(this, getString(R.string.reset_pwd_ok));
							// Logs in with the same mobile and pswd that were just reset. Without
							// network, doLogin only shows its toast and the user stays on this
							// screen.
							doLogin(mobile, pswd);
							break;
						}
					} else {
						// A failure at either step, reset or login, shows the server's "msg".
						String msg = obj.getString("msg");
						MyToast.showLongToast(ResetPswdActivity.this, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			MyToast.showLongToast(this, R.string.net_error);
		}
	}
	
	//自动登陆
	private void doLogin(String username, String pswd) {
		// 调用登陆接口
		if (MyUtil.isNetAvailableWithToast(this)) {
			// The number is sent as user_name here, while the code and reset requests send it as
			// phone_num.
			HttpAsyncTask ht = new HttpAsyncTask(this);
			JSONObject data = new JSONObject();
			try {
				data.put("user_name", username);
				data.put("pwd", pswd);
				// Settings that are missing go out as empty strings.
				data.put("baidu_userid", SharedPrefer.getSetting(ResetPswdActivity.this, "baidu_userid", ""));
				data.put("baidu_channelid", SharedPrefer.getSetting(ResetPswdActivity.this, "baidu_channelid", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPd.show();
			// The text is set after show, so it changes on a dialog that is already visible.
			mPd.setMessage(getString(R.string.auto_login_ing)); // 自动登录
			ht.execute(3, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps FamilyApp.activitys holding only live screens.
		if (FamilyApp.activitys.contains(this)) {
			FamilyApp.activitys.remove(this);
		}
	}

}
