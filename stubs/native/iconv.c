/* Stand-in for the libiconv.so that the ZBar Java binding loads (CameraTestActivity's static
 * initializer calls System.loadLibrary("iconv")). The ZBar stand-in (stubs/java/net/sourceforge/zbar)
 * decodes in Java through ZXing, so this library only has to exist; it exports nothing the app calls. */
int meb_iconv_stub_present(void) { return 1; }
