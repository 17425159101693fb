/*
 * Parses one media object of a page from JSON into public fields that the view and download code
 * read and write directly. Each object has a rectangle, a media type and that type's options. The
 * constructor keeps the raw JSON for toString, so log lines that print this object show its
 * source. For "click" objects, the set of targets is reduced to a single actionType code. Static
 * helpers map a rectangle in page coordinates to display coordinates, and soft-referenced holders
 * let view objects be reclaimed under memory pressure without this object keeping them alive.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.view.ScrollableImageView;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public final class PageStruct {

	public int rectX, rectY, rectWidth, rectHeight;
	
	public String mediaType, mediaName;
	private String rawJson = "";
	
	// img
	private Bitmap cachedBitmap;
	
	/**
	 * The garbage collector can clear these soft references when memory is short, so a getter may
	 * return null even after its setter was called.
	 */
	private SoftReference<Object> viewHolder = null;
	private SoftReference<Object> drawHolder = null;
	public boolean animationStarted = false; 	
	public Bitmap bitmap = null; // recycled by StructMeb when the page is away from the current one
	public boolean ready;
	public int galleryIndex;
	public boolean needsRefresh;
	public String fileName = null;
	public boolean autoPlay = false;
	public boolean clickable = false;
	public boolean closeable = false;
	public String scale = null;
	public boolean scrollable = false;
	public String direction = null;
	public int pageIndex = 0;
	public int scrollOffset = 0;
	
	// aud, vdo
	public boolean repeat = false;
	public boolean show = false;
	
	// action
	public int actionType = 0;
	
	// click targets
	public String togAud; 
	public String togVdo;
	public String togImg;
	public String openPage;	
	public String openWeb;
	public int galIndex = 0;
	public String openGal;
	public String togWeb;
	
	// buybook / openbook target
	public String bookAction;
	
	public boolean onScreen = false;

	// gal
	public String fileNames[] = {};
	public String fileNameList = null;
	
	public boolean loaded = false;
	
	public String transition = null;
	public String url = null;
	public ImageView imageView;	
	public ScrollableImageView scrollableImage;
	public HorizontalScrollView horizontalScroll;
	
	public boolean sendToken = false;	
	
	/**
	 * Both "rect" and "uri" must be present, because optJSONObject returns null for a missing key
	 * and the next call on it then throws NullPointerException. The media type is matched ignoring
	 * case; an unknown type sets only the rectangle, type and name.
	 */
	public PageStruct (JSONObject json)
	{	
		rawJson = json.toString();
		JSONObject rect;
		JSONObject uri;
		
		rect=json.optJSONObject("rect");
		rectX=rect.optInt("x");
		rectY=rect.optInt("y");
		rectWidth=rect.optInt("width");
		rectHeight=rect.optInt("height");
		
		uri = json.optJSONObject("uri");
		
		mediaType		= uri.optString("type");
		mediaName	= uri.optString("name");
		uri.optInt("zindex", 1000);
		
		// Flags are stored as integers in the JSON and only the value 1 counts as true, so a value
		// of 2 reads as false.
		if ( "img".equalsIgnoreCase(mediaType)) {
			fileName	 = uri.optString("filename");
			autoPlay = uri.optInt("autoplay",0) == 1;
			clickable = uri.optInt("clickable",0) == 1;
			closeable = uri.optInt("close",0) == 1;
			scrollable = uri.optInt("scrollable",0) == 1;
			uri.optInt("paging",0);
			uri.optInt("ratio",0);
			if (scrollable) {
				direction = uri.optString("direction", "horizontal");
			}
			uri.optString("transition", null);
			scale = uri.optString("scale", "fit");
			
		} else if ("aud".equalsIgnoreCase(mediaType)) {
			fileName	 = uri.optString("filename");
			autoPlay = uri.optInt("autoplay",0) == 1;
			clickable = uri.optInt("clickable",0) == 1;
			repeat = uri.optInt("repeat",0) == 1;
			show = uri.optInt("show",0) == 1;

		} else if ("vdo".equalsIgnoreCase(mediaType)) {
			fileName	 = uri.optString("filename");
			autoPlay = uri.optInt("autoplay",0) == 1;
			clickable = uri.optInt("clickable",0) == 1;
			repeat = uri.optInt("repeat",0) == 1;
			uri.optInt("fullscreen",0);
			show = uri.optInt("show",0) == 1;
			closeable = uri.optInt("close",0) == 1;
			direction = uri.optString("direction", null);
			uri.optString("transition", null);
			scale = uri.optString("scale", null);
			uri.optInt("ratio",0);
		} else if ("click".equalsIgnoreCase(mediaType)) {
			galIndex = uri.optInt("galindex", 0);
			
			togAud		= uri.optString("togaud", null);
			togVdo	= uri.optString("togvdo", null);
			togImg		= uri.optString("togimg", null);
			openPage	= uri.optString("openpage", null);
			openWeb	= uri.optString("openweb", null);
			openGal = uri.optString("opengal",null);
			togWeb	= uri.optString("togweb", null);
			
			String buyBook = uri.optString("buybook",null);
			String openBook = uri.optString("openbook",null);
			
			// Targets are checked in a fixed priority and the first non-null one wins; optString
			// with a null default yields null for an absent key. For example, an object with both
			// togimg and openpage gets actionType 3 (toggle image).
			if (	togAud != null )	actionType = 4; // toggle audio
			else if (togVdo != null )	actionType = 5; // toggle video
			else if (togImg != null )	actionType = 3; // toggle image
			else if (openPage != null )	actionType = 2; // open page
			else if (openWeb != null )	{
				actionType = 1; // open web link
				// The token flag is read only for web links; every other action leaves sendToken
				// false.
				sendToken = uri.optInt("sendtoken", 0) != 0;
			}
			else if (openGal != null )	actionType = 6; // open gallery
			else if (togWeb != null )	actionType = 7; // toggle web view
			else if (buyBook != null)	{
				bookAction = uri.optString("buybook",null);
				actionType = 8; // buy book
			}
			else if (openBook != null)	{
				bookAction = uri.optString("openbook",null);		
				actionType = 9; // open book
			}
			else 						actionType = 0;
			
		} else if ("gal".equalsIgnoreCase(mediaType)) {
			uri.optString("filetype");
			// If "filenames" is missing, optString returns an empty string and split yields one
			// empty entry, which StructMeb's loops skip. For "a.jpg:b.jpg" the array is {"a.jpg",
			// "b.jpg"}.
			fileNameList = uri.optString("filenames"); // concatenated by : (colon)
			fileNames = fileNameList.split(":");
			
			uri.optInt("fullscreen",0);
			// Galleries default to autoplay on, unlike the other types, where a missing flag means
			// off.
			autoPlay = uri.optInt("autoplay",1) == 1;
			closeable = uri.optInt("close",0) == 1;
			direction = uri.optString("direction", null);
			uri.optInt("pagingenable",0);
			scale	= uri.optString("scale",null);
			galIndex	= 0; // reset to 0 all time
			
		} else if ("web".equalsIgnoreCase(mediaType)) {
			uri.optInt("offlineview",0);
			url	= uri.optString("url");
			uri.optString("startpage",null);
			autoPlay = uri.optInt("autoplay",0) == 1;
			clickable = uri.optInt("clickable",0) == 1;
			closeable = uri.optInt("close",0) == 1;
			uri.optString("transition", null);
			scale = uri.optString("scale", null);
		}
		
		// media that autoplays starts out on screen
		setOnScreen(autoPlay);
	}
	
	// Clips the rect to at most 80x80 around its center (right/bottom carry width/height),
	// then scales it to display coordinates.
	static public Rect clipCenterRect(int picWidth, int picHeight,
				int destWidth, int destHeight, int actaulWidth, int actualHeight,
				Rect orignalRect) {
		// Example: the original rect (100,50)-(300,150) is 200 wide and 100 tall. Left becomes
		// 100+(200-80)/2 = 160 with width 80, and top becomes 50+(100-80)/2 = 60 with height 80,
		// before scaling. A side of 80 or less keeps its position and size.
		int sideSize = 80;
		
		int width = orignalRect.right - orignalRect.left;
		int height = orignalRect.bottom - orignalRect.top;
		Rect result = new Rect(orignalRect.left, orignalRect.top, width, height);	
		if (width > sideSize){
			result.left = orignalRect.left + (width - sideSize)/2;
			result.right = sideSize;
		}
		if (height > sideSize){
			result.top = orignalRect.top + (height - sideSize)/2;
			result.bottom = sideSize;
		}
		
		return scaleRectToDisplay(picWidth, picHeight, destWidth, destHeight, 
				actaulWidth, actualHeight, result);
	}
	
	// right/bottom of orignalRect hold width/height
	static public Rect scaleRectToDisplay(int picWidth, int picHeight,
			int destWidth, int destHeight, int actaulWidth, int actualHeight, 
			Rect orignalRect) {
		
		// Both axes use the single factor destHeight/actualHeight; the width and picture sizes
		// only go into the log text. Example: destHeight 1000 and actualHeight 2000 give scale
		// 0.5, so the clipped rect (160,60) with width 80 and height 80 maps to (80,30)-(120,70).
		// A zero actualHeight makes the scale infinite.
		double scale = ((double)destHeight) / actualHeight;
		
		int left = (int)(scale * orignalRect.left);
		int top = (int)(scale * orignalRect.top);
		int right = (int)(left + scale * orignalRect.right);
		int bottom = (int)(top + scale * orignalRect.bottom);
		int scaleError = (int)Math.round(scale);
		// Truncating to int can leave a full-width rect a little short of the display. When the
		// rect starts at x 0 and its right edge falls exactly round(scale) short, the edge is
		// stretched to destWidth. For example, scale 2.4 gives scaleError 2, so right 998 on a
		// 1000-wide display becomes 1000.
		if ((orignalRect.left == 0) && (right + scaleError == destWidth)){
			right = destWidth;
		}
		
		if ((orignalRect.top == 0) && (bottom + scaleError == destHeight)) {
			new StringBuilder().append("getDisplayRect originalRect ").append(orignalRect.toString()).append(" scaleError ").append(scaleError);	
			GlobalVariables.logInfo();
		}
		
		new StringBuilder().append("getDisplayRect left").append(left)
		.append(", right").append(right)
		.append(", top").append(top)
		.append(", bottom").append(bottom)
		.append(" display w:").append(destWidth)
		.append(" h:").append(destHeight)
		.append(" page w:").append(actaulWidth)
		.append(" h:").append(actualHeight)
		.append(" actaul page w:").append(actaulWidth)
		.append(" h:").append(actualHeight)
		.append(" pdf w:").append(picWidth)
		.append(" h:").append(picHeight)
		.append(" scale ").append(scale);
		GlobalVariables.logMessage();
		
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Returns a new ImageView, which is not stored in the imageView field. Its clearAnimation
	 * first marks this page's animation as stopped and then clears the view's animation, so
	 * animationStarted follows the view.
	 */
	public final ImageView createImageView(Context context) {
		final PageStruct page = this;
		ImageView imageView = new ImageView(context) {
			@Override
			public final void clearAnimation() {
				new StringBuilder().append("CheckAnimation").append(page.mediaName);
				GlobalVariables.logWarning();
				
				page.setAnimationStarted(false);
				
				super.clearAnimation();
			}
		};
		
		return imageView;
	}
	
	/**
	 * Returns null when no holder was set or the referent has been reclaimed, so callers must be
	 * ready to rebuild it.
	 */
	public final Object getViewHolder() {
		Object object = null;
		if (viewHolder != null) {
			object = viewHolder.get();
		}
		return object;
	}
	
	public final void setViewHolder(final Object object) {
		viewHolder = new SoftReference<Object>(object);
	}
	
	public final void setOnScreen (boolean b)
	{
		new StringBuilder().append("PageStruct ").append(this.mediaName).append(" setOnScreen ").append(b) ;	
		GlobalVariables.logVerbose();
		onScreen = b;
	}
	
	/**
	 * Same soft-reference behaviour as getViewHolder: null if unset or reclaimed.
	 */
	public final Object getDrawHolder() {
		Object object = null;
		if (drawHolder != null) {
			object = drawHolder.get();
		}
		return object;
	}
	
	public final void setDrawHolder(final Object object) {
		drawHolder = new SoftReference<Object>(object);
	}
	
	public final void setAnimationStarted(boolean b) {
		new StringBuilder().append("CheckAnimation").append(mediaName);
		new StringBuilder().append("  **** clearAnimation setAnimationStarted ").append(b) ;
		GlobalVariables.logMessage();
		
		animationStarted = b;
	}
	
	/**
	 * Returns the JSON text captured in the constructor, so log lines that append this object
	 * print its source definition.
	 */
	@Override
	public final String toString (){
		return rawJson;
	}
	
}
