/*
 * Edits the member's family alias. The User passed as the user extra fills the field, and the ok
 * button sends the member id, the new name and the account phone as HTTP task 11. A successful
 * reply returns the new name to the caller as new_nick_name with RESULT_OK. A failed or rejected
 * request keeps the screen open and shows a toast.
 */
package com.quavivio.app.familysms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.ClearEditView;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNicknameActivity extends BaseActivity implements View.OnClickListener, HttpAsyncTask.ResultCallback {

	private static final String TAG = "ModifyNicknameActivity";
	private Button back;
	private Button ok;
	private MyProgressDialog mPd;
	private ClearEditView nickNameEdt;
	private User user;

	private String nickNameStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nickname);
		initView();
	}

	private void initView() {
		mPd = MyProgressDialog.createDialog(this);
		mPd.setMessage(getString(R.string.connect_ing));
		nickNameEdt = (ClearEditView) findViewById(R.id.content);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);

		// Needs a User under the user extra, because its family_alias is read straight away.
		user = (User) getIntent().getSerializableExtra("user");
		nickNameEdt.setText(user.family_alias);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.ok:
				// Kept in a field so resultCallback can hand back exactly the name that was sent.
				nickNameStr = nickNameEdt.getText().toString();
				// Only an empty string is rejected; spaces count as a name.
				if (nickNameStr.equals("")) {
					MyToast.showLongToast(this, getString(R.string.input_your_nickName));
					return;
				}

				doModifyNickName(nickNameStr);
				break;
		}
	}

	private void doModifyNickName(String nickNameStr) {
		if (!MyUtil.isNetAvailableWithToast(this)) {
			return;
		}
		HttpAsyncTask ht = new HttpAsyncTask(this);
		JSONObject data = new JSONObject();
		try {
			data.put("member_id", user.id);
			data.put("name", nickNameStr);
			// The phone comes from user.account, not from any input on this screen.
			data.put("phone", user.account);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPd.show();
		ht.execute(11, data);
	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		mPd.dismiss();
		if (result != null) {
			if (result.equals("http_exception")) {
				MyToast.showLongToast(this, R.string.net_error);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("success");
					if (success) {
						MyToast.showLongToast(this, getString(R.string.modify_success));
						Intent intent = new Intent();
						intent.putExtra("new_nick_name", nickNameStr);
						// The new name goes back to the starting activity through the result
						// intent. Pressing Back or a failed request leaves the default
						// RESULT_CANCELED.
						setResult(RESULT_OK, intent);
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
