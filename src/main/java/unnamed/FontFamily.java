package unnamed;

/**
 * Represents a font family, including its name and included files
 */
public final class FontFamily {
    // The collection of all font families
    private static final FontFamily[] families = new FontFamily[]{
            new FontFamily("Angsana", new FontFiles("AngsaUPC.ttf", "AngsabUPC.ttf", "AngsaiUPC.ttf", "AngsabiUPC.ttf")),
            new FontFamily("Cordia", new FontFiles("CordiaUPC.ttf", "CordiabUPC.ttf", "CordiaiUPC.ttf", "CordiabiUPC.ttf")),
            new FontFamily("Freesia", new FontFiles("FreesiaUPC.ttf", "FreesiabUPC.ttf", "FreesiaiUPC.ttf", "FreesiabiUPC.ttf")),
            new FontFamily("Iris", new FontFiles("IrisUPC.ttf", "IrisbUPC.ttf", "IrisiUPC.ttf", "IrisbiUPC.ttf")),
            new FontFamily("Jindara", new FontFiles("Jindara.ttf", "Jindarab.ttf", "Jindarai.ttf", "Jindarabi.ttf")),
            new FontFamily("Garuda", new FontFiles("Garuda.ttf", "Garuda-Bold.ttf", "Garuda-Oblique.ttf", "Garuda-BoldOblique.ttf"), 0.7, 14)
    };

    // The name of this font family (e.g. "Garuda")
    public final String name;
    // The files associated with this font family
    private final FontFiles files;
    // The scale for this font family
    public final double scale;
    // The line size for this font family
    public final int lineSize;

    /**
     * Creates a new font family definition
     * @param name The name of this font family
     * @param files The files associated with this family
     * @param scale The custom scale modifier for fonts in this family
     * @param lineSize The custom line size modifier for this family
     */
    private FontFamily(String name, FontFiles files, double scale, int lineSize) {
        this.name = name;
        this.files = files;
        this.scale = scale;
        this.lineSize = lineSize;
    }

    /**
     * Creates a new font family definition
     * @param name The name of the font family
     * @param files The {@link FontFiles} for this font family
     */
    private FontFamily(String name, FontFiles files) {
        this.name = name;
        this.files = files;
        // Families built without explicit settings get scale 1 and lineSize -1. Only Garuda sets
        // its own values, 0.7 and 14.
        this.scale = 1;
        this.lineSize = -1;
    }

    /**
     * Returns the array of all font families
     * @return An array of font families
     */
    public static FontFamily[] getFamilies() {
        // Returns the shared static array itself, so a caller writing into it changes the list for
        // everyone.
        return families;
    }

    /**
     * Returns the name of the regular file
     * @return The name of the regular file
     */
    public final String getRegularFile() {
        // Returns the bare file name, e.g. "Garuda.ttf", with no folder prefix.
        return files.regular;
    }

    @Override
    public final String toString() {
        // Returns the bare name, so any list that renders items through toString shows e.g.
        // "Garuda".
        return name;
    }
}
