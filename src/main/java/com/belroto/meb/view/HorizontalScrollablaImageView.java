/*
 * Shows one image file as a horizontal list whose rows are consecutive vertical strips of that
 * image. createImage reads the file's bounds, scales its width to the requested view height and
 * cuts it into view-width blocks, one adapter entry per block. Each row in getView decodes only
 * its strip of the source with BitmapRegionDecoder, sampled down toward the view size, and keeps
 * it in the row's ViewHolder. Calling createImage again with the same path only rescales the
 * existing adapter instead of rebuilding it.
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

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.File;
import java.io.IOException;

public class HorizontalScrollablaImageView extends HorizontalListView implements ScrollableImageView {

	
	protected Context mContext;
	private Adapter adapter;
	private String filepath;
	
	public HorizontalScrollablaImageView(Context context) {
		super(context);
		mContext = context;
	}
	
	public HorizontalScrollablaImageView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		
	}
    
	/**
	 * Returns 1 unless the source is larger than the request in either dimension; otherwise it
	 * rounds each ratio and takes the larger one when bigger is true, else the smaller. For a
	 * 2000x1000 source and a 400x500 request the ratios are 5 and 2, giving 5 or 2.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight, boolean bigger) {
		
		final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            
            if (bigger == true ) {
	            // Choose the larger ratio as inSampleSize value.
	            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
            } else {
            	inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
        } 

        return inSampleSize;
    }
	
	/**
	 * True once createImage has built an adapter, and false again after a call that yields zero
	 * blocks.
	 */
	public boolean isCreated() {
		return (adapter != null);
	}
	/**
	 * Width must be nonzero, since the block count divides by it. A repeat call with the current
	 * path only resizes; any other path re-reads the file and replaces the adapter.
	 */
	public void createImage(String filepath, int width, int height) {
		
		new StringBuilder("ScrollableImageView.createImage ").append(filepath).append(" ").append(width).append("/").append(height);
		GlobalVariables.logCreate();

		/* 같은 이미지면 사이즈만 업데이트
		 * 
		 */
		if (adapter != null ==true && 
				this.filepath != null && this.filepath.equals(filepath) == true) 
		{
			GlobalVariables.logCreate();
			adapter.updateImageSize(width, height);
		} 
		else
		{
		
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(filepath, options);
	      
	
	        // A zero outHeight is replaced by the requested height so the block count below never
	        // divides by zero.
	        int imageHeight = (options.outHeight == 0) ? height : options.outHeight;
	        int imageWidth = options.outWidth;
	
	        /**
	         *  이미지의 새로 지정된 높이에 맞게 너비를 변경하고, 
	         *  지정된 이미지 너비로 가로 블록수를 계산한다.
	         *  마지막 블록은 fill 되지 않을 수도 있다.
	         */
	        int totalPart =  imageWidth * height / imageHeight / width; 
	        // Integer division drops any partial block, so a leftover adds one more entry. With a
	        // 3000x1000 image, view width 400 and height 500: 3000*500/1000/400 = 3, and 1500 %
	        // 400 = 300 adds one, giving 4.
	        if (imageWidth * height / imageHeight % width != 0) {
	        	totalPart++;
	        }
	        
	        // No block fits, for example when the width read from the file is zero, so the list is
	        // emptied and isCreated turns false; filepath keeps its previous value.
	        if (totalPart == 0)
				
	        {
	        	setAdapter(null);
	        	this.adapter = null;
	        	GlobalVariables.logDebug();
	        } else {
	        	new StringBuilder("imageWidth ").append(imageWidth).append(" width ").append(width).append(" totalPart ").append(totalPart);
	        	GlobalVariables.logDebug();
	        	// The array's entries stay null; only its length matters, because getView works
	        	// from the position alone.
	        	this.adapter = new Adapter(mContext, new String[totalPart], filepath, width, height);
	        	setAdapter(this.adapter);
	        	
	        	setVerticalFadingEdgeEnabled(false);
	        	// Stored only after a successful build, so the next call with this path takes the
	        	// resize branch.
	        	this.filepath = filepath;
	        }
		}
        
        // 투명 배경
        setBackgroundColor(0x000FFF00);
        requestFocus();
        bringToFront();
	}
	/**
	 * Layout is left entirely to the parent list.
	 */
	@Override
	protected synchronized void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		new StringBuilder("hScrollview onLayout ").append(right - left).append(":").append(bottom - top);
		GlobalVariables.logLayout();
			
		
		super.onLayout(changed, left, top, right, bottom);
		
		
		
	}
 
	
	/**
	 * Position -1 means the row has not shown a block yet; cacheBitmap holds the decoded strip for
	 * the stored position.
	 */
	class ViewHolder {
		public int position = -1;
		public LinearLayout imageViewContainer;
		public ImageView imageView;
		public Bitmap cacheBitmap = null;
	}
	
	/**
	 * The width and height fields are the on-screen block size, while blockWidth and blockHeight
	 * are the matching block in source pixels.
	 */
	class Adapter extends ArrayAdapter<String>  {

		int width;
		int height;
		int imageWidth;
		int imageHeight;

		String imagePath;
		int blockWidth;
		int blockHeight;
		boolean isGetViewCalled = false;
		public Adapter(Context context, String[] list, String imagePath, int width, int height) {
						
			super(context, R.layout.scollableimageviewlayout, list);
			this.imagePath = imagePath;
			this.width = width;
			this.height = height;
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(imagePath, options);
	      
	        this.imageHeight = options.outHeight;
	        this.imageWidth = options.outWidth;
	        blockHeight = this.imageHeight;
	        // One block spans the full image height and as many source pixels as keep the view's
	        // aspect ratio: a 1000-pixel-tall image shown in 400x500 gives 800, so a 3000-wide
	        // image needs 4 blocks.
	        blockWidth = this.imageHeight * width / height;
	       
	        
	        new StringBuilder("ScrollableImageView.Adapter CONSTRUCTOR total part ").append(list.length).append(" blockWidth ").append(blockWidth);
	        GlobalVariables.logSize();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			new StringBuilder("ScrollableImageView.Adapter getview ").append(position);
			GlobalVariables.logDebug();
			isGetViewCalled = true;
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;

			int x;
			int y;
			// A new row gets its ImageView added once to the inflated container; recycled rows
			// reuse the holder stored in the tag.
			if(row == null) {
				row = vi.inflate(R.layout.scollableimageviewlayout, parent, false);
				
				holder = new ViewHolder();
				holder.imageViewContainer = (LinearLayout)row.findViewById(R.id.imageViewContainer);
				holder.imageView =  new ImageView(mContext);

				holder.imageViewContainer.addView(holder.imageView);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			    row.setTag(holder);
			    
				
			} else {

			    holder = (ViewHolder)row.getTag();
				
			}
			
			File imgFile = new  File(imagePath);
			 
			if(imgFile.exists())
			{
				
	            /*
	        	   블럭 위치 = 블럭넓이(자연크기) * n(position #) 
	        	 */ 
				x = blockWidth * position; 
				y = 0;
				
				// The last block may be narrower. With the 3000-wide example, position 3 leaves
				// 3000 - 2400 = 600 source pixels, so w is 600 and bmpw is 400 * 600 / 800 = 300.
				int w = (this.imageWidth - blockWidth * position) < blockWidth ? this.imageWidth - blockWidth * position : blockWidth;
				int bmpw = width * w / blockWidth;
				 
				new StringBuilder("imageView ").append(position).append(" width ").append(bmpw).append(" height ").append(height).append(" blockWidth ").append(w);
				GlobalVariables.logSize();
		        
				holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(bmpw, height));
				
				 
				
				Bitmap bitmap = null;
				// A recycled row now showing another position detaches its old bitmap so it can be
				// released later; a row asked for the same position keeps its cached bitmap and
				// skips decoding.
				if (holder.position != position) {
					holder.position = position;
					
					bitmap = holder.cacheBitmap;
					holder.cacheBitmap = null;
				}
				
				if (holder.cacheBitmap  == null) {
					// This can be null when the offset lies past the image edge.
					holder.cacheBitmap = decodeRegionBitmapFromResource(imgFile.getAbsolutePath(), x, y, width, height, w, blockHeight); 
				}
				holder.imageView.setImageBitmap(holder.cacheBitmap);
				
				 
				holder.imageView.bringToFront();
				
				// 이전 위치의 비트맵은 새 비트맵을 설정한 뒤 해제한다.
				if (bitmap != null) {
					bitmap.recycle();
				}

				
			} else {
				new StringBuilder().append(imagePath).append(" file doesn't exists");
				GlobalVariables.logDebug();
			}   
			
			System.gc();
			return row;
			
		}
		
		/**
		 * Keeps the aspect ratio by scaling the displayed width by the height ratio: width 400 at
		 * height 500 becomes 200 at height 250. blockWidth is unchanged, so each row still covers
		 * the same source strip.
		 */
		public void updateImageSize(int newWidth, int height) {
			
			/* 
			 *  사이즈 변화를 비율에 맞게 이미지 테로 재설정 
			 */
			int newHeight = height;
			width = width  * newHeight / this.height;
			this.height = newHeight;
			
			
			new StringBuilder("update height ").append(this.height).append("/").append(height).append(" isGetViewCalled ").append(isGetViewCalled);
			GlobalVariables.logDebug();
			// Rows are refreshed here only while getView has never run; the flag is not reset in
			// this class.
			if (isGetViewCalled == false) {	
				notifyDataSetChanged();				
			} 
		}
		
	}
	
	/**
	 * On API level 10 and above it decodes just the requested rectangle; older levels or an
	 * IOException fall through to decoding the whole file.
	 */
	public Bitmap decodeRegionBitmapFromResource(String path, int offset_x, int offset_y, int width, int height, int blockWidth, int blockHeight) {
		if (Build.VERSION.SDK_INT >= 10) {
        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(path, options);
	        int imageHeight = options.outHeight;
	        int imageWidth = options.outWidth;
	        
	        // An offset beyond the image bounds has no pixels to decode, so null is returned
	        // before opening a decoder.
	        if (offset_x >  imageWidth ||
	        	offset_y > imageHeight) {
	        	GlobalVariables.logWarning();
	        	return null;
	        }
	        
	        try {
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
				// Despite their names, left and top hold the rectangle's right and bottom edges,
				// clamped to the image size.
				int left = offset_x + blockWidth;
				int top = offset_y + blockHeight;
				
				if (left > imageWidth) {
					left = imageWidth;
				}
				
				if (top > imageHeight) {
					top = imageHeight;
				}
				
				// The sample size compares the source block with the target view size and takes
				// the larger ratio, so a 800x1000 block for a 400x500 view decodes at a sample
				// size of 2, giving a 400x500 bitmap.
				options = new BitmapFactory.Options();
				options.outHeight = blockHeight;
				options.outWidth = blockWidth;
				options.inSampleSize = calculateInSampleSize(options, width, height, true);
				       	        
		        options.inJustDecodeBounds = false;
	        
				new StringBuilder("decodeRegionBitmapFromResource ---- File w/h: ").append(imageWidth).append("/").append(imageHeight).append(", offset_x ").append(offset_x).append(", offset_y ").append(offset_y).append(", left ").append(left).append(", ").append(top);
				GlobalVariables.logDebug();
				Bitmap region = decoder.decodeRegion(new Rect(offset_x, offset_y, left, top), options);
				decoder.recycle();
				return region;

	        } catch (IOException e) {
				e.printStackTrace();
	        }
		}
		
		// 실패하면 요청 크기의 두 배로 전체 이미지를 디코딩한다.
		return  decodeSampledBitmapFromResource(path, width * 4 / 2, height * 4 / 2, true); 
	}
	
	public Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {

        return decodeSampledBitmapFromResource(path, reqWidth, reqHeight, false);
	}
	
	/**
	 * The first pass only reads bounds so the sample size can be chosen before the full decode
	 * allocates pixels.
	 */
	public Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight, boolean bigger) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, bigger);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
       
	}
	/**
	 * Only redraws rows from the current adapter; it does not re-read the file.
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
