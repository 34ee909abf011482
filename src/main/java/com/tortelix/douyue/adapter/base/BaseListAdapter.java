/*
 * Base for list adapters. It holds a list that may be null, counts zero rows for null, and has the
 * subclass build each row view in getItemView. Every change ends with notifyDataSetChanged so the
 * list view redraws. addList makes a list first when there is none, while getItem, setItem and
 * removeItem need an existing list and a position in range.
 */
package com.tortelix.douyue.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rows over a list, which it holds as given (no list: no rows); each change redraws the rows. */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	private List<T> list;

	public BaseListAdapter(Context context, List<T> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	@Override
	public int getCount() {
		// A null list reads as zero rows, so the view shows nothing rather than failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when rows are inserted or removed.
		return position;
	}

	public List<T> getList() {
		return list;
	}

	/** Shows this list instead (null: none). */
	public void setList(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/** Appends more rows at the end. */
	public void addList(List<T> more) {
		// An ArrayList is started so that appending works after a null list; a null more only
		// redraws.
		if (list == null) list = new ArrayList<T>();
		if (more != null) list.addAll(more);
		notifyDataSetChanged();
	}

	public void addItem(T item) {
		// Goes through addList, so a first item on a null list also creates the list.
		addList(Collections.singletonList(item));
	}

	public void setItem(int position, T item) {
		list.set(position, item);
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	public void remove(T item) {
		// Only the first equal item is dropped, and the view redraws only when one was found.
		if (list != null && list.remove(item)) notifyDataSetChanged();
	}
}
