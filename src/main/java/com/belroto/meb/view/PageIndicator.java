/*
 * Contract for a view that follows a ViewPager's page changes: bind it with setViewPager,
 * optionally at a start position, and tell it when the page set changes.
 */
package com.belroto.meb.view;

import android.support.v4.view.ViewPager;

public abstract interface PageIndicator
  extends ViewPager.OnPageChangeListener
{
  public abstract void notifyDataSetChanged();
  
  public abstract void setCurrentItem(int item);
  
  public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
  
  public abstract void setViewPager(ViewPager viewPager);
  
  public abstract void setViewPager(ViewPager viewPager, int initialPosition);
}
