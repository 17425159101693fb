/*
 * Pulls footnotes out of an HTML chapter string: processHtml records the input, converts its
 * symbols with ThaiHtmlFormatter, cuts out footnote elements and turns each into a Footnote, then
 * converts the remaining text back into html. Footnote elements are either aside elements or, when
 * the text has none, elements whose class attribute holds the word footnote, which
 * findFootnoteTags finds. Each element string is read with an XmlPullParser for its id and trimmed
 * text, and getFootnoteDetail later looks the text up by id. processHtml has to run before html or
 * getFootnoteDetail give anything useful.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class FootnoteExtractor {

	private String rawHtml = null;			//Html ก่อนที่จะ Extract เชิงอรรถ
	public String html = null;				//Html ที่เชิงอรรถถูกดึงออกไปแล้ว โค้ดเตอร์หลังจาก Extract แล้วควรเรียกใช้เฉพาะ html เท่านั้น
	/**
	 * Grows with each processHtml call and is never cleared, so a second call adds its footnotes
	 * to those of the first.
	 */
	private ArrayList<Footnote> footnotes = null;
	
	public FootnoteExtractor() {
		this.rawHtml = null;
		this.html = null;
		this.footnotes = new ArrayList<Footnote>();
	}
	
	/**
	 * Scans for each case-insensitive "footnote" that is bounded by a space or quote, lies inside
	 * a quoted value within a tag, and is the value of a class attribute. For each match it takes
	 * the whole element, from its '<' through the '>' of the first closing tag of the same name
	 * after the word. Example: in <p class="footnote">Note</p> the word follows class=", the tag
	 * name is p, and the element string runs to the end of </p>. Elements are returned in text
	 * order.
	 */
	private static ArrayList<String> findFootnoteTags(String aHtml) {
		int countDebug = 0;
GlobalVariables.stubHookQ();
		ArrayList<String> footnoteTagList = new ArrayList<String>();
		int footnoteStringIndex = aHtml.substring(0).toLowerCase().indexOf("footnote");
		int curIndex = 0;
		// Every occurrence of "footnote" is examined.
		while (footnoteStringIndex >= 0) {
			countDebug ++;
			// footnoteStringIndex is relative to curIndex, so the sum is the word's position in
			// the whole text.
			int footnoteIndex = curIndex + footnoteStringIndex;
GlobalVariables.stubHookN();
			String check1 = aHtml.toLowerCase().charAt(footnoteIndex - 1) + "";
GlobalVariables.stubHookO();
			if (check1.equals(" ") || check1.equals("'") || check1.equals("\"")) {
				String check2 = aHtml.toLowerCase().charAt(footnoteIndex + "footnote".length()) + "";
GlobalVariables.stubHookO();
				if (check2.equals(" ") || check2.equals("'") || check2.equals("\"")) {
					// Takes the text from the last double quote before the word; with no bracket
					// in it, the word sits inside a quoted attribute value rather than in element
					// text.
					String tmpString = aHtml.substring(aHtml.substring(curIndex, footnoteIndex).lastIndexOf("\"") + curIndex, footnoteIndex).toLowerCase();
GlobalVariables.stubHookN();
					if (!tmpString.contains("<") && !tmpString.contains(">")) {
						// The nearest '<' before the word is taken as the start of the enclosing
						// tag.
						int tagStartIndex = aHtml.substring(curIndex, footnoteIndex).lastIndexOf('<') + curIndex;
						tmpString = aHtml.substring(tagStartIndex, footnoteIndex).toLowerCase();
GlobalVariables.stubHookN();
						if (tmpString.contains("class")) {
							if (tmpString.contains("=")) {
								// A space must precede class, so an attribute such as data-class
								// is not mistaken for it.
								if (tmpString.charAt(tmpString.lastIndexOf("class") - 1) == ' ') {
									if (tmpString.lastIndexOf("class") <= tmpString.lastIndexOf("=")) {
										// 5 is the length of "class"; only what lies between it
										// and the last "=" is kept.
										tmpString = tmpString.substring(tmpString.lastIndexOf("class") + 5, tmpString.lastIndexOf("=")).toLowerCase();
GlobalVariables.stubHookN();
										if (tmpString.replaceAll(" ", "").length() == 0) {			//only spaces between "class" and "=", so "footnote" is the class value
											tmpString = aHtml.substring(tagStartIndex, footnoteIndex).toLowerCase();
											// The tag name runs from after '<' to the first space,
											// e.g. div for a tag opening with <div and a space.
											String tag = tmpString.substring(1, tmpString.indexOf(" "));
GlobalVariables.stubHookO();
											int endTagIndex = footnoteIndex + aHtml.substring(footnoteIndex).toLowerCase().indexOf("</" + tag);
											// curIndex now points just past the '>' that ends the
											// closing tag, so the element string ends there.
											curIndex = endTagIndex + aHtml.substring(endTagIndex).toLowerCase().indexOf(">") + 1;
											// With no ">" left the scan cannot move on, so it stops.
											if (curIndex <= footnoteIndex) {
												break;
											}
											String tmpFootnoteTag = aHtml.substring(tagStartIndex, curIndex);		//เก็บ footnote tag ทั้งหมด
GlobalVariables.stubHookO();
											footnoteTagList.add(tmpFootnoteTag);
											// The next search starts after the element, so a
											// "footnote" inside it is not examined again.
											footnoteStringIndex = aHtml.substring(curIndex).toLowerCase().indexOf("footnote");
											continue;
										}
									}
								}
							}
						}
					}
				}
			}
GlobalVariables.stubHookO();
			// A rejected occurrence is skipped by moving past its eight characters.
			curIndex = footnoteIndex + "footnote".length();
			footnoteStringIndex = aHtml.substring(curIndex).toLowerCase().indexOf("footnote");
		}
GlobalVariables.stubHookQ();
		return footnoteTagList;
	}
	
	/**
	 * With null input nothing changes: html and footnotes keep what an earlier call left.
	 */
	public final void processHtml(String aHtml) {
		this.rawHtml = aHtml;
		
		if (this.rawHtml != null) {
			this.html = this.rawHtml;
			
			// Symbols are converted before any search, so both scans and the later tag removal
			// work on the converted text, which convertTokensToHtml turns back at the end.
			this.html = ThaiHtmlFormatter.convertHtmlSymbols(this.html);
GlobalVariables.stubHookN();
			ArrayList<String> asideTagList = new ArrayList<String>();			//เก็บ footnote tag ทั้งหมด
			int curIndex = 0;
			// This first search only decides whether the loop runs; the loop repeats it from
			// curIndex.
			int footnoteStringIndex = this.html.substring(0).toLowerCase().indexOf("<aside");						//รูปแบบที่ 1 ของเชิงอรรถ
			while (footnoteStringIndex >= 0) {
				footnoteStringIndex = this.html.substring(curIndex).toLowerCase().indexOf("<aside");
				// The element ends at the first </aside after curIndex; if either an opening or a
				// closing tag is missing, collection stops.
				int curEndTagIndex = this.html.substring(curIndex).toLowerCase().indexOf("</aside");
				
				if (footnoteStringIndex == -1 || curEndTagIndex == -1) {
					break;
				}
				
				int curStartTagIndex = curIndex + footnoteStringIndex;
				curEndTagIndex += curIndex;
GlobalVariables.stubHookN();
				
				// Moves past the closing tag's '>'. Example: for <aside id="fn1">Note</aside> at
				// position 0, </aside starts at 20 and its '>' is 7 further on, so curIndex is 28
				// and the tag string is the whole 28-character element.
				curIndex = curEndTagIndex + this.html.substring(curEndTagIndex).indexOf('>') + 1;
				
				String tmpFootnoteTag = this.html.substring(curStartTagIndex, curIndex);
GlobalVariables.stubHookN();
				asideTagList.add(tmpFootnoteTag);
			}
GlobalVariables.stubHookQ();
			// aside elements take precedence: the class-based scan runs only when none were found.
			if (asideTagList.size() > 0) {
				for (String tag : asideTagList) {
					Footnote footnote = new Footnote();
					// id
					try {
						XmlPullParserFactory factory;
						factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();
						// Dropping the epub: prefix leaves plain names such as type, since the
						// lone tag string does not declare that prefix and a namespace-aware
						// parser would reject it.
						xpp.setInput(new StringReader(tag.replace("epub:", "")));
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:
									// Only the aside's own first id attribute is used; ids of
									// nested elements are ignored.
									if ("aside".equals(xpp.getName().toLowerCase())) {
										for (int i = 0; i < xpp.getAttributeCount(); i ++) {
											if ("id".equals(xpp.getAttributeName(i).toLowerCase())) {
												footnote.id = xpp.getAttributeValue(i).trim();
												break;
											}
										}
									}
									break;
								case XmlPullParser.TEXT:
									// Every text node inside is trimmed, and the non-empty ones are
									// joined by Footnote.appendDetail.
									if (xpp.getText().trim().length() > 0) {
										footnote.appendDetail(xpp.getText().trim());
									}
									break;
								case XmlPullParser.END_TAG:
									break;
							}
							eventType = xpp.next();
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
GlobalVariables.stubHookO();
					footnotes.add(footnote);
					
					// replace removes every identical copy of the element text, not only this one.
					html = html.replace(tag, "");
				}
			} else {
				ArrayList<String> footnoteTags = findFootnoteTags(html);
				if (footnoteTags.size() > 0) {
					for (String tag : footnoteTags) {
GlobalVariables.stubHookO();
						Footnote footnote = new Footnote();
						// Set when the class attribute lists several names and none is footnote;
						// such an element is neither stored nor removed from html.
						boolean isNotFound = false;
						try {
							XmlPullParserFactory factory;
							factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(true);
							XmlPullParser xpp = factory.newPullParser();
							xpp.setInput(new StringReader(tag));
							int eventType = xpp.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
									case XmlPullParser.START_DOCUMENT:
										break;
									case XmlPullParser.START_TAG:
										// Attributes of every start tag are read, nested ones
										// included, so the last id found in the element becomes
										// the footnote's id.
										for (int i = 0; i < xpp.getAttributeCount(); i ++) {
											if ("id".equals(xpp.getAttributeName(i).toLowerCase())) {
												footnote.id = xpp.getAttributeValue(i).trim();
												continue;
											} else if ("class".equals(xpp.getAttributeName(i).toLowerCase())) {
												// Example: class="note footnote" splits into note
												// and footnote and is accepted, while class="note
												// aside" sets isNotFound and parsing stops.
												if (xpp.getAttributeValue(i).trim().contains(" ")) {
GlobalVariables.stubHookO();
													// several classes: the tag only counts if one of them is "footnote"
													String[] classNames = xpp.getAttributeValue(i).trim().split(" ");
													isNotFound = true;
													for (String className : classNames) {
														if ("footnote".equalsIgnoreCase(className)) {
GlobalVariables.stubHookO();
															isNotFound = false;
															break;
														}
													}
													if (isNotFound) {
														break;
													}
												} else {
													if (!xpp.getAttributeValue(i).trim().equalsIgnoreCase("footnote")) {
GlobalVariables.stubHookO();
													}
												}
											}
										}
										break;
									case XmlPullParser.TEXT:
										// Here text is appended even when it trims to empty, so
										// such nodes add blank-line separators to the detail.
										footnote.appendDetail(xpp.getText().trim());
										break;
									case XmlPullParser.END_TAG:
										break;
								}
								// The break inside the switch only leaves the switch, so this
								// check is what ends parsing.
								if (isNotFound) {
									break;
								}
								eventType = xpp.next();
							}
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (isNotFound) {
GlobalVariables.stubHookQ();
							continue;
						}
GlobalVariables.stubHookO();
						footnotes.add(footnote);
GlobalVariables.stubHookO();
						html = html.replace(tag, "");
					}
				}
GlobalVariables.stubHookP();
			}
			// Runs once on the whole remaining text after every footnote element has been cut out.
			this.html = ThaiHtmlFormatter.convertTokensToHtml(this.html);
		} else {
GlobalVariables.stubHookQ();
		}
	}
	
	/**
	 * Every stored footnote is checked and the last one whose id matches case-insensitively wins.
	 * With a null argument or no match the result is "", and a match whose detail was never set
	 * gives null.
	 */
	public final String getFootnoteDetail(String footnoteIdRef) {
		String detail = "";
		if (footnoteIdRef != null) {
			for (Footnote tmpFootnote : this.footnotes) {
				detail = footnoteIdRef.equalsIgnoreCase(tmpFootnote.id) ? tmpFootnote.detail : detail;
				
			}
		}
GlobalVariables.stubHookQ();
		return detail;
	}
}
