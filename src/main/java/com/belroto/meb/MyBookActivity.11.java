package com.belroto.meb;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat21;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.BookGridAdapter;
import unnamed.BookListAdapter;
import unnamed.BookPack;
import unnamed.CollectionItem;

public class MyBookActivity extends ASKActivity
implements AbsListView.OnScrollListener {
	  
	static final String apiUrl = "http://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
    public static TextView statusText2;
    public static final String[] shelfDeleteOptions = {"shelf", "delete"};
    public static final String[] archiveDeleteOptions = {"archive", "delete"};
    public static final String[] shelfArchiveDeleteOptions = {"shelf", "archive", "delete"};
    public static final String[] shelfCloudOptions = {"shelf", "cloud"};
    public static final String[] cloudOptions = {"cloud"};
    public static final String[] menuOptions;
    
    public Book2 selectedBook;
    public ArrayList<Book2> cloudBooks;
    public ArrayList<Book2> cloudBooks2;
    public ArrayList<Book2> bookList;
    public ArrayList<CollectionItem> collections;
    public GridView bookGrid;
    public TextView statusText;
    public LinearLayout bottomBar;
    
    private BookListAdapter listAdapter;
    private BookGridAdapter gridAdapter;
    public int selectedIndex;
    public Dialog actionDialog;
    private ArrayList<IdLabel> actionItems;
    public boolean isListMode = false;
    public boolean archiveMode = false;
    public SharedPreferences preferences;
    public Typeface typeface;
    public TextView dialogTitle;
    public int archiveCount;
    private ArrayList<Book2> pendingArchive;
    public Button deleteButton;
    public RelativeLayout footerContainer;
    public float density;
    protected int rowCount;
    public float textScale;
    private BookPack currentBookInfo;

    public ImageView coverImage;
    protected static int badThumbnailCount;
    final class IdLabel {
    	int index;
    	String label;
    	IdLabel(int index1, String label1) {
    		this.index = index1;
    		this.label = label1;
    		}
    	}
    
    /**
     * Show book context menu dialog
     * @param selectedBook the book whose options are shown
     */
    public void showBookDialog(final Book2 selectedBook){
		actionDialog = new Dialog(getParent());
		actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialogLayout.setBackgroundColor(Color.parseColor(GlobalVariables.themeColor));
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogTitle = new TextView(this);
		dialogTitle.setLines(1);
    	dialogTitle.setEllipsize(TextUtils.TruncateAt.END);
    	dialogTitle.setSingleLine(true);
		dialogTitle.setTypeface(typeface);
		dialogTitle.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams dialogParams =
        	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	dialogTitle.setGravity(Gravity.CENTER);
    	dialogTitle.setLayoutParams(dialogParams);
		
		ListView dialogList = new ListView(this);
		dialogList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		dialogLayout.addView(dialogTitle);
		dialogLayout.addView(dialogList);
		actionItems = new ArrayList<IdLabel>();
		ShelfAdapter adapter = new ShelfAdapter(this);
		// Only with magazines enabled is id -5 treated as a BookPack. The cast relies on that
		// pairing.
		if(AppConfig.hasMagazine && selectedBook.bookId == -5)
			currentBookInfo = (BookPack)selectedBook;
		selectedIndex = selectedBook.bookId;
		this.selectedBook = selectedBook;
		boolean isLibModeOn = AppConfig.isFlagOn;
		Book2 book = null;
		String expDate = null;
		// A pack (id -5) is not looked up in bookMap, so book and expDate stay null for it.
		if(selectedIndex != -5) {
			book = GlobalVariables.bookMap.get(selectedIndex);
			expDate = book.pin;
			}
    	// In library mode, delete (id 3) turns into "return" when the book is not expired and has
    	// a pin. Otherwise it removes the book.
    	if(AppConfig.storeFeatures.contains("library")) {
			if(archiveMode) {
				actionItems.add(new IdLabel(2, "Add this book to My Shelf"));
				if(isExpired(expDate)) {
					actionItems.add(new IdLabel(3, "Delete this book"));
		    		}
		    	else {
		    		if(book.isPinEmpty()) {
		    			actionItems.add(new IdLabel(3, "Delete this book from account"));
			    		}
			    	else {
			    		actionItems.add(new IdLabel(3, "Return this book"));
			    		}
		    		}
				actionItems.add(new IdLabel(0, "CANCEL"));
				}
			else {
				// Language mode 0 uses the Thai labels. Any other mode uses the English ones with
				// the same ids and order.
				if(GlobalVariables.getEffectiveLanguageMode() == 0) {
					if(isExpired(expDate))
						actionItems.add(new IdLabel(1, "Continue borrowing this book"));
					else if(selectedBook.partOfPack) {
						// For "mpub" files, the pdf row gets id 11 and the epub row gets id 1. For
						// other files it is the reverse. Id 1 calls redownloadBook(0) and id 11
						// calls redownloadBook(1), so the format each row triggers depends on
						// fileType.
						if("mpub".equals(selectedBook.fileType)) {
							actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น pdf"));
							actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น epub"));
							}
						else {
							actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น pdf"));
							actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น epub"));
							}
						}
					else if(selectedBook.bookId > 0)
						actionItems.add(new IdLabel(1, "รีดาวน์โหลดใหม่อีกครั้ง"));
					actionItems.add(new IdLabel(2, "ย้ายหนังสือไปอาร์ไคฟ์"));
					if(isExpired(expDate))
						actionItems.add(new IdLabel(3, "ลบหนังสือ"));
					else {
						if(book.isPinEmpty()) 
							actionItems.add(new IdLabel(3, "ลบหนังสือออกจากบัญชี"));
						else 
							actionItems.add(new IdLabel(3, "คืนหนังสือ"));
						}
					actionItems.add(new IdLabel(0, "ยกเลิก"));
					}
				else {
					if(isExpired(expDate))
						actionItems.add(new IdLabel(1, "Continue borrowing this book"));
					else if(selectedBook.partOfPack) {
						if("mpub".equals(selectedBook.fileType)) {
							actionItems.add(new IdLabel(11, "Re-download as pdf"));
							actionItems.add(new IdLabel(1, "Re-download as epub"));
							}
						else {
							actionItems.add(new IdLabel(1, "Re-download as pdf"));
							actionItems.add(new IdLabel(11, "Re-download as epub"));
							}
						}
					else if(selectedBook.bookId > 0)
						actionItems.add(new IdLabel(1, "Re-download"));
					
					actionItems.add(new IdLabel(2, "Move this book to archive"));
					if(isExpired(expDate))
						actionItems.add(new IdLabel(3, "Delete this book"));
					else {
						if(book.isPinEmpty()) 
							actionItems.add(new IdLabel(3, "Delete this book from account"));
						else 
							actionItems.add(new IdLabel(3, "Return this book"));
						}
					actionItems.add(new IdLabel(0, "Cancel"));
					}
		    	}
    		}
    	else {
			if(archiveMode) {
				// Outside library mode, archive rows take their labels from string resources
				// instead of literals.
				actionItems.add(new IdLabel(2, ActivityCompat21.a.b(R.string.addbooktoshelf_text)));		
				actionItems.add(new IdLabel(3, ActivityCompat21.a.b(R.string.deletebook_text)));
				actionItems.add(new IdLabel(0, ActivityCompat21.a.b(R.string.dialog_cancel)));
				}
			else {
				if(GlobalVariables.getEffectiveLanguageMode() == 0) {
					if(selectedBook.locked && AppConfig.hasStore)
			    		actionItems.add(new IdLabel(4, "ซื้อหนังสือเล่มนี้"));
					if(AppConfig.hasCloudShelf) {
			    		if(selectedBook.locked || "promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(3, "ลบหนังสือออกจากบัญชี"));
			    		else 
			    			actionItems.add(new IdLabel(3, "ย้ายไปที่คลาวด์"));
			    		// Downloaded files live in one folder per user and per book id. The
			    		// delete-local-files row (id 9) appears only when that folder exists.
			    		File folder = new File(AppConfig.storageDir
			            		+ GlobalVariables.userProfile.getUserId() + File.separator + selectedBook.bookId);
			    		if(folder.exists()) {
			    			DecimalFormat df = new DecimalFormat("#.##");
			    			// The size in bytes is divided by 1024*1024 and shown with up to two
			    			// decimals. For example, 5,767,168 bytes shows as "5.5MB" and
			    			// 3,000,000 bytes shows as "2.86MB".
			    			actionItems.add(new IdLabel(9, "ลบไฟล์ในเครื่องนี้ ("+df.format((double)selectedBook.computeFolderSize(folder)/(1024*1024))+"MB)"));
			    		}
			    	}
					else {
						actionItems.add(new IdLabel(2, "ย้ายหนังสือไปอาร์ไคฟ์"));
			    		actionItems.add(new IdLabel(3, "ลบเล่มนี้"));
			    	}
					// For an expired book with the multi-category buffet enabled, the re-download,
					// detail and share rows are replaced by at most a buy row, and only for
					// promotion books.
					if(AppConfig.hasMultiCatBuffet && isExpired(expDate)) {
						if("promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(4, "ซื้อหนังสือเล่มนี้"));
			    		}
					else {
						if(selectedBook.bookId > 0) {
							if(AppConfig.hasStore)
			    				actionItems.add(new IdLabel(7, "ดูรายละเอียดหนังสือ"));
			    			if(selectedBook.partOfPack) {
			    				if("mpub".equals(selectedBook.fileType)) {
									actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น pdf"));
									actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น epub"));
									}
								else {
							    	actionItems.add(new IdLabel(1, "ดาวน์โหลดใหม่เป็น pdf"));
						    		actionItems.add(new IdLabel(11, "ดาวน์โหลดใหม่เป็น epub"));
									}
			    				}
		    				else
    							actionItems.add(new IdLabel(1, "รีดาวน์โหลดใหม่อีกครั้ง"));
			    			actionItems.add(new IdLabel(8, "แชร์บน Facebook"));
			    			}	
		    			}
					// Reviews are offered only for positive book ids, so packs and other
					// non-positive ids never get this row.
					if(selectedBook.bookId > 0) 
						actionItems.add(new IdLabel(6, "เขียนรีวิวและให้เรตติ้ง"));
					if(AppConfig.hasStore)
			    		actionItems.add(new IdLabel(5, "ไปที่ "+selectedBook.getAuthor()));
					actionItems.add(new IdLabel(0, "ยกเลิก"));
					}
				else {
			    	if(selectedBook.locked && AppConfig.hasStore)
			    		actionItems.add(new IdLabel(4, "Buy this book"));
			    	if(AppConfig.hasCloudShelf) {
			    		if(selectedBook.locked || "promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(3, "Delete this book from account"));
			    		else 
			    			actionItems.add(new IdLabel(3, "Move to Cloud"));
			    		File folder = new File(AppConfig.storageDir
			            		+ GlobalVariables.userProfile.getUserId() + File.separator + selectedBook.bookId);
			    		if(folder.exists()) {
			    			DecimalFormat df = new DecimalFormat("#.##");
			    			actionItems.add(new IdLabel(9, "Delete file in this device ("+df.format((double)selectedBook.computeFolderSize(folder)/(1024*1024))+"MB)"));
			    		}
			    	}
			    	else {
			    		actionItems.add(new IdLabel(2, "Move this book to archive"));
			    		actionItems.add(new IdLabel(3, "Delete this book from account"));
			    	}

			    	if(AppConfig.hasMultiCatBuffet && isExpired(expDate)) {
			    		if("promotion".equals(selectedBook.description))
			    			actionItems.add(new IdLabel(4, "Buy this book"));
			    		}
			    	else {
			    		if(selectedBook.bookId > 0) {
			    			if(AppConfig.hasStore)
			    				actionItems.add(new IdLabel(7, "View Book Detail"));
			    			if(selectedBook.partOfPack) {
			    				if("mpub".equals(selectedBook.fileType)) {
									actionItems.add(new IdLabel(11, "Re-download as pdf"));
									actionItems.add(new IdLabel(1, "Re-download as epub"));
									}
								else {
									actionItems.add(new IdLabel(1, "Re-download as pdf"));
									actionItems.add(new IdLabel(11, "Re-download as epub"));
									}
			    				}
		    				else
		    					actionItems.add(new IdLabel(1, "Re-download"));
			    			actionItems.add(new IdLabel(8, "Share To Facebook"));
			    			}
			    		}
					if(selectedBook.bookId > 0)
			    		actionItems.add(new IdLabel(6, "Add Review & Rating"));
					if(AppConfig.hasStore)
			    		actionItems.add(new IdLabel(5, "More from " + selectedBook.getAuthor()));
			    	actionItems.add(new IdLabel(0, "Cancel"));
					}
		    	}
    		}
    	dialogList.setAdapter(adapter);
    	final MyBookActivity activity = this;
    	dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String expDate = null;
				// The book is read before the -5 check. For a pack, expDate stays null and book is
				// whatever bookMap holds for -5.
				Book2 book = GlobalVariables.bookMap.get(getBookIndex());
				boolean isLibModeOn = AppConfig.isFlagOn;
				boolean isErrorCaught = false;
				if(getBookIndex() != -5){
					book = GlobalVariables.bookMap.get(getBookIndex());
					expDate = book.pin;
					}
				// The rows are looked up by tapped position, so actionItems must not be rebuilt
				// while this dialog is open. Id 0 (Cancel) has no branch of its own and only
				// reaches the dismiss below.
				if(actionItems.get(arg2).index == 1) {
					if(AppConfig.storeFeatures.contains("library") && isExpired(expDate))
						borrowBook(getBookIndex());
					else if("promotion".equals(book.description) && isExpired(book.pin.trim()))
						showCannotOpenDialog(book.bookId);
					else
						redownloadBook(0);
					}
				// This starts a new if-chain, but id 1 matches none of the later tests, so each
				// tap still runs exactly one action.
				if(actionItems.get(arg2).index == 11) {
					redownloadBook(1);
					}
				else if(actionItems.get(arg2).index == 2) {
					if(archiveMode) {
						moveBookToMyShelf();
						}
					else {
						moveBookToArchive();
						}
					refreshThemeVersion();
					}
				else if(actionItems.get(arg2).index == 3) {
					// This mirrors the label choice for id 3 in the dialog. Both must use the same
					// expiry and pin tests, or the row text and the action will disagree.
					if(AppConfig.storeFeatures.contains("library")) {
		    			if(isExpired(expDate))
		    				confirmDeleteBook();
		    			else {
		    				if(book.isPinEmpty())
		    					confirmDelete(false);
		    				else {
		    					returnBook(getBookIndex());
		    					}
		    				}
		    			}
					else 
						confirmDelete(false);
					}
				else if(actionItems.get(arg2).index == 4)
					getBookDetail(selectedIndex);
				else if(actionItems.get(arg2).index == 5)
					searchByAuthor(activity.selectedBook.getAuthor());
				else if(actionItems.get(arg2).index == 6) {
					// add comment
					Intent intent = new Intent(getApplicationContext(), StoreAddCommentActivity.class);
		    		intent.putExtra("bookId", Integer.valueOf(book.bookId));
		    		intent.putExtra("bookName", book.getTitle());
		    		startActivity(intent);
					}
				else if(actionItems.get(arg2).index == 7) {
					getBookDetail(book.bookId);
					}
				else if(actionItems.get(arg2).index == 8) {
					shareBook(book);
					}
				else if(actionItems.get(arg2).index == 9) {
			    	File folder = new File(AppConfig.storageDir
		            		+ GlobalVariables.userProfile.getUserId() + File.separator + book.bookId);
			    	if(folder.isDirectory()) {
	            	    		// Reset for each tap. Bookkeeping runs only after a successful
	            	    		// delete, while the adapters are refreshed either way.
	            	    		isErrorCaught = false;
	            	    		if(!GlobalVariables.deleteDirectoryRecursive(folder)) {
	            	    			GlobalVariables.showFileMissingAlert(activity);
	            	    			isErrorCaught = true;
	            	    			}
	            	    		// finishDownload and countFiles run only when the folder was
	            	    		// really removed, so the book's file state matches the disk.
	            	    		if(!isErrorCaught) {
			            	    		finishDownload(book.bookId);
			            	    		book.countFiles();
		            	    		}
	            	    		if(isListMode)
	            	    			listAdapter.notifyDataSetChanged();
	            	    		else
	            	    			gridAdapter.notifyDataSetChanged();
	            	    		}
	            	    	}
				// Every choice closes the dialog, including those that open another screen.
				actionDialog.dismiss();
				}
    	});
    	// The title text is 30 scaled by textScale, and its height is 60 dp in pixels. At density
    	// 2.0 that is 120 px with 10 px side margins.
    	dialogTitle.setTextSize(30f * textScale);
		dialogTitle.getLayoutParams().height = (int) (60 * density);
		((LinearLayout.LayoutParams) dialogTitle.getLayoutParams()).setMargins((int) (5 * density), 0, (int) (5 * density), 0);
		// The dialog is only built here. Showing it is left to the caller.
		actionDialog.setContentView(dialogLayout);    
    }
    
    /**
     * Deletes the downloaded files of the books selected in the current adapter.
     */
    public final void loadBookSource(BookListAdapter bAdapter, BookGridAdapter gAdapter) {
    	// Only the adapter for the current mode is stored. The other one keeps its earlier value.
    	if(isListMode)
    		listAdapter = bAdapter;
    	else
    		gridAdapter = gAdapter;
    	// pendingArchive must already be non-null. Selected items are appended, so anything left
    	// in it from before is processed as well.
    	if(isListMode) {
    		for(int i = 0; i < listAdapter.getSelectedItems().size(); i++) 
        		pendingArchive.add(listAdapter.getSelectedItems().get(i));
    		}
    	else {
    		for(int i = 0; i < gridAdapter.getSelectedItems().size(); i++) 
        		pendingArchive.add(gridAdapter.getSelectedItems().get(i));
    		}
		for(int i = 0; i < pendingArchive.size(); i++) {
			// Only positive ids map to a folder of their own. Packs (-5) are handled member by
			// member below, and other ids are skipped.
			if(pendingArchive.get(i).bookId > 0){
				File folder = new File(AppConfig.storageDir
	            		+ GlobalVariables.userProfile.getUserId() + File.separator + pendingArchive.get(i).bookId);
		    	if(folder.isDirectory()) {
            	    		// A failed delete shows an alert and moves on to the next book. Its
            	    		// download bookkeeping is left untouched.
            	    		if(!GlobalVariables.deleteDirectoryRecursive(folder)) 
            	    			GlobalVariables.showFileMissingAlert(this);
            	    		else {
			            	    		finishDownload(pendingArchive.get(i).bookId);
			            	    		pendingArchive.get(i).countFiles();
		            	    		}
            	    		}
	            	    	}
	            	else if(AppConfig.hasMagazine && pendingArchive.get(i).bookId == -5) {
	            		for(Book2 book : ((BookPack)pendingArchive.get(i)).books) {
	            	    	File folder = new File(AppConfig.storageDir
		            		+ GlobalVariables.userProfile.getUserId() + File.separator + book.bookId);
	            	    	if(folder.isDirectory()) {
	            	    		if(!GlobalVariables.deleteDirectoryRecursive(folder)) {
	            	    			GlobalVariables.showFileMissingAlert(this);
	            	    			}
	            				else {
	            	    			finishDownload(book.bookId);
			            	    		book.countFiles();
	            	    			}
	            	    		}
	            			}
        	    		}
	            		}
		// Cleared so the next call starts from the new selection only.
		pendingArchive.clear();
		// Refreshes the lists once, after all folders have been handled.
		notifyBookAdapters();
    	}

	/**
	 * The author name is passed as an extra to the store search screen, which runs the search.
	 */
	public final void searchByAuthor(String authorName) {
		Intent intent = new Intent(this, StoreSearchMainActivity.class);
		intent.putExtra("authorName",authorName);
		startActivity(intent);
	}

	}
