/*
 * Builds a tree of table-of-contents entries from an NCX file in two passes. parseNcx walks the
 * XML with a pull parser and writes a flat string of level-numbered markers. parseNavPoints then
 * cuts that string apart, level by level and recursively, into NavPoint objects whose parent,
 * level and children link them into a tree. flatten and findByContentSrc walk a built tree
 * depth-first.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class NavPoint {
	
	/**
	 * Children of this entry; parseNavPoints replaces it with the list parsed for the next level.
	 */
	private ArrayList<NavPoint> subNavPoints = null;
	
	public String navLabel = null;
	public String contentSrc = null;
	/**
	 * Set for child entries only; entries in the list parseNcx returns keep null.
	 */
	public NavPoint parent = null;
	public int level = 0;
	
	public NavPoint() {
		this.subNavPoints = new ArrayList<NavPoint>();
	}
	
	/**
	 * Returns null unless the name ends in .ncx (any case), on a parse or read failure, or when
	 * the levels do not balance at the navMap end; events after navMap closes are not read.
	 */
	public static ArrayList<NavPoint> parseNcx(String ncxFilename) {
		String ncxExtension = ncxFilename.substring(ncxFilename.length() - 4, ncxFilename.length()).toLowerCase();
		if (!".ncx".equals(ncxExtension)) {
			return null;
		}
				
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// Symbols are converted before parsing and turned back by convertTokensToHtml just
			// before the marker string is split.
			String ncxString = ThaiHtmlFormatter.convertHtmlSymbols(GlobalVariables.readFileToString(ncxFilename).toString());
			xpp.setInput(new StringReader(ncxString));
			int eventType = xpp.getEventType();
			StringBuilder navPointBuilder = null;
			String navTagName = null;
			// Holds the event type and name of the last navPoint event, such as "2navpoint" for a
			// start tag (START_TAG is 2) and "3navpoint" for an end tag (END_TAG is 3).
			String lastEventType = null;
			int level = -1;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break ;
					case XmlPullParser.START_TAG:
						navTagName = xpp.getName().toLowerCase();
						if (navTagName.equals("navmap")) {
							navPointBuilder = new StringBuilder();
							navPointBuilder.append("::navLevel::" + 0);
							level = 0;
						}
						else if (navTagName.equals("navpoint")) {
							// A navPoint starting right after another navPoint start is its child,
							// so a deeper level block opens. Example: navMap > A > B writes
							// ::navLevel::0<navPoint>0 for A, then ::navLevel::1<navPoint>1 for B.
							if ("2navpoint".equals(lastEventType)) {
								level++;
								navPointBuilder.append("::navLevel::" + level);
							}
							navPointBuilder.append("<navPoint>" + level);
							if (navTagName != null && !"null".equals(navTagName)) {
								lastEventType = eventType + navTagName;
							}
						} else if (navTagName.equals("navlabel")) {
							navPointBuilder.append("<navLabel>");
							// Skips forward to the text element inside navLabel; the next event is
							// then its text, which becomes the label.
							while (true) {
								xpp.next();
								String tmpName = xpp.getName();
								if (tmpName != null && "text".equals(tmpName.toLowerCase())) {
									break;
								}
							}
							xpp.next();
							navPointBuilder.append(xpp.getText());
						} else if (navTagName.equals("content")) {
							int i;
							for (i = 0; i < xpp.getAttributeCount(); i ++) {
								if ("src".equals(xpp.getAttributeName(i).toLowerCase())) {
									break;
								}
							}
							navPointBuilder.append("<contentSrc>" + xpp.getAttributeValue(i));
						}
						break ;
					case XmlPullParser.TEXT:
						break ;
					case XmlPullParser.END_TAG:
						navTagName = xpp.getName().toLowerCase();
						if (navTagName.equals("navmap")) {
							navPointBuilder.append("::/navLevel::0");
							return level == 0 ? NavPoint.parseNavPoints(ThaiHtmlFormatter.convertTokensToHtml(navPointBuilder.toString()), 0) : null;
						} else if (navTagName.equals("navpoint")) {
							// A navPoint ending right after another navPoint ended is a parent
							// closing after its last child, so the child level block closes.
							// Continuing the example, B ends with </navPoint>1, then A writes
							// ::/navLevel::1 and </navPoint>0, back at level 0.
							if ("3navpoint".equals(lastEventType)) {
								navPointBuilder.append("::/navLevel::" + level);
								level --;
							}
							navPointBuilder.append("</navPoint>" + level);
							if (navTagName != null && !"null".equals(navTagName)) {
								lastEventType = eventType + navTagName;
							}
						} else if (navTagName.equals("navlabel")) {
							navPointBuilder.append("</navLabel>");
						} else if (navTagName.equals("content")) {
							navPointBuilder.append("</contentSrc>");
						}
						break ;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each pass takes the first <navPoint>level through the first </navPoint>level and reads the
	 * first label and contentSrc in it, which are the entry's own because they come before any
	 * child block. It parses the ::navLevel:: block of level+1 recursively, then removes the
	 * consumed text and repeats until no opening marker of this level remains.
	 */
	private static ArrayList<NavPoint> parseNavPoints(String rawNavString, int level) {
		String tmpNavString = rawNavString;
		ArrayList<NavPoint> subNavPointList = new ArrayList<NavPoint>();
		if (tmpNavString != null) {
			while (true) {
				if (!tmpNavString.contains("<navPoint>" + level)) {
					break;
				}
				NavPoint navPoint = new NavPoint();
				int curLevel = level + 1;
				String deepNavString = "";
				String propertyNavString = "";
				deepNavString = tmpNavString.substring(tmpNavString.indexOf("<navPoint>" + level), tmpNavString.indexOf("</navPoint>" + level)) + "</navPoint>" + level;
				// The child block runs from the first opening level marker of curLevel to the
				// first closing one.
				if (deepNavString.contains("::navLevel::" + curLevel)) {
					propertyNavString = deepNavString.substring(deepNavString.indexOf("::navLevel::" + curLevel), deepNavString.indexOf("::/navLevel::" + curLevel)) + "::/navLevel::" + curLevel;
				}
				if (!"".equals(propertyNavString)) {
					deepNavString.replace(propertyNavString, "");
				}
GlobalVariables.stubHookP();
				navPoint.navLabel = deepNavString.substring(deepNavString.indexOf("<navLabel>") + "<navLabel>".length(), deepNavString.indexOf("</navLabel>"));
				navPoint.contentSrc = deepNavString.substring(deepNavString.indexOf("<contentSrc>") + "<contentSrc>".length(), deepNavString.indexOf("</contentSrc>"));
				if (!"".equals(propertyNavString)) {
					navPoint.subNavPoints = parseNavPoints(propertyNavString, level + 1);
					for (NavPoint tmp : navPoint.subNavPoints) {
						tmp.parent = navPoint;
						// Children get their parent and level here; the recursive call has already
						// given them the same level.
						tmp.level = level + 1;
					}
				}
				navPoint.level = level;
				subNavPointList.add(navPoint);
				// Removing the consumed entry makes the next pass find the following sibling.
				tmpNavString = tmpNavString.replace(deepNavString, "");
			}
		}
		return subNavPointList;
	}
	
	/**
	 * Convert the tree structure below this NavPoint to a flat collection.
	 * This is implemented as a depth-first, pre-order traversal.
	 * @return A flattened collection of NavPoints.
	 */
	public final ArrayList<NavPoint> flatten() {
		if (this.subNavPoints == null) {
			return null;
		}
		
		ArrayList<NavPoint> flatNavCollection = new ArrayList<NavPoint>();
		for (NavPoint navPoint : this.subNavPoints) {
			// Each child comes before its own descendants: with children A and C, where A has
			// child B, the result is A, B, C; this entry itself is not included.
			flatNavCollection.add(navPoint);
			ArrayList<NavPoint> subFlatNavCollection = navPoint.flatten();
			if (subFlatNavCollection != null) {
				flatNavCollection.addAll(subFlatNavCollection);
			}
		}
		
		return flatNavCollection;
	}
	
	/**
	 * Searches this NavPoint and its sub-NavPoints, depth-first, for the given contentSrc.
	 * @param contentSrc The contentSrc associated with a NavPoint.
	 * @return The first matching NavPoint, or null if there is none.
	 */
	public final NavPoint findByContentSrc(String contentSrc) {
		NavPoint result = null;
		if (contentSrc != null) {
			// The comparison is exact and case-sensitive; a null argument returns null without
			// searching.
			if(contentSrc.equals(this.contentSrc))
			{
				result = this;
			} else if (this.subNavPoints != null) {
				for (NavPoint navPoint : this.subNavPoints) {
					result = navPoint.findByContentSrc(contentSrc);
					if (result != null) {
						break;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public final String toString() {
		// Children are printed recursively, each followed by a comma and a space.
		Iterator<NavPoint> subNavPointListIt = this.subNavPoints.iterator();
		String result = "NavPoint [subNavPointList={";
		while (subNavPointListIt.hasNext()) {
			result += subNavPointListIt.next().toString() + ", ";
		}
		result += "}, navLabel=" + navLabel + ", contentSrc=" + contentSrc + ", subNavPointString=]";
		return result;
	}
}
