/*
 * Shows image thumbnails in a grid from a list of path strings, plus one trailing tile with an
 * icon while fewer than maxCount paths exist. getCount and getView make the same comparison of
 * paths.size() against maxCount to decide whether that extra tile exists. Glide loads each path
 * into its cell with a centre crop.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.ViewHolder;

import java.util.List;

@SuppressLint("InflateParams")
public class ImageGridAdapter extends BaseAdapter {

	List<String> paths;
	private Context context;
	private LayoutInflater inflater;
	private int maxCount;// 最多显示的图片数量
	
	public ImageGridAdapter(Context context, List<String> paths, int maxCount) {
		this.paths = paths;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.maxCount=maxCount;
	}
	
	@Override
	public int getCount() {
		// With maxCount 9, four paths give 5 cells, the last being the icon tile. Nine paths give
		// 9 cells and no icon tile.
		return paths.size() < maxCount ? paths.size()+1 : maxCount;//判断当前集合的图片数目与当前需要显示的数目作比较
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the path at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_topicaddimg, null);
		}

		ImageView iv = ViewHolder.get(convertView, R.id.r_showimg);//数据填充
		
		// Position maps straight to a paths index when the list is full or the cell is not the
		// last one. For example, with 4 paths and maxCount 9, positions 0–3 load images and
		// position 4 shows the icon.
		if(paths.size() == maxCount || (paths.size() < maxCount && position < getCount()-1)){//图片数目到达最大值时将+隐藏
			Glide.with(context)
							.load(paths.get(position))
							.asBitmap()
							.centerCrop()
							.dontAnimate().placeholder(R.drawable.img_placeholder)
							.into(iv);
			// The scale type is set after the request because a recycled cell that last showed the
			// icon tile would still be CENTER_INSIDE.
			iv.setScaleType(ScaleType.CENTER_CROP);
		}else{
			iv.setImageResource(R.drawable.ico_photo);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
		}
		return convertView;
	}
}
