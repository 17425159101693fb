package com.belroto.meb;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import unnamed.AppConfig;
import unnamed.BookGridAdapter;
import unnamed.BookListAdapter;
import unnamed.BookPack;
import unnamed.Book2;

public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener{
	
	public static boolean dualListEnabled = false;
	public static int currentCollectionId = 0;
	public static BaseAdapter activeAdapter;

	private BookListAdapter listAdapter;
	private BookGridAdapter gridAdapter;
	public static TextView statusText2;
	public Parcelable listState;
	public Dialog actionDialog;
	public LinearLayout actionBar;
	public Button actionButton;
	public Button deleteButton;

	static final String apiUrl = "http://"+AppConfig.serverHost+"/private/meb/api/released/index.php";

	public boolean autoRefresh = false;
	public boolean isEditMode;
	public boolean isListMode = false;
	public boolean bookListChanged = false;
	public boolean showShelf = true;
	public boolean archiveMode = false;
	public boolean bookOpened = false;
	public boolean useCloudBooks2;

	public LinearLayout bottomBar;
	public TextView statusText;
	public ImageView clearSearchButton;
	public RelativeLayout emptyLayout;
	public RelativeLayout contentLayout;
	public TextView emptyText;
	public RelativeLayout footerContainer;

	public Book2 selectedBook;

	public ArrayList<Book2> bookList;
	public ArrayList<Book2> allBooks;
	public SharedPreferences preferences;
	public boolean isSearching;

	public ListView bookListView;
	public GridView bookGrid;
	public EditText searchField;
	protected int filterMode;
	public HashMap<Integer, Integer> bookIdToPos;
	protected String filterKeyword;
	public TextView dialogTitle;

	public ArrayList<Book2> cloudBooks;
	public ArrayList<Book2> cloudBooks2;

	public ImageView coverImage;
	public SortedMap<String, Integer> bookIdMap;

	public int collectionId;
	public HashMap<Integer, Integer> bookIdMap2;

	protected static int badThumbnailCount =0;

	public static final String[] shelfDeleteOptions = {"shelf", "delete"};
	public static final String[] archiveDeleteOptions = {"archive", "delete"};
	public static final String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
	public static final String[] shelfCloudOptions = {"shelf", "cloud"};
	public static final String[] cloudOptions = {"cloud"};
	public static final String[] menuOptions;
	public static final String[] menuLabels;
	public static final int[] menuIcons;
	public static final int[] bookTypes;
	private boolean downloadPaused;

	final class IdLabel {
		int index;
		String label;

		IdLabel(int i, String l) {
			this.index = i;
			this.label = l;
		}
	}

	static final class StringPair {
		final String key;
		final String value;

		public StringPair(String k, String v) {
			key = k;
			value = v;
		}
	}


	/**
	 * Read bookMap and populate bookList and create listAdapter and gridAdapter
	 */
	public void drawBooks(final boolean refreshBookList) {

		// Held true while the shelf is rebuilt and cleared at the end of this method, so the
		// download queue is paused only during the redraw.
		downloadPaused  = true;

		new StringBuilder("drawBooks ").append(Looper.myLooper() == Looper.getMainLooper());
		GlobalVariables.stubHookQ();
		
		if(GlobalVariables.userProfile == null){
			LogD("MyBookActivity", "GlobalVariables.loadUserProfile");

			GlobalVariables.loadUserProfile((Context) this);
		}

		LogD("MyBookActivity", "draw books isBookMapUpdate "+autoRefresh+" refreshBooklist "+refreshBookList);

		// The source lists are rebuilt only when there is no list yet, a refresh is forced, or
		// autoRefresh is set; otherwise the existing bookList is reused and only filtering,
		// sorting and the adapters are redone.
		if(null == bookList || bookList.isEmpty() || refreshBookList || autoRefresh) {

			// The loading dialog is dismissed below only if this call showed it, so a dialog
			// opened by someone else stays up.
			boolean needsLoadingDialog = !loadingDialogIsShowing();
			if(needsLoadingDialog)
				showLoadingDialog("My Shelf", "Syncing books...Please wait.", true, false);


			// A non-empty bookMap is used only while bookListChanged is false; a changed list
			// forces a reload from the database, after which the flag is reset.
			if(GlobalVariables.bookMap != null && !GlobalVariables.bookMap.isEmpty() && !bookListChanged) {
				GlobalVariables.stubHookO();

				if (bookList == null) {
					bookList = new ArrayList<Book2>();
				}
				else
					bookList.clear();

				if (cloudBooks2 == null) {
					cloudBooks2 = new ArrayList<Book2>();
				} else {
					cloudBooks2.clear();
				}

				// Unlike cloudBooks2, cloudBooks is created here but never cleared, so the
				// contents of a group opened by a -5 tap survive a rebuild.
				if (cloudBooks == null) {
					cloudBooks = new ArrayList<Book2>();
				}

				if(bookIdToPos != null) bookIdToPos.clear();

				if(bookIdMap2 != null) bookIdMap2.clear();


				for (Book2 book : GlobalVariables.bookMap.values()) {
					// Archive mode lists books whose selected flag is false; normal mode lists
					// those whose flag is true.
					if (archiveMode != book.selected) {
						addBook(book);
						requestMissingThumbnail(book, false);
					}
				}
			} else {
				GlobalVariables.stubHookO();
				loadBookMapFromDB();

				bookListChanged = false;
			}

			if(needsLoadingDialog) {
				GlobalVariables.stubHookJ();
				dismissLoadingDialog();
			}

			autoRefresh = false;
		}

		// A dual list with no entries falls back to the normal shelf and leaves edit mode.
		if(dualListEnabled == true && cloudBooks != null && cloudBooks.size() == 0){
			dualListEnabled = false;
			GlobalVariables.isDebugMode = false;
			isEditMode = false;
		}

		// Archive mode never shows the dual list.
		if(archiveMode == true) {
			dualListEnabled = false;
			GlobalVariables.isDebugMode = false;
		}

		// Filter books by title
		if ((null != searchField && filterKeyword == null) ||
				(filterMode != 0  && filterKeyword == null)) {

			new StringBuilder("before call filterBookSearch edittext = ").append(searchField).append(" filterMode = ")
					.append(filterMode);
			GlobalVariables.stubHookI();
			// The search source is the open group's contents, then cloudBooks2, and otherwise the
			// whole shelf.
			if(dualListEnabled)
				allBooks = searchBooks(searchField.getText().toString(), cloudBooks);
			else if (useCloudBooks2)
				allBooks = searchBooks(searchField.getText().toString(), cloudBooks2);

			else {
				allBooks = searchBooks(searchField.getText().toString(), bookList);
			}

		} else if (filterKeyword != null) {

			// With a collection keyword, an open group is still searched by the search text;
			// otherwise the shelf is filtered by collection.
			if(dualListEnabled)
				allBooks = searchBooks(searchField.getText().toString(), cloudBooks);
			else allBooks  = filterByCollection(bookList);
		} else  {
			// The dual list shows cloudBooks itself, while the shelf path copies bookList, so
			// changes made to allBooks leave bookList as it is.
			if(dualListEnabled) {
				allBooks = cloudBooks;
			} else
				allBooks  = new ArrayList<Book2>(bookList);
			GlobalVariables.stubHookI();
		}

		new StringBuilder("sortMode ").append(GlobalVariables.getViewMode());
		GlobalVariables.stubHookI();
		// Sorting runs before the back entry and row padding are added, so those entries are not
		// reordered among the books.
		sortBooks(GlobalVariables.getViewMode());

		if (dualListEnabled) {
			allBooks = addBackButton(allBooks);
		}

		allBooks = addRowMargins(allBooks);

		// The adapter gets its own copy, so later reassignments of allBooks do not change the list
		// on screen.
		final ArrayList<Book2> bookArray = new ArrayList<Book2>();
		bookArray.addAll(allBooks);

		new StringBuilder("after bookArray.length ").append(bookArray.size());
		GlobalVariables.stubHookO();

		// Only the adapter for the current mode is rebuilt; the other view keeps its previous
		// adapter. activeAdapter is set only when the "library" feature is on.
		if (isListMode) {
			listAdapter = new BookListAdapter(this, bookArray);
			listAdapter.selectionMode = isEditMode;
			listAdapter.deleteMode = archiveMode;

			bookListView.setAdapter(listAdapter);
			bookGrid.requestFocus();

			if(AppConfig.storeFeatures.contains("library"))
				activeAdapter = listAdapter;

		} else {
			gridAdapter = new BookGridAdapter(this, bookArray);
			gridAdapter.selectionEnabled = isEditMode;
			gridAdapter.deleteEnabled = archiveMode;

			bookGrid.setAdapter(gridAdapter);
			bookGrid.requestFocus();
			if(AppConfig.storeFeatures.contains("library") )
				activeAdapter = gridAdapter;

		}

		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                GlobalVariables.stubHookN();

				if (position < bookListView.getCount()) {
					Book2 bookObj = (Book2) bookListView.getItemAtPosition(position);

					// Entries -6 and -7 are never selectable; the delete and action buttons are
					// enabled only while at least one item is selected.
					if (isEditMode && bookObj.bookId != -6 &&
							bookObj.bookId != -7){
						listAdapter.toggleSelection((Book2)bookListView.getItemAtPosition(position));
						//check delete button ,change state
						if(deleteButton != null)
							deleteButton.setEnabled(listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() > 0);

						//check action button and set enabled
						if(actionButton != null)
							actionButton.setEnabled(listAdapter.getSelectedItems() == null || listAdapter.getSelectedItems().size() <= 0 ? false : true);

					} else {
						if (archiveMode)
							return;

						// a group (-5) holding a single book opens that book
						if (AppConfig.hasMagazine && bookObj.bookId == -5 && ((BookPack) bookObj).books.size() == 1)
							bookObj = ((BookPack)bookObj).books.get(0);

						new StringBuilder("changtopdf id = ").append(bookObj.bookId);
						GlobalVariables.stubHookN();

						// Only positive ids are real books; zero and negative ids are the special
						// entries handled in the else branch.
						if (bookObj.bookId > 0) {

							// For an expired pin, the message depends on hasMultiCatBuffet, the
							// "library" feature and whether the description is "promotion".
							if(!isExpired(bookObj.pin)) {
								GlobalVariables.stubHookO();
								try {
									// If either call throws IOException, bookOpened stays false.
									finishDownload(bookObj.bookId);

                                    GlobalVariables.stubHookP();
									reloadPage(bookObj.bookId);

                                    GlobalVariables.stubHookQ();

									bookOpened = true;

								} catch (IOException e) {
									e.printStackTrace();
								}

							} else {
                                if (AppConfig.hasMultiCatBuffet) {
                                    if("promotion".equals(bookObj.description))
                                        showCannotOpenDialog(bookObj.bookId);
                                    else
                                        showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                                } else if(AppConfig.storeFeatures.contains("library"))
									showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");

								else if("promotion".equals(bookObj.description)){
									showCannotOpenDialog(bookObj.bookId);
								} else {
									showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
								}
							}


						} else {
							// Tapping -6 leaves the dual list, marks searching and forces a full
							// rebuild of the source lists.
							if (bookObj.bookId == -6) {

								dualListEnabled = true;

								dualListEnabled = false;
								isSearching = true;
								GlobalVariables.isDebugMode = false;

								drawBooks(true);

							} else if (AppConfig.hasMagazine && bookObj.bookId == -5) {
								// The scroll position is saved before the view switches to the
								// group's contents. The redraw passes false, so bookList is not
								// rebuilt.
								dualListEnabled = true;
								GlobalVariables.isDebugMode = true;
								listState = bookListView.onSaveInstanceState();
								cloudBooks = new ArrayList<Book2>();
								cloudBooks.addAll(((BookPack)bookObj).books);

								drawBooks(false);
							}
						}
					}
				}
			}

		});

		bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				Book2 bookObj = (Book2) bookListView.getItemAtPosition(position);

				// Long-pressing a group makes it the current group, and a group of one acts as its
				// book; any other entry clears the current group.
				if (AppConfig.hasMagazine && bookObj.bookId == -5) {
					setCurrentGroup((BookPack)bookObj);

					if (((BookPack)bookObj).books.size() == 1) {
						bookObj = ((BookPack)bookObj).books.get(0);

					}

				} else
					setCurrentGroup((BookPack)null);

				if (bookObj.bookId != -6 &&
						bookObj.bookId != -7 ) {

					LogD("MyBookActivity", "bookObj.getBookId() = "+bookObj.bookId);
					LogD("MyBookActivity", "bookObj.getBookName() = "+bookObj.getTitle());

					showBookDialog(bookObj);

					actionDialog.show();
					dialogTitle.setText(bookObj.getTitle());
				}

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}

		});

		bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                GlobalVariables.stubHookN();

				if (position < bookGrid.getCount()) {
					Book2 bookObj = (Book2) bookGrid.getItemAtPosition(position);

					if (isEditMode) {

						// In the grid, a group entry can be selected as a whole.
						if (AppConfig.hasMagazine && bookObj.bookId == -5)
							gridAdapter.toggleSelection((Book2) (BookPack) bookObj);

						else if (bookObj.bookId != -6 &&
								bookObj.bookId != -7)
							gridAdapter.toggleSelection(bookObj);

						//check delete button ,change state
						if(deleteButton != null)
							deleteButton.setEnabled(gridAdapter.getSelectedItems() != null && gridAdapter.getSelectedItems().size() > 0);

						//check action button and set enabled
						if(actionButton != null)
							actionButton.setEnabled(gridAdapter.getSelectedItems() == null || gridAdapter.getSelectedItems().size() <= 0 ? false : true);

					}	else {
						if (archiveMode)
							return;

						// a group (-5) holding a single book opens that book
						if(AppConfig.hasMagazine && bookObj.bookId == -5 && ((BookPack) bookObj).books.size() == 1)
							bookObj =  ((BookPack) bookObj).books.get(0);


						if (bookObj.bookId > 0) {
							if(!isExpired(bookObj.pin)) {
								GlobalVariables.stubHookO();
								try {

									finishDownload(bookObj.bookId);

                                    GlobalVariables.stubHookP();
                                    
									reloadPage(bookObj.bookId);

                                    GlobalVariables.stubHookQ();

									bookOpened = true;

								} catch (IOException e) {
									e.printStackTrace();
								}

							} else {

                                if(AppConfig.hasMultiCatBuffet){
                                    if("promotion".equals(bookObj.description))
                                       showCannotOpenDialog(bookObj.bookId);
                                    else
									showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากสมาชิกหมดอายุแล้ว");
                                } else if(AppConfig.storeFeatures.contains("library"))
                                    showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากหนังสือหมดอายุแล้ว");

								else if("promotion".equals(bookObj.description))
									showCannotOpenDialog(bookObj.bookId);
								else
								showAlertMessage("ขออภัย ไม่สามารถอ่านหนังสือได้ เนื่องจากระยะโปรโมชั่นได้สิ้นสุดลงแล้ว กรุณาซื้อเล่มเต็มเพื่อเปิดอ่าน");
							}

						} else {

							if(bookObj.bookId == -6 ){

								dualListEnabled = true;

								dualListEnabled = false;
								isSearching = true;
								GlobalVariables.isDebugMode = false;

								drawBooks(true);

							}
							else if(AppConfig.hasMagazine && bookObj.bookId == -5){
								dualListEnabled = true;
								GlobalVariables.isDebugMode = true;
								listState = bookGrid.onSaveInstanceState();

								cloudBooks = new ArrayList<Book2>();
								cloudBooks.addAll(((BookPack)bookObj).books);

								drawBooks(false);

							}

						}
					}
				}
			}

		});

		bookGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				Book2 bookObj = (Book2) bookGrid.getItemAtPosition(position);

				if (AppConfig.hasMagazine && bookObj.bookId == -5) {
					setCurrentGroup((BookPack)bookObj);

					if (((BookPack)bookObj).books.size() == 1)
						bookObj =((BookPack)bookObj).books.get(0);
				}

				if (bookObj.bookId != -6 &&
						bookObj.bookId != -7 )
				{
					LogD("MyBookActivity", "bookObj.getBookId() = "+bookObj.bookId);
					LogD("MyBookActivity", "bookObj.getBookName() = "+bookObj.getTitle());

					showBookDialog(bookObj);

					actionDialog.show();
					dialogTitle.setText(bookObj.getTitle());

				}

				return true;
			}

		});

		// The empty state is decided by bookList, not by the filtered bookArray, so a search with
		// no matches still shows the content layout.
		if (bookList != null && !bookList.isEmpty()) {
			GlobalVariables.mainTabActivity.onBooksAvailable();
			emptyText.setVisibility(View.INVISIBLE);

			if("NIP".equals(AppConfig.vendorCode))
				contentLayout.setVisibility(View.VISIBLE);
			else
				emptyLayout.setVisibility(View.GONE);

			bottomBar.setVisibility(View.VISIBLE);
			actionBar.setVisibility(View.VISIBLE);
		} else {

			LogD("MyBookActivity", "booklist is empty "+(bookList == null) +" "+ bookList.isEmpty() +" false"+" "+ bookArray.isEmpty());


			// For vendor "ABC", a profile with no books still reports books as available.
			if("ABC".equals(AppConfig.vendorCode)
					&& GlobalVariables.userProfile.bookCount <= 0) {
				GlobalVariables.mainTabActivity.onBooksAvailable();
			} else {
				GlobalVariables.mainTabActivity.onNoBooks();
			}

			emptyText.setVisibility(View.VISIBLE);

			if(!"NIP".equals(AppConfig.vendorCode))
				emptyLayout.setVisibility(View.INVISIBLE);

			contentLayout.setVisibility(View.GONE);

			if (AppConfig.isOneLegacy) {
				bottomBar.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				actionBar.setVisibility(View.INVISIBLE);
			}
			else if (collectionId != 0)
				bottomBar.setVisibility(View.VISIBLE);
			else
				bottomBar.setVisibility(View.INVISIBLE);

			// Edit mode is dropped when there is nothing to show, and the edit buttons are updated
			// to match.
			if(isEditMode) {
				isEditMode = false;
				//change state of edit button
				refreshEditButtons();
			}

		}

		if(clearSearchButton != null) {

			// The literal text "null" is treated the same as an empty search field.
			if(searchField.getText() != null && !"".equals(searchField.getText().toString()) && !"null".equals(searchField.getText().toString()))
				clearSearchButton.setVisibility(View.VISIBLE);
			else {
				clearSearchButton.setVisibility(View.GONE);
			}

			// The listener is set again on every redraw and replaces the previous one.
			clearSearchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchField.setText("");
				}
			});
		}

		// bookIdMap must be non-null here; the download queue runs only when it has entries.
		if(!bookIdMap.isEmpty())
			processDownloadQueue();
		else
			GlobalVariables.stubHookK();

		downloadPaused = false;

		// After the first draw, showShelf is false and the shelf sample ids are cleared.
		showShelf = false;
		GlobalVariables.clearShelfSampleIds();

	}

}
