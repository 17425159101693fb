package com.belroto.meb;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.belroto.meb.view.CircularGallery;
import com.belroto.meb.view.ScrollViewListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.HttpRequestTask;

public class StoreBookDetailActivity extends ASKActivity implements
		ScrollViewListener {

	private LinearLayout galleryContainer;
	private CircularGallery bookGallery;
	private String loginPassword = null;
	static final String secureApiUrl = "https://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";
	static final String httpApiUrl = "http://" + AppConfig.serverHost
			+ "/private/meb/api/released/index.php";

	double bahtPrice;
	int[] bookIds;
	int bookId2;
	int bundleType;
	boolean detailLoaded;
	String publisherName;
	int currentPage;
	private String articleCode;
	float density;
	private ListView optionListView;
	int publisherId;
	int categoryId;
	int currentPage2;
	String magazineName;
	String author;
	private BookOptionAdapter bookAdapter;
	boolean hasSubsPackage;
	int issueId;
	private String bookTitle;
	int bookId;
	private Button borrowButton2;
	private Runnable dateChangeTask;
	private Handler handler ;
	private Uri shareUri;
	private Runnable refreshRunnable;
	Boolean hasCart;
	String[] relatedThumbnailPaths;
	String categoryName;
	String bookDescription;
	Boolean hasStruct;
	String fileType2;
	private boolean customerAlsoBought;

	// Returns whether the book may be opened; shows the reason otherwise
	static boolean checkBookReadable(StoreBookDetailActivity activity) {
		if (!activity.hasStruct) {
			// Without structure, only these file types pass, including the literal string "null"
			// and the empty string.
			if (!"meb".contentEquals(activity.fileType2)
					&& !"mpub".contentEquals(activity.fileType2)
					&& !"alter".contentEquals(activity.fileType2)
					&& !"null".contentEquals(activity.fileType2)
					&& !"".contentEquals(activity.fileType2)) {
				activity.showAlertDialog("Book currently not support",
						"\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
				return false;
			}
		}
		// The block check runs after the format check, so an unsupported format always shows its
		// own message first.
		if (GlobalVariables.readingBlocked) {
			activity.handleReadingBlocked();
			return false;
		}
		return true;
	}

	static void addToWishlist(StoreBookDetailActivity activity) {
		GlobalVariables.dbHelper.getReadableDatabase();
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		String addDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(Calendar.getInstance().getTime());
		new StringBuilder("user_name ").append(GlobalVariables.userProfile.getUserName())
				.append(", book_id ").append(activity.bookId)
				.append(", naiin_id ").append(activity.articleCode)
				.append(", book_name ").append(activity.bookTitle)
				.append(", author ").append(activity.author)
				.append(", publisher_id ").append(activity.publisherId)
				.append(", publisher_name ").append(activity.publisherName)
				.append(", category_id ").append(activity.categoryId)
				.append(", category_name ").append(activity.categoryName)
				.append(", has_struct ").append(activity.hasStruct)
				.append(", file_type ").append(activity.fileType2)
				.append(", add_dated ").append(addDate);
		GlobalVariables.traceWishlistInsert();
		// Bound values must follow the column order of the statement; all twelve are passed as
		// bind args rather than spliced into the SQL.
		db.execSQL("INSERT INTO wishlist (user_name,book_id,naiin_id,book_name,author,publisher_id,publisher_name,category_id,category_name,has_struct,file_type,add_date) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { GlobalVariables.userProfile.getUserName(),
						Integer.valueOf(activity.bookId), activity.articleCode,
						activity.bookTitle, activity.author,
						Integer.valueOf(activity.publisherId),
						activity.publisherName,
						Integer.valueOf(activity.categoryId),
						activity.categoryName, activity.hasStruct,
						activity.fileType2, addDate });
		db.close();
		if (GlobalVariables.getLanguageIndex() == 0) {
			activity.showAlertDialog("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e43\u0e19\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e2d\u0e22\u0e32\u0e01\u0e44\u0e14\u0e49\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08",
					"This book has been succsessfully added to your wish list.\n\n\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e43\u0e19\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
		} else {
			activity.showAlertDialog("Add Successful",
					"This book has been succsessfully added to your wish list.\n\n\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e43\u0e19\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
		}
		// Disabling the button keeps the same book from being added again from this screen.
		activity.borrowButton2.setEnabled(false);
	}

	static void openAddComment(StoreBookDetailActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(),
				StoreAddCommentActivity.class);
		intent.putExtra("bookId", activity.bookId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 7110 identifies this result in onActivityResult.
		activity.startActivityForResult(intent, 7110);
	}

	private void setupFollowList() {
		// Without a filter index, the follow list is fetched first with the user token over the
		// https URL. Only the else branch builds the list.
		if (GlobalVariables.filterIndex == null) {
			JSONObject jsonObj = new JSONObject();
			String userToken = GlobalVariables.userProfile.token;
			try {
				jsonObj.put("token", userToken);
				jsonObj.put("is_detail", 1);
				LogD("StoreBookDetailActivity", "jsonObj for userGetFollowList = "
						+ jsonObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new HttpRequestTask("userGetFollowList", "Store",
					"userGetFollowList", jsonObj ,this, Boolean.valueOf(false)).execute(
					secureApiUrl);
		} else {
			optionListView = (ListView) findViewById(R.id.userfollowListView);
			// These vendors place the list in a RelativeLayout and the others in a LinearLayout.
			// Casting to the wrong LayoutParams type throws ClassCastException.
			if ("ASK".equals(AppConfig.vendorCode) || "CUB".equals(AppConfig.vendorCode) || "BS7".equals(AppConfig.vendorCode)) {				
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) optionListView
						.getLayoutParams();
				// Margins are in dp times density; 10dp at density 2 is 20 px.
				linearParams.setMargins((int) (10 * density),
						(int) (10 * density), (int) (10 * density), 0);
			} else {
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) optionListView.getLayoutParams();
				linearParams.setMargins((int) (10 * density),
						(int) (10 * density), (int) (10 * density), 0);
			}

			if (GlobalVariables.currentBook != null) {
				optionListView.setVisibility(View.GONE);
			} else if ("ASK".equals(AppConfig.appCode)
					|| "NIP".equals(AppConfig.appCode)
					|| "STP".equals(AppConfig.appCode)
					|| "CUB".equals(AppConfig.appCode)
					|| "ONE".equals(AppConfig.appCode)
					|| "BS7".equals(AppConfig.appCode)) {
				GlobalVariables.stubHookI();
				optionListView.setVisibility(View.VISIBLE);
				// The list is fixed at 210dp for its three rows.
				optionListView.getLayoutParams().height = (int) (210 * density);
				optionListView.setDividerHeight((int) (10 * density));
			}

			// The three rows, their follow flags and the click positions 0, 1 and 2 must stay in
			// the same order.
			String[] options = new String[] {
					(hasSubsPackage ? magazineName + " ฉบับย้อนหลัง" : author),
					publisherName, categoryName };
			boolean[] optionStatus = { GlobalVariables.filterIndex.isAuthorFollowed(author),
					GlobalVariables.filterIndex.isPublisherFollowed(publisherId),
					GlobalVariables.filterIndex.isCategoryFollowed(categoryId) };

			bookAdapter = new BookOptionAdapter(this, optionStatus, options,
					hasSubsPackage);
			optionListView.setAdapter(bookAdapter);

			optionListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(final AdapterView<?> l,
								final View v, final int position, final long id) {
							// Clicks are ignored while offline or before the book detail has
							// loaded.
							if (!checkInternetConnection() || !detailLoaded) {
								return;
							}
							if (position == 0) {
								if (hasSubsPackage) {
									openBookDetail("back_issue_magazine",
											issueId, magazineName);
								} else {
									openSearch();
								}
							} else if (position == 1) {
								openBookLink("publisher", publisherId,
										publisherName);
							} else if (position == 2) {
								openBookLink("category", categoryId,
										categoryName);
							}
						}
					});
		}
	}


	
	/**
	 * Synchronized so two concurrent starts cannot each create a handler or a runnable.
	 */
	private synchronized void startTicker(){
		 GlobalVariables.stubHookI();
	     if (handler == null) {
	    	 handler = new Handler();
	     }

	     if (refreshRunnable == null) {
			refreshRunnable = new Runnable() {
				 @Override
				 public void run() {
		        	runOnUiThread(dateChangeTask);
		        	GlobalVariables.stubHookJ();
		        	// Clearing pending posts before reposting keeps at most one tick queued, so
		        	// the task runs about once every 1000 ms.
		        	handler.removeCallbacks(refreshRunnable);
		        	handler.postDelayed(this, 1000);
		         }
			};
		} else {
			// A repeated start clears the pending tick and reposts it, so the rate never doubles.
			handler.removeCallbacks(refreshRunnable);
		}

        handler.postDelayed(refreshRunnable, 1000);
    }

	
	
	private void loadThumbnails() {
		// load thumbnail into an array

		if (bookIds != null) {
			long a = System.currentTimeMillis();
			relatedThumbnailPaths = new String[bookIds.length];
			ArrayList<Integer> k = new ArrayList<Integer>();
			File dir = new File(AppConfig.storeThumbnailDir + "small/");
			if (!dir.isDirectory()) {
				boolean hasDirCreated = dir.mkdirs();
				LogD("StoreBookDetailActivity", "hasDirCreated = "
						+ hasDirCreated);
			}

			String thumbnailImagePath = AppConfig.storeThumbnailDir + "small/";

			HashMap<Integer, Integer> b = new HashMap<Integer, Integer>();
			for (int i = 0; i < bookIds.length; i++) {
				b.put(i, bookIds[i]);
			}
			dir = new File(thumbnailImagePath);
			HashMap<String, File> thumbList = GlobalVariables.listAllFiles(dir);
			for (File f : thumbList.values()) {
				for (int i : b.keySet()) {
					// The "_" after the id stops a prefix clash: book 12 must not match a file
					// named "123_1.jpgmeb".
					if (f.getName().startsWith(bookIds[i] + "_")) {
						relatedThumbnailPaths[i] = f.getAbsolutePath();
						// Removing from b while iterating its keySet is only allowed because the
						// loop breaks right after, before the iterator advances. Each file fills
						// at most one slot.
						b.remove(i);
						break;
					}
				}

				// Stop scanning files once every book has a cached thumbnail.
				if (b.isEmpty()) {
					break;
				}
			}

			// thumbnails not cached yet get their expected path and are requested from the server
			for (int i : b.keySet()) {
				// Every slot gets a path before the request, so the adapter has an entry for each
				// book; k collects the ids the server must supply.
				String fn = thumbnailImagePath + bookIds[i] + "_1.jpgmeb";
				k.add(bookIds[i]);
				relatedThumbnailPaths[i] = fn;
			}

			if (k.size() != 0) {
				if (!checkInternetConnection()) {
					if ("NIP".equals(AppConfig.vendorCode)) {
						showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
					} else {
						showAlertMessage("No internet connection. Cannot load website");
					}
				} else {
					JSONObject jsonObj = new JSONObject();
					JSONArray jsonArr = new JSONArray(k);
					try {
						jsonObj.put("book_id_list", jsonArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The request tag carries the number of ids asked for.
					new HttpRequestTask("getBookThumbnailPath/" + k.size(),
							"Store", "getBookThumbnailPath", jsonObj,this, Boolean.valueOf(false))
							.execute(httpApiUrl);
				}
			}

			long b1 = System.currentTimeMillis();
			new StringBuilder("generateThumbnail time ").append(b1 - a);
			GlobalVariables.traceThumbnailTime();
		}
		// If bookIds is null, relatedThumbnailPaths keeps whatever value it already had.
		bookGallery.initiateAdapter(this, relatedThumbnailPaths, customerAlsoBought);
		bookGallery.setSpacing((int) GlobalVariables.dpToPx(25f, this));
		bookGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					final AdapterView<?> l,
					final View v,
					final int id,
					final long position) {
				if (!detailLoaded) {
					return;
				}
				// The gallery is circular, so the clicked position can run past the number of
				// items; the modulo wraps it back, e.g. 5 items and position 12 give index 2. Here
				// id is the int position and position is the long row id.
				int realPosition = bookIds[(int) (id % bookGallery.getRes().length)];
				getBookDetail(realPosition);

			}

		});

		galleryContainer = (LinearLayout) findViewById(R.id.cir_gallery_container);
		int parentWidth = getWindowManager().getDefaultDisplay().getWidth();
		LogD("Check", "ParentWidth" + parentWidth);
		int galleryWidth = (int) GlobalVariables.dpToPx(bookGallery.getGalleyWidth(parentWidth), this);
		new StringBuilder("galleryWidth").append(galleryWidth);
		GlobalVariables.traceGalleryWidth();
		if (!customerAlsoBought) {
			ViewGroup.MarginLayoutParams thumbParameter = (ViewGroup.MarginLayoutParams) bookGallery.getLayoutParams();
			// The left margin becomes -(parentWidth/2 + 80dp); with parentWidth 1080 and density 3
			// that is -780 px.
			thumbParameter.setMargins((int)-(parentWidth/2+80*density), thumbParameter.topMargin, thumbParameter.rightMargin, thumbParameter.bottomMargin);
			galleryWidth = parentWidth;
		} else if (galleryWidth > parentWidth) {
			LogD("Check", "Gallery match paremt");
			galleryWidth = parentWidth;
		}
		galleryContainer.getLayoutParams()
				.width = galleryWidth;
		galleryContainer.getLayoutParams().height = (int) (110 * density);
		galleryContainer.setVisibility(View.VISIBLE);

	}
}
