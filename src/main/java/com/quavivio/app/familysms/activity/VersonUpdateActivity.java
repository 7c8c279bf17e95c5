/*
 * Shows the Umeng update dialog for the update info held in UpdateVersionService.sUpdateInfo, in a
 * title-less screen that also closes when the user touches outside it.
 */
package com.quavivio.app.familysms.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;

import com.quavivio.app.familysms.service.UpdateVersionService;
import com.umeng.update.UmengUpdateAgent;

public class VersonUpdateActivity extends BaseActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(true);
        UmengUpdateAgent.showUpdateDialog(this, UpdateVersionService.sUpdateInfo);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		finish();
	}
	
}
