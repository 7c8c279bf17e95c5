/*
 * Adds a family member by device IMEI, typed in with an optional nickname or read back from the
 * scan screen. Both paths end in doAddByimei, which sends imei and uname as task 19 through
 * HttpAsyncTask. The reply comes back to resultCallback, which on success sets the finalImei
 * preference, returns result code 1212 and closes. A progress dialog is shown for each request and
 * dismissed in each failure branch. A link lets the user switch to adding a member by phone number
 * instead.
 */
package com.quavivio.app.familysms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.util.CommonUtil;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.ClearEditView;
import com.quavivio.app.familysms.widget.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ImeiAddActivity extends BaseActivity implements View.OnClickListener,
		HttpAsyncTask.ResultCallback {

	private Button back;
	private ClearEditView inputImei;
	private ClearEditView nickName;
	private Button ok;
	private Button okScanBtn;
	private Handler mHandler = new Handler();
	private String strImei;
	private String strNickName;
	private TextView telephoneAddFamilyTv;
	
	private MyProgressDialog mPd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imei_member);
		// Set up in onCreate, ahead of the commitBoolean call that resultCallback makes on
		// success.
		PreferenceUtil.init(this);
		initViewByID();
	}

	private void initViewByID() {
		mPd = MyProgressDialog.createDialog(this);
		// Cancelable, so the user can dismiss the spinner with back. Nothing here cancels the
		// request itself.
		mPd.setCancelable(true);
		back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(this);
		
		inputImei = (ClearEditView) findViewById(R.id.edt_imei);
		nickName = (ClearEditView) findViewById(R.id.edt_nickname);
		
		telephoneAddFamilyTv = (TextView) findViewById(R.id.user_telephone_addTV);
		telephoneAddFamilyTv.setOnClickListener(this);
		telephoneAddFamilyTv.setText(Html.fromHtml("<u>" + getString(R.string.telephone_add) + "</u>"));
		
		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);

		okScanBtn = (Button) findViewById(R.id.ok_scanBtn);
		okScanBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posted 300 ms later so the keyboard is asked for after the resumed window is showing.
		// SHOW_FORCED opens it without a tap on the field.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(inputImei,InputMethodManager.SHOW_FORCED);
			}
		}, 300);
	}
	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		if (result != null) {
			// The literal http_exception and a null result are both treated as a network error.
			if (result.equals("http_exception")) {
				mPd.dismiss();
				MyToast.showLongToast(this, R.string.net_error);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("success");
					if (success) {
						// Only task 19 is sent from this screen, so it is the only success case
						// handled.
						switch (taskId) {
						case 19:
							System.out.println("result二维码 obj--》 "+obj.toString());
							mPd.dismiss();
							PreferenceUtil.commitBoolean("finalImei", true);
							// After 200 ms the keyboard is hidden, result code 1212 is set with an
							// intent naming MainActivity, and the screen finishes.
							mHandler.postDelayed(new Runnable() {

								public void run() {
									InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									inputMethodManager
											.hideSoftInputFromWindow(
													inputImei
															.getWindowToken(),
													0);
									Intent intent = new Intent(ImeiAddActivity.this, MainActivity.class);
									setResult(1212, intent);
									finish();
								}
							}, 200);
							break;
						}
					} else {
						mPd.dismiss();
						MyToast.showLongToast(this, obj.getString("msg"));
					}
				} catch (Exception e) {
					// A body that is not valid JSON, or that lacks success or msg, lands here.
					// Only the dialog is dismissed and no message is shown.
					e.printStackTrace();
					mPd.dismiss();
				}
			}
		} else{
			mPd.dismiss();
			MyToast.showLongToast(this, R.string.net_error);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any RESULT_OK return reads the "result" extra as the
		// IMEI. Unlike the typed path, the scanned value is sent without the 15-character check
		// and with an empty nickname.
		if(resultCode == RESULT_OK)//返回
		{
			String result = data.getStringExtra("result");
			System.out.println("result二维码--》 "+result);
			doAddByimei(result, "");
		}
	}
	
	
	private void doAddByimei(String imei,String nickname){
		// No dialog is shown and no request is made when MyUtil reports no network.
		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);
			JSONObject data = new JSONObject();
			try {
				data.put("imei", imei);
				data.put("uname", nickname);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPd.show();
			ht.execute(19, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(inputImei.getWindowToken(), 0);
			finish();
			break;
		case R.id.ok:
			InputMethodManager inputMethodManager2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager2.hideSoftInputFromWindow(inputImei.getWindowToken(), 0);
			// Both fields are trimmed, so surrounding spaces don't count toward the length. The
			// nickname may be empty.
			strImei = inputImei.getText().toString().trim();
			strNickName = nickName.getText().toString().trim();
			if (CommonUtil.isEmptyString(strImei)) {
				MyToast.showShortToast(this, "请输入手机Imei号");
			} else if (strImei.length() != 15) {
				MyToast.showShortToast(this, "输入的手机IMEI号必须为15位");
			} else {
				doAddByimei(strImei, strNickName);
			}
			break;
		case R.id.ok_scanBtn:
			InputMethodManager inputMethodManager3 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager3.hideSoftInputFromWindow(inputImei.getWindowToken(), 0);
			startActivityForResult(new Intent(this,CaptureActivity.class)
			, 0);
			
			break;
		case R.id.user_telephone_addTV:
			// This screen finishes right after starting the phone-number screen, so that screen
			// takes its place in the back stack.
			startActivityForResult(new Intent(this,AddFmailyMemberActivity.class)
			, 0);
			finish();
			break;
		}
	}
}
