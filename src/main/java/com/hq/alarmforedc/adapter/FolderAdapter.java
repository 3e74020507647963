/*
 * Binds a list of folder maps to rows of list_item_folder: each row shows the map's "name" and is
 * colored gray when "flag" equals the string "1", otherwise blue. The adapter keeps the caller's
 * list, not a copy, and reads it on every call, so a change to that list shows once the list view
 * redraws.
 */
package com.hq.alarmforedc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hq.alarmforedc.R;

import java.util.List;
import java.util.Map;

/**
 * One row per folder map ("name", "flag"). A folder whose flag is "1" has already been submitted
 * and is shown in gray.
 */
public class FolderAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Map<String, Object>> listItems;
	private Context context;

	public FolderAdapter(Context context, List<Map<String, Object>> listItems) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so ids shift whenever items are added to or removed from the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a new row is inflated; a recycled convertView is reused with its old text and
			// color, which the lines below overwrite.
			convertView = listContainer.inflate(R.layout.list_item_folder, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText((String) listItems.get(position).get("name"));
		// 已提交的表单显示为灰色
		if ("1".equals(listItems.get(position).get("flag"))) {
			name.setTextColor(context.getResources().getColor(R.color.gray));
		} else {
			// The else branch matters: a recycled row may still be gray from a submitted folder.
			// Because flag is compared with "1".equals, a missing or other flag shows blue.
			name.setTextColor(context.getResources().getColor(R.color.blue));
		}
		return convertView;
	}
}
