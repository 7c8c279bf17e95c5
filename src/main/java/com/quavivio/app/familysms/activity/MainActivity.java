/*
 * Baidu map home screen: asks the server for the family as task 9, rebuilds the list shared with
 * GoogleMainActivity through fillFamilyList, and draws each member with a position as a marker on
 * a fresh overlay. The overlay shows the popup for a tapped marker, and tapping the popup opens
 * that member's detail screen. An add or delete success result from any started screen reloads the
 * family, and so does a true takeImeiAdded on resume. With the Google map type it only starts
 * GoogleMainActivity and finishes.
 */
package com.quavivio.app.familysms.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKSearch;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.map.bmap.UserLocationItemizedOverlay;
import com.quavivio.app.familysms.map.bmap.UserLocationOverlayItem;
import com.quavivio.app.familysms.util.LatLonUtil;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.util.net.HttpAsyncTask.ResultCallback;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 百度地图主页面：家庭成员显示在地图上，点击成员弹出地址和定位时间，点击弹出框进入成员详情
 */
public class MainActivity extends BaseActivity implements OnClickListener, ResultCallback {
	/**
	 * Request codes only tell the started screens apart; onActivityResult looks at the result code
	 * alone.
	 */
	private static final int REQUESTCODE_ADD_FAMILY_MEMBER = 0;
	private static final int REQUESTCODE_USER_DETAIL = 2;

	// 家庭成员列表，和谷歌主页面是同一个列表
	public static LinkedList<User> familyList = GoogleMainActivity.familyList;
	// 百度检索，UserLocationActivity 取用它并以自己为监听重新init
	public static MKSearch mSearch = new MKSearch();

	private MapView mMapView;
	private View userLocationPopView;
	private UserLocationItemizedOverlay mUserOverlay;
	private Drawable userMarker;
	private MyProgressDialog myPd;
	private User me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in the app's activity list and removed again in onDestroy, which also runs
		// after the Google redirect below.
		FamilyApp.activitys.add(this);
		// 谷歌地图时换成谷歌主页面
		if ("GOOGLE".equals(HttpAsyncTask.MAP_TYPE)) {
			startActivity(new Intent(this, GoogleMainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		// me.id is passed to fillFamilyList later, so the saved user must be read before the first
		// load starts.
		me = SharedPrefer.getUser(this);
		initLayout();
		doGetFamilyMembers();
	}

	private void initLayout() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().enableClick(true);
		// The popup must be a child of the map before UserLocationItemizedOverlay looks it up by id;
		// it stays hidden until a member is tapped.
		userLocationPopView = LayoutInflater.from(this).inflate(R.layout.user_location_pop_view, null);
		userLocationPopView.setVisibility(View.GONE);
		userLocationPopView.setOnClickListener(this);
		mMapView.addView(userLocationPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		userMarker = getResources().getDrawable(R.drawable.follow_user_icon);
		// A Drawable's bounds are empty until set, so the marker gets its own intrinsic size here.
		userMarker.setBounds(0, 0, userMarker.getIntrinsicWidth(), userMarker.getIntrinsicHeight());

		findViewById(R.id.bottom_add_btn).setOnClickListener(this);
		findViewById(R.id.settingItem).setOnClickListener(this);
		findViewById(R.id.feedBackItem).setOnClickListener(this);

		myPd = MyProgressDialog.createDialog(this);
		myPd.setMessage(getString(R.string.refresh_ing));
		// The user may cancel the dialog; resultCallback dismisses it either way when the request
		// ends.
		myPd.setCancelable(true);
	}

	private void doGetFamilyMembers() {
		// No request and no dialog when the check fails, so the map keeps whatever it last showed.
		if (MyUtil.isNetAvailableWithToast(this)) {
			MyToast.showDebugToast(this, getString(R.string.loading_family));
			myPd.show();
			// 获取家庭成员列表
			new HttpAsyncTask(this).execute(9, new JSONObject());
		}
	}

	/**
	 * 把有位置的成员（经纬度不为0）画到地图上，一次重新加载换一个新的图层
	 */
	private void showFamilyOnMap() {
		// Hidden first, since its tag holds an index into the overlay being replaced.
		userLocationPopView.setVisibility(View.GONE);
		if (mUserOverlay != null) {
			// Dropping the previous overlay keeps reloads from stacking duplicate markers.
			mMapView.getOverlays().remove(mUserOverlay);
		}
		mUserOverlay = new UserLocationItemizedOverlay(userMarker, mMapView);
		for (User user : familyList) {
			// A missing lat or lng parses as NaN, which counts as no position too.
			if (user.lat == 0 || user.lng == 0 || Double.isNaN(user.lat) || Double.isNaN(user.lng)) {
				continue;
			}
			mUserOverlay.addOverlay(new UserLocationOverlayItem(LatLonUtil.fromLatLngToGeoPoint(user.lat, user.lng), user));
		}
		mMapView.getOverlays().add(mUserOverlay);
		// No markers leave the map where it was; one marker has no span, so it gets a fixed zoom
		// of 16; two or more are fitted to their latitude and longitude span.
		if (mUserOverlay.size() > 0) {
			mMapView.getController().setCenter(mUserOverlay.getCenter());
			if (mUserOverlay.size() > 1) {
				mMapView.getController().zoomToSpan(mUserOverlay.getLatSpanE6(), mUserOverlay.getLonSpanE6());
			} else {
				mMapView.getController().setZoom(16);
			}
		}
		mMapView.refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_location_pop_view:
			// The overlay keeps the tapped item's index in the popup's tag.
			Object index = userLocationPopView.getTag();
			// The bound check guards against a tag left over from an earlier, larger overlay.
			if (index instanceof Integer && (Integer) index < mUserOverlay.size()) {
				Intent intent = new Intent(this, UserDetailInfoActivity.class);
				intent.putExtra("user", mUserOverlay.getItem((Integer) index).getUser());
				startActivityForResult(intent, REQUESTCODE_USER_DETAIL);
			}
			break;
		case R.id.bottom_add_btn:// 底部到“添加成员”
			startActivityForResult(new Intent(this, AddFmailyMemberActivity.class), REQUESTCODE_ADD_FAMILY_MEMBER);
			break;
		case R.id.settingItem:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.feedBackItem:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A member added or deleted reloads the family, whichever screen sent the result.
		if (resultCode == GoogleMainActivity.MYRESULT_ADD_SUCCESS
				|| resultCode == GoogleMainActivity.MYRESULT_DELETE_SUCCESS) {
			doGetFamilyMembers();
		}
	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		try {
			// Wrapped because dismiss can throw when the dialog's window is already gone, for
			// instance after the activity has finished.
			myPd.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null result or the string http_exception means the request itself failed, so only the
		// network error toast is shown.
		if (result == null || result.equals("http_exception")) {
			MyToast.showLongToast(this, R.string.net_error);
			return;
		}
		try {
			JSONObject obj = new JSONObject(result);
			// A missing success key throws and ends in the catch below, so no toast appears at
			// all.
			if (!obj.getBoolean("success")) {
				MyToast.showLongToast(this, obj.optString("msg"));
			} else if (taskId == 9) {// 获取家庭成员列表
				MyToast.showDebugToast(this, getString(R.string.load_family_ok));
				// Rebuilds the shared familyList from the data array; showFamilyOnMap then draws
				// from that list.
				GoogleMainActivity.fillFamilyList(obj.getJSONArray("data"), me.id, null);
				showFamilyOnMap();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		// Members added while this screen was away are loaded when takeImeiAdded returns true.
		if (GoogleMainActivity.takeImeiAdded(this)) {
			doGetFamilyMembers();
		}
	}

	@Override
	protected void onDestroy() {
		FamilyApp.activitys.remove(this);
		// Null when onCreate redirected to the Google screen before initLayout ran.
		if (mMapView != null) {
			mMapView.destroy();
		}
		super.onDestroy();
	}
}
