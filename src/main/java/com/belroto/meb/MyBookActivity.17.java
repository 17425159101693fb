package com.belroto.meb;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookGridAdapter;
import unnamed.BookListAdapter;
import unnamed.BookPack;
import unnamed.CollectionItem;
import unnamed.PdfToc;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {

	public boolean autoRefresh = false;

	private BookListAdapter listAdapter;
	private BookGridAdapter gridAdapter;
	public ListView bookListView;
	public GridView bookGrid;
	public EditText searchField;
	public boolean isListMode = false;
	/**
	 * Maps a series id to the index of its pack in bookList, as used in removeBook.
	 */
	public HashMap<Integer, Integer> bookIdToPos;
	public HashMap<Integer, Integer> bookIdMap2;
    private float textScale2;//scaleofTextView
    final class IdLabel {
    	int index;
    	String label;
    	IdLabel(int i, String s) {
    		index = i;
    		label = s;
    	}
    }

    public ImageButton sortButton;
    public int selectedIndex;


	@Override
	public void getBookDetail(int bookId) {

		// The connection is checked first; offline, no detail screen is started.
		if (!checkInternetConnection()) {
			if ("NIP".equals(AppConfig.vendorCode)) {
				// NIP branch: localized Thai offline connection message.
				String tClr = "Internet connection appears to be offline \n" +
						"ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้";
				showAlertMessage(tClr);
			} else {
				showAlertMessage("No internet connection. Cannot load website.");
			}

        } else {
        	// Negative ids are ignored without any message.
        	if (bookId >= 0) {
        		Intent detailIntent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
        		detailIntent.putExtra("bookId", bookId);

    	        if (GlobalVariables.bookMap != null) {
    	        	Book2 item = GlobalVariables.bookMap.get(bookId);
    	        	// The shelf flag is set only for a known book that is not yet opened and whose
    	        	// description is not "promotion".
    	        	if (item != null && !item.opened && !"promotion".equals(item.description)) {
    	        		detailIntent.putExtra("isBookDetailFromShelf", true);
    	        	}
    	        }
        		startActivityForResult(detailIntent, 0);
        	}
        }
	}


	public RelativeLayout loadingLayout;
	public boolean showShelf = true;
	public boolean archiveMode = false;

	public static final String[] menuLabels;

	public static final int[] menuIcons;

	public static final int[] bookTypes;

	public final static String[] shelfDeleteOptions = {"shelf", "delete"};
	public final static String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	public static int currentCollectionId = 0;

	public ArrayList<Book2> bookList;
    public ArrayList<Book2> cloudBooks2;
    public boolean bookOpened = false;
    public boolean isEditMode;

    public ArrayList<CollectionItem> collections;
    public ArrayList<Integer> selectedIds;
	public Button actionButton;
	public Button deleteButton;

    public LinearLayout topBar;
    public LinearLayout bottomBar2;

    private TreeMap<Integer, String> thumbnailPaths;
    protected boolean isSyncing;

	public static boolean dualListEnabled = false;
	public ArrayList<Book2> cloudBooks;

    public static boolean activityStarted = false;

	/**
	 * Flips edit mode, then syncs the buttons and adapters to it.
	 */
	public final void toggleEditMode() {
		if (!isEditMode) {
			isEditMode = true;
		} else {
			isEditMode = false;
		}
		refreshEditButtons();
	}

    protected final void loadBookFromDb(int bookId) {

		// A null or empty bookMap triggers a full reload instead of this single-row query.
		// refreshThemeVersion runs on both paths and also when no row matches.
		if (GlobalVariables.bookMap != null && !GlobalVariables.bookMap.isEmpty()) {
			SQLiteDatabase sysDb = GlobalVariables.dbHelper.getReadableDatabase();
			Book2 book = null;

			Cursor cursor = sysDb.rawQuery("SELECT * FROM mybooks WHERE user_name = ? and book_id = ?", new String[] {
					GlobalVariables.userProfile.getUserName(), "" + bookId
			});
			if (cursor.moveToFirst()) {
                if (GlobalVariables.bookMap.containsKey(bookId)) {
                    book = GlobalVariables.bookMap.get(bookId);

                } else {
                    // An id missing from bookMap is registered and added before its fields are
                    // filled, so listeners that read the book during addBook see default values.
                    book = new Book2(bookId);
                    GlobalVariables.bookMap.put(bookId, book);

                    addBook(book);
                }

                book.updateCount = cursor.getInt(cursor.getColumnIndex("book_edition"));
                book.title = cursor.getString(cursor.getColumnIndex("book_name"));
                book.author = cursor.getString(cursor.getColumnIndex("author"));
                book.displayOrder = cursor.getInt(cursor.getColumnIndex("publisher_id"));
                book.publisher = cursor.getString(cursor.getColumnIndex("publisher_name"));
                book.ranking = cursor.getInt(cursor.getColumnIndex("category_id"));
                book.searchKey = cursor.getString(cursor.getColumnIndex("category_name"));
                cursor.getString(cursor.getColumnIndex("category_name"));
                cursor.getInt(cursor.getColumnIndex("thumbnail_id"));
                book.opened = cursor.getInt(cursor.getColumnIndex("is_sample")) == 1;
                cursor.getString(cursor.getColumnIndex("enc_book_filename"));
                book.lastPage = cursor.getInt(cursor.getColumnIndex("book_filesize"));
                book.progress = cursor.getInt(cursor.getColumnIndex("sample_filesize"));
                book.setServerDate(cursor.getString(cursor.getColumnIndex("buy_date")));
                book.readCount = cursor.getInt(cursor.getColumnIndex("page_count"));
                cursor.getInt(cursor.getColumnIndex("loaded_page_count"));
                cursor.getString(cursor.getColumnIndex("enc_page_loaded"));
                book.filePath = cursor.getString(cursor.getColumnIndex("enc_optkey"));
                book.offlinePath = cursor.getString(cursor.getColumnIndex("alter_enc_optkey"));
                book.version = cursor.getInt(cursor.getColumnIndex("current_page"));
                book.selected = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                book.downloaded = cursor.getInt(cursor.getColumnIndex("has_new_edition")) == 1;
                book.updating = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
                book.setLastReadDate(cursor.getString(cursor.getColumnIndex("download_date")));
                book.setSyncDate(cursor.getString(cursor.getColumnIndex("last_open_date")));
                book.setLastReadDate(cursor.getString(cursor.getColumnIndex("local_buy_date")));
                book.pages = cursor.getInt(cursor.getColumnIndex("pack_size"));
                book.hasStruct = cursor.getInt(cursor.getColumnIndex("has_struct")) == 1;
                book.fileType = cursor.getString(cursor.getColumnIndex("file_type"));
                book.viewCount = cursor.getColumnIndex("pdf_start");
                book.downloadCount = cursor.getColumnIndex("pdf_end");
                book.layoutWeight = cursor.getInt(cursor.getColumnIndex("collection_id"));
                book.hint = cursor.getString(cursor.getColumnIndex("related_book"));
                book.note = cursor.getString(cursor.getColumnIndex("related_score"));
                book.subsId = cursor.getInt(cursor.getColumnIndex("subs_id"));
                book.subsName = cursor.getString(cursor.getColumnIndex("subs_name"));
                book.sortOrder = cursor.getInt(cursor.getColumnIndex("book_id_offset"));
                book.bundleSelected = cursor.getInt(cursor.getColumnIndex("invert_read_direction")) == 1;
                book.partOfPack = cursor.getInt(cursor.getColumnIndex("alter_is_available")) == 1;
                book.altFileType = cursor.getString(cursor.getColumnIndex("alter_file_type"));
                book.altPage = cursor.getInt(cursor.getColumnIndex("alter_book_file_size"));
                book.altCurrentPage = cursor.getInt(cursor.getColumnIndex("alter_sample_file_size"));
                book.packIndex = cursor.getInt(cursor.getColumnIndex("alter_book_edition"));
                book.altPages = cursor.getInt(cursor.getColumnIndex("alter_pack_size"));
                book.altProgress = cursor.getInt(cursor.getColumnIndex("alter_page_count"));
                book.subMode = cursor.getInt(cursor.getColumnIndex("is_use_alter"));
                book.setOfflineDate(cursor.getString(cursor.getColumnIndex("last_open_date_alter")));
                book.remoteVersion = cursor.getInt(cursor.getColumnIndex("toc_ver"));
                book.altBookId = cursor.getInt(cursor.getColumnIndex("series_id"));
                book.coverUrl = cursor.getString(cursor.getColumnIndex("series_name"));
                book.sortRank = cursor.getInt(cursor.getColumnIndex("series_issue_id"));
                book.description = cursor.getString(cursor.getColumnIndex("expire_type"));
                book.parentPackageBookId = cursor.getInt(cursor.getColumnIndex("parent_package_book_id"));

                // inStore is true exactly when toc_ver is non-zero.
                if (cursor.getInt(cursor.getColumnIndex("toc_ver")) != 0) {
        	    	book.inStore = true;
                } else {
        	    	book.inStore = false;
                }

	    		String toc = cursor.getString(cursor.getColumnIndex("toc"));

                    // An empty string, a null and the literal text "null" all count as no table of
                    // contents.
                    if ("".equals(cursor.getString(cursor.getColumnIndex("toc"))) || toc == null || "null".equalsIgnoreCase(toc)) {
                        book.viewer = null;
                    } else {
                        book.viewer = new PdfToc(cursor.getString(cursor.getColumnIndex("toc")));
                    }

        	    String thumbnailPath = cursor.getString(cursor.getColumnIndex("book_thumbnail_path"));
                    book.thumbnailPath = thumbnailPath;
                    if (book.thumbnailPath != null && !"null".equals(book.thumbnailPath) && !"".equals(book.thumbnailPath)) {
                        // The map is created on first use. It is keyed by book id, so a later load
                        // for the same id replaces its path.
                        if (thumbnailPaths == null) thumbnailPaths = new TreeMap<Integer, String>();
                        thumbnailPaths.put(book.bookId, book.thumbnailPath);
                    }

                    String expiryDate = cursor.getString(cursor.getColumnIndex("valid_through_date"));
                    String boc = cursor.getString(cursor.getColumnIndex("valid_through_validation"));
                    int isSample = cursor.getInt(cursor.getColumnIndex("is_sample"));

                    String mod = computeHash(bookId, expiryDate, isSample);
                    book.sharedCode = boc;

                    // pin keeps the stored valid-through date only when the stored validation
                    // string equals the hash of book id, that date and is_sample. On any mismatch
                    // it falls back to the epoch start, so a tampered or missing value reads as
                    // long past.
                    if(mod.equals(boc)) {
                        book.pin = cursor.getString(cursor.getColumnIndex("valid_through_date"));
                    } else {
                        book.pin = "1970-01-01 00:00:00";
                    }

                    // A book leaves bookList when its is_active flag equals archiveMode, so the
                    // shelf and archive views each drop the other's books. A book just added at
                    // the addBook call above can be removed again right here. Only books that stay
                    // get a thumbnail request.
                    if (archiveMode == book.selected) {
                    	if (this.bookList.contains(book)) this.bookList.remove(book);
                    } else  {
                        requestMissingThumbnail(book, false);
                    }
                }
            cursor.close();
            sysDb.close();
		} else {
			loadBookMapFromDB();
		}
		refreshThemeVersion();
	}

	protected final void removeBook(int bookId) {
		// When the map is empty, it is reloaded from the database first, so a removal still finds
		// books that were never loaded.
		if (GlobalVariables.bookMap == null || GlobalVariables.bookMap.isEmpty()) {
			loadBookMapFromDB();
		}
		if (GlobalVariables.bookMap.containsKey(bookId)) {
			Book2 book = GlobalVariables.bookMap.get(bookId);
			new StringBuilder("Book : ").append(book.getTitle()).append(" subs_id = ").append(book.subsId).append(" series_id = ").append(book.altBookId);
			GlobalVariables.debugTrace();
			if (AppConfig.hasMagazine) {
				// A series id takes precedence over a subscription id. Each pack is looked up in
				// bookList by the position its id maps to, and that entry must be a BookPack for
				// the cast to hold.
				if (book.altBookId != 0){
					BookPack bookpack = (BookPack) bookList.get(bookIdToPos.get(book.altBookId));
					bookpack.removeBooksById(bookId);
					new StringBuilder("book name : ").append(book.getTitle()).append(" From series : ").append(bookpack.getTitle())
							.append(" From booklist_no_filter index = ").append(bookIdMap2.get(book.subsId)).append(" has been removed ");
					GlobalVariables.removalTrace();
					// An emptied pack is dropped from both lists and its position entry removed,
					// so the id no longer resolves to a stale index.
					if(bookpack.books.size() == 0){
						new StringBuilder("book pack : ").append(bookpack.getTitle()).append(" has been empty must remove");
						GlobalVariables.debugTrace();
						removeFromBookList(bookpack);
						bookList.remove(bookpack);

						bookIdToPos.remove(book.altBookId);
					}
					if (dualListEnabled && cloudBooks.contains(book)) cloudBooks.remove(book);
				}else if (book.subsId != 0){
					new StringBuilder("check magazine pack before cast booklistnofilter index = ").append(bookIdMap2.get(book.subsId))
							.append(" name = ").append(bookList.get(bookIdMap2.get(book.subsId)).getTitle());
					GlobalVariables.debugTrace();
					// bookIdMap2 gives the index in bookList of the subscription pack that holds
					// this book.
					BookPack bookpack = (BookPack) bookList.get(bookIdMap2.get(book.subsId));
					bookpack.removeBooksById(bookId);
					new StringBuilder("book name : ").append(book.getTitle()).append(" From subsname : ").append(bookpack.getTitle())
							.append(" From booklist_no_filter index = ").append(bookIdMap2.get(book.subsId)).append(" has been removed ");
					GlobalVariables.removalTrace();
					if(bookpack.books.size() == 0){
						new StringBuilder("book pack : ").append(bookpack.getTitle()).append(" has been empty must remove");
						GlobalVariables.debugTrace();
						removeFromBookList(bookpack);
						bookList.remove(bookpack);

						bookIdMap2.remove(book.subsId);
					}
					if (dualListEnabled && cloudBooks.contains(book)) cloudBooks.remove(book);
				} else {
					if (bookList.contains(book)) removeFromBookList(book);
				}
			} else {
				if (bookList.contains(book)) bookList.remove(book);
			}
			if (cloudBooks2.contains(book)) cloudBooks2.remove(book);
			// The map entry is removed last, after every list that may hold the book.
			GlobalVariables.bookMap.remove(bookId);
		}
		refreshThemeVersion();
	}

	public final void loadCollectionsFromDb() {

        GlobalVariables.debugTrace();

		// The query needs the user name, so the profile is loaded first when absent.
		if (GlobalVariables.userProfile == null) GlobalVariables.loadUserProfile((Context) this);

		String sql = "SELECT * FROM collections WHERE user_name = ?";
		SQLiteDatabase sysDb = GlobalVariables.dbHelper.getReadableDatabase();
    	Cursor cursor = sysDb.rawQuery(sql, new String[] {
    			GlobalVariables.userProfile.getUserName()
    	});
        // collections is always replaced by a new list, which is empty when the user has no rows.
        if (cursor.moveToFirst()) {
	    	new StringBuilder("loadCollectionFromDB total collection in database ").append(cursor.getCount());
			GlobalVariables.collectionTrace();

	    	collections = new ArrayList<CollectionItem>();
	    	while (!cursor.isAfterLast()) {
	    		CollectionItem collectionItem = new CollectionItem();
	    		collectionItem.collectionId = cursor.getInt(cursor.getColumnIndex("collection_id"));
	    		collectionItem.collectionName = cursor.getString(cursor.getColumnIndex("collection_name"));
                new StringBuilder("Collection ").append(cursor.getString(cursor.getColumnIndex("collection_name")))
                        .append(" id = ").append(cursor.getInt(cursor.getColumnIndex("collection_id")));
                GlobalVariables.debugTrace();
	    		collections.add(collectionItem);
	            cursor.moveToNext();
	    	}

	    } else {
	    	collections = new ArrayList<CollectionItem>();
        }
        cursor.close();
        sysDb.close();
    }

	public boolean isCompact;
	public float density;
	protected String filterKeyword;

	public final void reloadBookList(boolean fromSort) {

		showLoadingDialog("Loading new book collection", "Loading ... Please wait", true, false);
		// The search field is cleared first so the redraw is not filtered by an old keyword.
		this.searchField.setText("");

		// Drawing is posted so the loading dialog can appear before drawBooks blocks the looper.
		// The dialog is dismissed only after drawing ends. The Handler binds to the calling
		// thread's looper.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				drawBooks(fromSort);
				loadingDialog.dismiss();
			}
		});
	}

	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
    private boolean hasShelfChanges;

    public final void validateSyncOnResume() {
    	new StringBuilder("validateSyncMyBooksOnResume ").append(showShelf).append(" ").append(bookOpened).append(" ").append(isSyncing);
    	GlobalVariables.syncTrace();
        // loadingDialog is null until first shown, and null counts as not showing.
        boolean loadingDialogNowShowing = (loadingDialog != null) ? loadingDialog.isShowing() : false;
        // While the shelf is shown and something blocks it (an open book or a visible loading
        // dialog), the shelf is redrawn once and showShelf cleared. When the shelf is hidden and
        // no book is open, only validity is checked. With the shelf hidden and a book open,
        // nothing happens. In the idle case, changes are flagged before the check.
        if (!showShelf || bookOpened || loadingDialogNowShowing) {
        	if (showShelf) {
        		GlobalVariables.syncTrace();
        		drawBooks(true);
            	showShelf = false;
        	} else if (!bookOpened) {
        		GlobalVariables.syncTrace();
        		checkMyBooksValid();
        	}
        } else {
            GlobalVariables.syncTrace();
            hasShelfChanges = true;
			checkMyBooksValid();
        }
    }

	public void refreshEditButtons() {
        
        // The tab host is taken from getParent on first use, so this activity must run inside
        // MainTabViewActivity for the edit button to exist.
        if (GlobalVariables.mainTabActivity == null) {
            GlobalVariables.mainTabActivity = (MainTabViewActivity) getParent();
        }
        
        // isCompact is a one-shot flag. When set, it skips releaseWorkingState for one call and is
        // reset.
        if (isCompact == false) {
        	releaseWorkingState();
        } else {
        	isCompact = false;
        }
        if (this.isEditMode) {
			// An unverified ABC profile shows the verification label in both edit states. The
			// width is 80 dp scaled by density, e.g. density 2.0 gives 160 px.
			if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.verificationStatus <= 0) {
				GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
				int txtSize = GlobalVariables.isTablet(this) ? 16 : 9;
				GlobalVariables.mainTabActivity.editButton.setTextSize(txtSize);
				GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80f * density);

			} else if ("NIP".equals(AppConfig.vendorCode)) {
				// NIP sizes the label in dip units. The last branch passes a bare float, which
				// Android treats as sp.
				GlobalVariables.mainTabActivity.editButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale2 * 30);
            	// Language mode 0 selects the Thai labels; any other mode gives English.
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เสร็จ");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Done");
            	}

			} else {
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เสร็จ");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Done");
            	}
                GlobalVariables.mainTabActivity.collectionButton.setVisibility(View.GONE);
                GlobalVariables.isTablet(this);
				GlobalVariables.mainTabActivity.editButton.setTextSize(textScale2 * 38f);
            }

        	bottomBar2.setVisibility(View.VISIBLE);
        	topBar.setVisibility(View.GONE);
			if (isListMode) {
				// Delete and action are enabled only when the active adapter has at least one
				// selected item.
				deleteButton.setEnabled(listAdapter != null && listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);
				actionButton.setEnabled(listAdapter != null && listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);
			} else {
				deleteButton.setEnabled(gridAdapter != null && gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);
				actionButton.setEnabled(gridAdapter != null && gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);
			}
        } else {
        	if ("ABC".equals(AppConfig.vendorCode) && GlobalVariables.userProfile.verificationStatus <= 0) {
				GlobalVariables.mainTabActivity.editButton.setText("Student Verification");
				int txtSize = GlobalVariables.isTablet(this) ? 16 : 9;
				GlobalVariables.mainTabActivity.editButton.setTextSize(txtSize);
				GlobalVariables.mainTabActivity.editButton.getLayoutParams().width = (int) (80f * density);

			} else if ("NIP".equals(AppConfig.vendorCode)) {
				GlobalVariables.mainTabActivity.editButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale2 * 30);
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เลือก");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Edit");
            	}

			} else {
            	if (GlobalVariables.getEffectiveLanguageMode() == 0) {
            		GlobalVariables.mainTabActivity.editButton.setText("เลือก");
            	} else {
            		GlobalVariables.mainTabActivity.editButton.setText("Edit");
            	}
                GlobalVariables.mainTabActivity.collectionButton.setVisibility(View.VISIBLE);
                GlobalVariables.isTablet(this);
				GlobalVariables.mainTabActivity.editButton.setTextSize(textScale2 * 38f);
            }

        	topBar.setVisibility(View.VISIBLE);
        	bottomBar2.setVisibility(View.GONE);
        }

        // Every toggle copies the edit state into the active adapter's selection flag and clears
        // any earlier selection.
        if (listAdapter != null || gridAdapter != null) {
        	if (isListMode) {
        		listAdapter.selectionMode = this.isEditMode;
        		listAdapter.clearSelection();
				bookListView.refreshDrawableState();
        	} else {
        		gridAdapter.selectionEnabled = this.isEditMode;
        		gridAdapter.clearSelection();
				bookGrid.refreshDrawableState();
        	}
        }
        // Adapters are notified only while selectedIds is null.
        if (selectedIds == null) notifyBookAdapters();
    }

	public final void refreshBookAt(int bookId) {
		this.downloadBook(bookId, false);
	}

    public void updateSortIcon() {
    	// Only view modes 0 to 4 have icons; any other value leaves the current background
    	// unchanged.
    	if (GlobalVariables.getViewMode() == 0) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_recent);
        } else if (GlobalVariables.getViewMode() == 1) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_title);
        } else if (GlobalVariables.getViewMode() == 2) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_author);
        } else if (GlobalVariables.getViewMode() == 3) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_publisher);
        } else if (GlobalVariables.getViewMode() == 4) {
            sortButton.setBackgroundResource(R.drawable.ic_sortby_category);
        }
    }

    static final class StringPair { final String key, value;
		public StringPair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	} final class ItemInfo { String title, author, coverPath;
		int bookId = 0;
		public ItemInfo(int b_id, String bt, String ba, String coverPath) {
			bookId = b_id; title = bt; author = ba;
			this.coverPath = coverPath;
		}
	}
}
