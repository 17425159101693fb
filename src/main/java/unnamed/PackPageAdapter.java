/*
 * Supplies page views for a book split into pack files, each holding pagesPerPack pages and opened
 * as its own MuPDFCore. getView turns a list position into one page, or into a left and right pair
 * in double-page mode. getPageView then splits that page into a pack number and an index inside
 * the pack, and opens the pack through loadPack when it is missing from the shared cores map.
 * loadPack keeps only the opened pack and its two neighbours and retries a failed open of the most
 * recently requested pack. Page sizes are cached per page and worked out on a background task when
 * unknown, and destroy stops retries and closes every open core.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdf.DoublePageView;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageView;
import com.artifex.mupdf.PageView;
import com.belroto.meb.GlobalVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;

public class PackPageAdapter extends BaseAdapter 
{
	private final Context context;
	/**
	 * Keyed by pack number and shared with the caller; it also serves as the lock for storing,
	 * evicting and destroying cores and for the background size lookup.
	 */
	private final HashMap<Integer, MuPDFCore> cores; // pack core
	private int pageCount; // total page count
	private String documentDir;
	private String filePrefix;
	private int pagesPerPack;
	private int currentPack;
	private int currentPage;
	private String bookId;

	/**
	 * Keyed by absolute page position, not by the index inside a pack; filled by sizing tasks and
	 * read on later getPageView calls.
	 */
	private final SparseArray<PointF> pageSizes = new SparseArray<PointF>();
	/**
	 * Last position given to each page view; weak keys let discarded views be collected, and
	 * onPostExecute uses it to skip views that were rebound to another page meanwhile.
	 */
	private final WeakHashMap<View, Integer> viewPositions = new WeakHashMap<View, Integer>();
	
	private final String cipherKeyOne;
	private final String cipherKeyTwo;
	private String accessKey;
	private boolean doublePage;
	/**
	 * When true, the next setPage call receives true as its refresh argument and the flag is then
	 * cleared, so only one page gets it.
	 */
	boolean pendingRefresh=false;
	/**
	 * True from a sizing task's lookup on its pack core until its onPostExecute runs.
	 */
	boolean loading;
	/**
	 * Set by destroy; the reopen retry checks it before each attempt and stops scheduling itself
	 * once it is true.
	 */
	boolean destroyed=false;
	
	/**
	 * Pack of the latest getPageView request, -1 before the first; loadPack schedules reopen
	 * retries only for this pack.
	 */
	private int lastAccessedPack=-1;

	/**
	 * Applied to every page view on each getPageView call, whether the view is new or reused.
	 */
	public int colorMode = 0;
	/**
	 * The watermark fields are read only when packs 0 and 5 are opened, so changing them later
	 * does not affect a pack that is already open.
	 */
	public String watermarkText = "";
	public String watermarkSubtext = "";
	public String watermarkFooter = "";
	public Typeface watermarkTypeface = Typeface.DEFAULT;
	public int watermarkSize;
	public float watermarkAngle;
	
	/**
	 * currentPack is currentPage/pagesPerPack, so pagesPerPack must be nonzero; page 25 with 10
	 * pages per pack gives pack 2.
	 */
	public PackPageAdapter(Context c, MuPDFCore core, HashMap<Integer, MuPDFCore> cores, int pageCount, String documentDir, String filePrefix, int _currentPackNo, int pagesPerPack, String fileLabel, int currentPage, String bookId, boolean pendingRefresh, String cipherKeyOne, String cipherKeyTwo, String accessKey, boolean doublePage)
	{
		GlobalVariables.logWarn();
		context = c;
		this.cores = cores;
		this.pageCount = pageCount;
		this.documentDir = documentDir;
		this.filePrefix = filePrefix;
		this.pagesPerPack = pagesPerPack;
		this.currentPage = currentPage;
		this.bookId = bookId;
		this.pendingRefresh=pendingRefresh;
		this.cipherKeyOne = cipherKeyOne;
		this.cipherKeyTwo = cipherKeyTwo;
		this.accessKey = accessKey;
		this.doublePage = doublePage;
		currentPack = currentPage/pagesPerPack;
	}

	/**
	 * Each double-page row holds two pages after a lone first page, so 9 pages give 9/2+1 = 5
	 * rows, and 10 pages give 6 rows whose last right half falls past the end.
	 */
	public int getCount() 
	{
		return !doublePage ? pageCount : pageCount/2+1;
	}

	public Object getItem(int arg0)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Returns false if the file is absent or opening throws. A core whose open failed is still
	 * stored in cores and reported as true, so getPageView goes on to use it while a retry may be
	 * running.
	 */
	private boolean loadPack(final int packNo) //open and count pages on a pack
	{
		// The path is documentDir, a separator, filePrefix, the pack number and .meb, URI-decoded
		// as a whole; prefix p and pack 3 give dir/p3.meb.
		final String path = Uri.decode(documentDir + File.separator + filePrefix + packNo + ".meb");
		boolean exists = (new File(path)).exists();

		if (!exists) { return false; }

		try
		{
			final MuPDFCore core = new MuPDFCore(path, filePrefix + String.valueOf(packNo), accessKey, String.valueOf(packNo), cipherKeyOne, cipherKeyTwo);
			// Only packs 0 and 5 get the watermark.
			if (packNo == 0 || packNo == 5) { core.setWatermarkText(watermarkText, watermarkSubtext, watermarkFooter, watermarkSize, watermarkAngle, watermarkTypeface); }
			new StringBuilder("packNo: ").append(packNo).append(", mLastAccessPack: ").append(lastAccessedPack).append(", stat: ").append(core.isOpeningSuccess()).toString();
			GlobalVariables.logInfo();
			if(!core.isOpeningSuccess())
			{
				if(packNo == lastAccessedPack) //마지막으로 page switch 했던 pack number의 open status
				{
					// new Handler() binds to the calling thread's Looper, so this branch needs a
					// thread that has one; the retry runs every 500 ms until reopening succeeds,
					// the adapter is destroyed or the pack leaves cores.
					final Handler handler = new Handler(); //로드 실패했면 패킷 다시 열기
					handler.postDelayed(new Runnable() 
					{
						@Override
						public final void run()
						{
							if(!destroyed)
								if (cores != null && cores.containsKey(packNo))
								{
									GlobalVariables.logWarn();                   
									boolean stat = core.reOpenFileASKStyle(path, filePrefix + String.valueOf(packNo), accessKey, String.valueOf(packNo), cipherKeyOne, cipherKeyTwo);
									core.setIsOpeningSuccess(stat);
									if(stat)
									{
										// Clearing the shared outline holder makes the next
										// getInstance build a fresh one once the pack has
										// reopened.
										OutlineHolder.instance=null;
										core.countPages();
									}
									else
										handler.postDelayed(this, 500);
								}
							GlobalVariables.logVerbose();
						}
					}, 500);
				}
				else if(packNo != lastAccessedPack)
				{
					new StringBuilder("pack no mismatch: ").append(packNo).append(", ").append(lastAccessedPack).toString();
					GlobalVariables.logWarn();
				}
			}
			else
			{
				GlobalVariables.logWarn();
			}
			// Storing and evicting under the cores lock keeps this from interleaving with a sizing
			// task's lookup, which takes the same lock.
			synchronized (cores)
			{
				cores.put(packNo, core);
				releaseDistantPacks(packNo);
			}
			return true;
		}
		catch (Exception e)
		{
			new StringBuilder("crash** ").append(e.getMessage()).toString();
			GlobalVariables.logError();
		}
		return false;
	}

	/**
	 * Returns null for positions outside 0..pageCount-1, and double-page rows rely on that for
	 * their missing halves. The position is split into pack and index: with 10 pages per pack,
	 * position 23 gives pack 2, index 3. A convertView is reused only if it is a MuPDFPageView;
	 * otherwise a new view is built on the pack's core.
	 */
	private PageView getPageView(final int position, View convertView, final Point parentSize)
	{
		new StringBuilder("getPageView ").append(position).toString();
		GlobalVariables.logDebug();
		PageView _pageView = null;
		if (position < 0 || position >= pageCount)
		{
			return _pageView;
		}
		assert(position >= 0);
		final int newCurrentPack = position/pagesPerPack;
		// Recorded before loadPack runs so that a failed open of this pack schedules retries.
		lastAccessedPack = newCurrentPack;
		final int pageInPack = position % pagesPerPack;
		new StringBuilder("getPageView ").append(position).append(" newCurrentPack ").append(newCurrentPack).append(" pageInPack ").append(pageInPack).append(" pageCount ").append(pageCount).toString();
		GlobalVariables.logDebug();
		boolean statReady = true;

		// Only a pack absent from cores is opened; statReady stays true for a pack already held,
		// even one whose open failed.
		if (cores.get(newCurrentPack) == null) {
			statReady = loadPack(newCurrentPack);
		}
		final MuPDFPageView pageView;
		if(convertView != null && convertView instanceof com.artifex.mupdf.MuPDFPageView)
		{
			pageView = (com.artifex.mupdf.MuPDFPageView)convertView;
			new StringBuilder("getPageView recycling MuPDFPageView ").append(position).toString();
			GlobalVariables.logDebug();
		}
		else
		{
			pageView = new com.artifex.mupdf.MuPDFPageView(context, cores.get(newCurrentPack), parentSize);
			new StringBuilder("getPageView create new MuPDFPageView ").append(position).append(" parentSize w").append(parentSize.x).append(" h").append(parentSize.y).toString();
			GlobalVariables.logDebug();
		}
		pageView.setColorMode(colorMode);
		viewPositions.put(pageView, position);
		if (statReady)
		{
			// A reused view may have shown a page from another pack, so it is rebound to this
			// pack's core and the parent size before setPage.
			final boolean recyclePageView = pageView == convertView;
			PointF pageSize = pageSizes.get(position);
			if (pageSize != null)
			{
				// We already know the page size. Set it up
				// immediately
				new StringBuilder("getPageView setPage ").append(position).toString();
				GlobalVariables.logDebug();
				pageView.setBookIdAndPage(bookId, position);
				if (recyclePageView)
			        pageView.setRecyclingParams(context, cores.get(newCurrentPack), parentSize);
				pageView.setPage(pageInPack, pageSize, pendingRefresh);
				// The refresh request is consumed by this one page.
				if(pendingRefresh)
					pendingRefresh=false;
			}
			else
			{
				// Page size as yet unknown.  Blank it for now, and
				// start a background task to find the size
				new StringBuilder("getPageView blank ").append(position).toString();
				GlobalVariables.logDebug();
				pageView.a(pageInPack);
				// The task reads the size off the UI thread and posts it back; the result is
				// cached even if the view has moved on to another page.
				AsyncTask<Void,Void,PointF> sizingTask = new AsyncTask<Void,Void,PointF>() 
				{
					@Override
					protected final PointF doInBackground(Void... arg0) 
					{
						synchronized (cores)
						{
						// Holding the lock keeps eviction and destroy from closing this core
						// during the lookup.
						if (cores != null && cores.get(newCurrentPack) != null)
						{
							loading=true;
							return cores.get(newCurrentPack).getPageSize(pageInPack);
						}
						
						// The pack was evicted or the adapter destroyed, so the size falls back to
						// page 0 of any open pack with positive dimensions, then to the screen's
						// min and max pixels, then to 720 by 1280.
						float width = GlobalVariables.getMinScreenPixels((Activity)context);
						float height = GlobalVariables.getMaxScreenPixels((Activity)context);
						if (cores != null)
						{
							for (final MuPDFCore core: cores.values())
							{
								final PointF _core = core.getPageSize(0);
								if (_core != null && _core.x > 0 && _core.y > 0)
								{
									// use the first loaded pack that reports a usable page size
									width = _core.x;
									height = _core.y;
									break;
								}
							}
						}
						if (width <= 0) { width = 720.0f; }
						if (height <= 0) { height = 1280.0f; }
						return new PointF(width, height);
						}
					}

					@Override
					protected final void onPostExecute(PointF result) 
					{
						super.onPostExecute(result);
						// We now know the page size
						loading=false;
						new StringBuilder("result.x = ").append(result.x).append(" result.y = ").append(result.y).toString();
						GlobalVariables.logDebug();
						// Cached first, so the next request for this position takes the immediate
						// branch even if this view is no longer showing it.
						pageSizes.put(position, result);
						// Check that this view hasn't been reused for
						// another page since we started
						if (pageView.k() == pageInPack && Integer.valueOf(position).equals(viewPositions.get(pageView))) 
						{
							// Reached only when the view still shows this index and viewPositions
							// still maps it to this position.
							GlobalVariables.logDebug();
							pageView.setBookIdAndPage(bookId, position);
							if (recyclePageView)
								pageView.setRecyclingParams(context, cores.get(newCurrentPack), parentSize);
							pageView.setPage(pageInPack, result, pendingRefresh);
						}
						// Cleared even when the result was not applied to the view.
						if(pendingRefresh)
							pendingRefresh=false;
						
					}
				};

				try
				{
					sizingTask.execute((Void)null);
				}
				catch (RejectedExecutionException e)
				{
					// If the executor refuses the task, the size is read on the calling thread and
					// applied at once.
					GlobalVariables.logDebug();
					// if there is any reason the executor becomes unavailable to do
					// the task
					final PointF size = cores.get(newCurrentPack).getPageSize(pageInPack);
					pageSizes.put(position, size);
					if (pageView.k() == pageInPack) 
					{
						pageView.setBookIdAndPage(bookId, position);
					}
					if(recyclePageView)
				        pageView.setRecyclingParams(context, cores.get(newCurrentPack), parentSize);
					pageView.setPage(pageInPack, size, pendingRefresh);
					if(pendingRefresh)
						pendingRefresh=false;
				}
			}
			new StringBuilder("getPageView ").append(position).append(" isBlank ").append(pageView.f).toString();
			GlobalVariables.logDebug();
		}
		else 
		{
			GlobalVariables.logDebug();
			pageView.setLoadingPage(pageInPack); // pack file could not be loaded
		}
		return pageView;
	}
	
	/**
	 * Keeps only packs centerPack-1 to centerPack+1 and destroys the rest; for center 4, packs 3,
	 * 4 and 5 stay while 0 or 7 are closed. Keys are gathered first because removing from a
	 * HashMap while iterating its keySet throws ConcurrentModificationException. loadPack calls it
	 * while holding the cores lock.
	 */
	private void releaseDistantPacks(int centerPack)
	{
		List<Integer> toRemovePacks = null;
		if (cores != null)
		{
			toRemovePacks = new ArrayList<Integer>();
			for (Integer k: cores.keySet())
			{
				if (k > (centerPack + 1) || k < (centerPack - 1))
				{
					toRemovePacks.add(k);
				}
			}
			for (int k: toRemovePacks)
			{
				cores.remove(k).onDestroy();
			}
			toRemovePacks.clear();
		}
	}

	/**
	 * Sets destroyed first so pending reopen retries stop, then closes every core and empties the
	 * shared map under its lock.
	 */
	public final void destroy()
	{
		destroyed=true;
		if (cores != null)
		{
			synchronized (cores)
			{
				for (MuPDFCore core: cores.values())
				{
					core.onDestroy();
				}
				cores.clear();
			}
		}
	}
	
	/**
	 * In double-page mode row n shows pages 2n-1 and 2n: row 0 is a lone page 0 because index -1
	 * yields null, and row 3 shows pages 5 and 6. A recycled DoublePageView keeps its container
	 * but gets page views built without a convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		new StringBuilder("pageAdapter getView (").append(convertView == null ? "null" : convertView.hashCode()).append(") ").append(position).append(" currentPack ").append(currentPack).append(" currentPage ").append(currentPage).toString();
		GlobalVariables.logWarn();
		View v;
		if (doublePage)
		{
			final int leftIndex = (position * 2) - 1;
			final int rightIndex = leftIndex + 1;

			if(convertView != null && convertView instanceof com.artifex.mupdf.DoublePageView)
			{
				final com.artifex.mupdf.DoublePageView dpv = (com.artifex.mupdf.DoublePageView)convertView;
				v = dpv;
				// Both halves are sized against the full parent, not half of it.
				final Point p = new Point(parent.getWidth(), parent.getHeight());
				PageView lView = getPageView(leftIndex, null, p);
				PageView rView = getPageView(rightIndex, null, p);
				dpv.initPage(lView, rView, leftIndex, pageCount);
			}	
			else
			{
				final Point p = new Point(parent.getWidth(), parent.getHeight());
				PageView lView = getPageView(leftIndex, convertView, p);
				PageView rView = getPageView(rightIndex, convertView, p);
				v = new com.artifex.mupdf.DoublePageView(context, lView, rView, leftIndex, pageCount);
			}
		}
		else
		{
			v = getPageView(position, convertView, new Point(parent.getWidth(), parent.getHeight()));
		}
		return v;
	}
}
