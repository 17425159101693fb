package com.belroto.meb.pinlock;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens (through ASKActivity): a FragmentActivity, so screens can host
 * support fragments. The pass-code lock check on resume is made for every activity by the
 * application's lifecycle callbacks (unnamed.GlobalState feeding Controller.state).
 */
public class BaseActivity extends FragmentActivity {
}
