// Stand-in for Umeng's UmengUpdateAgent: shows the update dialog for a version check's answer. Its
// "update" button hands the download address on to whatever app opens it (the browser).
package com.umeng.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class UmengUpdateAgent {

	/** Shows the version, its update text and update / later buttons; does nothing without an update. */
	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		if (response == null || !response.hasUpdate) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("New version " + (response.version == null ? "" : response.version))
				.setMessage(response.updateLog == null ? "" : response.updateLog)
				.setNegativeButton("Later", null);
		if (!TextUtils.isEmpty(response.path)) {
			builder.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.path));
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no app on the device opens the address; the dialog just closes
					}
				}
			});
		}
		builder.show();
	}
}
