/*
 * Holds one manifest entry of an OPF file, with its id, file path and media type, filled in by
 * SpineToc's parser and printable for logging.
 */
package unnamed;

import java.io.Serializable;

/**
 * บรรทัดแต่ละบรรทัดใน Toc
 */
public final class TocItem implements Serializable {

    /**
     * ID ของรายการ
     */
    String itemId = null;

    /**
     * ชื่อไฟล์
     */
    public String itemRef = null;

    /**
     * media-type ของไฟล์
     */
    String mediaType = null;

    public String toString() {
        return "TOCItem [itemId=" + itemId + ", itemRef=" + itemRef + ", mediaType=" + mediaType + "]";
    }

}
