/*
 * Shows a friend's position on a Baidu map and draws a driving route to it from the device's own
 * location. onCreate starts the map manager and the shared search object, reads the friend from
 * the intent, places the friend marker and builds the location client and my-location layer.
 * onStart registers a listener and starts the client, and onStop undoes both. Each fix is written
 * into the shared mLocData, redraws the my-location layer, frames both points and starts a driving
 * search. The search result then replaces every overlay with the route. If no GPS-type fix comes
 * within five minutes, GPS is switched off in the client options.
 */
package com.quavivio.app.familysms.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.LatLng;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.CommonUtil;
import com.quavivio.app.familysms.util.LatLonUtil;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置页面
 */
public class UserLocationActivity extends BaseActivity implements View.OnClickListener, MKSearchListener, MKGeneralListener{
	private static final String TAG = "UserLocationActivity";
	
	private TextView titleTv;   //标题文字
	private Button backBtn;     //后退
	private ImageView my_loc_iv; //我的定位
	/**
	 * Passed in as the "user" intent extra; its lat/lng give both the marker position and the
	 * route destination.
	 */
	private User friend;
	private Drawable markUser;
	private UserOverlay mUserOverlay;
	private Button changeMapBtn; //切换地图
	private List<Overlay> mOverlays; //地图操作list
    private MyLocationOverlay myLocationOverlay;
    private MapView mMapView;                  //百度地图控件
    /**
     * Set only by the listener on a GPS-type fix and read by the delayed fallbacks in gpsTip.
     */
    private boolean gpsLocSuccess = false;  //GPS 定位成功
	/**
	 * 1000*60*5 = 300000 ms, so the fallbacks wait five minutes for a GPS fix.
	 */
	private final int gpsInTime = 1000*60*5;
	private BMapManager mBMapMan = null;
	private MapController mMapController = null;
	/**
	 * Static, so one client is shared by every instance of this screen; each initMyLocation
	 * replaces it.
	 */
	private static LocationClient mLocClient;	//百度地图客户端
	private BDLocationListenerImpl myLocListener; //百度地图定位监听
    private MyProgressDialog myPd;
    /**
     * Holds the latest own fix and is zero until the first fix arrives. The route search, the
     * location toggle and requestLocation all read it.
     */
    private LocationData mLocData;
    private RouteOverlay routeOverlay = null;
    private ArrayList<GeoPoint> mArrayListGeoPoints;
    /**
     * Any driving result sets this, and nothing here resets it, so after the first result the
     * 60-second timeout never dismisses the dialog.
     */
    private boolean searchSuccess = false;
    private boolean isSatelliteMode = false;
    private MKSearch mkSerach;
	LocationClientOption option;		//百度地图客户端

	/**
	 * Runs on the main thread and is used only to post delayed timers; handleMessage just passes
	 * messages on.
	 */
	private Handler mHandle= new Handler(){
		@Override
		public void handleMessage(android.os.Message msg){
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		// Called before setContentView so that the map manager already exists when the layout's
		// MapView is inflated.
		initBaiduMap();
        setContentView(R.layout.activity_user_location);
        friend = (User)getIntent().getSerializableExtra("user");
        // Without a friend the screen finishes at once, but onDestroy still runs.
        if(friend == null) {
        	finish();
        } else {
            myPd = MyProgressDialog.createDialog(this);
            myPd.setMessage("请稍候...");
            myPd.setCancelable(true);
        	mArrayListGeoPoints = new ArrayList<GeoPoint>();
        	initLayout();
	        initMyLocation();
        }
	}
	
	private void initBaiduMap() {
        mBMapMan = new BMapManager(getApplicationContext());
        mBMapMan.init(this);
        // Borrows the search object from MainActivity's static field and re-initialises it with
        // this manager and listener, so driving results come back to this activity.
        mkSerach = MainActivity.mSearch;
        mkSerach.init(mBMapMan, this);
	}
	
	/**
	 * 初始化控件
	 */
	private void initLayout() {
		titleTv = (TextView) findViewById(R.id.titleTv);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		my_loc_iv = (ImageView) findViewById(R.id.my_loc_iv);
		my_loc_iv.setOnClickListener(this);
		// The tag holds the toggle state: "wo" means the next tap moves the map to the friend.
		my_loc_iv.setTag("wo");
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setSatellite(false);
		mMapView.getController().enableClick(true);
		mOverlays = mMapView.getOverlays();
		changeMapBtn = (Button) findViewById(R.id.change_map_button);
        changeMapBtn.setOnClickListener(this);
		markUser = this.getResources().getDrawable(R.drawable.follow_user_icon);
        markUser.setBounds(0, 0, markUser.getIntrinsicWidth(), markUser.getIntrinsicHeight());
        mUserOverlay = new UserOverlay(markUser, mMapView);
        mOverlays.add(mUserOverlay);
        // The marker is placed once here; later fixes move only the own-location layer.
        mUserOverlay.setUserLocation(LatLonUtil.fromLatLngToGeoPoint(friend.lat, friend.lng));
        mMapController = mMapView.getController(); // 得到mMapView的控制权,可以用它控制和驱动平移和缩放
        mMapController.setZoom(16);
        if(!CommonUtil.isEmptyString(friend.family_alias)) {
        	titleTv.setText(friend.family_alias);
        } else {
        	titleTv.setText(friend.userName);
        }
	}
	
    /**
     * 显示路线信息
     */
    void SearchButtonProcess() {
    	// Runs on every location fix. The start point is built from the own fix in microdegrees,
    	// so latitude 39.915 becomes 39915000. The end point is the friend's position. Both points
    	// are framed first, then the driving search is sent, and its result arrives in
    	// onGetDrivingRouteResult.
    	routeOverlay = null;
        MKPlanNode stNode = new MKPlanNode();
        stNode.pt = new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6));
        MKPlanNode enNode = new MKPlanNode();
        enNode.pt = LatLonUtil.fromLatLngToGeoPoint(friend.lat, friend.lng);
        ArrayList<LatLng> geolist = new ArrayList<LatLng>();
        geolist.add(new LatLng(mLocData.latitude, mLocData.longitude));
        geolist.add(new LatLng(friend.lat, friend.lng));
        setMapCenter(geolist, mMapController);
        mkSerach.drivingSearch(null, stNode, null, enNode);
        // If no driving result has arrived within 60 seconds, the progress dialog is dismissed.
        mHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!searchSuccess) {
					myPd.dismiss();
				}
			}
        }, 60*1000);
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.backBtn:
				finish();
				break;
			case R.id.change_map_button:
                isSatelliteMode = !isSatelliteMode;
                mMapView.setSatellite(isSatelliteMode);
				break;
			case R.id.my_loc_iv: {
				// A first tap moves to the friend and sets "ta". The next tap moves back to the
				// own fix in mLocData and sets "wo" again.
				if(my_loc_iv.getTag().equals("wo")) {
					GeoPoint geopoint=LatLonUtil.fromLatLngToGeoPoint(friend.lat, friend.lng);
					mMapController.animateTo(geopoint);
					my_loc_iv.setTag("ta");
				}else {
					GeoPoint geopoint = LatLonUtil.fromLatLngToGeoPoint(mLocData.latitude, mLocData.longitude);
					mMapController.animateTo(geopoint);
					my_loc_iv.setTag("wo");
				}
				}
				break;
		}
	}
	
    /**
     * Called from onStart. Each call creates a new listener, which stopMyLocListener unregisters
     * in onStop.
     */
    public void startMyLocListener() {
		myLocListener = new BDLocationListenerImpl();
		mLocClient.registerLocationListener(myLocListener);
		mLocClient.start();
    }
    
    /**
     * 初始化定位服务
     */
    private void initMyLocation() {
    	// Runs before mLocClient and option exist; its timers read them only five minutes later,
    	// after they have been built below.
    	gpsTip();
        mLocClient = new LocationClient(getApplicationContext());
        // 设置定位条件
        option = new LocationClientOption();
        option.setOpenGps(true); // 是否打开GPS
        option.setAddrType("all");
        option.setCoorType("bd09ll"); // 设置返回值的坐标类型,此处是百度坐标，可以直接查询街道
        option.setPriority(1); // 设置定位优先级
        // With 60000 ms the listener fires about once a minute, and each fix triggers a new route
        // search.
        option.setScanSpan(1000*60); // 设置定位请求间隔,int 单位ms 如果设置为0，则代表单次定位，即仅定位一次
        option.disableCache(false);
        mLocClient.setLocOption(option);
        
    	// The overlay is given the same mLocData object that the listener later changes in place.
    	myLocationOverlay = new MyLocationOverlay(mMapView);
    	// 设置定位数据
        mLocData = new LocationData();
        myLocationOverlay.setData(mLocData);
        // 添加定位图层
        mMapView.getOverlays().add(myLocationOverlay);
    }
 
    public boolean isGpsOpen() {
        LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
	
	private void gpsTip() {
        // Asks the user to enable GPS only when the GPS provider is off; otherwise it only
        // schedules the fallback.
        if(!isGpsOpen()) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("温馨提示");
        	builder.setMessage("您的设备尚未打开GPS，打开后定位会更加准确，现在是否要打开？");
        	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent();
    				intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				// If the location settings screen cannot be opened, the general settings
    				// screen is tried, and a second failure is ignored.
    				try {
    					startActivity(intent);
    				}catch (ActivityNotFoundException ex) {
    					intent.setAction(android.provider.Settings.ACTION_SETTINGS);
    					try {
    						startActivity(intent);
    					}catch (Exception e) {
    					    
    					}
    				}
    				// The five-minute fallback starts only after the user confirms; cancelling
    				// schedules nothing, so the option keeps GPS on.
    				mHandle.postDelayed(new Runnable() {
    					@Override
						public void run() {
    						if(!gpsLocSuccess) {
    							option.setOpenGps(false);
    					        mLocClient.setLocOption(option);
    					        // A client stopped with the screen takes the option at its next start.
    					        if(mLocClient.isStarted()) {
    					        	mLocClient.stop();
    					        	mLocClient.start();
    					        }
    						}
						}
    				}, gpsInTime);
    			}
        	});
        	builder.setNegativeButton("取消", null);
        	builder.create();
        	builder.show();
        } else {
			// GPS is already on, so the same five-minute fallback is scheduled right away.
			mHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!gpsLocSuccess) {
						option.setOpenGps(false);
				        mLocClient.setLocOption(option);
				        if(mLocClient.isStarted()) {
				        	mLocClient.stop();
				        	mLocClient.start();
				        }
					}
				}
			}, gpsInTime);
        }
	}
	
	public void requestLocation() {
        // The map is centred on the coordinates already in mLocData; the newly requested fix
        // arrives later through the listener.
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.requestLocation();
            GeoPoint pt = new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6));
            mMapController.setCenter(pt);
        } else {
            Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The MapView needs the activity's lifecycle calls passed on to it, as done here and in
		// the three methods below.
		mMapView.onPause();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    mMapView.onSaveInstanceState(outState);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopMyLocListener in onStop, so location updates run only while the screen
		// is visible.
		startMyLocListener();
	}
	
	public class BDLocationListenerImpl implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Only a GPS-type fix sets the flag. Network fixes leave it false, so the fallback
				// still turns GPS off.
				if(location.getLocType() == BDLocation.TypeGpsLocation) {
					gpsLocSuccess = true;
				}
				// Also stored in a global field, where other parts of the app can read the last
				// fix.
				FamilyApp.myCurrentLocation = location;
				mLocData.latitude = location.getLatitude();
				mLocData.longitude = location.getLongitude();
				// 如果不显示定位精度圈，将accuracy赋值为0即可
				mLocData.accuracy = location.getRadius();
				// 此处可以设置 mLocData的方向信息, 如果定位 SDK 未返回方向信息，用户可以自己实现罗盘功能添加方向信息。
				mLocData.direction = location.getDerect();
				// 更新图层数据执行刷新后生效
				myLocationOverlay.setData(mLocData);
				mMapView.refresh();
				// Because this runs on every fix, the route is searched and drawn again each time
				// the location updates.
				SearchButtonProcess(); //路线搜索
			}
		}
		@Override public void onReceivePoi(BDLocation poiLocation) {}
	}
	
	/**
	 * Item overlay that draws the friend's single marker.
	 */
	class UserOverlay extends ItemizedOverlay<OverlayItem> {
		public UserOverlay(Drawable mark, MapView mapView) {
			super(mark, mapView);
		}
		
		@Override
		protected boolean onTap(int index) {
			// Consumes taps on the marker item.
			return true;
		}
		
		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			super.onTap(pt, mapView);
			// Returning false lets map taps that miss an item pass on to other handlers.
			return false;
		}

		public void setUserLocation(GeoPoint gPoint) {
			// Clears old items first, so the overlay never shows more than one marker.
			this.removeAll();
			OverlayItem item = new OverlayItem(gPoint, "", "");
			this.addItem(item);
		}
	}
	
    /**
     * My-location overlay whose dispatchTap reports every tap as handled.
     */
    public class locationOverlay extends MyLocationOverlay {
        public locationOverlay(MapView mapView) {
            super(mapView);
        }

        @Override
        protected boolean dispatchTap() {
            return true;
        }
    }

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		// Set before the error checks, so failed searches also stop the 60-second timeout from
		// dismissing the dialog.
		searchSuccess = true;
		myPd.dismiss();
        // Error code 4 returns without showing a toast; other non-zero codes and a null result
        // show one.
        if (error == 4) {
            return;
        }
        if (error != 0 || res == null) {
        	MyToast.showDebugToast(this, "抱歉，未找到结果");
            return;
        }
        routeOverlay = new RouteOverlay(this, mMapView);
        // 此处仅展示一个方案作为示例
        routeOverlay.setData(res.getPlan(0).getRoute(0));
        // Clearing also removes the friend marker and the my-location layer, so only the route
        // stays on the map.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(routeOverlay);
        mMapView.refresh();
        // 使地图具备缩放级别
        mMapView.getController().zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());
        mMapView.getController().zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());
	}
	@Override
	public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
		
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		
	}

	@Override
	public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		
	}

	@Override
	public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
		
	}

	@Override
	public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {
		
	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		
	}

	@Override
	public void onGetNetworkState(int error) {
    	// Shows the same toast whatever error value is passed.
    	MyToast.showShortToast(this, getString(R.string.error_network));
	}

	@Override
	public void onGetPermissionState(int error) {
		// Shows the key-error toast for any error value.
		MyToast.showShortToast(this, getString(R.string.baidu_key_error));
	}
    
    //取朋友坐标列表中的坐标范围，更新到地图视野中
    public void setMapCenter(ArrayList<LatLng> geoList, MapController mapControl) {
    	// Zero marks a bound as not yet set. For the points (39.9, 116.4) and (31.2, 121.5),
    	// minLat is 31200000, maxLat 39900000, minLng 116400000 and maxLng 121500000.
    	int minLat = 0;
    	int maxLat = 0;
    	int minLng = 0;
    	int maxLng = 0;
    	for(LatLng m : geoList) {
    		// Points at (0,0) are skipped. A real coordinate of exactly zero microdegrees is also
    		// treated as unset by the checks below.
    		if(m.lat == 0 && m.lng == 0) continue; //跳过无效坐标(0,0)
    		int lat = (int) (m.lat * 1E6);
    		int lng = (int) (m.lng * 1E6);
    		if(minLat == 0)
    			minLat = lat;
    		if(maxLat == 0)
    			maxLat = lat;
    		if(minLng == 0)
    			minLng = lng;
    		if(maxLng == 0)
    			maxLng = lng;
    		if (lat < minLat)
				minLat = lat;
			if (lat > maxLat)
				maxLat = lat;
			if (lng < minLng)
				minLng = lng;
			if (lng > maxLng)
				maxLng = lng;
    	}
    	// With the bounds above, the centre is (35550000, 118950000) and the span is 8700000 by
    	// 5100000 microdegrees.
    	int centerLat = minLat + (maxLat - minLat) / 2;
		int centerLng = minLng + (maxLng - minLng) / 2;
		mapControl.zoomToSpan(maxLat - minLat, maxLng - minLng);
		// If every point was skipped, the span is zero and the centre is left unchanged.
		if(centerLat != 0 || centerLng != 0) {
			mapControl.setCenter(new GeoPoint(centerLat, centerLng));
		}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	stopMyLocListener();
    }

    @Override
    protected void onDestroy() {
    	// The screen closes at once without a friend, before the map view is looked up.
    	if(mMapView != null) {
    		mMapView.destroy();
    	}
    	// Always created in initBaiduMap before the friend check, so no null test is needed here.
    	mBMapMan.destroy();
    	super.onDestroy();
    }
    
    private void stopMyLocListener() {
		// Both must exist, because onStop can run without a listener ever having been registered.
		if(mLocClient != null && myLocListener != null) {
			mLocClient.unRegisterLocationListener(myLocListener);
	     	mLocClient.stop();
		}
    }
}
