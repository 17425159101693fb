/*
 * YouTube player base activity that loads the shared user profile on resume if it is missing and,
 * on API level 9 and above, unregisters its broadcast receiver when destroyed.
 */
package com.belroto.meb;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.youtube.player.YouTubeBaseActivity;

public class ASKYouTubeBaseActivity extends YouTubeBaseActivity {
	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		if (Build.VERSION.SDK_INT >= 9) {
			if (receiver != null)
				ASKYouTubeBaseActivity.this.unregisterReceiver(receiver);
			// Clearing the field after unregistering keeps the receiver from being unregistered a
			// second time.
			receiver = null;
			if (receiver != null)
				ASKYouTubeBaseActivity.this.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}		
		super.onDestroy();
	}
	
	private BroadcastReceiver receiver;

	@Override
	protected void onResume() {
		// Loading happens before super.onResume, so the profile is present when resume handling
		// runs.
		if (GlobalVariables.userProfile == null) {
			GlobalVariables.loadUserProfile(ASKYouTubeBaseActivity.this);
		}
		super.onResume();
	}
	
}
