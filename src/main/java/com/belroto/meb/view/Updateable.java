package com.belroto.meb.view;

/**
 * A page of the banner pager that can refresh what it shows.
 */
public interface Updateable {

	void update();
}
