/*
 * Shows the signed-in user's family members as markers on a Google map, with a sliding side menu
 * list and a bottom row of avatars built from the same static familyList. A family load (task 9)
 * fills mUserMap, rebuilds the markers and starts a background poller (task 18) that moves markers
 * as members report new positions. Tapping a marker sends a reverse-geocode request (task 16),
 * which falls back to task 17 and stores the address in FamilyApp.addressCache. Locating a member
 * sends an SMS command to the member's phone, and the reply SMS is caught by a receiver and sent
 * to the server (task 13) to move that member's marker. Markers are tied back to members through
 * their snippet, which holds the member id used as the key in mUserMap and mMarkersMap.
 */
package com.quavivio.app.familysms.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.LbsSms;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.CommonUtil;
import com.quavivio.app.familysms.util.ImageFetcher;
import com.quavivio.app.familysms.util.ImageUtil;
import com.quavivio.app.familysms.util.LatLonUtil;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.TimeUtil;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.util.net.HttpAsyncTask.ResultCallback;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.AsynImageView;
import com.quavivio.app.familysms.widget.MapWrapperLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own HTTP result callback, location listener, Play Services connection
 * callback and map listener, so every reply and event lands in a method of this class and works on
 * the fields below.
 */
public class GoogleMainActivity extends BaseActivity implements
		OnClickListener, ResultCallback, LocationListener, OnMapClickListener,
		OnMarkerClickListener, LocationSource, OnInfoWindowClickListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnTouchListener {

	/**
	 * Copy of the looked-up member's oldType, kept so the 60 s timeout runnable in
	 * updateFmailyPosition can choose its message after the call has returned.
	 */
	private boolean oldType;
	private Button menuBtn;
	private ImageView popExpand;
	private ImageView bottomAddBtn;
	/**
	 * Read from settings in onCreate; when false, findvieById hides the first-use tip overlay at
	 * once.
	 */
	private boolean isFirstLogin = true;
	private Button tipAddBtn;
	
	/**
	 * Two back presses within this many milliseconds close the screen; see onBackPressed.
	 */
	private static final int BACK_PRESSED_INTERVAL = 2000;
	/**
	 * Action of the broadcast PendingIntent passed to sendTextMessage when a position command is
	 * sent.
	 */
	public static final String MYACTION_SMS_SENT = "myaction_send_sms";
	
	/**
	 * Request code for the add-member screen; onActivityResult switches on the result code only,
	 * so this value is not checked there.
	 */
	private final int REQUESTCODE_ADD_FAMILY_MEMBER = 0;
	
	/**
	 * Time of the last back press that showed the exit toast; 0 makes the first press always show
	 * it.
	 */
	private long lastBackMills = 0;
	private MyProgressDialog myPd;
	private ImageView addtipImgView;
	/**
	 * Account of the member whose reply SMS is awaited; it stays null until the first lookup, and
	 * the SMS receiver ignores every message until then.
	 */
	private String checkPositionReceiver;
	private User me;
	private TelephonyManager tm;
	private TextView dateTv;
	
	private ImageView getMyLocIv;
	
	/**
	 * Result codes returned by child screens; MYRESULT_ADD_SUCCESS and MYRESULT_DELETE_SUCCESS
	 * make onActivityResult reload the family, and the failure codes fall through to the default
	 * case.
	 */
	public static final int MYRESULT_ADD_FAILED = 2;
	public static final int MYRESULT_ADD_SUCCESS = 3;
	public static final int MYRESULT_DELETE_FAILED = 4;
	public static final int MYRESULT_DELETE_SUCCESS = 5;
	/**
	 * Set to true by the 60 s lookup timeout when no position reply arrived.
	 */
	private boolean findNeedSMS = false;
	private ContentResolver cr = null;
	private final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	private LinearLayout familyLayout = null;// 显示家庭成员的头像
	private GoogleMap gMapView;
	private View popView = null;
	/**
	 * Family members by id, without the signed-in user; refilled by fillFamilyList on each load
	 * and updated in place by tracking replies.
	 */
	private HashMap<String, User> mUserMap = new HashMap<String, User>();
	/**
	 * The marker of each member id, rebuilt by addMarkersToMap; the info window adapter uses it to
	 * check that a marker is current, and moveMarker uses it to find what to move.
	 */
	private HashMap<String, Marker> mMarkersMap = new HashMap<String, Marker>();
	/**
	 * Markers in creation order; after a load, the first one gets the camera and its info window
	 * opened.
	 */
	private ArrayList<Marker> mMarkersList = new ArrayList<Marker>();
	private AlertDialog updatePosiTipDialog;
	/**
	 * Member last shown in the popup; the call, look-position and detail buttons in popView act on
	 * it.
	 */
	private User userTemp;
	private TextView addressTv;
	/**
	 * Latest fix from the location client, null until the first one; refreshDistance does nothing
	 * while it is null.
	 */
	private Location mLocation;
	/**
	 * Parent layout that hosts popView and renders it as the marker info window.
	 */
	private MapWrapperLayout mapWrapperLayout;
	private LinearLayout call;
	private RelativeLayout popviewTop;
	/**
	 * Marker whose info window was last opened; a map click hides its window.
	 */
	private Marker clickedMarker;
	/**
	 * Default number placed in the new-type position command; replaced by the online config value
	 * in findvieById when that value is not empty.
	 */
	private String smsGetwayNumber = "10690000000";
	private RelativeLayout firstTipLayout;
	private LinearLayout lookPostion;
	private TextView update;
	/**
	 * Member of the pending SMS lookup; a task 13 reply writes its coordinates and battery into
	 * this object.
	 */
	private User currentLookedUser;
	/**
	 * Cleared before each lookup and set by a successful task 13 reply; the 60 s timeout only
	 * reports a failure when it is still false.
	 */
	private boolean updataUserLocation = false;
	/**
	 * Left sliding menu holding the settings, home, feedback and add items and the family list.
	 */
	private SlidingMenu menu;
	private View settingItem, homeItem, feedBackItem;
	private ListView familyListView;
	private RelativeLayout addFmailyItem;
	/**
	 * Static, so it is shared with every screen that loads through fillFamilyList; it feeds both
	 * the menu adapter and the bottom avatar row.
	 */
	public static LinkedList<User> familyList = new LinkedList<User>();
	/**
	 * Menu list adapter: rows are reused through the ViewHolder tag, and only a newly inflated row
	 * gets its own image fetcher, so fetchers are never created again for recycled rows.
	 */
	private BaseAdapter mFmailyListViewAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(GoogleMainActivity.this).inflate(
								R.layout.menu_family_item, null);

				holder = new ViewHolder();

				holder.userIv = (AsynImageView) convertView.findViewById(R.id.userIv);
				// Rounds the corners of each downloaded head image with radius 8 and passes null
				// or recycled bitmaps through unchanged; all fetchers share FamilyApp.imageCache.
				ImageFetcher fetcher = new ImageFetcher(GoogleMainActivity.this) {
					public Bitmap processBitmap(Bitmap data) {
						if(data != null && !data.isRecycled()){
							return ImageUtil.toRoundCorner(data, 8);
						} else {
							return data;
						}
					}
				};
				fetcher.setLoadingImage(R.drawable.default_head);
				fetcher.setImageCache(FamilyApp.imageCache);
				holder.userIv.setFetcher(fetcher);
				
				holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				holder.text2Tv = (TextView) convertView.findViewById(R.id.cityTv);
				holder.checkPosiTv = (TextView) convertView.findViewById(R.id.look_posi);
				
				convertView.setTag(holder);
			}

			
			// Image and listeners are bound again on every call because a recycled row may have
			// shown another member before.
			final User u = familyList.get(position);
			// --网络加载头像
			holder.userIv.loadImage(u.uHead);
			holder.userIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GoogleMainActivity.this, UserDetailInfoActivity.class);
					intent.putExtra("user", u);
					intent.putExtra("google", "google");
					startActivityForResult(intent, 2);
				}
			});
			
			// An empty alias shows the member id instead.
			holder.nameTv.setText(u.family_alias.equals("") ? u.id : u.family_alias);
			// When the "do not show again" setting is false, a dialog explains the lookup and
			// starts it on confirm; when it is true, the click only toggles the menu and starts no
			// lookup.
			holder.checkPosiTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean nextNoShow = SharedPrefer.getSetting(GoogleMainActivity.this, "update_posi_tip_next_no_show", false);
					if (!nextNoShow) {
						ShowUpdatePosiTipDialog (u, "from_menu");
					} else {
						menu.toggle();
					}
				}
			});
			holder.text2Tv.setText(u.city);

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return familyList.size();
		}
	};
	/**
	 * Built once in the static block below and passed to requestLocationUpdates in onConnected.
	 */
	private static final LocationRequest REQUEST;
	private LocationClient mLocationClient;
	

	/**
	 * Holder for both menu rows and pooled bottom-row items; the bottom-row items fill only userIv
	 * and nameTv.
	 */
	static class ViewHolder {
		public TextView nameTv;
		public TextView text2Tv;
		public AsynImageView userIv;
		public TextView checkPosiTv;
	}
	
	static{
		// High accuracy updates every 10 s, no faster than every 5 s, and only after moving at
		// least 20 m.
		REQUEST = LocationRequest.create().setInterval(10000).setFastestInterval(5000).setSmallestDisplacement(20).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FamilyApp.activitys.add(this);
        setContentView(R.layout.activity_main_google);
        me = SharedPrefer.getUser(this);
        isFirstLogin = SharedPrefer.getSetting(this, "is_first_login",
				true);
        initPopViews();
        findvieById();
        IntentFilter ifMsm = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority 1000 puts this receiver early in the ordered SMS broadcast, so its
        // abortBroadcast calls can keep matched replies from lower-priority receivers.
        ifMsm.setPriority(1000);
        registerReceiver(mSmsComingReceiver, ifMsm); //注册短信接收receiver
        doGetFamilyMembers();
    }
	
	/**
	 * The activity is passed as both the connection callback and the failure listener; the client
	 * is created once and reused across resume cycles.
	 */
	private void setUpLocationClientIfNeeded()
    {
        if(mLocationClient== null)
            mLocationClient =  new LocationClient(getApplicationContext(), this, this);
    }
	/**
	 * The info window view is inflated once and reused for every marker, and its buttons all act
	 * on userTemp.
	 */
	private void initPopViews() {
		popView =  LayoutInflater.from(this).inflate(
				R.layout.location_pop_view_google, null);
		popviewTop = (RelativeLayout) popView.findViewById(R.id.popview_top_layout);
		popviewTop.setOnClickListener(this);
		addressTv = (TextView) popView.findViewById(R.id.userAddressTv);
		dateTv = (TextView) popView.findViewById(R.id.userLocationTimeTv);
		lookPostion = (LinearLayout) popView.findViewById(R.id.tx_look_posi);
		lookPostion.setOnClickListener(this);
		call = (LinearLayout) popView.findViewById(R.id.tx_phone_call);
		call.setOnClickListener(this);
	}
	
	/**
	 * Sends the member's position with the user's id and token as task 16; the point array goes
	 * along as the extra so that resultCallback can save the address or fall back to the Google
	 * request.
	 */
	public void doGeoReverse(double lat, double lng){
        if (MyUtil.isNetAvailableWithToast(this)) {
            HttpAsyncTask ht = new HttpAsyncTask(this);

            JSONObject data = new JSONObject();
            try {
                data.put("id", me.id);
                data.put("token", me.token);
                data.put("lng", lng);
                data.put("lat", lat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Longitude first: saveAddress and dogoogleGeoReverse read point[0] as lng and
            // point[1] as lat.
            double[] point = {lng,lat};
            ht.execute(16, data,point);
        }
    }
	
	 @Override
	    protected void onResume() {
	        super.onResume();
	        setUpMapIfNeeded();
	        setUpLocationClientIfNeeded();
	        if(mLocationClient!= null && !mLocationClient.isConnected()){
	            mLocationClient.connect();
	        }
	        if (takeImeiAdded(this)) doGetFamilyMembers();
	    }
	 
	 @Override
	    protected void onStop() {
	        // The location client is disconnected while the screen is stopped and connected again
	        // in onRestart or onResume.
	        super.onStop();

	        if(mLocationClient != null && mLocationClient.isConnected()){
	            mLocationClient.disconnect();
	        }
	    }

	    @Override
	    protected void onRestart() {
	        super.onRestart();
	        if(mLocationClient!= null && !mLocationClient.isConnected()){
	            mLocationClient.connect();
	        }
	    }
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        FamilyApp.activitys.remove(this);
	        unregisterReceiver(mSmsComingReceiver);
	        // The tracking pollers end with the screen.
	        tracking = false;
	        if(mLocationClient != null) {
	            if(mLocationClient.isConnected())
	                mLocationClient.disconnect();
	            mLocationClient.unregisterConnectionCallbacks(this);
	        }
	        // Turns off the my-location layer enabled in onConnected.
	        if(gMapView != null)
	            gMapView.setMyLocationEnabled(false);
	    }

	/**
	 * Wires the views and loads shared resources; it also moves popView into mapWrapperLayout, so
	 * initPopViews must have run first.
	 */
	private void findvieById() {
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The config value replaces the default gateway number only when it is not empty.
		String getGetwayNum = MobclickAgent.getConfigParams(this,"sms_gateway_number");
		MyToast.showDebugToast(this, getGetwayNum);
		MyLog.logDebug(getGetwayNum);
		if (!getGetwayNum.equals("")) {
			smsGetwayNumber = getGetwayNum;
		}
		cr = getContentResolver();
        // The marker background is loaded once here; every marker icon built in addMarkersToMap is
        // drawn on top of markerBmpTemp.
        markerTemp = getResources().getDrawable(R.drawable.photo_icon);
        markerTemp.setBounds(0, 0, markerTemp.getIntrinsicWidth(), markerTemp.getIntrinsicHeight());
        markerBmpTemp = ((BitmapDrawable)markerTemp).getBitmap();
		
		mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A 100000 px left margin keeps popView out of the visible area while it stays attached to
		// mapWrapperLayout.
		params.leftMargin = 100000;
		// Removing it first makes sure popView is added to this layout only once.
		mapWrapperLayout.removeView(popView);
		mapWrapperLayout.addView(popView, params);
		
		// Shared progress dialog; it is shown by the family load and by a position lookup, and
		// dismissed at the start of every resultCallback.
		myPd = MyProgressDialog.createDialog(this);
		myPd.setMessage(getString(R.string.refresh_ing));
		
		initSlidingMenu();
		
		getMyLocIv = (ImageView) findViewById(R.id.my_loc_iv);
		getMyLocIv.setOnClickListener(this);
		// 底部家庭动态人物列表
		familyLayout = (LinearLayout) findViewById(R.id.familyList);
		bottomAddBtn = (ImageView) familyLayout.findViewById(R.id.bottom_add_btn);
		bottomAddBtn.setOnClickListener(this);
		tipAddBtn = (Button) findViewById(R.id.tip_add_btn);
		tipAddBtn.setOnClickListener(this);
		
		firstTipLayout = (RelativeLayout) findViewById(R.id.first_tip_layout);
		// Any touch on the overlay hides it; see onTouch.
		firstTipLayout.setOnTouchListener(this);
		if (!isFirstLogin) firstTipLayout.setVisibility(View.GONE);
		
		addtipImgView = (ImageView) findViewById(R.id.add_tip_img);
		
		popExpand = (ImageView) findViewById(R.id.pop_expanse);
		popExpand.setOnClickListener(this);
		
		update = (TextView) findViewById(R.id.update);
		update.setOnClickListener(this);
		
		menuBtn = (Button) findViewById(R.id.menuBtn);
		menuBtn.setOnClickListener(this);
	}

	/**
	 * TOUCHMODE_NONE means a swipe never opens the menu, so it opens only through menu.toggle()
	 * calls.
	 */
	private void initSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setFadeDegree(0.35f);
		menu.setBehindWidth(0.6f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.sliding_menu);

		settingItem = (View) menu.getMenu().findViewById(R.id.settingItem);
		settingItem.setOnClickListener(this);

		homeItem = (View) menu.getMenu().findViewById(R.id.homeItem);
		homeItem.setOnClickListener(this);

		feedBackItem = (View) menu.getMenu().findViewById(R.id.feedBackItem);
		feedBackItem.setOnClickListener(this);

		familyListView = (ListView) menu.getMenu().findViewById(R.id.list);
		familyListView.setAdapter(mFmailyListViewAdapter);

		addFmailyItem = (RelativeLayout) menu.getMenu().findViewById(R.id.add_fmaily_item);
		addFmailyItem.setOnClickListener(this);

	}

	/**
	 * Sends an empty task 9 request; the reply fills the family through addFamilyMemberToList. No
	 * request or dialog is shown when the network check fails.
	 */
	private void doGetFamilyMembers() {

		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);

			JSONObject data = new JSONObject();
			MyToast.showDebugToast(this, getString(R.string.loading_family));
			myPd.setMessage(getString(R.string.refresh_ing));
			myPd.setCancelable(true);
			myPd.show();

			// 获取家庭成员列表
			ht.execute(9, data);
		}

	}

    @SuppressLint("NewApi")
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
            }else{
            	 Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                 .show();
				finish();
            }
        }
    }

	/**
	 * Marker background drawable and its bitmap, loaded in findvieById.
	 */
	private Drawable markerTemp;
	private Bitmap markerBmpTemp;
	 /**
     * 合并两张bitmap为一张
     * @param background
     * @param foreground
     * @return Bitmap
     */
    public static Bitmap combineBitmap(Bitmap background, Bitmap foreground) {

    	// A null background gives null. The result has the background's size; the foreground is
    	// centred horizontally and lifted by half the height difference less 12 px. Example:
    	// 100x120 background, 80x80 photo gives x = (100-80)/2 = 10 and y = -(120-80)/2 + 12 = -8.
    	if (background == null) {
            return null;
        }
    	//背景图宽高
        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
        //前景图宽高
        int fgWidth = foreground.getWidth();
        int fgHeight = foreground.getHeight();
        //创建一个bitmap
        Bitmap newmap = Bitmap.createBitmap(bgWidth, bgHeight, Config.ARGB_8888);
        // 将该图片作为画布
        Canvas canvas = new Canvas(newmap);
        //在画布 0，0坐标上开始绘制原始图片
        canvas.drawBitmap(background, 0, 0, null);
        //在画布上绘制前景图片
        canvas.drawBitmap(foreground, (bgWidth - fgWidth)/2 , - (bgHeight - fgHeight)/2+12, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        
        return newmap;
    }
	
	/**
	 * Rebuilds every marker from mUserMap; the marker map and list are cleared together with the
	 * map so no stale marker stays reachable by id.
	 */
	private void addMarkersToMap() {
		// The previous load's markers leave the map with the maps that hold them.
		gMapView.clear();
		mMarkersMap.clear();
		mMarkersList.clear();
		// Collects every member position so the camera can fit all of them after the load.
		final LatLngBounds.Builder builder = LatLngBounds.builder();
        if (mUserMap != null && mUserMap.size() > 0) {
            for (final User user : mUserMap.values()) {
                LatLng latlng = new LatLng(user.lat, user.lng);
                
                builder.include(latlng);
                
                // Photos that arrive through this fetcher are merged into the marker background; a
                // missing or recycled bitmap gives null.
                ImageFetcher fetcher = new ImageFetcher(this) {
        			public Bitmap processBitmap(Bitmap data) {
        				if(data != null && !data.isRecycled()){
        					return mergeMarkerAndPhoto(mContext.getResources(), markerBmpTemp, data);
        				}else{
        					return null;
        				}
        			}
        		};
        		fetcher.setLoadingImage(R.drawable.photo_icon);
        		fetcher.setImageCache(FamilyApp.imageCache);
				String url = user.uHead;
				// fetchBitmap is called on the UI thread; a member without a head image (null
				// result) gets the plain marker.
				Bitmap bit = fetcher.fetchBitmap(url);
				// The photo is scaled to 80x80 before it is placed on the marker background.
				if (bit != null) bit = zoomImage(bit,80,80);
				mapWrapperLayout.init(gMapView, 0);
				// With a photo the icon comes from combineBitmap; without one, mergeMarkerAndPhoto
				// returns a copy of the plain marker background.
				bit = bit != null ? combineBitmap(markerBmpTemp, bit) : mergeMarkerAndPhoto(getResources(), markerBmpTemp, null);
				Marker marker = gMapView.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latlng).icon(BitmapDescriptorFactory.fromBitmap(bit)));
				bit.recycle();
                // The snippet holds the member id, the key that the info window adapter,
                // onMarkerClick and the first-marker runnable use to find the member.
                marker.setSnippet(user.id);
                mMarkersMap.put(user.id, marker);
                mMarkersList.add(marker);
            }
            // After 500 ms the first marker's info window is opened and the camera centred on it,
            // then the camera is moved again to fit all positions with 80 px padding, so the
            // fitted bounds are the final view.
            mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mMarkersList.size() > 0){
						 User user = mUserMap.get(mMarkersList.get(0).getSnippet());
						 gMapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(user.lat, user.lng)));
						 mMarkersList.get(0).showInfoWindow();
						 clickedMarker = mMarkersList.get(0);
					 }
					 gMapView.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
				}
			}, 500);
        }
    }
    
    /**
     * Rounds dp times density to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5 = 38 px.
     */
    public static int getPixelsFromDp(Context context, float dp) {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	return (int) (dp * scale + 0.5f);
    }
	
    /**
     * Width and height are scaled separately, so the aspect ratio is not kept: a 160x120 image
     * scaled to 80x80 uses factors 0.5 and about 0.667.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
    		double newHeight) {
    	// 获取这个图片的宽和高
    	float width = bgimage.getWidth();
    	float height = bgimage.getHeight();
    	// 创建操作图片用的matrix对象
    	Matrix matrix = new Matrix();
    	// 计算宽高缩放率
    	float scaleWidth = ((float) newWidth) / width;
    	float scaleHeight = ((float) newHeight) / height;
    	// 缩放图片动作
    	matrix.postScale(scaleWidth, scaleHeight);
    	Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
    			(int) height, matrix, true);
    	return bitmap;
    }

	/**
	 * Turns off the built-in location button and zoom controls and routes marker clicks and info
	 * window clicks to this activity.
	 */
	private void setUpMap() {
		gMapView.getUiSettings().setMyLocationButtonEnabled(false);
		gMapView.getUiSettings().setZoomControlsEnabled(false);
		gMapView.setOnMarkerClickListener(this);
		gMapView.setOnInfoWindowClickListener(this);
		gMapView.getUiSettings().setTiltGesturesEnabled(true);

		gMapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Only markers whose snippet id maps to this same marker object in mMarkersMap get
				// popView; any other marker returns null and gets the default window.
				String key = marker.getSnippet();
				if (!TextUtils.isEmpty(key)) {
					Marker m = mMarkersMap.get(key);
					if (m != null && marker.equals(m)) {
						if (mUserMap != null && mUserMap.size() > 0) {
							mapWrapperLayout.setMarkerWithInfoWindow(marker,
									popView);
							// popView is filled before it is returned, so the window shows the
							// current member's address and distance.
							refreshPopup(mUserMap.get(key));
							return popView;
						}
					}
				}
				return null;
			}

			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
		});
	}

	/**
	 * Stores the member in userTemp for the popup buttons, then sets the address and the distance
	 * line.
	 */
	private void refreshPopup(User user) {
		userTemp = user;
		
		System.out.println("地址==》" + user.address);
		addressTv.setText(user.address);
		refreshDistance(user);
	}


	/**
	 * Distances above 1000 m use the km format (2500 m shows as 2.5), others the metre format;
	 * battery level and relative location time go into the same line. Nothing changes until the
	 * first fix is known.
	 */
	protected void refreshDistance(User user) {
		if (mLocation != null) {
			LatLng start = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
			LatLng end = new LatLng(user.lat, user.lng);
			ArrayList<LatLng> list = new ArrayList<LatLng>();
			list.add(start);
			list.add(end);
			
			float[] result = new float[1];
			Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, result);
			double distance = result[0];
			String text;
			if (distance > 1000) {
				text = String.format(getString(R.string.distance_calculate), distance/1000, getString(R.string.power_device) + user.dl + "%", TimeUtil.getRelativeTime2(user.location_time));
			} else {
				text = String.format(getString(R.string.distance_calculate_m), distance, getString(R.string.power_device) + user.dl + "%", TimeUtil.getRelativeTime2(user.location_time));
			}
			dateTv.setText(text);
		}
	}

	/**
	 * Listener handed over by the map through activate while this activity acts as a location
	 * source; deactivate clears it.
	 */
	private OnLocationChangedListener mListener;

    @Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.menuBtn:
			startActivity(new Intent(this, NothingActivity.class));
			menu.toggle();
			break;
		case R.id.update:
			doTracking();
			break;
		// Offers six refresh choices: the first stops tracking, the others set 10 s, 30 s, 60 s,
		// 180 s or 300 s. A poller starts only when tracking was off; a running poller reads the
		// new interval after its current sleep.
		case R.id.pop_expanse:
			final PopupWindow mPopupWindow = new PopupWindow();
			View popView = getLayoutInflater().inflate(R.layout.popview_setupdate_interval, null);
			ListView popListView = (ListView) popView.findViewById(R.id.pop_list);
			ArrayList<String> aList = new ArrayList<String>();
			aList.add(getString(R.string.refresh_close));
			aList.add(getString(R.string.refresh_ten));
			aList.add(getString(R.string.refresh_thirty));
			aList.add(getString(R.string.refresh_one));
			aList.add(getString(R.string.refresh_three));
			aList.add(getString(R.string.refresh_five));
			popListView.setAdapter(new ArrayAdapter<String>(this, R.layout.textview, aList));
			popListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					switch (position) {
					case 0:
						tracking = false;
						break;
					case 1:
						tracking_interval = 10000;
						if (!tracking) {
							tracking = true;
							startTracking();
						}
						break;
					case 2:
						tracking_interval = 30000;
						if (!tracking) {
							tracking = true;
							startTracking();
						}
						break;
					case 3:
						tracking_interval = 60000;
						if (!tracking) {
							tracking = true;
							startTracking();
						}
						break;
					case 4:
						tracking_interval = 180000;
						if (!tracking) {
							tracking = true;
							startTracking();
						}
						break;
					case 5:
						tracking_interval = 300000;
						if (!tracking) {
							tracking = true;
							startTracking();
						}
						break;
					default:
						break;
					}
					mPopupWindow.dismiss();
				}
			});
			mPopupWindow.setFocusable(true);
			mPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
			mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			mPopupWindow.setContentView(popView);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
			mPopupWindow.showAsDropDown(v);
			break;
		// The add tip image is hidden once the bottom add button has been used.
		case R.id.bottom_add_btn:// 底部到“添加成员”
			addtipImgView.setVisibility(View.GONE);
			Intent i = new Intent(this, AddFmailyMemberActivity.class);
			startActivityForResult(i, REQUESTCODE_ADD_FAMILY_MEMBER);
			break;
		// Starts a connection when the client is not connected; the camera moves only when a fix
		// is already known.
		case R.id.my_loc_iv:
			if(mLocationClient!= null && !mLocationClient.isConnected()){
				mLocationClient.connect();
			}
			
			if (mLocation != null) {
				Toast.makeText(this, "定位成功", Toast.LENGTH_SHORT).show();
				System.out.println("谷歌定位————》 " + mLocation.getLatitude() + "," + mLocation.getLongitude());
				CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
				gMapView.moveCamera(update);
				
			} else {
				Toast.makeText(this, "未定位", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tip_add_btn:
			Intent i1 = new Intent(this, AddFmailyMemberActivity.class);
			startActivityForResult(i1, REQUESTCODE_ADD_FAMILY_MEMBER);
			break;
		// Opens the detail screen for the popup member with request code 2; a delete or add result
		// reloads the family.
		case R.id.popview_top_layout:
			Intent intent = new Intent(this, UserDetailInfoActivity.class);
			intent.putExtra("user", userTemp);
			intent.putExtra("google", "google");
			startActivityForResult(intent, 2);
			break;
		// Shows the cost notice first unless the user chose not to see it again; otherwise the
		// lookup starts at once.
		case R.id.tx_look_posi:
			boolean nextNoShow = SharedPrefer.getSetting(this, "update_posi_tip_next_no_show", false);
			if (!nextNoShow) {
				ShowUpdatePosiTipDialog(userTemp ,"from_pop");
			} else {
				updateFmailyPosition(userTemp);
			}
			break;
		// Calls the member's account number only when the SIM is ready; any other SIM state shows
		// a notice.
		case R.id.tx_phone_call:
			int state = tm.getSimState();
			switch (state) {
			case TelephonyManager.SIM_STATE_READY:
				Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+userTemp.account));
				startActivity(intent1);
				break;
			default:
				MyToast.showLongToast(this, getString(R.string.check_sim));
				break;
			}
			break;
		case R.id.homeItem:
			menu.toggle();
			break;
		case R.id.settingItem:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.feedBackItem:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.add_fmaily_item:
			startActivityForResult(new Intent(this, AddFmailyMemberActivity.class), REQUESTCODE_ADD_FAMILY_MEMBER);
			break;

		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu m) {
    	menu.toggle();
		return false;
	}

	// 是否跟踪
	private static volatile boolean tracking = true;
	// 跟踪间隔
	private static volatile int tracking_interval = 10000;
	/**
	 * Starts a new thread that repeats doTracking and then sleeps tracking_interval for as long as
	 * the static tracking flag is true. Both fields are static and volatile, so every poller sees
	 * flag and interval changes made on the UI thread.
	 */
	public void startTracking() {
		new Thread() {
			public void run() {
				super.run();
				while (tracking) {
					doTracking();
					try {
						Thread.sleep(tracking_interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();

	}

	/**
	 * Set by fillFamilyList from the last array entry's location_time and sent as "timestamp" in
	 * each tracking request.
	 */
	private static long lastTrackingTimestamp = 0;
	/**
	 * Uses the network check without a toast, so the repeated polls stay silent when offline; the
	 * reply is handled under task 18.
	 */
	private void doTracking() {
		if (MyUtil.isNetAvailable(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);

			JSONObject data = new JSONObject();

			try {
				data.put("timestamp", lastTrackingTimestamp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ht.execute(18, data);
		}
	}

	@Override
	public void onInfoWindowClick(Marker mark) {
		if (mark.isInfoWindowShown()) {
			mark.hideInfoWindow();
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		clickedMarker = marker;
		User user = mUserMap.get(marker.getSnippet());
		if (user != null) doGeoReverse(user.lat, user.lng);
		clickedMarker.showInfoWindow();
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		FamilyApp.myGoogleCurrentLocation = mLocation;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v != tipAddBtn) firstTipLayout.setVisibility(View.GONE);
		return false;
	}

	@Override
	public void resultCallback(int taskId, String result, Object extra) {
		try {
			myPd.dismiss();
		} catch (Exception e) {
			String msg = e.getLocalizedMessage();
			MyLog.logDebug(msg);
			MyLog.saveLog2File(msg);
		}

		if (result != null ) {
			if (result.equals("http_exception")) {
				MyToast.showLongToast(this, R.string.net_error);
				// A failed server geocode falls back to the Google request with the same point
				// extra.
				if (taskId == 16) dogoogleGeoReverse(extra);
			} else {
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					// 谷歌逆地址解析
					if (taskId == 17) {
						JSONArray jarray = obj.optJSONArray("results");
						if (jarray !=null && jarray.length() > 0) {
							JSONObject jobj = jarray.optJSONObject(0);
							if (jobj != null) {
								String address = jobj.optString("formatted_address");
								System.out.println("解析地址--》 " + address);
								saveAddress(extra, address);
								return;
							}
						}
					}
					// Replies without a success field throw JSONException, which ends in the catch
					// below.
					boolean success = obj.getBoolean("success");

					if (success) {
						switch (taskId) {

						case 9:// 获取家庭成员列表
							MyToast.showDebugToast(this, getString(R.string.load_family_ok));
							JSONArray jay = obj.getJSONArray("data");
							System.out.println("返回内容--》 " + jay.toString());
							addFamilyMemberToList(jay);
							break;
						// The address is cached under a key derived from the point extra; see
						// saveAddress.
						case 16:// 逆地址解析
							JSONObject data = obj.getJSONObject("data");
							String address = data.optString("address");
							saveAddress(extra, address);
							break;
						// Marks the lookup as answered so the 60 s timeout stays quiet, then moves
						// the looked-up member's marker.
						case 13:// 根据短信查询经纬度
							updataUserLocation = true;
							JSONObject data1 = obj.getJSONObject("data");
							String lat = data1.getString("lat");
							String lng = data1.getString("lng");

							MyToast.showDebugToast(this, "根据短信查询经纬度成功:lat,"+lat+",lng,"+lng);

							// The looked-up member and its marker move to the position from its reply.
							currentLookedUser.lat = Double.parseDouble(lat);
							currentLookedUser.lng = Double.parseDouble(lng);
							currentLookedUser.dl = data1.getString("dl");
							moveMarker(currentLookedUser);
							break;
						case 18:// 跟踪
							MyToast.showDebugToast(this, "tracking调用成功");

							// Members located since the last load move to their new positions.
							JSONArray data0 = obj.getJSONArray("data");
							for (int i = 0; i < data0.length(); i++) {
								User moved = new User(data0.getJSONObject(i).getJSONObject("user"));
								User u = mUserMap.get(moved.id);
								// Entries for ids not in mUserMap, such as members added after the
								// last load, are skipped.
								if (u == null) continue;
								u.lat = moved.lat;
								u.lng = moved.lng;
								u.address = moved.address;
								u.city = moved.city;
								u.dl = moved.dl;
								u.location_time = moved.location_time;
								moveMarker(u);
							}
							break;
						}

					} else {
						// On failure, task 16 falls back to the Google request, and every other
						// task shows the server's msg text.
						String msg;
						switch (taskId) {
							case 16:
								dogoogleGeoReverse(extra);
								break;
							default:
								msg = obj.getString("msg");
								MyToast.showLongToast(this, msg);
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (taskId == 16) dogoogleGeoReverse(extra);
			MyToast.showLongToast(this, R.string.net_error);
		}
	}
	
		
	/** Puts the member's marker at its position; an open info window is shown again for it. */
	private void moveMarker(User u) {
		Marker m = mMarkersMap.get(u.id);
		// Members without a marker are ignored.
		if (m == null) return;
		m.setPosition(new LatLng(u.lat, u.lng));
		// Showing the window again makes the adapter rebuild popView with the member's new data.
		if (m.isInfoWindowShown()) m.showInfoWindow();
	}

	public void saveAddress (Object extra, String address) {
		// extra is the {lng, lat} array sent with tasks 16 and 17. The key is both E6 strings
		// without their last two digits, joined: 39912345 and 116401234 give "399123" + "1164012".
		// Nearby points that differ only in those last digits share one address entry; values
		// shorter than six characters are only logged.
		double[] point = (double[]) extra;
		double plng = point[0];
		double plat = point[1];
		GeoPoint p = LatLonUtil.fromLatLngToGeoPoint(plat,plng);
		String plate6 = p.getLatitudeE6()+"";
		String plnge6 = p.getLongitudeE6()+"";
		Toast.makeText(this, "谷歌逆地址解析", Toast.LENGTH_SHORT).show();
		// 去掉E6坐标的末两位后作为缓存key
		if (plate6.length() >= 6 && plnge6.length() >= 6) {
			String key = plate6.substring(0, plate6.length() - 2)
					+ plnge6.substring(0, plnge6.length() - 2);
			
			FamilyApp.addressCache.put(key, address);
		} else {
			MyLog.logDebug("谷歌逆地址解析:" +plat + "," + plng);
		}
		
	}
	public void dogoogleGeoReverse(Object extra) {
		// Skipped when extra is null or there is no network; the reply comes back as task 17, and
		// a failed task 17 only shows an error, so there is no further fallback.
		if (extra != null && MyUtil.isNetAvailableWithToast(this)) {
			double[] point = (double[]) extra;
			double lng = point[0];
			double lat = point[1];
			HttpAsyncTask ht = new HttpAsyncTask(this);

			JSONObject data = new JSONObject();
			try {
				data.put("lng", lng);
				data.put("lat", lat);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ht.execute(17, data, point);
		}
	}

	/**
	 * Builds the same {lng, lat} extra as doGeoReverse, so saveAddress can read the task 17 reply.
	 */
	public void dogoogleGeoReverse(double lat, double lng) {
		if (MyUtil.isNetAvailableWithToast(this)) {
			double[] point = {lng,lat};
			HttpAsyncTask ht = new HttpAsyncTask(this);

			JSONObject data = new JSONObject();
			try {
				data.put("lng", lng);
				data.put("lat", lat);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ht.execute(17, data, point);
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyToast.showDebugToast(this, "requestCode：" + requestCode + ",resultCode:" + resultCode);
		switch (resultCode) {
		case MYRESULT_DELETE_SUCCESS:
			doGetFamilyMembers();
			break;
		case MYRESULT_ADD_SUCCESS:
			doGetFamilyMembers();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The checkbox only ever writes true, so unchecking it again does not bring the notice back.
	 * The confirm button closes the dialog, closes the menu when the dialog came from the menu,
	 * and then starts the lookup. updatePosiTipDialog is assigned before show(), so the button can
	 * always dismiss it.
	 */
	public void ShowUpdatePosiTipDialog(final User u, final String from) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.find_location_not_free));
		View tipView = LayoutInflater.from(GoogleMainActivity.this).inflate(R.layout.activity_add_toast, null);
		CheckBox nextNoToastCB = (CheckBox) tipView.findViewById(R.id.nextNoShow);
		nextNoToastCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) SharedPrefer.putSetting(GoogleMainActivity.this, "update_posi_tip_next_no_show", true);
			}
		});
		Button okIKnow = (Button) tipView.findViewById(R.id.ok_i_know);
		okIKnow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePosiTipDialog.dismiss();
				if (from.equals("from_menu")) menu.toggle(); //如果是从左边菜单点击进入的，收起menu
				updateFmailyPosition(u);
			}
		});
		builder.setCancelable(true).setView(tipView);
		updatePosiTipDialog = builder.create();
		updatePosiTipDialog.show();
	}

	/**
	 * Message codes for mHandler: a position reply to send to the server, or a reply that says the
	 * command is not supported.
	 */
	private final int FIND_NEED_SMS = 0;
	private final int NOT_SUPPORT = 1;
	/**
	 * Created during field initialisation, so it runs on the activity's looper; the SMS receiver
	 * posts to it, and the timeout and camera runnables are delayed through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 查找这个号码是否支持短信通信
			String needSms;
			switch (msg.what) {
			case FIND_NEED_SMS:
				needSms = (String) msg.obj;
				doGetLatlngBySms(needSms);
				break;
			case NOT_SUPPORT:
				MyToast.showLongToast(GoogleMainActivity.this,
						getString(R.string.toast_not_find));
				myPd.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Catches the reply SMS of the member being looked up (checkPositionReceiver), as
	 * AddFmailyMemberActivity does: a position reply goes to FIND_NEED_SMS (task 13), a
	 * command-error reply to NOT_SUPPORT.
	 */
	private BroadcastReceiver mSmsComingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// readSms yields the sender and the body; a message is handled only when a lookup was
			// started and the sender contains the awaited account.
			String[] received = AddFmailyMemberActivity.readSms(intent);
			String address = received[0];
			String sms = received[1];
			if (checkPositionReceiver == null || !address.contains(checkPositionReceiver)) return;
			// A position reply must contain GPS, LBS and IMEI; abortBroadcast stops lower-priority
			// receivers from getting a matched reply.
			if (sms.contains("GPS") && sms.contains("LBS") && sms.contains("IMEI")) {
				mHandler.obtainMessage(FIND_NEED_SMS, sms).sendToTarget();
				abortBroadcast();
			} else if (sms.contains(getString(R.string.command_error))) {
				mHandler.sendEmptyMessage(NOT_SUPPORT);
				abortBroadcast();
			}
		}
	};

	/**
	 * Parses the reply SMS into LbsSms fields and sends them with the member's account as task 13;
	 * the battery loses its percent sign ("85%" becomes "85"). An exception while filling the JSON
	 * is ignored and the request still goes out with the fields set so far.
	 */
	protected void doGetLatlngBySms(String needSms) {
		LbsSms mLbsSms = new LbsSms(needSms);
		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);

			JSONObject data = new JSONObject();
			try {
				data.put("lbs", mLbsSms.getLbs());
				data.put("gps", mLbsSms.getGps());
				data.put("phone_num", currentLookedUser.account);
				data.put("battery", mLbsSms.battery.replace("%", ""));
				data.put("utype", mLbsSms.type);
				data.put("imei", mLbsSms.imei);
			} catch (Exception e) {

			}
			MyToast.showDebugToast(this, "正在根据短信查询经纬度");
			ht.execute(13, data);
		}
	}
	
	public void updateFmailyPosition(User u) {
		// The command depends on the member's device type: old devices get "APP_DW#", others
		// "APP_PS," followed by the user id, the gateway number and "#".
		currentLookedUser = u;
		oldType = u.oldType;
		MyToast.showDebugToast(this, oldType ? "旧版老人机查位置" :  "新版老人机查位置");
		String smsCode = "";
		if (oldType) {
			smsCode = "APP_DW#";
		} else {
			smsCode = "APP_PS,"+me.id+","+smsGetwayNumber+"#";
		}
		// Set before the SMS is sent so the receiver can match the reply to this member.
		checkPositionReceiver= u.account;
		int state = tm.getSimState();
		switch (state) {
		case TelephonyManager.SIM_STATE_READY:
			SmsManager sms = SmsManager.getDefault();
			Intent intent = new Intent(MYACTION_SMS_SENT);
			sms.sendTextMessage(checkPositionReceiver, null, smsCode, PendingIntent.getBroadcast(this, 0, intent, 0), null);
			myPd.setMessage(getString(R.string.find_ing_location));
			myPd.show();
			// If no location reply has set updataUserLocation within 60 s, the progress dialog is
			// closed and findNeedSMS is set.
			updataUserLocation = false;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!updataUserLocation) {
						myPd.dismiss();
						MyToast.showLongToast(GoogleMainActivity.this, oldType? getString(R.string.read_ing_error) : getString(R.string.time_over));
						findNeedSMS = true;
					}
				}
			}, 60000);
			break;
		default:
			MyToast.showLongToast(this, getString(R.string.check_sim));
			break;
		}
	}
	/**
	 * The last child of familyLayout is the add button; every child before it goes back to the
	 * pool and is removed. Members are then inserted at index 0 from last to first, so [A, B, C]
	 * ends up as A, B, C followed by the add button, each item using the button's layout params.
	 */
	private void initHorialFamilyList() {
		if (familyList != null) {
			int size = familyLayout.getChildCount();
			if (size > 1) {
				for (int i = 0; i < size-1; i++) {
					try {
						itemPool.returnObject((RelativeLayout)familyLayout.getChildAt(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				familyLayout.removeViews(0, size-1);
			}

			for (int i = familyList.size() -1; i >= 0; i--) {
				RelativeLayout view;
				try {
					
					view = itemPool.borrowObject();
					ViewHolder holder = (ViewHolder)view.getTag();
					final User user = familyList.get(i);
					// The signed-in user gets no avatar in the row.
					if (me.id.equals(user.id)) continue; 
					holder.userIv.setLoadingBitmap(R.drawable.explore_photo_placeholder);
					holder.userIv.loadImage(user.uHead);
					// --家庭成员名称
					if (!CommonUtil.isEmptyString(user.family_alias)) {
						holder.nameTv.setText(user.family_alias);
					} else {
						holder.nameTv.setText(user.userName);
					}
					
					holder.userIv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Coordinates of 0,0 count as "no location yet" and show a notice
							// instead of moving the camera.
							if (user.lat == 0 && user.lng == 0) {
								MyToast.showLongToast(GoogleMainActivity.this, getString(R.string.no_location));
							} else {
								clickedMarker = mMarkersMap.get(user.id);
								clickedMarker.showInfoWindow();
								LatLng current = new LatLng(user.lat,user.lng);
								gMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 15.0f));
							}
							
						}
					});
					familyLayout.addView(view, 0, bottomAddBtn.getLayoutParams());
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Whether an IMEI add (ImeiAddActivity) saved "finalImei" since the last look; the flag is
	 * cleared, so each main screen loads the family again once.
	 */
	static boolean takeImeiAdded(Context ctx) {
		boolean added = SharedPrefer.getSetting(ctx, "finalImei", false);
		if (added) SharedPrefer.putSetting(ctx, "finalImei", false);
		return added;
	}

	/**
	 * Fills the shared familyList from a task 9 reply, leaving out the signed-in user (myId);
	 * MainActivity loads its family through this too. userMap, when not null, gets each member by id.
	 */
	static void fillFamilyList(JSONArray jay, String myId, HashMap<String, User> userMap) throws JSONException {
		// Both are refilled, so members deleted on the server are gone from the list and the map.
		familyList.clear();
		if (userMap != null) userMap.clear();
		int len = jay.length();
		for (int i=0; i<len; i++) {
			 JSONObject userJobj = jay.getJSONObject(i).getJSONObject("user");
			 User u = new User(userJobj);
			 if (!myId.equals(u.id)) {
				 familyList.add(u);
				 if (userMap != null) userMap.put(u.id, u); 
			 }
			 // The timestamp comes from the last array entry, even when that entry is the
			 // signed-in user and was left out: with three entries it is taken at i == 2.
			 if (i == (len -1)) lastTrackingTimestamp = u.location_time;
		}
	}

	private void addFamilyMemberToList(JSONArray jay) {
		// More than one entry hides the first-use overlay and the add tip.
		if (jay.length() > 1 ) {
			firstTipLayout.setVisibility(View.GONE);
			addtipImgView.setVisibility(View.GONE);
		}
		try {
			// A parse error stops the list and marker update, but the bottom row, the menu list
			// and tracking below still run with whatever the list holds.
			fillFamilyList(jay, me.id, mUserMap);
			
			// 更新地图		
            addMarkersToMap();
		} catch (Exception e) {
			e.printStackTrace();
		}

		initHorialFamilyList();
		mFmailyListViewAdapter.notifyDataSetChanged();
		// Sets the flag and calls startTracking after each load.
		tracking = true;
		startTracking();
	}

	@Override
	public void onBackPressed() {
		// A press more than 2000 ms after the last stored one only shows the exit toast and stores
		// its time: a press at 10000 ms then one at 11500 ms (1500 ms later) closes the screen,
		// while one at 12500 ms would show the toast again.
		long now = System.currentTimeMillis();
		if (now - lastBackMills > BACK_PRESSED_INTERVAL) {
			lastBackMills = now;
			Toast.makeText(this, getString(R.string.press_exit_again), Toast.LENGTH_SHORT)
					.show();
		} else {
			finish();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		gMapView.setMyLocationEnabled(true);
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}
	
	/**
	 * 合并图片
	 * @param marker
	 * @param photo
	 */
	private synchronized Bitmap mergeMarkerAndPhoto(Resources res, Bitmap marker, Bitmap photo){
		// The result has the marker's size. The photo is scaled to the marker width minus 8 px on
		// both axes and drawn with radius-3 corners at (4, 4): a 60x70 marker takes a 52x52 photo.
		// Any Throwable is caught, so the return is null if the first bitmap cannot be created, or
		// the background alone if a later step fails.
		Bitmap merged = null;
		try {
			int markerHeight = marker.getHeight();
			int markerWidth = marker.getWidth();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int padding = 4;
			merged = Bitmap.createBitmap(markerWidth, markerHeight, Config.ARGB_8888);
			Canvas canvas = new Canvas(merged);
			canvas.drawBitmap(marker, 0, 0,paint);
			if (photo != null) {
				int width = photo.getWidth();
				int height = photo.getHeight();
				Matrix matrix = new Matrix();
				float scaleWidth = (float) (marker.getWidth()-padding*2) / width;
				float scaleHeight =(float)  (marker.getWidth()-padding*2) / height;
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap newphoto = Bitmap.createBitmap(photo, 0, 0, width, height,
		                matrix, true);
				Bitmap roundCorner = ImageUtil.toRoundCorner(newphoto, 3);
				canvas.drawBitmap(roundCorner, padding, padding,paint);
				newphoto.recycle();
				roundCorner.recycle();
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof OutOfMemoryError) {
				System.gc();
			}
		}
		return merged;
	}
	
	 /**
     * Implementation of {@link OnMapClickListener}.
     */
    @Override
    public void onMapClick(LatLng point) {
        // Tapping the map hides the last clicked marker's info window.
        if(clickedMarker != null){
            onInfoWindowClick(clickedMarker);
        }
    }
    
    /**
     * Pool of bottom-row avatar items held through soft references; initHorialFamilyList borrows
     * them and returns them before removing them from the row. makeObject inflates an item and
     * attaches a holder whose fetcher rounds corners with radius 8.
     */
    private SoftReferenceObjectPool<RelativeLayout> itemPool = new SoftReferenceObjectPool<RelativeLayout>(new BasePoolableObjectFactory<RelativeLayout>() {
        @Override
        public RelativeLayout makeObject() throws Exception {
            ViewHolder holder = new ViewHolder();
            RelativeLayout view = (RelativeLayout) LayoutInflater
					.from(GoogleMainActivity.this).inflate(R.layout.family_item,
							null);

            holder.userIv = (AsynImageView) view
					.findViewById(R.id.userIv);
			ImageFetcher fetcher = new ImageFetcher(GoogleMainActivity.this) {
				public Bitmap processBitmap(Bitmap data) {
					if(data != null && !data.isRecycled()){						
						return ImageUtil.toRoundCorner(data, 8);
					}else{
						return null;
					}
				}
			};
			fetcher.setLoadingImage(R.drawable.explore_photo_placeholder);
			fetcher.setImageCache(FamilyApp.imageCache);
			holder.userIv.setFetcher(fetcher);
        	holder.nameTv = (TextView) view
					.findViewById(R.id.nameTv);
        	view.setTag(holder);
        	return view;
        }
    });
    
}
