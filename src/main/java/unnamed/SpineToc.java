/*
 * Reads an EPUB OPF package file into its spine reading order and its TOC entry. The path
 * constructor strips dc:description elements as plain text, runs the text through
 * ThaiHtmlFormatter, then pull-parses it. It collects manifest items by id, the spine's toc id and
 * the itemref ids in order, and resolves them against the manifest only after the whole document
 * is read. A non-.opf path, or a parse or read error, leaves spineItems empty and tocItem null.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * เก็บ Spine และ TOC
 */
public final class SpineToc {
    /**
     * รายการ Spine
     */
    public ArrayList<TocItem> spineItems = null;

    /**
     * รายการ TOC
     */
    public TocItem tocItem = null;

    /**
     * Leaves an empty spine list and a null TOC entry.
     */
    public SpineToc() {
        super();
        this.spineItems = new ArrayList<TocItem>();
    }

    public SpineToc(String filepath) {
        super();
        this.spineItems = new ArrayList<TocItem>();
        // Takes the last four characters in lower case, so ".OPF" matches too; a path shorter than
        // four characters throws StringIndexOutOfBoundsException.
        String ext = filepath.substring(filepath.length() - 4, filepath.length()).toLowerCase();
        String tocIdStr = null;
        if (".opf".equals(ext)) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName() returns names without their prefix, so "opf:item"
                // still compares as "item".
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();

                // remove dc:description tags
                StringBuilder str = GlobalVariables.readFileToString(filepath);
                String fileCnt = str.toString();
                // The descriptions are cut out as raw text before parsing, so their contents never
                // reach the parser.
                ArrayList<String> rt = ThaiHtmlFormatter.findTags("dc:description", str.toString(), true);
                if (!rt.isEmpty()) {
                    fileCnt = str.toString();
                    for (String dcDescription : rt) {
                        if (fileCnt.contains(dcDescription)) {
                            // replace removes every occurrence of that exact tag text, not just
                            // the first.
                            fileCnt = fileCnt.replace(dcDescription, "");
                        } else {
                            new StringBuilder("cannot remove tag ").append(dcDescription);
                            GlobalVariables.debugFB1();
                        }
                    }
                } else {
                    GlobalVariables.logDebug();
                }

                fileCnt = ThaiHtmlFormatter.convertHtmlSymbols(fileCnt);
                parser.setInput(new StringReader(fileCnt));
                int eventType = parser.getEventType();
                ArrayList<String> idRefs = new ArrayList<String>();
                // Keyed by item id: a duplicate id keeps the last item, and an item with no id is
                // stored under null.
                HashMap<String, TocItem> manifests = new HashMap<String, TocItem>();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    String tag = null;
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        GlobalVariables.debugFB();
                    } else if (eventType == XmlPullParser.START_TAG) {
                        // Lower-casing makes tag matching case-insensitive, e.g. "ItemRef" matches
                        // "itemref".
                        tag = parser.getName().toLowerCase();
                        new StringBuilder("Start tag ").append(tag);
                        GlobalVariables.debugFB();

                        if ("item".equals(tag)) {

                            // <item href="nav.xhtml" id="nav" media-type="application/xml+xhtml"/>
                            TocItem item = new TocItem();
                            // Attribute names are also compared case-insensitively, and only "%20"
                            // is decoded in href, e.g. "Chapter%201.xhtml" becomes "Chapter
                            // 1.xhtml".
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if ("id".equals(parser.getAttributeName(i).toLowerCase())) {
                                    item.itemId = ThaiHtmlFormatter.convertTokensToHtml(parser.getAttributeValue(i));
                                } else if ("href".equals(parser.getAttributeName(i).toLowerCase())) {
                                    item.itemRef = ThaiHtmlFormatter.convertTokensToHtml(parser.getAttributeValue(i)).replaceAll("%20", " ");
                                } else if ("media-type".equals(parser.getAttributeName(i).toLowerCase())) {
                                    item.mediaType = ThaiHtmlFormatter.convertTokensToHtml(parser.getAttributeValue(i));
                                }
                            }

                            manifests.put(item.itemId, item);
                        } else if ("spine".equals(tag)) {
                            // <spine toc="toc.ncx">
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if ("toc".equals(parser.getAttributeName(i).toLowerCase())) {
                                    tocIdStr = ThaiHtmlFormatter.convertTokensToHtml(parser.getAttributeValue(i));
                                    // Only the first toc attribute is used.
                                    break;
                                }
                            }
                        } else if ("itemref".equals(tag)) {
                            // <itemref idref="toc.ncx"/> ...

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if ("idref".equals(parser.getAttributeName(i).toLowerCase())) {
                                    // Ids are kept in document order, which becomes the spine
                                    // order.
                                    idRefs.add(ThaiHtmlFormatter.convertTokensToHtml(parser.getAttributeValue(i)));
                                    break;
                                }
                            }
                        }

                        GlobalVariables.debugFB();
                        new StringBuilder("<").append(parser.getName());
                        GlobalVariables.debugFB();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            new StringBuilder(" ").append(parser.getAttributeName(i)).append("=").append(parser.getAttributeValue(i));
                            GlobalVariables.debugFB();
                        }
                        GlobalVariables.debugFB();

                    } else if (eventType == XmlPullParser.TEXT) {
                        GlobalVariables.debugFB();
                        StringBuilder text = new StringBuilder(parser.getText());
                        new StringBuilder("Text ").append(text);
                        GlobalVariables.debugFB();
                    } else if (eventType == XmlPullParser.END_TAG) {
                        GlobalVariables.debugFB();
                        new StringBuilder("</").append(parser.getName()).append(">");
                        GlobalVariables.debugFB();
                    }
                    eventType = parser.next();
                }
                GlobalVariables.debugFB();

                // Stays null when the spine has no toc attribute or no manifest item has that id;
                // with no toc attribute, the lookup uses the null key and so may find an item that
                // had no id.
                this.tocItem = manifests.get(tocIdStr);
                for (String idref : idRefs) {
                    // An idref with no manifest entry adds null to the list, so the list keeps one
                    // slot per itemref.
                    this.spineItems.add(manifests.get(idref));
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists only the spine, each entry followed by ", ", e.g. one item gives "SpineTOC
     * [toc=TOCItem [...], ]"; tocItem is not included.
     */
    public String toString() {
        String spineTOC = new String();
        for (TocItem entry : this.spineItems) {
            spineTOC += entry + ", ";
        }
        return "SpineTOC [toc=" + spineTOC + "]";
    }
}
