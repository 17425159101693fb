package unnamed;

/**
 * Told when a page view has been given its page (DoublePageView listens to its two halves).
 */
public interface PageSetListener {
	void onPageSet(int pageIndex);
}
