/*
 * A ViewPager page that shows one banner image and acts on taps. onCreateView builds a centered
 * LinearLayout holding an ImageView and a ProgressBar, then loads bannerObject.path asynchronously
 * through ImageLoader. When loading completes, the bitmap is clipped to rounded corners. The click
 * handler passes the item's action string to doClick, which opens a book detail, a browser or a
 * StoreTabSectionViewActivity through ownerActivity. Every input arrives through fields set by the
 * newInstance factories rather than a Bundle, and onCreateView must run before the handlers that
 * use mBusyIndicator and bannerImageView.
 */
package com.belroto.meb.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreFeatureMainActivity;
import com.belroto.meb.StoreTabSectionViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.ActionItem;
import unnamed.AppConfig;
import com.nostra13.universalimageloader.core.assist.FailReason;
import unnamed.FontUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageBannerFragment extends Fragment implements Updateable{

    /**
     * Declared but never read here; the saved state Bundle is not used.
     */
    private static final String KEY_CONTENT = "ImageFragment:Content";
    
   
    protected ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * The banner resource string passed to newInstance; this class stores it but never reads it.
     */
    private String BannerRes;              
    /**
     * Supplies action, path, name, value and description2; when it is null, onCreateView returns
     * an empty layout and attaches no click handler.
     */
    private ActionItem bannerObject;
    private ImageView bannerImageView;
    private Integer bannerImageViewRes;
    private LinearLayout layout;
    private Bitmap myBitmap;
    private Handler handler;
    /**
     * Holds the last result of getRoundedCornerBitmap, replaced on each call.
     */
    private Bitmap tmpBitmap = null;
    /**
     * Set only by the five-argument newInstance; update() dereferences it.
     */
    private ViewPager tmpViewPager ; 
  
    protected StoreFeatureMainActivity featureMainActivity;  
    protected ASKActivity ownerActivity;

    private ProgressBar mBusyIndicator;
    
    /**
     * Width in pixels of the blank placeholder built by getRoundedCornerBitmap for a null input;
     * set to 700 for the NIP vendor.
     */
    int parentWidth = 728;
    
    public int width = 728;
    public int height = 314;

    /**
     * Used only as the rounded-mask paint, so only its opaque alpha matters under SRC_IN, not its
     * hue.
     */
    private int bgcolor = Color.BLACK;

    float dpScaleFactor = 1.0f;
    float sizeScaleFactor = 1.0f;
    float buttonTextSizeScaleFactor = 1.0f;
    float textSizeScaleFactor = 1.0f;
    public static final int BANNER_WIDTH_NIP = 700;
    public static final int BANNER_HEIGHT_NIP = 200;
    public static final int BANNER_ACTUAL_WIDTH_NIP = 577;
    public static final int BANNER_ACTUAL_HEIGHT_NIP = 178;
    
    public static final int BANNER_WIDTH = 728;
    public static final int BANNER_HEIGHT = 314;
    /**
     * Mutable statics shared by every instance: one NIP fragment's onCreateView changes the
     * placeholder aspect ratio for all of them.
     */
    public static int BANNER_ACTUAL_WIDTH = 600;    
    public static int BANNER_ACTUAL_HEIGHT = 280;    
    
    
    /**
     * Picks a power-of-two inSampleSize that keeps both decoded sides at least the requested size,
     * then decodes from a second stream. Example: a 2000x1000 image with 300x200 requested; scale
     * 2 gives 500/250, which passes, and scale 4 gives 250 < 300, so the loop stops at 4 and
     * decodes 500x250. Any IOException returns null.
     */
    private Bitmap decodeFileToBitmap(File f,int width, int height) {
        Bitmap b = null;
               
        int scale = 1;

        try {
                // Decode image size
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A bounds-only pass fills outWidth and outHeight without allocating pixels, so
                // the full decode can be sampled down.
                opt.inJustDecodeBounds = true;
                
                FileInputStream boundsStream = new FileInputStream(f);
                BitmapFactory.decodeStream(boundsStream, null, opt);
                boundsStream.close();
                
                while (true) {
                    // The scale doubles only while halving once more would still meet both
                    // requested sides, so the loop needs positive width and height to end.
                    if ((opt.outWidth/scale)/2 <  width || (opt.outHeight/scale)/2 <  height) {
                        break;
                    }
                    scale *= 2;
                }
                
                new StringBuilder("decodeFileToBitmap scale ").append(scale).append("image w/h: ").append(opt.outWidth)
                        .append("/").append(opt.outHeight).append("required w/h: ").append(width).append("/").append(height);
                GlobalVariables.logDebug();
                
                // Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                FileInputStream pixelStream = new FileInputStream(f);
                b = BitmapFactory.decodeStream(pixelStream,null,o2);
                pixelStream.close();
        } catch (IOException e) {}

        return b;
}
    
    
    /**
     * Injects every dependency straight into fields; a fragment rebuilt by the system through the
     * no-argument constructor has none of them.
     */
    public static ImageBannerFragment newInstance( ActionItem imagePath, String bannerRes,ASKActivity act, ViewPager viewPager,DisplayImageOptions mOptions) {
        ImageBannerFragment mImageBannerFragment = new ImageBannerFragment();

        mImageBannerFragment.bannerObject = imagePath;
        mImageBannerFragment.BannerRes = bannerRes;
        mImageBannerFragment.ownerActivity = act;
        mImageBannerFragment.tmpViewPager = viewPager;
        mImageBannerFragment.options = mOptions;
        return mImageBannerFragment;
    }
 
    private Runnable waitfordownload = new Runnable() {
 
        @Override
        public void run() {
        }
        
    };
    
    /**
     * Stores only the resource id, so bannerObject stays null and onCreateView returns an empty
     * layout.
     */
    public static ImageBannerFragment newInstance(Integer bannerImageViewRes) {
        ImageBannerFragment fragment = new ImageBannerFragment();

        fragment.bannerImageViewRes = bannerImageViewRes;

        return fragment;
    }

    /**
     * Dispatches on the exact action string. For each action except gotoappstore, gotowebsite and
     * none, description2 must parse as an int, or NumberFormatException propagates. gotolist also
     * passes value as the page name.
     */
    public void doClick(){
    	if(bannerObject.action.equals("gotobook")){
         
    		int bookSku =   Integer.parseInt(bannerObject.description2);
			ownerActivity.getBookDetail(bookSku);
        }
    	else if(bannerObject.action.equals("gotoappstore")){
    	    gotoBrowser(bannerObject.description2); 
    	}
    	else if(bannerObject.action.equals("gotopublisher")){
    		int index =   Integer.parseInt(bannerObject.description2);    		
			gotoPublisherPage("publisher", index,bannerObject.name);			
        }
    	else if(bannerObject.action.equals("gotowebsite")){
    		  
    		gotoBrowser(bannerObject.description2); 
        }
    	else if(bannerObject.action.equals("gotocategory")){
    		int index =  Integer.parseInt(bannerObject.description2);
			gotoPublisherPage("category", index,bannerObject.name);
        }
    	else if(bannerObject.action.equals("gotolist")){
    		gotoList(bannerObject.value,Integer.parseInt(bannerObject.description2));
        }
    	else if(bannerObject.action.equals("none")) {
        
        } else {
            new StringBuilder("Unknow action: ").append(bannerObject.action);
            GlobalVariables.logError();
        }
    }
    
    /**
     * Paints an opaque rounded rectangle with a 20 px radius, then draws the source with SRC_IN so
     * only pixels inside the rectangle keep the source colors. A null source becomes a transparent
     * placeholder: 728 wide and 728*280/600 = 339 high by default, or 700*178/577 = 215 for NIP.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
    	
    	if (bitmap == null){
    		bitmap = 
   	             Bitmap.createBitmap(parentWidth, (parentWidth*BANNER_ACTUAL_HEIGHT)/BANNER_ACTUAL_WIDTH, Bitmap.Config.ARGB_8888);
    	}    	      
    	
    	  tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap
    	          .getHeight(), Bitmap.Config.ARGB_8888);
    	  Canvas canvas = new Canvas(tmpBitmap);
    	  
    	  final int color = bgcolor;
    	  final Paint paint = new Paint();
    	  final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
    	          .getHeight());
    	  final RectF rectF = new RectF(rect);
    	  final float roundPx = 20;

    	  paint.setAntiAlias(true);
    	  // Clears the new bitmap to fully transparent so the corners outside the rounded
    	  // rectangle stay see-through after compositing.
    	  canvas.drawARGB(0, 0, 0, 0);
    	  paint.setColor(color);
    	  canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    	  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	  canvas.drawBitmap(bitmap, rect, rect, paint);

    	  return tmpBitmap;
    	}
    
    public void gotoBrowser(String url){
    	new StringBuilder("gotoBrowser ").append(url);
    	GlobalVariables.logDebug();
    	Intent browse = new Intent( Intent.ACTION_VIEW );
    	if(!url.startsWith("http://") && !url.startsWith("https://"))
    		url = "http://"+url;
    	browse.setData(  Uri.parse(url));
    	ownerActivity.startActivity(browse);
    }
    
    /**
     * Opens the section activity in list mode with request code 0; unlike gotoPublisherPage it
     * sets no tabSection extra.
     */
    public void gotoList(String pageName, int pageId ) {
    	 Intent intent = new Intent(ownerActivity,StoreTabSectionViewActivity.class);
    	 intent.putExtra("pageCache", "list");
    	 intent.putExtra("pageId", pageId);
    	 intent.putExtra("pageName", pageName);
    	 ownerActivity.startActivityForResult(intent, 0);
      }
    
    /**
     * The option string ("publisher" or "category" from doClick) is sent as the pageCache extra,
     * and tabSection is always "new".
     */
    public void gotoPublisherPage(String option, int pageId, String pageName )
      {

         Intent intent = new Intent(ownerActivity,StoreTabSectionViewActivity.class);
         intent.putExtra("pageCache", option);
         intent.putExtra("pageId", pageId);
         intent.putExtra("tabSection", "new");
         intent.putExtra("pageName", pageName);
         ownerActivity.startActivityForResult(intent, 0);
         
         }
    
    
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
                
        // The Handler is created on the thread that runs onCreateView, but nothing here posts to
        // it.
        handler = new Handler();
        
            // Falls back to the hosting activity when the factory did not supply one; the cast
            // requires the host to be an ASKActivity.
            if (ownerActivity == null){
            ownerActivity = (ASKActivity) this.getActivity();                
            }
            // On tablets every size factor derived below is reduced to 80%.
            float tabletScale = 1.0f;
            if ( GlobalVariables.isTablet(ownerActivity)) {
                tabletScale = 0.8f;
            }
            
            dpScaleFactor = GlobalVariables.dpToPx(1.0f,this.ownerActivity);
            sizeScaleFactor = tabletScale * (FontUtil.getWidthScale( 1.0f,this.ownerActivity) * dpScaleFactor);
            buttonTextSizeScaleFactor = sizeScaleFactor * FontUtil.getSmallDensityScale( 1,this.ownerActivity);
            textSizeScaleFactor = sizeScaleFactor * FontUtil.getDensityScale( 1,this.ownerActivity);

            /* nip specific */
            if ("NIP".equals(AppConfig.vendorCode))
            {
                width = BANNER_WIDTH_NIP;
                height = BANNER_HEIGHT_NIP;
                parentWidth = BANNER_WIDTH_NIP;
                BANNER_ACTUAL_WIDTH = BANNER_ACTUAL_WIDTH_NIP;    
                BANNER_ACTUAL_HEIGHT = BANNER_ACTUAL_HEIGHT_NIP;
            }

            bannerImageView = new ImageView(getActivity());      
            bannerImageView.setPadding((int) (10*sizeScaleFactor),0,(int) (10*sizeScaleFactor),0);            
            
            mBusyIndicator = new ProgressBar(getActivity());

            new StringBuilder("imageLoader ").append(imageLoader == null);
            GlobalVariables.logVerbose();
            new StringBuilder("bannerObject.path ").append(bannerObject == null);
            GlobalVariables.logVerbose();
            new StringBuilder("bannerImageView ").append(bannerImageView == null);
            GlobalVariables.logVerbose();
            new StringBuilder("options ").append(options == null);
            GlobalVariables.logVerbose();

			// Creates the loader lazily, so one fragment instance keeps reusing its first loader.
			if (imageLoader == null) {
				imageLoader = GlobalVariables.createImageLoader(ownerActivity);
			}
            
            if(bannerObject == null ) {
                        
                layout = new LinearLayout(this.getActivity());
                return layout;
            } else {
                GlobalVariables.logInfo();
                ImageLoader loader = imageLoader;
                String uri = bannerObject.path;
                ImageView targetView = bannerImageView;
                DisplayImageOptions displayOptions = options;
                SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mBusyIndicator.setVisibility(View.VISIBLE);
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						mBusyIndicator.setVisibility(View.GONE);
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						mBusyIndicator.setVisibility(View.GONE);
						// Resizes the view to fill its parent only after a bitmap arrives, so the
						// progress bar has room while loading.
						bannerImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
						// The rounded copy replaces the loader's image only when SDK_INT is above
						// 11; otherwise the image keeps the loader's own display.
						if(Build.VERSION.SDK_INT > 11){
							bannerImageView.setImageBitmap(getRoundedCornerBitmap(loadedImage));
						}
					}
        	          		 
                };

                // Show the banner image, taking it from the memory cache when available
                loader.displayImage(uri, targetView, displayOptions, listener);

	        	// Attached only in the non-null branch, so doClick never sees a null bannerObject
	        	// from this listener.
	        	bannerImageView.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			doClick();
	                 }
	        	});
        	          		 
        	
            layout = new LinearLayout(this.getActivity());     
            layout.setGravity(Gravity.CENTER);
           // The image is added before the busy indicator, so the indicator follows it in the
           // centered row.
           layout.addView(bannerImageView);
           layout.addView(mBusyIndicator);
            return layout;
    		}

       }

	/**
	 * Asks the pager's adapter to refresh its pages; only fragments built by the five-argument
	 * factory have a pager.
	 */
	public void update() {
			tmpViewPager.getAdapter().notifyDataSetChanged();
		
	}
}
