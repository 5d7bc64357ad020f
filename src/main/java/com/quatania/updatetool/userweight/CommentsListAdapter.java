/*
 * Shows a fixed array of Comments in a ListView with one row each. A row layout is inflated only
 * when no recycled view is offered, and its four child views are cached in a ViewHolder stored as
 * the view's tag, so later binds skip the lookups. getItem returns null and getItemId 0 for every
 * position, so rows can only be told apart by position.
 */
package com.quatania.updatetool.userweight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.romdown.Comments;

/**
 * 评论列表的ListView适配器
 */
public class CommentsListAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Comments[] comments;
	
	public CommentsListAdapter(Context context, Comments[] comments) {
		inflater = LayoutInflater.from(context);
		this.comments = comments;
	}

	class ViewHolder {
		TextView name, comment, date;
		RatingBar star;
	}

	public int getCount() {
		// The row count is the array length, so an empty array shows no rows.
		return comments.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Comments comment = comments[position];

		if (convertView == null)
			convertView = inflater.inflate(R.layout.quatania_commentsitem, null);

		// A freshly inflated view has no tag yet, so the holder is built and attached only then.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.commentsitem_tv_name);
			holder.comment = (TextView) convertView.findViewById(R.id.commentsitem_tv_comments);
			holder.date = (TextView) convertView.findViewById(R.id.commentsitem_tv_date);
			holder.star = (RatingBar) convertView.findViewById(R.id.commentsitem_rb_star);
			convertView.setTag(holder);
		}
		// String.valueOf shows a null user name as the text "null" rather than failing.
		holder.name.setText(String.valueOf(comment.getUserName()));
		holder.comment.setText(comment.getUserComments());
		holder.date.setText(comment.getUserDateTime());
		holder.star.setRating(comment.getUserStar());
		return convertView;
	}

}
