/*
 * Launches the app picked in the grid: the clicked position indexes the activity's current page
 * list, whose subtitle holds the package name used to look up that package's launch intent.
 */
package com.belroto.meb.eink;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class AppItemClickListener implements AdapterView.OnItemClickListener {

	private EinkGetApplication activity;
	
	AppItemClickListener(EinkGetApplication activity) {
		this.activity = activity;		
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		// launch the selected application
		
		Intent LaunchIntent = activity.packageManager
				.getLaunchIntentForPackage(activity.apps.get(position).subtitle
						.toString());
		
		activity.startActivity(LaunchIntent);
	}
	}
