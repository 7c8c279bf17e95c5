/*
 * Splash screen that waits about three seconds and then either logs in again with saved
 * credentials or opens IndexActivity. onCreate sets up the views, push registration and analytics.
 * autoLoginOrNot then reads the is_login flag, and waitMoment sleeps on a worker thread before
 * posting message 0 or 1 to mHandler. Message 0 runs doLogin, and the reply to HTTP task 3 arrives
 * in resultCallback. A good login routes to MainActivity or ShowPatternPswdActivity, a rejected
 * one returns to IndexActivity, and network errors just finish. Tapping the open_debug image eight
 * times sets AppConstant.DEBUG, which onStart sets back to false.
 */
package com.quavivio.app.familysms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.quavivio.app.familysms.AppConstant;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bpush.BPushUtils;
import com.quavivio.app.familysms.service.UpdateVersionService;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity implements HttpAsyncTask.ResultCallback, View.OnClickListener {
	private static final String TAG = "LoadingActivity";
	private MyProgressDialog mPd;

	private TextView versionTx;

	/**
	 * Counts taps on openDebug. It is reset to 0 in initView, and only the eighth tap switches
	 * debug on.
	 */
	private int touchTimes;

	/**
	 * Number of one-second sleeps in waitMoment, so the splash stays for about 3 s before routing.
	 */
	private final int WAIT_TIME = 3;

	private ImageView openDebug;

	/**
	 * Created during field initialisation on the main thread, so the worker thread in waitMoment
	 * can hand control back here to start activities. what 0 means auto-login with the saved
	 * credentials, and 1 means go to IndexActivity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					// LoginActivity saves these after a successful login; they default to empty
					// strings if never saved.
					String username = SharedPrefer.getSetting(LoadingActivity.this, "login_username", "");
					final String pswd = SharedPrefer.getSetting(LoadingActivity.this, "login_password", "");
					doLogin(username, pswd);
					break;
				case 1:
					startActivity(new Intent(LoadingActivity.this, IndexActivity.class));
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		PreferenceUtil.init(this);
		initView();
		initBaiduPush();
		initUmeng();
		autoLoginOrNot();

		// 通知获取版本信息
		Intent intent = new Intent(this, UpdateVersionService.class);
		startService(intent);
	}

	private void autoLoginOrNot() {
		// LoginActivity sets is_login to true on success, and a missing value reads as false, so a
		// fresh install takes the not_autologin route.
		boolean isExistUserInfo = SharedPrefer.getSetting(this, "is_login", false);
		if (isExistUserInfo) {
			// 自动登录
			waitMoment("autologin");
		} else {
			// 登录
			waitMoment("not_autologin");
		}
	}

	public void initView() {
		touchTimes = 0;
		versionTx = (TextView) findViewById(R.id.version);
		versionTx.setText(MyUtil.getPackageInfo(getApplicationContext()).versionName);
		mPd = MyProgressDialog.createDialog(this);
		mPd.setMessage(getString(R.string.loading_data));

		openDebug = (ImageView) findViewById(R.id.open_debug);
		openDebug.setOnClickListener(this);
	}

	private void initUmeng() {
		// 友盟调试模式跟随AppConstant.DEBUG
		MobclickAgent.setDebugMode(AppConstant.DEBUG);
		MobclickAgent.updateOnlineConfig(this);
	}

	/**
	 * The tag only picks which message is sent when the wait ends. Both branches sleep WAIT_TIME
	 * times 1000 ms, e.g. 3 x 1000 = about 3 s. An interrupt is caught for each sleep, so it cuts
	 * that one second short but does not end the wait.
	 */
	private void waitMoment(final String tag) {
		new Thread() {
			public void run() {
				super.run();
				if (tag.equals("autologin")) {
					int i = WAIT_TIME;
					while (i > 0) {
						i--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Sent from the worker thread; the handler then runs doLogin on the main
					// thread, where it may touch the UI.
					mHandler.sendEmptyMessage(0);
				} else {
					int i = WAIT_TIME;
					while (i > 0) {
						i--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mHandler.sendEmptyMessage(1);
				}
			};
		}.start();

	};

	private void initBaiduPush() {
		if (!BPushUtils.hasBind(getApplicationContext())) {
			PushManager.startWork(getApplicationContext(), 0,
					BPushUtils.getMetaValue(this, "api_key"));
		}
		PushManager.startWork(getApplicationContext(), 0,
				BPushUtils.getMetaValue(this, "api_key"));
	}

	private void doLogin(String username, String pswd) {

		// With no network the splash closes instead of falling back to IndexActivity.
		if (!MyUtil.isNetAvailableWithToast(this)) {
			finish();
			return;
		}
		HttpAsyncTask ht = new HttpAsyncTask(this);
		JSONObject data = new JSONObject();
		try {
			data.put("user_name", username);
			data.put("pwd", pswd);
			// The push ids stored under baidu_userid and baidu_channelid are sent with the
			// credentials; they are empty strings if none are stored yet.
			data.put("baidu_userid", SharedPrefer.getSetting(this, "baidu_userid", ""));
			data.put("baidu_channelid", SharedPrefer.getSetting(this, "baidu_channelid", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Task id 3 is the same login request LoginActivity sends; the reply comes back through
		// resultCallback.
		ht.execute(3, data);

	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		mPd.dismiss();
		// A null result and the http_exception marker are both treated as network failures and
		// close the splash.
		if (result != null) {
			if (result.equals("http_exception")) {
				MyToast.showLongToast(this, R.string.net_error);
				finish();
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("success");
					if (success) {
						JSONObject data = obj.getJSONObject("data");
						SharedPrefer.setUser(this, data);
						MyToast.showDebugToast(this, getString(R.string.login_ok)); // 登录成功
						// 自动登录之后如果开启了手势密码就进入手势密码界面，否则进入MainActivity
						if (!SharedPrefer.getSetting(this, "pattern_lock_toggle", false)) {
							Intent intent = new Intent(this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						} else {
							// 跳到手势密码界面
							Intent intent = new Intent(this, ShowPatternPswdActivity.class);
							intent.putExtra("come_from", "loading");
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
						// Finishing after startActivity takes the splash off the back stack, so
						// Back from the next screen does not return here.
						finish();
					} else {
						String msg = obj.getString("msg");
						MyToast.showDebugToast(this, getString(R.string.auto_login_error));
						MyToast.showLongToast(this, msg);
						startActivity(new Intent(this, IndexActivity.class));
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			MyToast.showLongToast(this, R.string.net_error);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the eight-tap switch lasts only until this activity starts
		// again. initUmeng reads DEBUG in onCreate, which runs before this.
		AppConstant.DEBUG = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLog.logDebug("LoadingActivity----------------------onDestroy");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.open_debug:
				touchTimes++;
				// Fires only on exactly the eighth tap; further taps do not repeat it.
				if (touchTimes == 8) {
					AppConstant.DEBUG = true;
					MyToast.showDebugToast(this, "调试已打开");
				}
				break;
			default:
				break;
		}

	}
}
