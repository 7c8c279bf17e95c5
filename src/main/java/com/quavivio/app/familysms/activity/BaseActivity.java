package com.quavivio.app.familysms.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen: a support FragmentActivity, so screens can use getSupportFragmentManager.
 */
public class BaseActivity extends FragmentActivity {
}
