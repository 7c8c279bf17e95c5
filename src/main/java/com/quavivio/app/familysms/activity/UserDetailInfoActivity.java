/*
 * Shows one family member's profile: name or alias, account, id, last-seen time, distance with
 * battery level, cached address and a rounded avatar, taken from the User passed in the launching
 * Intent. From the screen the user can rename the member, open the tracking screen, delete the
 * member or replace the avatar. A new avatar comes from the camera, then a crop, or from an album
 * pick with a crop; each route writes to one file whose path is held in filePath and mUri until
 * onActivityResult reads it back and uploads it. Network calls go through HttpAsyncTask, and
 * resultCallback tells them apart by task id: 10 is delete and 4 is avatar upload. Result code 5
 * tells the caller the member's info changed.
 */
package com.quavivio.app.familysms.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.FamilyApp;
import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.CommonUtil;
import com.quavivio.app.familysms.util.ImageFetcher;
import com.quavivio.app.familysms.util.ImageUtil;
import com.quavivio.app.familysms.util.LatLonUtil;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.TimeUtil;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.HeadImageView;
import com.quavivio.app.familysms.widget.PreferenceUtil;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own buttons and receives HttpAsyncTask results through resultCallback.
 */
public class UserDetailInfoActivity extends BaseActivity implements View.OnClickListener,
		HttpAsyncTask.ResultCallback {

	private static final String TAG = "UserDetailInfoActivity";

	private HeadImageView photoField;
	private TextView nameField;
	private TextView addressField;
	private TextView lastTimeField;
	private TextView uidField;
	private TextView phoneField;
	private TextView distanceField;
	private TextView titleField;
	private MyProgressDialog mPd;

	private Button back;
	private Button track_button;
	private Button delete_fmaily_member;

	private Button edit_button;

	private User user;

	/**
	 * Used both as onActivityResult request codes and, for the first two, as item positions in the
	 * avatar source dialog.
	 */
	private static final int ACTION_IMAGE_CAPTURE = 0;
	private static final int ACTION_CROP_PICTURE = 1;
	private static final int CROP_PICTURE_FROM_ALBUM1 = 2;
	private static final int ACTION_MODIFY_NICKNAME = 3;

	private Uri mUri;
	private String filePath;
	/**
	 * The 1:1 crop ratio and the 480x480 pixel output size sent with every crop request.
	 */
	private static final int[] ASPECT_XY = new int[] { 1, 1 };
	private static final int[] OUTPUT_XY = new int[] { 480, 480 };
	private String mCurrentPhotoPath;

	/**
	 * Set after a successful rename or avatar upload, so the back button returns result 5 instead
	 * of RESULT_CANCELED.
	 */
	private boolean isUserInfoChanged = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userdetailinfo);
		PreferenceUtil.init(this);

		initView();
		initData();
		
    	// Registers this screen in the app-wide activity list; onDestroy removes it again.
    	if(!FamilyApp.activitys.contains(this)){
    		FamilyApp.activitys.add(this);
    	}
    
	}


	private void initView() {
		mPd = MyProgressDialog.createDialog(this);
		mPd.setMessage(getString(R.string.request_ing));

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		photoField = (HeadImageView) findViewById(R.id.photo);
		photoField.setOnClickListener(this);

		nameField = (TextView) findViewById(R.id.nickname);

		uidField = (TextView) findViewById(R.id.uid);
		phoneField = (TextView) findViewById(R.id.phone);
		addressField = (TextView) findViewById(R.id.address);
		lastTimeField = (TextView) findViewById(R.id.lastTime);

		titleField = (TextView) findViewById(R.id.titleTv);
		distanceField = (TextView) findViewById(R.id.distance);

		delete_fmaily_member = (Button) findViewById(R.id.delete_fmaily_member);
		delete_fmaily_member.setOnClickListener(this);

		edit_button = (Button) findViewById(R.id.edit_button);
		edit_button.setOnClickListener(this);

		track_button = (Button) findViewById(R.id.track_button);
		track_button.setOnClickListener(this);

	}

	private void initData() {

		// The caller must put a User under "user"; every later step reads this object.
		user = (User) getIntent().getSerializableExtra("user");

		if (!CommonUtil.isEmptyString(user.family_alias)) {
			titleField.setText(user.family_alias);
			nameField.setText(user.family_alias);
		} else {
			titleField.setText(user.userName);
			nameField.setText(user.userName);
		}

		// When the viewed member is the signed-in user, the distance is hidden and the last-seen
		// text is left blank.
		if (SharedPrefer.getUser(UserDetailInfoActivity.this).id.equals(user.id)) {
			distanceField.setVisibility(View.GONE);
			lastTimeField.setText("");
		} else {
			lastTimeField.setText(TimeUtil.getRelativeTime2(user.location_time));
		}
		phoneField.setText(user.account);
		uidField.setText(user.id);
		
		
		// A zero latitude or longitude skips both the distance and the address, so those fields
		// keep their layout values.
		if (user.lat != 0 && user.lng != 0) {

			String getStr = getIntent().getStringExtra("google");
			
			
			// The "google" extra picks the Android location from
			// FamilyApp.myGoogleCurrentLocation; any other value uses the Baidu branch below.
			if (getStr != null && !getStr.equals("") && getStr.equals("google")) {
				
				if (FamilyApp.myGoogleCurrentLocation != null) {
					refreshDistance();
				}

			} else {
				


				if (FamilyApp.myCurrentLocation != null) {
					// Baidu GeoPoints take integer microdegrees, so a latitude of 39.9 becomes
					// 39900000.
					GeoPoint g1 = new GeoPoint((int) (user.lat * 1E6), (int) (user.lng * 1E6));
					GeoPoint g2 = new GeoPoint(
							(int) (FamilyApp.myCurrentLocation.getLatitude() * 1E6),
							(int) (FamilyApp.myCurrentLocation.getLongitude() * 1E6));	

					float distance = (float) LatLonUtil.getDistance(g1, g2);
					// Over 1000 m the value is shown in kilometres (2500 m passes 2.5 to the km
					// format); otherwise in metres. The battery level user.dl follows in both
					// cases.
					if (distance > 1000) {
						distanceField
						.setText(String.format(getString(R.string.my_disstacne),
								distance / 1000)
								+ " - "
								+ getString(R.string.power_device)
								+ user.dl
								+ "%");
					} else {
						distanceField
						.setText(String.format(getString(R.string.my_disstacne_m),
								distance)
								+ " - "
								+ getString(R.string.power_device)
								+ user.dl
								+ "%");

					}
				}

			}
			
			

			// Look up a cached address keyed by the truncated E6 coordinates
			GeoPoint pt = LatLonUtil.fromLatLngToGeoPoint(user.lat,user.lng);

			// The cache key drops the last two digits of each E6 value and joins the rest: an E6
			// latitude of 39912345 and longitude of 116123456 give "399123" + "1161234". Nearby
			// points within about 100 microdegrees therefore share one entry.
			String plate6 = pt.getLatitudeE6() + "";
			String plnge6 = pt.getLongitudeE6() + "";

			if (plate6.length() >= 6 && plnge6.length() >= 6) {
				String key = plate6.substring(0, plate6.length() - 2)
						+ plnge6.substring(0, plnge6.length() - 2);
				String address = FamilyApp.addressCache.get(key);
				// A cache miss falls back to the address carried in the User object.
				addressField.setText(address == null ? user.address : address);

			} else {
				addressField.setText(user.address);
			}

			
		}
		

		// Avatars are rounded with corner radius 8 before display; a null or recycled bitmap
		// yields null, so nothing processed is shown.
		ImageFetcher mHeadFetcher = new ImageFetcher(UserDetailInfoActivity.this) {
			@Override
			public Bitmap processBitmap(Bitmap bitmap) {
				if (bitmap == null || bitmap.isRecycled()) {
					return null;
				}
				return ImageUtil.toRoundCorner(bitmap, 8);
			}
		};
		mHeadFetcher.setLoadingImage(R.drawable.explore_photo_placeholder);
		mHeadFetcher.setImageCache(FamilyApp.imageCache);
		photoField.setFetcher(mHeadFetcher);
		String url = user.uHead;
		photoField.loadImage(url);

	}

	/**
	 * Uses the Android location and computes the great-circle distance in metres with
	 * Location.distanceBetween, then formats it the same way as the Baidu branch in initData.
	 * Called only when FamilyApp.myGoogleCurrentLocation is not null.
	 */
	protected void refreshDistance() {
		
		LatLng startPoint = new LatLng(FamilyApp.myGoogleCurrentLocation.getLatitude(),
				FamilyApp.myGoogleCurrentLocation.getLongitude());
		
		LatLng endPoint = new LatLng(user.lat, user.lng);
		
		ArrayList<LatLng> routeStr = new ArrayList<LatLng>();
		routeStr.add(startPoint);
		routeStr.add(endPoint);
		
		
		
		float[] results = new float[1];
		// distanceBetween writes the distance in metres into results[0]; a one-element array is
		// enough for it.
		Location.distanceBetween(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, results);

		double distance = results[0];
		if (distance > 1000) {
			distanceField
			.setText(String.format(getString(R.string.my_disstacne),
					distance / 1000)
					+ " - "
					+ getString(R.string.power_device)
					+ user.dl
					+ "%");
		} else {
			distanceField
			.setText(String.format(getString(R.string.my_disstacne_m),
					distance)
					+ " - "
					+ getString(R.string.power_device)
					+ user.dl
					+ "%");

		}
		

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Returns 5 only if a rename or upload succeeded while this screen was open.
			if (isUserInfoChanged) {
				setResult(5);
			} else {
				setResult(RESULT_CANCELED);
			}

			finish();
			break;

		case R.id.edit_button:
			Intent intent = new Intent(UserDetailInfoActivity.this, ModifyNicknameActivity.class);
			intent.putExtra("user", user);
			// The new name comes back in onActivityResult under ACTION_MODIFY_NICKNAME.
			startActivityForResult(intent, ACTION_MODIFY_NICKNAME);
			break;
		case R.id.photo:
			changeHeadImg();
			break;
		case R.id.track_button:
			Intent intenttrack = new Intent(UserDetailInfoActivity.this, UserLocationActivity.class);
			intenttrack.putExtra("user", user);
			startActivity(intenttrack);
			break;
		case R.id.delete_fmaily_member:
			doDeleteFamilyMember(user.id);
			break;
		default:
			break;
		}
	}

	/**
	 * Offers two avatar sources. Both need mounted external storage, because the image is written
	 * to pic.jpg in the app folder there.
	 */
	private void changeHeadImg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailInfoActivity.this);
		builder.setTitle(getString(R.string.select_option));
		String[] items = new String[] { getString(R.string.take_picture),
				getString(R.string.take_picture_from_local) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String status = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(status)) {
					Toast.makeText(UserDetailInfoActivity.this, getString(R.string.sd_not_find),
							Toast.LENGTH_SHORT).show();
					return;
				}

				String appPicPath = Environment.getExternalStorageDirectory().getPath()
						+ "/quavivio/family/";
				File appPic = new File(appPicPath);
				if (!appPic.exists()) {
					appPic.mkdirs();
				}

				// The same file is reused for every capture and crop, so each new image overwrites
				// the last.
				filePath = appPicPath + "pic.jpg";
				mUri = Uri.parse("file://" + filePath);

				// The item position is matched against the request-code constants: position 0
				// starts the camera, position 1 starts an album pick that crops into mUri.
				switch (which) {
				case ACTION_IMAGE_CAPTURE:
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					startActivityForResult(intent, ACTION_IMAGE_CAPTURE);
					break;
				case ACTION_CROP_PICTURE:
					cropPictureFromAlbum(CROP_PICTURE_FROM_ALBUM1, mUri);
					break;
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}

	/**
	 * Sends the delete as task 10. The progress dialog stays up until resultCallback dismisses it.
	 */
	private void doDeleteFamilyMember(String member_id) {
		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);
			JSONObject data = new JSONObject();
			try {
				// A failed put only logs the error, and the request is still sent with whatever
				// data holds.
				data.put("member_id", member_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPd.show();
			ht.execute(10, data);
		}

	}

	/**
	 * Shared handler for every HttpAsyncTask started here. A null result or the "http_exception"
	 * marker shows a network error; otherwise the body must be JSON with a "success" flag and,
	 * when that flag is false, a "msg" to show.
	 */
	@Override
	public void resultCallback(int taskId, String result, Object extra) {

		mPd.dismiss();

		if (result != null) {
			if (result.equals("http_exception")) {
				MyToast.showLongToast(UserDetailInfoActivity.this, R.string.net_error);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("success");
					if (success) {
						switch (taskId) {
						case 10:
							// Deletion closes the screen with the caller's delete-success code.
							setResult(GoogleMainActivity.MYRESULT_DELETE_SUCCESS);
							finish();
							break;

						case 4:
							MyToast.showLongToast(UserDetailInfoActivity.this,
									getString(R.string.upload_ok));
							isUserInfoChanged = true;
							setResult(5);
							break;
						default:
							break;
						}
					} else {
						String msg = obj.getString("msg");
						MyToast.showLongToast(UserDetailInfoActivity.this, msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			MyToast.showLongToast(UserDetailInfoActivity.this, R.string.net_error);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(FamilyApp.activitys.contains(this)){
			FamilyApp.activitys.remove(this);
    	}
	};

	/**
	 * Sends the image at uri to the system crop action and has the cropped JPEG written back to
	 * the same uri, so the next step reads the same file.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", ASPECT_XY[0]);
		intent.putExtra("aspectY", ASPECT_XY[1]);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Picks an image from the album with crop extras so the picker writes a 480x480 JPEG to uri.
	 * The result comes back under requestCode.
	 */
	public void cropPictureFromAlbum(int requestCode, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", ASPECT_XY[0]);
		intent.putExtra("aspectY", ASPECT_XY[1]);
		intent.putExtra("outputX", OUTPUT_XY[0]);
		intent.putExtra("outputY", OUTPUT_XY[1]);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled camera, crop or rename changes nothing.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
				case ACTION_IMAGE_CAPTURE:
					// The camera result is cropped before upload; the crop returns under
					// ACTION_CROP_PICTURE, which runs the upload branch below.
					cropImageUri(mUri, OUTPUT_XY[0], OUTPUT_XY[1], ACTION_CROP_PICTURE);
					break;
				case CROP_PICTURE_FROM_ALBUM1:
					// mUri can be null if this activity was recreated after the dialog set it, and
					// then the result is ignored.
					if (mUri != null) {
						try {
							// A null thumbnail makes createScaledBitmap throw, and the catch below
							// skips the upload.
							Bitmap mBitmap = getThumbnail(mUri, 80);
							// The preview is scaled to the avatar view's current size, and the
							// 80-pixel thumbnail is recycled once copied.
							Bitmap scaleBap = Bitmap.createScaledBitmap(mBitmap, photoField.getWidth(), photoField.getHeight(), true);
							mBitmap.recycle();

							photoField.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBap));
							mCurrentPhotoPath = new File(filePath).getAbsolutePath();

							doHeadImgUpload(mCurrentPhotoPath);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case ACTION_CROP_PICTURE:
					if (mUri != null) {
						try {
							Bitmap mBitmap = getThumbnail(mUri, 80);
							Bitmap scaleBap = Bitmap.createScaledBitmap(mBitmap, photoField.getWidth(), photoField.getHeight(), true);
							mBitmap.recycle();

							photoField.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBap));
							mCurrentPhotoPath = new File(filePath).getAbsolutePath();

							doHeadImgUpload(mCurrentPhotoPath);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case ACTION_MODIFY_NICKNAME:
				{
					// ModifyNicknameActivity returns the new name under "new_nick_name", and both
					// the title and name fields take it.
					String newNickName = data.getStringExtra("new_nick_name");
					titleField.setText(newNickName);
					nameField.setText(newNickName);
					isUserInfoChanged = true;
					setResult(5);
					break;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Sends the member id and local file path as task 4. resultCallback then shows a success toast
	 * and sets result 5.
	 */
	private void doHeadImgUpload(String photoPath) {
		if (MyUtil.isNetAvailableWithToast(this)) {
			HttpAsyncTask ht = new HttpAsyncTask(this);
			JSONObject data = new JSONObject();
			try {
				data.put("member_id", user.id);
				data.put("filepath", photoPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPd.show();
			mPd.setMessage(getString(R.string.upload_ing));
			ht.execute(4, data);
		}

	}

	/**
	 * Decodes in two passes: first only the bounds, then the pixels with a power-of-two sample
	 * size, so the full-size image is never loaded. Returns null when the bounds cannot be read.
	 */
	private Bitmap getThumbnail(Uri uri, int thumbnail_size) throws FileNotFoundException,
			IOException {
		Bitmap bitmap = null;
		InputStream input = getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;// optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
			return null;
		}

		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
				: onlyBoundsOptions.outWidth;

		// originalSize / thumbnail_size is integer division: a 480-pixel side with size 80 gives
		// 6, and 500 gives 6 too.
		double ratio = (originalSize > thumbnail_size) ? (originalSize / thumbnail_size) : 1.0;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// The ratio is rounded down to a power of two; ratio 6 gives inSampleSize 4, so a
		// 480-pixel side decodes at 120.
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true;// optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		// The first stream is consumed by the bounds pass, so a new stream is opened for the real
		// decode.
		input = getContentResolver().openInputStream(uri);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();
		return bitmap;
	}

	/**
	 * Returns the largest power of two not above floor(ratio): 6.0 gives 4 and 1.0 gives 1. A
	 * ratio below 1 floors to 0, whose highest bit is 0, so it returns 1.
	 */
	private int getPowerOfTwoForSampleRatio(double ratio) {
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}
}
