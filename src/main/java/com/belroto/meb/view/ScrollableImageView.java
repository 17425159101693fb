package com.belroto.meb.view;

/**
 * A view that shows one large image in scrollable blocks (struct pages of a book).
 */
public interface ScrollableImageView {

	void createImage(String filepath, int width, int height);

	boolean isCreated();

	void refresh();
}
