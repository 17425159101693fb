/*
 * Shows a list of image file paths as swipeable pages, one image per page. GalleryViewPager holds
 * the path list and a target size, builds an inner adapter over the same list, and sets any
 * requested page index that is out of range to 0 before passing it to ViewPager. The adapter
 * decodes each page's bitmap when the page is instantiated. It sizes the bitmap from the pager's
 * measured width and height when those are positive, and from its stored gallery size otherwise.
 * Pages the pager destroys are blanked and queued in cacheView, and each new page takes the oldest
 * queued ImageView before a new one is created. initAdapter or updateAdapter must run before any
 * page appears, since the constructor sets no adapter.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.LinkedList;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.support.v4.view.PagerAdapter;

public class GalleryViewPager extends ViewPager {
	/**
	 * Last size given to initAdapter, updateAdapter or updateGallerySize; the adapter keeps its
	 * own copy, and page decoding reads that copy.
	 */
	protected int galleryWidth = 1;
	protected int galleryHeight = 1;
	protected int selectedIndex = 0;
	/**
	 * Same list object that is handed to the adapter; setCurrentItem reads its size to reset
	 * out-of-range indices.
	 */
	private ArrayList<String> srcPaths;

	protected GalleryViewPagerAdapter adapter;
	protected Context mContext;

	/**
	 * Builds one ImageView per path and recycles page views instead of allocating a new one each
	 * time.
	 */
	class GalleryViewPagerAdapter  extends PagerAdapter{

		ArrayList <String> srcPaths;
		int galleryWidth = 1;
		int galleryHeight = 1;
		
		ImageLoader imageLoader;
		DisplayImageOptions options;
		
		Context context;
		/**
		 * Queue of blanked ImageViews: destroyItem appends at the tail and instantiateItem takes
		 * from the head.
		 */
		LinkedList<View> cacheView;
		
		public GalleryViewPagerAdapter( Context applicationContext, 
				ArrayList<String> srcPaths, 
				int galleryWidth, int galleryHeight) {

			super();

			this.srcPaths = srcPaths;
			this.galleryHeight = galleryHeight;
			this.galleryWidth = galleryWidth;
			context = applicationContext;

			cacheView = new LinkedList<View> ();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			new StringBuilder("destroyItem ").append(position);
			GlobalVariables.debugLog();

			container.removeView((View) object);
			if (object != null) {
				ImageView iv = (ImageView) object;
				
				// clear the image before keeping the view for reuse
				Bitmap emptyBM = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
				iv.setImageBitmap(emptyBM);
				
				// Views are queued only after removeView, so a reused view has no parent when
				// instantiateItem adds it again; adding a view that still has a parent would
				// throw.
				cacheView.add(iv);
				new StringBuilder("destroyItem add cache at ").append(position)
						.append(" now have ").append(cacheView.size());
				GlobalVariables.verboseLog();
			}
		}


		@Override
		public void finishUpdate(ViewGroup container) {

		}


		@Override
		public int getCount() {
			// A null path list yields zero pages instead of a NullPointerException.
			return (srcPaths == null? 0 : srcPaths.size());
		}


		public int getGalleryHeight() {
			return galleryHeight;
		}


		public int getGalleryWidth() {
			return galleryWidth;
		}


		public ArrayList <String>getSrcPaths() {
			return srcPaths;
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			new StringBuilder("instantiateItem ").append(position)
					.append(" w").append(galleryWidth).append(" h").append(galleryHeight);
			GlobalVariables.debugLog();
			new StringBuilder("instantiateItem ").append(position)
					.append(" w").append(GalleryViewPager.this.getWidth())
					.append(" h").append(GalleryViewPager.this.getHeight());
			GlobalVariables.verboseLog();
			ImageView iv =  null;

			// The oldest cached view is reused before any new ImageView is allocated.
			if (!cacheView.isEmpty()) {
				iv = (ImageView) cacheView.removeFirst();
				new StringBuilder("instantiateItem use cache view at ").append(position)
						.append(" now have ").append(cacheView.size());
				GlobalVariables.verboseLog();
			}
			if (iv == null) {
				new StringBuilder("instantiateItem create view at ").append(position);
				GlobalVariables.infoLog();
				iv = new ImageView(context);
			}
			
			// Once layout has happened, the measured pager size replaces the stored size, and the
			// new values stay for later pages. Before layout, width and height are 0, so the
			// constructor or setter values are used.
			if (GalleryViewPager.this.getWidth() > 0) {
				this.galleryWidth = GalleryViewPager.this.getWidth();
			}
			if (GalleryViewPager.this.getHeight() > 0) {
				this.galleryHeight = GalleryViewPager.this.getHeight();
			}

			iv.setAdjustViewBounds(true);
			// The bitmap is decoded for the page size chosen just above, so a later resize only
			// affects pages instantiated after it.
			Bitmap bm = GlobalVariables.decodeSampledBitmap(srcPaths.get(position), galleryWidth, galleryHeight);
			iv.setImageBitmap(bm);

			new StringBuilder("iv layout ").append(position * galleryWidth).append(" 0")
					.append(" ").append((position + 1) * galleryWidth).append(" ").append(galleryHeight);
			GlobalVariables.verboseLog();
			
			new StringBuilder("collection hash ").append(container.hashCode());
			GlobalVariables.verboseLog();
			((ViewPager) container).addView(iv, 0);
			// Places the view in its horizontal slot: for position 2 and width 480 it spans x 960
			// to 1440, and y 0 to galleryHeight.
			iv.layout(position * galleryWidth, 0, 
					(position + 1)* galleryWidth, 
					galleryHeight);

			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

			iv.bringToFront();
			new StringBuilder("iv w ").append(iv.getWidth()).append(" h ").append(iv.getHeight());
			GlobalVariables.verboseLog();
			// The ImageView itself is the page key; isViewFromObject compares it by identity and
			// destroyItem casts it back.
			return iv;
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view ==object;
		}


		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}


		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}


		public void setGalleryHeight(int galleryHeight) {
			this.galleryHeight = galleryHeight;
		}


		public void setGalleryWidth(int galleryWidth) {
			this.galleryWidth = galleryWidth;
		}


		public void setSrcPaths(ArrayList<String> srcPaths) {
			this.srcPaths = srcPaths;
		}


		@Override
		public void startUpdate(ViewGroup container) {

		}
		
		public void updateItem(int index) {
			int currentIndex = GalleryViewPager.this.getCurrentItem();
			
			new StringBuilder("updateItem ").append(index).append(" ").append(currentIndex);
			GlobalVariables.debugLog();
			
		}
	};


	/**
	 * Only stores the context; no adapter exists until initAdapter or updateAdapter runs.
	 */
	public GalleryViewPager(Context context) {
		super(context);
		mContext = context;
		new StringBuilder("GalleryViewPager constructer called hash ").append(this.hashCode());
		GlobalVariables.debugLog();

	}

	public void initAdapter(ArrayList<String> srcPaths, 
			int galleryWidth, int galleryHeight, int selectedIndex) {

		new StringBuilder("GalleryViewPager initAdapter called hash ").append(this.hashCode());
		GlobalVariables.debugLog();
		// The path list is stored before setCurrentItem so that the index reset checks the new
		// list's size.
		this.srcPaths = srcPaths;
		this.galleryHeight = galleryHeight;
		this.galleryWidth = galleryWidth;

		adapter = new GalleryViewPagerAdapter(
				mContext, this.srcPaths, galleryWidth, galleryHeight);

		this.setAdapter(adapter);

		this.setCurrentItem(selectedIndex);
	}

	@Override
	public void setCurrentItem (int index) {

		// Indices past the end go to the first page: with 5 paths, index 7 becomes 0. Negative
		// indices also become 0. With a null list only the negative check applies.
		if (srcPaths != null && index >= srcPaths.size()) {
			index = 0;
		}else {
			if (index < 0) {
				index = 0;
			}
		}
		new StringBuilder("GalleryViewPager setCurrentItem called at ").append(this.getCurrentItem())
				.append(" to ").append(index);
		GlobalVariables.debugLog();
		super.setCurrentItem(index);
	}

	@Override
	public void setCurrentItem (int index, boolean smoothScroll) {

		// Same reset rule as the single-argument overload, applied before smooth or instant
		// scrolling.
		if (srcPaths != null && index >= srcPaths.size()) {
			index = 0;
		}else {
			if (index < 0) {
				index = 0;
			}
		}
		
		new StringBuilder("GalleryViewPager setCurrentItem smoothScroll ").append(smoothScroll)
				.append(" called at ").append(index);
		GlobalVariables.debugLog();
		super.setCurrentItem(index, smoothScroll);
	}
	
	public void updateAdapter(ArrayList<String> srcPaths, 
			int galleryWidth, int galleryHeight, int selectedIndex) {
		new StringBuilder("GalleryViewPager updateAdapter called  w").append(galleryWidth)
				.append(" h").append(galleryHeight);
		GlobalVariables.debugLog();
		
		new StringBuilder("GalleryViewPager updateAdapter called  w").append(this.getWidth())
				.append(" h").append(this.getHeight());
		GlobalVariables.verboseLog();

		if (adapter != null && adapter.getSrcPaths() != null) {
			new StringBuilder("GalleryViewPager updateAdapter adapter size ")
					.append(adapter.getSrcPaths().size());
		}
		GlobalVariables.debugLog();


		this.srcPaths = srcPaths;
		this.galleryHeight = galleryHeight;
		this.galleryWidth = galleryWidth;

		// Without an adapter, initAdapter builds one and already selects the page, so the extra
		// setCurrentItem repeats the same selection.
		if (adapter == null) {
			initAdapter(srcPaths, galleryWidth, galleryHeight, selectedIndex);
			this.setCurrentItem(selectedIndex);
		} else {
			// The existing adapter is refilled with the new list and size and then set again, so
			// the pager rebuilds its pages from the new paths instead of keeping views for the old
			// ones.
			adapter.setGalleryHeight(galleryHeight);
			adapter.setGalleryWidth(galleryWidth);
			adapter.setSrcPaths(srcPaths);
			new StringBuilder("GalleryViewPager setAdapter from ").append(this.getCurrentItem());
			GlobalVariables.debugLog();
			this.setAdapter(adapter);
			this.setCurrentItem(selectedIndex);
		}

		// adapter is non-null in both branches at this point, because initAdapter assigns it.
		adapter.updateItem(selectedIndex);

	}

	public void updateGallerySize(int galleryWidth, int galleryHeight) {

		new StringBuilder("GalleryViewPager updateGallerySize called hash ").append(this.hashCode())
				.append(" w").append(galleryWidth).append(" h").append(galleryHeight);
		GlobalVariables.debugLog();

		new StringBuilder("GalleryViewPager updateGallerySize called  w").append(this.getWidth())
				.append(" h").append(this.getHeight());
		GlobalVariables.verboseLog();

		this.galleryHeight = galleryHeight;
		this.galleryWidth = galleryWidth;
		// Without an adapter, the size is only stored in the fields. With one,
		// notifyDataSetChanged makes the pager recheck its pages; existing page views keep their
		// bitmaps, and the new size applies to pages instantiated afterwards.
		if (adapter != null) {
			adapter.setGalleryHeight(galleryHeight);
			adapter.setGalleryWidth(galleryWidth);
			adapter.notifyDataSetChanged();
		}

	}

	public void updateSelectedIndex(int selectedIndex) {

		new StringBuilder("GalleryViewPager updateSelectedIndex ").append(selectedIndex);
		GlobalVariables.debugLog();
		// Only records the index; the page shown changes only through setCurrentItem or
		// updateAdapter.
		this.selectedIndex = selectedIndex;
	}
}
