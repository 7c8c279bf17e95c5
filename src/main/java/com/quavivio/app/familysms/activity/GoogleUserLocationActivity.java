/*
 * Shows one family member's last known position on a Google Maps fragment. The User in the "user"
 * extra supplies the title and the coordinates, and without it the screen closes at once.
 * setUpMapIfNeeded obtains the map, applies UI settings and places a single marker centred on the
 * user. A toolbar button toggles between the normal and hybrid map types.
 */
package com.quavivio.app.familysms.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.CommonUtil;
import com.quavivio.app.familysms.view.MyToast;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleUserLocationActivity extends BaseActivity implements View.OnClickListener,
	GoogleMap.OnMapClickListener,GoogleMap.OnMarkerClickListener,GoogleMap.OnInfoWindowClickListener
	 {

	private TextView titleTv;
	private Button backBtn;
	private Button changeMapBtn;
	private GoogleMap gMapView;
	private User friend;	
	private Drawable markMe;
	private Drawable markUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_google_user_location);
		// finish() does not stop onCreate, so the else branch is what keeps the view and map setup
		// from running with a null friend.
		friend = (User) getIntent().getSerializableExtra("user");
		if(friend==null){
			finish();
		}else{
			findViewsByid();
			setUpMapIfNeeded();
		}
	}

	private void findViewsByid() {
		titleTv = (TextView) findViewById(R.id.titleTv);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		changeMapBtn = (Button) findViewById(R.id.change_map_button);
		changeMapBtn.setOnClickListener(this);
		
		// The alias wins when it is non-empty, and the user name is the fallback.
		if(!CommonUtil.isEmptyString(friend.family_alias)){
			titleTv.setText(friend.family_alias);
		}else{
			titleTv.setText(friend.userName);
		}
	}
		
	/**
	 * 0 means the normal map type is showing and 1 means hybrid. The change-map button flips
	 * between the two.
	 */
	private int flag_map = 0;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn:
			finish();
			break;
		case R.id.change_map_button:
			// Shows the current camera zoom before switching, for example 14.0 right after the
			// first camera move.
			MyToast.showLongToast(this, "当前地图级别   "+gMapView.getCameraPosition().zoom);
			if(flag_map==0){
				gMapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				flag_map =1;
			}else{
				gMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				flag_map =0;
			}
			break;
		}
	}

	

	@Override
	public void onMapClick(LatLng arg0) {
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
		
		
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Toast.makeText(this, "我", Toast.LENGTH_SHORT).show();
		// Returning false keeps the map's default marker handling, so the camera still centres on
		// the marker and its info window opens if it has one.
		return false;
	}
	
	
	
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (gMapView == null) {
			// Try to obtain the map from the SupportMapFragment.
			gMapView = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.gmap_view)).getMap();
			// Check if we were successful in obtaining the map.
			if (gMapView != null) {
				setUpMap();
				addMarkToMap();//在地图上添加用户位置标记
			} else {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}
	}

	private void setUpMap() {
		// The my-location button and zoom controls are hidden, so zooming is by gesture only. Tilt
		// gestures stay on.
		gMapView.getUiSettings().setMyLocationButtonEnabled(false);
		gMapView.getUiSettings().setZoomControlsEnabled(false);
		gMapView.getUiSettings().setTiltGesturesEnabled(true);
		gMapView.setOnMarkerClickListener(this);
	}

	private Marker mCurrentPoint;

	private void addMarkToMap() {
		
		 LatLng userLatLng = new LatLng(friend.lat, friend.lng);
		 // Centre and zoom level 14 are set together. moveCamera jumps without animating.
		 gMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 14));
		 // An anchor of 0.5, 0.5 puts the centre of the icon on the coordinate, instead of the
		 // default bottom-centre.
		 mCurrentPoint = gMapView.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(userLatLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.follow_user_icon))
				);
	}
}
