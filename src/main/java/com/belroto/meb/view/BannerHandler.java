/*
 * Moves an EndlessViewPager forward one page every INTERVAL_MS by posting a self-reposting
 * Runnable to a main-looper Handler. start and stop set the running flag and add or remove the
 * posted callback. onPageSelected restarts the countdown, so a hand-turned page gets a full
 * interval only once this object is set as the pager's page change listener.
 */
package com.belroto.meb.view;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

/**
 * Turns the banner pager to its next page every few seconds while started; a page the user
 * turns by hand starts the wait again.
 */
public class BannerHandler implements ViewPager.OnPageChangeListener {

	public static final long INTERVAL_MS = 5000L;
	private final EndlessViewPager pager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			if (pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BannerHandler(EndlessViewPager pager) {
		this.pager = pager;
	}

	public void start() {
		// Removing any queued callback first keeps repeated start calls from running two timers at
		// once.
		handler.removeCallbacks(next);
		running = true;
		handler.postDelayed(next, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(next);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (running) {
			handler.removeCallbacks(next);
			handler.postDelayed(next, INTERVAL_MS);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
