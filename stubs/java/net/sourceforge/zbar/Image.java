// Stand-in for ZBar's Java binding net.sourceforge.zbar.Image (native libzbarjni can't be had here):
// a grey (Y800 / GREY) frame, or the Y plane of an NV21 camera frame, width x height bytes.
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }
}
