/*
 * Feeds the tools page grid with one cell per string in R.array.toolNames, pairing each name with
 * the icon at the same index in icons. getCount and getItem read names, while getView also reads
 * icons[position], so icons must hold at least as many entries as the array has names. The item id
 * is simply the position.
 */
package com.quatania.updatetool.userweight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatania.updatetool.R;

/**
 * 工具页GridView的适配器：备份数据、恢复数据、下载管理、重启到recovery
 */
public class ToolAdapter extends BaseAdapter {

	LayoutInflater inflater;
	String[] names;
	// One icon for each name of R.array.toolNames, in the same order.
	int[] icons = { R.drawable.icon_backup, R.drawable.icon_recovery,
			R.drawable.icon_downmessage, R.drawable.icon_r };

	public ToolAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// The names are read once, here, so the count and labels stay fixed for the adapter's
		// life.
		names = context.getResources().getStringArray(R.array.toolNames);
	}

	public int getCount() {
		return names.length;
	}

	public String getItem(int position) {
		return names[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is and only re-filled below. Inflating with the parent but
		// without attaching gives the cell the grid's layout params and leaves adding it to the
		// GridView.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.quatania_toolitem, parent, false);
		((ImageView) convertView.findViewById(R.id.toolitem_iv_logo)).setImageResource(icons[position]);
		((TextView) convertView.findViewById(R.id.toolitem_tv_name)).setText(names[position]);
		return convertView;
	}
}
