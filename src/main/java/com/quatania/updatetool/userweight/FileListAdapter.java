/*
 * Binds FileEntity rows from the list held by BaseArrayListAdapter to an item layout, reusing
 * recycled views and a ViewHolder tag. Rows of unknown type show only the name. Directories also
 * show date, time and icon. Other files add size and a checkbox. A single selected position, with
 * -1 meaning none, is set and cleared by callers and decides which checkbox is checked when rows
 * are bound.
 */
package com.quatania.updatetool.userweight;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.base.BaseArrayListAdapter;
import com.quatania.updatetool.common.filemanager.FileEntity;
import com.quatania.updatetool.common.filemanager.FileType;

import java.util.ArrayList;

/**
 * 文件列表的ListView适配器
 */
public class FileListAdapter extends BaseArrayListAdapter<FileEntity> {

	LayoutInflater inflater;
	/**
	 * Position whose checkbox is drawn checked; -1 means no row.
	 */
	private int selected = -1;

	public FileListAdapter(Activity context, ArrayList<FileEntity> files, ListView listview) {
		super(context);
		setList(files);
		setListView(listview);
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Only stores the position; visible rows change only when the list rebinds them.
	 */
	public void setSelectedBg(int position){
		selected = position;
	}
	
	public void clearSelected(){
		selected = -1;
	}
	
	public int getSelected(){
		return selected;
	}
	
	/**
	 * 内部类记录listview元素的布局
	 */
	class ViewHolder {
		TextView file_date,file_time,file_size;
		TextView file_name;
		ImageView file_icon;
		CheckBox file_select;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		FileEntity file = getList().get(position);

		if (convertView == null)
			convertView = inflater.inflate(R.layout.quatania_itemlist, parent, false);
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		if (holder == null) {
			holder = new ViewHolder();
			holder.file_date = (TextView) convertView.findViewById(R.id.file_date);
			holder.file_time = (TextView) convertView.findViewById(R.id.file_time);
			holder.file_size = (TextView) convertView.findViewById(R.id.file_size);
			holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
			holder.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.file_select = (CheckBox) convertView.findViewById(R.id.file_select);
			convertView.setTag(holder);
		}
		
		// type 9: only the name is shown
		if(file.getType() == FileType.UNKNOW){
			holder.file_date.setVisibility(View.INVISIBLE);
			holder.file_time.setVisibility(View.INVISIBLE);
			holder.file_size.setVisibility(View.INVISIBLE);
			holder.file_size.setVisibility(View.INVISIBLE);
			holder.file_name.setText( file.getName());
			holder.file_icon.setVisibility(View.GONE);
			holder.file_select.setVisibility(View.GONE);
		}else{
			holder.file_date.setVisibility(View.VISIBLE);
			holder.file_date.setText(file.getDate());
			holder.file_time.setVisibility(View.VISIBLE);
			holder.file_time.setText(file.getTime());
			if(file.isDirectory()){
				holder.file_size.setVisibility(View.INVISIBLE);
				holder.file_select.setVisibility(View.GONE);
			}else{
				holder.file_size.setVisibility(View.VISIBLE);
				holder.file_size.setText(file.getSize());
				holder.file_select.setVisibility(View.VISIBLE);
				// With selected 3, only a file row at position 3 is checked and every other file
				// row is unchecked, so a reused view never keeps a stale tick.
				if(selected == position){
					holder.file_select.setChecked(true);
				}else{
					holder.file_select.setChecked(false);
				}
			}
			holder.file_name.setText( file.getName());
			holder.file_icon.setVisibility(View.VISIBLE);
			holder.file_icon.setImageResource(file.getIconResId());
		}
		// The background is cleared on every bind, so no row keeps a highlight.
		convertView.setBackgroundDrawable(null);
		return convertView;
	}
}
