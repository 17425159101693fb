/*
 * Shows a rotating banner of pictures decoded from files, each clipped to rounded corners and
 * sized to the banner's width-to-height ratio, and opens a store page, list or browser when the
 * current picture is tapped. The constructor sets sizes and fade animations and adds a blank
 * placeholder; initBanner or setBannerResource then supplies parallel lists of file paths and
 * ActionItems and starts the slideshow. A Handler tick every three seconds calls gotoNextPic,
 * which goes through changePicTo to decode, round and re-add the one shared ImageView. Touches
 * pause and resume the tick, and flings step forward or back. currVisibleIndex is the shared
 * position that both the shown picture and doClick read.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreMainActivity;
import com.belroto.meb.StoreTabSectionViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import unnamed.ActionItem;
import unnamed.AppConfig;

public class FadeableBannerView extends RelativeLayout {
	public static final int BANNER_WIDTH = 728;
	public static final int BANNER_HEIGHT = 314;
	
	public static final int BANNER_WIDTH_NIP = 700;
	public static final int BANNER_HEIGHT_NIP = 200;
	
	/**
	 * These are not final, so a NIP-vendor constructor overwrites them for every instance;
	 * together they give the aspect ratio behind each derived height, computed as parentWidth *
	 * height / width with integer division.
	 */
	private static int BANNER_ACTUAL_WIDTH = 600;
	private static int BANNER_ACTUAL_HEIGHT = 280;
	
	private static final int BANNER_ACTUAL_WIDTH_NIP = 577;
	private static final int BANNER_ACTUAL_HEIGHT_NIP = 178;
	
	protected ASKActivity context;
	protected ImageView image;
	Bitmap myBitmap;
	/**
	 * Once true, the slideshow tick returns without advancing or rescheduling, so the posting
	 * chain ends.
	 */
	public boolean isActivityDestroy = false;
	/**
	 * Records the direction of the last move: true after gotoNextPic(), false after a backward
	 * fling.
	 */
	public boolean isNextPic = true;
	protected ArrayList<String> imagePaths;
	ImageView blank_image;
	protected ArrayList<ActionItem> bannerList;
	protected StoreMainActivity ownerActivity;
	private Animation fadein;
	private Animation fadeout;
	private Handler handle = new Handler();
	
	/**
	 * Runs every 3000 ms while the slideshow is on, skips advancing while a failed decode is being
	 * retried, and also asks the owner activity to run its uiUpdater on the UI thread.
	 */
	private Runnable slideshowTick = new Runnable() {   
        public void run() {   
        	if (!isActivityDestroy){
        		if (!isWaiting){
        			GlobalVariables.logVerbose();
        			if (null != ownerActivity){
        				ownerActivity.runOnUiThread(ownerActivity.uiUpdater);
        			}
        			gotoNextPic();
        		}
        		// The tick reposts itself only while the owner activity reports it is running, so
        		// without an owner the slideshow stops after one step.
        		if (ownerActivity != null && ownerActivity.isActivityRuning()){
               		handle.postDelayed(this, 3000);
        		}
        	}
        }   
   };   
   
   /**
    * Index whose decode failed; waitForDownload moves on from it rather than retrying the same
    * picture.
    */
   int failedIndex;
   /**
    * Posted one second after a failed decode; it advances past failedIndex and then clears
    * isWaiting so the regular tick may advance again.
    */
   private Runnable waitForDownload = new Runnable() {   
        public void run() {   
        	gotoNextPic(failedIndex);
        	isWaiting = false;  
        }   
   };   
   
   /**
    * Thresholds for onFling: horizontal travel in pixels and horizontal speed in pixels per
    * second, both of which must be exceeded.
    */
   private static final int SWIPE_MIN_DISTANCE = 120;
   private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
    
    int currVisibleIndex = 0;
    int parentWidth = BANNER_WIDTH;
    /**
     * True while a slideshow tick chain is posted; touch handling and setBannerResource check it
     * so they do not start a second chain.
     */
    private boolean isSliding = false;
    /**
     * True between a failed decode and the waitForDownload retry, blocking both the tick's advance
     * and a second retry.
     */
    private boolean isWaiting = false;
    
	public FadeableBannerView(Context context) {
		super(context);
		GlobalVariables.logVerbose();
		this.context = (ASKActivity) context;
		// The NIP vendor uses a smaller banner, so the fixed size, the width used for derived
		// heights and the shared aspect-ratio statics are all switched here.
		if ("NIP".equals(AppConfig.vendorCode)){
			this.width = BANNER_WIDTH_NIP;
			this.height = BANNER_HEIGHT_NIP;
			this.parentWidth = BANNER_WIDTH_NIP;
			BANNER_ACTUAL_WIDTH = BANNER_ACTUAL_WIDTH_NIP;
			BANNER_ACTUAL_HEIGHT = BANNER_ACTUAL_HEIGHT_NIP;
		}
		
		// Fade-in makes the image visible when it ends and fade-out hides it with GONE;
		// changePicTo and startFadeInCurrentDisplayImage start them.
		fadein = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeout = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadein.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationStart(Animation animation) {        
		        }
		        public void onAnimationEnd(Animation animation) {
		                image.setVisibility(View.VISIBLE);
		        }
		        public void onAnimationRepeat(Animation animation) {
		        }
		});
		fadeout.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationStart(Animation animation) {        
		        }
		        public void onAnimationEnd(Animation animation) {
		                image.setVisibility(View.GONE);
		        }
		        public void onAnimationRepeat(Animation animation) {
		        }
		});
		
		bgcolor = getResources().getColor(R.color.bannerbgcolor);
		
		if (myBitmap != null){
			myBitmap.recycle();
		}
		
		// The placeholder is a blank bitmap of the banner size, rounded and shown over the banner
		// background color until a real picture is added.
		myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blank_image = new ImageView(context);
		blank_image.setImageBitmap(getRoundedCornerBitmap(myBitmap));
		blank_image.setBackgroundColor(bgcolor);
		blank_image.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		addView(blank_image);
	}

	protected void finalize() throws Throwable {
		GlobalVariables.logVerbose();
		super.finalize();
	}
	
	/**
	 * Binds the owner activity and the parallel path and ActionItem lists, installs click and
	 * touch handling, shows a starting picture and starts the slideshow.
	 */
	public void initBanner(StoreMainActivity context, ArrayList<String> imagePaths, ArrayList<ActionItem> data, int parentWidth){
		GlobalVariables.logVerbose();
		ownerActivity = context;
		this.imagePaths = imagePaths;
		bannerList = data;
		this.parentWidth = parentWidth;
		
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				doClick();
			}
		});
		
		// Pauses the slideshow on finger down and resumes it on finger up, then feeds every event
		// to the fling detector.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewParent parent = getParent();
				if (parent != null){
					// Keeps an enclosing scrolling parent from taking over the gesture, so
					// horizontal flings reach the detector.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {//pause preview
					if (isSliding){
						stopPreview();
					}
				}else if (event.getAction() == MotionEvent.ACTION_UP) {//start preview
					if (!isSliding){
						startPreview();
					}
				}
				detector.onTouchEvent(event);
				// Returning false lets the view's own touch handling continue, which is what
				// delivers the click to doClick.
				return false;
			}
		});
		 
		// Starts at a random banner when there is a choice. The index is used for both imagePaths and
		// bannerList, so the two lists must stay parallel.
		if (data.size() > 1){
			// Example: with 4 items nextInt(4) gives 0 to 3, so any banner can be the first one
			// shown.
			currVisibleIndex = new Random().nextInt(data.size());
		}else{
			currVisibleIndex = 0;
		}
		changePicTo(currVisibleIndex);
		startPreview();
		// The size taken here is the one changePicTo left in width and height after laying out the
		// first picture.
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
	}
	/**
	 * Field initializers run before the constructor body, so the NIP sizes set there are not
	 * overwritten by these defaults.
	 */
	public int width = BANNER_WIDTH;
	public int height = BANNER_HEIGHT;
	
/**
 * Replaces the lists and width without changing the shown picture; the slideshow starts only if
 * there are paths and none is running, and the context must be a StoreMainActivity.
 */
public void setBannerResource(Context context, ArrayList<String> imagePaths, ArrayList<ActionItem> data, int parentWidth){
	ownerActivity = (StoreMainActivity) context;
	GlobalVariables.logVerbose();
	this.imagePaths = imagePaths;
	bannerList = data;
	this.parentWidth = parentWidth;
	if (this.imagePaths.size() > 0 && !isSliding){
		startPreview();
	}
}


	/**
	 * Holds the latest result of getRoundedCornerBitmap, which getCurrentBitmap hands out.
	 */
	private Bitmap roundedBitmap = null;

	public Bitmap getCurrentBitmap(){
		return roundedBitmap;
	}
	
	private int bgcolor = Color.BLACK;
	
	/**
	 * Draws a rounded rectangle of radius 20 pixels in the background color, then draws the source
	 * with SRC_IN so only pixels inside that shape are kept and the four corners stay transparent.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null){
			// With no source, a blank bitmap at the banner ratio is used, e.g. parentWidth 728
			// gives 728 * 280 / 600 = 339 pixels high.
			bitmap = Bitmap.createBitmap(parentWidth, parentWidth * BANNER_ACTUAL_HEIGHT / BANNER_ACTUAL_WIDTH, Bitmap.Config.ARGB_8888);
		}
			
		// create target bitmap
		roundedBitmap = Bitmap.createBitmap(
		bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// create canvas
		Canvas canvas = new Canvas(roundedBitmap);
		
		int color = bgcolor;
		Paint paint = new Paint();
		Rect _rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rect = new RectF(_rect);
		float roundPx = 20;
		
		paint.setAntiAlias(true); canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rect, roundPx, roundPx, paint);
		
		// SRC_IN keeps the source's color only where the rounded rectangle already has alpha,
		// which is what cuts the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, _rect, _rect, paint);
		
		return roundedBitmap;
	}
	
    //decodeFileToBitmap may return null because decodeStream may return a null bitmap
    private Bitmap decodeFileToBitmap(File f, int w, int h){
        // Reads the image bounds first without allocating pixels, then decodes again with a
        // power-of-two sample size; it returns null when the file cannot be read or decoded.
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            // The scale doubles while halving still stays at or above the target: a 2000 by 860
            // file with a 600 by 280 target stops at 2 and decodes to 1000 by 430.
            while (o.outWidth/scale/2 >= w && o.outHeight/scale/2 >= h) {
                scale*=2;
            }
            
            GlobalVariables.logDebug();
            
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        return b;
    }
	
    /**
     * Opens the section view on a publisher or category page, passing the cache kind, page id and
     * name, with "new" as the tab section.
     */
    public void gotoPublisherPage(String pageCache, int pid, String pageName){
    	Intent i = new Intent(ownerActivity , StoreTabSectionViewActivity.class);
    	i.putExtra("pageCache", pageCache);
    	i.putExtra("pageId", pid);
    	i.putExtra("tabSection", "new");	
		i.putExtra("pageName",pageName);
		ownerActivity.startActivityForResult(i, 0);
    }
    
    /**
     * Shows the picture at pos, wrapping indexes past the end to 0; the shared ImageView is
     * removed, refilled and re-added, and width and height are updated to its new size so the
     * banner's layout params follow.
     */
    public void changePicTo(int pos){
    	GlobalVariables.logVerbose();
    	if (pos >= imagePaths.size())
    		pos = 0;
    	if (image != null){
    		GlobalVariables.logDebug();
    		image.startAnimation(fadeout);
    		removeView(image);
    	}else{
    		image = new ImageView(context);
    	}
    	
    	// With no paths, a blank rounded bitmap at the banner ratio is shown over the background
    	// color and the method returns early.
    	if (imagePaths == null || imagePaths.size() == 0){//only draw the bitmap
    		GlobalVariables.logDebug();
    		if (myBitmap != null){
    			myBitmap.recycle();
    		}
    		// For the NIP sizes with parentWidth 700 this is 700 * 178 / 577 = 215 pixels high.
    		myBitmap = Bitmap.createBitmap(parentWidth, parentWidth * BANNER_ACTUAL_HEIGHT / BANNER_ACTUAL_WIDTH, Bitmap.Config.ARGB_8888);
    		if (myBitmap == null){
    			GlobalVariables.logError();
				image.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    			if (isSliding && !isWaiting){
    				isWaiting = true;
    				failedIndex = pos;
    				postDelayed(waitForDownload, 1000);
    			}
    		}
    		currVisibleIndex = pos;
			image.setImageBitmap(getRoundedCornerBitmap(myBitmap));			
			image.setBackgroundColor(bgcolor);
    		image.setLayoutParams(new ViewGroup.LayoutParams(myBitmap.getWidth(), myBitmap.getHeight()));
    		GlobalVariables.logVerbose();

    		width = image.getLayoutParams().width;
    		height = image.getLayoutParams().height;

    		ViewGroup p = (ViewGroup)image.getParent();  
    		if( p != null )
    			p.removeView(image);
	    	addView(image);
	    	
			GlobalVariables.logVerbose();
			setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    		System.gc();
    		return;
    	}
    	
    	String display = imagePaths.get(pos);
    	GlobalVariables.logDebug();
    	
    	
    	if (display == null){
        	image.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    	}else{
            File f=new File(display);
            if (f.exists()){
                if (myBitmap != null){
                	myBitmap.recycle();
                }
                
                // The target size is the banner's width and derived height, so large files are
                // subsampled before they reach memory.
                myBitmap = decodeFileToBitmap(f, parentWidth, parentWidth*BANNER_ACTUAL_HEIGHT/BANNER_ACTUAL_WIDTH);
                
                
                if (myBitmap == null){
        			GlobalVariables.logError();
                	image.setLayoutParams(new ViewGroup.LayoutParams(width, height));
	    			// A failed decode during the slideshow schedules one retry a second later that
	    			// skips to the following picture; outside the slideshow nothing is retried.
	    			if (isSliding && !isWaiting){
	    				isWaiting = true;
	    				failedIndex = pos;
	    				postDelayed(waitForDownload, 1000);
	    			}
                }
                image.setImageBitmap(getRoundedCornerBitmap(myBitmap));
                
                // The index is recorded before layout so doClick acts on the picture now shown.
                currVisibleIndex = pos;
	    		image.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, parentWidth*BANNER_ACTUAL_HEIGHT/BANNER_ACTUAL_WIDTH));
	    		GlobalVariables.logVerbose();
	    		
            } else {
            	GlobalVariables.logError();
	    		// A path whose file is absent keeps the previous size and is not retried.
	    		image.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            }
		}
        
        setPadding(15, 15, 15, 15);
        setBackgroundColor(bgcolor);        
        
   		// Only the NIP vendor fades the new picture in.
   		if ("NIP".equals(AppConfig.vendorCode)){
        	image.startAnimation(fadein);
   		}
    	

		// Width and height follow the image's layout params, so the banner resizes to whichever
		// branch above ran.
		width = image.getLayoutParams().width;
		height = image.getLayoutParams().height;

		ViewGroup p = (ViewGroup)image.getParent();  
		if( p != null )
			p.removeView(image);
    	addView(image);

		GlobalVariables.logVerbose();
		
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		System.gc();
    }

    /**
     * Advances one picture, wrapping from the last index to 0; with an empty list size minus one
     * is -1, so pos stays 0.
     */
    public void gotoNextPic(){//index to imagePaths
    	int pos = 0;
    	if (currVisibleIndex >= imagePaths.size() -1){
    		pos = 0;
    	}else{
    		pos = currVisibleIndex + 1;
    	} 
    	GlobalVariables.logVerbose();
		isNextPic = true;
        changePicTo(pos);
        image.invalidate();
    }

    /**
     * Moves to the picture after pos, not after the current one, which is how the failed-download
     * retry skips the picture that failed.
     */
    public void gotoNextPic(int pos){//index to imagePaths
    	if (pos >= imagePaths.size() -1){
    		pos = 0;
    	}else{
    		pos = pos + 1;
    	}
        changePicTo(pos);
        image.invalidate();
    }

    /**
     * Steps back one picture, wrapping from 0 to the last index; Math.max keeps the index at 0
     * when the list is empty.
     */
    public void gotoPreviousPic(){//index to imagePaths
    	int pos = 0;
    	if (currVisibleIndex <= 0){
    		pos = Math.max(0, imagePaths.size() - 1);
    	}else{
    		pos = currVisibleIndex - 1;
    	}
    	GlobalVariables.logVerbose();
        changePicTo(pos);
        image.invalidate();
    }

    /**
     * Turns a horizontal fling into a picture change: leftward moves forward, rightward moves
     * back.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    	@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    		boolean swiped = false;
    		try {
    			// right to left
    			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    				gotoNextPic();
    				GlobalVariables.logVerbose();
    				swiped = true;
    			}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    				isNextPic = false;
    				GlobalVariables.logVerbose();
    				gotoPreviousPic();
    				GlobalVariables.logVerbose();
    				swiped = true;
    			}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		return swiped;
    		}
    	}

	/**
	 * Returns the constant for the vendor instead of the shared static, so it does not depend on
	 * any instance having been built.
	 */
	public static int getActualHeight(){
		return ("NIP".equals(AppConfig.vendorCode))?BANNER_ACTUAL_HEIGHT_NIP:BANNER_ACTUAL_HEIGHT;
	}
	
	public static int getActualWidht() {
		return ("NIP".equals(AppConfig.vendorCode))?BANNER_ACTUAL_WIDTH_NIP:BANNER_ACTUAL_WIDTH;
	}

	/**
	 * Converts each pixel to gray, then adds depth times each channel factor and caps the result
	 * at 255, keeping the original alpha.
	 */
	public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue) {
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
		
		int A, R, G, B;
		int pixel;

		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				pixel = src.getPixel(x, y);
	
				A = Color.alpha(pixel);
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);
				// Luminance weights: a pixel of 200, 100, 50 gives 60 + 59 + 5.5, truncated to
				// gray 124.
				int gray = (int) (0.3 * R + 0.59 * G + 0.11 * B);
				R = gray;
				G = gray;
				B = gray;
				
				// With depth 20 and red factor 1.0, the gray 124 becomes red 144.
				R += (depth * red);
				if (R > 255) {
					R = 255;
				}
				G += (depth * green);
				if (G > 255) {
					G = 255;
				}
				B += (depth * blue);
				if (B > 255) {
					B = 255;
				}
				bmOut.setPixel(x, y, Color.argb(A, R, G, B));
			}
		}
		return bmOut;
	}
	
	/**
	 * Sets a filter on the drawable that first removes all color, then scales green to 0.95 and
	 * blue to 0.82.
	 */
	public static void setSepiaColorFilter(Drawable d){
		if (null != d){
			ColorMatrix cmDesaturate = new ColorMatrix();
			cmDesaturate.setSaturation(0.0F);
			ColorMatrix cmSepiaEffect = new ColorMatrix();
			cmSepiaEffect.setScale(1.0f, 0.95f, 0.82f, 1.0f);
			// setConcat(a, b) applies b before a, so a gray of 200 ends as 200, 190, 164.
			cmDesaturate.setConcat(cmSepiaEffect, cmDesaturate);
			d.setColorFilter(new ColorMatrixColorFilter(cmDesaturate));
		}
	}
    
    /**
     * Opens the section view in list mode for the given page id and name.
     */
    public void gotoList(String pageName, int pageId){
    	Intent i = new Intent(ownerActivity , StoreTabSectionViewActivity.class);
    	i.putExtra("pageCache", "list");
    	i.putExtra("pageId", pageId);
    	i.putExtra("pageName",pageName);
    	ownerActivity.startActivityForResult(i, 0);
    }
    
    public void gotoBrowser(String url){
    	
    	GlobalVariables.logDebug();
    	
    	Intent i = new Intent(Intent.ACTION_VIEW);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            i.setData(Uri.parse("http://" + url));
        else
        	i.setData(Uri.parse(url));
    	
        
        ownerActivity.startActivity(i);
    }
    
    /**
     * Acts on the ActionItem at currVisibleIndex only when the list holds that index; description2
     * must parse as an integer for book, publisher, category and list actions, and is a web
     * address for app store and website actions.
     */
    public void doClick(){
    	// do action according to item action item info
        if (bannerList != null && !bannerList.isEmpty() && currVisibleIndex < bannerList.size()){
            ActionItem item = bannerList.get(currVisibleIndex);
            if (item != null){
    			GlobalVariables.logVerbose();
            	if (item.action.equals("gotobook")){
            		ownerActivity.getBookDetail(Integer.parseInt(item.description2));
            	} else if (item.action.equals("gotoappstore")){
            		gotoBrowser(item.description2);
            	} else if (item.action.equals("gotopublisher")){
					gotoPublisherPage("publisher", Integer.parseInt(item.description2), item.name);
            	} else if (item.action.equals("gotowebsite")){
            		gotoBrowser(item.description2);
            	} else if (item.action.equals("gotocategory")){
					gotoPublisherPage("category", Integer.parseInt(item.description2), item.name);
            	} else if (item.action.equals("gotolist")){
            		gotoList(item.name, Integer.parseInt(item.description2));
            	} else if (!item.action.equals("none")){
        			GlobalVariables.logVerbose();
            	}
    		}
        }
    }
    
	/**
	 * Each call posts one more tick, so callers check isSliding first to avoid running two chains
	 * at once.
	 */
	public void startPreview(){
		GlobalVariables.logVerbose();
		isSliding = true;
		handle.postDelayed(slideshowTick, 3000);
	}
	
	/**
	 * Removes any pending tick, so the slideshow stays paused until startPreview is called again.
	 */
	public void stopPreview(){
		GlobalVariables.logVerbose();
		isSliding = false;
		handle.removeCallbacks(slideshowTick);
	}
	
	/**
	 * Does nothing until changePicTo has created the image.
	 */
	public void startFadeInCurrentDisplayImage(){
		if (null != image && null != fadein){
			image.startAnimation(fadein);
		}
	}
}
