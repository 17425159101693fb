package com.belroto.meb.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;

/**
 * Gallery of book thumbnails (local files) that wraps around: its adapter repeats the items,
 * so position p shows item p % count.
 */
public class CircularGallery extends Gallery {

	/** Width of one cell and the spacing, in dp. */
	private static final int CELL_DP = 70;
	private static final int SPACING_DP = 25;
	private CircularAdapter adapter;

	public CircularGallery(Context context) {
		super(context);
	}

	public CircularGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Same as the two-argument form; the flag marks a "customers also bought" strip and changes nothing here. */
	public void initiateAdapter(Context context, String[] thumbnailPaths, boolean customerAlsoBought) {
		initiateAdapter(context, thumbnailPaths);
	}

	/** The thumbnail paths the gallery shows, one per item. */
	public String[] getRes() {
		return adapter == null ? new String[0] : adapter.paths;
	}

	public void initiateAdapter(Context context, String[] thumbnailPaths) {
		adapter = new CircularAdapter(context, thumbnailPaths);
		setAdapter(adapter);
		if (thumbnailPaths.length > 0) {
			// Starts in the middle of the repeated run, on the first item.
			int middle = Integer.MAX_VALUE / 2;
			setSelection(middle - middle % thumbnailPaths.length);
		}
	}

	/** The width in dp the gallery needs to show all its items once, for a parent of the given pixel width. */
	public int getGalleyWidth(int parentWidthPx) {
		int count = adapter == null ? 0 : adapter.paths.length;
		int dp = count * (CELL_DP + SPACING_DP);
		float density = getResources().getDisplayMetrics().density;
		int parentDp = (int) (parentWidthPx / density);
		return Math.min(dp, parentDp);
	}

	public void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private static final class CircularAdapter extends BaseAdapter {
		private final Context context;
		private final String[] paths;

		CircularAdapter(Context context, String[] paths) {
			this.context = context;
			this.paths = paths;
		}

		@Override
		public int getCount() {
			return paths.length == 0 ? 0 : Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			return paths[position % paths.length];
		}

		@Override
		public long getItemId(int position) {
			return position % paths.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
			float density = context.getResources().getDisplayMetrics().density;
			view.setLayoutParams(new Gallery.LayoutParams((int) (CELL_DP * density), ViewGroup.LayoutParams.MATCH_PARENT));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String path = paths[position % paths.length];
			if (path != null && new File(path).exists()) {
				view.setImageBitmap(BitmapFactory.decodeFile(path));
			} else {
				view.setImageDrawable(null);
			}
			return view;
		}
	}
}
