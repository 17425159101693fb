package unnamed;

/**
 * Includes the files used for regular, bold, italic, and bold italic font types
 */
public final class FontFiles {
    // The regular font file
    final String regular;

    /**
     * Creates a new font file collection
     * @param regularFile The regular font file (*.ttf)
     * @param boldFile The bold font file (*.ttf)
     * @param italicFile The italic/oblique font file (*.ttf)
     * @param boldItalicFile The bold italic file (*.ttf)
     */
    public FontFiles(String regularFile, String boldFile, String italicFile, String boldItalicFile) {
        // regular is package-private; from outside the package it is reached only through
        // FontFamily.getRegularFile.
        this.regular = regularFile;
    }
}
