// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeBaseActivity
// (YouTubeAndroidPlayerApi.jar, not on Maven Central). A plain Activity: no player is available here.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
