/*
 * Builds the settings screen of a tabbed shelf app: a header with the app name and version, the
 * user's name and display name, a Thai/English radio group, and a list of menu rows. Which rows
 * appear depends on the brand code, the legacy flag, the profile's order value, the isMebUser flag
 * and the effective language mode. The English arrays act as the keys that row building and click
 * handling match on, while the Thai array at the same index supplies only the shown text. Switch
 * rows save to the users table, keyed by user name, or to UserSettings. onCreate sizes everything
 * and reads the stored sort order and language, then setupMenu builds the header and adapters;
 * onResume rebinds and relabels, and the sort and store dialogs write their choice back into the
 * visible row.
 */
package com.belroto.meb;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.pinlock.AppLockActivity;

import unnamed.AnalyticsTracker;
import unnamed.AppConfig;
import unnamed.Controller;
import unnamed.FontUtil;
import unnamed.UserSettings;

@SuppressLint("DefaultLocale")
public class SettingActivity extends ASKActivity
{
	/**
	 * Log tag passed to LogD by this activity.
	 */
	private static final String TAG = "SettingActivity";

	// App code this build was made for
	private static final String BUILD_FLAVOR = "nwe";
	
	/**
	 * Signed-in menu used when the brand is neither NIP nor CUB, the legacy flag is off and the
	 * profile's order is 1. Each entry is also a key: getView matches it with equals and the click
	 * listener with a lowercase contains, so changing the wording changes behaviour. Its 14
	 * entries must line up index by index with fullMenuThai.
	 */
	private static final String[] fullMenuEnglish = {"Sync My Shelf", "My Subscription", "My Privilege",
														"My Order History", "My Devices", "Sort My Shelf by",
														"Refresh Book Thumbnails", "Edit profile", "Change password",
														"Sync reading page across devices", "Allow Google Analytics",
														"Store option", "Use Invert background color in viewer", "Logout"};

	/**
	 * Display labels parallel to fullMenuEnglish, shown when the effective language mode is 0;
	 * clicks still resolve through the English array via getItem.
	 */
	private static final String[] fullMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
												"\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e1a\u0e38\u0e1f\u0e40\u0e1f\u0e48\u0e15\u0e4c,\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e41\u0e25\u0e30\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23",
												"\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e1e\u0e34\u0e40\u0e28\u0e29\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34\u0e01\u0e32\u0e23\u0e2a\u0e31\u0e48\u0e07\u0e0b\u0e37\u0e49\u0e2d\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19",
												"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
												"\u0e41\u0e01\u0e49\u0e44\u0e02\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e31\u0e27",
												"\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19",
												"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e49\u0e32\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c",
												"\u0e40\u0e1b\u0e34\u0e14\u0e01\u0e39\u0e40\u0e01\u0e34\u0e49\u0e25\u0e2d\u0e19\u0e32\u0e44\u0e25\u0e15\u0e34\u0e01\u0e2a\u0e4c",
												"\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
												"\u0e43\u0e0a\u0e49\u0e1e\u0e37\u0e49\u0e19\u0e2b\u0e25\u0e31\u0e07\u0e2a\u0e35\u0e02\u0e32\u0e27\u0e43\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
												"\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a"};

	/**
	 * Signed-in menu used when the profile's order is not 1: the same rows as the full menu in a
	 * different order, without Edit profile and Change password, 12 entries in all.
	 */
	private static final String[] altMenuEnglish = {"Sync My Shelf", "My Subscription", "My Devices",
														"My Order History", "My Privilege", "Sort My Shelf by",
														"Sync reading page across devices", "Allow Google Analytics",
														"Store option", "Refresh Book Thumbnails", "Use Invert background color in viewer",
														"Logout"};
	
	/**
	 * Display labels parallel to altMenuEnglish; the index must match because getView reads both
	 * arrays at the same position.
	 */
	private static final String[] altMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
												"\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e1a\u0e38\u0e1f\u0e40\u0e1f\u0e48\u0e15\u0e4c,\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e41\u0e25\u0e30\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23",
												"\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34\u0e01\u0e32\u0e23\u0e2a\u0e31\u0e48\u0e07\u0e0b\u0e37\u0e49\u0e2d\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e1e\u0e34\u0e40\u0e28\u0e29\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19",
												"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e49\u0e32\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c",
												"\u0e40\u0e1b\u0e34\u0e14\u0e01\u0e39\u0e40\u0e01\u0e34\u0e49\u0e25\u0e2d\u0e19\u0e32\u0e44\u0e25\u0e15\u0e34\u0e01\u0e2a\u0e4c",
												"\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
												"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
												"\u0e43\u0e0a\u0e49\u0e1e\u0e37\u0e49\u0e19\u0e2b\u0e25\u0e31\u0e07\u0e2a\u0e35\u0e02\u0e32\u0e27\u0e43\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
												"\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a"};

	/**
	 * Signed-in menu used when AppConfig.isOneLegacy is set. Its "My The 1 Card" entry is matched
	 * case-sensitively by the click listener, unlike most rows.
	 */
	private static final String[] theOneMenuEnglish = {"Sync My Shelf", "My The 1 Card", "Edit profile", "Change password",
														"My Subscription", "My Devices", "My Order History",
														"My Privilege", "Sort My Shelf by",
														"Sync reading page across devices", "Allow Google Analytics",
														"Refresh Book Thumbnails", "Store option", "Logout"};

	/**
	 * Display labels parallel to theOneMenuEnglish, 14 entries in the same order.
	 */
	private static final String[] theOneMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
													"The 1 card \u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
													"\u0e41\u0e01\u0e49\u0e44\u0e02\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e31\u0e27",
													"\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19",
													"\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e1a\u0e38\u0e1f\u0e40\u0e1f\u0e48\u0e15\u0e4c,\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e41\u0e25\u0e30\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23",
													"\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
													"\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34\u0e01\u0e32\u0e23\u0e2a\u0e31\u0e48\u0e07\u0e0b\u0e37\u0e49\u0e2d\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
													"\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e1e\u0e34\u0e40\u0e28\u0e29\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
													"\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19",
													"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e49\u0e32\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c",
													"\u0e40\u0e1b\u0e34\u0e14\u0e01\u0e39\u0e40\u0e01\u0e34\u0e49\u0e25\u0e2d\u0e19\u0e32\u0e44\u0e25\u0e15\u0e34\u0e01\u0e2a\u0e4c",
													"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
													"\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
													"\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a"};
	
	/**
	 * Signed-in menu for the NIP brand, 11 entries. The NIP branch of getView adds switches only
	 * to the sync reading page and analytics rows.
	 */
	private static final String[] nipMenuEnglish = {"Sync My Shelf", "Edit profile", "Change password", "My Subscription",
													"My Devices", "My Privilege",
													"Sync reading page across devices", "Allow Google Analytics",
													"Refresh Book Thumbnails", "Contact Us", "Logout"};

	/**
	 * Display labels parallel to nipMenuEnglish, picked in getView when the effective language
	 * mode is 0.
	 */
	private static final String[] nipMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
												"\u0e41\u0e01\u0e49\u0e44\u0e02\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e31\u0e27",
												"\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19",
												"\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e1a\u0e38\u0e1f\u0e40\u0e1f\u0e48\u0e15\u0e4c,\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e41\u0e25\u0e30\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23",
												"\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e1e\u0e34\u0e40\u0e28\u0e29\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e49\u0e32\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c",
												"\u0e40\u0e1b\u0e34\u0e14\u0e01\u0e39\u0e40\u0e01\u0e34\u0e49\u0e25\u0e2d\u0e19\u0e32\u0e44\u0e25\u0e15\u0e34\u0e01\u0e2a\u0e4c",
												"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
												"\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32",
												"\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a"};
	
	/**
	 * Guest menu for the NIP brand, 4 entries; its "Login" row sends the user to the mybook tab's
	 * logout.
	 */
	private static final String[] nipGuestMenuEnglish = {"Sync My Shelf", "Refresh Book Thumbnails", "Contact Us", "Login"};
	private static final String[] nipGuestMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
														"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
														"\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e40\u0e23\u0e32",
														"\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a"};
	
	/**
	 * Signed-in menu for the CUB brand, 12 entries; getView uses this English array for both the
	 * label and the key whatever the language mode.
	 */
	private static final String[] cubMenuEnglish = {"Sync My Shelf", "Edit profile", "Change password", "My Subscription",
													"My Devices", "My Order History",
													"My Privilege", "Sort My Shelf by", "Sync reading page across devices",
													"Allow Google Analytics",
													"Refresh Book Thumbnails", "Logout"};

	@SuppressWarnings("unused")
	private static final String[] cubMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
												"\u0e41\u0e01\u0e49\u0e44\u0e02\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e31\u0e27",
												"\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19",
												"\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e47\u0e19\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e1a\u0e38\u0e1f\u0e40\u0e1f\u0e48\u0e15\u0e4c,\u0e2b\u0e49\u0e2d\u0e07\u0e2a\u0e21\u0e38\u0e14\u0e41\u0e25\u0e30\u0e19\u0e34\u0e15\u0e22\u0e2a\u0e32\u0e23",
												"\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e1b\u0e23\u0e30\u0e27\u0e31\u0e15\u0e34\u0e01\u0e32\u0e23\u0e2a\u0e31\u0e48\u0e07\u0e0b\u0e37\u0e49\u0e2d\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e1e\u0e34\u0e40\u0e28\u0e29\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19",
												"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e49\u0e32\u0e17\u0e35\u0e48\u0e2d\u0e48\u0e32\u0e19\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c",
												"\u0e40\u0e1b\u0e34\u0e14\u0e01\u0e39\u0e40\u0e01\u0e34\u0e49\u0e25\u0e2d\u0e19\u0e32\u0e44\u0e25\u0e15\u0e34\u0e01\u0e2a\u0e4c",
												"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
												"\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a"};
	
	/**
	 * Guest menu for the ASK brand, 7 entries. For this brand ShelfMenuAdapter also appends the
	 * current sort order and store layout to the matching rows.
	 */
	private static final String[] askMenuEnglish = {"Sync My Shelf", "My Privilege", "Sort My Shelf by", "Refresh Book Thumbnails",  "Allow Google Analytics", "Store option", "Login"};
	private static final String[] askMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
												"\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e1e\u0e34\u0e40\u0e28\u0e29\u0e02\u0e2d\u0e07\u0e09\u0e31\u0e19",
												"\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19",
												"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
												"\u0e40\u0e1b\u0e34\u0e14\u0e01\u0e39\u0e40\u0e01\u0e34\u0e49\u0e25\u0e2d\u0e19\u0e32\u0e44\u0e25\u0e15\u0e34\u0e01\u0e2a\u0e4c",
												"\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
												"\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a"};
														
	/**
	 * Guest menu for every brand other than NIP and ASK; ShelfMenuAdapter shows these English
	 * labels in both language modes.
	 */
	private static final String[] guestMenuEnglish = {"Sync My Shelf", "Refresh Book Thumbnails", "Login"};
	@SuppressWarnings("unused")
	private static final String[] guestMenuThai = {"\u0e0b\u0e34\u0e07\u0e04\u0e4c\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e01\u0e31\u0e1a\u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c",
													"\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e1b\u0e01\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e43\u0e2b\u0e21\u0e48",
													"\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a"};
	
	// Screen and layout views
	private LinearLayout headerLayout, settingHeaderLayout;
	/**
	 * usernameTextView and displayNameTextView are looked up in setupMenu, not onCreate, so
	 * updateUserInfo and updateHeaderLayout can run only after setupMenu has assigned them.
	 */
	private TextView headerTextView, usernameTextView, displayNameTextView;
	private TextView settingLabelTextView;
	private RadioGroup languageModeRadioGroup;
	private RadioButton thaiRadioButton, engRadioButton;
	
	/**
	 * Stays null until onCreate finds it; setupMenu returns early while it is null.
	 */
	private ListView menuListView;
	
	/**
	 * The index of each option is the view mode passed to GlobalVariables.setViewMode: 0 Recent
	 * Activity, 1 Title, 2 Author, 3 Publisher, 4 Category. The English text is what gets stored
	 * in users.sort_book_by, and onCreate maps it back by prefix.
	 */
	public static final String[] sortOptionsEnglish = {"Recent Activity", "Title", "Author", "Publisher", "Category"};
	/**
	 * Display text for the same five view modes, indexed by GlobalVariables.getViewMode() when the
	 * effective language mode is 0.
	 */
	public static final String[] sortOptionsThai = {"\u0e01\u0e34\u0e08\u0e01\u0e23\u0e23\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14",
													"\u0e0a\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d",
													"\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e41\u0e15\u0e48\u0e07",
													"\u0e0a\u0e37\u0e48\u0e2d\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e1e\u0e34\u0e21\u0e1e\u0e4c",
													"\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d"};
	
	/**
	 * List position of the "Sort My Shelf by" row, saved on click so the sort dialog can find that
	 * row's view and relabel it.
	 */
	int sortPosition=0;
	/**
	 * Index 0 is grid, 1 is list and 2 cancels; the store row shows index 1 when
	 * GlobalVariables.isStoreAsList() is true and index 0 otherwise.
	 */
	public static final String[] storeOptionsEnglish = {"View as Grid", "View as List", "Cancel"};
	public static final String[] storeOptionsThai = {"\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e01\u0e23\u0e34\u0e14",
													"\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e25\u0e34\u0e2a\u0e15\u0e4c",
													"\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01"};
	/**
	 * Options for the language dialog: index 0 checks the Thai radio button and index 1 the
	 * English one.
	 */
	public static final String[] languageOptions = {"\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22", "English"};
	
	@SuppressWarnings("unused")
	private static final String CHECK_EXISTING_USERNAME_URI = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	@SuppressWarnings("unused")
	private static final String CUSTOMER_INFO_URI = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private static final int CHANGE_PASSWORD_ACTIVITY_REQUEST_CODE = 0;
	/**
	 * onActivityResult reacts only to this code: a RESULT_OK coming back from the privilege page
	 * switches to the shelf tab and starts a sync.
	 */
	public static final int CHECK_PRIVILEGE_ACTIVITY_REQUEST_CODE = 159;
	private static final int EDIT_PROFILE_ACTIVITY_REQUEST_CODE = 0;
	
	private int menuState = 0; // 0 none, 1 guest menu, 2 full menu
	/**
	 * Set in setupMenu from getParent(); showMyBookTab and the login and logout rows use it, so
	 * they depend on setupMenu having run.
	 */
	private TabActivity tabActivity;
	/**
	 * The sort, store and language dialogs are created on the parent activity's context
	 * (getParent()), and each call replaces the previous instance.
	 */
	private Dialog sortDialog;
	private Dialog storeDialog;
	/**
	 * baseScale is pixels per dp, textScale scales view heights and fontScale scales text sizes.
	 * For example, with dpToPx(1) = 2, a width scale of 1 and the 0.8 tablet modifier, textScale =
	 * 1.6 and a 50-unit row becomes 80 px tall.
	 */
	private float baseScale =1;
	float textScale=1;
	float fontScale = 1;
	/**
	 * Read from users.language_mode in onCreate; 0 selects the Thai radio button and 1 the English
	 * one, and it stays 0 when no users row exists.
	 */
	private int languageMode;
	Dialog languageDialog;
	Typeface typeface;
	
	/**
	 * Text appended to the sort row. onCreate sets it to the raw sort_book_by value (or "Recent"
	 * when no row exists); onResume, the radio listener and the sort dialog replace it with the
	 * option label for the current view mode in the current language.
	 */
	String sortOrder;
	/**
	 * Filled by updateHeaderLayout from users.display_name for signed-in users and shown by
	 * updateUserInfo; it stays null until a users row has been read.
	 */
	private String displayName;

	/**
	 * Returns 1 when UserSettings has page sync enabled and 0 otherwise; getView uses it to choose
	 * the switch image for the sync row.
	 */
	public static int getSyncState()
	{
		if(UserSettings.getInstance().isSyncReadingPageEnabled())
			return 1;
		else
			return 0;
	}

	/**
	 * Reads allow_google_analytics from the current user's row on every call, including from
	 * getView and the switch listeners. With no matching row the default of 1 stands, so the
	 * result is true; any positive stored value also counts as on. GlobalVariables.userProfile
	 * must be loaded, because its user name is the query argument.
	 */
	public static boolean isGoogleAnalyticsOn()
	{
		int state = 1;

		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[] {GlobalVariables.userProfile.getUserName()});

		if(c.moveToFirst()){
			state = c.getInt(c.getColumnIndex("allow_google_analytics"));
			GlobalVariables.debugLog();
		}

		c.close();

		if(state > 0) return true;
		else return false;
	}

	/**
	 * Any stored value above 0 counts as on; the row's switch listener separately tests for
	 * exactly 1 when it toggles.
	 */
	public static boolean isInvertBackgroundOn()
	{
		if(UserSettings.getInstance().getPdfInvertBackground() > 0) return true;
		else return false;
	}


	/** Menu adapter used in guest mode. **/
	public final class ShelfMenuAdapter extends BaseAdapter {
		public ShelfMenuAdapter() { }

		/**
		 * Picks the count by brand: 4 for NIP, 7 for ASK and 3 for any other brand. The count must
		 * match the arrays getItem and getView index, or positions run past the end of an array.
		 */
		public int getCount() {
			int l = 0;
			if("NIP".equals(AppConfig.brandCode)) l = nipGuestMenuEnglish.length;
			else if("ASK".equals(AppConfig.brandCode)) l = askMenuEnglish.length;
			else
			{
				l = guestMenuEnglish.length;
			}
			return l;
		}

		/**
		 * Returns the English label even when Thai is shown, so the click listener's lowercase
		 * contains checks work in both languages.
		 */
		public Object getItem(int position) {
			String s = "";
			if("NIP".equals(AppConfig.brandCode)) s = nipGuestMenuEnglish[position];
			else if("ASK".equals(AppConfig.brandCode)) s = askMenuEnglish[position];
			else
			{
				s = guestMenuEnglish[position];
			}

			return s;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new row on every call and ignores convertView; the row is 50 × textScale pixels
		 * tall, and its label is centred vertically at the left.
		 */
		public View getView(final int position, View convertView, ViewGroup parent){
			RelativeLayout rel = new RelativeLayout(SettingActivity.this);
			rel.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, (int)(50*textScale)));
			rel.setPadding(0, 0, 10, 0);

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView(SettingActivity.this);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			textView.setLayoutParams(param);
			textView.setPadding(20, 0, 10, 0);
			rel.addView(textView);

			// The label array follows the brand and then the language mode: mode 0 takes the Thai
			// array, and any other mode takes English.
			if("NIP".equals(AppConfig.brandCode))
			{
				if(GlobalVariables.getEffectiveLanguageMode() == 0)
				{
					textView.setText(nipGuestMenuThai[position]);
				}
				else
				{
					textView.setText(nipGuestMenuEnglish[position]);
				}
			}
			else if("ASK".equals(AppConfig.brandCode)) {
				if(GlobalVariables.getEffectiveLanguageMode() == 0)
				{
					textView.setText(askMenuThai[position]);
				}
				else
				{
					textView.setText(askMenuEnglish[position]);
				}
				textView.setTextColor(Color.BLACK);
			}
			else
			{
				textView.setText(guestMenuEnglish[position]);
			}

			textView.setTextColor(Color.BLACK);
			textView.setTypeface(typeface);
			// The fixed id 5001 is how the sort and store dialogs find this label inside a row
			// view to rewrite its text.
			textView.setId(5001);
			textView.setPadding(20, 20, 10, 20);
			textView.setTextSize(28*fontScale);

			// For ASK, the sort and store rows show their current value after the label, for
			// example "Sort My Shelf by: Title" when sortOrder is "Title".
			if("ASK".equals(AppConfig.brandCode)) {
				if(askMenuEnglish[position].startsWith("Sort My Shelf by"))
				{
	                if(GlobalVariables.getEffectiveLanguageMode() == 0)
	                    textView.setText("\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19: " + sortOrder);
	                else textView.setText("Sort My Shelf by: " + sortOrder);

				}else if(askMenuEnglish[position].startsWith("Store option")){
					if(GlobalVariables.getEffectiveLanguageMode() == 0)
						textView.setText("\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d: " + (GlobalVariables.isStoreAsList() ?
								storeOptionsThai[1] : storeOptionsThai[0]));
					else textView.setText("Store option: " + (GlobalVariables.isStoreAsList() ?
							storeOptionsEnglish[1] : storeOptionsEnglish[0]));
				}
			}
			// The analytics row gets a switch image aligned to the right, 30 × 80 dp on tablets
			// and 24 × 60 dp on phones, showing the state stored in the users table.
			if(askMenuEnglish[position].equals("Allow Google Analytics"))
			{
				param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				final ImageView imgView = new ImageView(SettingActivity.this);

				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				imgView.setLayoutParams(param);
				imgView.setVisibility(View.GONE);

				if (GlobalVariables.isTablet(SettingActivity.this)) {
					imgView.getLayoutParams().height = (int) GlobalVariables.dpToPx(30, SettingActivity.this);
					imgView.getLayoutParams().width = (int) GlobalVariables.dpToPx(80, SettingActivity.this);
				} else {
					imgView.getLayoutParams().height = (int) GlobalVariables.dpToPx(24, SettingActivity.this);
					imgView.getLayoutParams().width = (int) GlobalVariables.dpToPx(60, SettingActivity.this);
				}

				rel.addView(imgView);
				boolean googleAnalyticsOn = isGoogleAnalyticsOn();
				imgView.setVisibility(View.VISIBLE);
				if (googleAnalyticsOn) imgView.setBackgroundResource(R.drawable.switch_on);
				else imgView.setBackgroundResource(R.drawable.switch_off);

				// On each tap the listener reads the stored state again instead of trusting the
				// image, sets the tracker's enabled flag to the opposite value, swaps the image
				// and writes 0 or 1 back to the user's row.
				imgView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();

						if (isGoogleAnalyticsOn()) {
							AnalyticsTracker.getInstance().enabled = false;
							imgView.setBackgroundResource(R.drawable.switch_off);
							db.execSQL("UPDATE users SET allow_google_analytics = 0 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
						} else {
							AnalyticsTracker.getInstance().enabled = true;
							imgView.setBackgroundResource(R.drawable.switch_on);
							db.execSQL("UPDATE users SET allow_google_analytics = 1 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
						}

						db.close();
					}
				});
			}
			return rel;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets and phones inflate different layouts, but both must contain the ids looked up
		// below.
		if(GlobalVariables.isTablet(SettingActivity.this))
		{
			setContentView(R.layout.settinglayouttablet);
		}
		else
		{
			setContentView(R.layout.settinglayout);
		}

		// The profile is loaded first because the users query below and setupMenu both read its
		// user name.
		if(GlobalVariables.userProfile == null) {
			LogD(TAG, "GlobalVariables.loadUserProfile");

			GlobalVariables.loadUserProfile(this);
		}

		// On tablets everything is drawn at 80% of the computed scale.
		float sizeModifuer = 1;

		if(GlobalVariables.isTablet(SettingActivity.this))
			sizeModifuer = (float)0.8;

		baseScale = GlobalVariables.dpToPx(1,SettingActivity.this);
		// textScale = width scale × pixels per dp × modifier; for example, a width scale of 1.25
		// at 2 px per dp on a phone gives 2.5, so a 28-unit header line becomes 70 px tall.
		textScale = FontUtil.getWidthScale(1,SettingActivity.this) * baseScale * sizeModifuer;
		FontUtil.getWidthScale(1, SettingActivity.this);
		// Text sizes are scaled by the density factor on top of textScale, so text and row heights
		// grow together.
		fontScale = FontUtil.getDensityScale(1, SettingActivity.this) * textScale;
		// This typeface is applied to the header, the radio buttons, the menu rows and the dialog
		// rows.
		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), FontUtil.regularFontPath);

		settingHeaderLayout = (LinearLayout) findViewById(R.id.settingHeaderLayout);
		settingLabelTextView = (TextView) findViewById(R.id.settingtextLabel);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		languageModeRadioGroup = (RadioGroup) findViewById(R.id.languageModeRadioGroup);
		thaiRadioButton = (RadioButton) findViewById(R.id.thaiRadioButton);
		engRadioButton = (RadioButton) findViewById(R.id.engRadioButton);

		// The header colour is chosen by vendor first, and by flavor only for the other vendors.
		if("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode))
		{
			headerLayout.setBackgroundColor(getResources().getColor(R.color.maintabviewheadertextcolor));
		}
		else
		{
			if ("one".equals(BUILD_FLAVOR))
			{
				headerLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_text_color));

			}
			else {
				headerLayout.setBackgroundColor(getResources().getColor(R.color.mybookheaderbarbgcolor));

			}
		}

		menuListView = (ListView) findViewById(R.id.menuListView);
		menuListView.setDrawingCacheEnabled(true);
		menuListView.setDrawingCacheBackgroundColor(0);

		// The scrolling cache is enabled only on SDK levels below 11.
		if(Build.VERSION.SDK_INT < 11) menuListView.setScrollingCacheEnabled(true);
		else menuListView.setScrollingCacheEnabled(false);

		menuListView.setCacheColorHint(0);

		// Reads the stored sort order and language for the current user; without a row, sortOrder
		// keeps "Recent" and languageMode keeps 0.
		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[] {GlobalVariables.userProfile.getUserName()});

		sortOrder = "Recent";

		if(c.moveToFirst()){
			sortOrder = c.getString(c.getColumnIndex("sort_book_by"));
			languageMode = (c.getInt(c.getColumnIndex("language_mode")));
		}

		c.close();
		db.close();

		// Maps the stored English sort value to a view mode by prefix, in the same order as
		// sortOptionsEnglish; for example, "Author" gives 2. A value that matches no prefix leaves
		// the view mode unchanged.
		if (sortOrder.startsWith("Recent")) {
			GlobalVariables.setViewMode(0);
		} else if (sortOrder.startsWith("Title")) {
			GlobalVariables.setViewMode(1);
		} else if (sortOrder.startsWith("Author")) {
			GlobalVariables.setViewMode(2);
		} else if (sortOrder.startsWith("Publisher")) {
			GlobalVariables.setViewMode(3);
		} else if (sortOrder.startsWith("Category")) {
			GlobalVariables.setViewMode(4);
		}

		// Must run before updateUserInfo below, because it assigns usernameTextView and
		// displayNameTextView, which updateUserInfo writes to.
		setupMenu();

		// For ASK and NIP, the stored language is applied and its radio button is checked before
		// the change listener is attached, so this first check does not write back to the
		// database.
		if("ASK".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode))
		{
			GlobalVariables.debugLog();

			if(languageMode == 0)
			{
				GlobalVariables.setLanguageMode(0);
				ActivityCompat21.a.a(0);
				updateUserInfo();

				languageModeRadioGroup.check(thaiRadioButton.getId());

			}
			else if(languageMode == 1)
			{
				GlobalVariables.setLanguageMode(1);
				ActivityCompat21.a.a(1);

				updateUserInfo();

				languageModeRadioGroup.check(engRadioButton.getId());

			}

			// When the user picks a language: the menu is rebuilt (a no-op unless the user kind
			// changed), a redraw is requested, language_mode is saved, the global mode is set, and
			// sortOrder and the header labels are localized again. The redraw notifyDataSetChanged
			// schedules runs after this handler has set the new mode.
			languageModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.engRadioButton) {

						setupMenu();
						if (!GlobalVariables.isMebUser) mainAdapter.notifyDataSetChanged();
						else guestAdapter.notifyDataSetChanged();

						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});

						// language_mode is updated only when a users row exists; the readable
						// handle is closed before a writable one is opened for the update.
						if (c.moveToFirst()) {

							LogD(TAG, "rows = " + c.getCount());

							c.close();
							db.close();

							db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("UPDATE users SET language_mode = \"1\" WHERE user_name = ?;", new Object[]{GlobalVariables.userProfile.getUserName()});
							db.close();
						} else {
							c.close();
							db.close();
						}

						ActivityCompat21.a.a(1);

						GlobalVariables.setLanguageMode(1);

						// sortOrder is rebuilt from the view mode in the new language; for
						// example, view mode 2 with English selected gives "Author".
						if (GlobalVariables.getEffectiveLanguageMode() == 0) sortOrder = sortOptionsThai[GlobalVariables.getViewMode()];
						else sortOrder = sortOptionsEnglish[GlobalVariables.getViewMode()];

						updateUserInfo();

					} else if (checkedId == R.id.thaiRadioButton) {
						setupMenu();
						if (!GlobalVariables.isMebUser) {
							mainAdapter.notifyDataSetChanged();
						} else {
							guestAdapter.notifyDataSetChanged();
						}

						SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
						Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{GlobalVariables.userProfile.getUserName()});

						if (c.moveToFirst()) {

							LogD(TAG, "rows = " + c.getCount());

							c.close();
							db.close();

							db = GlobalVariables.dbHelper.getWritableDatabase();
							db.execSQL("UPDATE users SET language_mode = \"0\" WHERE user_name = ?;", new Object[]{GlobalVariables.userProfile.getUserName()});
							db.close();
						} else {
							c.close();
							db.close();
						}

						ActivityCompat21.a.a(0);

						GlobalVariables.setLanguageMode(0);

						if (GlobalVariables.getEffectiveLanguageMode() == 0)
							sortOrder = sortOptionsThai[GlobalVariables.getViewMode()];
						else
							sortOrder = sortOptionsEnglish[GlobalVariables.getViewMode()];

						updateUserInfo();
					}
				}
			});
		}

		// CUB and BS7 hide the language choice and force English (mode 1).
		if("CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode))
		{
			languageModeRadioGroup.setVisibility(View.GONE);

			GlobalVariables.setLanguageMode(1);
			updateUserInfo();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// Only a successful return from the privilege page triggers the shelf sync; every other
		// result is ignored here.
		if(requestCode == CHECK_PRIVILEGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
			showMyBookTab();
		}
	}
	
	public final void showSortDialog(){
		// Each call builds a fresh dialog from listviewdialoglayout on the parent's context; the
		// title stays English in both languages.
		sortDialog = new Dialog(getParent());
		sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listviewdialoglayout, null, false);
		final TextView titleTextView = (TextView) layout.findViewById(R.id.listviewDialogTextView);
		ListView sortListView = (ListView) layout.findViewById(R.id.listviewDialogListView);

		layout.setBackgroundColor(Color.parseColor(GlobalVariables.dialogBackgroundColor));
		titleTextView.setText("Sort My Shelf by");

		titleTextView.setTypeface(typeface);
		titleTextView.setBackgroundColor(Color.parseColor(GlobalVariables.dialogBackgroundColor));
		titleTextView.getLayoutParams().height = (int) (60 * textScale);
		titleTextView.setTextSize(30 * fontScale);
		OptionListAdapter adapter;

		// The option list follows the language mode, but both arrays have the same five entries in
		// the same order, so a clicked position maps to the same view mode either way.
		if(GlobalVariables.getEffectiveLanguageMode() == 0) adapter = new OptionListAdapter(this, sortOptionsThai);
		else adapter = new OptionListAdapter(this, sortOptionsEnglish);

		sortListView.setAdapter(adapter);

		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// id is the clicked position in the option list, 0 to 4, and is used directly as the
			// view mode and as the index into both option arrays.
			public void onItemClick(AdapterView<?> arg0, View v, int id, long arg3) {

				// ListView children cover only the visible rows, so the row index is offset by the
				// first visible position; for example, sortPosition 5 with row 3 at the top gives
				// child 2.
				View viewSelected = menuListView.getChildAt(sortPosition- menuListView.getFirstVisiblePosition());

				{ // the choice applies even when its menu row is scrolled off screen (then a stand-in label takes the text)
					TextView textView = viewSelected != null ? (TextView) viewSelected.findViewById(5001) : new TextView(SettingActivity.this);

					if (GlobalVariables.getEffectiveLanguageMode() == 0)
						textView.setText("\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19: " + sortOptionsThai[id]);
					else
						textView.setText("Sort My Shelf by: " + sortOptionsEnglish[id]);

					GlobalVariables.setViewMode(id);

					if (GlobalVariables.getEffectiveLanguageMode() == 0) sortOrder = sortOptionsThai[id];
					else sortOrder = sortOptionsEnglish[id];

					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
					// The English option is stored whatever the shown language, because onCreate
					// matches sort_book_by against English prefixes.
					db.execSQL("UPDATE users SET sort_book_by = ? WHERE user_name = ?;", new Object[] {sortOptionsEnglish[id], GlobalVariables.userProfile.getUserName()});
					db.close();

					GlobalVariables.setViewMode(id);

					sortDialog.dismiss();
				}
			}
		});

		sortDialog.setContentView(layout);
		sortDialog.show();
	}

	/**
	 * position is the list position of the store row that was tapped; it is used to find that
	 * row's view and update its label.
	 */
	public final void showStoreDialog(final int position){

		storeDialog = new Dialog(getParent());
		storeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listviewdialoglayout, null, false);
		final TextView titleTextView = (TextView) layout.findViewById(R.id.listviewDialogTextView);
		ListView storeListView = (ListView) layout.findViewById(R.id.listviewDialogListView);

		layout.setBackgroundColor(Color.parseColor(GlobalVariables.dialogBackgroundColor));
		titleTextView.setText("Choose store user interface option");
		titleTextView.getLayoutParams().height = (int) (60 * textScale);
		titleTextView.setTextSize(30 * fontScale);
		titleTextView.setBackgroundColor(Color.parseColor(GlobalVariables.dialogBackgroundColor));
		titleTextView.setTypeface(typeface);

		OptionListAdapter adapter;

		if(GlobalVariables.getEffectiveLanguageMode() == 0) adapter = new OptionListAdapter(this, storeOptionsThai);
		else adapter = new OptionListAdapter(this, storeOptionsEnglish);

		storeListView.setAdapter(adapter);

		storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int id, long arg3) {

				View viewSelected = menuListView.getChildAt(position- menuListView.getFirstVisiblePosition());

				{ // the choice applies even when its menu row is scrolled off screen (then a stand-in label takes the text)
					// the last option is "Cancel"
					if (id != 2) {
						TextView textView = viewSelected != null ? (TextView) viewSelected.findViewById(5001) : new TextView(SettingActivity.this);

						// Only a change of layout acts: choosing grid (0) while in list mode calls
						// ActivityCompat21.a.c(), and choosing list (1) while in grid mode calls
						// ActivityCompat21.a.b(). Choosing the current layout just closes the
						// dialog.
						if ((GlobalVariables.isStoreAsList()) && id == 0) {

							ActivityCompat21.a.c();

							if (GlobalVariables.getEffectiveLanguageMode() == 0)
								textView.setText("\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d: " + storeOptionsThai[id]);
							else
								textView.setText("Store option: " + storeOptionsEnglish[id]);
						} else if ((!GlobalVariables.isStoreAsList()) && id == 1) {

							ActivityCompat21.a.b();

							if (GlobalVariables.getEffectiveLanguageMode() == 0)
								textView.setText("\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d: " + storeOptionsThai[id]);
							else
								textView.setText("Store option: " + storeOptionsEnglish[id]);
						}
					}

					// Reached for every choice, including Cancel, so the dialog always closes
					// after a tap.
					storeDialog.dismiss();
				}

			}

		});

		storeDialog.setContentView(layout);
		storeDialog.show();
	}
	
	/**
	 * Backs the option dialogs with a plain String array; the superclass gets no list of its own,
	 * so getCount and getView read items directly.
	 */
	final class OptionListAdapter extends ArrayAdapter<String>
	{
		private Context context;
		private String[] items;
		
		public OptionListAdapter(Context context, String[] strings) {
			// The layout resource given to the superclass goes unused by getView, which inflates
			// its own row layouts.
			super(context, R.layout.epubfontrowlayout);
			
			this.context = context;
			this.items = strings;
		}
		
		@Override
		public int getCount() {
			// The count comes from the wrapped array, so the dialog shows exactly as many rows as
			// the array passed in.
			return items.length;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView = convertView;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Reuses convertView when the list supplies one and otherwise inflates the tablet or
			// phone row layout; either layout must contain actionTextView.
			if(rowView == null) {

				if(GlobalVariables.isTablet(SettingActivity.this))
					rowView = inflater.inflate(R.layout.actiontextviewtablet, parent, false);
				else rowView = inflater.inflate(R.layout.actiontextview, parent, false);
			}
			
			TextView textView = (TextView) rowView.findViewById(R.id.actionTextView);
			textView.setText(items[position]);
			textView.setTextColor(Color.BLACK);
			textView.setTypeface(typeface);
			textView.setTextSize(24);
			textView.setBackgroundColor(Color.parseColor("#ffffff"));
			textView.setTextSize(26 * fontScale);
			// The row height comes from textScale, for example 35 × 1.6 = 56 px.
			textView.getLayoutParams().height = (int) (35 * textScale);
			
			return rowView;
		}
	}

	/**
	 * Writes the username, display name and "Setting" label in the current language, calling
	 * mainTabActivity.openTheOneCardLogin() first in both branches. When isMebUser is set, fixed
	 * placeholder text replaces the user's details. It relies on setupMenu having assigned the
	 * text views and on GlobalVariables.mainTabActivity being set.
	 */
	public final void updateUserInfo(){
		
		if(GlobalVariables.getEffectiveLanguageMode() == 0)
		{
			GlobalVariables.mainTabActivity.openTheOneCardLogin();

			usernameTextView.setText("\u0e0a\u0e37\u0e48\u0e2d\u0e22\u0e39\u0e40\u0e0b\u0e2d\u0e23\u0e4c: " + GlobalVariables.userProfile.getUserName());
			displayNameTextView.setText("\u0e0a\u0e37\u0e48\u0e2d\u0e17\u0e35\u0e48\u0e43\u0e2b\u0e49\u0e04\u0e19\u0e2d\u0e37\u0e48\u0e19\u0e40\u0e2b\u0e47\u0e19: " + displayName);
			settingLabelTextView.setText("\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32");
			if(GlobalVariables.isMebUser)
			{
				usernameTextView.setText("\u0e0a\u0e37\u0e48\u0e2d: \u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e25\u0e47\u0e2d\u0e01\u0e2d\u0e34\u0e19");
				displayNameTextView.setText("\u0e0a\u0e37\u0e48\u0e2d\u0e17\u0e35\u0e48\u0e41\u0e2a\u0e14\u0e07\u0e43\u0e2b\u0e49\u0e04\u0e19\u0e2d\u0e37\u0e48\u0e19\u0e40\u0e2b\u0e47\u0e19: \u0e44\u0e21\u0e48\u0e23\u0e30\u0e1a\u0e38\u0e0a\u0e37\u0e48\u0e2d");
			}
		}
		else
		{
			GlobalVariables.mainTabActivity.openTheOneCardLogin();

            usernameTextView.setText("Username: " + GlobalVariables.userProfile.getUserName());

			displayNameTextView.setText("Display name: " + displayName);
			settingLabelTextView.setText("Setting");

			if(GlobalVariables.isMebUser)
			{
				usernameTextView.setText("Username: No Login");
				displayNameTextView.setText("Display name: Anonymous");
			}

		}
	}
	
	/**
	 * Sets the header height by app code, then flavor, then vendor; for example, ASK at a
	 * textScale of 1.6 gives 115 × 1.6 = 184 px. It then fills in the username and, for signed-in
	 * users, the display name from the users table.
	 */
	private void updateHeaderLayout(){
		if("ASK".equals(AppConfig.appCode) || "BK2".equals(AppConfig.appCode) || "DMR".equals(AppConfig.appCode) || "PPM".equals(AppConfig.appCode)
				|| "SOF".equals(AppConfig.appCode) || "AMC".equals(AppConfig.appCode))
			headerLayout.getLayoutParams().height = (int) (115 * textScale);
		else if ("one".equals(BUILD_FLAVOR)) {
			headerLayout.getLayoutParams().height = (int) (120 * textScale);
		}else if("NIP".equals(AppConfig.vendorCode)) headerLayout.getLayoutParams().height = (int) (130 * textScale);
		else if("cub".equals(BUILD_FLAVOR) || "bs7".equals(BUILD_FLAVOR))
		{
			headerLayout.getLayoutParams().height = (int) (100 * textScale);

		}
		else headerLayout.getLayoutParams().height = (int) (120 * textScale);

		if(!GlobalVariables.isMebUser)
		{
			usernameTextView.setText("Username: " + GlobalVariables.userProfile.getUserName());
			displayNameTextView.setVisibility(View.VISIBLE);
		} else {
			usernameTextView.setText("Unregistered User");
			displayNameTextView.setVisibility(View.VISIBLE);
		}

		// Display name lookup runs only for signed-in users. It also stores displayName for
		// updateUserInfo, and the cursor and database are closed in finally even when the query
		// throws an SQLiteException.
		if(!GlobalVariables.isMebUser)
		{
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM users WHERE user_name = ?;", new String[]{GlobalVariables.userProfile.getUserName()});


			try {
				if (c.moveToFirst()) {
					GlobalVariables.debugLog();
					displayName = c.getString(c.getColumnIndex(("display_name")));
					displayNameTextView.setText("Display name: " + c.getString(c.getColumnIndex(("display_name"))));
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {

					db.close();
				}
			}

		}

	}

	/**
	 * Skips the rebuild when the list is missing or when menuState already matches the current
	 * user kind (1 guest, 2 signed in), so repeated calls cost nothing until a login or logout
	 * changes the user kind.
	 */
	public final void setupMenu() {
		if(menuListView == null)
			return;
		else if(menuState == 1 && GlobalVariables.isMebUser)
			return;
		else if(menuState == 2 && !GlobalVariables.isMebUser)
			return;

		Resources res = getResources();

		if(GlobalVariables.isMebUser){
			res.getStringArray(R.array.setting_menu_guest);
			menuState = 1;
		}else{
			res.getStringArray(R.array.setting_menu);
			menuState = 2;
		}

		headerTextView = (TextView) findViewById(R.id.headerTextView);
		String version = "";
		// If the package lookup fails, the version stays empty and the header ends with "ver.".
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		headerTextView.setText(AppConfig.appName + " for Android - ver." + version);
		usernameTextView = (TextView) findViewById(R.id.usernameTextView);
		displayNameTextView = (TextView) findViewById(R.id.displaynameTextView);

		// These vendors get the custom typeface and text sizes scaled from 28 units, with each
		// line's height set to match.
		if("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode) || "NIP".equals(AppConfig.vendorCode))
		{
			headerTextView.setTypeface(typeface);
			usernameTextView.setTypeface(typeface);
		    displayNameTextView.setTypeface(typeface);
		    thaiRadioButton.setTypeface(typeface);
		    engRadioButton.setTypeface(typeface);

			headerTextView.setTextSize(28 * fontScale);
			headerTextView.getLayoutParams().height = (int) (28 * textScale);

			displayNameTextView.setTextSize(28 * fontScale);
			displayNameTextView.getLayoutParams().height = (int) (28 * textScale);

			usernameTextView.setTextSize(28 * fontScale);
			usernameTextView.getLayoutParams().height = (int) (28 * textScale);

            languageModeRadioGroup.getLayoutParams().height = (int) (28 * textScale);

            thaiRadioButton.setTextSize(28 * fontScale);
            thaiRadioButton.getLayoutParams().height = (int) (28 * textScale);

            engRadioButton.setTextSize(28 * fontScale);
            engRadioButton.getLayoutParams().height = (int) (28 * textScale);


		}

		if("one".equals(BUILD_FLAVOR))
		{
			headerTextView.setText("The 1 Book for Android - ver." + version);
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			headerLayout.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
			settingHeaderLayout.setVisibility(View.VISIBLE);
			settingLabelTextView.setTextSize(32 * fontScale);
			settingLabelTextView.getLayoutParams().height = (int) (32 * textScale);
			settingLabelTextView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			settingLabelTextView.setTypeface(typeface);

			usernameTextView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			displayNameTextView.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));

			thaiRadioButton.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));
			engRadioButton.setTextColor(getResources().getColor(R.color.app_theme_main_text_color));

			menuListView.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuListView.getLayoutParams();

			params.setMargins ((int)(10 * textScale),(int)(10 * textScale),(int)(10 * textScale),0);

		}
		else
		{
			menuListView.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
		}

		// The header layout is refreshed here too, so a rebuilt menu also gets a current username
		// and display name.
		updateHeaderLayout();

		// Both adapters are created on every rebuild; onResume and the language listener call
		// methods on both fields, so neither may be left null.
		mainAdapter = new SettingsListAdapter();
		guestAdapter = new ShelfMenuAdapter();
		
		if(!GlobalVariables.isMebUser)
			menuListView.setAdapter(mainAdapter);
		else
			menuListView.setAdapter(guestAdapter);
		
		// The tab host parent is cached for tab switching from the menu and from showMyBookTab.
		tabActivity = (TabActivity) getParent();
		
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				
				// getItemAtPosition returns the adapter's English key, not the shown label, so the
				// contains checks below match in either language.
				String selectedMenu = (String) menuListView.getItemAtPosition(position);
				Boolean isInternetAvailable = checkInternetConnection();
				// Without a connection, only the sort and store rows still work, because they
				// change local settings; every other row shows an offline alert instead.
				if(!isInternetAvailable &&
					(!selectedMenu.toLowerCase().contains("sort my shelf by") && !selectedMenu.toLowerCase().contains("store option")))
				{
					if("NIP".equals(AppConfig.vendorCode))
						showAlertMessage("Internet connection appears to be offline \n" + "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
					else
						showAlertMessage("No internet connection. Cannot load website");
				}
				else
				{
					LogD("SettingActivity", "selectedMenu = " + selectedMenu.toLowerCase());
					
					if(GlobalVariables.isMebUser) // guest mode
					{
						// Guest rows are matched by lowercase substrings, and the first test that
						// matches wins.
						if(selectedMenu.toLowerCase().contains("sync my"))
						{
							showMyBookTab();
						}
						else if(selectedMenu.toLowerCase().contains("my privilege"))
						{
							Intent privilegeIntent = new Intent(SettingActivity.this, WebViewClientActivity.class);
							privilegeIntent.putExtra("url", AppConfig.privilegeUrl);
							startActivityForResult(privilegeIntent, CHECK_PRIVILEGE_ACTIVITY_REQUEST_CODE);
						}
						else if(selectedMenu.toLowerCase().contains("refresh book thumbnails"))
						{
							showLoadingDialog("Delete Thumbnails", "Deleting...", true, false);

							// Runs the thumbnail cleanup off the UI thread: it deletes items rows
							// whose path equals imgsPath, clears matching local MediaSelection and
							// Item records, and resets the last download timestamp to 0, which the
							// shelf sync reads. The loading dialog opened just before is closed in
							// onPostExecute on the UI thread.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									GlobalVariables.dbHelper.getWritableDatabase().execSQL("DELETE FROM items WHERE path = ?;", new String[]{GlobalVariables.imgsPath});

									Item itemTemplate = new Item();
									MediaSelection selectionTemplate = new MediaSelection();

									String filter = "path = \"" + GlobalVariables.imgsPath + "\"";
									selectionTemplate.deleteAllLocal(filter);
									itemTemplate.deleteAllLocal(filter);

									GlobalVariables.setLastDownloadTimestamp(0);
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									dismissLoadingDialog();
								}
							}.execute();
						}
						else if(selectedMenu.toLowerCase().contains("sort my shelf by"))
						{
							sortPosition = position;
							showSortDialog();

						}
						else if(selectedMenu.toLowerCase().contains("store option"))
						{
							showStoreDialog(position);
						}
						else if(selectedMenu.toLowerCase().contains("contact us"))
						{
							Intent contactIntent = new Intent(SettingActivity.this, WebViewClientActivity.class);

							if(GlobalVariables.isTablet(SettingActivity.this))
							{
								contactIntent.putExtra("url", AppConfig.contactTabletUrl);
							}
							else
							{
								contactIntent.putExtra("url", AppConfig.contactUrl);
							}

							SettingActivity.this.startActivityForResult(contactIntent, 0);
						}
						else if(selectedMenu.toLowerCase().contains("login"))
						{
							// Guest login goes through the shelf tab: the tab is switched to
							// "mybook" and that tab's activity is asked to log out.
							tabActivity.getTabHost().setCurrentTabByTag("mybook");
							((MyBookActivity)tabActivity.getLocalActivityManager().getActivity("mybook")).logout();
						}
					}
					else
					{
						// Order matters in this chain: "sync reading page across devices" also
						// contains "devices", so the sync reading page test must come before the
						// devices test, or that row would open the device list.
						if(selectedMenu.toLowerCase().contains("my subscription"))
						{
							Intent subscriptionIntent = new Intent(SettingActivity.this, WebViewClientActivity.class);

							if(GlobalVariables.isTablet(SettingActivity.this))
							{
								subscriptionIntent.putExtra("url", AppConfig.subscriptionTabletUrl);
							}
							else
							{
								subscriptionIntent.putExtra("url", AppConfig.subscriptionUrl);
							}

							SettingActivity.this.startActivityForResult(subscriptionIntent, 0);
						}
						else if(selectedMenu.toLowerCase().contains("my privilege"))
						{
							Intent privilegeIntent = new Intent(SettingActivity.this, WebViewClientActivity.class);
							privilegeIntent.putExtra("url", AppConfig.privilegeUrl);
							startActivityForResult(privilegeIntent, CHECK_PRIVILEGE_ACTIVITY_REQUEST_CODE);
						}
						else if(selectedMenu.toLowerCase().contains("order history"))
						{
							Intent orderHistoryIntent = new Intent(SettingActivity.this, WebViewClientActivity.class);
							orderHistoryIntent.putExtra("url", AppConfig.orderHistoryUrl);

							startActivityForResult(orderHistoryIntent, 0);
						}
						else if(selectedMenu.toLowerCase().contains("sync reading page")) {
							// toggled by the switch in the row itself
						} else if(selectedMenu.toLowerCase().contains("sort my shelf by"))
						{
							sortPosition = position;
							showSortDialog();

						}else if(selectedMenu.toLowerCase().contains("store option"))
						{
							showStoreDialog(position);
						}
						else if(selectedMenu.toLowerCase().contains("devices"))
						{
							// The device list opens in the in-app web view; only the nip flavor
							// adds the username and filePath extras.
							Intent VDintent = new Intent(SettingActivity.this, WebViewClientActivity.class);
							VDintent.putExtra("url", AppConfig.deviceListUrl);

							if("nip".equals(BUILD_FLAVOR))
							{
								VDintent.putExtra("username", GlobalVariables.userProfile.getUserName());
								VDintent.putExtra("password", GlobalVariables.userProfile.filePath);
							}

							SettingActivity.this.startActivityForResult(VDintent, 0);
						}
						else if(selectedMenu.toLowerCase().contains("sync my"))
						{
							showMyBookTab();
						}
						else if(selectedMenu.toLowerCase().contains("thumbnails"))
						{
							showLoadingDialog("Delete Thumbnails", "Deleting...", true, false);

							new AsyncTask<Void, Void, Void>(){
								@Override
								protected Void doInBackground(Void... params) {
									GlobalVariables.dbHelper.getWritableDatabase().execSQL("DELETE FROM items WHERE path = ?;", new String[]{GlobalVariables.imgsPath});

									Item itemTemplate = new Item();
									MediaSelection selectionTemplate = new MediaSelection();

									String filter = "path = \"" + GlobalVariables.imgsPath + "\"";
									selectionTemplate.deleteAllLocal(filter);
									itemTemplate.deleteAllLocal(filter);

									GlobalVariables.setLastDownloadTimestamp(0);
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									dismissLoadingDialog();
								}
							}.execute();
						}
						else if(selectedMenu.toLowerCase().contains("edit profile"))
						{
							// Profile editing is started from the main tab activity, so its result
							// goes there rather than to onActivityResult here. CUB and NIP replace
							// the native screen with a web page, NIP adding filePath to the
							// address.
							MainTabViewActivity mainTab = GlobalVariables.mainTabActivity;
							GlobalVariables.verboseLog();
							Intent intent = new Intent(mainTab.getApplicationContext(), EditProfileActivity.class);

							// these vendors edit the profile on a web page
							if (AppConfig.vendorCode.equals("CUB")) {
								intent = new Intent(mainTab.getApplicationContext(), WebViewClientActivity.class);
								intent.putExtra("url", "https://secure.store-one.example/e-book/EditProfile_app_ebook.php");
							}

							if(AppConfig.vendorCode.equals("NIP"))
							{
								intent = new Intent(mainTab.getApplicationContext(), WebViewClientActivity.class);
								intent.putExtra("url", "https://www.store-two.example/reader/member-edit-profile/" + GlobalVariables.userProfile.filePath);
							}

							mainTab.startActivityForResult(intent, EDIT_PROFILE_ACTIVITY_REQUEST_CODE);
						}
						else if(selectedMenu.toLowerCase().contains("change password"))
						{
							MainTabViewActivity mainTab = GlobalVariables.mainTabActivity;
							GlobalVariables.verboseLog();
							Intent intent = new Intent(mainTab.getApplicationContext(), ChangePasswordActivity.class);

							// Same pattern as profile editing: CUB and NIP switch to a web page,
							// NIP adding the user name to the address, and every other vendor gets
							// ChangePasswordActivity.
							if (AppConfig.vendorCode.equals("CUB")) {
								intent = new Intent(mainTab.getApplicationContext(), WebViewClientActivity.class);
								intent.putExtra("url", "https://secure.store-one.example/e-book/ChangePass.php");
							}

							if(AppConfig.vendorCode.equals("NIP"))
							{
								intent = new Intent(mainTab.getApplicationContext(), WebViewClientActivity.class);
								intent.putExtra("url", "https://www.store-two.example/reader/member-change-password/" + GlobalVariables.userProfile.getUserName());
							}

							mainTab.startActivityForResult(intent, CHANGE_PASSWORD_ACTIVITY_REQUEST_CODE);
						}
						else if(selectedMenu.toLowerCase().contains("contact us"))
						{
							Intent contactIntent = new Intent(SettingActivity.this, WebViewClientActivity.class);

							if(GlobalVariables.isTablet(SettingActivity.this))
							{
								contactIntent.putExtra("url", AppConfig.contactTabletUrl);
							}
							else
							{
								contactIntent.putExtra("url", AppConfig.contactUrl);
							}

							SettingActivity.this.startActivityForResult(contactIntent, 0);
						}
						else if(selectedMenu.contains("\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e20\u0e32\u0e29\u0e32"))
						{
							// The language dialog sets nothing itself: tapping an option checks a
							// radio button, and the radio group's listener then saves and applies
							// the language.
							languageDialog = new Dialog(getParent());
							languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listviewdialoglayout, null, false);
							final TextView titleTextView = (TextView) layout.findViewById(R.id.listviewDialogTextView);
							ListView languageListView = (ListView) layout.findViewById(R.id.listviewDialogListView);

							layout.setBackgroundColor(Color.parseColor(GlobalVariables.dialogBackgroundColor));
							if(GlobalVariables.getEffectiveLanguageMode() == 0) titleTextView.setText("\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e20\u0e32\u0e29\u0e32");
							else titleTextView.setText("Change Language");

							titleTextView.getLayoutParams().height = (int) (60 * textScale);
							titleTextView.setTextSize(30 * fontScale);
							titleTextView.setBackgroundColor(getResources().getColor(R.color.app_theme_main_color));
							titleTextView.setTypeface(typeface);

							OptionListAdapter adapter = new OptionListAdapter(SettingActivity.this, languageOptions);

							languageListView.setAdapter(adapter);

							languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick(AdapterView<?> arg0, View v, int id, long arg3) {

									// Option 0 checks Thai and 1 checks English, matching the
									// order of languageOptions.
									if (id == 0) languageModeRadioGroup.check(thaiRadioButton.getId());
									else if (id == 1) languageModeRadioGroup.check(engRadioButton.getId());

									languageDialog.dismiss();
								}
							});

							languageDialog.setContentView(layout);
							languageDialog.show();
						}
						else if(selectedMenu.contains("Lock screen with password"))
						{
							// handled by the switch in the row itself
						}
						else if(selectedMenu.contains("My The 1 Card"))
						{
							// Reloads the profile if it is missing, then shows a request to log in
							// when the profile has no URL, and opens the customer info page
							// otherwise.
							if(GlobalVariables.userProfile == null)
							{
								GlobalVariables.loadUserProfile(SettingActivity.this);
							}

							if(!GlobalVariables.userProfile.hasUrl())
							{
								showRequestTheOneLoginDialog(SettingActivity.this);
							}
							else
							{
								Intent cardIntent = new Intent(SettingActivity.this, WebViewClientActivity.class);
								cardIntent.putExtra("url", AppConfig.customerInfoUrl);

								SettingActivity.this.startActivityForResult(cardIntent, 0);

							}

						}
						else if(selectedMenu.toLowerCase().contains("logout"))
						{
							// Logout runs in the shelf tab's activity after switching to it, so
							// the tab with tag "mybook" must hold a MyBookActivity.
							tabActivity.getTabHost().setCurrentTabByTag("mybook");
							((MyBookActivity)tabActivity.getLocalActivityManager().getActivity("mybook")).logout();
						}
					}
				}
			}
		});
	}

	/**
	 * Switches to the "mybook" tab and calls syncMyBooks(true) on its activity; it needs
	 * tabActivity from setupMenu.
	 */
	public final void showMyBookTab()
	{
		tabActivity.getTabHost().setCurrentTabByTag("mybook");

		((MyBookActivity)tabActivity.getLocalActivityManager().getActivity("mybook")).syncMyBooks(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The adapter is rebound on every resume, so a login or logout that happened elsewhere
		// switches the list between the guest and signed-in menus.
		if(GlobalVariables.isMebUser){
			menuListView.setAdapter(guestAdapter);

		}else{
			menuListView.setAdapter(mainAdapter);
		}

		updateHeaderLayout();

		// sortOrder is rebuilt from the current view mode; for example, view mode 1 gives
		// sortOptionsThai[1] in Thai mode and "Title" in English.
		if(GlobalVariables.getEffectiveLanguageMode() == 0)
			sortOrder = sortOptionsThai[GlobalVariables.getViewMode()];
		else sortOrder = sortOptionsEnglish[GlobalVariables.getViewMode()];

		// Redraws the signed-in rows so the sort, store and switch rows pick up values changed
		// while the screen was hidden.
		mainAdapter.notifyDataSetChanged();

		updateUserInfo();
		
	}

	/**
	 * Both adapters are created in setupMenu; onResume calls methods on both, so it relies on
	 * setupMenu having run first.
	 */
	SettingsListAdapter mainAdapter;
	ShelfMenuAdapter guestAdapter;

	/** Menu adapter used for signed-in users. **/
	public final class SettingsListAdapter extends BaseAdapter {

		public SettingsListAdapter() {
		}

		/**
		 * Chooses the count with the same brand, legacy flag and order checks that getItem and
		 * getView use: NIP 11, CUB 12, legacy 14, order 1 gives 14, otherwise 12.
		 */
		public int getCount() {
			if("NIP".equals(AppConfig.brandCode))
			{
				return nipMenuEnglish.length;
			}
			else if("CUB".equals(AppConfig.brandCode))
			{
				return cubMenuEnglish.length;
			}
			else if("NIP".equals(AppConfig.brandCode))
			{
				return nipMenuEnglish.length;
			}
			else
			{
				if(AppConfig.isOneLegacy) return theOneMenuEnglish.length;
				else {
					// userProfile must be loaded here; its order field picks the full menu (1) or
					// the alternative menu (any other value).
					if (GlobalVariables.userProfile.order == 1)
						return fullMenuEnglish.length;
					else return altMenuEnglish.length;
				}

			}
		}

		/**
		 * Returns the English key for the position, which the click listener matches with
		 * lowercase contains.
		 */
		public Object getItem(int position) {
			if("NIP".equals(AppConfig.brandCode))
			{
				return nipMenuEnglish[position];
			}
			else if("CUB".equals(AppConfig.brandCode))
			{
				return cubMenuEnglish[position];
			}
			else if("NIP".equals(AppConfig.brandCode))
			{
				return nipMenuEnglish[position];
			}
			else
			{
				if(AppConfig.isOneLegacy) return theOneMenuEnglish[position];
				else {
					if (GlobalVariables.userProfile.order == 1)
						return fullMenuEnglish[position];
					else return altMenuEnglish[position];
				}
			}
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh row every time: a label with id 5001 on the left and a hidden switch
		 * image with id 5002 on the right. The image is made visible only for rows that toggle a
		 * setting.
		 */
		public View getView(final int position, View convertView, ViewGroup parent){
			RelativeLayout rel = new RelativeLayout(SettingActivity.this);

			rel.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, (int)(50* textScale)));
			rel.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			final ImageView imgView = new ImageView(SettingActivity.this);
			imgView.setId(5002);
			imgParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imgParam.addRule(RelativeLayout.CENTER_VERTICAL);
			imgView.setLayoutParams(imgParam);
			imgView.setVisibility(View.GONE);
			TextView textView = new TextView(SettingActivity.this);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			textView.setLayoutParams(param);
			textView.setId(5001);
			textView.setPadding(20, 0, 10, 0);
			rel.addView(textView);
			rel.addView(imgView);

			if(GlobalVariables.isTablet(SettingActivity.this))
			{
				imgView.getLayoutParams().height = (int) GlobalVariables.dpToPx(30, SettingActivity.this);
				imgView.getLayoutParams().width = (int) GlobalVariables.dpToPx(80, SettingActivity.this);
			}
			else
			{
				imgView.getLayoutParams().height = (int) GlobalVariables.dpToPx(24, SettingActivity.this);
				imgView.getLayoutParams().width = (int) GlobalVariables.dpToPx(60, SettingActivity.this);

			}

			textView.setTextSize(28 * fontScale);
			textView.setTypeface(typeface);

			// NIP rows take their label from the Thai or English array, but decide on a switch by
			// the English entry at the same position.
			if("NIP".equals(AppConfig.brandCode))
			{
				String[] mainMenu;

				if(GlobalVariables.getEffectiveLanguageMode() == 0) mainMenu = nipMenuThai;
				else mainMenu = nipMenuEnglish;

				textView.setText(mainMenu[position]);
				textView.setTextColor(getResources().getColor(R.color.defaulttextcolor));

				if(nipMenuEnglish[position].equals("Sync reading page across devices"))
				{
					imgView.setVisibility(View.VISIBLE);

					int state = getSyncState();

					if(state == 1) imgView.setBackgroundResource(R.drawable.switch_on);
					else imgView.setBackgroundResource(R.drawable.switch_off);

					imgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// The toggle flips the UserSettings flag first, then picks the image
							// from the new value, so the image shows the state that was actually
							// saved.
							UserSettings readerSettings = UserSettings.getInstance();
							readerSettings.setSyncReadingPageEnabled(!readerSettings.isSyncReadingPageEnabled());

							if(readerSettings.isSyncReadingPageEnabled())
							{
								imgView.setBackgroundResource(R.drawable.switch_on);
							}
							else
							{
								imgView.setBackgroundResource(R.drawable.switch_off);
							}
						}
					});
				}else if(nipMenuEnglish[position].equals("Allow Google Analytics"))
				{
					// Same analytics switch as in the guest adapter: the state comes from the
					// users table when the row is drawn and is read again on each tap.
					boolean googleAnalyticsOn = isGoogleAnalyticsOn();

					imgView.setVisibility(View.VISIBLE);

					if(googleAnalyticsOn) imgView.setBackgroundResource(R.drawable.switch_on);
					else imgView.setBackgroundResource(R.drawable.switch_off);


					imgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();

							if(isGoogleAnalyticsOn())
							{
								AnalyticsTracker.getInstance().enabled = false;
								imgView.setBackgroundResource(R.drawable.switch_off);
								db.execSQL("UPDATE users SET allow_google_analytics = 0 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
							}
							else
							{
								AnalyticsTracker.getInstance().enabled = true;
								imgView.setBackgroundResource(R.drawable.switch_on);
								db.execSQL("UPDATE users SET allow_google_analytics = 1 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
							}

							db.close();

						}
					});
				}
			}
			else
			{
				// The profile is needed below to read order for the menu choice.
				if(GlobalVariables.userProfile == null)
				{
					GlobalVariables.loadUserProfile(SettingActivity.this);
				}

				// mainMenu holds the shown labels, altMenu the English keys
				String[] mainMenu;
				String[] altMenu;

				// mainMenu supplies the shown label and altMenu the English key at the same
				// position; CUB uses the English array for both.
				if("CUB".equals(AppConfig.brandCode))
				{
					altMenu = cubMenuEnglish;
					mainMenu = cubMenuEnglish;
				}
				else
				{
					if(AppConfig.isOneLegacy)
					{
						altMenu = theOneMenuEnglish;

						if(GlobalVariables.getEffectiveLanguageMode() == 0)  mainMenu = theOneMenuThai;
						else mainMenu = theOneMenuEnglish;
					}
					else
					{
						GlobalVariables.debugLog();

						if(GlobalVariables.userProfile.order == 1)
						{
							altMenu = fullMenuEnglish;

							if(GlobalVariables.getEffectiveLanguageMode() == 0) mainMenu = fullMenuThai;
							else mainMenu = fullMenuEnglish;

						}
						else
						{
							altMenu = altMenuEnglish;

							if(GlobalVariables.getEffectiveLanguageMode() == 0) mainMenu = altMenuThai;
							else mainMenu = altMenuEnglish;
						}

					}
				}

				textView.setTextColor(Color.BLACK);

				textView.setText(mainMenu[position]);

				// Rows are recognised by exact equality with the English key, so a key edited in
				// one array and not in the others stops the row from getting its switch or value.
				if(altMenu[position].equals("Sync reading page across devices"))
				{
					imgView.setVisibility(View.VISIBLE);

					int state = getSyncState();

					if(state == 1) imgView.setBackgroundResource(R.drawable.switch_on);
					else imgView.setBackgroundResource(R.drawable.switch_off);

					imgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							UserSettings readerSettings = UserSettings.getInstance();
							readerSettings.setSyncReadingPageEnabled(!readerSettings.isSyncReadingPageEnabled());

							if(readerSettings.isSyncReadingPageEnabled())
							{
								imgView.setBackgroundResource(R.drawable.switch_on);
							}
							else
							{
								imgView.setBackgroundResource(R.drawable.switch_off);
							}
						}
					});
				}else if(altMenu[position].equals("Sort My Shelf by"))
				{
					// The sort row shows the current sortOrder after the localized label, for
					// example "Sort My Shelf by: Publisher".
					if(GlobalVariables.getEffectiveLanguageMode() == 0)
						textView.setText("\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e0a\u0e31\u0e49\u0e19: " + sortOrder);
					else textView.setText("Sort My Shelf by: " + sortOrder);

				}else if(altMenu[position].equals("Store option"))
				{
					// The store row shows the current layout: option 1 (list) when isStoreAsList()
					// is true and option 0 (grid) otherwise.
					if(GlobalVariables.getEffectiveLanguageMode() == 0)
						textView.setText("\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e02\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d: " + (GlobalVariables.isStoreAsList() ?
								storeOptionsThai[1] : storeOptionsThai[0]));
					else textView.setText("Store option: " + (GlobalVariables.isStoreAsList() ?
							storeOptionsEnglish[1] : storeOptionsEnglish[0]));
				}else if(altMenu[position].equals("Allow Google Analytics"))
				{
					// Analytics switch: the state is read from the users table when the row is
					// drawn, and each tap flips the tracker and the stored value together.
					boolean googleAnalyticsOn = isGoogleAnalyticsOn();

					imgView.setVisibility(View.VISIBLE);

					if(googleAnalyticsOn) imgView.setBackgroundResource(R.drawable.switch_on);
					else imgView.setBackgroundResource(R.drawable.switch_off);


					imgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();

							if(isGoogleAnalyticsOn())
							{
								AnalyticsTracker.getInstance().enabled = false;
								imgView.setBackgroundResource(R.drawable.switch_off);
								db.execSQL("UPDATE users SET allow_google_analytics = 0 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
							}
							else
							{
								AnalyticsTracker.getInstance().enabled = true;
								imgView.setBackgroundResource(R.drawable.switch_on);
								db.execSQL("UPDATE users SET allow_google_analytics = 1 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
							}

							db.close();

						}
					});
				}
				else if(altMenu[position].equals("Epub light mode"))
				{
					// Toggles the in-memory profile flag epubLightMode and redraws the switch from
					// the new value; nothing is written to the database here.
					boolean epubLightModeOn = GlobalVariables.userProfile.epubLightMode;

					imgView.setVisibility(View.VISIBLE);

					if(epubLightModeOn) imgView.setBackgroundResource(R.drawable.switch_on);
					else imgView.setBackgroundResource(R.drawable.switch_off);


					imgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							if(GlobalVariables.userProfile == null)
							{
								GlobalVariables.loadUserProfile(getSettingActivity());
							}

							boolean current = GlobalVariables.userProfile.epubLightMode;

							GlobalVariables.userProfile.epubLightMode = !current;

							imgView.setBackgroundResource(GlobalVariables.userProfile.epubLightMode?R.drawable.switch_on:R.drawable.switch_off);
						}
					});
				}else if(altMenu[position].equals("Use Invert background color in viewer"))
				{
					boolean useInvertBackgroundOn = isInvertBackgroundOn();

					imgView.setVisibility(View.VISIBLE);

					if(useInvertBackgroundOn) imgView.setBackgroundResource(R.drawable.switch_on);
					else imgView.setBackgroundResource(R.drawable.switch_off);


					imgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// A stored value of exactly 1 becomes 0 and any other value becomes 1.
							// UserSettings and users.pdf_invert_background are both updated, so
							// the viewer setting and the stored row agree.
							SQLiteDatabase db;

							if (UserSettings.getInstance().getPdfInvertBackground() == 1) {
								UserSettings.getInstance().setPdfInvertBackground(0);
								imgView.setBackgroundResource(R.drawable.switch_off);
								db = GlobalVariables.dbHelper.getReadableDatabase();
								db.execSQL("UPDATE users SET pdf_invert_background = 0 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
							}
							else {
								UserSettings.getInstance().setPdfInvertBackground(1);
								imgView.setBackgroundResource(R.drawable.switch_on);
								db = GlobalVariables.dbHelper.getReadableDatabase();
								db.execSQL("UPDATE users SET pdf_invert_background = 1 WHERE user_name = ? ;", new Object[] {GlobalVariables.userProfile.getUserName()});
							}

							db.close();

						}
					});
				}
				else if(altMenu[position].equals("Lock screen with password"))
				{
					// type is fixed when the row is drawn: 1 if a passcode is set, 0 if not. It is
					// passed to AppLockActivity both as the "type" extra and as the request code.
					imgView.setVisibility(View.VISIBLE);

					// 1 when a passcode is already set
					final int type = Controller.getInstance().state.isPasscodeSet() ? 1 : 0;

					GlobalVariables.verboseLog();

					if(type != 0) imgView.setBackgroundResource(R.drawable.switch_on);
					else imgView.setBackgroundResource(R.drawable.switch_off);

					imgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							Intent intentSet = new Intent(getSettingActivity(), AppLockActivity.class);
							intentSet.putExtra("type", type);

							getSettingActivity().startActivityForResult(intentSet, type);

						}
					});

				}
			}

			return rel;
		}

		/**
		 * Gives the row listeners the outer activity as the context for intents and for profile
		 * loading.
		 */
		final SettingActivity getSettingActivity()
		{
			return SettingActivity.this;
		}
	}
}
