package unnamed;

/**
 * Told when the user picked another bundle in the bundle dialog; implemented by the screen that
 * opened it.
 */
public interface OnBundleSelectedListener {

    void onBundleSelected();
}
