/*
 * Lists RemoteFaceInfo entries. Each row is either an "add" panel or a photo loaded from the
 * entry's path with Glide. The inflater, context and getList() come from BaseListAdapter.
 */
package com.tortelix.douyue.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;
import com.tortelix.douyue.bean.RemoteFaceInfo;

import java.util.List;

public class RemoteFaceAdapter extends BaseListAdapter<RemoteFaceInfo> {

	public RemoteFaceAdapter(Context context, List<RemoteFaceInfo> infos) {
		super(context, infos);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_show_face, null);
		}

		LinearLayout ll_add_pic = ViewHolder.get(convertView, R.id.ll_add_pic);
		ImageView iv_face = ViewHolder.get(convertView, R.id.iv_face);

		RemoteFaceInfo info = getList().get(position);
		// Both views' visibility is set on every call because convertView may be recycled from a
		// row of the other kind. The add row starts no image load.
		if (info.isAdd()) {
			ll_add_pic.setVisibility(View.VISIBLE);
			iv_face.setVisibility(View.GONE);
		} else {
			ll_add_pic.setVisibility(View.GONE);
			iv_face.setVisibility(View.VISIBLE);

			Glide.with(context).load(info.getPath())
							.asBitmap()
							.centerCrop()
							.dontAnimate().placeholder(R.drawable.img_placeholder)
							.into(iv_face);
		}

		return convertView;
	}

}
