package unnamed;

/**
 * One asset of a shelf theme: an image (url = its address, path = where it is kept) or a
 * colour (color = its value); modable and edition as the server sent them. path is the local path
 * for images and the colour value for colours (as Theme keeps it in its paths list).
 */
public final class ThemeAsset {
	public final String url;
	public final String color;
	public final boolean modable;
	public final int edition;
	public final String path;

	public ThemeAsset(String url, String color, boolean modable, int edition, String path) {
		this.url = url;
		this.color = color;
		this.modable = modable;
		this.edition = edition;
		this.path = path;
	}
}
