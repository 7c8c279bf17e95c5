package com.quavivio.app.familysms.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.view.MyToast;

import java.io.IOException;

/**
 * Code scanner: shows the camera preview and decodes its frames with zxing, one frame at a time;
 * the first code read is returned as the "result" extra with RESULT_OK.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * The surface may be created before or after the camera is opened in onResume. The preview
	 * starts from whichever of the two comes second.
	 */
	private boolean hasSurface;
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		TextView title = (TextView) findViewById(R.id.zxing_capture_title);
		title.setText(getString(R.string.scan));
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
		// Needed before Android 3.0 for a camera preview surface.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			// No camera, or another app holds it: nothing to scan with.
			MyToast.showLongToast(this, getString(R.string.occur_error));
			finish();
			return;
		}
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before release so that no frame arrives for a released camera.
		// The camera is freed on every pause so other apps can open it.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// Only one frame is delivered. onPreviewFrame asks for the next one, so at most one
			// decode runs at a time.
			mCamera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			MyLog.logDebug("CaptureActivity preview: " + e);
			MyToast.showLongToast(this, getString(R.string.occur_error));
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A second surfaceCreated while the surface is already marked present is ignored.
		if (!hasSurface) {
			hasSurface = true;
			if (mCamera != null) {
				startPreview();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview keeps the camera's own size; the surface scales it.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Reads the frame's luminance (the Y plane that starts every preview frame) and decodes it; on
	 * a miss the next frame is asked for.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		String text = null;
		if (data != null && camera != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// A frame shorter than width*height cannot hold the Y plane and is skipped. For
			// example, 640x480 needs at least 307200 bytes.
			if (size != null && data.length >= size.width * size.height) {
				text = decode(data, size.width, size.height);
			}
		}
		if (text != null) {
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} else if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	/** The text of the code in a YUV frame, or null when none is found. */
	private String decode(byte[] data, int width, int height) {
		// The crop covers the whole frame, and the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is reset after every attempt, hit or miss, so state from one frame is not
			// carried into the next.
			mReader.reset();
		}
	}

	/**
	 * Darkens the preview around a centred square where the code is to be held, with a frame and a
	 * laser line across it.
	 */
	public static class ViewfinderView extends View {
		private final Paint mPaint = new Paint();
		private final Rect mFrame = new Rect();

		public ViewfinderView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			// Example: a 1080x1920 view gives side 675, and the frame spans x 202..877 and y
			// 622..1297.
			int side = Math.min(width, height) * 5 / 8;
			mFrame.set((width - side) / 2, (height - side) / 2, (width + side) / 2,
					(height + side) / 2);

			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(getResources().getColor(R.color.viewfinder_mask));
			// Four bands (above, left, right, below) cover everything except the frame, which
			// stays uncovered.
			canvas.drawRect(0, 0, width, mFrame.top, mPaint);
			canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
			canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
			canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4);
			mPaint.setColor(getResources().getColor(R.color.viewfinder_frame));
			canvas.drawRect(mFrame, mPaint);

			mPaint.setStrokeWidth(2);
			mPaint.setColor(getResources().getColor(R.color.viewfinder_laser));
			int middle = mFrame.centerY();
			// The laser is inset 4 px at each end so it stays inside the frame's 4 px stroke.
			canvas.drawLine(mFrame.left + 4, middle, mFrame.right - 4, middle, mPaint);
		}
	}
}
