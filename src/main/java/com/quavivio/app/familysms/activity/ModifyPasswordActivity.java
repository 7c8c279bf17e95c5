/*
 * Changes the account password. The three fields are checked for emptiness and for new and confirm
 * matching, then all three values go to the server as HTTP task 6. On success the new password
 * replaces login_password, so LoadingActivity's auto-login uses it, and the screen closes. Errors
 * show a toast and keep the form. newpswdStr is a field because the reply handler needs it after
 * the async call.
 */
package com.quavivio.app.familysms.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.ClearEditView;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener, HttpAsyncTask.ResultCallback {

	private static final String TAG = "ModifyPasswordActivity";
	private Button back;
	private Button ok;
	private MyProgressDialog mPd;
	private ClearEditView oldpswd;
	private ClearEditView newpswd;
	private ClearEditView confirmNewPswd;

	private String newpswdStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		initView();
	}

	private void initView() {
		mPd = MyProgressDialog.createDialog(this);
		oldpswd = (ClearEditView) findViewById(R.id.oldPwd);
		newpswd = (ClearEditView) findViewById(R.id.newPwd1);
		confirmNewPswd = (ClearEditView) findViewById(R.id.newPwd2);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.ok:
				String oldpswdStr = oldpswd.getText().toString();
				newpswdStr = newpswd.getText().toString();
				String confirmNewPswdStr = confirmNewPswd.getText().toString();
				// The checks run in order (old, new, confirm, then equality) and stop at the first
				// failure. For example, old filled, new "abc" and confirm "abd" pass the empty
				// checks and stop at twice_diff.
				if (oldpswdStr.equals("")) {
					MyToast.showShortToast(this, getString(R.string.input_old_pwd));
					return;
				}
				if (newpswdStr.equals("")) {
					MyToast.showShortToast(this, getString(R.string.input_new_pwd));
					return;
				}
				if (confirmNewPswdStr.equals("")) {
					MyToast.showShortToast(this, getString(R.string.confirm_new_pwd));
					return;
				}

				// The comparison is exact and case-sensitive; the old password is not compared
				// with the new one here.
				if (!confirmNewPswdStr.equals(newpswdStr)) {
					MyToast.showShortToast(this, getString(R.string.twice_diff));
					return;
				}
				doModifyPaswd(oldpswdStr, newpswdStr, confirmNewPswdStr);
				break;
		}
	}

	private void doModifyPaswd(String oldpswdStr, String newpswdStr, String confirmNewPswdStr) {
		if (!MyUtil.isNetAvailableWithToast(this)) {
			return;
		}
		HttpAsyncTask ht = new HttpAsyncTask(this);
		JSONObject data = new JSONObject();
		try {
			data.put("oldpwd", oldpswdStr);
			data.put("newpwd", newpswdStr);
			// confirmpwd is sent as well, although by this point it always equals newpwd.
			data.put("confirmpwd", confirmNewPswdStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPd.show();
		ht.execute(6, data);
	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		mPd.dismiss();
		if (result != null) {
			// Both null and http_exception show net_error without closing, so the user can try
			// again.
			if (result.equals("http_exception")) {
				MyToast.showLongToast(this, R.string.net_error);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("success");
					if (success) {
						MyToast.showLongToast(this, getString(R.string.modify_success));
						// 更新密码，在登录直接使用该密码进行登录
						SharedPrefer.putSetting(this, "login_password", newpswdStr);
						finish();
					} else {
						String msg = obj.getString("msg");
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

}
