/*
 * Prepares chapter HTML for display in a WebKit view of Thai e-book text. prefixAnchorLinks and
 * addEpubNamespace edit the markup as plain text, while scaleImages parses a tokenized copy with
 * an XML pull parser, measures each image file and writes a percent height into its img tag.
 * convertHtmlSymbols must run before that parse and convertTokensToHtml after it, and scaleImages
 * calls both itself. mapThaiGlyphs and shapeThai are two separate passes that move Thai marks to
 * shifted code points in the 0xF700 range, sharing the small class tests and the toPuaGlyph and
 * toAltPuaGlyph tables. buildColumnHtml and buildScrollHtml assemble the style and script header,
 * picking fonts from parallel arrays that share one family index.
 */
package unnamed;

import android.graphics.BitmapFactory;

import com.belroto.meb.GlobalVariables;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static methods, constant tables and the nested options class; no method writes to the
 * tables, so nothing carries over between calls.
 */
public final class ThaiHtmlFormatter
{
	/**
	 * Walks each <a>…</a> span found in the content, takes its first href value and, when it
	 * starts with '#', rewrites that href text across the whole content so it points at
	 * sufChapterNumber plus the fragment. Hrefs to other files are left alone. The result is built
	 * by successive replaces, so each rewrite is seen by later iterations.
	 */
	public static String prefixAnchorLinks(String htmlContent, String sufChapterNumber)
	{
		String chapterContent = htmlContent;
		ArrayList<String> aTags = findTags("a", chapterContent, true);

		for(String aTag : aTags)
		{
			new StringBuilder("a_tag: ").append(aTag);
			GlobalVariables.traceTagReplace();
			String replaceTarget = null;
			int startIndex = -1;
			int endIndex = -1;

			// Lazy match: the first double-quoted href in the span, ending at its own closing
			// quote, with at most one space on either side of '='. DOTALL lets the value span
			// lines.
			Pattern tagHrefRegexp = Pattern.compile("href\\s?=\\s?\".+?\"", Pattern.DOTALL);
			Matcher tagHrefRegexpMatcher = tagHrefRegexp.matcher(aTag);

			if(tagHrefRegexpMatcher.find())
			{
				startIndex = tagHrefRegexpMatcher.start();
				endIndex = tagHrefRegexpMatcher.end();
				replaceTarget = aTag.substring(startIndex, endIndex);
			}

			// Single quotes are tried only when no double-quoted href was found in the span.
			if(replaceTarget == null)
			{
				tagHrefRegexp = Pattern.compile("href\\s?=\\s?'.+?'", Pattern.DOTALL);
				tagHrefRegexpMatcher = tagHrefRegexp.matcher(aTag);

				if(tagHrefRegexpMatcher.find())
				{
					startIndex = tagHrefRegexpMatcher.start();
					endIndex = tagHrefRegexpMatcher.end();
					replaceTarget = aTag.substring(startIndex, endIndex);
				}
			}

			if(replaceTarget != null)
			{
				String urlSource;

				if(replaceTarget.contains("="))
				{
					urlSource = replaceTarget.substring(replaceTarget.indexOf("=") + 1).trim();
					if(urlSource.charAt(0) == '\"')
					{
						// Index math on the trimmed value: for "#n1" in double quotes,
						// substring(1) is #n1 plus the quote, that quote sits at 3, so
						// substring(1, 4) gives #n1 without quotes.
						urlSource = urlSource.substring(1, urlSource.substring(1).indexOf("\"") + 1);
					}
					else if(urlSource.charAt(0) == '\'')
					{
						urlSource = urlSource.substring(1, urlSource.substring(1).indexOf("'") + 1);
					}
				}
				else
				{
					urlSource = replaceTarget;
				}

				if(urlSource.startsWith("#"))
				{
					// The new href is always double-quoted, whatever quoting the old one used;
					// with suffix ch3, href='#n1' becomes href="ch3#n1".
					String newReplaceTarget = "href=\"" + sufChapterNumber + urlSource + "\"";
					new StringBuilder("replace ").append(replaceTarget).append(" >> ").append(newReplaceTarget);
					GlobalVariables.traceTagReplace();
					// replace swaps every copy of the old href text. A later span with the same
					// href then finds nothing to replace, since href="ch3#n1" does not contain
					// href="#n1", so no link gets the prefix twice.
					chapterContent = chapterContent.replace(replaceTarget, newReplaceTarget);
				}
			}
		}
		return chapterContent;
	}

	/**
	 * Returns the chapter HTML with each img tag's width and height attributes and any style
	 * height removed and, where needed, a height percentage of the view added. Image sizes come
	 * from the files next to filePath, scaled by scalling, and are weighed against viewWidth by
	 * viewHeight. Edits go into a copy by text replacement while the parser walks the unchanged
	 * tokenized text.
	 */
	public static String scaleImages(String contentHtml, String filePath, int viewWidth, int viewHeight, double scalling)
	{
		// Named entities and bare '&' become plain-letter tokens first, so the pull parser meets
		// no entity it does not know and values such as the src can be searched for as text in the
		// tag.
		String stringHtmlFormat = convertHtmlSymbols(contentHtml);
		StringBuilder output = new StringBuilder();
		// output holds the tokenized text and receives each rewritten tag; it is converted back to
		// entities on return, even after a parse error.
		output.append(stringHtmlFormat);

		XmlPullParserFactory factory;
		try
		{
			new StringBuilder("adjustImageSize stringHtmlFormat: ").append(stringHtmlFormat);
			GlobalVariables.traceConversion();
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(stringHtmlFormat));
			int eventCode = xpp.getEventType();
			// Only START_TAG events do work: an html tag is only traced, an img tag is rewritten,
			// and every other tag and event is skipped.
			while (eventCode != XmlPullParser.END_DOCUMENT)
			{
				switch (eventCode)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName().toLowerCase();
						if("html".equals(tagName))
						{
							new StringBuilder("html att count ").append(xpp.getAttributeCount());
							GlobalVariables.traceContent();
							new StringBuilder("html getText ").append(xpp.getText());
							GlobalVariables.traceContent();
						}
						else if("img".equals(tagName))
						{
							ArrayList<String> attList = new ArrayList<String>();
							String widthValue = "";
							String heightValue = "";
							String imgValue = "";
							int imgHeight = -1, imgWidth = -1;

							// attList gets each attribute name lowercased in parser order, so a
							// position in attList is also the index to pass to
							// xpp.getAttributeValue further down.
							for(int i = 0; i < xpp.getAttributeCount(); ++i)
							{
								new StringBuilder(" ").append(xpp.getAttributeName(i)).append("=").append(xpp.getAttributeValue(i));
								GlobalVariables.traceAttribute();
								attList.add(xpp.getAttributeName(i).toLowerCase());

								if("src".equals(xpp.getAttributeName(i).toLowerCase()))
								{
									imgValue = xpp.getAttributeValue(i).trim();

									// The src is resolved against filePath's directory and then
									// percent-decoded: filePath /b/x/ch1.html with src
									// img/a%20b.png gives /b/x/img/a b.png.
									String imgSrc = URLDecoder.decode(filePath.substring(0, filePath.lastIndexOf('/')+1) + xpp.getAttributeValue(i), "utf-8");
									new StringBuilder("imgSrc: ").append(imgSrc);
									GlobalVariables.traceContent();

									BitmapFactory.Options options = new BitmapFactory.Options();
									// Only the bounds are read, so no pixel data is allocated;
									// without a src the sizes stay -1.
									options.inJustDecodeBounds = true;

									BitmapFactory.decodeFile(imgSrc, options);
									imgHeight = options.outHeight;
									imgWidth = options.outWidth;
									new StringBuilder("H: ").append(imgHeight).append(", W: ").append(imgWidth).append(", type: ").append(options.outMimeType);
									GlobalVariables.traceContent();
								}
								else if("width".equals(xpp.getAttributeName(i).toLowerCase()))
								{
									widthValue = xpp.getAttributeValue(i).trim();
								}
								else if("height".equals(xpp.getAttributeName(i).toLowerCase()))
								{
									heightValue = xpp.getAttributeValue(i).trim();
								}
								else if("alt".equals(xpp.getAttributeName(i).toLowerCase()))
								{
								}
							}

							// count brackets inside attribute values to find the bounds of the tag
							int leftArrowBracket = 1;
							// Without a src, indexOf gives -1: this loop runs no pass and the two
							// loops below start at attribute 0.
							for(int idxAttList = 0; idxAttList < attList.indexOf("src"); ++idxAttList)
							{
								if(xpp.getAttributeValue(idxAttList).contains("<"))
								{
									leftArrowBracket += StringUtils.countOccurrences(xpp.getAttributeValue(idxAttList), "<");
								}
							}
							int rightArrowBracket = 1;
							for(int idxAttList = attList.indexOf("src")+1; idxAttList < attList.size(); ++idxAttList)
							{
								if(xpp.getAttributeValue(idxAttList).contains("/>"))
								{
									rightArrowBracket += StringUtils.countOccurrences(xpp.getAttributeValue(idxAttList), "/>");
								}
							}
							for(int idxAttList = attList.indexOf("src")+1; idxAttList < attList.size(); ++idxAttList)
							{
								if(xpp.getAttributeValue(idxAttList).contains(">"))
								{
									rightArrowBracket += StringUtils.countOccurrences(xpp.getAttributeValue(idxAttList), ">");
								}
							}

							// The tag is cut from the text around the src value inside the first img
							// tag that holds it, so a link to the same file is passed over. It
							// starts at the last '<' before that value and ends after the nearest
							// '/>' or '>' after it. With both counts at 1, <img src="a.png"/> has
							// the src at 10 and '/>' 6 further on, so endIndex is 8 and the
							// substring 0..18 is the whole tag.
							Matcher imgSrcMatcher = Pattern.compile("(?i:<img\\b)[^>]*?" + Pattern.quote(imgValue)).matcher(stringHtmlFormat);
							// If no img tag in the text holds the value, its first plain
							// occurrence is used. With an empty src value the match ends just
							// after the first "<img", so that tag is the one cut out.
							int srcIndex = imgSrcMatcher.find() ? imgSrcMatcher.end() - imgValue.length() : stringHtmlFormat.indexOf(imgValue);
							int startIndex = 0, endIndex = 0;
							for(int idxLeft = 0; idxLeft < leftArrowBracket; ++idxLeft)
							{
								startIndex += stringHtmlFormat.substring(0, srcIndex).lastIndexOf("<");
							}
							for(int idxRight = 0; idxRight < rightArrowBracket; ++idxRight)
							{
								int indexTemp1 = stringHtmlFormat.substring(srcIndex).indexOf("/>");
								int indexTemp2 = stringHtmlFormat.substring(srcIndex).indexOf(">");
								if(indexTemp1 < indexTemp2)
								{
									endIndex += indexTemp1 + 2;
								}
								else
								{
									endIndex += indexTemp2 + 1;
								}
							}

							// imgTag is cut from the tokenized text, which is what output held
							// before any edit, so it can be looked up in output below.
							String imgTag = stringHtmlFormat.substring(startIndex, srcIndex + endIndex);
							new StringBuilder("img tag before: *****").append(imgTag).append("*****");
							GlobalVariables.traceTagReplace();

							int preferenceHeight = -1;

							// calculate image size to be relative with viewWidth, viewHeight
							{
								// Scaled sizes are truncated to int; a 400 by 300 image at 1.5
								// gives 600 by 450.
								int scallingImageWidth = (int)(imgWidth*scalling);
								int scallingImageHeight = (int)(imgHeight*scalling);

								new StringBuilder("scallingFactor ").append(scalling);
								GlobalVariables.traceImageScale();

								// A width attribute decides alone. A percent width W gives the
								// height percent that keeps the image's shape,
								// W*viewWidth/viewHeight*imageHeight/imageWidth: width="50%" for a
								// 400 by 300 image in an 800 by 1200 view gives 25.
								if("".equals(widthValue) == false)
								{
									if(widthValue.contains("%"))
									{
										preferenceHeight = (int)(Double.parseDouble(widthValue.replace("%", ""))*(double)viewWidth/(double)viewHeight*(double)scallingImageHeight/(double)scallingImageWidth);
									}
									else
									{
										// A width in pixels is not read; only the image's own
										// width counts, and an image as wide as the view or wider
										// is treated as 100% wide.
										if(viewWidth <= scallingImageWidth)
										{
											preferenceHeight = (int)(100*(double)viewWidth/(double)viewHeight*(double)scallingImageHeight/(double)scallingImageWidth);
										}
										else
										{
											// A narrower image keeps its share of the view width
											// in whole percent: 400 in an 800 view gives 50, then
											// 50*800/1200*300/400 gives 25.
											int withPercent = scallingImageWidth*100/viewWidth;
											preferenceHeight = (int)(withPercent*(double)viewWidth/(double)viewHeight*(double)scallingImageHeight/(double)scallingImageWidth);
										}
									}
								}
								else if(heightValue.contains("%") || heightValue.matches("\\d+(\\.\\d+)?(px)?")) // any other height, e.g. "auto", counts as none
								{
									// A percent height value is not read either; the result is the
									// height a view-wide image of this shape would take:
									// 300*100*800/400/1200 gives 50 for a 400 by 300 image in an
									// 800 by 1200 view.
									if(heightValue.contains("%"))
									{
										preferenceHeight = scallingImageHeight*100*viewWidth/scallingImageWidth/viewHeight;
									}
									else
									{
										// A pixel height is taken against view height;
										// height="400" or "400px" in a 1600 view gives 25.
										preferenceHeight = (int)((Double.parseDouble(heightValue.replace("px", ""))*100)/(double)viewHeight);
									}
								}
								else if(viewWidth >= scallingImageWidth && viewHeight >= scallingImageHeight)
								{
									// An image that fits the view gets no height, so only its old
									// size attributes are dropped. Sizes of -1 from an unread
									// image land here when no width or height is set.
									preferenceHeight = -1;
								}
								else
								{
									// A larger image is fitted to the view width:
									// 1200*100*800/1600/1200 gives 50 for a 1600 by 1200 image in
									// an 800 by 1200 view.
									preferenceHeight = scallingImageHeight*100*viewWidth/scallingImageWidth/viewHeight;
								}

								// Capped below 100, so the height written is at most 99%.
								if(preferenceHeight > 99)
								{
									preferenceHeight = 99;
								}

								new StringBuilder("displayWidth ").append(viewWidth).append(", imageWidth").append(scallingImageWidth).append(", displayHeight").append(viewHeight).append(", imageHeight").append(scallingImageHeight);
								GlobalVariables.traceImageScale();
								new StringBuilder("    precent-height = ").append(preferenceHeight);
								GlobalVariables.traceImageScale();
							}

							// remove css style width
							String newImgTagStr = null;
							// Only a quoted width preceded by whitespace matches,
							// case-insensitively; an unquoted width is not matched and stays in
							// the tag.
							Matcher widthMatcher = Pattern.compile("\\swidth\\s*=\\s*(\"[^\"]*\"|'[^']*')", Pattern.CASE_INSENSITIVE).matcher(imgTag);
							// Both the parser and the pattern must see a width attribute before
							// anything is cut.
							if(attList.indexOf("width") != -1 && widthMatcher.find())
							{
								int attCharIndexStart;
								int attCharIndexStop;
								GlobalVariables.traceImageScale();

								// Removes the width attribute from its name up to its closing
								// quote, or up to the closing '/>' or '>' when width is last. A
								// space takes its place. String.replace removes every copy of that
								// text in the tag.
								attCharIndexStart = widthMatcher.start() + 1;

								if(attList.indexOf("width") >= attList.size()-1)
								{
									if(imgTag.endsWith("/>") == true)
									{
										attCharIndexStop = imgTag.indexOf("/>");
									}
									else if(imgTag.endsWith(">") == true)
									{
										attCharIndexStop = imgTag.indexOf(">");
									}
									else
									{
										attCharIndexStop = attCharIndexStart;
									}
								}
								else
								{
									attCharIndexStop = widthMatcher.end();
								}

								newImgTagStr = imgTag.replace(imgTag.substring(attCharIndexStart, attCharIndexStop), " ");
							}
							else
							{
								newImgTagStr = imgTag;
							}

							// remove css style height
							Matcher heightMatcher = Pattern.compile("\\sheight\\s*=\\s*(\"[^\"]*\"|'[^']*')", Pattern.CASE_INSENSITIVE).matcher(imgTag);
							// Removal mirrors the width step, with positions taken in the unedited
							// imgTag.
							if(attList.indexOf("height") != -1 && heightMatcher.find())
							{
								int attCharIndexStart;
								int attCharIndexStop;
								GlobalVariables.traceImageScale();
								attCharIndexStart = heightMatcher.start() + 1;

								if(attList.indexOf("height") >= attList.size()-1)
								{
									if(imgTag.endsWith("/>") == true)
									{
										attCharIndexStop = imgTag.indexOf("/>");
									}
									else if(imgTag.endsWith(">") == true)
									{
										attCharIndexStop = imgTag.indexOf(">");
									}
									else
									{
										attCharIndexStop = attCharIndexStart;
									}
								}
								else
								{
									attCharIndexStop = heightMatcher.end();
								}

								// The cut text comes from imgTag but is replaced in newImgTagStr,
								// so the earlier width removal does not shift these positions.
								newImgTagStr = newImgTagStr.replace(imgTag.substring(attCharIndexStart, attCharIndexStop), " ");
							}

							// remove the height value from the style attribute
							if(attList.indexOf("style") != -1)
							{
								new StringBuilder("    remove style height '").append(newImgTagStr).append("'");
								GlobalVariables.traceImageScale();
								// Lowercased so "Height" is found too; the space added at the end
								// lets the scan below stop at a value that ends the string.
								String styleValue = xpp.getAttributeValue(attList.indexOf("style")).toLowerCase() + " ";

								int styleHeightIds;
								if(styleValue.contains("height"))
								{
									styleHeightIds = styleValue.indexOf("height");

									int styleHeightStartValuesIndex = styleHeightIds;
									int styleHeightStopValuesIndex = styleHeightIds;
									int numberEnable = 0;

									// Starts after the ':' that follows "height", skips spaces,
									// then stops at the first space or ';' after the value. For
									// "width:50%; height: 200px; " it cuts "height: 200px" and
									// leaves "width:50%; ; ".
									for(int i = styleValue.substring(styleHeightStartValuesIndex).indexOf(':') + styleHeightIds + 1; i < styleValue.length(); ++i)
									{
										if(numberEnable == 1)
										{
											if(styleValue.charAt(i) == ' ')
											{
												styleHeightStopValuesIndex = i;
												break;
											}
											else if(styleValue.charAt(i) == ';')
											{
												styleHeightStopValuesIndex = i;
												break;
											}
										}
										else if(numberEnable == 0)
										{
											if(styleValue.charAt(i) != ' ')
											{
												numberEnable = 1;
											}
											else if(Character.isDigit(styleValue.charAt(i)) == true)
											{
												numberEnable = 1;
											}
										}
									}
									// When no space or ';' ended the value, the cut runs to the
									// end, sparing only the added space.
									if(styleHeightStopValuesIndex == styleHeightStartValuesIndex)
									{
										styleHeightStopValuesIndex = styleValue.length()-1;
									}

									// replace drops every copy of the cut text within the style
									// value.
									String newAttValueStr = styleValue.replace(styleValue.substring(styleHeightStartValuesIndex, styleHeightStopValuesIndex), "");
									// temp1 is the style value as it stands in the tag; it is
									// swapped for the edited value, which is the lowercased copy
									// with its trailing space.
									String temp1 = imgTag.substring(imgTag.indexOf(xpp.getAttributeValue(attList.indexOf("style"))), imgTag.indexOf(xpp.getAttributeValue(attList.indexOf("style")))+xpp.getAttributeValue(attList.indexOf("style")).length());

									newImgTagStr = newImgTagStr.replace(temp1, newAttValueStr);
								}
							}
							// set preferenceHeight
							String percentWidthValue = " height=\"" + preferenceHeight + "%\" ";
							// Zero or -1 adds only a space, so the tag is left with no height at
							// all.
							if(preferenceHeight <= 0)
							{
								percentWidthValue = " ";
							}
							// The ending is judged on imgTag; if it ends with neither, no height
							// is added.
							if(imgTag.endsWith("/>") == true)
							{
								newImgTagStr = newImgTagStr.substring(0, newImgTagStr.lastIndexOf("/>")) + percentWidthValue + "/>";
							}
							else if(imgTag.endsWith(">") == true)
							{
								newImgTagStr = newImgTagStr.substring(0, newImgTagStr.lastIndexOf(">")) + percentWidthValue + ">";
							}
							new StringBuilder("newImgTagStr: ").append(newImgTagStr);
							GlobalVariables.traceContent();
							if(newImgTagStr != null)
							{
								// Only the first copy in output that still has the old text is
								// replaced.
								if(output.toString().contains(imgTag) == true)
								{
									output.replace(output.indexOf(imgTag), output.indexOf(imgTag) + imgTag.length(), newImgTagStr);
								}
							}
						}
						break;
				}

				eventCode = xpp.next();
			}
		}
		catch (XmlPullParserException e)
		{
			// A parse error ends the walk; the tags rewritten so far stay in output and the rest
			// keep their text.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return ThaiHtmlFormatter.convertTokensToHtml(output.toString());
	}

	/**
	 * Declares the epub prefix on the html element. If the XHTML default namespace is present, the
	 * epub one is added beside it, unless the html element declares it already; otherwise both are
	 * inserted after "<html". Content with neither is returned unchanged.
	 */
	public static String addEpubNamespace(String htmlContent)
	{
		String newHtmlContent = htmlContent;
		if(newHtmlContent.contains("xmlns=\"http://www.w3.org/1999/xhtml\""))
		{
			if(Pattern.compile("<html[^>]*\\sxmlns:epub\\s*=", Pattern.CASE_INSENSITIVE).matcher(newHtmlContent).find() == false)
			{
				newHtmlContent = newHtmlContent.replace("xmlns=\"http://www.w3.org/1999/xhtml\"", 
						"xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"");
			}
		}
		else if(newHtmlContent.toLowerCase().contains("<html"))
		{
			// The position is found case-insensitively, but the cut text keeps its own case and
			// replace swaps every copy of that exact text, so <HTML lang="th"> gets both
			// namespaces before lang.
			int startIndex = newHtmlContent.toLowerCase().indexOf("<html");
			newHtmlContent = newHtmlContent.replace(
					newHtmlContent.substring(startIndex, newHtmlContent.toLowerCase().indexOf("<html")+5),
					"<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"");
		}
		return newHtmlContent;
	}

	/**
	 * Rewrites Thai marks in place to shifted code points, reading the char before each one as
	 * already rewritten, so a mark can react to the shift just given to the vowel before it. The
	 * first char is never examined, and changes start at the third char, apart from a consonant
	 * swapped for the below vowel after it. Non-Thai chars pass through.
	 */
	public static String mapThaiGlyphs(String input)
	{
		char[] charArray = input.toCharArray();

		try
		{
			charArray = new String(input.getBytes("UTF-16BE"), "UTF-16BE").toCharArray();
			new StringBuilder("utf16.length() ").append(charArray.length);
			GlobalVariables.traceContent();

			for(int index = 1; index <= charArray.length-1; ++index)
			{
				// OR-ing in 0x10000 and subtracting it again leaves the char's own value, 0 to
				// 0xFFFF.
				int intChar = (charArray[index]|0x10000)-0x10000;
				if(intChar < 0x0E01 || intChar > 0x0E7F) // unicode range thai
				{
					continue;
				}
				int nextChar;
				// Past the end, nextChar is 0, which matches no test.
				if(index+1 > charArray.length-1) nextChar = 0;
				else nextChar = (charArray[index+1]|0x10000)-0x10000;

				if(index >= 2)
				{
					int prevChar = (charArray[index-1]|0x10000)-0x10000;
					int prevPrevChar;
					if(index < 3) prevPrevChar = 0;
					else prevPrevChar = (charArray[index-2]|0x10000)-0x10000;

					// A tone mark right after an unshifted SARA I..UEE, MAI HAN-AKAT or NIKHAHIT
					// keeps its code.
					if(intChar >= 3656 && intChar <= 3660) // tone marks
					{
						if((prevChar < 3636 || prevChar > 3639) && prevChar != 3633 && prevChar != 3661)
						{
							// After an upper vowel this pass already shifted (63233..63236, 63248,
							// 63249), the mark gains 59595: MAI EK 3656 becomes 63251,
							// toPuaGlyph's value.
							if(prevChar >= 63233 && prevChar <= 63236 || prevChar == 63248 || prevChar == 63249)
							{
								intChar += 59595;
							}
							else if(!isLeadingMark(prevChar) || nextChar == 3635)
							{
								if(nextChar != 3635)
								{
									// A tall consonant, then SARA U or UU, then the mark is
									// treated as a mark right after the tall consonant.
									if(!isLeadingMark(prevPrevChar) || prevChar != 3640 && prevChar != 3641)
									{
										intChar += 59586;
									}
									else
									{
										intChar += 59581;
									}
								}
							}
							else
							{
								// Right after a tall consonant the mark gains 59581: MAI EK
								// becomes 63237, the top-mark value shapeThai uses.
								intChar += 59581;
							}
						}
					}
					else if(intChar >= 3636 && intChar <= 3639) // SARA I .. SARA UEE
					{
						// After a tall consonant, SARA I..UEE gain 59597: SARA I 3636 becomes
						// 63233, as in toPuaGlyph.
						if(isLeadingMark(prevChar))
						{
							intChar += 59597;
						}
					}
					else if(intChar == 3633) // MAI HAN-AKAT
					{
						// These three take the same fixed values toPuaGlyph gives them, again only
						// after a tall consonant.
						if(isLeadingMark(prevChar))
						{
							intChar = 63248;
						}
					}
					else if(intChar == 3661) // NIKHAHIT
					{
						if(isLeadingMark(prevChar))
						{
							intChar = 63249;
						}
					}
					else if(intChar == 3655) // MAITAIKHU
					{
						if(isLeadingMark(prevChar))
						{
							intChar = 63250;
						}
					}
					else if(intChar >= 3640 && intChar <= 3642) // SARA U, SARA UU, PHINTHU
					{
						// Below vowels after DO CHADA or TO PATAK gain 59616 (SARA U becomes
						// 63256, toAltPuaGlyph's value); after THO THAN or YO YING the consonant
						// is swapped instead and the vowel keeps its code.
						if(prevChar != 3598 && prevChar != 3599)
						{
							// use the consonant form without its descender
							if(prevChar == 3600)
							{
								// 0xF700 and 0xF70F are 63232 and 63247, the values shapeThai
								// gives THO THAN and YO YING.
								charArray[index-1] = '\uf700';
							}
							else if(prevChar == 3597)
							{
								charArray[index-1] = '\uf70f';
							}
						}
						else
						{
							intChar += 59616;
						}
					}
					else if(intChar == 3634 && (prevChar == 3620 || prevChar == 3622)) // SARA AA after RU or LU
					{
						intChar = 3653;
					}
					// Written back even when unchanged, so the next iteration reads this result as
					// prevChar.
					charArray[index] = (char)intChar;
				}
			}
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		String output = new String(charArray);
		try
		{
			// Rebuilds the string through UTF-16BE bytes; if that fails, the unchanged input is
			// returned, not the rewritten text.
			input = new String(output.getBytes("UTF-16BE"), "UTF-16BE");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		new StringBuilder("utf8.length() ").append(input.length());
		GlobalVariables.traceContent();
		return input;
	}

	/**
	 * A second shaping pass with the same aim as mapThaiGlyphs, but its tests read the original
	 * chars: it tracks the previous char, the base a mark sits on and the glyphs already chosen,
	 * and ThaiOptions decides two of the cases. Output values come from toPuaGlyph, toAltPuaGlyph
	 * and a fixed top-mark table. It starts at the second char and changes nothing before the
	 * third.
	 */
	public static String shapeThai(String input, ThaiOptions options)
	{
		char[] charArray = input.toCharArray();

		try
		{
			charArray = new String(input.getBytes("UTF-16BE"), "UTF-16BE").toCharArray();
			// prevChar and prevBaseChar hold original codes one and two chars back; prevGlyph and
			// prevPrevGlyph hold the codes chosen for those chars.
			int prevGlyph = 0;
			int prevBaseChar = 0;
			int prevChar = 0;
			int prevPrevGlyph = 0;

			for(int index = 1; index <= charArray.length-1; ++index)
			{
				int intChar = (charArray[index]|0x10000)-0x10000;
				int thisChar = intChar;
				if(intChar >= 0x0E01 && intChar <= 0x0E7F) // unicode range thai
				{
					int nextChar;
					if(index+1 > charArray.length-1) nextChar = 0;
					else nextChar = (charArray[index+1]|0x10000)-0x10000;

					if(index >= 2)
					{
						// Upper vowels, MAITAIKHU, NIKHAHIT and SARA AM take their shifted form
						// when the base before them is a tall consonant; SARA AM has no entry in
						// toPuaGlyph and stays as is.
						if(isCombiningMark(intChar))
						{
							// A tone mark right before is looked through, so the base is the char
							// before it.
							if(!isUpperVowel(prevChar))
							{
								prevBaseChar = prevChar;
							}
							if(isLeadingMark(prevBaseChar))
							{
								thisChar = toPuaGlyph(intChar);
							}
						}
						else if(isUpperVowel(intChar))
						{
							if(!isLowerMark(prevChar))
							{
								prevPrevGlyph = prevGlyph;
								prevBaseChar = prevChar;
							}
							// Before SARA AM the shifted toPuaGlyph form is used after a tall
							// consonant, or whenever useLegacyVowels is set; otherwise the mark
							// keeps its code.
							if(nextChar == 3635) // followed by SARA AM
							{
								if(isLeadingMark(prevBaseChar) || options.useLegacyVowels)
								{
									thisChar = toPuaGlyph(intChar);
								}
							}
							else if(isLeadingMark(prevBaseChar))
							{
								// top marks
								switch(intChar)
								{
									// These top-mark values equal the ones mapThaiGlyphs reaches
									// by adding 59581, for instance MAI EK 3656 to 63237.
									case 3633: // MAI HAN-AKAT
										thisChar = 63248;
										break;
									case 3656: // MAI EK
										thisChar = 63237;
										break;
									case 3657: // MAI THO
										thisChar = 63238;
										break;
									case 3658: // MAI TRI
										thisChar = 63239;
										break;
									case 3659: // MAI CHATTAWA
										thisChar = 63240;
										break;
									case 3660: // THANTHAKHAT
										thisChar = 63241;
										break;
								}
							}
							else if(prevPrevGlyph == 63248 || prevPrevGlyph == 63233 || prevPrevGlyph == 63234 || prevPrevGlyph == 63235 ||
									prevPrevGlyph == 63236 || prevPrevGlyph == 63250 || prevPrevGlyph == 63249 || prevPrevGlyph == 63263)
							{
								// raise above an already shifted upper vowel
								thisChar = toPuaGlyph(intChar);
							}
							else if(!isCombiningMark(prevBaseChar))
							{
								// Over a plain consonant the mark is lowered: KO KAI then MAI EK
								// gives 63242. Over an unshifted upper vowel it keeps its code.
								thisChar = toAltPuaGlyph(intChar);
							}
						}
						else if(isTailChar(intChar))
						{
							// With useLegacyMarks and a below vowel next, YO YING and THO THAN
							// become 63247 and 63232; other descender consonants keep their code.
							if(isLowerMark(nextChar) && options.useLegacyMarks)
							{
								switch(intChar)
								{
									case 3597: // YO YING
										thisChar = 63247;
										break;
									case 3600: // THO THAN
										thisChar = 63232;
										break;
								}
								if(intChar == thisChar)
								{
									thisChar = intChar;
								}
							}
						}
						else if(isLowerMark(intChar) && isTailChar(prevChar) && prevGlyph != 63232 && prevGlyph != 63247)
						{
							// A below vowel after a descender consonant that kept its code is
							// lowered: DO CHADA then SARA U gives 63256. After 63232 or 63247 the
							// vowel stays as is.
							thisChar = toAltPuaGlyph(intChar);
						}
						else if(intChar == 3634 && (prevChar == 3620 || prevChar == 3622)) // SARA AA after RU or LU
						{
							thisChar = 3653;
						}
						charArray[index] = (char)thisChar;
					}
				}

				// These run for every char, Thai or not, and reset what the branches above set, so
				// those assignments only steer the current char's tests.
				prevPrevGlyph = prevGlyph;
				prevBaseChar = prevChar;
				prevChar = intChar;
				prevGlyph = thisChar;
			}
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		String output = new String(charArray);
		try
		{
			// If the rebuild fails, the unchanged input is returned.
			input = new String(output.getBytes("UTF-16BE"), "UTF-16BE");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return input;
	}

	/**
	 * Builds the style and script header for paged reading: the html element becomes a
	 * fixed-height box split into WebKit columns, themed and set in the chosen font. Height is
	 * viewHeight less twice each margin: 1200, 20 and 30 give 1100px, and the body pads 60px right
	 * and 30px left.
	 */
	public static StringBuffer buildColumnHtml(int marginLR, int viewHeight, int columnGap, int columnWidth, int marginTB, int fontFamily, boolean isEpub3, float fontSize, int theme )
	{
		
		// fontFamily indexes every font table, so it must be 0 to 4; any other value throws
		// ArrayIndexOutOfBoundsException.
		String useFontFamily = ThaiHtmlFormatter.fontFamilies[fontFamily];

		String fontFaceCss = fontFaceCss(isEpub3, fontFamily);

		String useThemeFontStyle = ThaiHtmlFormatter.themeStyle(theme);
		// The script gets the real view height, so its page math matches the column height set
		// below.
		StringBuilder scriptStr = ThaiHtmlFormatter.buildScriptHtml(false, marginLR, viewHeight, marginTB);
		GlobalVariables.traceContent();

		StringBuffer htmlStyleStr = new StringBuffer()
		.append("<style type=\"text/css\">html{" +
				"\tpadding: "+ marginLR+"px; margin-top: "+marginTB+"px;margin-right: -"+marginLR+"px;height: "+(viewHeight-marginTB*2 - marginLR*2)+
				"px;-webkit-column-gap: "+columnGap+"px;-webkit-column-width: "+columnWidth+"px;"+
				"font-family: '"+useFontFamily+"';overflow:hidden;"+ useThemeFontStyle +
				"}body {padding-right: "+marginLR * 2+"px; padding-left: "+marginLR * 1+"px;font-family: '"+useFontFamily+"';"+
				"font-size: "+fontSize+"em;"+
				"}a {-webkit-text-fill-color: blue;}"+
				fontFaceCss+
				"</style>"
				)
				.append(scriptStr.toString());
		return htmlStyleStr;
	}

	/**
	 * Builds the header for scrolled reading: the same font, theme and link rules as
	 * buildColumnHtml but no columns or fixed height, and the script gets 0 as view height.
	 */
	public static StringBuffer buildScrollHtml(int marginLR, int marginTB, int fontFamily, boolean isEpub3, float fontSize, int theme)
	{
		String useFontFamily = ThaiHtmlFormatter.fontFamilies[fontFamily];
		String fontFaceCss = fontFaceCss(isEpub3, fontFamily);

		String useThemeFontStyle = ThaiHtmlFormatter.themeStyle(theme);
		StringBuilder scriptStr = ThaiHtmlFormatter.buildScriptHtml(false, marginLR, 0, marginTB);
		GlobalVariables.traceContent();

		StringBuffer htmlStyleStr = new StringBuffer()
		.append("<style type=\"text/css\">html{\t" +
				"padding: "+ marginLR+"px; " +
				"font-family: '"+useFontFamily+"';overflow:hidden;"+ useThemeFontStyle +
				"}body {font-family: '"+useFontFamily+"';font-size: "+fontSize+"em;"+
				"}a {-webkit-text-fill-color: blue;}"+fontFaceCss+
				"</style>")
				.append(scriptStr.toString());
		
		return htmlStyleStr;	
	}
	

	/**
	 * Replaces the named entities in htmlEntities with the token at the same index, then every
	 * remaining '&' with an ampersand token. Named entities must go first, or their '&' would be
	 * tokenized and they would no longer match. For example, "&nbsp;A" becomes "SBNBSPA". Input
	 * without '&' is returned as is.
	 */
	public static String convertHtmlSymbols(String input)
	{
		new StringBuilder("convertHtmlSymbolToTokenSymbol >>>> ").append(input);
		GlobalVariables.traceConversion();
		if(!input.contains("&"))
		{
			GlobalVariables.traceNoChange();
		}
		else
		{
			String temp = input;
			// Matching is case-sensitive; any spelling not in the table is left for the ampersand
			// pass.
			for(int index = 0; index < ThaiHtmlFormatter.htmlEntities.length;  ++index)
			{
				if(temp.contains(ThaiHtmlFormatter.htmlEntities[index]))
				{
					new StringBuilder("convertHtmlSymbolToTokenSymbol replace ").append(ThaiHtmlFormatter.htmlEntities[index]);
					GlobalVariables.traceConversion();
					temp = temp.replace(ThaiHtmlFormatter.htmlEntities[index], ThaiHtmlFormatter.tokenEntities[index]);
				}
			}
			new StringBuilder("convertHtmlSymbolToTokenSymbol edit 1 ").append(!temp.equals(input));
			GlobalVariables.traceConversionEdit();
			// Runs after the named pass, so only '&' that is not part of a listed entity becomes
			// an ampersand token; '&' inside tags that declare xmlns is kept.
			temp = ThaiHtmlFormatter.encodeAmpersands(temp);
			new StringBuilder("convertHtmlSymbolToTokenSymbol edit 2 ").append(!temp.equals(input));
			GlobalVariables.traceConversionEdit();
			new StringBuilder("convertHtmlSymbolToTokenSymbol >>>> ").append(input);
			GlobalVariables.traceConversionEdit();
			input = temp;
		}
		return input;
	}
	
	/**
	 * Reverses convertHtmlSymbols: named tokens go back to entities in table order, then ampersand
	 * tokens back to '&', so SBNBSPA becomes &nbsp;A. Text without "SB" only gets the ampersand
	 * pass.
	 */
	public static String convertTokensToHtml(String input)
	{
		new StringBuilder("convertTokenSymbolToHtmlSymbol >>>> ").append(input);
		GlobalVariables.traceConversion();
		if(!input.contains("SB"))
		{
			GlobalVariables.traceNoChange();
			input = decodeAmpersands(input);
		}
		else
		{
			String temp = input;
			for(int index = 0; index < ThaiHtmlFormatter.tokenEntities.length; ++index)
			{
				if(temp.contains(ThaiHtmlFormatter.tokenEntities[index]))  {
					new StringBuilder("convertTokenSymbolToHtmlSymbol replace ").append(ThaiHtmlFormatter.tokenEntities[index]);
					GlobalVariables.traceConversion();
					
					temp = temp.replace(ThaiHtmlFormatter.tokenEntities[index], ThaiHtmlFormatter.htmlEntities[index]);

				}
			}
			new StringBuilder("convertTokenSymbolToHtmlSymbol edit 1 ").append(!temp.equals(input));
			GlobalVariables.traceConversionEdit();
			temp = decodeAmpersands(temp);
			new StringBuilder("convertTokenSymbolToHtmlSymbol edit 2 ").append(!temp.equals(input));
			GlobalVariables.traceConversionEdit();
			new StringBuilder("convertTokenSymbolToHtmlSymbol >>>> ").append(input);
			GlobalVariables.traceConversionEdit();
			input = temp;
		}
		return input;
		
	}
	
	/**
	 * Collects, in order, each shortest span from "<" plus the name to the next "</" plus the name
	 * plus ">", across line breaks, resuming after each span. No match gives an empty list.
	 */
	public static ArrayList<String> findTags(String html, String source, boolean acceptIncompleteTags)
	{
		ArrayList<String> tags = new ArrayList<String>();
		// The name is not quoted, so it is read as regex text; for "a" the pattern is <a.+?</a>.
		String regex = "<" + html + ".+?</" + html + ">";
		
		Pattern regexp = Pattern.compile(regex, Pattern.DOTALL);
		Matcher regexpMatcher = regexp.matcher(source);
		
		while(regexpMatcher.find())
		{
			tags.add(source.substring(regexpMatcher.start(), regexpMatcher.end()));
		}
		
		return tags;
	}

	/**
	 * Gives the CSS for themes 0, 1 and 2 (white, the light tone F5EFDC, black); any other value
	 * gives an empty string, so no colors are set.
	 */
	private static String themeStyle(int theme){

		String themeStyle = "";

		switch(theme){
	            
			case 0:
				themeStyle = "background-color:white;-webkit-text-fill-color: black;";
				break;
			case 1:
				themeStyle = "background-color:#F5EFDC;-webkit-text-fill-color: black;";
				break;
			case 2:
				themeStyle = "background-color:black;-webkit-text-fill-color: white;";
				break;
		}

		return themeStyle;

	}
	/**
	 * Names by theme number, in the order themeStyle and the setTheme script use.
	 */
	public static final String[] themeNames =
	{
		"normal",
		"sepia",
		"night",
	};
	/**
	 * Paired by index with tokenEntities; both must keep the same length and order for the round
	 * trip.
	 */
	private static String[] htmlEntities =
	{
		"&quot;",
		"&amp;",
		"&lt;",
		"&gt;",
		"&nbsp;",
		"&frasl;",
		"&ldquo;",
		"&rdquo;",
		"&lsquo;",
		"&rsquo;",
		"&hellip;",
	};
	/**
	 * Tokens are plain letters, so XML parsing leaves them alone; each maps back to the entity at
	 * its index.
	 */
	private static String[] tokenEntities =
	{
		"SBQUOT",
		"SBAMP",
		"SBLT",
		"SBGT",
		"SBNBSP",
		"SBFRASL",
		"SBLDQUO",
		"SBRDQUO",
		"SBLSQUO",
		"SBRSQUO",
		"SBHELLIP",
	};
	/**
	 * All font arrays below are indexed by the same family number, so a new family needs an entry
	 * at the same place in each.
	 */
	public static final String[] fontFamilies =
	{
		"AngsanaUPC",
		"BrowalliaUPC",
		"CordiaUPC",
		"FreesiaUPC",
		"IrisUPC",
	};
	public static final String[] fontFiles =
	{
		"AngsaUPC.ttf",
		"BROWAU.TTF",
		"CordiaUPC.ttf",
		"FreesiaUPC.ttf",
		"IrisUPC.ttf",
	};
	private static String[] italicFontFiles =
	{
		"AngsaiUPC.ttf",
		"BROWAUI.TTF",
		"CordiaiUPC.ttf",
		"FreesiaiUPC.ttf",
		"IrisiUPC.ttf",
	};
	private static String[] boldFontFiles =
	{
		"AngsabUPC.ttf",
		"BROWAUB.TTF",
		"CordiabUPC.ttf",
		"FreesiabUPC.ttf",
		"IrisbUPC.ttf",
	};
	private static String[] boldItalicFontFiles =
	{
		"AngsabiUPC.ttf",
		"BROWAUZ.TTF",
		"CordiabiUPC.ttf",
		"FreesiabiUPC.ttf",
		"IrisbiUPC.ttf",
	};
	/**
	 * Each SVG file is paired with the font id at the same index in the matching id array;
	 * fontFaceCss joins them as file#id.
	 */
	private static String[] svgFontFiles =
	{
		"angsaupc-webfont.svg",
		"browaupc-webfont.svg",
		"cordiaupc-webfont.svg",
		"freesiaupc-webfont.svg",
		"irisupc-webfont.svg",
	};
	private static String[] svgItalicFontFiles =
	{
		"angsaiupc-webfont.svg",
		"browaiupc-webfont.svg",
		"cordiaiupc-webfont.svg",
		"freesiaiupc-webfont.svg",
		"irisiupc-webfont.svg",
	};
	private static String[] svgBoldFontFiles =
	{
		"angsabupc-webfont.svg",
		"browabupc-webfont.svg",
		"cordiabupc-webfont.svg",
		"freesiabupc-webfont.svg",
		"irisbupc-webfont.svg",
	};
	private static String[] svgBoldItalicFontFiles =
	{
		"angsabiupc-webfont.svg",
		"browabiupc-webfont.svg",
		"cordiabiupc-webfont.svg",
		"freesiabiupc-webfont.svg",
		"irisbiupc-webfont.svg",
	};
	private static String[] svgRegularFontIds =
	{
		"angsanaupcregular",
		"browalliaupcregular",
		"cordiaupcregular",
		"freesiaupcregular",
		"irisupcregular",
	};
	private static String[] svgItalicFontIds =
	{
		"angsanaupcitalic",
		"browalliaupcitalic",
		"cordiaupcitalic",
		"freesiaupcitalic",
		"irisupcitalic",
	};
	private static String[] svgBoldFontIds =
	{
		"angsanaupcbold",
		"browalliaupcbold",
		"cordiaupcbold",
		"freesiaupcbold",
		"irisupcbold",
	};
	private static String[] svgBoldItalicFontIds =
	{
		"angsanaupcbold_italic",
		"browalliaupcbold_italic",
		"cordiaupcbold_italic",
		"freesiaupcbold_italic",
		"irisupcbold_italic",
	};
	// vowels written below the consonant: SARA U, SARA UU, PHINTHU
	private static boolean isLowerMark(int codePnt)
	{
		return(codePnt == 3640 || codePnt == 3641 || codePnt == 3642);
	}
	// consonants with a tall ascender: PO PLA, FO FA, FO FAN, LO CHULA
	private static boolean isLeadingMark(int codePnt)
	{
		return(codePnt == 3611 || codePnt == 3613 || codePnt == 3615 || codePnt == 3628);
	}
	// MAI HAN-AKAT, SARA I, SARA II, SARA UE, SARA UEE, MAITAIKHU, NIKHAHIT, SARA AM
	private static boolean isCombiningMark(int codePnt)
	{
		return(codePnt == 3633 || codePnt == 3636 || codePnt == 3637 || codePnt == 3638 ||
				codePnt == 3639 || codePnt == 3655 || codePnt == 3661 || codePnt == 3635);
	}

	// shifted-left forms used after a tall consonant
	private static int toPuaGlyph(int codePnt)
	{
		// Codes without a case, such as THANTHAKHAT 3660 or SARA AM 3635, come back unchanged.
		switch(codePnt)
		{
			case 3633: // MAI HAN-AKAT
				codePnt = 63248;
				break;
			case 3636: // SARA I
				codePnt = 63233;
				break;
			case 3637: // SARA II
				codePnt = 63234;
				break;
			case 3638: // SARA UE
				codePnt = 63235;
				break;
			case 3639: // SARA UEE
				codePnt = 63236;
				break;
			case 3655: // MAITAIKHU
				codePnt = 63250;
				break;
			case 3656: // MAI EK
				codePnt = 63251;
				break;
			case 3657: // MAI THO
				codePnt = 63252;
				break;
			case 3658: // MAI TRI
				codePnt = 63253;
				break;
			case 3659: // MAI CHATTAWA
				codePnt = 63254;
				break;
			case 3661: // NIKHAHIT
				codePnt = 63249;
				break;
		}
		return codePnt;
	}
	// lowered tone marks and lowered below-vowels
	private static int toAltPuaGlyph(int codePnt)
	{
		// Unlisted codes come back unchanged.
		switch(codePnt)
		{
			case 3640: // SARA U
				codePnt = 63256;
				break;
			case 3641: // SARA UU
				codePnt = 63257;
				break;
			case 3642: // PHINTHU
				codePnt = 63258;
				break;
			case 3656: // MAI EK
				codePnt = 63242;
				break;
			case 3657: // MAI THO
				codePnt = 63243;
				break;
			case 3658: // MAI TRI
				codePnt = 63244;
				break;
			case 3659: // MAI CHATTAWA
				codePnt = 63245;
				break;
			case 3660: // THANTHAKHAT
				codePnt = 63246;
				break;
		}
		return codePnt;
	}
	// tone marks MAI EK .. THANTHAKHAT
	private static boolean isUpperVowel(int codePnt)
	{
		return codePnt == 3656 || codePnt == 3657 || codePnt == 3658 || codePnt == 3659 || codePnt == 3660;
	}
	// consonants with a descender: THO THAN, YO YING, DO CHADA, TO PATAK, RU, LU
	private static boolean isTailChar(int codePnt)
	{
		return(codePnt == 3600 || codePnt == 3597 || codePnt == 3598 || codePnt == 3599 ||
				codePnt == 3620 || codePnt == 3622);
	}

	/**
	 * Declares regular, italic, bold and bold italic faces under one family name, so the view
	 * picks a file by weight and style; EPUB 3 content gets SVG fonts, other content TrueType
	 * files, all from /android_asset/fonts/.
	 */
	private static String fontFaceCss(boolean isEpub3, int fontFamily)
	{
		String fontFaceCss = "";
		if(isEpub3)
		{
			fontFaceCss = " @font-face {font-family: '" + fontFamilies[fontFamily] + "'; src: url('/android_asset/fonts/" + svgFontFiles[fontFamily] + "#" + svgRegularFontIds[fontFamily] + "') format('svg');font-weight: normal;font-style: normal;}";
			fontFaceCss += " @font-face {font-family: '" + fontFamilies[fontFamily] + "'; src: url('/android_asset/fonts/" + svgItalicFontFiles[fontFamily] + "#" + svgItalicFontIds[fontFamily] + "') format('svg');font-weight: normal;font-style: italic;}";
			fontFaceCss += " @font-face {font-family: '" + fontFamilies[fontFamily] + "'; src: url('/android_asset/fonts/" + svgBoldFontFiles[fontFamily] + "#" + svgBoldFontIds[fontFamily] + "') format('svg');font-weight: bold;font-style: normal;}";
			fontFaceCss += " @font-face {font-family: '" + fontFamilies[fontFamily] + "'; src: url('/android_asset/fonts/" + svgBoldItalicFontFiles[fontFamily] + "#" + svgBoldItalicFontIds[fontFamily] + "') format('svg');font-weight: bold;font-style: italic;}";
		}
		else
		{
			fontFaceCss = " @font-face {font-family: '" + fontFamilies[fontFamily] + "';" +
					"src: url('/android_asset/fonts/" + fontFiles[fontFamily] + "');" +
					"font-weight: normal;font-style: normal;} ";

			fontFaceCss += " @font-face {font-family: '" + fontFamilies[fontFamily] + "';" +
					"src: url('/android_asset/fonts/" + italicFontFiles[fontFamily] + "');" +
					"font-weight: normal;font-style: italic;} ";

			fontFaceCss += " @font-face {font-family: '" + fontFamilies[fontFamily] + "';" +
					"src: url('/android_asset/fonts/" + boldFontFiles[fontFamily] + "');" +
					"font-weight: bold;font-style: normal;} ";

			fontFaceCss += " @font-face {font-family: '" + fontFamilies[fontFamily] + "';" +
					"src: url('/android_asset/fonts/" + boldItalicFontFiles[fontFamily] + "');" +
					"font-weight: bold;font-style: italic;} ";
		}
		return fontFaceCss;
	}

	/**
	 * Returns a script block of view helpers: anchor jumps, last page, font family and size, theme
	 * colors, an animated scroll and a scroll position reader. Only the anchor helpers depend on
	 * the margins and view height.
	 */
	private static StringBuilder  buildScriptHtml(boolean isEpub3, int marginLR, int viewHeight, int marginTB)
	{
		// gotoAnchorVer3 sums offsetTop up the offsetParent chain and divides by the same height
		// buildColumnHtml gives the html box, so with 1100 an anchor at 2300 is on page 2 and the
		// view scrolls to twice pageWidth. gotoAnchor instead adds marginLR*2*10000/scaleDpi and
		// divides by viewHeight less four side and two top margins.
		StringBuilder convertStringHtmlFormat = new StringBuilder()
		.append("<script type=\"text/javascript\" language=\"javascript\">")
		.append("function gotoAnchor(elID,pageWidth,scaleDpi){var el = document.getElementById(elID);var gx = el.offsetLeft;var e = el;if (el.offsetParent) while (e = e.offsetParent) gx += e.offsetLeft;var gy = el.offsetTop;var e = el;if (el.offsetParent) while (e = e.offsetParent) gy += e.offsetTop;var page = (gy+("+(marginLR*2)+"*10000/scaleDpi))/("+(double)(viewHeight-marginLR*4-marginTB*2)+");page =  parseInt(page,10);gx = pageWidth*(page);window.scrollTo(gx,0);}")
		.append("function gotoAnchorVer3(elID,pageWidth,scaleDpi){var el = document.getElementById(elID);var gx = el.offsetLeft;var e = el;if (el.offsetParent) while (e = e.offsetParent) gx += e.offsetLeft;var gy = el.offsetTop;var e = el;if (el.offsetParent) while (e = e.offsetParent) gy += e.offsetTop;var page = (gy)/("+(viewHeight-marginTB*2-marginLR*2)+");page =  parseInt(page,10);gx = pageWidth*(page);window.scrollTo(gx,0);}")
		.append("function gotoLastPage(webViewWidth){window.scrollTo(document.getElementsByTagName('body')[0].scrollWidth - webViewWidth,0);}")
		.append("function setFontFamily(fontFamilyName){document.getElementsByTagName('html')[0].style.fontFamily = fontFamilyName;}")
		.append("function setFontSize(size){document.getElementsByTagName('body')[0].style.fontSize= size+\"em\";}")
		.append("function setTheme(colorMode){if(colorMode == 0) {if (document.getElementsByTagName('a')[0]) document.getElementsByTagName('a')[0].style.color= 'blue';document.getElementsByTagName('body')[0].style.color= 'black';document.getElementsByTagName('html')[0].style.backgroundColor='white';}else if(colorMode == 1) {if (document.getElementsByTagName('a')[0]) document.getElementsByTagName('a')[0].style.color= 'blue';document.getElementsByTagName('body')[0].style.color= 'black';document.getElementsByTagName('html')[0].style.backgroundColor='#F5EFDC';} else if(colorMode == 2) {if (document.getElementsByTagName('a')[0]) document.getElementsByTagName('a')[0].style.color= 'blue';document.getElementsByTagName('body')[0].style.color= 'white';document.getElementsByTagName('html')[0].style.backgroundColor='black';}}")
		.append("function zxcScrollTo(ms,c){this.mS=ms||2000;this.to=null;this.c=typeof(c)=='string'?c.charAt(0).toLowerCase():this.c?this.c:'';}zxcScrollTo.prototype = {ScrollTo:function(x,y){y=typeof(y)=='undefined'?x:y;x=typeof(x)=='number'?x:this.pos(document.getElementById(x))[0];y=typeof(y)=='number'?y:this.pos(document.getElementById(y||x))[1];if (typeof(x)=='number'&&typeof(y)=='number'){clearTimeout(this.to);this.srttime=new Date().getTime();var scroll=this.scroll();this.data=[[scroll[0],x],[scroll[1],y]];this.inc=Math.PI/(2*this.mS);this.cng();}},cng:function(){var ms=new Date().getTime()-this.srttime,scroll=[],z0,d;for (z0=0;z0<2;z0++){d=this.data[z0][1]-this.data[z0][0];scroll[z0]=Math.floor(d/this.mS*ms+this.data[z0][0]);scroll[z0]=Math.floor(this.c=='s'?d*Math.sin(this.inc*ms)+this.data[z0][0]:this.c=='c'?this.data[z0][1]-d*Math.cos(this.inc*ms):d/this.mS*ms+this.data[z0][0])}window.scrollTo(scroll[0],scroll[1]);if (ms<this.mS){this.to=setTimeout(function(oop){ return function(){oop.cng(); } }(this), 10);\t}else {window.scrollTo(this.data[0][1],this.data[1][1]);}},pos:function(obj){var rtn=[0,0];while(obj){rtn[0]+=obj.offsetLeft;rtn[1]+=obj.offsetTop;obj=obj.offsetParent;}return rtn;},scroll:function(){if (window.innerHeight) return [window.pageXOffset,window.pageYOffset];else if (document.documentElement.clientHeight) return [document.documentElement.scrollLeft,document.documentElement.scrollTop];return [document.body.scrollLeft,document.body.scrollTop];}};")
		.append("function gotoPage(page,webViewWidth,dpiFactor,position){var S=new zxcScrollTo(100);S.ScrollTo((position),0);}")
		.append("function getScrollXY() {var scrOfX = 0, scrOfY = 0; if( typeof( window.pageYOffset ) == 'number' ) {scrOfY = window.pageYOffset; scrOfX = window.pageXOffset;} else if( document.body && ( document.body.scrollLeft || document.body.scrollTop ) ) {scrOfY = document.body.scrollTop; scrOfX = document.body.scrollLeft;} else if( document.documentElement && ( document.documentElement.scrollLeft || document.documentElement.scrollTop ) ) {scrOfY = document.documentElement.scrollTop;scrOfX = document.documentElement.scrollLeft;} return [ scrOfX, scrOfY ];}");

		convertStringHtmlFormat.append("</script>");

		return convertStringHtmlFormat;
	}
	/**
	 * Switches for shapeThai: useLegacyMarks lets YO YING and THO THAN take their swapped forms
	 * before a below vowel, and useLegacyVowels shifts a tone mark before SARA AM even without a
	 * tall consonant. Both start true.
	 */
	public static final class ThaiOptions
	{
		public boolean useLegacyMarks = true;
		public boolean useLegacyVowels = true;
	}

	// replaces every & outside tags that declare xmlns with a token
	private static String encodeAmpersands(String input)
	{
		GlobalVariables.traceConversion();
		if(!input.contains("&"))
		{
			GlobalVariables.traceNoChange();
		}
		else
		{
			HashMap<String, String> backups = new HashMap<String, String>();
			// A span runs from a '<' to the first '>' after an "xmlns", lazily and across lines,
			// so it may take in tags before the namespaced one; every such span keeps its '&'.
			Pattern regexp = Pattern.compile("<.+?xmlns.+?>", Pattern.DOTALL);
			Matcher regexpMatcher = regexp.matcher(input);
			while(regexpMatcher.find())
			{
				String w = input.substring(regexpMatcher.start(), regexpMatcher.end());
				if(input.contains(w))
				{
					// Keys come from the span's hash code, so identical spans share one entry.
					backups.put("MEBKEY" + w.hashCode() + "YEKBEM", w);
				}
			}
			String withKeys = input;
			for(String name : backups.keySet())
			{
				if(withKeys.contains(backups.get(name)))
				{
					withKeys = withKeys.replace(backups.get(name), name);
				}
			}
			// With the protected spans swapped for keys, every other '&' becomes the ampersand
			// token; the loop below puts the spans back.
			String temp = withKeys.replace("&", "MEBSYMBOL7722AMP");
			for(String name : backups.keySet())
			{
				if(temp.contains(name))
				{
					temp = temp.replace(name, backups.get(name));
				}
			}
			new StringBuilder("convertAmpToTokenSymbol edit ").append(!temp.equals(input));
			GlobalVariables.traceConversionEdit();
			input = temp;
		}
		return input;
	}
	/**
	 * Turns each ampersand token back into '&'; input without a token is returned unchanged.
	 */
	private static String decodeAmpersands(String input)
	{
		GlobalVariables.traceConversion();
		if(!input.contains("MEBSYMBOL7722AMP"))
		{
			GlobalVariables.traceNoChange();
		}
		else
		{
			String temp = input.replace("MEBSYMBOL7722AMP", "&");
			new StringBuilder("convertTokenSymbolToAmp edit ").append(!temp.equals(input));
			GlobalVariables.traceConversionEdit();
			input = temp;
		}
		return input;
	}
}
