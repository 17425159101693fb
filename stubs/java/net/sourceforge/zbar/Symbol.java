// Stand-in for ZBar's Java binding net.sourceforge.zbar.Symbol (native libzbarjni can't be had here):
// one decoded barcode.
package net.sourceforge.zbar;

public class Symbol {
    private final String data;
    private final String type;

    Symbol(String data, String type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    /** The symbology's name, e.g. EAN_13 (ZBar answers an int code; kept as a name here). */
    public String getTypeName() {
        return type;
    }
}
