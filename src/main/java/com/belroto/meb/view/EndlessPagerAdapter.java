/*
 * Presents the wrapped adapter's pages many times over: getCount reports count × LOOPS, and each
 * position-based call maps the position back with real() before delegating. Calls that take only
 * the page object or saved state pass through unchanged.
 */
package com.belroto.meb.view;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a pager adapter so the pager can be swiped on without end: it reports a very large
 * count and hands position % real count to the wrapped adapter.
 */
public class EndlessPagerAdapter extends PagerAdapter {

	private static final int LOOPS = 1000;
	private final PagerAdapter adapter;

	public EndlessPagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	public PagerAdapter getPagerAdapter() {
		return adapter;
	}

	private int real(int position) {
		int count = adapter.getCount();
		// With 3 real pages, pager position 7 maps to page 1; an empty wrapped adapter maps every
		// position to 0.
		return count == 0 ? 0 : position % count;
	}

	@Override
	public int getCount() {
		int count = adapter.getCount();
		// Zero or one page is not repeated, so a single page cannot be swiped in circles; 3 pages
		// become 3000 positions.
		return count <= 1 ? count : count * LOOPS;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return adapter.instantiateItem(container, real(position));
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		adapter.destroyItem(container, real(position), object);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		adapter.finishUpdate(container);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		adapter.setPrimaryItem(container, real(position), object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public int getItemPosition(Object object) {
		return adapter.getItemPosition(object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return adapter.getPageTitle(real(position));
	}

	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		adapter.restoreState(state, loader);
	}

	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
		// The wrapped adapter is notified first and then this one, so the pager rereads the new
		// multiplied count.
		super.notifyDataSetChanged();
	}
}
