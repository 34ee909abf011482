/*
 * Covers the picture screens: the album grid for picking one picture or several, the cropper, the
 * full-screen viewer, and the chosen-picture strip of AddDynamicActivity with its preview and
 * delete. Pictures are small real JPEG files in the cache directory. The device media store is
 * replaced by a provider that lists exactly those files, so the album sees only what a test
 * creates. The viewer's pictures are first uploaded through the upload SDK so it can fetch them by
 * URL, and screens hand paths back under "intent_images" or "intent_path".
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class PictureScreensTest extends AppTest {

	/**
	 * Writes a 60 by 40 JPEG so decoders get a real picture, then sets its modified time in
	 * milliseconds. The media store reports that time divided by 1000, so 1600000000000 becomes
	 * 1600000000.
	 */
	private File picture(String name, long modified) throws Exception {
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		file.setLastModified(modified);
		return file;
	}

	/** The device's media store, holding the given pictures. */
	private static void mediaStore(final String... paths) {
		// Registering under MediaStore.AUTHORITY routes media queries to this provider. It returns
		// every given path in the order given, whatever the selection or sort, so any ordering
		// seen on screen is the screen's own.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor rows = new MatrixCursor(new String[]{"bucket_display_name", "_data", "date_modified"});
				for (String path : paths) rows.addRow(new Object[]{"Camera", path, new File(path).lastModified() / 1000});
				return rows;
			}

			public String getType(Uri uri) {
				return null;
			}

			// The store is read-only here: insert, delete and update change nothing and report
			// null or 0.
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/**
	 * Builds the cell at position through the adapter and clicks its toggle, returning the toggle
	 * so the caller can see whether the click stuck.
	 */
	private static ToggleButton toggle(Activity a, int position) {
		AdapterView<?> grid = a.findViewById(R.id.myGrid);
		ToggleButton toggle = grid.getAdapter().getView(position, null, grid).findViewById(R.id.toggle_button);
		toggle.performClick();
		return toggle;
	}

	@Test
	public void albumPicksOneOrUpToTheMaximumNewestFirst() throws Exception {
		// newer has the later modified time, so a newest-first grid puts it at position 0 and
		// older at 1.
		String older = picture("older.jpg", 1000000000000L).getPath(), newer = picture("newer.jpg", 1600000000000L).getPath();
		mediaStore(older, newer);
		Activity pick = Robolectric.buildActivity(AlbumImageGridActivity.class, new Intent().putExtra("intent_isselectpic", true)).setup().get();
		// In single-pick mode the count and OK bar is hidden, and one tap finishes with the path
		// as a plain string extra.
		assertEquals(View.GONE, pick.findViewById(R.id.bottom_layout).getVisibility());
		toggle(pick, 0);
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(newer, shadowOf(pick).getResultIntent().getStringExtra("intent_images"));
		Activity rescanned = Robolectric.buildActivity(AlbumImageGridActivity.class, new Intent().putExtra("intent_isselectpic", true)).setup().get();
		// A media-scanner-finished broadcast makes the screen reload its grid; idling runs that
		// before the rescanned screen is tapped.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(context.getCacheDir())));
		shadowOf(Looper.getMainLooper()).idle();
		toggle(rescanned, 0);
		assertTrue(rescanned.isFinishing()); // the grid rebuilt after a media scan still picks

		// intentpiccount sets the maximum to one; position 1 is older.
		Activity multi = Robolectric.buildActivity(AlbumImageGridActivity.class, new Intent().putExtra("intentpiccount", 1)).setup().get();
		toggle(multi, 1);
		assertEquals("1/1", ((TextView) multi.findViewById(R.id.selectecount)).getText().toString());
		// A pick beyond the maximum is refused: the toggle stays unchecked and a toast is shown.
		assertFalse(toggle(multi, 0).isChecked());
		assertEquals("只能选择1张图片", ShadowToast.getTextOfLatestToast());
		multi.findViewById(R.id.ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(multi).getResultCode());
		// In multi-pick mode the result is a string list, here holding only older.
		assertEquals(Arrays.asList(older), shadowOf(multi).getResultIntent().getStringArrayListExtra("intent_images"));
	}

	@Test
	public void cropSavesTheFramedPictureOrGivesUp() throws Exception {
		// A path with no file shows image_not_found and ends with RESULT_CANCELED.
		Activity missing = Robolectric.buildActivity(ImageFilterCropActivity.class, new Intent().putExtra("intent_path", "/no/such.jpg")).setup().get();
		assertEquals(missing.getString(R.string.image_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(missing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());

		Intent intent = new Intent().putExtra("intent_path", picture("face.jpg", 1L).getPath());
		Activity crop = Robolectric.buildActivity(ImageFilterCropActivity.class, intent).setup().get();
		crop.findViewById(R.id.toolbar_tv_right).performClick();
		// Saving the crop completes later, hence the wait; the result is a new non-empty file
		// whose name starts with Crop_.
		waitFor(crop::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		File cropped = new File(shadowOf(crop).getResultIntent().getStringExtra("intent_path"));
		assertTrue(cropped.getName().startsWith("Crop_") && cropped.length() > 0);

		Activity discard = Robolectric.buildActivity(ImageFilterCropActivity.class, intent).setup().get();
		// Leaving through the left button asks first; confirming ends with RESULT_CANCELED.
		discard.findViewById(R.id.toolbar_iv_left).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(discard.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(discard).getResultCode());
	}

	/** A picture stored on the server through the upload SDK, and its URL. */
	private String upload(String key) throws Exception {
		// The one-element array lets the callback set the flag, since a lambda can only capture
		// effectively final locals.
		final boolean[] done = {false};
		// The callback ends the wait whether the upload succeeded or not; the picture's URL is
		// BASE_URL followed by the key.
		new UploadManager(AppConfig.uploadConfig()).put(picture(key, 1L), key, SignUtils.getSettingKey(context), (k, info, response) -> done[0] = true, null);
		waitFor(() -> done[0]);
		return AppConfig.BASE_URL + key;
	}

	@Test
	public void viewerShowsPicturesSavesOneAndClosesOnATap() throws Exception {
		saveUpdateState(1001);
		Intent intent = new Intent().putExtra("intent_images", new String[]{upload("a.jpg"), upload("b.jpg")}).putExtra("intent_is_can_download", true);
		Activity viewer = Robolectric.buildActivity(GestureImagePagerActivity.class, intent).setup().get();
		// With two pictures the page indicator is shown.
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.indicator).getVisibility());
		View download = viewer.findViewById(R.id.iv_download);
		waitFor(() -> download.getVisibility() == View.VISIBLE);

		// Storage permissions are granted before the download tap so saving does not stop to ask.
		shadowOf(viewer.getApplication()).grantPermissions(Permissions.storagePermissions);
		download.performClick();
		waitFor(() -> viewer.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
		// The saved copy is found in IMAGE_PATH by its name prefix.
		assertTrue(Arrays.stream(new File(AppConfig.IMAGE_PATH).list()).anyMatch(name -> name.startsWith("garden_")));

		View photo = viewer.findViewById(R.id.image);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a tap; idling one second lets any
		// double-tap wait run out before the close is checked.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(viewer.isFinishing());
	}

	private static Adapter grid(Activity post) {
		return ((AdapterView<?>) post.findViewById(R.id.hlv_dynamic_pics)).getAdapter();
	}

	/**
	 * Returns the resource id the cell's picture was created from, which tells the add cell
	 * (ico_photo) apart from a chosen picture.
	 */
	private static int cell(Activity post, int position) {
		AdapterView<?> list = post.findViewById(R.id.hlv_dynamic_pics);
		ImageView image = list.getAdapter().getView(position, null, list).findViewById(R.id.r_showimg);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void chosenPicturesShowWithAnAddCellAndAreReviewedAndDeleted() throws Exception {
		String a = picture("a.jpg", 1L).getPath(), b = picture("b.jpg", 1L).getPath();
		ArrayList<String> chosen = new ArrayList<>(Arrays.asList(a, b));
		Activity post = Robolectric.buildActivity(AddDynamicActivity.class).setup().get();
		// Result 101 brings two paths; the grid shows them plus an add cell, 3 in all, with the
		// add cell at position 2.
		shadowOf(post).callOnActivityResult(101, Activity.RESULT_OK, new Intent().putStringArrayListExtra("intent_images", chosen));
		assertEquals(3, grid(post).getCount());
		assertEquals(R.drawable.ico_photo, cell(post, 2));

		AdapterView<?> list = post.findViewById(R.id.hlv_dynamic_pics);
		list.performItemClick(list, 0, 0);
		// Tapping a picture opens the preview for a result; its intent is reused for the second
		// preview below.
		Intent review = shadowOf(post).getNextStartedActivityForResult().intent;
		Activity preview = Robolectric.buildActivity(PreviewImagePagerActivity.class, review).setup().get();
		// The title is position over count: first of two.
		assertEquals("1/2", ((TextView) preview.findViewById(R.id.toolbar_tv_right)).getText().toString());
		preview.findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		preview.findViewById(R.id.toolbar_iv_left).performClick();
		// Going back returns RESULT_OK with the remaining list, only b after deleting a.
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		ArrayList<String> left = shadowOf(preview).getResultIntent().getStringArrayListExtra("intent_images");
		assertEquals(Arrays.asList(b), left);

		Activity last = Robolectric.buildActivity(PreviewImagePagerActivity.class, review.putStringArrayListExtra("intent_images", left)).setup().get();
		last.findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the last picture finishes the preview on its own, with an empty list.
		assertTrue(last.isFinishing());
		assertTrue(shadowOf(last).getResultIntent().getStringArrayListExtra("intent_images").isEmpty());

		// Two pictures gave a count of 3 (2 plus the add cell); eight give 8, so at eight no add
		// cell is appended.
		ArrayList<String> eight = new ArrayList<>();
		for (int i = 0; i < 8; i++) eight.add(a);
		shadowOf(post).callOnActivityResult(101, Activity.RESULT_OK, new Intent().putStringArrayListExtra("intent_images", eight));
		assertEquals(8, grid(post).getCount());
		assertNotEquals(R.drawable.ico_photo, cell(post, 7)); // the eighth is a picture: no add cell
	}
}
