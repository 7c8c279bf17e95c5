package com.quavivio.app.familysms.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavivio.app.familysms.util.SharedPrefer;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock drawn with plain circles and lines. Points are numbered 0..8 row by row and a
 * pattern is the string of its point numbers in drawing order ("0124"). A finished pattern of at
 * least the minimum length goes to the OnCompleteListener; a shorter one is shown in the error
 * colour and cleared. The saved pattern lives in the app's preferences under "lock_pattern".
 */
public class LocusPassWordView extends View {
	private static final String PREF_PATTERN = "lock_pattern";
	/** How long a too short pattern stays on screen in the error colour. */
	private static final long ERROR_SHOW_MS = 800;

	private static final int COLOR_NORMAL = Color.rgb(0xB0, 0xB0, 0xB0);
	private static final int COLOR_SELECTED = Color.rgb(0x2B, 0x8C, 0xE0);
	private static final int COLOR_ERROR = Color.rgb(0xE0, 0x3A, 0x2B);

	private final float[] pointX = new float[9];
	private final float[] pointY = new float[9];
	private float radius;

	/**
	 * This holds the point numbers in drawing order, each at most once.
	 */
	private final List<Integer> selected = new ArrayList<Integer>();
	private float moveX, moveY;
	private boolean drawing;
	private boolean error;

	private int passwordMinLength = 4;
	private OnCompleteListener mCompleteListener;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Runnable clearErrorTask = new Runnable() {
		@Override
		public void run() {
			clearPassword();
		}
	};

	public interface OnCompleteListener {
		public void onComplete(String password);
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPasswordMinLength(int passwordMinLength) {
		this.passwordMinLength = passwordMinLength;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mCompleteListener = listener;
	}

	/** Removes the drawn pattern (and its error mark) so a new one can be drawn. */
	public void clearPassword() {
		// A pending error clear is cancelled so it cannot wipe a pattern drawn after it.
		removeCallbacks(clearErrorTask);
		selected.clear();
		drawing = false;
		error = false;
		invalidate();
	}

	/** Saves password as the pattern that verifyPassword accepts from now on. */
	public void resetPassWord(String password) {
		SharedPrefer.putSetting(getContext(), PREF_PATTERN, password);
	}

	/** True when password is the saved pattern; false when none has been saved. */
	public boolean verifyPassword(String password) {
		String saved = SharedPrefer.getSetting(getContext(), PREF_PATTERN, "");
		return saved.length() > 0 && saved.equals(password);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The grid is a centred square; each point sits in the middle of its cell.
		float side = Math.min(w - getPaddingLeft() - getPaddingRight(),
				h - getPaddingTop() - getPaddingBottom());
		// Example: 600x600 with no padding gives cell 200, point 0 at (100,100), point 4 at
		// (300,300) and radius 50.
		float cell = side / 3;
		float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - side) / 2;
		float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - side) / 2;
		for (int i = 0; i < 9; i++) {
			pointX[i] = left + cell * (i % 3) + cell / 2;
			pointY[i] = top + cell * (i / 3) + cell / 2;
		}
		radius = cell / 4;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lineColor = error ? COLOR_ERROR : COLOR_SELECTED;

		mPaint.setStyle(Paint.Style.STROKE);
		// Lines are drawn at radius/4 wide and circle outlines at radius/8.
		mPaint.setStrokeWidth(radius / 4);
		mPaint.setColor(lineColor);
		for (int i = 1; i < selected.size(); i++) {
			int a = selected.get(i - 1), b = selected.get(i);
			canvas.drawLine(pointX[a], pointY[a], pointX[b], pointY[b], mPaint);
		}
		// While the finger is down, a trailing line follows it from the last point.
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX[last], pointY[last], moveX, moveY, mPaint);
		}

		for (int i = 0; i < 9; i++) {
			boolean on = selected.contains(i);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(radius / 8);
			mPaint.setColor(on ? lineColor : COLOR_NORMAL);
			canvas.drawCircle(pointX[i], pointY[i], radius, mPaint);
			if (on) {
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(pointX[i], pointY[i], radius / 3, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		moveX = event.getX();
		moveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch drops the previous pattern and any error still shown.
			clearPassword();
			drawing = true;
			selectAt(moveX, moveY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				selectAt(moveX, moveY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (drawing) {
				drawing = false;
				finishPattern();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPassword();
			break;
		}
		invalidate();
		return true;
	}

	/** Adds the point under (x, y), and a skipped point on the straight way to it, once each. */
	private void selectAt(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - pointX[i], dy = y - pointY[i];
			// The hit area reaches radius times the square root of 2 from a point's centre. For
			// example, with radius 50 that is about 70.7 px.
			if (dx * dx + dy * dy <= radius * radius * 2 && !selected.contains(i)) {
				if (!selected.isEmpty()) {
					int last = selected.get(selected.size() - 1);
					// Points are in a 3x3 grid: a move between two points two steps apart in a row,
					// column or diagonal passes the one between them.
					if ((last + i) % 2 == 0 && Math.abs(last % 3 - i % 3) != 1
							&& Math.abs(last / 3 - i / 3) != 1) {
						// Examples: 0 to 8 passes 4, 0 to 2 passes 1, and 2 to 6 passes 4. For 0
						// to 4 the columns differ by 1, so no point is added.
						int middle = (last + i) / 2;
						if (!selected.contains(middle)) {
							selected.add(middle);
						}
					}
				}
				selected.add(i);
				// At most one point is taken per touch event.
				return;
			}
		}
	}

	private void finishPattern() {
		// A touch that hit no point ends without an error and without calling the listener.
		if (selected.isEmpty()) {
			return;
		}
		if (selected.size() < passwordMinLength) {
			error = true;
			// A short pattern stays red for ERROR_SHOW_MS and is then cleared, unless a new touch
			// clears it first.
			postDelayed(clearErrorTask, ERROR_SHOW_MS);
			return;
		}
		StringBuilder password = new StringBuilder();
		for (int i : selected) {
			password.append(i);
		}
		// An accepted pattern stays drawn. Clearing it is left to the caller.
		if (mCompleteListener != null) {
			mCompleteListener.onComplete(password.toString());
		}
	}
}
