/*
 * Shared base for screens: it reports lifecycle and errors to the analytics agent, plays slide
 * animations on every activity start and on return, and offers a photo picker. btnClickTakePicture
 * shows a bottom popup that either launches the camera into a fresh file named by imgPath or opens
 * a gallery chooser. onActivityResult then hands that image path to StarUploadActivity. For
 * gallery picks, getBitpMap first decodes the image reduced by computeSampleSize, and the result
 * is written as a JPEG to the new path.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galrebex.common.Common;
import com.galrebex.dialog.DialogCommon;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;

public class BaseActivity extends Activity {
	/**
	 * Working bitmap for a gallery pick; it is recycled and cleared once written.
	 */
	private Bitmap bitmap;
	private Bitmap sourceBitmap;
	/**
	 * Request codes that onActivityResult matches on; code 5 comes from the confirmation dialog
	 * and opens history settings.
	 */
	private static final int SNAP_REQUEST = 10001;
	private int GALLERY_REQUEST = 1;
	/**
	 * File path of the photo being captured or copied; it is public so subclasses can save and
	 * restore it across recreation.
	 */
	public String imgPath = null;

	PopupWindow popupWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 返回上一个Activity
	 */
	public void btnClickReturnBeforeActivity(View view) {
		finish();
		overridePendingTransition(R.anim.avtivity_jumpin_back_anim,
				R.anim.avtivity_jumpout_back_anim);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every start, including those from subclasses and from onActivityResult, plays the
		// forward animation.
		overridePendingTransition(R.anim.avtivity_jumpin_anim,
				R.anim.avtivity_jumpout_anim);

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.avtivity_jumpin_anim,
				R.anim.avtivity_jumpout_anim);
	}

	/**
	 * 拍照功能
	 */
	public void btnClickTakePicture(View view) {
		View lay = LayoutInflater.from(this)
				.inflate(R.layout.capture_pop, null);
		// Full-width popup anchored to the bottom; it is focusable and outside-touchable with a
		// background set, so a tap outside dismisses it.
		popupWindow = new PopupWindow(lay, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(lay);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.show_camera_popwindow_bg));
		popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

		Button camera = (Button) lay.findViewById(R.id.camera);
		Button garrely = (Button) lay.findViewById(R.id.garrely);
		Button cancle = (Button) lay.findViewById(R.id.cancle_back);

		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// A new target path is taken before each capture; the camera result only reports
				// success, and the image itself is read from this path.
				imgPath = Common.getImagePath(BaseActivity.this);
				Common.takePicture(BaseActivity.this, SNAP_REQUEST, imgPath);
			}
		});

		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

			}
		});

		garrely.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent();
				// Accepts any image type through the system content chooser; the result arrives as
				// a content URI in data.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, GALLERY_REQUEST);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (SNAP_REQUEST == requestCode && resultCode == RESULT_OK) {
			// Without a stored path there is nothing to pass on, so no upload screen opens.
			if (imgPath != null) {
				Intent intent = new Intent();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imgPath);
				intent.setClass(BaseActivity.this, StarUploadActivity.class);
				startActivity(intent);
			}
		} else if (resultCode == RESULT_OK && requestCode == GALLERY_REQUEST) {

			if (data != null) {
				// The gallery image is copied to a new app path, so StarUploadActivity receives a
				// file path in both branches rather than a content URI.
				imgPath = Common.getImagePath(BaseActivity.this);
				Uri uri = data.getData();
				bitmap = getBitpMap(uri);
				File file = new File(imgPath);
				Uri saveuri = Uri.fromFile(file);

				if (saveuri != null && bitmap != null) {
					OutputStream out = null;
					try {
						// Copies the decoded bitmap at full size, with no transform, before
						// compressing it.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), null,
								true);
						out = getContentResolver().openOutputStream(saveuri);
						// Writes the image as JPEG at quality 85 into the file named by imgPath.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
						out.close();
						if (imgPath != null) {
							Intent intent = new Intent();
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imgPath);
							intent.setClass(
									BaseActivity.this,
									com.galrebex.ctface.StarUploadActivity.class);

							startActivity(intent);
						}
						if (bitmap != null) {
							// Frees the pixel memory; the next screen reads the JPEG on disk.
							bitmap.recycle();
							bitmap = null;
						}
					} catch (IOException e) {
						// A failed write shows an error toast and opens no upload screen.
						Toast.makeText(this, R.string.dialog_error_label, Toast.LENGTH_SHORT).show();
						if (out != null) {
							try {
								out.close();
							} catch (IOException e1) {
							}
						}
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
							}
							out = null;
						}
					}
				}
			}

		} else if (5 == requestCode && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			// The left-button reply from the confirmation dialog started with request 5 opens
			// history settings.
			Intent intent = new Intent();
			intent.setClass(this, HistorySetting.class);
			startActivityForResult(intent, DialogCommon.HISTORYSETTING);
		}
	}

	/**
	 * 该方法返回相册中位图对象
	 */

	public Bitmap getBitpMap(Uri uri) {
		ParcelFileDescriptor pfd;
		try {
			// Returns null if the URI cannot be opened; the caller checks for null before writing.
			pfd = getContentResolver().openFileDescriptor(uri, "r");
		} catch (IOException e) {
			return null;
		}
		FileDescriptor fd = pfd.getFileDescriptor();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// The first decode only fills outWidth and outHeight and allocates no pixels, so the
		// sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFileDescriptor(fd, null, options);

		options.inSampleSize = computeSampleSize(options,
				(int) getResources().getDimension(R.dimen.face_image_doublewidth),
				(int) getResources().getDimension(R.dimen.face_image_doubleheight));

		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// The second decode on the same descriptor returns the reduced bitmap, which is kept in
		// sourceBitmap as well as returned.
		sourceBitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
		try {
			pfd.close();
		} catch (IOException e) {
		}

		return sourceBitmap;
	}

	/**
	 * Picks an integer downscale factor from the bounds in options: it takes the larger of the two
	 * ratios, then lowers it by one for each axis that would otherwise fall below its target.
	 * Example: 1000x500 against 300x300 gives ratios 3 and 1, so the candidate is 3; the width
	 * 1000/3 = 333 stays above 300, but the height 500/3 = 166 falls below, so the result is 2.
	 */
	static int computeSampleSize(BitmapFactory.Options options,
			int targetWindth, int targetHieght) {
		final int width = options.outWidth;
		final int height = options.outHeight;

		int candidate;
		final int xratio = width / targetWindth;
		final int yratio = height / targetHieght;
		candidate = Math.max(xratio, yratio);
		int sampleSize;
		// When the image is smaller than the target in both directions, it is decoded at full
		// size.
		if (candidate == 0) {
			sampleSize = 1;
		} else {
			if (candidate > 1 && width > targetWindth
					&& width / candidate < targetWindth) {
				candidate--;
			}

			if (candidate > 1 && height > targetHieght
					&& height / candidate < targetHieght) {
				candidate--;
			}
			sampleSize = candidate;
		}
		return sampleSize;
	}

}
