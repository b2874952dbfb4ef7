package com.minenia.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the share list: the app icon and its label, one item_share_list row per app.
 * getItem gives the ShareAppData of a row.
 */
class ShareAppListAdapter extends ArrayAdapter<ShareAppData> {

	private final LayoutInflater mInflater;

	public ShareAppListAdapter(Context context, List<ShareAppData> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_share_list, parent, false);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			holder.txtName = (TextView) view.findViewById(R.id.txtName);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ShareAppData data = getItem(position);
		holder.txtName.setText(data.appName);
		holder.imgIcon.setImageDrawable(data.icon);
		return view;
	}
}
