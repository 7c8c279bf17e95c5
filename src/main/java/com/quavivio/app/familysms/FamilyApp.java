/*
 * Runs once at process start to set up shared services for the whole app: the map engine,
 * preferences, crash handling, the HTTP client, an image cache and an address cache. It then picks
 * the map provider and map type from the device language. Static fields hold state that activities
 * read directly. onLowMemory empties both caches. The nested listener shows debug toasts for map
 * SDK network and permission events and records whether the key was accepted.
 */
package com.quavivio.app.familysms;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.quavivio.app.familysms.util.ImageCache;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.util.net.MyHttpClient;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FamilyApp extends FrontiaApplication {
	private static final String TAG = "FamilyApp";

	private static FamilyApp mInstance = null;

	public boolean m_bKeyRight = true;
	public BMapManager mBMapManager = null;
	public static BDLocation myCurrentLocation;
	public static Location myGoogleCurrentLocation;
	
	public static int sMapType = 0;

	public static Activity mActivity;

	public static ArrayList<Activity> activitys = new ArrayList<Activity>();

	public static ImageCache imageCache;

	public static HashMap<String, String> addressCache;
	
	public static boolean sHasUpdate = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before initEngineManager, because its failure toast and the listener's
		// callbacks both dereference mInstance.
		mInstance = this;
		initEngineManager(this);

		// Initialised before the language branch below, which reads and writes preferences.
		PreferenceUtil.init(getApplicationContext());
		CrashHandler.init(getApplicationContext());

		// init MyHttpClient
		MyHttpClient.init(getApplicationContext());
		MyLog.logDebug("FamilyApp---onCreate");
		
		// ImageCache
		ImageCache.ImageCacheParams param = new ImageCache.ImageCacheParams(
				"images");

		int memClass = MyUtil.getMemoryClass(this);

		// Use max 1/9 of the memory class
		int maxSize = 1024 * 1024 * memClass / 9;
		param.memCacheSize = maxSize;

		imageCache = new ImageCache(this, param);

		addressCache = new HashMap<String, String>();

		// detect the language of the device
		String lang = Locale.getDefault().getLanguage();
		// A Chinese language code selects Baidu and keeps the stored map type; any other language
		// takes the branch below.
		if (lang.equals(Locale.CHINESE.toString())
				|| lang.equals(Locale.CHINA.toString())) {
			HttpAsyncTask.MAP_TYPE = "BAIDU";
			// A stored "type" of 0 keeps sMapType at 0, and any other value is normalised
			// to 1 and written back.
			int type = PreferenceUtil.getInt("type", 0);
			if(type == 0){
				PreferenceUtil.commitInt("type", 0);
				sMapType = 0;
			}else{
				PreferenceUtil.commitInt("type", 1);
				sMapType = 1;
			}
		} else {
			// Forces type 1 and saves it, replacing any stored choice.
			HttpAsyncTask.MAP_TYPE = "GOOGLE";
			sMapType = 1;
			PreferenceUtil.commitInt("type", 1);
		}

	}

	public static FamilyApp getInstance() {
		return mInstance;
	}

	/**
	 * Reuses an existing manager but calls init on every call. A failed init only shows a debug
	 * toast and does not stop startup.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init(new MyGeneralListener())) {
			MyToast.showDebugToast(mInstance.getApplicationContext(),
					"BMapManager  初始化错误!");
		}
	}

	/**
	 * Drops images held in memory and every cached address; both fields are checked for null
	 * first.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (imageCache != null) {
			imageCache.clearMemCache();
		}

		if (addressCache != null) {
			addressCache.clear();
		}
	}

	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// 2: network connect error, 3: network data error
			if (iError == 2) {
				MyToast.showDebugToast(mInstance.getApplicationContext(),
						"您的网络出错啦！");
			} else if (iError == 3) {
				MyToast.showDebugToast(mInstance.getApplicationContext(),
						"输入正确的检索条件！");
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// Zero means the key was accepted; m_bKeyRight keeps the latest result for other code
			// to check.
			if (iError != 0) {
				MyToast.showDebugToast(mInstance.getApplicationContext(),
						"请在 DemoApplication.java文件输入正确的授权Key,并检查您的网络连接是否正常！error: "
								+ iError);
				mInstance.m_bKeyRight = false;
			} else {
				mInstance.m_bKeyRight = true;
				MyToast.showDebugToast(mInstance.getApplicationContext(),
						"key认证成功");
			}
		}

	}

}
