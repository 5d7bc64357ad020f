/*
 * Keeps the rows in an ArrayList given to setList and answers the count, item and id calls from
 * it, leaving row views to subclasses; the list is held by reference, not copied.
 */
package com.quatania.updatetool.common.base;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * 以 ArrayList 为数据的 ListView 适配器，子类只需写 getView
 */
public abstract class BaseArrayListAdapter<T> extends BaseAdapter {
	protected Activity mContext;
	protected ArrayList<T> mList;
	protected ListView mListView;

	public BaseArrayListAdapter(Activity context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// mList starts null, so setList must run before the adapter reaches a ListView.
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setList(ArrayList<T> list) {
		mList = list;
	}

	public ArrayList<T> getList() {
		return mList;
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}
}
