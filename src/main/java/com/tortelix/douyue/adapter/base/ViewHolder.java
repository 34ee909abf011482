/*
 * Caches a row's child views by id in a SparseArray kept as the row's tag, so each findViewById
 * runs once per row. The tag must hold nothing else, since get casts it.
 */
package com.tortelix.douyue.adapter.base;

import android.util.SparseArray;
import android.view.View;

/** A row's child views found once and kept in the row's tag. */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		SparseArray<View> views = (SparseArray<View>) convertView.getTag();
		if (views == null) {
			views = new SparseArray<View>();
			convertView.setTag(views);
		}
		View view = views.get(id);
		if (view == null) {
			view = convertView.findViewById(id);
			views.put(id, view);
		}
		return (T) view;
	}
}
