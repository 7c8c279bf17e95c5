package com.quavivio.app.familysms.map.bmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Shows place search results as tappable markers, building each one from a pooled PoiInfo and
 * PoiOverlayItem so repeated searches reuse objects. Both setPois variants add items to the list
 * and the overlay, recycle hands them back to the pools, and one popup, attached hidden to the map
 * at construction, is moved to a tapped item and filled with its details. The list backs
 * createItem and size.
 */
public class POIOverlay extends ItemizedOverlay<PoiOverlayItem> {

	private static final String TAG = POIOverlay.class.getSimpleName();
	private List<PoiOverlayItem> mGeoList = new ArrayList<PoiOverlayItem>();
	private Drawable mHMarker, mPMarker;
	private MapView mMapView;

	/**
	 * Caps how many results the single-type setPois shows; it is public and static, so changing it
	 * affects every instance.
	 */
	public static int TYPE_SIZE = 20;
	/**
	 * Soft-reference pools: borrowObject hands out an idle object or builds a new one through
	 * makeObject, and idle ones may be reclaimed by the garbage collector under memory pressure.
	 */
	private SoftReferenceObjectPool<PoiInfo> poiPool = new SoftReferenceObjectPool<PoiInfo>(new BasePoolableObjectFactory<PoiInfo>() {
		public PoiInfo makeObject() throws Exception {
			return new PoiInfo();
		}
	});
	private SoftReferenceObjectPool<PoiOverlayItem> overLayPool = new SoftReferenceObjectPool<PoiOverlayItem>(new BasePoolableObjectFactory<PoiOverlayItem>() {
		public PoiOverlayItem makeObject() throws Exception {
			return new PoiOverlayItem(null, new GeoPoint(0, 0), "", "");
		}
	});

	private View popupView;
	private TextView addressView, nameView, phoneView;

	public POIOverlay(Drawable arg0, Context ctx, MapView mv) {
		super(arg0, mv);
		mMapView = mv;
		mHMarker = ctx.getResources().getDrawable(R.drawable.ic_hospital);
		mPMarker = ctx.getResources().getDrawable(R.drawable.ic_police);
		popupView = LayoutInflater.from(ctx).inflate(R.layout.popview_poi,
				null);
		popupView.setVisibility(View.GONE);
		addressView = (TextView) popupView
				.findViewById(R.id.addressTv);
		nameView = (TextView) popupView.findViewById(R.id.nameTv);
		phoneView = (TextView) popupView.findViewById(R.id.phoneTv);
		mMapView.addView(popupView,
				new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, null,
						MapView.LayoutParams.BOTTOM_CENTER));
	}

	public void showPopup(boolean on){
		if(on)
			popupView.setVisibility(View.VISIBLE);
		else
			popupView.setVisibility(View.GONE);
	}
	
	public void clear() {
		
		recycle();
	}

	@Override
	protected PoiOverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	/**
	 * Returns each item's PoiInfo and the item itself to their pools, logging and continuing past
	 * any failure, then empties the list and redraws the map.
	 */
	private void recycle(){
		for( int i=0; i<mGeoList.size(); i++){
			try {
				PoiOverlayItem p = mGeoList.get(i);
				poiPool.returnObject(p.getPoi());
				overLayPool.returnObject(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mGeoList.clear();
		mMapView.refresh();
	}
	
	/*
	 * default size:20
	 * @param pois 完整的地点
	 * @poaType  地点类型 0表示医院，1表示公安
	 */
	public void setPois(MKPoiResult pois, int poaType) {

		if (pois == null)
			return;
		popupView.setVisibility(View.GONE);
		// Shows at most TYPE_SIZE results: with the default of 20, a result of 35 places shows the
		// first 20 and one of 7 shows all 7.
		int getSize = TYPE_SIZE;
		ArrayList<MKPoiInfo> datas = pois.getAllPoi();
		if (datas != null && datas.size() > 0) {
			if (getSize > datas.size())
				getSize = datas.size();
			for (int i = 0; i < getSize; i++) {
				try {
					PoiInfo info = poiPool.borrowObject();
					info.init(datas.get(i));
					
					PoiOverlayItem p = overLayPool.borrowObject();
					// Type 0 gets the hospital marker and 1 the police marker; any other type
					// leaves whatever marker the borrowed item already had.
					if(poaType == 0){ //医院
						p.setMarker(mHMarker);
					}else if(poaType == 1){ //公安
						p.setMarker(mPMarker);
					}
					p.setPoi(info);
					p.locate(datas.get(i).pt);
					// Added to both the list and the overlay; this method does not empty either
					// first.
					mGeoList.add(p);
					addItem(p);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		Log.d(TAG, "poiPool NumActive:" + poiPool.getNumActive());
		Log.d(TAG, "poiPool NumIdle:" + poiPool.getNumIdle());

		Log.d(TAG, "overLayPool NumActive:" + overLayPool.getNumActive());
		Log.d(TAG, "overLayPool NumIdle:" + overLayPool.getNumIdle());
		mMapView.refresh();
	}
	
	/*
	 * @param pois 完整的地点
	 * @param keyIdx 地点类型
	 */
	public void setPois(MKPoiResult pois,int []keyIdx) {

		if (pois == null)
			return;
		// Empties the list and the overlay before recycling, then keeps only results whose type
		// matches keyIdx[0] or keyIdx[1], so keyIdx needs at least two entries.
		mGeoList.clear();
		removeAll();
		popupView.setVisibility(View.GONE);
		
		recycle();
		
		ArrayList<MKPoiInfo> datas=pois.getAllPoi();
		for (int i = 0; datas != null && i < datas.size(); i++) {
			try {
				PoiInfo poiInfo=poiPool.borrowObject();
				poiInfo.init(datas.get(i));
				
				// init does not copy the type, so each result takes its own from the search result;
				// one of neither key type is skipped.
				poiInfo.ePoiType=datas.get(i).ePoiType;
				
				PoiOverlayItem p = overLayPool.borrowObject();
				if(poiInfo.ePoiType==keyIdx[0]){ //医院
					p.setMarker(mHMarker);
				}else if(poiInfo.ePoiType==keyIdx[1]){ //公安
					p.setMarker(mPMarker);
				}else
					continue;
				
				p.setPoi(poiInfo);
				p.locate(datas.get(i).pt);
				mGeoList.add(p);
				addItem(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "poiPool NumActive:" + poiPool.getNumActive());
		Log.d(TAG, "poiPool NumIdle:" + poiPool.getNumIdle());

		Log.d(TAG, "overLayPool NumActive:" + overLayPool.getNumActive());
		Log.d(TAG, "overLayPool NumIdle:" + overLayPool.getNumIdle());
		mMapView.refresh();
	}

	@Override
	public int size() {
		return mGeoList.size();
	}

	@Override
	protected boolean onTap(int arg0) {
		Log.d(TAG, "onTap(int i)");
		try {
			// Anchors the popup's bottom centre on the tapped item's point, so it sits above the
			// marker.
			mMapView.updateViewLayout(popupView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, mGeoList.get(arg0).getPoint(),
					MapView.LayoutParams.BOTTOM_CENTER));
			popupView.setVisibility(View.VISIBLE);
			PoiInfo itemInfo = mGeoList.get(arg0).getPoi();
			nameView.setText(itemInfo.name);
			addressView.setText(itemInfo.address);
			
			if(CommonUtil.isEmptyString(itemInfo.phoneNum)){
				phoneView.setVisibility(View.GONE);
			}else{
				phoneView.setVisibility(View.VISIBLE);
				phoneView.setText(itemInfo.phoneNum);
			}
		} catch (Exception e) {
			// Any failure, such as an index past the list, returns false so the tap is not treated
			// as handled.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean onTap(GeoPoint arg0, MapView arg1) {
		Log.d(TAG, "onTap(GeoPoint arg0, MapView arg1)");
		// Hides the popup on every map tap before passing the tap to the base overlay.
		popupView.setVisibility(View.GONE);
		return super.onTap(arg0, arg1);
	}

	/**
	 * Only drops the list; the items are not returned to the pools.
	 */
	public void destroy(){
		if(mGeoList != null){
			mGeoList.clear();
		}
	}
	
}
