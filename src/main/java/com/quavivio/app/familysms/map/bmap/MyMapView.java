/*
 * Map view that, after the map is drawn, paints a translucent filled circle, a 3-pixel outline and
 * a centered marker around a point set from outside; nothing extra appears while the center is
 * null. Range and center are read only in draw, so changes show at the next redraw.
 */
package com.quavivio.app.familysms.map.bmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.map.Projection;
import com.quavivio.app.familysms.R;

public class MyMapView extends MapView {
	private Drawable marker;
	private int range;
	private Point center;
	private Paint mPaint;
	private Paint mPaint2;
	public MyMapView(Context context) {
		super(context);
		initView();
	}

	public MyMapView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initView();
	}

	public MyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView(){
		marker = getResources().getDrawable(R.drawable.plus_24);
		mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(0x88DAE6C0);
		
		mPaint2 = new Paint();
		mPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint2.setStyle(Paint.Style.STROKE);
		mPaint2.setColor(0xff7EB54A);
		mPaint2.setStrokeWidth(3);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(center != null){
			Projection prj = getProjection();
			// Range is in meters; the projection turns it into a pixel radius at the current zoom,
			// so the circle grows and shrinks with zoom.
			float k = prj.metersToEquatorPixels(range);
			canvas.drawCircle(center.x, center.y, k, mPaint);
			canvas.drawCircle(center.x, center.y, k, mPaint2);
			
			// Centers the marker on the point: a 24-pixel wide marker at x 100 gets bounds from 88
			// to 112.
			int x = center.x - marker.getIntrinsicWidth()/2;
			int y = center.y - marker.getIntrinsicHeight()/2;
			marker.setBounds(x, y, x + marker.getIntrinsicWidth(), y + marker.getIntrinsicHeight());
			marker.draw(canvas);
		}
		
	}
	
	public void setOverLayRange(int range){
		this.range = range;
	}
	
	public void setOverLayCenter(Point center){
		this.center = center;
	}

}
