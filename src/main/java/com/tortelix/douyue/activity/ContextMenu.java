/*
 * Long-press menu for a chat message. The "type" extra is compared with EMMessage.Type ordinals,
 * or 100 for copy-only, to pick a menu layout. Each public action method returns a fixed result
 * code from 1 to 7 along with the message position, then finishes. A touch that reaches the
 * activity closes it without setting a result.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.tortelix.douyue.R;
import com.easemob.chat.EMMessage;

/**
 * 长按菜单
 */
public class ContextMenu extends BaseActivity {
	/**
	 * -1 when the caller sent no position; the value is passed back unchanged in every result.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a missing type (-1), or one that matches no branch, no layout is set at all.
		int type = getIntent().getIntExtra("type", -1);
		if (type == EMMessage.Type.TXT.ordinal()) {
			boolean isDelete = getIntent().getBooleanExtra("showdelete", false);
			if (isDelete) {
				setContentView(R.layout.dlg_menu_for_delete);
			} else {
				setContentView(R.layout.dlg_menu_for_text);
			}
		} else if (type == EMMessage.Type.LOCATION.ordinal()) {
			setContentView(R.layout.dlg_menu_for_location);
		} else if (type == EMMessage.Type.IMAGE.ordinal()) {
			setContentView(R.layout.dlg_menu_for_image);
		} else if (type == EMMessage.Type.VOICE.ordinal()) {
			setContentView(R.layout.dlg_menu_for_voice);
		} else if (type == EMMessage.Type.VIDEO.ordinal()) {
			setContentView(R.layout.dlg_menu_for_video);
		} else if (type == 100) {
			setContentView(R.layout.dlg_menu_for_copy);
		}
		position = getIntent().getIntExtra("position", -1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no view consumes closes the menu without calling setResult.
		finish();
		return true;
	}

	/**
	 * copy
	 */
	public void copy(View view) {
		// The caller tells the actions apart by the result code: 1 copy, 2 delete, 3 forward, 4
		// open, 5 download, 6 upload, 7 save.
		setResult(1, new Intent().putExtra("position", position));
		finish();
	}

	/**
	 * delete
	 */
	public void delete(View view) {
		setResult(2, new Intent().putExtra("position", position));
		finish();
	}

	/**
	 * forward
	 */
	public void forward(View view) {
		setResult(3, new Intent().putExtra("position", position));
		finish();
	}

	/**
	 * open
	 */
	public void open(View view) {
		setResult(4, new Intent().putExtra("position", position));
		finish();
	}

	/**
	 * download
	 */
	public void download(View view) {
		setResult(5, new Intent().putExtra("position", position));
		finish();
	}

	/**
	 * 上传文件
	 */
	public void toCloud(View view) {
		setResult(6, new Intent().putExtra("position", position));
		finish();
	}

	/**
	 * 保存
	 */
	public void save(View view) {
		setResult(7, new Intent().putExtra("position", position));
		finish();
	}

}
