package com.belroto.meb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belroto.meb.facebook.FacebookManager;
import com.facebook.UiLifecycleHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.HttpRequestTask;
import unnamed.Theme;
import unnamed.Book2;
import unnamed.ServerCheckTask;
import unnamed.CollectionItem;
import unnamed.AppConfig;
import unnamed.ApiRequest;
import unnamed.StructMeb;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener
{
	static final String secureApiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	static final String apiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	public int columnCount;
	private boolean wakeLockHeld;
	private PowerManager.WakeLock wakeLock;
	public boolean autoRefresh = false;
	private String bookFolderUrl;
	
	public static boolean activityStarted = false;
	
	private ArrayList<Theme> downloadList;

	public SharedPreferences preferences;
	private boolean downloading;
	protected boolean isSyncing;
	public ArrayList<Integer> selectedIds;
	public int activeBookId;
	public static final String[] shelfDeleteOptions = { "shelf", "delete" };
	public static final String[] archiveDeleteOptions = { "archive", "delete" };
	public static final String[] shelfArchiveDeleteOptions = { "shelf", "archive", "delete" };
	public static final String[] shelfCloudOptions = { "shelf", "cloud" };
	public static final String[] cloudOptions = { "cloud" };

	public static final int[] menuIcons;
	public static final String[] menuOptions;

	public ArrayList<Book2> cloudBooks;
	public ArrayList<Book2> allBooks;
	public ArrayList<Book2> bookList;
	public SortedMap<String, Integer> bookIdMap;
	public ArrayList<Book2> cloudBooks2;

	private StructMeb currentDownloadTask;
	public static int currentCollectionId;
	public boolean archiveMode = false;
	
	public ArrayList<CollectionItem> collections;
	public int lastFirstVisible;
	public float density;
	public LinearLayout topBar;
	public LinearLayout bottomBar;
	public LinearLayout bottomBar2;
	private ImageView bannerImage;
	private ImageView shelfImage;
	public ImageView coverImage;
	private RelativeLayout headerContainer;
	private ImageView bannerOverlay;
	public Book2 selectedBook;

	public UiLifecycleHelper facebookHelper;
	public int selectedIndex;
	public GridView bookGrid;
	protected int listOffset;
	private TreeMap<Integer, String> thumbnailPaths;
	public static TextView statusText2;
	public TextView emptyText;
	protected SortedMap<String, Integer> thumbnailQueue;
	protected static int badThumbnailCount = 0;
	protected String filterKeyword;
	public static boolean dualListEnabled;
	
	@Override
	public void onBackPressed() {
		if(dualListEnabled){
			dualListEnabled = false;
			GlobalVariables.isDebugMode = false;
			drawBooks(false);
		}else{
			finish();
		}
	}

	final class IdLabel
	{
		int id;
		String label;
		IdLabel(int id, String label)
		{
			this.id = id;
			this.label = label;
		}
	}

	final class ItemInfo
	{
		int bookId = 0;
		String title;
		String author;
		String coverPath;
		public ItemInfo(int bookId, String title, String author, String coverPath)
		{
			this.bookId = bookId;
			this.title = title;
			this.author = author;
			this.coverPath = coverPath;
		}
	}

	public final void applyTheme(int themeId)
	{
		new StringBuilder("Device DP = ").append(GlobalVariables.getMinScreenDp(MyBookActivity.this));
		GlobalVariables.logDebug();
		if (downloadList != null && downloadList.isEmpty())
		{
			applyThemeColors();
		}

		for (Theme t : downloadList)
		{
			if (t.themeId != themeId)
			{
				continue;
			}
			GlobalVariables.bookDetail = t;
			if ((themeId != 1) || ("CUB".equals(AppConfig.appCode)) || ("NIP".equals(AppConfig.vendorCode)) || ("ASK".equals(AppConfig.appCode)))
			{
				new StringBuilder("current themeId = ").append(themeId);
				GlobalVariables.logDebug();
				BitmapFactory.Options op;
				JSONObject themeJSON;
				try
				{
					if (t.toJson() != null)
					{
						themeJSON = new JSONObject(t.toJson());
					}
					else
					{
						themeJSON = new JSONObject(t.themeJson.toString());
					}
					op = new BitmapFactory.Options();
					new StringBuilder("Theme_shelfBanner = ").append(themeJSON.getJSONObject("shelf_banner_img").getString("value"));
					GlobalVariables.logDebug();
					File bannerFile = new File(themeJSON.getJSONObject("shelf_banner_img").getString("value"));
					if (bannerFile.exists())
					{
						if ("CUB".equals(AppConfig.vendorCode))
						{
							Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
							bannerOverlay.setImageDrawable(d);
						}
						else if ("ASK".equals(AppConfig.vendorCode))
						{
							if (themeId == 1)
							{
								Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
								bannerOverlay.setImageDrawable(d);
								bannerOverlay.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
							}
							else
							{
								Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
								bannerOverlay.setImageDrawable(d);
							}
						}
						else if ("NIP".equals(AppConfig.vendorCode))
						{
							Drawable d = Drawable.createFromPath(bannerFile.getAbsolutePath());
							GlobalVariables.mainTabActivity.shelfBannerView.setImageDrawable(d);
						}
					}
					else
					{
						new StringBuilder("shelfbannerBackground Color = ").append(themeJSON.getJSONObject("main_color").getString("value"));
						GlobalVariables.logDebug();
						if (!themeJSON.getJSONObject("main_color").getString("value").startsWith("#"))
						{
							bannerOverlay.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
						}
						else
						{
							bannerOverlay.setBackgroundColor(Color.parseColor(themeJSON.getJSONObject("main_color").getString("value")));
						}
					}
					new StringBuilder("Theme_mainLogo = ").append(themeJSON.getJSONObject("main_logo_img").getString("value"));
					GlobalVariables.logDebug();
					File logoFile = new File(themeJSON.getJSONObject("main_logo_img").getString("value"));
					if (logoFile.exists())
					{
						if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode))
						{
							bannerImage.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath(), op));
						}
						else if ("NIP".equals(AppConfig.vendorCode))
						{
							GlobalVariables.mainTabActivity.logoView.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath(), op));
						}
					}
					else
					{
						if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode))
						{
							bannerImage.setImageResource(R.drawable.shelfbanner2);
						}
						else if ("NIP".equals(AppConfig.vendorCode))
						{
							bannerImage.setImageResource(R.drawable.naiin_logo);
						}
					}

					if ("ASK".equals(AppConfig.appCode) || "cub".equals("nwe"))
					{
						bannerImage.getLayoutParams().height = (int) (70 * density);
						bannerOverlay.getLayoutParams().height = GridView.LayoutParams.MATCH_PARENT;
						headerContainer.getLayoutParams().height = (int) (70 * density);
					}

					new StringBuilder("File ").append(t.themeName).append(" width = ").append(op.outWidth);
					GlobalVariables.logFileInfo();
					if (op.outWidth > 1024)
					{
						bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
					else
					{
						bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					File overlayFile = new File(themeJSON.getJSONObject("shelf_overlay_img").getString("value"));
					if (overlayFile.exists())
					{
						shelfImage.setVisibility(View.VISIBLE);
						Drawable d = Drawable.createFromPath(overlayFile.getAbsolutePath());
						shelfImage.setImageDrawable(d);
					}
					else
					{
						shelfImage.setVisibility(View.GONE);
					}

					new StringBuilder("Theme_shelfBack = ").append(themeJSON.getJSONObject("shelf_background_img").getString("value"));
					GlobalVariables.logDebug();
					File backgroundFile = new File(themeJSON.getJSONObject("shelf_background_img").getString("value"));
					if (backgroundFile.exists())
					{
						View tabContentLayout = GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent);
						Drawable d = Drawable.createFromPath(backgroundFile.getAbsolutePath());
						tabContentLayout.setBackgroundDrawable(d);
					}
					else
					{
						View tabContentLayout = GlobalVariables.mainTabActivity.findViewById(android.R.id.tabcontent);
						tabContentLayout.setBackgroundColor(0x00000000);
					}
					if (!themeJSON.getJSONObject("shelf_color").getString("value").startsWith("#"))
					{
						GlobalVariables.mainTabActivity.shelfLayout.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("shelf_color").getString("value")));
					}
					else
					{
						GlobalVariables.mainTabActivity.shelfLayout.setBackgroundColor(Color.parseColor(themeJSON.getJSONObject("shelf_color").getString("value")));
					}

					GlobalVariables.logDebug();
					if ("NIP".equals(AppConfig.vendorCode))
					{
						GlobalVariables.mainTabActivity.headerLayout.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
					}

					GlobalVariables.mainTabActivity.setMainColor(themeJSON.getJSONObject("main_color").getString("value"));

					if (!themeJSON.getJSONObject("main_color").getString("value").startsWith("#"))
					{
						GlobalVariables.themeColor = "#" + themeJSON.getJSONObject("main_color").getString("value");
					}
					else
					{
						GlobalVariables.themeColor = themeJSON.getJSONObject("main_color").getString("value");
					}
					SharedPreferences.Editor preEdit = preferences.edit();
					preEdit.putString("current_main_color", GlobalVariables.themeColor);
					preEdit.commit();

					if (!"NIP".equals(AppConfig.vendorCode))
					{
						topBar.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
						bottomBar.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
						bottomBar2.setBackgroundColor(GlobalVariables.parseHexColor(themeJSON.getJSONObject("main_color").getString("value")));
					}
					continue;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					continue;
				}
			}
			else
			{
				applyThemeColors();
			}

			break;
		}
	}

	@Override
	public void logout()
	{
		if (!checkInternetConnection())
		{
			if (AppConfig.isEinkMode)
			{
				final MyBookActivity activity = this;
				showConnectingInternetDialog(new Runnable()
				{
					@Override
					public final void run()
					{
						activity.logout();
					}
				});
			}
			else
			{
				if ("NIP".equals(AppConfig.vendorCode))
				{
					showAlertMessage("Internet connection appears to be offline \n" + "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				}
				else
				{
					showAlertMessage("No internet connection detected. Cannot log out");
				}
			}
		}
		else
		{
			final MyBookActivity activity = this;
			new ServerCheckTask()
			{
				@Override
				protected final void onServerValid()
				{
					boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					if (!landscape)
					{
						activity.showLoadingDialog("Logout", "Signing out...", true, false);
					}
					if (GlobalVariables.userProfile == null)
					{
						GlobalVariables.loadUserProfile(activity);
					}
					JSONObject jsonObjectForUserLogout = new JSONObject();
					try
					{
						jsonObjectForUserLogout.put("token", GlobalVariables.userProfile.token);
						activity.LogD("MyBookActivity", jsonObjectForUserLogout.toString(2));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					new HttpRequestTask("userLogout", "Users", "userLogout", jsonObjectForUserLogout, activity, false).execute(new String[] { secureApiUrl });
				}

				@Override
				protected final void onServerInvalid()
				{
					activity.showAlertMessage("Unable to connect server. Cannot log out");
				}

				@Override
				protected final void dispatchResult(Boolean result)
				{
					activity.dismissLoadingDialog();
					super.dispatchResult(result);
				}

				@Override
				protected final void onPostExecute(Object result)
				{
					dispatchResult((Boolean) result);
				}

				@Override
				protected final void onPreExecute()
				{
					super.onPreExecute();
					activity.showLoadingDialog("Connecting", "Connecting to Server...");
				}
			}.execute(new String[] {});
		}
	}

	public final void syncBooks()
	{
		if (!checkInternetConnection())
		{
			applyThemeColors();
			return;
		}

		GlobalVariables.logDebug();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (!landscape)
		{
			showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
		}
		GlobalVariables.logDebug();
		JSONObject jsonObjForSyncMyBooks = new JSONObject();
		JSONObject jsonObjectGetBundleInformation = new JSONObject();
		JSONObject jsonObjectForUserGetMyTheme = new JSONObject();

		ArrayList<ApiRequest> multiRequest = new ArrayList<ApiRequest>();
		if (null == GlobalVariables.userProfile)
		{
			GlobalVariables.loadUserProfile(MyBookActivity.this);
		}

		try
		{
			String token = GlobalVariables.userProfile.token;
			int examCat = GlobalVariables.userProfile.examCat;
			String version;
			try
			{
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				version = info.versionName;
			}
			catch (PackageManager.NameNotFoundException e2)
			{
				e2.printStackTrace();
				version = "";
			}
			try
			{
				jsonObjForSyncMyBooks.put("token", token);
				jsonObjForSyncMyBooks.put("version", examCat);
				jsonObjForSyncMyBooks.put("app_id", AppConfig.appCode);
				jsonObjForSyncMyBooks.put("app_type_id", AppConfig.storeType);
				jsonObjForSyncMyBooks.put("app_platform", "AND");
				jsonObjForSyncMyBooks.put("app_ver", version);
				if (AppConfig.hasMultiCatBuffet)
				{
					jsonObjForSyncMyBooks.put("show_bundle_type_support", 1);
				}
				new StringBuilder("callMultipleRequestMybook jsonObjForSyncMyBooks : ").append(jsonObjForSyncMyBooks.toString(2));
				GlobalVariables.logDebug();

				multiRequest.add(new ApiRequest("syncMyBooks", "MyBook", "syncMyBooks", jsonObjForSyncMyBooks));
				isSyncing = true;
				new StringBuilder("syncingBook set ").append(isSyncing);
				GlobalVariables.logSyncState();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				isSyncing = false;
				new StringBuilder("syncingBook set ").append(isSyncing);
				GlobalVariables.logSyncState();
			}

			if (AppConfig.hasMultiCatBuffet)
			{
				try
				{
					jsonObjectGetBundleInformation.put("token", token);
					jsonObjectGetBundleInformation.put("app_id", AppConfig.appCode);
					jsonObjectGetBundleInformation.put("app_type_id", AppConfig.storeType);
					jsonObjectGetBundleInformation.put("app_platform", "AND");
					jsonObjectGetBundleInformation.put("app_ver", version);
					new StringBuilder("callMultipleRequestMybook jsonObjectForUserGetBundle : ").append(jsonObjectGetBundleInformation.toString(2));
					GlobalVariables.logDebug();

					multiRequest.add(new ApiRequest("userGetBundleInformation", "Bundle", "userGetBundleInformation", jsonObjectGetBundleInformation));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if (!AppConfig.isCubNipAsk)
			{
				applyThemeColors();
			}
			else
			{
				try
				{
					jsonObjectForUserGetMyTheme.put("token", token);
					jsonObjectForUserGetMyTheme.put("theme_level", "1");
					jsonObjectForUserGetMyTheme.put("app_id", AppConfig.appCode);
					jsonObjectForUserGetMyTheme.put("app_type_id", AppConfig.storeType);
					jsonObjectForUserGetMyTheme.put("app_platform", "AND");
					jsonObjectForUserGetMyTheme.put("app_ver", version);

					new StringBuilder("callMultipleRequestMybook jsonObjectForUserGetMyTheme : ").append(jsonObjectForUserGetMyTheme.toString(2));
					GlobalVariables.logDebug();

					multiRequest.add(new ApiRequest("userGetMyThemes", "Theme", "userGetMyThemes", jsonObjectForUserGetMyTheme));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			List<StringPair> historyPairs = buildHistoryPairs();
			if (historyPairs.size() > 0)
			{
				JSONArray historyArray = new JSONArray();
				JSONObject historyEntry;
				String bookIdKeyConcatenated = "";

				StringPair pair;
				Iterator<StringPair> i = historyPairs.iterator();
				while (i.hasNext())
				{
					pair = i.next();
					historyEntry = new JSONObject();
					historyEntry.put("book_id", pair.key);
					historyEntry.put("action_date", pair.value);
					historyEntry.put("action_type", "open");
					historyArray.put(historyEntry);
					bookIdKeyConcatenated += pair.key;
				}

				String secureKey = GlobalVariables.md5Hex(token + bookIdKeyConcatenated + "SECURE_KEY_SALT");
				JSONObject historyObj = new JSONObject();
				historyObj.put("token", token);
				historyObj.put("app_id", AppConfig.appCode);
				historyObj.put("app_type_id", AppConfig.storeType);
				historyObj.put("app_platform", "AND");
				historyObj.put("app_ver", version);
				historyObj.put("secure_key", secureKey);
				historyObj.put("history_book_list", historyArray);

				multiRequest.add(new ApiRequest("userAddActionHistory", "Bundle", "userAddActionHistory", historyObj));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (!multiRequest.isEmpty())
		{
			showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);
			callMultipleRequest(multiRequest, "para", 1, true);
		}
	}

	static final class StringPair
	{
		final String key;
		final String value;

		public StringPair(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

	}

	public final void processDownloadQueue()
	{
		while (checkInternetConnection())
		{
			if (bookIdMap == null || bookIdMap.isEmpty() || (badThumbnailCount >= 30))
			{
				if (bookIdMap != null && !bookIdMap.isEmpty())
				{
					new StringBuilder("book id :: ").append(bookIdMap.get(bookIdMap.lastKey())).append(" can't download right now because download Queue has full!!");
					GlobalVariables.logDebug();
				}
				break;
			}
			int bookId;
			String urlStr;
			if (!bookIdMap.isEmpty())
			{
				bookId = bookIdMap.get(bookIdMap.lastKey());
				urlStr = null;
				if (thumbnailPaths != null)
				{
					urlStr = thumbnailPaths.get(bookId);
				}
				if (urlStr == null)
				{
					if ((GlobalVariables.bookMap != null) && (GlobalVariables.bookMap.containsKey(bookId)))
					{
						urlStr = (GlobalVariables.bookMap.get(bookId)).thumbnailPath;
					}
				}
			}
			else
			{
				break;
			}
			
			if (urlStr == null || urlStr.equals("null") || urlStr.equals(""))
			{
				addBadThumbnailId(bookId);
			}
			else
			{
				new StringBuilder("bookId ").append(bookId).append(" remove key ").append(bookIdMap.lastKey());
				GlobalVariables.logTrace();
				bookIdMap.remove(bookIdMap.lastKey());
				new StringBuilder("download thumbnail book id ").append(bookId).append(" Queue size :: ").append(badThumbnailCount);
				GlobalVariables.logDebug();
				if (thumbnailQueue == null)
				{
					thumbnailQueue = new TreeMap<String, Integer>();
				}

				thumbnailQueue.put("" + bookId, bookId);
				++badThumbnailCount;
				new StringBuilder("download book thumbnail from book_thumbnail_path ").append(bookIdMap.size()).append(" left.");
				GlobalVariables.logDownloadProgress();
				final int bookId2 = bookId;
				final File thumbnailDir = new File(AppConfig.getThumbnailDir());
				final String pathPrefix = urlStr;
				final String thumbnailFile = AppConfig.getThumbnailDir() + bookId + ".jpgmeb";
				final MyBookActivity activity = this;
				new AsyncTask()
				{

					@Override
					protected Object doInBackground(Object[] params)
					{
						if (!thumbnailDir.isDirectory())
						{
							Boolean hasDirCreated = thumbnailDir.mkdirs();
							LogD("MyBookActivity", "hasDirCreated = "+hasDirCreated);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object result)
					{
						boolean thumbnailExists = (new File(thumbnailFile)).exists();
						if (!thumbnailExists)
						{
							String thumbnailUrl = pathPrefix + Book2.getScreenSize(activity) + ".gif";
							activity.downloadThumbnail(bookId2, thumbnailUrl);
						}
					}

				}.execute();
				break;
			}
		}
	}

	public final void finishDownload(int bookId)
	{
		downloading = false;
		if (selectedIds == null)
		{
			selectedIds = new ArrayList<Integer>();
		}

		int len = selectedIds.size();
		for (int i = 0; i < len; i++)
		{
			if (selectedIds.get(i) == bookId)
			{
				if (activeBookId == bookId)
				{
					removeSelected(bookId);
					if (selectedIds.size() > 0)
					{
						refreshBookAt(selectedIds.get(0));
					}
				}
				else
				{
					removeSelected(bookId);
				}
				break;
			}
		}
		currentDownloadTask = null;

		notifyBookAdapters();
		
		if (wakeLock != null && wakeLockHeld)
		{
			LogD("MyBookActivity", "wakeLock release");
			wakeLockHeld = false;
			wakeLock.release();
		}
	}

	public final boolean isSelected(int bookId)
	{
		if (selectedIds == null)
		{
			return false;
		}
		if (selectedIds.contains(bookId))
		{
			return true;
		}
		return false;
	}

	public final void exitEditMode()
	{
		drawBooks(false);
	}

	public final void removeSelected(int bookId)
	{
		if (selectedIds == null)
		{
			selectedIds = new ArrayList<Integer>();
		}
		int len = selectedIds.size();
		int entry = -99;
		for (int j = 0; j < len; ++j)
		{
			if (selectedIds.get(j) == bookId)
			{
				entry = j;
			}
		}
		if (entry != -99)
		{
			selectedIds.remove(entry);
		}
		if (activeBookId == bookId)
		{
			activeBookId = -99;
			bookFolderUrl = "";
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent output)
	{
		GlobalVariables.logTrace();
		if (facebookHelper != null)
		{
			FacebookManager.handleOnActivityResultByDefault(MyBookActivity.this, facebookHelper, requestCode, resultCode, output);
		}
		if (resultCode == RESULT_OK)
		{
			if (output != null)
			{
				String message = output.getStringExtra("message");
				new StringBuilder("MyBookActivity onActivityResult message: ").append(message);
				GlobalVariables.logResultMessage();
				if ("MYBOOKInvalidToken".equals(message))
				{
					logout3();
				}
			}
		}
		else
		{
			dismissLoadingDialog();
		}
		if (output != null)
		{
			String message = output.getStringExtra("message");
			new StringBuilder("MyBookActivity ---- message: ").append(message);
			GlobalVariables.logTrace();
			
			if ("checkIsMyBooksValidAsync".equals(message))
			{
				checkMyBooksValid();
			}
		}
		else
		{
			GlobalVariables.logTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean flagOn = AppConfig.isFlagOn;
		Book2 curBook = GlobalVariables.bookMap.get(selectedIndex);
		String bookPin = curBook.bookPin;
		if (item.getItemId() == 1)
		{
			if (AppConfig.storeFeatures.contains("library") && isExpired(bookPin))
			{
				borrowBook(selectedIndex);
			}
			else
			{
				redownloadBook(0);
			}
		}
		else
		{
			if (item.getItemId() == 2)
			{
				if (archiveMode)
				{
					moveBookToMyShelf();
				}
				else
				{
					moveBookToArchive();
				}
				refreshThemeVersion();
			}
			else
			{
				if (item.getItemId() == 3)
				{
					if (AppConfig.storeFeatures.contains("library"))
					{
						if (isExpired(bookPin))
						{
							confirmDeleteBook();
						}
						else
						{
							if (curBook.isPurchased())
							{
								confirmDelete(false);
							}
							else
							{
								returnBook(selectedIndex);
							}
						}
					}
					else
					{
						confirmDelete(false);
					}
				}
				else
				{
					if (item.getItemId() == 4)
					{
						getBookDetail(selectedIndex);
					}
					else
					{
						if (item.getItemId() == 5)
						{
							searchByAuthor(selectedBook.getAuthor());
						}
					}
				}
			}
		}
		return true;
	}
}
