// Stand-in for ZBar's Java binding net.sourceforge.zbar.ImageScanner (native libzbarjni can't be had here).
// It hands the frame's grey bytes on to ZXing (com.google.zxing:core), which really decodes the barcodes
// (EAN-13/ISBN, UPC, Code 128, QR ...), trying the frame as given and turned a quarter.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
    private final Map<Integer, Integer> config = new java.util.HashMap<Integer, Integer>();
    private List<Symbol> results = new ArrayList<Symbol>();

    public ImageScanner() {
    }

    /** Kept for its caller (densities etc.); ZXing picks its own sampling. */
    public void setConfig(int symbology, int config, int value) {
        this.config.put(config, value);
    }

    /** Scans the image; answers how many symbols were found (0 when none). */
    public int scanImage(Image image) {
        results = new ArrayList<Symbol>();
        byte[] data = image.getData();
        int w = image.getWidth();
        int h = image.getHeight();
        if (data == null || w <= 0 || h <= 0 || data.length < w * h) {
            return 0;
        }
        Result r = decode(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false));
        if (r == null) {
            r = decode(new PlanarYUVLuminanceSource(rotate(data, w, h), h, w, 0, 0, h, w, false));
        }
        if (r != null) {
            results.add(new Symbol(r.getText(), r.getBarcodeFormat().name()));
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }

    private static Result decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            reader.reset();
        }
        try {
            return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    private static byte[] rotate(byte[] data, int w, int h) {
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[x * h + (h - 1 - y)] = data[y * w + x];
            }
        }
        return out;
    }
}
