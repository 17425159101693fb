/*
 * Shows banner images as an endlessly repeating horizontal gallery that can advance on a timer and
 * runs an action when a banner is tapped. initiateAdapter has to be called first: it stores the
 * owning activity, banner name, image paths, actions and width, attaches the adapter, picks a
 * starting position and installs the touch and click listeners. The adapter reports a
 * near-infinite count and wraps each position back into the image list. startSliding posts one run
 * of the runnable after the delay, and that run simulates a swipe. Start and stop requests carry a
 * name that is compared with the stored name, and calls with another name cancel any pending run.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreMainActivity;
import com.belroto.meb.StoreTabSectionViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import unnamed.ActionItem;

public class  CircularSlideGallery extends Gallery {
	/**
	 * True while a posted slide run is pending or has run; cleared only by stopSliding, a name
	 * mismatch or a repeated initiateAdapter/updateAdapterChanged.
	 */
	public boolean isSliding = false;
	public static final int BANNER_WIDTH 			= 728;
	public static final int BANNER_HEIGHT 			= 314;
	protected ArrayList<String> res;
	protected ArrayList<ActionItem> bannerList;
	public  String name;
	protected Context context;
	protected StoreMainActivity ownerActivity;
	protected  ImageAdapterCircleGallery imageAdapter = null;
	private Handler handler = new Handler();
	/**
	 * Milliseconds passed to Handler.postDelayed before the next simulated swipe.
	 */
	private int delay = 3000;
	/**
	 * Width in pixels that sizes each banner and the slide distance; it starts at BANNER_WIDTH
	 * until initiateAdapter supplies a real width.
	 */
	int parentWidth = BANNER_WIDTH;
	public CircularSlideGallery(Context context) {
		super(context);
		this.context = context;
		new StringBuilder().append(hashCode()).append(">>>>>>>>>>>>>>> Constructor Gallery Called.");
		GlobalVariables.debugLog();
	}

	public CircularSlideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		new StringBuilder().append(hashCode()).append(">>>>>>>>>>>>>>> Constructor Gallery Called.");
		GlobalVariables.debugLog();
	}

	public CircularSlideGallery(Context context, AttributeSet attrs, int defStyle,
			ArrayList<String> res) {

		super(context, attrs, defStyle);
		this.context = context;
		this.res = res;
		new StringBuilder().append(hashCode()).append(">>>>>>>>>>>>>>> Constructor Gallery Called.");
		GlobalVariables.debugLog();
	}

	public CircularSlideGallery(Context context, AttributeSet attrs,
			ArrayList<String> res) {

		super(context, attrs);
		this.context = context;
		this.res = res;
		new StringBuilder().append(hashCode()).append(">>>>>>>>>>>>>>> Constructor Gallery Called.");
		GlobalVariables.debugLog();
	}

	public CircularSlideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		new StringBuilder().append(hashCode()).append(">>>>>>>>>>>>>>> Constructor Gallery Called.");
		GlobalVariables.debugLog();
	}

	/**
	 * Masks the bitmap to rounded corners of radius 20 px. The white rounded rectangle is drawn
	 * first onto a transparent ARGB_8888 copy, then SRC_IN keeps the source pixels only where that
	 * rectangle has alpha, so the corners stay transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap

		.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();

		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		final RectF rectF = new RectF(rect);
		final float roundPx = 20;

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(Color.WHITE);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	 @Override
	 protected void finalize() throws Throwable { 
		 // Cancels any pending slide so the handler no longer holds a queued run of this gallery's
		 // runnable.
		 handler.removeCallbacks(runnable);
		 new StringBuilder().append(hashCode()).append(">>>>>>>>>>>>>>>>>> Finalize Gallery");
		 GlobalVariables.debugLog();
		 super.finalize();
	 } 
	

	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Wraps a gallery position into the image list, for example position 7 with 3 images gives 1.
	 * An empty list maps every position to 0.
	 */
	public int getPosition(int position){
		if(res.size() == 0) {
			position = 0;
		} 
		else if (position >= res.size()) {
			position = position % res.size();
		}	
		return position;
	}

	
	public class ImageAdapterCircleGallery extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		private ArrayList<String> mImagePaths;

		public ImageAdapterCircleGallery(Context c, ArrayList<String> imagePaths) {
			mContext = c;
			mImagePaths = imagePaths;
			// Reads the first attribute of the HelloGallery styleable as a resource id, defaulting
			// to 0. The TypedArray is recycled right after.
			TypedArray attr = mContext.obtainStyledAttributes(
					R.styleable.HelloGallery);
			mGalleryItemBackground = attr.getResourceId(
					0, 0);
			attr.recycle();
		}
		
		public int checkPosition(int position){
			return getPosition(position);
		}

		public int getCount() {
			// Effectively endless, so the banners can be scrolled around in a circle
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			// Returns the wrapped index rather than an image, boxed as an Integer.
			position = getPosition(position);
			return position;
		}

		public long getItemId(int position) {
			position = getPosition(position);
			return position;
		}

		public int getPosition(int position){
			if(mImagePaths.size() == 0) {
				position = 0;
			} 
			else if (position >= mImagePaths.size()) {
				position = position % mImagePaths.size();
			}	
			return position;
		}

		public ArrayList<String> getRes(){
			return 	mImagePaths;
		}

		/**
		 * With no images, a blank white bitmap sized parentWidth by parentWidth*280/600 is
		 * returned directly. Otherwise the image sits inside a white RelativeLayout with 15/10 px
		 * padding, for example width 600 gives an image slot of 570 by 250.
		 */
		public View getView(int position, View convertview, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			View layout = i;
			if(mImagePaths.size() == 0) {
				i.setImageBitmap(Bitmap.createBitmap(parentWidth, parentWidth * 280 / 600, Bitmap.Config.ARGB_8888));
				i.setBackgroundColor(Color.WHITE);
			} else {
				position = getPosition(position);
				String thumbnail = mImagePaths.get(position);
				File imgFile = new  File(thumbnail);
				if(imgFile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					// decodeFile returns null on an undecodable file, so rounding is skipped and
					// the ImageView is left without a bitmap.
					if (myBitmap != null) myBitmap = getRoundedCornerBitmap(myBitmap);
					i.setImageBitmap(myBitmap);
					i.setLayoutParams(new Gallery.LayoutParams(parentWidth -30 , parentWidth * 280 / 600 - 30));
				} else {
					// A missing file still reserves a full default banner size so the layout does
					// not collapse.
					i.setLayoutParams(new Gallery.LayoutParams(BANNER_WIDTH , BANNER_HEIGHT));
				}
				layout = new RelativeLayout(mContext);
				layout.setPadding(15, 10, 15, 10);
				layout.setBackgroundColor(Color.WHITE);
				((RelativeLayout) layout).addView(i);
			}
			return layout; 
		}

		public void setRes(ArrayList<String> imagePaths){
			// Keeps a reference to the caller's list rather than a copy, so later changes to that
			// list show up in getView.
			mImagePaths = imagePaths;
		}
		public void updateAdapter(Context c, ArrayList<String> imagePaths) {
			mContext = c;
			mImagePaths = imagePaths;
		}

	}

	public  void gotoBrowser(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// ownerActivity is set only by initiateAdapter or updateAdapterChanged, so this must not
		// run before one of them.
		ownerActivity.startActivity(browserIntent);
	}
	public void gotoPublisherPage(String pageCache, int pageId, String pageName) {
		Intent i = new Intent(ownerActivity, StoreTabSectionViewActivity.class);
		i.putExtra("pageCache",pageCache);
		i.putExtra("pageId", pageId);
		i.putExtra("tabSection", "new");
		i.putExtra("pageName", pageName);
		ownerActivity.startActivityForResult(i, 0);
	}
	
	public  void initiateAdapter( Context context, ArrayList<String> res, ArrayList<ActionItem> actionList) {
		// Reuses the current width and stored name, so a first call through this overload leaves
		// name null.
		initiateAdapter( context,  res,  actionList, parentWidth, name) ;
	}
	public  void initiateAdapter( Context context, ArrayList<String> res, ArrayList<ActionItem> actionList, int parentWidth, String name) {
		new StringBuilder("Init Adapter:").append(res).append(" parentWidth:").append(parentWidth);
		GlobalVariables.debugLog();
		// The context must be a StoreMainActivity; any other context throws ClassCastException
		// here.
		this.ownerActivity  = (StoreMainActivity)context;
		if(this.name == null) { 
			this.name = name;
		}
		else {
			// A repeated call cancels a pending slide and clears the flag, but the first name is
			// kept.
			handler.removeCallbacks(runnable);
			isSliding = false;
			new StringBuilder("already have name ").append(this.name).append(":").append(name);
			GlobalVariables.debugLog();
		}
		this.res = res;
		this.bannerList = actionList;
		this.parentWidth = parentWidth;
		if(imageAdapter == null) {
			imageAdapter = new ImageAdapterCircleGallery(context, res);
			GlobalVariables.debugLog();
		}
		else {
			imageAdapter.updateAdapter(context , res);
			GlobalVariables.debugLog();

		}
		setAdapter(imageAdapter);
		// Start in the middle of the endless range, aligned to the first banner
		int posStart; 
		// Integer division aligns the start to a multiple of the list size, so it maps to banner
		// 0. With 5 images: 2147483647/5 = 429496729, /2 = 214748364, *5 = 1073741820. This leaves
		// room to scroll both ways.
		if(res.size() == 0) posStart = 1073741823;
		else posStart = Integer.MAX_VALUE/res.size()/2*res.size();

		// Keeps the banner that currently has focus when the adapter is reattached; otherwise a
		// random banner near the middle is shown.
		if(getFocusedChild() != null) {
			setSelection(getPositionForView(getFocusedChild()));
		}
		else {
			Random rand = new Random();
			setSelection(res.size() == 0 ? posStart : posStart + rand.nextInt(res.size()));
		}
		setOnTouchListener(new OnTouchListener() {

			// A finger down pauses sliding and lifting it requests a restart under the name passed
			// to initiateAdapter. Returning false lets Gallery still handle the gesture.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					stopSliding(name);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					GlobalVariables.debugLog();
					startSliding(name);
				}
				return false;
			}

		});
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is wrapped with the image list's size, so the action at the
				// same index as the banner's image is used.
				if(actionList == null || actionList.size() == 0) return;
				int curPos = getPosition( position);
				
				ActionItem act = actionList.get(curPos);
				new StringBuilder("do action:").append(act.action);
				GlobalVariables.debugLog();
				if(act.action.equals("gotobook")) {
					// For book, publisher and category actions description2 must hold an integer
					// page id. Other text makes parseInt throw NumberFormatException, and action
					// strings that match no branch are ignored.
					int pageId = Integer.parseInt( act.description2);
					ownerActivity.getBookDetail(pageId);
				}
				else if(act.action.equals("gotoappstore")) {
					String url = act.description2;
					gotoBrowser(url);
				}
				else if(act.action.equals("gotopublisher")) {
					int pageId = Integer.parseInt( act.description2);
					String pageName = act.name; 
					gotoPublisherPage("publisher", pageId, pageName);
				}
				else if(act.action.equals("gotowebsite")) {
					String url = act.description2;
					gotoBrowser(url);
				}
				else if(act.action.equals("gotocategory")) {
					int pageId = Integer.parseInt( act.description2);
					String pageName = act.name; 
					gotoPublisherPage("category", pageId, pageName);
				}
				
			}
		});
	}

	// Simulates a swipe so the gallery advances to the next banner
	private final Runnable runnable = new Runnable() {
	    public void run() {
	    	new StringBuilder().append(name).append(" Sliding ").append(hashCode());
	    	GlobalVariables.debugLog();

	    	// The events are fed straight to onFling and onScroll, so they never reach the touch
	    	// listener and do not stop or restart sliding.
	    	MotionEvent m = MotionEvent.obtain(
	                SystemClock.uptimeMillis(),
	                SystemClock.uptimeMillis(),             
	                MotionEvent.ACTION_DOWN,            
	                GlobalVariables.pxToDp(parentWidth, context) * 0.1f,
	                265,  
	                0
	            );
	    	
	    	MotionEvent mUp = MotionEvent.obtain(
	                SystemClock.uptimeMillis(),
	                SystemClock.uptimeMillis(),             
	                MotionEvent.ACTION_UP,            
	                GlobalVariables.pxToDp(parentWidth, context) *  0.0f,
	                		265,  
	                0
	            );
	    	onFling(m, mUp, -1.0f, 0f);
	    	// A scroll of just over half the width, for example 306 px when parentWidth is 600,
	    	// moves past the midpoint between two banners. The flings around it have a small
	    	// negative velocity.
	    	onScroll(m, mUp, parentWidth * 0.51f, 0.0f);
	    	onFling(m, mUp, -1.0f, 0f);
	    		
	    	if(isSliding) {
	    		boolean reloadRequested = ownerActivity.reloadRequested;
	    	}
	    }

	};
	public  void startSliding(String name){
		new StringBuilder("someone want to see ").append(hashCode()).append(" sliding");
		GlobalVariables.debugLog();
		// Only the owner of the stored name can schedule a run. A pending run is removed before
		// posting, so at most one is queued.
		if(name.equals(this.name) ) {
			if(isSliding == false) {
				handler.removeCallbacks(runnable);
				// postDelayed returns false if the handler's looper is exiting, which leaves
				// isSliding false.
				isSliding = handler.postDelayed(runnable,delay );
				new StringBuilder("start sliding:").append(isSliding);
				GlobalVariables.debugLog();

			}

		}
		else {
			// A mismatched name cancels the pending run but does not clear isSliding.
			handler.removeCallbacks(runnable);
			new StringBuilder("in start wrong name ").append(this.name).append(":").append(name);
			GlobalVariables.debugLog();

		}
	}
	public  void startSliding(String name, int delay){
		if(name.equals(this.name) ) {
			// The new delay is stored only for the matching name and then applies to every later
			// start.
			this.delay = delay;
			this.startSliding(name);

		}
		else {
			handler.removeCallbacks(runnable);
			isSliding = false;
			new StringBuilder("in start wrong name ").append(this.name).append(":").append(name);
			GlobalVariables.debugLog();

		}

	}
	
	public  void stopSliding(String name){
		new StringBuilder("someone want ").append(hashCode()).append(" to stop sliding");
		GlobalVariables.debugLog();
		// Both branches cancel the run and clear the flag, so the name only affects logging.
		if(name.equals(this.name)) {
			handler.removeCallbacks(runnable);
			isSliding = false;
		}
		else {
			handler.removeCallbacks(runnable);
			isSliding = false;
			new StringBuilder("in stop wrong name ").append(this.name).append(":").append(name);
			GlobalVariables.debugLog();

		}
	}
	/**
	 * Updates only the outer fields used by getPosition, click handling and the slide run. The
	 * adapter and the selection are left untouched.
	 */
	public  void updateAdapterChanged(Context context, ArrayList<String> res, ArrayList<ActionItem> actionList, int parentWidth, String name) {
		this.ownerActivity  = (StoreMainActivity)context;
		if(this.name == null) { 
			this.name = name;
		}
		else {
			handler.removeCallbacks(runnable);
			isSliding = false;
			new StringBuilder("already have name ").append(this.name).append(":").append(name);
			GlobalVariables.debugLog();
		}
		this.res = res;
		this.bannerList = actionList;
		this.parentWidth = parentWidth;
		// Auto-start happens here only when there is exactly one image and nothing is sliding
		// already. res must not be null.
		if (this.res.size() == 1 && isSliding == false)
			startSliding(name);
	}
}
