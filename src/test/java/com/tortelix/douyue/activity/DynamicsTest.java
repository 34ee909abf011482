/*
 * Exercises posting and the post lists end to end, checking both the screens and the server each
 * time. The first test composes a post with emoticons and an album picture, posts it, and then
 * shows that a second post on the same day opens the VIP dialog and stores nothing. The second
 * test covers likes, picture viewing and deletion on the user's own list, and shows that someone
 * else's list offers no compose button and no delete menu. Tests sign in through AppTest, drive
 * views by clicking, and use waitFor to wait out network replies. topicsOf reads the server's copy
 * of a list, and row returns a list row only once it is bound to a post.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.bean.TopicListInfo;
import com.tortelix.douyue.view.HorizontalListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class DynamicsTest extends AppTest {

	/**
	 * Builds a signed request as user me for person's first page only (pagenum 0) and returns its
	 * "result" array. The tests read index 0 as the newest post: after "Hi" and then "Hello" are
	 * posted, deleting list row 1 leaves "Hi" at index 0.
	 */
	private JSONArray topicsOf(int me, int person) throws Exception {
		Map<String, String> p = signed(me);
		p.put("personid", "" + person);
		p.put("pagenum", "0");
		return post("DYGetTopicListPerson.ashx", p).getJSONArray("result");
	}

	/** The row of the i-th post (from 1, under the list's header), once it is shown. */
	private static View row(ListView list, int i) {
		// getChildAt counts visible children, and the header is child 0, so i = 1 is the first
		// post while the list is at the top. A missing child, or a child without a like counter
		// (such as a footer), gives null, so waitFor(row != null) waits until posts are actually
		// bound.
		View row = list.getChildAt(i);
		return row == null || row.findViewById(R.id.tv_likecount) == null ? null : row;
	}

	@Test
	public void postTextAndAnAlbumPictureThenTheDailyLimitOpensTheVipDialog() throws Exception {
		signIn("13800000002"); // Mia: neither VIP nor certified
		saveUpdateState(1002);
		// Storage permissions are granted up front, so the album pick below runs with them already
		// held.
		shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A real 64x48 PNG is written to the cache, so the picked path points to a file that can
		// be decoded and uploaded.
		File photo = new File(context.getCacheDir(), "sea.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AddDynamicActivity add = Robolectric.buildActivity(AddDynamicActivity.class).setup().get();
		EditText text = add.findViewById(R.id.et_dynamic_content);
		text.setText("At the sea!");
		// The cursor goes to the end, so the emoticon below is inserted after the "!".
		text.setSelection(text.length());
		text.performClick();
		add.findViewById(R.id.reply_emotion).performClick();
		assertEquals(View.VISIBLE, add.findViewById(R.id.ll_reply).getVisibility());
		// Idling the main looper lets the emoticon panel build its grid; before that, getChildAt
		// on the grid would find no cells.
		shadowOf(Looper.getMainLooper()).idle();
		GridView faces = (GridView) ((ViewGroup) add.findViewById(R.id.view_epv)).getChildAt(0);
		// Cell 1 inserts its token at the cursor, which gives "At the sea![ee_1]".
		faces.getChildAt(1).performClick();
		assertEquals("At the sea![ee_1]", text.getText().toString());
		faces.getChildAt(faces.getChildCount() - 1).performClick(); // the delete key takes the emoticon whole
		faces.getChildAt(faces.getChildCount() - 1).performClick(); // then one character
		// After the two deletes the text is "At the sea", and cell 0 then appends "[ee_0]".
		faces.getChildAt(0).performClick();
		assertEquals("At the sea[ee_0]", text.getText().toString());
		HorizontalListView pics = add.findViewById(R.id.hlv_dynamic_pics);
		// The result hands back a single path in the "intent_images" string list, the same key the
		// album screen is expected to fill.
		pics.performItemClick(pics.getChildAt(0), 0, 0); // the "+" cell
		shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.ll_photo).performClick();
		Intent album = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(AlbumImageGridActivity.class.getName(), album.getComponent().getClassName());
		shadowOf(add).receiveResult(album, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("intent_images", new ArrayList<>(Collections.singletonList(photo.getPath()))));
		// The negative button of the leave dialog keeps the screen open, so isFinishing stays
		// false and the picked photo survives for the post below.
		add.findViewById(R.id.toolbar_iv_left).performClick(); // leaving with a photo asks first
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
		// Submitting ends with the screen finishing, a "Posted" toast and RESULT_OK, so the caller
		// can refresh its list.
		add.findViewById(R.id.tv_add_topic).performClick();
		waitFor(add::isFinishing);
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// On the server, the emoticon stays as its text token in Summary, and the post carries
		// exactly one picture URL.
		JSONArray topics = topicsOf(1002, 1002);
		assertEquals("At the sea[ee_0]", topics.getJSONObject(0).getString("Summary"));
		JSONArray urls = topics.getJSONObject(0).getJSONArray("Pics");
		assertEquals(1, urls.length());
		// A 200 from the stored URL shows that the picture's bytes were uploaded, not just its
		// name.
		assertEquals(200, ((HttpURLConnection) new URL(urls.getString(0)).openConnection()).getResponseCode()); // stored by the upload

		// A second post the same day: the server's flag opens the VIP dialog and nothing is posted.
		AddDynamicActivity again = Robolectric.buildActivity(AddDynamicActivity.class).setup().get();
		((EditText) again.findViewById(R.id.et_dynamic_content)).setText("Again");
		// This second submit on the same day is refused by the server.
		again.findViewById(R.id.tv_add_topic).performClick();
		// The check for tv_confirm1 tells the VIP dialog apart from the leave dialog shown
		// earlier, which may still be the latest dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm1) != null);
		Dialog vip = ShadowDialog.getLatestDialog();
		assertEquals("VIP members", ((TextView) vip.findViewById(R.id.tv_title)).getText().toString());
		vip.findViewById(R.id.tv_confirm1).performClick();
		// Confirming sends the user to the VIP center, while the compose screen stays open and the
		// server still holds only the first post.
		assertEquals(VipCenterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertFalse(again.isFinishing());
		assertEquals(1, topicsOf(1002, 1002).length());
	}

	/**
	 * The two posts are added straight through DYAddTopic while the compose screen is "open", and
	 * its OK result is what makes the list reload. Because the list is newest first, row 1 is
	 * "Hello" (three pictures) and row 2 is "Hi".
	 */
	@Test
	public void ownPostsLikeUnlikeDeleteAndOthersPostsOnlyShow() throws Exception {
		signIn("13800000002");
		saveUpdateState(1002);
		UserDynamicActivity mine = Robolectric.buildActivity(UserDynamicActivity.class,
				new Intent().putExtra("intent_pesonid", 1002)).setup().get();
		// With no posts yet, the empty view shows the own-list wording, not the wording used for
		// another user.
		waitFor(() -> mine.findViewById(R.id.ll_empty_content).getVisibility() == View.VISIBLE);
		assertEquals(mine.getString(R.string.str_no_my_dynamic), ((TextView) mine.findViewById(R.id.tv_empty_content)).getText().toString());
		mine.findViewById(R.id.toolbar_iv_right).performClick(); // a new post, made there
		Intent compose = shadowOf(mine).getNextStartedActivityForResult().intent;
		assertEquals(AddDynamicActivity.class.getName(), compose.getComponent().getClassName());
		Map<String, String> p = signed(1002);
		p.put("summary", "Hi");
		post("DYAddTopic.ashx", p);
		p.put("summary", "Hello");
		// The map is reused, so the second post carries "Hello" plus key2, the three picture names
		// that row 1 shows below.
		p.put("key2", "a.jpg,b.jpg,c.jpg");
		post("DYAddTopic.ashx", p);
		shadowOf(mine).receiveResult(compose, Activity.RESULT_OK, null);

		ListView list = mine.findViewById(R.id.lv_dynamic);
		waitFor(() -> row(list, 2) != null);
		View row = row(list, 1);
		TextView likes = row.findViewById(R.id.tv_likecount), otherLikes = row(list, 2).findViewById(R.id.tv_likecount);
		likes.performClick();
		// Both likes go out before either reply arrives, and both counters end at 1 with IsLike 1
		// for both posts on the server. This shows each reply is matched to the post it was sent
		// for, not to the row clicked last.
		otherLikes.performClick(); // before the first answer: each answer still goes to its own post
		waitFor(() -> likes.getText().toString().equals("1") && otherLikes.getText().toString().equals("1"));
		assertEquals(1, topicsOf(1002, 1002).getJSONObject(0).getInt("IsLike"));
		assertEquals(1, topicsOf(1002, 1002).getJSONObject(1).getInt("IsLike"));
		// The second click unlikes "Hi". getView then rebinds that same row view to position 1
		// ("Hello") before the reply arrives, as happens when a row is recycled.
		otherLikes.performClick(); // and its row reused for the first post before the answer: it shows that post's count
		list.getAdapter().getView(1, row(list, 2), list);
		// getItem counts the header, so item 2 is the "Hi" post. Once its IsLike is 0 the reply
		// has been handled, and the recycled view still shows "Hello"'s count of 1 rather than
		// "Hi"'s new count.
		waitFor(() -> ((TopicListInfo) list.getAdapter().getItem(2)).getIsLike() == 0);
		assertEquals("1", otherLikes.getText().toString());
		// Clicking row 1 again unlikes "Hello", taking its count to 0 on screen and on the server.
		likes.performClick();
		waitFor(() -> likes.getText().toString().equals("0"));
		assertEquals(0, topicsOf(1002, 1002).getJSONObject(0).getInt("LikeCount"));

		// The third picture cell opens the pager with all three pictures and a zero-based start
		// position of 2.
		row.findViewById(R.id.iv_topic_pic_3).performClick();
		Intent viewer = shadowOf(mine).getNextStartedActivity();
		assertEquals(GestureImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(3, viewer.getStringArrayExtra("intent_images").length);
		assertEquals(2, viewer.getIntExtra("intent_position", 0));

		// The negative button in the delete dialog deletes nothing; the server still has both
		// posts.
		row.findViewById(R.id.iv_pop).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, topicsOf(1002, 1002).length());
		// Confirming deletes row 1's post ("Hello"), so one item is left once the header and
		// footer are subtracted, and "Hi" remains on the server.
		row.findViewById(R.id.iv_pop).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("Hi", topicsOf(1002, 1002).getJSONObject(0).getString("Summary"));
		assertEquals(1, topicsOf(1002, 1002).length());

		// Someone else's page: their name in the title, no camera, and their posts cannot be deleted.
		p = signed(1003);
		p.put("summary", "Zoe's day");
		post("DYAddTopic.ashx", p);
		// The latest dialog is remembered here so the check at the end can show that tapping the
		// menu opened no new one.
		Dialog last = ShadowDialog.getLatestDialog();
		UserDynamicActivity zoes = Robolectric.buildActivity(UserDynamicActivity.class,
				new Intent().putExtra("intent_pesonid", 1003).putExtra("intent_nickname", "Zoe")).setup().get();
		ListView zoesList = zoes.findViewById(R.id.lv_dynamic);
		waitFor(() -> row(zoesList, 1) != null);
		// The nickname extra appears in the title, and the compose button (toolbar right) is not
		// visible on another user's page.
		assertTrue(((TextView) zoes.findViewById(R.id.toolbar_title)).getText().toString().contains("Zoe"));
		assertTrue(zoes.findViewById(R.id.toolbar_iv_right).getVisibility() != View.VISIBLE);
		row(zoesList, 1).findViewById(R.id.iv_pop).performClick();
		// The latest dialog is still the one remembered before, so the menu on another user's post
		// opened no delete dialog.
		assertEquals(last, ShadowDialog.getLatestDialog());
	}
}
