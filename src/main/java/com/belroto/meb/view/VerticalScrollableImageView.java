/*
 * Shows one tall image file as a vertical list of strips, decoding only the strip each row needs.
 * createImage reads the image bounds, scales the height to the requested width and divides it by
 * the view height to get the row count, then installs an Adapter with that many empty items.
 * getView works out each row's source strip, decodes it with BitmapRegionDecoder, caches it in the
 * row's ViewHolder and recycles the bitmap that row held before. A second createImage call for the
 * same path only resizes the existing adapter. Before API 10, or when region decoding throws
 * IOException, the whole file is decoded with sampling instead.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.File;
import java.io.IOException;

public class VerticalScrollableImageView extends ListView implements ScrollableImageView {

	/**
	 * position starts at -1, which no row has, so the first bind of each holder always decodes.
	 */
	class ViewHolder {
	    public int position = -1;
	    public Bitmap cacheBitmap;
	    public ImageView imageView;
	    public LinearLayout imageViewContainer;

	    ViewHolder() {
	        cacheBitmap = null;
	    }
	}
	
	/**
	 * The String items are all null and only set the row count.
	 */
	class Adapter extends ArrayAdapter<String>
	{
		int width, height;
		int imageHeight, imageWidth;
		int blockHeight, blockWidth;
		
		String imagePath;
		
		boolean isGetViewCalled = false;
		
		public Adapter(Context context, String[] totalPart, String imagePath, int width, int height) {
			super(context, R.layout.scollableimageviewlayout, totalPart);
			
			this.imagePath = imagePath;
			
			this.width = width;
			this.height = height;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			imageHeight = options.outHeight;
			imageWidth = options.outWidth;
			
			// A block is the source strip for one row, as wide as the image and with the view's
			// aspect ratio. An image 1000 wide shown in a 500x700 view gives blockHeight 1000 *
			// 700 / 500 = 1400.
			blockWidth = imageWidth;
			blockHeight = (blockWidth * height / width);
					
			new StringBuilder("ScrollableImageView.Adapter CONSTRUCTOR total part ").append(totalPart.length);
			GlobalVariables.logAdapterCreated();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			
			new StringBuilder("ScrollableImageView.Adapter getview ").append(position);
			GlobalVariables.logTrace();
			isGetViewCalled = true;
			
			ViewHolder holder;
			View view = convertView;
			
	        LayoutInflater inflater = 
	            (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        if (convertView == null) {
	            view = inflater.inflate(R.layout.scollableimageviewlayout, parent, false);
	            
	            holder = new ViewHolder();
	            holder.imageViewContainer = (LinearLayout) view.findViewById(R.id.imageViewContainer);
	            holder.imageView = new ImageView(mContext);
	            holder.imageViewContainer.addView(holder.imageView);
	            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	            view.setTag(holder);
	        } else {
	            holder = (ViewHolder) view.getTag();
	        }
	        
			File file = new File(imagePath);
			if(file.exists()) {
				
				int partBlockHeight = blockHeight;
				
				// The last strip can be shorter. With imageHeight 4000 and blockHeight 1400, row 2
				// starts at 2800, so partBlockHeight is 1200 and the row height is 700 * 1200 /
				// 1400 = 600.
				if((imageHeight - (position * blockHeight)) < blockHeight) {
					partBlockHeight = (imageHeight - (position * blockHeight));
				}
				
				int imageViewHeight = (height * partBlockHeight / blockHeight);
				
				new StringBuilder("imageView ").append(position).append(" width ").append(width).append(" height ")
						.append(imageViewHeight).append(" blockHeight ").append(partBlockHeight);
				GlobalVariables.logTrace();
				holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(width, imageViewHeight));
				
				Bitmap old = null;

                // Create a new bitmap only if we point to different image
                if (holder.position != position) {
                    // Keep reference to the old bitmap to recycle it later.
                    old = holder.cacheBitmap;
                    // A holder is only invalidated when it is rebound to a different row;
                    // rebinding the same row reuses the cached bitmap.
                    holder.cacheBitmap = null;
                    holder.position = position;
                }

                if (holder.cacheBitmap == null) {
					// The strip starts at position * blockHeight in source pixels and covers the
					// full image width.
					Bitmap imageBitmap = decodeRegionBitmapFromResource(file.getAbsolutePath(), 0, position * blockHeight, width, height, blockWidth, partBlockHeight);
					holder.cacheBitmap = imageBitmap;
                }
												
				holder.imageView.setImageBitmap(holder.cacheBitmap);
				holder.imageView.bringToFront();
				
				// The old bitmap is recycled only after the ImageView has switched to the new one,
				// so a recycled bitmap is never on screen.
				if(old != null) {
				  old.recycle();
				}
			}
			else {
				new StringBuilder().append(imagePath).append(" file doesn't exists");
				GlobalVariables.logTrace();
			}
			
			System.gc();
			return view;
		}

		/**
		 * Height is rescaled in proportion to the new width, and the height argument is only
		 * logged. For example, width 500 to 750 with height 700 gives 1050. blockHeight is not
		 * recomputed, and the list is refreshed only while no row has been bound yet.
		 */
		public void updateImageSize(int width, int height) {
			
			this.height = (this.height * width / this.width);
			this.width = width;
			
			new StringBuilder("update height ").append(this.height).append("/").append(height).append(" isGetViewCalled ")
					.append(isGetViewCalled);
			GlobalVariables.logTrace();

			if(isGetViewCalled == false)
				notifyDataSetChanged();
		}
	}
	
	private Adapter adapter;
	private String filepath = null;
	
	protected Context mContext;
    
    public VerticalScrollableImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	this.mContext = context;
    }

    public VerticalScrollableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }
    
    public VerticalScrollableImageView(Context context) {
    	super(context);
    	this.mContext = context;
	}

	/**
	 * Ratios are rounded rather than floored, and the result stays 1 when the source already fits.
	 * A 1000x1400 block requested at 500x700 gives ratios 2 and 2, so the sample size is 2.
	 * scaleToSmall chooses the larger ratio, and the other mode chooses the smaller one.
	 */
	public int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight, boolean scaleToSmall) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        int heightRatio = Math.round((float) height / (float) reqHeight);
	        int widthRatio = Math.round((float) width / (float) reqWidth);
	
	        // scaleToSmall takes the larger ratio, otherwise the smaller one
	        if (scaleToSmall) inSampleSize = ( heightRatio >= widthRatio) ? heightRatio : widthRatio;
	        else inSampleSize = ( heightRatio <= widthRatio) ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}
	
	/**
	 * The adapter is rebuilt only when there is none yet, no stored path, or a different path.
	 * height must be nonzero, because it is used as a divisor and a modulus.
	 */
	public void createImage(String filepath, int width, int height) {
		new StringBuilder("ScrollableImageView.createImage ").append(filepath).append(" ").append(width).append("/")
				.append(height);
		GlobalVariables.logImageRequest();
		
		if(adapter == null || this.filepath == null || !this.filepath.equals(filepath)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options);
			
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			
			// If the bounds are unreadable (width 0), width is substituted so the resized height
			// equals imageHeight. For example, 1000x4000 at width 500 with height 700 gives 2000,
			// then 2 parts, plus one because 2000 % 700 is not zero, so 3.
			int resizedImageHeight = ((imageHeight * width) / (imageWidth == 0 ? width : imageWidth));
			int totalPart = resizedImageHeight / height;
			
			if((resizedImageHeight % height) != 0)
				totalPart++;
			
			// Zero rows means the bounds read as height 0. The adapter is cleared and filepath is
			// left as it was, so the next call rebuilds.
			if(totalPart == 0) {
				setAdapter(null);
				adapter = null;
				GlobalVariables.logTrace();
			}
			else {
				new StringBuilder("imageHeight ").append(imageHeight).append(" height ").append(height).append(" totalPart ")
						.append(totalPart);
				GlobalVariables.logTrace();
				adapter = new Adapter(mContext, new String[totalPart], filepath, width, height);
				this.setAdapter(adapter);
				
				this.setDividerHeight(0);
				this.setVerticalFadingEdgeEnabled(false);
				
				// filepath is stored only after a successful build, so the same-path shortcut is
				// only taken for an adapter that exists.
				this.filepath = filepath;
			}
		} else {
			GlobalVariables.logImageRequest();
			adapter.updateImageSize(width, height);
		}
		
		this.requestFocus();
		this.bringToFront();
	}
	
	/**
	 * A start at x == imageWidth or y == imageHeight passes the bounds check; only starts past the
	 * edge return null. The crop is clamped to the image, and the sample size compares the full
	 * block with the requested size, so a 1000x1400 block for 500x700 decodes at half size to
	 * 500x700.
	 */
	public Bitmap decodeRegionBitmapFromResource(String imageUrl, int x, int y, int reqWidth, int reqHeight, int blockWidth, int blockHeight) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// First decode with inJustDecodeBounds=true to check dimensions
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageUrl, options);
			
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			
			if (x > imageWidth || y > imageHeight) {
				// Invalid input
				GlobalVariables.logInvalidRegion();
				return null;
			}
			
			try {
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageUrl, false);
				int cropRight = x + blockWidth <= imageWidth? x + blockWidth : imageWidth;
				int cropBottom = y + blockHeight <= imageHeight? y + blockHeight : imageHeight;

				BitmapFactory.Options scaledOptions = new BitmapFactory.Options();

				scaledOptions.outHeight = blockHeight;
				scaledOptions.outWidth = blockWidth;
				int inSampleSize = calculateInSampleSize(scaledOptions, reqWidth, reqHeight, true);
				scaledOptions.inSampleSize = inSampleSize;

				options.inJustDecodeBounds = false;
				
				Bitmap bitmap = decoder.decodeRegion(new Rect(x, y, cropRight, cropBottom), scaledOptions);
				// The decoder is recycled right after its single use; a new one is opened for
				// every strip.
				decoder.recycle();
				
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		// The fallback decodes the whole file rather than the region, sampled toward twice the
		// requested width and height.
		return decodeSampledBitmapFromResource(imageUrl, reqWidth *4/2, reqHeight*4/2, true);

	}	
	
	public Bitmap decodeSampledBitmapFromResource(String imageUrl, int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromResource(imageUrl, reqWidth, reqHeight, false);
		}
	
	/**
	 * Makes two passes over the file: first bounds only to pick inSampleSize, then the real
	 * decode. If the bounds cannot be read, the sample size stays 1.
	 */
	public Bitmap decodeSampledBitmapFromResource(String imageUrl, int reqWidth, int reqHeight, boolean scaleToSmall) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageUrl, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, scaleToSmall);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imageUrl, options);
	}

	/**
	 * True only after createImage built an adapter with at least one row.
	 */
	public boolean isCreated() {
		return adapter != null;
	}
	
	public void refresh() {
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
}
