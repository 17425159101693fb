package unnamed;

import com.belroto.meb.GlobalVariables;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an EPUB's META-INF/container.xml: rootFilePath is the full-path of the first rootfile (the
 * OPF package, relative to the book's folder); found tells whether one was there.
 */
public final class ContainerParser {
	public boolean found = false;
	public String rootFilePath = null;

	public ContainerParser(String containerPath) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(GlobalVariables.readFileToString(containerPath).toString()));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !found; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "rootfile".equalsIgnoreCase(parser.getName())) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("full-path".equalsIgnoreCase(parser.getAttributeName(i))) {
							rootFilePath = parser.getAttributeValue(i);
							found = rootFilePath != null && rootFilePath.length() > 0;
						}
					}
				}
			}
		} catch (Exception e) {
			found = false;
		}
	}
}
