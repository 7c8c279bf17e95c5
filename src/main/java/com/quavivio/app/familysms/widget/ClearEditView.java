package com.quavivio.app.familysms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.quavivio.app.familysms.R;

/**
 * EditText with a clear button at its right end: the button shows while the field holds text and
 * a touch released on it empties the field.
 */
public class ClearEditView extends EditText implements TextWatcher {
	private Drawable mClearDrawable;

	public ClearEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// A right drawable given in the layout is the clear button; otherwise the delete icon.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.delete);
		}
		// A drawable without its own size (such as a plain colour) reports -1 here, so it gets a
		// square sized from the text instead.
		if (mClearDrawable.getIntrinsicWidth() > 0 && mClearDrawable.getIntrinsicHeight() > 0) {
			mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
					mClearDrawable.getIntrinsicHeight());
		} else {
			// For example, 14 px text gives (int) 16.8 = 16, a 16 px square.
			int size = (int) (getTextSize() * 1.2f);
			mClearDrawable.setBounds(0, 0, size, size);
		}
		addTextChangedListener(this);
		// A field that already holds text when inflated starts with the button shown.
		setClearIconVisible(getText().length() > 0);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null,
				drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A hidden button means the slot is null, so a release at the right end of an empty field
		// does nothing.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The touch counts when it is released over the clear button's strip at the right end.
			int right = getWidth() - getPaddingRight();
			int left = right - mClearDrawable.getBounds().width();
			// The strip includes the right padding up to the view's edge, so a release on the
			// padding also clears.
			if (event.getX() >= left && event.getX() <= getWidth()) {
				// Emptying the text runs afterTextChanged, which hides the button.
				setText("");
			}
		}
		// The event still reaches EditText, so focus and cursor handling go on as usual.
		return super.onTouchEvent(event);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Only the text after a change decides the button (afterTextChanged).
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the text after a change decides the button (afterTextChanged).
	}

	@Override
	public void afterTextChanged(Editable s) {
		setClearIconVisible(s.length() > 0);
	}
}
