/*
 * Shows a title above a horizontal Gallery of book thumbnails. Each constructor inflates the
 * layout and then looks up the title and gallery. initAdapter must run before
 * notifyDataSetChanged, which dereferences the adapter. The adapter copies sizeScaleFactor when it
 * is built, so setScaleFactor has to come first to affect the thumbnails. For each book, getView
 * decodes the file at thumbnailPath and fits it inside the 80x96 box, then scales it by
 * sizeScaleFactor and draws a badge in the top-right corner when the book is updating. If the file
 * does not exist yet, the row shows a progress spinner instead.
 */
package com.belroto.meb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.File;

import unnamed.Book2;

public class RelatedBookNavigationView extends FrameLayout {

	private Typeface typeface;
	
	private TextView titleTextView;
	private Gallery relatedBookGallery;
	private GalleryViewAdapter galleryViewAdapter;
	
	/**
	 * Only the value held when initAdapter runs reaches the adapter; later calls to setScaleFactor
	 * leave an existing adapter's thumbnail sizes unchanged.
	 */
	private float sizeScaleFactor = 1.0f;
	private float textSizeScaleFactor = 1.0f;
	
	/**
	 * Base thumbnail box, 80 wide by 96 tall, which every thumbnail is fitted inside before
	 * sizeScaleFactor is applied.
	 */
	private int image_width = 80;
	private int image_height = 96;
	
	public RelatedBookNavigationView(Context context) {
		super(context);
		this.initInflate();
		this.initInstances();
	}

	public RelatedBookNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	public RelatedBookNavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initInflate();
		this.initInstances();
		this.initWithAttrs(attrs);
	}

	private void initInflate() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.related_book_navigation_view_group, this);
	}

	private void initInstances() {
		this.titleTextView = (TextView) this.findViewById(R.id.title);
		
		this.relatedBookGallery = (Gallery) this.findViewById(R.id.relatedBookGallery);
		// Gap between gallery items is whatever GlobalVariables.dpToPx returns for 25.
		this.relatedBookGallery.setSpacing((int)GlobalVariables.dpToPx(25.0f, GlobalVariables.getAppContext()));
	}

	private void initWithAttrs(AttributeSet attrs) {

	}
	
	/**
	 * Replaces any earlier adapter and captures the base box and the current sizeScaleFactor.
	 * bookArray must be non-null, since getCount reads its length.
	 */
	public void initAdapter(Context c, Book2[] bookArray) {
		this.galleryViewAdapter = new GalleryViewAdapter(bookArray, image_width, image_height, sizeScaleFactor, c);
		this.relatedBookGallery.setAdapter(this.galleryViewAdapter);
	}
	
	public void notifyDataSetChanged() {
		galleryViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MarginLayoutParams params = (MarginLayoutParams) relatedBookGallery.getLayoutParams();
		// Runs on every measure pass, before super, so that pass already uses the new left margin
		// of minus half the offered width; for example, a width spec of 720 gives a left margin of
		// -360.
		params.setMargins(-(MeasureSpec.getSize(widthMeasureSpec) / 2), params.topMargin, params.rightMargin, params.bottomMargin);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.relatedBookGallery.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * With 1.5, the title text becomes 36 dip, its margins become 12, 0, 12 and 7 (5 * 1.5 = 7.5
	 * truncates to 7), and the gallery height becomes 144.
	 */
	public void setScaleFactor(float sizeScaleFactor, float textSizeScaleFactor) {
		this.sizeScaleFactor = sizeScaleFactor;
		this.textSizeScaleFactor =  textSizeScaleFactor;
		
		this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24 * textSizeScaleFactor);
		MarginLayoutParams pms = (MarginLayoutParams) this.titleTextView.getLayoutParams();
		pms.setMargins((int)(8 * this.sizeScaleFactor), 0, (int)(8 * this.sizeScaleFactor), (int)(5 * this.sizeScaleFactor));
		
		ViewGroup.LayoutParams galleryLayoutParams = relatedBookGallery.getLayoutParams();
		galleryLayoutParams.height = (int)(96 * this.sizeScaleFactor);
	}
	
	public void setTitle(String string) {
		this.titleTextView.setText(string);
	}
	
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
	
	static class GalleryViewAdapter extends BaseAdapter {
		
		int mGalleryItemBackground;
		private Book2[] bookArray;
		private final int image_width;
		private final int image_height;
		private final Context context;
		private final float sizeScaleFactor;
		
		public GalleryViewAdapter(Book2[] bookArray, int width, int height, float sizeScaleFactor, Context c) {
			this.bookArray = bookArray;
			this.image_width = width;
			this.image_height = height;
			this.context = c;
			this.sizeScaleFactor = sizeScaleFactor;
		}
		/**
		 * getPosition returns its argument unchanged, so this returns the position itself.
		 */
		public int checkPosition(int position) {
			int boundedPosition = getPosition(position);
			return boundedPosition;
		}

		public int getCount() {
			return this.bookArray.length;
		}

		/**
		 * Returns the position boxed as an Integer, not the Book2 object, so click listeners must
		 * index bookArray themselves.
		 */
		public Object getItem(int position) {
			int boundedPosition = getPosition(position);
			return boundedPosition;
		}

		public long getItemId(int position) {
			int boundedPosition = getPosition(position);
			return boundedPosition;
		}
		
		/**
		 * Every index lookup goes through here, and positions map one-to-one onto bookArray, so a
		 * position must be below bookArray.length.
		 */
		public int getPosition(int position) {
			return position;
		}
		
		/**
		 * Only an ImageView convertView is reused. A LinearLayout left over from the spinner
		 * branch is never recycled, and a fresh ImageView is built in its place.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {	
			ImageView imgView = null;
			View view = null;
			
			if(convertView != null && convertView instanceof ImageView) {
				imgView = (ImageView) convertView;				
				view = imgView;
			} else {
				imgView = new ImageView(this.context);

				view = imgView;
				imgView.setBackgroundColor(0x00000000);
			}
			
			int finalPosition = getPosition(position);
			Book2 book = bookArray[finalPosition];
			String imageUrl = book.thumbnailPath;
			
			// thumbnailPath must be non-null, because new File(null) throws NullPointerException.
			File bookFile = new File(imageUrl);
			if(bookFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(bookFile.getAbsolutePath());
				// If decoding fails, bitmap is null and both sizes are 0, so the next check falls
				// back to the full base box.
				int bitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
				int bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
				
				int width,height;
				width = image_width;
				height = image_height;
								
				if(bitmapHeight == 0 || height == 0) { // in case we cannot retrieve image
					width = image_width;
					height = image_height;
				}
				else if(bitmapHeight != 0 &&  
						bitmapWidth != 0) {
					// aspect ratios are compared by cross-multiplying
					if(bitmapWidth * height > width * bitmapHeight) {
						// With the 80x96 base, a 200x100 bitmap
						// gives 80x40, and a 100x200 bitmap fails the test and gives 48x96.
						height = (width * bitmapHeight / bitmapWidth);
					}
					else {
						// Equal aspect ratios also land here: a 160x192 bitmap gives 96 * 160 /
						// 192 = 80, which keeps the 80x96 box unchanged.
						width = (height * bitmapWidth / bitmapHeight);
					}
				}
				
				// Compound assignment converts the float product back to int and truncates it; at
				// 1.25 a 48x96 fit becomes 60x120.
				width *= sizeScaleFactor;
				height *= sizeScaleFactor;
				
				imgView.setLayoutParams(new Gallery.LayoutParams(width, height));
				
				// Both scaled sides must stay at least 1, because createBitmap rejects zero sizes.
				Bitmap newbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(newbitmap);
		        // With a null bitmap, the canvas stays fully transparent at the fitted size.
		        if(bitmap != null)
		        canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		        
		        if(book.updating) {
					Bitmap newBadgeBitmap = BitmapFactory.decodeResource(context.getResources(), 
			                R.drawable.new_badge1);
				    // Badge width is half the scaled base width, and its height keeps the badge's
				    // aspect ratio. At factor 1, a badge 60x30 pixels is drawn 40x20 in the rect
				    // (width - 40, 0, width, 20).
				    int newBadgeWidth = (int)(image_width * sizeScaleFactor / 2.0f);
				    int newBadgeHeight = newBadgeBitmap.getHeight() * newBadgeWidth / newBadgeBitmap.getWidth();
				    
				    canvas.drawBitmap(newBadgeBitmap, new Rect(0,0,newBadgeBitmap.getWidth(),newBadgeBitmap.getHeight()), new Rect(width - newBadgeWidth, 0, width, newBadgeHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
				}
		        
				imgView.setImageBitmap(newbitmap);
				// FIT_XY is safe here because the bitmap was built at exactly the layout size.
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else {
				ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
				LinearLayout linearLayout = new LinearLayout(context);
				view = linearLayout;
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
								
				linearLayout.addView(progressBar);
				
				// The spinner container gets the scaled base box, so placeholders line up with
				// real thumbnails.
				Gallery.LayoutParams mParam = new Gallery.LayoutParams((int) (image_width * sizeScaleFactor),(int) (image_height * sizeScaleFactor));
				linearLayout.setLayoutParams(mParam);
				
				// Spinner size is 4/10 of the base box under integer division (32 and 38), and its
				// left margin is 80 * 3 / 10 = 24. All three values pass through
				// GlobalVariables.dpToPx, while the bottom margin of 7 does not.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) GlobalVariables.dpToPx((image_width * 4) / 10, context),
						(int) GlobalVariables.dpToPx((image_height * 4) / 10, context));
				params.gravity = Gravity.CENTER;
				params.setMargins((int) (GlobalVariables.dpToPx(image_width * 3/10,context)), 0, 0, 7);
				
				progressBar.setLayoutParams(params);
			}
			
			return view;
		}
		
		public void setImage(ImageView view, Bitmap image, int width, int height) {
		}
	}
}
