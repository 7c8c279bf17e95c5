package com.quavivio.app.familysms.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.familysms.R;

/**
 * A borderless progress dialog: a spinner over a message line (layout my_progress_dialog, style
 * CustomProgressDialog), centred on the screen.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context, R.style.CustomProgressDialog);
		// The content view is set here, so setMessage can find its text view right after
		// createDialog.
		dialog.setContentView(R.layout.my_progress_dialog);
		return dialog;
	}

	/**
	 * Shows the message under the spinner; the line is hidden when the message is null.
	 */
	public MyProgressDialog setMessage(String message) {
		TextView msgTv = (TextView) findViewById(R.id.id_tv_loadingmsg);
		// Null when the layout has no such view; the message is then dropped.
		if (msgTv != null) {
			msgTv.setText(message);
			// An empty string still shows the line; only null hides it.
			msgTv.setVisibility(message == null ? View.GONE : View.VISIBLE);
		}
		return this;
	}
}
