/*
 * Binds each grid cell to an entry of the activity's current page list, filling the cell's icon
 * and label views from that entry.
 */
package com.belroto.meb.eink;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroto.meb.R;

import java.util.List;

import unnamed.RowInfo;

final class AppListAdapter extends ArrayAdapter<RowInfo> {

	private EinkGetApplication activity;

	AppListAdapter(EinkGetApplication activity,
           	        Context context,
           	        int einkListApplication,
           	        List<RowInfo> imageIds) {
		
		// The layout is always the list-application layout, whatever the third argument holds.
		super(context, R.layout.eink_list_application, imageIds);
		
		this.activity = activity;
	}

	@Override
	public final View getView(int position,
			View convertView,
			ViewGroup parent) {

		// A null convertView means no recycled cell is available, so a new one is inflated;
		// otherwise the recycled cell is refilled.
		if (convertView == null) {

			convertView = activity.getLayoutInflater()
					.inflate(R.layout.eink_list_application, null);
		}

		// The looked-up views are written into the activity's shared fields, so after each call
		// those fields refer to the cell bound last.
		activity.appIcon = (ImageView) convertView
				.findViewById(R.id.item_app_icon);
		activity.appIcon.setImageDrawable(activity.apps.get(position).icon);

		activity.appName = (TextView) convertView
				.findViewById(R.id.item_app_name);
		activity.appName.setText(activity.apps.get(position).title);

		return convertView;
	}

}
