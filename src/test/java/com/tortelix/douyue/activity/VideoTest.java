/*
 * Drives the video certification screen, the recorder and the player through Robolectric shadows,
 * against the backend that AppTest provides. take() acts for the recorder: it writes a file,
 * registers its duration, size and a frame with the media shadows, points MediaStoreFake at it and
 * returns a content uri. The screen then resolves that uri through the provider and reads the
 * metadata itself. createSurface and destroySurface act for the system's surface callbacks, which
 * the recorder and player wait on before opening the camera or starting playback. Tests that
 * change the stored upload token or the default crash handler put the old value back before they
 * end.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class VideoTest extends AppTest {

	/** The system's media store as far as the certification screen asks it: the file behind a scanned video. */
	public static class MediaStoreFake extends ContentProvider {
		/**
		 * Path that every query reports; take() sets it before delivering the recorder's result,
		 * so a query always answers with the latest take.
		 */
		String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The cursor takes whatever columns the caller asks for, and MatrixCursor.addRow
			// throws unless it gets exactly one value per column, so the query must ask for two
			// columns: the first gets the path and the second gets null.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[]{path, null});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri reports the same type, whatever the take.
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A take the recorder hands back: a file of that length, scanned into the media store. */
	private File take(VideoCertificateActivity cert, MediaStoreFake store, int ms) throws Exception {
		// Tapping the empty thumbnail must start the recorder for a result, with the certificate
		// flag set.
		cert.findViewById(R.id.iv_video_thumbnail).performClick();
		Intent recorder = shadowOf(cert).getNextStartedActivityForResult().intent;
		assertEquals(RecorderVideoActivity.class.getName(), recorder.getComponent().getClassName());
		assertTrue(recorder.getBooleanExtra("intent_video_cetificate", false));
		// The file name carries the duration, so each take gets its own file, for example 600.mp4
		// and 3000.mp4.
		File video = new File(AppConfig.VIDEO_DIR, ms + ".mp4");
		video.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(video)) {
			// The content is 4096 zero bytes and is never decoded, since the duration, size and
			// frames come from the shadows below.
			out.write(new byte[4096]);
		}
		store.path = video.getPath();
		// The player shadow reports the duration in ms, and the retriever shadow answers the
		// width, height and duration keys for the same path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
		// The frame is registered at ms * 500 microseconds, half the take: 3000 ms gives 1,500,000
		// µs, which is 1.5 s.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), ms * 500L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		// The result copies the recorder intent and adds a content uri ending in the duration; the
		// screen resolves it through MediaStoreFake to the path above.
		shadowOf(cert).receiveResult(recorder, Activity.RESULT_OK,
				new Intent(recorder).putExtra("uri", Uri.parse("content://media/external/video/media/" + ms)));
		// Waiting for the play icon lets the screen finish loading the take before the caller
		// clicks on.
		waitFor(() -> cert.findViewById(R.id.iv_play_video).getVisibility() == View.VISIBLE);
		return video;
	}

	@Test
	public void certifyByVideoAfterATooShortTakeAndADeletedOne() throws Exception {
		signIn("13800000005"); // Max, not certified
		// Stores the upload token for user 1005, which the submit step reads back from the
		// xml_setting preferences.
		saveUpdateState(1005);
		shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		MediaStoreFake store = new MediaStoreFake();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
		VideoCertificateActivity cert = Robolectric.buildActivity(VideoCertificateActivity.class).setup().get();
		View submit = cert.findViewById(R.id.tv_submit);
		// Submit stays disabled until a take is loaded.
		assertFalse(submit.isEnabled());

		// A 600 ms take loads, but submitting refuses it with the too-short toast.
		take(cert, store, 600);
		submit.performClick();
		assertEquals(cert.getString(R.string.dynamic_video_too_short), ShadowToast.getTextOfLatestToast());

		cert.findViewById(R.id.iv_video_thumbnail).performClick(); // review it, then delete it there
		Intent player = shadowOf(cert).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
		// The player opens in edit mode, the mode that offers deletion; its RESULT_OK counts as a
		// delete, so the screen removes the file and disables submit again.
		assertTrue(player.getBooleanExtra("intent_isedit", false));
		shadowOf(cert).receiveResult(player, Activity.RESULT_OK, null);
		assertFalse(new File(player.getStringExtra("intent_video_path")).exists());
		assertFalse(submit.isEnabled());

		// A 3000 ms take is long enough to submit.
		File video = take(cert, store, 3000);
		SharedPreferences settings = context.getSharedPreferences("xml_setting", 0);
		String token = settings.getString(AppConfig.UP_TOKEN_KEY, "");
		// Replaces the first colon-delimited middle part, so "a:b:c" becomes "a:forged:c": the
		// token keeps its shape, but the storage refuses it.
		settings.edit().putString(AppConfig.UP_TOKEN_KEY, token.replaceFirst(":[^:]*:", ":forged:")).commit();
		submit.performClick(); // the storage refuses the upload: its error shows and the upload dialog closes
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("bad token", ShadowToast.getTextOfLatestToast());
		// Putting the real token back lets the second submit go through.
		settings.edit().putString(AppConfig.UP_TOKEN_KEY, token).commit();
		submit.performClick();
		Dialog upload = ShadowDialog.getLatestDialog();
		// The screen finishes once the upload and the server call have both succeeded, and by then
		// the dialog must be closed.
		waitFor(cert::isFinishing);
		assertFalse(upload.isShowing());
		assertEquals("Your video has been received", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(cert).getResultCode());
		// A successful upload deletes the local take.
		assertFalse(video.exists());
		// A signed request for user 1005's info shows that VID is 1 after certification.
		Map<String, String> p = signed(1005);
		p.put("personid", "1005");
		assertEquals(1, post("DYGetUserInfo.ashx", p).getJSONObject("result").getInt("VID"));
	}

	@Test
	public void recordWithTheFrontCameraThenRetakeAndLeave() throws Exception {
		// Camera 0 faces back and camera 1 faces front; a certificate take must open the front
		// one, which is checked once the surface exists.
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// The recorder needs mounted external storage to write its take.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecorderVideoActivity rec = Robolectric.buildActivity(RecorderVideoActivity.class,
				new Intent().putExtra("intent_video_cetificate", true)).setup().get();
		// Certificate mode shows a limit of 5 through the short_video string.
		assertEquals(rec.getString(R.string.short_video, "5"), ((TextView) rec.findViewById(R.id.tv_video_max_time)).getText().toString());
		createSurface(rec.findViewById(R.id.mVideoView));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// Start swaps to the stop button, stop shows the play panel with the take, and remake
		// hides the panel and shows start again.
		rec.findViewById(R.id.recorder_start).performClick();
		assertEquals(View.VISIBLE, rec.findViewById(R.id.recorder_stop).getVisibility());
		rec.findViewById(R.id.recorder_stop).performClick();
		assertEquals(View.VISIBLE, rec.findViewById(R.id.rl_play_panel).getVisibility());
		rec.findViewById(R.id.tv_video_remake).performClick();
		assertEquals(View.GONE, rec.findViewById(R.id.rl_play_panel).getVisibility());
		assertEquals(View.VISIBLE, rec.findViewById(R.id.recorder_start).getVisibility());

		rec.findViewById(R.id.recorder_start).performClick();
		// The private mediaRecorder field is read during recording, so its state can be checked
		// after the surface goes.
		MediaRecorder recorder = ReflectionHelpers.getField(rec, "mediaRecorder");
		destroySurface(rec.findViewById(R.id.mVideoView)); // home while recording: the take ends as with stop
		// Losing the surface releases the recorder and shows the play panel, just as stop does.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(View.VISIBLE, rec.findViewById(R.id.rl_play_panel).getVisibility());
		// The surface is created again before the retake, because recording needs it.
		createSurface(rec.findViewById(R.id.mVideoView));
		rec.findViewById(R.id.tv_video_remake).performClick();

		rec.findViewById(R.id.recorder_start).performClick();
		rec.onError(null, 1, 0); // the recorder fails
		// The error listener shows this toast; closing afterwards finishes the screen with
		// RESULT_CANCELED.
		assertEquals("Recording error has occurred. Stopping the recording", ShadowToast.getTextOfLatestToast());
		rec.findViewById(R.id.iv_close).performClick();
		assertTrue(rec.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rec).getResultCode());
	}

	@Test
	public void watchToTheEndAndDeleteOnlyWhenConfirmed() throws Exception {
		// An empty file is enough, because the player shadow supplies a 3000 ms duration for its
		// path.
		File video = new File(context.getCacheDir(), "clip.mp4");
		new FileOutputStream(video).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
				new Intent().putExtra("intent_video_path", video.getPath())).setup().get();
		// Without the edit extra, the delete button is hidden.
		assertEquals(View.GONE, play.findViewById(R.id.top_tv_right).getVisibility());
		// Playback starts from the surface callback, hence the wait on the private mediaPlayer
		// field.
		createSurface(play.findViewById(R.id.mVideoView));
		waitFor(() -> ReflectionHelpers.<MediaPlayer>getField(play, "mediaPlayer").isPlaying()); // the worker has started it
		AudioManager audio = context.getSystemService(AudioManager.class);
		play.findViewById(R.id.iv_video_pause).performClick(); // the music may play while the video is paused
		// The focus request made on pause is kept so the next one can be told apart from it.
		ShadowAudioManager.AudioFocusRequest paused = shadowOf(audio).getLastAudioFocusRequest();
		play.findViewById(R.id.iv_video_play).performClick(); // and is muted again when it plays on
		// Playing on must issue a new focus request, not reuse the one from the pause.
		assertNotSame(paused, shadowOf(audio).getLastAudioFocusRequest());
		// Each round moves the main looper's clock by 500 ms, and the screen finishes once the
		// 3000 ms clip has played out, so it takes about six rounds.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return play.isFinishing();
		});

		// In edit mode, the right-hand top button deletes after a confirm dialog.
		VideoPlayActivity edit = Robolectric.buildActivity(VideoPlayActivity.class,
				new Intent().putExtra("intent_video_path", video.getPath()).putExtra("intent_isedit", true)).setup().get();
		edit.findViewById(R.id.top_tv_right).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button closes the dialog and leaves the screen open.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(edit.isFinishing());
		// Confirming with the positive button finishes the screen with RESULT_OK, which the
		// certification screen reads as a delete.
		edit.findViewById(R.id.top_tv_right).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@Test
	public void aVideoThePlayerCannotOpenSaysSoAndOffersPlayAgain() throws Exception {
		File video = new File(context.getCacheDir(), "broken.mp4");
		new FileOutputStream(video).close();
		// Every open of this path throws an IOException from the player shadow.
		ShadowMediaPlayer.addException(DataSource.toDataSource(video.getPath()), new IOException("unsupported format"));
		VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
				new Intent().putExtra("intent_video_path", video.getPath())).setup().get();
		createSurface(play.findViewById(R.id.mVideoView));
		// The failure shows as the video_play_fail toast, and the controls go back to the play
		// icon.
		waitFor(() -> play.getString(R.string.video_play_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, play.findViewById(R.id.iv_video_play).getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.iv_video_pause).getVisibility());
	}

	@Test
	public void leavingWhileARemoteVideoPreparesDoesNotCrash() throws Exception {
		// The latch holds the player's prepare until the user has left, and worker records the
		// preparing thread so it can be joined.
		CountDownLatch left = new CountDownLatch(1);
		AtomicReference<Thread> worker = new AtomicReference<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> { // a slow server: the video is ready only once the user has left
			worker.set(Thread.currentThread());
			try {
				// The 10 s bound keeps the test from blocking forever if the latch is never
				// counted down.
				left.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		// An exception on the worker thread ends only that thread, so the default handler stores
		// it for the assertion at the end.
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			// The http URL on the server's port makes the player treat the video as remote.
			VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
					new Intent().putExtra("intent_video_path", "http://localhost:" + server.port() + "/clip.mp4")).setup().get();
			createSurface(play.findViewById(R.id.mVideoView));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // play without wifi
			// Waits until prepare is blocked inside the provider, so back is pressed while it is
			// still running.
			waitFor(() -> worker.get() != null);
			play.findViewById(R.id.top_back).performClick();
			// Releasing the latch lets prepare finish after the screen has gone; the join and two
			// seconds of main-looper time let any callback it posts run.
			left.countDown();
			worker.get().join(10000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertNull(crash.get());
		} finally {
			// The handler is shared by the whole JVM, so the previous one goes back even when an
			// assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/** The system creating a surface view's surface: its holder's callbacks hear surfaceCreated. */
	private static void createSurface(View view) {
		SurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that adds or removes one during
		// surfaceCreated cannot break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/** The system taking the surface away, as when the screen goes to the background. */
	private static void destroySurface(View view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
		// Copied for the same reason as in createSurface.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
	}
}
