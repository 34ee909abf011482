/*
 * Loads an image from the path in the incoming intent, lets the user crop it and returns the path
 * of the saved crop. Confirming saves the crop on a background thread. The thread then signals a
 * Handler on the main thread, which closes the progress dialog, returns imagePath as "intent_path"
 * with RESULT_OK and frees the bitmap. The toolbar back icon and the hardware back key both open a
 * confirmation dialog; confirming it closes the screen with RESULT_CANCELED. If the image cannot
 * be decoded, the screen closes at once with RESULT_CANCELED.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.BitmapUtils;
import com.tortelix.douyue.view.cropper.CropImageView;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ImageFilterCropActivity extends BaseActivity {

	private ImageView leftImage;
	private TextView rightText;
	private CropImageView cropView;

	private Bitmap bitmap;
	private String imagePath;

	private ProgressDialog progressDialog = null;
	// Built on the main thread during construction, so handleMessage runs there even though the
	// save thread posts to it; any message finishes the screen.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// progressDialog is always set by the confirm click before the save thread that sends
			// this message starts.
			progressDialog.dismiss();
			Intent intent = new Intent();
			// imagePath now holds the value saveBitmap returned, not the source path from the
			// intent.
			intent.putExtra("intent_path", imagePath);
			setResult(RESULT_OK, intent);
			finish();
			if (bitmap != null) {
				// Hidden first, so the closing screen no longer draws the recycled bitmap.
				cropView.setVisibility(View.GONE);
				bitmap.recycle();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_filter_crop);
		initViews();
		initListeners();
		loadImage();
	}

	private void initViews() {
		leftImage = (ImageView) findViewById(R.id.toolbar_iv_left);
		rightText = (TextView) findViewById(R.id.toolbar_tv_right);
		leftImage.setVisibility(View.VISIBLE);
		rightText.setVisibility(View.VISIBLE);
		toolbar_title.setText(getResources().getString(R.string.edit));
		rightText.setText(getResources().getString(R.string.confirm));
		cropView = (CropImageView) findViewById(R.id.imagefilter_crop_display);
	}

	private void initListeners() {
		leftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a synthetic back key through onKeyDown so the icon goes through the same
				// cancel dialog as the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});

		rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is passed false for its last argument and stays up until the handler
				// dismisses it once the save is done.
				progressDialog = AppUtils.showProgressDialog(mContext,
						mContext.getResources().getString(R.string.being_save), false);
				new Thread(new Runnable() {
					public void run() {
						// Each saved file gets a new name from the current time in milliseconds,
						// so a new save does not replace an earlier crop.
						imagePath = BitmapUtils.saveBitmap(cropView.getCropImage(), "Crop_" + System.currentTimeMillis() + ".jpg");
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
	}

	private void loadImage() {
		imagePath = getIntent().getStringExtra("intent_path");
		try {
			bitmap = BitmapUtils.decodeSampledBitmap( imagePath);
			// A null result and a decoding exception are handled the same way: a toast,
			// RESULT_CANCELED and finish.
			if (bitmap == null) {
				AppUtils.showToast(this,getResources().getString(R.string.image_not_found));
				setResult(RESULT_CANCELED);
				finish();
			} else {
				setupCropView();
			}
		} catch (Exception e) {
			AppUtils.showToast(this,getResources().getString(R.string.image_not_found));
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void setupCropView() {
		// Passes the same size for both dimensions, so the crop target is square.
		final int picSize = AppUtils.getIntentPicSize(mContext);
		cropView.setDrawable(new BitmapDrawable(bitmap), picSize, picSize);
	}

	@SuppressLint("HandlerLeak")
	private void showCancelDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(getResources().getString(R.string.dialog_edit_cancel));
		builder.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event counts, so holding back down does not open more dialogs; other
		// keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			showCancelDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
