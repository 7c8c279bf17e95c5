/*
 * Overlay of user markers that, when one is tapped, moves a popup already present in the map
 * view's layout to that marker and fills it with the user's address and relative location time;
 * tapping the map elsewhere hides it. Items are kept in a list that backs createItem and size.
 */
package com.quavivio.app.familysms.map.bmap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.TimeUtil;

import java.util.ArrayList;

public class UserLocationItemizedOverlay extends ItemizedOverlay<UserLocationOverlayItem> {
	private ArrayList<UserLocationOverlayItem> mOverlays = new ArrayList<UserLocationOverlayItem>();
	private MapView mapView;
	private View userLocationPopView;
	private TextView userAddressTv, userLocationTimeTv;

	public UserLocationItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
		this.mapView = mapView;
		// The popup is looked up inside the map view, so the layout must place a view with this id
		// there, or the lookups below fail.
		userLocationPopView = mapView.findViewById(R.id.user_location_pop_view);
		userAddressTv = (TextView)userLocationPopView.findViewById(R.id.userAddressTv);
		userLocationTimeTv = (TextView) userLocationPopView.findViewById(R.id.userLocationTimeTv);
	}

	public void addOverlay(UserLocationOverlayItem overlay) {
		mOverlays.add(overlay);
	}

	@Override
	protected UserLocationOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
   @Override
	public int size() {
		return mOverlays.size();
	}
	
	@Override
	protected boolean onTap(int index) {
		UserLocationOverlayItem uloi = getItem(index);
		User user = uloi.getUser();
		// The tag records which item the popup currently shows.
		userLocationPopView.setTag(index);
		mapView.updateViewLayout(userLocationPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
				MapView.LayoutParams.WRAP_CONTENT, uloi.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		// A user without address or time gets empty texts, so nothing is left from the previous tap;
		// the empty address shows the view's hint.
		if(user.address != null){
			userAddressTv.setText(user.address);
		}else{
			userAddressTv.setText("");
		}
		// A zero or negative time leaves the time row empty instead of showing a relative time.
		if(user.location_time > 0){
			userLocationTimeTv.setText(TimeUtil.getRelativeTime2(user.location_time));
		}else{
			userLocationTimeTv.setText("");
		}
		userLocationPopView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		userLocationPopView.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}
	
}
