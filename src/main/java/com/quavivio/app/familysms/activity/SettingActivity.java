/*
 * Shows the settings screen and carries out each setting when its view is tapped: change password,
 * offline map, map type, pattern lock, version update, copying a number, clearing data and
 * switching account. initView binds the views and listeners and initData fills in the account, id,
 * version and update label, then onClick dispatches on the tapped view id. FamilyApp.activitys is
 * a static list of open activities that this screen joins on create and leaves on destroy; goLogin
 * and the map-type restart finish every activity in it. The pattern-lock toggle is kept in step
 * with SetPatternPasswordActivity through startActivityForResult and onActivityResult.
 */
package com.quavivio.app.familysms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavivio.app.familysms.AppConstant;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.service.UpdateVersionService;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.PreferenceUtil;
import com.umeng.update.UmengUpdateAgent;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "SettingActivity";
	private TextView mobile, myId, version, qq_qun, new_update;
	private Button switchAccount, back;
	private LinearLayout modifyPswd, offlineMap, switchMap, cleanData;
	private ToggleButton toggle;
	/**
	 * Holds the last result code from onActivityResult; it is assigned there but not read anywhere
	 * in this class.
	 */
	private int resultCode = 1000;
	private ClipboardManager cbm;
	/**
	 * Numeric map-type codes read from R.array.switch_map_num, one per position in the map-type
	 * dialog.
	 */
	private String[] mapTypes;
	/**
	 * Holds the saved user name only between the clear-data tap and goLogin(1).
	 */
	private String login_username;

	/**
	 * Has no handling of its own; each message goes straight to the base Handler.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		PreferenceUtil.init(this);
		initView();
		initData();
		// Joining the shared list lets goLogin and the map-type restart finish this screen along
		// with the others; onDestroy takes it out again.
		FamilyApp.activitys.add(SettingActivity.this);
		// mapTypes must be loaded before any click on the map item, because getMapTypeIndex and
		// the choice handler index into it.
		mapTypes = getResources().getStringArray(R.array.switch_map_num);
	}

	private void initView() {
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);

		mobile = (TextView) findViewById(R.id.phone);
		myId = (TextView) findViewById(R.id.uid);
		version = (TextView) findViewById(R.id.version);
		switchAccount = (Button) findViewById(R.id.switch_account);
		switchAccount.setOnClickListener(this);
		modifyPswd = (LinearLayout) findViewById(R.id.setting_item_password);
		modifyPswd.setOnClickListener(this);
		offlineMap = (LinearLayout) findViewById(R.id.setting_item_offline_map);
		offlineMap.setOnClickListener(this);
		switchMap = (LinearLayout) findViewById(R.id.switch_map);
		switchMap.setOnClickListener(this);
		cleanData = (LinearLayout) findViewById(R.id.setting_item_clean_data);
		cleanData.setOnClickListener(this);
		qq_qun = (TextView) findViewById(R.id.qq_qun_number);
		qq_qun.setOnClickListener(this);
		new_update = (TextView) findViewById(R.id.new_update);
		new_update.setOnClickListener(this);

		toggle = (ToggleButton) findViewById(R.id.toggle);
		// onCheckedChanged is empty, so the setChecked call below only restores the saved state
		// and starts nothing; taps are handled in onClick.
		toggle.setOnCheckedChangeListener(this);
		toggle.setOnClickListener(this);
		toggle.setChecked(SharedPrefer.getSetting(this,
				"pattern_lock_toggle", false));

		cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private void initData() {
		// The account and id come from the user saved in preferences, not from the network.
		User me = SharedPrefer.getUser(this);
		mobile.setText(me.account);
		myId.setText(me.id);

		String versionName = MyUtil.getPackageInfo(
				this.getApplicationContext()).versionName;
		version.setText(versionName);

		// The update info is a static field filled by UpdateVersionService; if it is still null,
		// the label says the app is already the latest version.
		if (UpdateVersionService.sUpdateInfo != null
				&& UpdateVersionService.sUpdateInfo.hasUpdate) {
			new_update.setText(getString(R.string.load_latest_version));
			new_update.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.new_update_button, 0, 0, 0);
		} else {
			new_update.setText(getString(R.string.is_latest_version));
			new_update.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		new_update.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.setting_item_password:
			startActivity(new Intent(this, ModifyPasswordActivity.class));

			break;
		case R.id.setting_item_offline_map:
			startActivity(new Intent(this, OfflineMapActivity.class));
			break;
		case R.id.switch_map:
			// If no entry in mapTypes matches FamilyApp.sMapType, the dialog preselects
			// item 0.
			int checkItem = getMapTypeIndex();
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.switch_map)
					.setSingleChoiceItems(R.array.switch_map, checkItem,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The chosen position indexes both the switch_map labels and
									// mapTypes, so the two arrays must be the same length and in
									// the same order.
									FamilyApp.sMapType = Integer
											.valueOf(mapTypes[which]);
									// Position 0 selects the first map type and stores 0 under
									// "type"; any other position stores 1, so a third entry would
									// also store 1.
									if (which == 0) {
										HttpAsyncTask.MAP_TYPE = "BAIDU";
										PreferenceUtil.commitInt("type", 0);
									} else {

										HttpAsyncTask.MAP_TYPE = "GOOGLE";
										PreferenceUtil.commitInt("type", 1);
									}
									dialog.dismiss();
									// The new map type takes effect only after a restart: OK opens
									// LoadingActivity and finishes every tracked activity and then
									// this one.
									Dialog d = new AlertDialog.Builder(
											SettingActivity.this)
											.setTitle(
													getString(R.string.dialog_title))
											.setMessage(
													getString(R.string.dialog_msg))
											.setPositiveButton(
													getString(R.string.dialog_ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															Intent intent = new Intent(
																	SettingActivity.this,
																	LoadingActivity.class);
															startActivity(intent);
															for (Activity acty : FamilyApp.activitys)
																acty.finish();
															SettingActivity.this
																	.finish();
														}
													}).create();
									d.show();
								}
							}).create();
			dialog.show();
			break;
		case R.id.toggle:
			// A ToggleButton flips its state before its click listener runs, so isChecked here is
			// the newly requested state, not the old one.
			Intent intent = new Intent(this, SetPatternPasswordActivity.class);
			intent.putExtra("isChecked", toggle.isChecked());
			startActivityForResult(intent, 0);
			break;
		case R.id.new_update:
			// Disabling the label stops repeat taps from opening more update dialogs; nothing in
			// this class enables it again.
			new_update.setEnabled(false);
			UmengUpdateAgent.showUpdateDialog(this,
					UpdateVersionService.sUpdateInfo);
			break;
		case R.id.qq_qun_number:
			// Copies whatever text the label shows at that moment.
			cbm.setText(qq_qun.getText().toString());
			MyToast.showLongToast(this, "Q群号已复制到剪贴板");
			break;
		case R.id.setting_item_clean_data:
			// The saved user name is read before the app's preferences are cleared, so goLogin can
			// write it back afterwards.
			login_username = SharedPrefer.getSetting(this,
					"login_username", "");
			// Every key in the AppConstant.PREFERENCE file is removed, then a toast is shown and
			// goLogin(1) restores the user name.
			getSharedPreferences(AppConstant.PREFERENCE, MODE_PRIVATE).edit().clear().commit();
			MyToast.showShortToast(this, "已清除应用程序数据");
			goLogin(1);
			break;
		case R.id.switch_account:
			goLogin(2);
			break;
		}
	}

	// loginType 1 keeps the saved user name, 2 switches account
	void goLogin(int loginType) {

		// The logged-out flag is written before the activities are finished, so the login screen
		// started below sees the user as logged out.
		SharedPrefer.putSetting(this, "is_login", false);
		for (Activity acty : FamilyApp.activitys)
			acty.finish();
		try {
			// Only the clear-data path puts the user name back; switching account (type 2) leaves
			// it as it is.
			if (loginType == 1) {
				SharedPrefer.putSetting(this, "login_username",
						login_username);
			}
			// Any exception while starting IndexActivity is caught and ignored, which leaves this
			// screen open.
			Intent intent = new Intent(this, IndexActivity.class);
			startActivity(intent);
			finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the first position in mapTypes whose number equals the current map type, or
	 * 0 if none match. Every entry must parse as an integer.
	 */
	private int getMapTypeIndex() {
		int index = 0;
		// For example, with three codes where only the second equals sMapType, the loop stops at i
		// = 1 and returns 1.
		for (int i = 0; i < mapTypes.length; i++) {
			if (Integer.valueOf(mapTypes[i]) == FamilyApp.sMapType) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The contains check keeps the remove harmless if goLogin or another screen has already
		// cleared the entry.
		if (FamilyApp.activitys.contains(this)) {
			FamilyApp.activitys.remove(this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);
		// A cancelled SetPatternPasswordActivity flips the toggle back to its state before the
		// tap; every other result keeps the new state.
		switch (resultCode = result) {
		case RESULT_CANCELED:
			toggle.toggle();
			break;
		}
	}

}
