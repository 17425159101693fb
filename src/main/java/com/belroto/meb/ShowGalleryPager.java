/*
 * Full-screen, swipeable viewer for image files passed in the intent as a colon-separated
 * filenames string plus a base path. The inner adapter builds one ImageView per page and sizes it
 * to fit the screen while keeping the image's aspect ratio. Decoded bitmaps are cached per
 * position in soft references. The page shown is restored from the shared galleryIndex, clamped to
 * the image count, when the screen opens, and written back on pause.
 */
package com.belroto.meb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.SoftReference;

import unnamed.FontUtil;
import android.support.v4.view.PagerAdapter;
import unnamed.StructMeb;

public class ShowGalleryPager extends ASKActivity{

	private Button 	closeButton;
	private ViewPager 	viewPager;
	private RelativeLayout containerLayout;
	
	/**
	 * Set from the intent. When true, each full path is passed through StructMeb.toMmName before
	 * loading.
	 */
	boolean isStructPath = false;
	int currentIndex = 0;
	private float baseScale = 1.0f;
	/**
	 * Pixel scale for the close button: one dp in pixels times the width scale, and 80% of that on
	 * tablets.
	 */
	private float scale = 1.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_viewpagerlayout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// This local tablet factor shadows the field until it is folded into this.scale two lines
		// down.
		float scale  = (GlobalVariables.isTablet(ShowGalleryPager.this))?0.80f:1.0f; 
		baseScale = GlobalVariables.dpToPx(1,this);
		this.scale  = scale * (baseScale * FontUtil.getWidthScale(1,this));
		FontUtil.getSmallDensityScale(1,this);
		FontUtil.getDensityScale(1,this);
		
		containerLayout = (RelativeLayout) findViewById(R.id.galleryPagerContainer);
		viewPager = (ViewPager)findViewById(R.id.galleryView_pager);
		closeButton = (Button)findViewById(R.id.closeDialogButton);
		String filenames = getIntent().getStringExtra("filenames");
		String srcPath  = getIntent().getStringExtra("imageSrcPath");
		isStructPath    = getIntent().getBooleanExtra("is_struct", false);
		new StringBuilder("ImageGalleryActivity filenames ").append(filenames);
		GlobalVariables.logDebug();
		
		containerLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		containerLayout.getLayoutParams().width  = RelativeLayout.LayoutParams.MATCH_PARENT;
		
		// An empty filenames string splits into a single empty name, giving one page whose path is
		// just the base path.
		GalleryImageAdapter adapter = new GalleryImageAdapter(this, filenames.split(":"), srcPath);
        viewPager.setAdapter(adapter);
        
		// The close button is a 30-unit square in pixels: a scale of 2.0 makes it 60 by 60.
		closeButton.getLayoutParams().width = (int)(30 * this.scale);
		closeButton.getLayoutParams().height = (int)(30 * this.scale);
		
		// restore the previous position, kept within the image count
		if(GlobalVariables.syncState.galleryIndex < 0) {
			GlobalVariables.syncState.galleryIndex = 0;				
		} else if (GlobalVariables.syncState.galleryIndex >= adapter.getCount()) {
			GlobalVariables.syncState.galleryIndex = adapter.getCount() - 1;
		}
		
		viewPager.setCurrentItem(GlobalVariables.syncState.galleryIndex);
		
		currentIndex = GlobalVariables.syncState.galleryIndex;
		
		
		if (currentIndex > adapter.getCount() -1)
		currentIndex = adapter.getCount() -1;
		
		final ShowGalleryPager activity = this;
		closeButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving the page on pause lets the next opening of the gallery resume at it; needsRefresh
		// is also raised in the shared syncState.
		int index = viewPager.getCurrentItem();
		new StringBuilder("image gallery setCurrentIndex ").append(index);
		GlobalVariables.logDebug();
		currentIndex = index;
		GlobalVariables.syncState.galleryIndex = currentIndex;
		
	    GlobalVariables.syncState.needsRefresh = true;
	}
	
	public final class GalleryImageAdapter extends PagerAdapter {
		private String[] 					imagePaths;
		/**
		 * One slot per image. A slot stays null until its page is first built, and if the garbage
		 * collector clears its bitmap, the bitmap is decoded again.
		 */
		private SoftReference<Bitmap>[] 	bitmapCache;
		private Context 					context;
		private String 						basePath;
		private ShowGalleryPager pager = ShowGalleryPager.this;
		
		@SuppressWarnings("unchecked")
		public GalleryImageAdapter(Context context, String[] imagePaths, String imageSrcPath) {
			this.context = context;
			this.imagePaths = imagePaths;
			bitmapCache = new SoftReference[imagePaths.length];
			this.basePath = imageSrcPath;
			new StringBuilder("GalleryImageAdapter imageSrcArr.len ").append(imagePaths.length);
			GlobalVariables.logDebug();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imgViewObj = (ImageView) object;
			((ViewPager) container).removeView(imgViewObj);
		}

		@Override
		public int getCount() {
			return imagePaths.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imgViewObj = new ImageView(context);

			// No separator is added between base path and file name, so any separator must already
			// be part of the base path.
			String imagePath = basePath + imagePaths[position];
			if (pager.isStructPath)
				imagePath = StructMeb.toMmName(imagePath);
			
			File f = new File(imagePath);
			// A missing file still gets an empty ImageView page, so page positions stay aligned
			// with the file names.
			if (f.exists()) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the width and height without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getAbsolutePath(), options);

				final int imgHeight = options.outHeight;
				final int imgWidth = options.outWidth;
				int panelHeight = getWindowManager().getDefaultDisplay().getHeight();
				int panelWidth = getWindowManager().getDefaultDisplay().getWidth();
				
				// Fits the image inside the screen. For example, a 2000x1000 image on a 1080x1920
				// screen has a ratio of 2.0 against 0.5625, so the height becomes 1000*1080/2000 =
				// 540 and the width stays 1080. A failed bounds decode leaves zeros and keeps the
				// full screen size.
				if(imgHeight != 0 && panelHeight != 0 && imgWidth != 0){
					float div_target = (float) imgWidth / imgHeight;
					float div_panel = (float) panelWidth / panelHeight;
					if(div_target > div_panel){
						// target is landscape
						panelHeight = (int) ((float) (imgHeight * panelWidth) / imgWidth);
					} else {
						// target is portrait
						panelWidth = (int) ((float) (imgWidth * panelHeight) / imgHeight);
					}
					
				}

				// Decodes only when the slot was never filled or its bitmap has been reclaimed,
				// sampling toward the fitted page size.
				if(bitmapCache[position]==null || bitmapCache[position].get() == null) {
					new StringBuilder().append(bitmapCache[position] == null).append(".... imageGallery getview bitmap decoding on ")
							.append(position).append(" cur_pos is ").append(pager.currentIndex);
					GlobalVariables.logInfo();
					
					bitmapCache[position] = new SoftReference<Bitmap>(
							GlobalVariables.decodeSampledBitmap(f.getAbsolutePath(), panelWidth, panelHeight)); 
				} else {
					new StringBuilder(".... imageGallery getview bitmap already decoded on ").append(position)
							.append(" cur_pos is ").append(pager.currentIndex);
					GlobalVariables.logInfo();
				}
				
				// If decoding returned null, the view gets a null bitmap and shows nothing.
				if (bitmapCache[position]!= null) {
					if (bitmapCache[position].get() == null) {
						new StringBuilder(".... imageGallery getview set null bitmap on ").append(position)
								.append(" cur_pos is ").append(pager.currentIndex);
						GlobalVariables.logError();
					}
					
					imgViewObj.setImageBitmap(bitmapCache[position].get());
				}
				
				// FIT_XY does not distort the image because the layout size below was derived from
				// the image's own ratio.
				imgViewObj.setScaleType(ImageView.ScaleType.FIT_XY);
				imgViewObj.setAdjustViewBounds(true);
				imgViewObj.setLayoutParams(new ViewGroup.LayoutParams(panelWidth, panelHeight)); 
				imgViewObj.invalidate();
			}	
			((ViewPager) container).addView(imgViewObj, 0);
			// The same view that was added to the pager is returned as the page key.
			return imgViewObj;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			ImageView imgViewObj = (ImageView) object;
			return view == imgViewObj;
		}
	}
	
	
}
