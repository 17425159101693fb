/*
 * Shows the user's borrow queue as a paged list, fetched 80 rows at a time, with a button on each
 * row that cancels that queue entry. Requests go out through HttpRequestTask and FileDownloadTask.
 * Replies come back into getASKAsyncTaskFinishedResponseString, which tells them apart by the tag
 * built when the request was sent, and that tag also carries the page number, queue id or
 * thumbnail key. Parsed rows go into queueItems, the same list the adapter shows. Missing covers
 * wait in pendingThumbnails, start through checkDownloadThumbnail under RequestLimiter's global
 * count, and stay in downloadingThumbnails until their reply arrives.
 */
package com.belroto.meb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpRequestTask;
import unnamed.Book2;
import unnamed.BookPack;
import unnamed.RequestLimiter;
import unnamed.AppConfig;
import unnamed.FileDownloadTask;

public class MyBorrowQueueActivity extends ASKActivity implements AbsListView.OnScrollListener
{
	/**
	 * The page search and the cancel request both go to this one URL; they differ only in the
	 * names and the JSON body given to HttpRequestTask.
	 */
	final static String apiUrl = "https://" + AppConfig.serverHost + "/private/meb/api/released/index.php";
	private ListView listView;
	/**
	 * Holds queueItems itself, so rows added to or removed from that list appear once
	 * notifyDataSetChanged runs.
	 */
	protected QueueAdapter adapter;
	private ArrayList<QueueItem> queueItems;
	/**
	 * True from sending a page request until its reply is handled; it blocks another page request
	 * only once totalCount is known.
	 */
	private boolean loading = false;
	/**
	 * Number of the last page merged into queueItems; 0 means none, so the next request asks for
	 * page 1.
	 */
	private int currentPage = 0;
	/**
	 * Row count from the server's data.count; it stays 0 until a page reply arrives and is reset
	 * by onPause.
	 */
	private int totalCount = 0;
	/**
	 * Visible window recorded by onScroll; the thumbnail reply handler scans only these rows to
	 * decide whether to refresh.
	 */
	private int firstVisiblePosition = 0;
	private int visibleItemCount = 0;
	private TextView emptyTextView;
	/**
	 * Thumbnail requests waiting for a download slot, keyed by book id and created lazily; as a
	 * TreeMap, its firstKey is the smallest id.
	 */
	private TreeMap<Integer, RequestLimiter> pendingThumbnails;
	/**
	 * Requests already started, under the same key, so each reply can find and release its own
	 * entry.
	 */
	private TreeMap<Integer, RequestLimiter> downloadingThumbnails;
	
	@Override
	public void onPause() 
	{
		GlobalVariables.logDebug();
		// Drops all loaded rows and paging state so that onResume starts again from page 1; the
		// adapter is notified so the list empties at once.
		if(queueItems != null)
			queueItems.clear();
		firstVisiblePosition = 0;
		visibleItemCount = 0;
		currentPage = 0;
		totalCount = 0;
		runOnUiThread(updateUiRunnable);
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		GlobalVariables.logDebug();
		GlobalVariables.logRequest();
		
		// With totalCount reset to 0 by onPause, or still 0 on first start, the guard in
		// loadNextPage passes and page currentPage + 1 is requested.
		loadNextPage();
		
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myborrowqueuelayout);

		listView = (ListView)findViewById(R.id.queueListView);
		listView.setOnScrollListener(this);
		if(Build.VERSION.SDK_INT < 11)
		{
			listView.setCacheColorHint(0);
			listView.setScrollingCacheEnabled(false);
		}
		
		emptyTextView = (TextView)findViewById(R.id.storeNoBookTextView);
		
		registerForContextMenu(listView);
		
		refreshList();
	}
	
	/**
	 * Requests page currentPage + 1. The guard passes when no count is known (totalCount <= 0),
	 * even while a request is out, or else only when nothing is loading and currentPage is below
	 * totalCount. Example: after page 1 with totalCount 150 and loading false, page 2 is sent. The
	 * page number rides in the tag after a colon.
	 */
	private void loadNextPage()
	{
		if(totalCount <= 0 || (!loading && currentPage < totalCount))
		{
			int gotoPage = currentPage + 1;
			
			// make a POST request to get the next page of the borrow queue by user token
			JSONObject jsonReqSent = new JSONObject();
			try 
			{
				jsonReqSent.put("token", GlobalVariables.userProfile.filePath);
				jsonReqSent.put("filter_type", "all");
				jsonReqSent.put("result_per_page", 80);
				jsonReqSent.put("page_no", gotoPage);
				jsonReqSent.toString(5);
				GlobalVariables.logRequest();
			}
			catch (JSONException e) 
			{
				// A failed put is only logged, and the request is still sent with whatever the
				// object holds.
				e.printStackTrace();
			}
			
			// Set before sending so that scroll events in the meantime don't start a duplicate;
			// the page reply clears it whether or not it succeeded.
			loading = true;
			showLoadingDialog("Connect to Server", "Loading ... Please wait", true, true);
			new HttpRequestTask("userSearchBorrowBookQueue:" + gotoPage, "Borrow", "userSearchBorrowBookQueue", jsonReqSent, this, false).execute(apiUrl);
		}
	}
	
	/**
	 * Book2 row that also carries the server's queue id, which the cancel button sends and the
	 * cancel reply matches on.
	 */
	final class QueueItem extends Book2
	{
		int queueId = 0;
		
		public QueueItem(int bookId, int queueId) 
		{
			super(bookId);
			this.queueId = queueId;
		}
	}
	
	static final class ViewHolder
	{
		public ImageView icon;
		public TextView titleView;
		public TextView authorView;
		public Button cancelButton;
		public ProgressBar spinner;
	}
	
	/**
	 * getView fills a row from the shared list, sizes the cover from the local thumbnail file and
	 * wires the cancel button to that row's queue entry.
	 */
	final class QueueAdapter extends ArrayAdapter<QueueItem>
	{
		ArrayList<QueueItem> items;
		private Context context;
		
		public QueueAdapter(Context context, ArrayList<QueueItem> bookIds)
		{
			super(context, R.layout.myborrowqueuerowlayout, bookIds);
			this.items = bookIds;
			this.context = context;
			GlobalVariables.logInfo();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewHolder;
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(GlobalVariables.isTablet(MyBorrowQueueActivity.this))
					convertView = inflater.inflate(R.layout.myborrowqueuerowlayouttablet, parent, false);
				else
					convertView = inflater.inflate(R.layout.myborrowqueuerowlayout, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
				viewHolder.spinner = (ProgressBar)convertView.findViewById(R.id.spinner);
				viewHolder.titleView = (TextView)convertView.findViewById(R.id.bookTitleTextView);
				viewHolder.authorView = (TextView)convertView.findViewById(R.id.authorTextView);
				viewHolder.cancelButton = (Button)convertView.findViewById(R.id.cancelButton);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			GlobalVariables.logInfo();
			viewHolder.authorView.setText(GlobalVariables.cleanText(items.get(position).getAuthor()) + " / " + GlobalVariables.cleanText(items.get(position).getPublisher()));
			viewHolder.titleView.setText(GlobalVariables.cleanText(items.get(position).getTitle()));
			
			String thumbnailUrl = AppConfig.storeThumbnailDir + "small/" + items.get(position).getFileName();
			File thumbnailFile = new File(thumbnailUrl);
			// The cover shows only once the file exists; otherwise the spinner stays up until a
			// thumbnail reply calls notifyDataSetChanged and this row is bound again.
			if(thumbnailFile.exists())
			{
				viewHolder.spinner.setVisibility(View.INVISIBLE);
				viewHolder.icon.setVisibility(View.VISIBLE);
				Bitmap bmp = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				viewHolder.icon.setImageBitmap(bmp);
				int imageHeightPx = viewHolder.icon.getDrawable().getIntrinsicHeight();
				int imageWidthPx = viewHolder.icon.getDrawable().getIntrinsicWidth();
				int maxWidth = (int)GlobalVariables.dpToPx(90.0F, context); 
				int maxHeight = (int)GlobalVariables.dpToPx(100.0F, context);
				if(GlobalVariables.isTablet(
						MyBorrowQueueActivity.this))
				{
					maxWidth = (int)GlobalVariables.dpToPx(130.0F, context); 
					maxHeight = (int)GlobalVariables.dpToPx(140.0F, context); 
				}
				// fit the thumbnail into the box while keeping its aspect ratio
				if(imageHeightPx!=0 && maxHeight !=0 && imageWidthPx!=0)
				{
					// The ratios are compared by cross-multiplying. Example: a 200x300 image in a
					// 180x200 px box gives 40000 > 54000, which is false, so width becomes
					// 200*200/300 = 133 and the icon is 133x200.
					if(imageWidthPx * maxHeight > maxWidth * imageHeightPx)
						maxHeight = maxWidth * imageHeightPx / imageWidthPx;
					else
						maxWidth = maxHeight * imageWidthPx / imageHeightPx;
				}
				else if(GlobalVariables.isTablet(MyBorrowQueueActivity.this))
				{
					// When the drawable reports a zero size, fixed values of 130x140 on tablets or
					// 90x100 otherwise are used without dp conversion.
					maxWidth = 130;
					maxHeight = 140;
				}
				else
				{
					maxWidth = 90;
					maxHeight = 100;
				}
				if("NIP".equals(AppConfig.vendorCode)){
					viewHolder.icon.getLayoutParams().height=maxHeight-2;
					viewHolder.icon.getLayoutParams().width=maxWidth-2;
				}else{
					viewHolder.icon.getLayoutParams().height=maxHeight;
					viewHolder.icon.getLayoutParams().width=maxWidth;
				}
			}
			else 
			{
				viewHolder.icon.setVisibility(View.INVISIBLE);
				viewHolder.spinner.setVisibility(View.VISIBLE);
			}
			
			// A fresh listener is set on every bind because recycled rows move between positions;
			// the queue id is read from the captured position at click time.
			viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					// make a POST request to cancel this borrow queue entry
					final int queueId = items.get(position).queueId;
					JSONObject jsonReqSent = new JSONObject();
					try 
					{
						jsonReqSent.put("token", GlobalVariables.userProfile.filePath);
						jsonReqSent.put("queue_id", queueId);
						jsonReqSent.toString(5);
						GlobalVariables.logRequest();
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					showLoadingDialog("Connect to Server", "Loading ... Please wait", true, true);
					// The queue id follows the slash in the tag so that the reply can find the row
					// to remove.
					new HttpRequestTask("userCancelBorrowQueue/" + queueId, "Borrow", "userCancelBorrowQueue", jsonReqSent, MyBorrowQueueActivity.this, false).execute(apiUrl);
				}
			});
			
			return convertView;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		GlobalVariables.logVerbose();
		
		// Loads more only when the last row is on screen and the server reported at least one full
		// page of 80. Example: rows 70 to 79 visible out of 80 loaded gives 70 + 10 >= 80, and
		// with totalCount 150 the check below passes, so page 2 is requested.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount && totalCount >= 80;
		this.firstVisiblePosition = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		
		if(loadMore)
		{
			// Skips an empty list and stops once every reported row is loaded; loadNextPage's own
			// guard also stops a request while another is in flight.
			if(totalItemCount > 0 && totalItemCount < totalCount)
			{
				GlobalVariables.logInfo();
				GlobalVariables.logRequest();
				loadNextPage();
			}
		}
	}
	
	/**
	 * Creates the list and adapter on the first call; later calls only notify, since the adapter
	 * already holds queueItems.
	 */
	private void refreshList()
	{
		if(queueItems == null)
			queueItems = new ArrayList<QueueItem>();
		
		if(adapter == null)
		{
			adapter = new QueueAdapter(this, queueItems);
			listView.setAdapter(adapter);
		}
		else
		{
			runOnUiThread(updateUiRunnable);
		}
	}
	
	/**
	 * runOnUiThread runs this at once when already on the UI thread and posts it otherwise.
	 */
	private Runnable updateUiRunnable = new Runnable() {
		
		@Override
		public void run() 
		{
			LogD("Check", "UIThread: UIUpdater notify date change.");
			adapter.notifyDataSetChanged();
		}
	};
	
	// check the queue for thumbnail downloading
	// start the next queued download unless the download limit is reached
	@Override
	public synchronized void checkDownloadThumbnail()
	{
		// Starts at most one download per call and takes the smallest pending key first. Further
		// starts come from later calls, made for each queued row and after each thumbnail reply.
		// Synchronized on the activity, so two callers cannot take the same pending entry.
		if(pendingThumbnails != null && !pendingThumbnails.isEmpty() && !RequestLimiter.isLimitReached())
		{
			RequestLimiter newRequest = pendingThumbnails.get(pendingThumbnails.firstKey());
			
			if(downloadingThumbnails == null)
				downloadingThumbnails  = new TreeMap<Integer, RequestLimiter>();
			// Moved from pending to downloading under the request's priority, which the task tag
			// below carries back to the reply handler.
			downloadingThumbnails.put(newRequest.priority, newRequest);
			pendingThumbnails.remove(newRequest.priority);
			
			// Counted against the global limit. The thumbnail callback decrements it when the
			// download finishes.
			RequestLimiter.increment();
			
			FileDownloadTask fdt = new FileDownloadTask("downloadThumbnailByUrl" + "/" + newRequest.priority, newRequest.source, MyBorrowQueueActivity.this);
			// From API 11 on, execute() runs AsyncTasks one after another, so the thread pool
			// executor lets several thumbnails download at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				fdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newRequest.label);
			else 
				fdt.execute(newRequest.label);
			
			GlobalVariables.logDownload();
		}
	}
    
    // JSON HTTP request callback
    @Override
	public void getASKAsyncTaskFinishedResponseString(String tag, String stringReceived)
    {
		GlobalVariables.logVerbose();
		if(GlobalVariables.userProfile == null)
		{
			LogD("ASKActivity", "GlobalVariables.loadUserProfile");
			GlobalVariables.loadUserProfile(this);
		}

		if(tag == null)
			GlobalVariables.logError();
		
		if(stringReceived == null)
			GlobalVariables.logError();
		
		if(tag.contains("downloadThumbnailByUrl"))
		{
			LogD("check", "receieve response for thumbnail request" + stringReceived);
		            
            // The part after the slash is the key of the finished thumbnail, which is compared
            // with book ids below.
            StringTokenizer st = new StringTokenizer(tag, "/");
            String[] tagParts = new String[2];
            
            int tagPartCount = 0;
            while(st.hasMoreElements())
                    tagParts[tagPartCount++] = st.nextToken();
            
            String bookId = tagParts[1];
            
            GlobalVariables.logDebug();
            
            // Only on-screen rows are checked, because off-screen rows are bound again when
            // scrolled into view anyway.
            for(int i = firstVisiblePosition; i < this.firstVisiblePosition + visibleItemCount && i < listView.getCount(); i++)
            {
            	Book2 item = (Book2)listView.getItemAtPosition(i);
            	if(item != null)
            	{
            		// a book pack row holds several books
            		if(item.bookId == -5)
            		{
            			// A bookId of -5 marks a BookPack row, so its member books are matched
            			// instead of the row itself.
            			BookPack bookPackItem = (BookPack)item;
            			for(Book2 subItem : bookPackItem.books)
            			{		
            		        if(subItem.bookId == Integer.parseInt(bookId))
            		        {
            		        	runOnUiThread(updateUiRunnable);
            		        	break;
            		        }
            			}
            		}
            		else
            		{
		                if(item.bookId == Integer.parseInt(bookId))
		                {
					    	runOnUiThread(updateUiRunnable);
		                	LogD("Check", "Handler Update");
		                	break;
		                }
            		}
            	}
            }
            
            RequestLimiter itemRequest;
            
            if(stringReceived != null && stringReceived != "")
			{
				JSONObject jsonMainObjRecv = null;
				Boolean statusSuccess = false;
				try 
				{
					jsonMainObjRecv = new JSONObject(stringReceived);
					jsonMainObjRecv = jsonMainObjRecv.getJSONObject("status");
					if(jsonMainObjRecv != null)
					{
						statusSuccess = (Boolean)jsonMainObjRecv.get("success");
						
						int reqId = Integer.parseInt(bookId);
						
						// On success false the request goes back to pending so that
						// checkDownloadThumbnail retries it; either way it leaves
						// downloadingThumbnails and frees its slot.
						itemRequest = downloadingThumbnails.get(reqId);
						
						if(!statusSuccess)
						{
							// put item back in pending 
							pendingThumbnails.put(reqId, itemRequest);
						}
						
						downloadingThumbnails.remove(reqId);
						RequestLimiter.decrement();
						Book2.discardPages(AppConfig.storeThumbnailDir + "small/", reqId);
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			// release an entry whose response could not be parsed
			int finishedId = Integer.parseInt(bookId);
			// containsKey keeps the count from dropping twice when the block above already removed
			// the entry; an unparsed reply is released here but not requeued.
			if(downloadingThumbnails.containsKey(finishedId))
			{
				downloadingThumbnails.remove(finishedId);
				RequestLimiter.decrement();
			}
			
			checkDownloadThumbnail();
		}
		else if(tag.contentEquals("downloadThumbnail"))
		{
			StringTokenizer st = new StringTokenizer(tag, "/");
			String[] tagParts = new String[2];
			
			int tagPartCount = 0;
			while(st.hasMoreElements())
				tagParts[tagPartCount++] = st.nextToken();

			String bookId = tagParts[1];
			String dirPath = AppConfig.storeThumbnailDir + "small/";
			
			GlobalVariables.logDebug();
			File dir = new File(dirPath);
			if(!dir.isDirectory())
			{
				dir.mkdirs();
				GlobalVariables.logDebug();
			}
			File file; 
			// The received text goes to the tracked request's source path if there is one, else to
			// <bookId>_1.jpgmeb in the thumbnail directory.
			if(downloadingThumbnails.containsKey(Integer.parseInt(bookId)))
				file = new File(downloadingThumbnails.get(Integer.parseInt(bookId)).source);
			else
				file = new File(dir, bookId  + "_1" + ".jpgmeb");
			
			try 
			{ 
				Writer output = null;
				output = new BufferedWriter(new FileWriter(file), 8192);
				output.write(stringReceived);
				GlobalVariables.logDebug();
				output.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			Book2.discardPages(AppConfig.storeThumbnailDir + "small/", Integer.parseInt(bookId));
		}
		else
		{
			// handling API status response
			Boolean success = false;
			// These defaults hold when the reply is empty or not JSON: success stays false, so the
			// branches below show an error with an empty message.
			String statusMsg = "";
			JSONObject jsonObjRecv = null;
			
			if(stringReceived != null && stringReceived != "")
			{
				JSONObject jsonMainObjRecv = null;
				try 
				{
					jsonObjRecv = new JSONObject(stringReceived);
					GlobalVariables.logDebug();
					jsonMainObjRecv = jsonObjRecv.getJSONObject("status");
					
					if(jsonMainObjRecv == null)
					{
						showAlertMessage("No internet connection. Cannot load website.");
						emptyTextView.setText("No internet connection. Cannot load website.");
						emptyTextView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						dismissLoadingDialog();
						return;
					}
					
					statusMsg = jsonMainObjRecv.getString("message");
					success = (Boolean)jsonMainObjRecv.get("success");
					GlobalVariables.logDebug();
					GlobalVariables.logDebug();
					LogD("Check", "Default case of result" + jsonObjRecv.toString());
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
				
			// request specific handling
			if(tag.startsWith("userSearchBorrowBookQueue"))
			{
				if(success)
				{
					try 
					{
						JSONArray queueArray = null;
						JSONObject dataObj = jsonObjRecv.getJSONObject("data");
						queueArray = dataObj.getJSONArray("queue_list");
						// The total row count drives both loadNextPage's guard and onScroll's stop
						// condition.
						totalCount = dataObj.getInt("count");
						
						int gotoPage = 0;
						try 
						{
							// Page number taken from the tag, so userSearchBorrowBookQueue:2 gives
							// 2; if it can't be read, the next page is assumed.
							gotoPage = Integer.parseInt(tag.split(":")[1]);
						} 
						catch (Exception e) 
						{
							GlobalVariables.logError();
							gotoPage = currentPage + 1;
						}
						
						// A page that does not follow the loaded ones (a repeated request after a
						// resume) adds no rows.
						if(gotoPage == currentPage + 1)
							currentPage = gotoPage;
						else
							queueArray = new JSONArray();
						
						if(queueItems == null)
							queueItems = new ArrayList<QueueItem>();
						
						for (int queueIndex = 0; queueIndex < queueArray.length(); queueIndex++)
						{
							JSONObject bookRow = queueArray.getJSONObject(queueIndex);
							GlobalVariables.logDebug();
							// Missing fields fall back to 0, empty strings, a null path or edition
							// 1, so a partial row is still added.
							int queueId = bookRow.optInt("queue_id",0);
							int bookId = bookRow.optInt("book_id",0);
							String bookTitle = bookRow.optString("book_name");
							String authorName = bookRow.optString("author");
							int userIdPublisher = bookRow.optInt("user_id_publisher",0);
							String bookPublisher = bookRow.optString("book_publisher");
							int categoryId = bookRow.optInt("category_id",0);
							String categoryName = bookRow.optString("category_name");
							String fileType = bookRow.optString("file_type");
							String thumbnailPath = bookRow.optString("book_thumbnail_path", null);
							int thumbnailEdition = bookRow.optInt("thumbnail_edition", 1);
							
							// Server fields land in Book2 fields as written here:
							// user_id_publisher in displayOrder, category_id in ranking and
							// category_name in searchKey.
							QueueItem queueItem = new QueueItem(bookId, queueId);
							queueItem.bookId = bookId;
							queueItem.title = bookTitle;
							queueItem.author = authorName;
							queueItem.displayOrder = userIdPublisher;
							queueItem.publisher = bookPublisher;
							queueItem.ranking = categoryId;
							queueItem.searchKey = categoryName;
							queueItem.fileType = fileType;
							queueItem.thumbnailPath = thumbnailPath;
							queueItem.thumbnailEdition = thumbnailEdition;
							queueItems.add(queueItem);
							String dirPath = AppConfig.storeThumbnailDir + "small/";
							File dir = new File(dirPath);
							String localThumbnailPath = dirPath + queueItem.getFileName();
							if(!dir.isDirectory())
							{
								dir.mkdirs();
								GlobalVariables.logDebug();
							}
							// queue a thumbnail download when there is no local copy
							if(!queueItem.hasLocalCopy(dirPath) && thumbnailPath != null && !thumbnailPath.equals("null") && !thumbnailPath.equals(""))
							{
								String thumbnailUrl = thumbnailPath + Book2.getScreenSize(MyBorrowQueueActivity.this) + ".gif";
								LogD("Check", "thumbnail not found. get from link: " + thumbnailUrl);
								if(pendingThumbnails == null)
									pendingThumbnails = new TreeMap<Integer, RequestLimiter>();
								
								// Keyed by book id, so a book repeated in the reply replaces its
								// pending entry instead of being queued twice.
								pendingThumbnails.put(bookId, new RequestLimiter(bookId, thumbnailUrl, localThumbnailPath));
								
								checkDownloadThumbnail();
							}
						}
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				else
					showAlertMessage("Error : " + statusMsg);
				// Runs after success and failure alike, so loading never stays set after a reply;
				// refreshList then notifies the adapter of the new rows.
				loading = false;
				dismissLoadingDialog();
				refreshList();
			}
			else if(tag.startsWith("userCancelBorrowQueue"))
			{
				dismissLoadingDialog();
				if(success)
				{
					// Removes the first loaded row with the queue id taken from the tag; nothing
					// changes if the row is no longer loaded, for example after onPause cleared
					// the list.
					int queueId = Integer.parseInt(tag.split("/")[1]);
					QueueItem toRemove = null;
					for(QueueItem item : queueItems)
						if(queueId == item.queueId)
						{
							toRemove = item;
							break;
						}
					if(toRemove != null)
					{
						queueItems.remove(toRemove);
						runOnUiThread(updateUiRunnable);
					}
				}
				else
					showAlertMessage("Error : " + statusMsg);
			}
		}
		
		// Every reply, thumbnail ones included, is also passed on to ASKActivity's handler.
		super.getASKAsyncTaskFinishedResponseString(tag, stringReceived);
    }
}
