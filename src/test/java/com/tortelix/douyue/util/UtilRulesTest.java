/*
 * Covers small rules in the util and adapter classes: emoji filtering, BaseListAdapter's list
 * handling, the signing-certificate check, the bitmap, file-name, thumbnail and file-size helpers,
 * and VoiceClipPlayer playing one clip at a time. Each test builds its own objects on the
 * Robolectric application context.
 */
package com.tortelix.douyue.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.application.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The rules screens rest on in the util and adapter base classes. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void typedTextLosesKeyboardEmojiWhileShownTextStaysAsItCame() {
		// With only a context, the keyboard emoji (the surrogate pair for U+1F600) is dropped,
		// while the [ee_1] key, the space and the newline stay.
		assertEquals("你好[ee_1] 晚安\n", TextFilterUtil.filterText(context, "你好[ee_1]\uD83D\uDE00 晚安\n"));
		assertEquals("", TextFilterUtil.filterText(context, null));
		TextView view = new TextView(context);
		// With a view, the text comes back exactly as given, emoji included.
		assertEquals("Ann\uD83D\uDE00", TextFilterUtil.filterText(context, view, "Ann\uD83D\uDE00"));
		assertEquals("", TextFilterUtil.filterText(context, view, null));
	}

	@Test
	public void listAdapterReplacesAppendsAndRemovesInTheListItWasGiven() {
		BaseListAdapter<String> adapter = new BaseListAdapter<String>(context, null) {
			@Override
			public View getItemView(int position, View convertView, ViewGroup parent) {
				// A bare view is enough, since only the list handling is tested.
				return new View(context);
			}
		};
		final int[] changes = {0};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// A null list counts as empty.
		assertEquals(0, adapter.getCount());
		List<String> rows = new ArrayList<String>(Arrays.asList("a", "b"));
		adapter.setList(rows);
		adapter.addList(Arrays.asList("c"));
		adapter.remove("a");
		// The adapter works in the list it was given, so appending and removing change rows
		// itself.
		assertSame(rows, adapter.getList());
		assertEquals(Arrays.asList("b", "c"), rows);
		assertEquals("c", adapter.getItem(1));
		adapter.setList(null);
		assertEquals(0, adapter.getCount());
		// setList, addList, remove and setList(null) each notified the observer once, which makes
		// 4.
		assertEquals(4, changes[0]);
	}

	@Test
	public void signatureCheckRefusesAnUnknownCertificate() {
		// The package gets a four-byte certificate that none of the fingerprints tried here
		// matches.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
		assertFalse(SignatureVerifier.verifySignature(context, context.getPackageName()));
		String setting = AppConfig.SIGNING_CERT_SHA256;
		try {
			// The same certificate is refused under another configured fingerprint too; the
			// finally puts the static setting back.
			AppConfig.SIGNING_CERT_SHA256 = "9F:86:D0:81:88:4C:7D:65:9A:2F:EA:A0:C5:5A:D0:15:A3:BF:4F:1B:2B:0B:82:2C:D1:5D:6C:15:B0:F0:0A:08";
			assertFalse(SignatureVerifier.verifySignature(context, context.getPackageName()));
		} finally {
			AppConfig.SIGNING_CERT_SHA256 = setting;
		}
	}

	@Test
	public void savedPicturesAndCacheSizes() throws Exception {
		// An empty path and a missing file both give null.
		assertNull(BitmapUtils.decodeSampledBitmap(""));
		assertNull(BitmapUtils.decodeSampledBitmap(new File(context.getCacheDir(), "none.jpg").getPath()));
		// The space, the ? and the = become underscores, so "a b.jpg?x=1" gives "a_b.jpg_x_1".
		assertEquals("a_b.jpg_x_1", FileNameUtils.toSafeName("a b.jpg?x=1"));

		File dir = new File(context.getCacheDir(), "sizes");
		dir.mkdirs();
		File image = new File(dir, "pic.jpg");
		FileOutputStream out = new FileOutputStream(image);
		out.write(new byte[1536]);
		out.close();
		// With no th-prefixed sibling, the image's own path comes back.
		assertEquals(image.getPath(), ThumbUtils.getThumbPath(image.getPath()));
		File copy = new File(dir, "saved/thpic.jpg");
		assertTrue(FileUtils.copyFile(image.getPath(), copy.getPath()));
		// When thpic.jpg exists in the same folder, its path comes back, even though pic.jpg
		// itself does not exist there.
		assertEquals(copy.getPath(), ThumbUtils.getThumbPath(new File(copy.getParent(), "pic.jpg").getPath()));

		assertEquals(0, FileUtils.getFileSize(null));
		// The size is summed over the whole tree: 1536 bytes for the image plus 1536 for the copy
		// make 3072.
		assertEquals(3072, FileUtils.getFileSize(dir));
		Locale locale = Locale.getDefault();
		// Locale.US fixes the decimal separator in the formatted size.
		Locale.setDefault(Locale.US);
		assertEquals("512B", FileUtils.formatFileSize(512));
		// 3072 bytes are 3072 / 1024 = 3 KB, printed with two decimals.
		assertEquals("3.00KB", FileUtils.formatFileSize(FileUtils.getFileSize(dir)));
		Locale.setDefault(locale);
	}

	@Test
	public void tappingASecondVoiceClipStopsTheFirstAndPlaysIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VoiceClipPlayer[] clips = new VoiceClipPlayer[2];
		for (int i = 0; i < 2; i++) {
			File clip = new File(context.getCacheDir(), i + ".amr");
			new FileOutputStream(clip).close();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
			clips[i] = new VoiceClipPlayer(clip.getPath(), new ImageView(activity), activity);
		}
		// Each clip has its own player; clicking the second clip ends the first one's player
		// (state END) and starts its own.
		clips[0].onClick(null);
		ShadowMediaPlayer first = shadowOf(clips[0].mediaPlayer);
		clips[1].onClick(null);
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clips[1].mediaPlayer).getState());
		// Clicking the playing clip again stops it and clears the static isPlaying flag.
		clips[1].onClick(null);
		assertFalse(VoiceClipPlayer.isPlaying);
	}
}
