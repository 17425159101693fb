/*
 * Builds the settings tab of the e-ink interface: a header with the app name, version and current
 * user, a Thai/English radio group, and a list of menu entries drawn from shared menu groups.
 * onCreate loads the user profile if needed, builds the static menu groups once, derives the
 * layout and text scales, binds the views, reads the stored language mode from the users table and
 * then calls setupViews. setupViews must run after the views are bound, because it dereferences
 * them. It picks the guest or main adapter from GlobalVariables.isMebUser and routes list clicks
 * by matching label text. Both adapters read the same menuSections, scales and typeface, and
 * choose between labels and localizedLabels when ActivityCompat21.a.d is 0.
 */
package com.belroto.meb.eink;

import android.annotation.SuppressLint;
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.WebViewClientActivity;

import unnamed.AppConfig;
import unnamed.FontUtil;
import unnamed.UserSettings;
import unnamed.SettingMenu;
import unnamed.SettingMenuProvider;
import unnamed.SettingMenuType;

/**
 * The click routing lowercases labels with the default locale, which this annotation lets pass
 * lint.
 */
@SuppressLint("DefaultLocale")
public class EinkMainSettingActivity extends ASKActivity {
	/**
	 * Shows the app name and the installed version name; set in setupViews.
	 */
	private TextView headerTextView;
	private TextView usernameTextView;
	private TextView displayNameTextView;
	/**
	 * Shared UserSettings instance; the language radio listener records the chosen language on it
	 * through setSecondLanguage.
	 */
	private UserSettings menuData;

	/**
	 * Alias of the static UserSettings.menuItems. With app code "ONE" it holds one group;
	 * otherwise index 0 is the guest group, 1 the user group and 2 the pub group. In each group,
	 * labels and localizedLabels are read at the same row position.
	 */
	private SettingMenu[] menuSections;
	/**
	 * Parent tab host, captured in setupViews; click handlers use it to switch to the "mybook" tab
	 * and fetch the EinkActivity registered under that tag.
	 */
	private TabActivity tabActivity;

	static {
		new StringBuilder("https://").append(AppConfig.serverHost)
				.append("/private/meb/api/released/index.php");
		new StringBuilder("http://").append(AppConfig.serverHost)
				.append("/private/meb/api/released/index.php");
	}

	/**
	 * Stays null until onCreate binds it; setupViews returns early while it is null.
	 */
	private ListView menuListView;

	private LinearLayout headerLayout;

	/**
	 * Recreated on each full setupViews pass; onResume and the radio listener call
	 * notifyDataSetChanged on it, so setupViews must have built it first.
	 */
	EinkMainSettingActivity.MainMenuAdapter mainMenuAdapter;

	EinkMainSettingActivity.GuestMenuAdapter guestMenuAdapter;

	/**
	 * 0 before the list is built, 1 once set up for a guest (isMebUser true), 2 once set up for a
	 * signed-in user; setupViews skips rebuilding while this matches the current mode.
	 */
	private int menuState;
	private TextView settingTextLabel;

	private RadioGroup languageModeRadioGroup;
	private RadioButton thaiRadioButton;
	private RadioButton engRadioButton;

	/**
	 * display_name from the users row, cached by refreshUserInfo for refreshLabels; stays null
	 * until a matching row is read.
	 */
	private String displayName;

	private Typeface typeface;

	/**
	 * Pixels per dp, taken from GlobalVariables.dpToPx(1).
	 */
	private float densityScale;

	/**
	 * Multiplier for row, header and radio heights, computed in onCreate.
	 */
	float layoutScale;

	/**
	 * Multiplier for text sizes: layoutScale times the FontUtil density factor.
	 */
	float textScale;

	/**
	 * Scales start at 1 so sizes keep their base values until onCreate computes them; menuState 0
	 * marks the list as not yet built.
	 */
	public EinkMainSettingActivity() {
		menuState = 0;
		densityScale = 1F;
		layoutScale = 1F;
		textScale = 1F;
	}

	/**
	 * Sets the header height and the user lines. For a guest (isMebUser true) only the fixed label
	 * is set; otherwise the username comes from the profile and the display name from the users
	 * row with that user_name. Example: layoutScale 1.6 gives a header 184 px high.
	 */
	private void refreshUserInfo() {

		headerLayout.getLayoutParams().height = (int) (115F * layoutScale);
		if (GlobalVariables.isMebUser) {
			usernameTextView.setText("Unregistered User");
			displayNameTextView.setVisibility(View.VISIBLE);
		} else {
			displayNameTextView.setVisibility(View.VISIBLE);
			usernameTextView.setText((new StringBuilder()).append("Username: ")
					.append(GlobalVariables.userProfile.getUserName()).toString());
			// The database is opened on each call and closed in finally together with the cursor,
			// so no handle stays open after the call.
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT * FROM users WHERE user_name = ?;",
					new String[] { GlobalVariables.userProfile.getUserName() });

			try {
				// With no matching row, the display-name view and displayName both keep their
				// previous values.
				if (cursor.moveToFirst()) {
					StringBuilder s = new StringBuilder(
							"Display name :: ");
					s.append(
							cursor.getString(cursor
											.getColumnIndex("display_name")))
							.append(" isGuestMode :: ")
							.append(GlobalVariables.isMebUser);
					GlobalVariables.logDebug();
					displayName = cursor.getString(cursor
							.getColumnIndex("display_name"));
					displayNameTextView.setText((new StringBuilder())
							.append("Display name: ")
							.append(cursor.getString(cursor
									.getColumnIndex("display_name")))
							.toString());

				}
			} catch (SQLiteException sqle) {
				// A query error is printed and the header keeps whatever text it already had.
				sqle.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Rewrites the header labels for the current language and calls updateEditButton on the main
	 * tab activity in both branches. The guest check comes after the username lines, so its fixed
	 * text overwrites them.
	 */
	public final void refreshLabels() {

		// Language mode 0 shows the Thai labels
		if (ActivityCompat21.a.d == 0) {

			GlobalVariables.mainTabActivity.updateEditButton();

			usernameTextView.setText(("ชื่อยูเซอร์: "
					+ GlobalVariables.userProfile.getUserName()));
			displayNameTextView.setText(("ชื่อที่ให้คนอื่นเห็น: " + displayName));
			settingTextLabel.setText("ตั้งค่า");

			if (GlobalVariables.isMebUser) {
				usernameTextView.setText("ชื่อ: ไม่ได้ล็อกอิน");
				displayNameTextView.setText("ชื่อที่แสดงให้คนอื่นเห็น: ไม่ระบุชื่อ");
			}
		} else {

			GlobalVariables.mainTabActivity.updateEditButton();

			usernameTextView.setText(("Username: " + GlobalVariables.userProfile
					.getUserName()));
			displayNameTextView.setText(("Display name: " + displayName));
			settingTextLabel.setText("Setting");

			if (GlobalVariables.isMebUser) {
				usernameTextView.setText("Username: No Login");
				displayNameTextView.setText("Display name: Anonymous");
			}
		}
	}

	/**
	 * Builds the header and picks the adapter for the current user mode. It returns early while
	 * the list view is unbound or when menuState already matches the mode. For example, a second
	 * call for a guest finds menuState 1 and does nothing, while the first call after login finds
	 * 1 with isMebUser false and rebuilds.
	 */
	public final void setupViews() {

		if (menuListView == null || menuState == 1 && GlobalVariables.isMebUser
				|| menuState == 2 && !GlobalVariables.isMebUser) {
			return;
		}

		Resources res = getResources();

		if (GlobalVariables.isMebUser) {
			res.getStringArray(R.array.setting_menu_guest);
			menuState = 1;
		} else {
			res.getStringArray(R.array.setting_menu);
			menuState = 2;
		}

		headerTextView = (TextView) findViewById(R.id.headerTextView);
		// Stays empty if the package lookup fails, so the header then ends with "ver.".
		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		headerTextView.setText((new StringBuilder()).append(AppConfig.appName).append(" for Android - ver.").append(appVersion)
				.toString());
		usernameTextView = (TextView) findViewById(R.id.usernameTextView);
		displayNameTextView = (TextView) findViewById(R.id.displaynameTextView);

		headerTextView.setTypeface(typeface);
		usernameTextView.setTypeface(typeface);
		displayNameTextView.setTypeface(typeface);
		thaiRadioButton.setTypeface(typeface);
		engRadioButton.setTypeface(typeface);
		// Header texts and radio buttons share a base of 28. With textScale 1.2 the text size is
		// 33.6; with layoutScale 1.6 the height is 44 px, because the int cast truncates 44.8.
		headerTextView.setTextSize(28F * textScale);
		headerTextView.getLayoutParams().height = (int) (28F * layoutScale);
		displayNameTextView.setTextSize(28F * textScale);
		displayNameTextView.getLayoutParams().height = (int) (28F * layoutScale);
		usernameTextView.setTextSize(28F * textScale);
		usernameTextView.getLayoutParams().height = (int) (28F * layoutScale);

		languageModeRadioGroup.getLayoutParams().height = (int) (28F * layoutScale);
		thaiRadioButton.setTextSize(28F * textScale);
		thaiRadioButton.getLayoutParams().height = (int) (28F * layoutScale);
		engRadioButton.setTextSize(28F * textScale);
		engRadioButton.getLayoutParams().height = (int) (28F * layoutScale);

		menuListView.setBackgroundColor(Color.WHITE);

		// Fills the user lines before the adapters are created, so the header is current when the
		// list first draws.
		refreshUserInfo();

		mainMenuAdapter = new EinkMainSettingActivity.MainMenuAdapter();
		guestMenuAdapter = new EinkMainSettingActivity.GuestMenuAdapter();
		if (!GlobalVariables.isMebUser) {
			menuListView.setAdapter(mainMenuAdapter);
		} else {
			menuListView.setAdapter(guestMenuAdapter);
		}

		// getParent is cast to TabActivity, so this screen must be hosted in a TabActivity for the
		// tab-switching branches below.
		tabActivity = (TabActivity) getParent();
		final EinkMainSettingActivity activity = this;
		menuListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// getItemAtPosition returns the adapter's labels entry, never the
						// localized one, so the English phrase matching below works whichever
						// language is shown.
						String selectedMenu = (String) menuListView
								.getItemAtPosition(position);
						LogD("MainSettingActivity",
								(new StringBuilder())
										.append("selectedMenu = ")
										.append(selectedMenu.toLowerCase())
										.toString());
						// Matching uses contains on the lowercased label, so the first branch
						// whose phrase appears wins; only "My The 1 Card" is matched
						// case-sensitively.
						if (selectedMenu.toLowerCase().contains("sync my")) {
							tabActivity.getTabHost().setCurrentTabByTag(
									"mybook");
							EinkActivity einkActivity = (EinkActivity) tabActivity
									.getLocalActivityManager().getActivity(
											"mybook");
							// The shelf tab is shown first, then syncing is delegated to the
							// activity registered under "mybook".
							einkActivity.syncBooks();
						} else if (selectedMenu.toLowerCase().contains(
								"contact us")) {
							Intent i = new Intent(activity,
									WebViewClientActivity.class);
							// Tablets and phones load different contact pages.
							if (GlobalVariables.isTablet(activity)) {
								i
										.putExtra("url",
												AppConfig.contactTabletUrl);
							} else {
								i.putExtra("url", AppConfig.contactUrl);
							}
							startActivityForResult(i, 0);
						} else if (selectedMenu.contains("My The 1 Card")) {
							// The profile is reloaded if it is null, because hasUrl is read from
							// it next.
							if (GlobalVariables.userProfile == null) {
								GlobalVariables.loadUserProfile((Context) activity);
							}

							// Without a url on the profile, the user is asked to log in instead of
							// being sent to the customer page.
							if (!GlobalVariables.userProfile.hasUrl()) {
								ASKActivity.showRequestTheOneLoginDialog(activity);
							} else {
								Intent i = new Intent(activity,
										WebViewClientActivity.class);
								i.putExtra("url",
										AppConfig.customerInfoUrl);
								startActivityForResult(i, 0);
							}
						} else if (selectedMenu.toLowerCase().contains(
								"logout")) {
							tabActivity.getTabHost().setCurrentTabByTag(
									"mybook");
							EinkActivity einkActivity = (EinkActivity) tabActivity
									.getLocalActivityManager().getActivity(
											"mybook");
							// The guest adapter is set before logout, so the list already shows
							// guest entries when the shelf activity logs out.
							menuListView.setAdapter(guestMenuAdapter);
							einkActivity.logout();
						} else if (selectedMenu.toLowerCase().contains(
								"advance setting")) {
							Intent i = new Intent(activity,
									EinkSettingActivity.class);
							// The three settings branches start EinkSettingActivity and differ
							// only in the "setting type" extra they pass.
							i.putExtra("setting type", "advance setting");
							startActivityForResult(i, 0);
						} else if (selectedMenu.toLowerCase().contains(
								"account setting")) {
							Intent i = new Intent(activity,
									EinkSettingActivity.class);
							i.putExtra("setting type", "account setting");
							startActivityForResult(i, 0);
						} else if (selectedMenu.toLowerCase().contains(
								"my shelf setting")) {
							Intent i = new Intent(activity,
									EinkSettingActivity.class);
							i.putExtra("setting type", "my shelf setting");
							startActivityForResult(i, 0);
						}

						new StringBuilder(
								"testestestestestestes = ").append(
								selectedMenu.toLowerCase());
						GlobalVariables.logDebug();

					}

				});
	}

	/**
	 * language_mode read from the users row in onCreate; stays 0 if no row matches.
	 */
	private int languageMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets get a separate layout; both layouts must contain every view id looked up below.
		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.einkmainsettinglayouttablet);
		} else {
			setContentView(R.layout.einkmainsettinglayout);
		}
		// The profile must exist before the users query below, which reads its user name.
		if (GlobalVariables.userProfile == null) {
			LogD("MainSettingActivity",
					"GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile((Context) this);
		}

		menuData = UserSettings.getInstance();

		// Build the shared menu groups once
		if (UserSettings.menuItems == null) {
			// The "ONE" app gets a single user-one group; any other app code gets guest, user and
			// pub groups at indexes 0 to 2, which the adapters rely on.
			if ("ONE".equals(AppConfig.appCode)) {
				SettingMenu[] groups = new SettingMenu[1];
				SettingMenuProvider.getInstance();
				SettingMenuType userOneType = SettingMenuType.SETTING_MENU_ARR_USER_ONE;
				String[] titles = SettingMenuProvider.getUserOneTitles();
				String[] thaiTitles = SettingMenuProvider.getUserOneThaiTitles();
				groups[0] = new SettingMenu(userOneType, titles, thaiTitles);
				UserSettings.menuItems = groups;
			} else {
				SettingMenu[] groups = new SettingMenu[3];
				SettingMenuProvider.getInstance();
				SettingMenuType guestType = SettingMenuType.SETTING_MENU_ARR_GUEST;
				String[] guestTitles = UserSettings.settingMenuProvider.guestTitles;
				String[] guestThaiTitles = UserSettings.settingMenuProvider.guestThaiTitles;
				groups[0] = new SettingMenu(guestType, guestTitles, guestThaiTitles);
				SettingMenuProvider.getInstance();
				SettingMenuType userType = SettingMenuType.SETTING_MENU_ARR_USER;
				String[] userTitles = UserSettings.settingMenuProvider.userTitles;
				String[] userThaiTitles = UserSettings.settingMenuProvider.userThaiTitles;
				groups[1] = new SettingMenu(userType, userTitles, userThaiTitles);
				SettingMenuProvider.getInstance();
				SettingMenuType pubType = SettingMenuType.SETTING_MENU_ARR_PUB;
				String[] pubTitles = UserSettings.settingMenuProvider.pubTitles;
				String[] pubThaiTitles = UserSettings.settingMenuProvider.pubThaiTitles;
				groups[2] = new SettingMenu(pubType, pubTitles, pubThaiTitles);
				UserSettings.menuItems = groups;
			}
		}
		menuSections = UserSettings.menuItems;

		// Worked example: on a tablet baseScale is 0.8. If dpToPx(1) returns 2 and the width scale
		// is 1, layoutScale is 1.6; a density factor of 0.75 then gives textScale 1.2.
		float baseScale = 1F;
		if (GlobalVariables.isTablet(this)) {
			baseScale = 0.8F;
		}
		densityScale = GlobalVariables.dpToPx(1.0F, this);
		layoutScale = baseScale
				* (FontUtil.getWidthScale(1.0F, this) * densityScale);
		FontUtil.getSmallDensityScale(1, this);
		textScale = FontUtil.getDensityScale(1,
				this)
				* layoutScale;
		typeface = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), FontUtil.regularFontPath);

		findViewById(R.id.settingHeaderLayout);
		settingTextLabel = (TextView) findViewById(R.id.settingtextLabel);
		headerLayout = (LinearLayout) findViewById(R.id.header);

		languageModeRadioGroup = (RadioGroup) findViewById(R.id.languageModeRadioGroup);
		thaiRadioButton = (RadioButton) findViewById(R.id.thaiRadioButton);
		engRadioButton = (RadioButton) findViewById(R.id.engRadioButton);
		headerLayout.setBackgroundColor(getResources().getColor(
				R.color.maintabviewheadertextcolor));
		menuListView = (ListView) findViewById(R.id.menuListView);
		// The white drawing-cache background and the transparent cache hint keep rows on white
		// while scrolling; the scrolling cache is on only below API level 11.
		menuListView.setDrawingCacheEnabled(true);
		menuListView.setDrawingCacheBackgroundColor(0xffffffff);
		menuListView.setScrollingCacheEnabled(Build.VERSION.SDK_INT < 11);
		menuListView.setCacheColorHint(0);

		// Reads the stored language before setupViews; the cursor and database are closed right
		// after.
		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?;",
				new String[] { GlobalVariables.userProfile.getUserName() });
		if (cursor.moveToFirst()) {
			languageMode = cursor.getInt(cursor.getColumnIndex("language_mode"));
		}
		cursor.close();
		db.close();

		// Must follow the view lookups above, since setupViews uses the radio buttons and the list
		// view.
		setupViews();

		// Only the "ASK" vendor restores the saved language and lets the user change it.
		if ("ASK".equals(AppConfig.vendorCode)) {
			new StringBuilder("Restoring state mode = ").append(languageMode);
			GlobalVariables.logDebug();
			// For any stored value other than 0 or 1, no radio button is checked here.
			if (languageMode == 0) {
				ActivityCompat21.a.a(0);
				refreshLabels();
				// The listener is attached only after this check, so restoring the saved language
				// does not trigger it.
				languageModeRadioGroup.check(thaiRadioButton.getId());
			} else if (languageMode == 1) {
				ActivityCompat21.a.a(1);
				refreshLabels();
				languageModeRadioGroup.check(engRadioButton.getId());
			}

			languageModeRadioGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (checkedId == R.id.engRadioButton) {
								// setupViews rebuilds only if the user mode changed since its last
								// call. The notify call then redraws the rows, so getView picks
								// the text for the language now in effect.
								setupViews();
								if (!GlobalVariables.isMebUser) {
									mainMenuAdapter
											.notifyDataSetChanged();
								} else {
									guestMenuAdapter
											.notifyDataSetChanged();
								}
								// true is recorded for the English button, false below for the
								// Thai one.
								menuData.setSecondLanguage(Boolean.valueOf(true));
								refreshLabels();
							} else if (checkedId == R.id.thaiRadioButton) {
								setupViews();
								if (!GlobalVariables.isMebUser) {
									mainMenuAdapter
											.notifyDataSetChanged();
								} else {
									guestMenuAdapter
											.notifyDataSetChanged();
								}
								menuData
										.setSecondLanguage(Boolean.valueOf(false));
								refreshLabels();
							}
						}
					});
		}

		// These vendors hide the language choice and set language mode 1 through GlobalVariables
		// before refreshing the labels.
		if ("CUB".equals(AppConfig.vendorCode)
				|| "BS7".equals(AppConfig.vendorCode)) {

			languageModeRadioGroup.setVisibility(View.GONE);
			GlobalVariables.setLanguageMode(1);
			refreshLabels();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (GlobalVariables.isMebUser) {
			menuListView.setAdapter(guestMenuAdapter);
		} else {
			menuListView.setAdapter(mainMenuAdapter);
		}
		refreshUserInfo();
		mainMenuAdapter.notifyDataSetChanged();
		refreshLabels();
	}

	/**
	 * The guest list. Its row count, items and row text all come from section 0.
	 */
	public final class GuestMenuAdapter extends BaseAdapter {

		/**
		 * The outer activity, kept for reading menuSections, layoutScale, textScale and typeface.
		 */
		private EinkMainSettingActivity activity;

		public GuestMenuAdapter() {
			super();
			activity = EinkMainSettingActivity.this;
		}

		public final int getCount() {
			return activity.menuSections[0].labels.length;
		}

		public final Object getItem(int position) {
			return activity.menuSections[0].labels[position];
		}

		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Each call builds a new row: text on the left and a hidden image on the right, both
		 * vertically centered. Rules 9, 11 and 15 are ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT and
		 * CENTER_VERTICAL; -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Row height is 50 times
		 * layoutScale, e.g. 80 px at 1.6.
		 */
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			RelativeLayout relativeLayout = new RelativeLayout(this.activity);
			int height = (int) (50F * activity.layoutScale);
			relativeLayout.setLayoutParams(new AbsListView.LayoutParams(
					-1, height));
			relativeLayout.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
					-2, -2);

			RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
					-2, -2);
			ImageView imageView = new ImageView(this.activity);
			imageView.setId(5002);

			imageViewLayoutParams.addRule(11);
			imageViewLayoutParams.addRule(15);
			imageView.setLayoutParams(imageViewLayoutParams);
			imageView.setVisibility(View.GONE);

			TextView textView = new TextView(this.activity);
			relativeLayoutParams.addRule(9);
			relativeLayoutParams.addRule(15);
			textView.setLayoutParams(relativeLayoutParams);
			textView.setPadding(20, 0, 10, 0);

			relativeLayout.addView(textView);
			relativeLayout.addView(imageView);

			// The image is 80 by 30 dp on tablets and 60 by 24 dp on phones, converted to pixels.
			if (GlobalVariables.isTablet(this.activity)) {
				imageView.getLayoutParams().height = (int) GlobalVariables
						.dpToPx(30F, this.activity);
				imageView.getLayoutParams().width = (int) GlobalVariables
						.dpToPx(80F, this.activity);
			} else {
				imageView.getLayoutParams().height = (int) GlobalVariables
						.dpToPx(24F, this.activity);
				imageView.getLayoutParams().width = (int) GlobalVariables.dpToPx(60F, this.activity);
			}

			int langMode = ActivityCompat21.a.d;
			if (langMode == 0) {
				textView.setText(activity.menuSections[0].localizedLabels[position]);
			} else {
				textView.setText(activity.menuSections[0].labels[position]);
			}

			textView.setTextColor(Color.BLACK);
			textView.setTextColor(Color.BLACK);
			textView.setTypeface(activity.typeface);
			textView.setId(5001);
			textView.setPadding(20, 20, 10, 20);
			textView.setTextSize(28F * activity.textScale);

			String[] titles;
			String[] labels;

			if (GlobalVariables.userProfile.order == 1) {
				titles = activity.menuSections[0].labels;
				langMode = ActivityCompat21.a.d;
				if (langMode == 0) {
					labels = activity.menuSections[0].localizedLabels;
				} else {
					labels = activity.menuSections[0].labels;
				}
			} else {
				titles = activity.menuSections[0].labels;
				langMode = ActivityCompat21.a.d;
				if (langMode == 0) {
					labels = activity.menuSections[0].localizedLabels;
				} else {
					labels = activity.menuSections[0].labels;
				}
			}

			textView.setTextColor(Color.BLACK);
			textView.setText(labels[position]);
			// Only the "Advance Setting" row shows the arrow; the test uses the labels entry, so
			// it matches in either language.
			if (titles[position].equals("Advance Setting")) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setBackgroundResource(R.drawable.ic_eink_move_next_page);
			}

			return relativeLayout;
		}

	}

	/**
	 * Lists the signed-in menu. With app code "ONE" it reads section 0. Otherwise profile order 1
	 * selects the user group at index 1, and any other order selects the pub group at index 2.
	 * getCount, getItem and getView make the same choice, so row counts and positions stay
	 * aligned.
	 */
	public final class MainMenuAdapter extends BaseAdapter {

		public MainMenuAdapter() {
		}

		/**
		 * Example: with an app code other than "ONE" and order 2, this returns the length of
		 * menuSections[2].labels.
		 */
		public final int getCount() {
			int count = 0;
			if ("ONE".equals(AppConfig.appCode)) {
				count = menuSections[0].labels.length;
			} else {
				int userType = GlobalVariables.userProfile.order;
				if (userType == 1) {
					count = menuSections[1].labels.length;
				} else {
					count = menuSections[2].labels.length;
				}
			}
			return count;
		}

		/**
		 * Returns the labels entry, never the localized text; the click routing in setupViews
		 * matches on it.
		 */
		public final Object getItem(int position) {
			int userType = 0;
			if ("ONE".equals(AppConfig.appCode)) {
				return menuSections[0].labels[position];
			} else {
				userType = GlobalVariables.userProfile.order;
				if (userType == 1) {
					return menuSections[1].labels[position];
				} else {
					return menuSections[2].labels[position];
				}
			}
		}

		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new row with the same layout as the guest rows. The labels entry decides the
		 * trailing image, while the shown text follows the language.
		 */
		public final View getView(final int position, View convertView,
				ViewGroup parent) {

			RelativeLayout relativeLayout = new RelativeLayout(EinkMainSettingActivity.this);

			relativeLayout.setLayoutParams(new AbsListView.LayoutParams(-1,
					(int) (50F * layoutScale)));
			relativeLayout.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
					-2, -2);

			RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
					-2, -2);
			final ImageView imageView = new ImageView(EinkMainSettingActivity.this);
			imageView.setId(5002);

			imageViewLayoutParams.addRule(11);
			imageViewLayoutParams.addRule(15);
			imageView.setLayoutParams(imageViewLayoutParams);
			imageView.setVisibility(View.GONE);

			TextView textView = new TextView(EinkMainSettingActivity.this);
			relativeLayoutParams.addRule(9);
			relativeLayoutParams.addRule(15);
			textView.setLayoutParams(relativeLayoutParams);
			textView.setId(5001);
			textView.setPadding(20, 0, 10, 0);

			relativeLayout.addView(textView);
			relativeLayout.addView(imageView);

			if (GlobalVariables.isTablet(EinkMainSettingActivity.this)) {
				imageView.getLayoutParams().height = (int) GlobalVariables
						.dpToPx(30F, EinkMainSettingActivity.this);
				imageView.getLayoutParams().width = (int) GlobalVariables
						.dpToPx(80F, EinkMainSettingActivity.this);
			} else {
				imageView.getLayoutParams().height = (int) GlobalVariables
						.dpToPx(24F, EinkMainSettingActivity.this);
				imageView.getLayoutParams().width = (int) GlobalVariables
						.dpToPx(60F, EinkMainSettingActivity.this);
			}

			textView.setTextSize(28F * textScale);
			textView.setTypeface(typeface);

			int langMode = 0;
			// The profile is reloaded if it is null, since order and epubLightMode are read from
			// it below.
			if (GlobalVariables.userProfile == null) {
				GlobalVariables.loadUserProfile((Context) EinkMainSettingActivity.this);
			}

			String[] titles;
			String[] labels;

			if ("ONE".equals(AppConfig.appCode)) {
				titles = menuSections[0].labels;
				langMode = ActivityCompat21.a.d;
				if (langMode == 0) {
					labels = menuSections[0].localizedLabels;
				} else {
					labels = menuSections[0].labels;
				}
			} else if (GlobalVariables.userProfile.order == 1) {
				titles = menuSections[1].labels;
				langMode = ActivityCompat21.a.d;
				if (langMode == 0) {
					labels = menuSections[1].localizedLabels;
				} else {
					labels = menuSections[1].labels;
				}
			} else {
				titles = menuSections[2].labels;
				langMode = ActivityCompat21.a.d;
				if (langMode == 0) {
					labels = menuSections[2].localizedLabels;
				} else {
					labels = menuSections[2].labels;
				}
			}

			textView.setTextColor(Color.BLACK);
			textView.setText(labels[position]);

			String title = titles[position];
			// The "Epub light mode" row shows a switch image matching the profile flag; tapping
			// the image flips the flag on the shared profile and swaps the image to match.
			if (title.equals("Epub light mode")) {
				boolean isEPubLightMode = GlobalVariables.userProfile.epubLightMode;
				imageView.setVisibility(View.VISIBLE);
				if (isEPubLightMode) {
					imageView.setBackgroundResource(R.drawable.switch_on);
				} else {
					imageView.setBackgroundResource(R.drawable.switch_off);
				}

				// imageView is captured as final, so each row's listener updates that row's own
				// image.
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (GlobalVariables.userProfile == null) {
							GlobalVariables.loadUserProfile((Context) getOuterActivity());
						}
						boolean isEPubLightMode = GlobalVariables.userProfile.epubLightMode;
						isEPubLightMode = !isEPubLightMode;
						GlobalVariables.userProfile.epubLightMode = isEPubLightMode;
						if (isEPubLightMode) {
							imageView.setBackgroundResource(R.drawable.switch_on);
						} else {
							imageView.setBackgroundResource(R.drawable.switch_off);
						}
					}
				});
			} else if (title.equals("Account Setting")) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setBackgroundResource(R.drawable.ic_eink_move_next_page);
			} else if (title.equals("Advance Setting")) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setBackgroundResource(R.drawable.ic_eink_move_next_page);
			} else if (title.equals("My Shelf Setting")) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setBackgroundResource(R.drawable.ic_eink_move_next_page);
			}

			return relativeLayout;
		}

		/**
		 * Lets the anonymous click listener pass the activity as a Context to loadUserProfile.
		 */
		final EinkMainSettingActivity getOuterActivity() {
			return EinkMainSettingActivity.this;
		}

	}

}
