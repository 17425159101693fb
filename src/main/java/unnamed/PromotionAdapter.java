/*
 * Shows each book of the given list as a promotion tile with its title and a small cached
 * thumbnail. The constructor loads a bold typeface and works out two scales: scale comes from
 * dpToPx for 1.0, and itemScale multiplies it by a width scale and by 0.8 on tablets. getView
 * sizes every tile from itemScale and fits the thumbnail inside a 105 by 115 box while keeping its
 * aspect ratio. A spinner is shown instead while the thumbnail file is absent.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.File;
import java.util.List;

public final class PromotionAdapter extends BaseAdapter {
	
	public PromotionAdapter(Context context, List<Book2> books) {
		this.scale = 1.0F;
		this.itemScale = 1.0F;
		this.books = books;
		inflater = LayoutInflater.from(context);
		Activity act = (Activity) context;
		typeface = Typeface.createFromAsset(context.getAssets(), FontUtil.boldFontPath);
		float tabletScale = 1.0F;
		if (GlobalVariables.isTablet(act))
			tabletScale = 0.8F;
		scale = GlobalVariables.dpToPx(1.0F, act);
		// Example: if scale is 2, the width scale is 1 and the device is a tablet, itemScale is 2
		// × 1 × 0.8 = 1.6, so a tile is 168 by 184 pixels.
		itemScale = scale * FontUtil.getWidthScale(1.0F, act) * tabletScale;
		FontUtil.getSmallDensityScale(1, act);
		FontUtil.getDensityScale(1, act);
	}

	public final int getCount() {
		return books.size();
	}

	public final Object getItem(int position) {
		return books.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not reused, so every item gets its
		// own views.
		convertView = inflater.inflate(R.layout.storebookdetail_promotion_item,
				null);
		RelativeLayout bookContainer = (RelativeLayout) convertView.findViewById(R.id.storeBookDetail_Promotionitem_bookContainer);
		float bookDimension = itemScale;

		int bookWidth = (int) (105 * bookDimension);
		int bookHeight = (int) (115 * bookDimension);
		bookContainer.getLayoutParams().width = bookWidth;
		bookContainer.getLayoutParams().height = bookHeight;
		ImageView bookThumbnail = (ImageView) convertView
				.findViewById(R.id.storeBookDetail_Promotionitem_booktogetFree_icon);
		ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.storeBookDetail_Promotionitem_spinner);
		TextView textBookName = (TextView) convertView
				.findViewById(R.id.storeBookDetail_Promotionitem_bookName);
		textBookName.getLayoutParams().width = (int) (120 * bookDimension);
		// Dividing by scale leaves 13 times the width and tablet factors, so the font follows
		// those factors but not the density; a tablet with width scale 1 gets 10.4.
		textBookName.setTextSize(13 * bookDimension / scale);

		textBookName.setTypeface(typeface);

		textBookName.setText(books.get(position).getTitle());
		String url = AppConfig.storeThumbnailDir + "small/"
				+ books.get(position).getFileName();
		// Whether the small thumbnail file exists decides between showing the image and showing
		// the spinner.
		File f = new File(url);
        if (f.exists()) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			bookThumbnail.setVisibility(View.VISIBLE);
			Bitmap original = BitmapFactory
					.decodeFile(f.getAbsolutePath());
			bookThumbnail.setImageBitmap(original);
			
			int origHeightPx = bookThumbnail.getDrawable().getIntrinsicHeight();
			int origWidthPx = bookThumbnail.getDrawable().getIntrinsicWidth();
			int maxWidthPx = (int) (105 * itemScale);
			int maxHeightPx = (int) (115 * itemScale);

			// Set Target size
			int widthDp;
			int heightDp;

			// A zero size would break the integer divisions below, so a fixed 50 by 60 size is
			// used instead.
			if ((origHeightPx == 0) || (maxHeightPx == 0)
					|| (origWidthPx == 0)) {

				heightDp = 60;
				widthDp = 50;
			} else {

				float widthHeightRatio = (float)origWidthPx / (float)origHeightPx;
				float maxWidthHeightRatio = (float)maxWidthPx / (float)maxHeightPx;
				// With itemScale 1 the box is 105 by 115, a ratio of about 0.913. A 200 by 100
				// image has ratio 2, so width is 105 and height is 105×100/200 = 52. A 100 by 300
				// image has ratio 0.33, so height is 115 and width is 115×100/300 = 38.
				if (widthHeightRatio > maxWidthHeightRatio) {
					// fix maxWidthDp

					widthDp = maxWidthPx;
					heightDp = (maxWidthPx * origHeightPx) / origWidthPx;

				} else {
					// fix maxHeightDp
					heightDp = maxHeightPx;
					widthDp = (maxHeightPx * origWidthPx) / origHeightPx;

				}
			}

			
			// Both values are in pixels because they derive from maxWidthPx and maxHeightPx.
			bookThumbnail.getLayoutParams().height = heightDp;
			bookThumbnail.getLayoutParams().width = widthDp;
		} else {
			bookThumbnail.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
		return convertView;
	}

	private LayoutInflater inflater;
    private Typeface typeface;
	/**
	 * scale is the dpToPx result for 1.0; itemScale adds the width and tablet factors and drives
	 * every tile dimension.
	 */
	private float scale;
	private float itemScale;
	private List<Book2> books;
}
