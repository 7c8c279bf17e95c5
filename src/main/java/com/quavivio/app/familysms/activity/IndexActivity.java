/*
 * First step of sign-in: the user types a mobile number, which is shown in 3-4-4 groups, and the
 * app asks the server whether it is registered. onClick strips the spaces, requires 11 characters
 * and sends phone_num as task 14 through HttpAsyncTask. resultCallback then opens RegisterFillPswd
 * for a new number or LoginActivity for error code 20017, and otherwise shows the server's
 * message. The activity adds itself to FamilyApp.activitys in onCreate and removes itself in
 * onDestroy.
 */
package com.quavivio.app.familysms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.ClearEditView;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends BaseActivity implements View.OnClickListener,
		HttpAsyncTask.ResultCallback {

	private static final String TAG = "IndexActivity";
	private Button next;
	private ClearEditView inputPhone;
	private String filledMobile;
	private MyProgressDialog mPd;
	/**
	 * Adds nothing to the default handling and is used only to post delayed runnables.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private String smsCode;
	private String fromLoginUserName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		initView();
		MyLog.logDebug("IndexActivity----------------------onCreate");
		FamilyApp.activitys.add(this);
		MyLog.logDebug(this.toString());
		
	}

	private void initView() {
		mPd = MyProgressDialog.createDialog(this);
		mPd.setMessage(getString(R.string.validat_ing));
		inputPhone = (ClearEditView) findViewById(R.id.edt_mobile);
		inputPhone.addTextChangedListener(inputPhoneTextWatch);
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(this);
		// A saved 11-character login name is pre-filled in groups, so 12345678901 becomes "123
		// 4567 8901". This setText replaces the text in one go, so the watcher sees count 13 and
		// inserts no spaces of its own. A saved name of any other length leaves the field empty.
		String lastLoginNumber = SharedPrefer.getSetting(this, "login_username", "");
		if (lastLoginNumber.length() == 11) {
			inputPhone.setText(lastLoginNumber.substring(0, 3) + " "
					+ lastLoginNumber.substring(3, 7) + " "
					+ lastLoginNumber.substring(7, 11));
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posted 300 ms later so the keyboard is asked for after the resumed window is showing.
		// SHOW_FORCED opens it without a tap.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(inputPhone,InputMethodManager.SHOW_FORCED);
			}
		}, 300);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen leaves the foreground, for example when the next
		// step opens.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(inputPhone.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		// The spaces the watcher inserted are removed before validating and sending, so "123 4567
		// 8901" is sent as 12345678901.
		filledMobile = inputPhone.getText().toString().replace(" ", "");
		switch (v.getId()) {
		case R.id.next:
			if (filledMobile.length() != 11) {
				MyToast.showShortToast(this, R.string.mobile_length_error);
			} else {
				doVerifyMobileIsRegister();
			}
			break;
		}
	}

	private void doVerifyMobileIsRegister() {
		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);
			JSONObject data = new JSONObject();
			try {
				data.put("phone_num", filledMobile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPd.show();
			ht.execute(14, data);
		}

	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		// Dismissed first, so no dialog stays up after any outcome below, including a parse
		// failure.
		mPd.dismiss();
		if (result != null) {
			if (result.equals("http_exception")) {
				MyToast.showLongToast(this, R.string.net_error);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("success");
					// Success means the number is not yet registered. Registration goes on to the
					// password step, carrying the mobile along.
					if (success) {
						Intent intent = new Intent(this, RegisterFillPswd.class);
						intent.putExtra("mobile", filledMobile);
						startActivity(intent);
					} else {
						if (obj.getString("errcode").equals("20017")){//手机号已注册，去登陆。
							Intent intent = new Intent(this, LoginActivity.class);
							intent.putExtra("mobile", filledMobile);
							startActivity(intent);
						}else{
							String msg = obj.getString("msg");
							MyToast.showLongToast(this, msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else {
			MyToast.showLongToast(this, R.string.net_error);
		}
	}

	// 格式化输入手机号码
	private TextWatcher inputPhoneTextWatch = new TextWatcher() {

		// 11 digits plus the two group spaces. Anything longer is cut back in the else branch.
		final int maxLen = 11 + 2;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Editable editable = inputPhone.getText();
			if (editable.length() <= maxLen) {
				// count == 1 is a single typed character. At length 3 or 8 a space is appended and
				// the cursor placed after it: typing 3 digits gives "123 ", and 4 more give "123
				// 4567 ". setText calls this method again with count equal to the whole new
				// length, so these branches don't fire a second time.
				if (count == 1) {
					if (s.length() == 3) {
						inputPhone.setText(s + " ");
						inputPhone.setSelection(4);
					}
					if (s.length() == 8) {
						inputPhone.setText(s + " ");
						inputPhone.setSelection(9);
					}
					// At length 11 a space is appended, but the cursor is set to 11, before that
					// space.
					if (s.length() == 11) {
						inputPhone.setText(s + " ");
						inputPhone.setSelection(11);
					}
				} else if (count == 0) {
					// count == 0 is a deletion. When the text drops to 4, 9 or 11 characters, its
					// last character is removed too, so deleting the digit after "123 " also
					// removes the space and leaves "123" with the cursor at 3.
					if (s.length() == 4) {
						inputPhone.setText(s.subSequence(0, s.length() - 1));
						inputPhone.setSelection(3);
					}
					if (s.length() == 9) {
						inputPhone.setText(s.subSequence(0, s.length() - 1));
						inputPhone.setSelection(8);
					}
					if (s.length() == 11) {
						inputPhone.setText(s.subSequence(0, s.length() - 1));
						inputPhone.setSelection(10);
					}
				}
			} else {
				// Text longer than 13 characters, as after a paste, is cut to its first 13. The
				// cursor end is read before setText and then clamped to the new length.
				int selEndIndex = Selection.getSelectionEnd(editable);
				String newStr = editable.toString().substring(0, maxLen);
				inputPhone.setText(newStr);
				editable = inputPhone.getText();

				int newLen = editable.length();
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}
				Selection.setSelection(editable, selEndIndex);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the entry added in onCreate, so the shared list no longer holds this destroyed
		// activity.
		if(FamilyApp.activitys.contains(this)){
			FamilyApp.activitys.remove(this);
		}
	}
}
