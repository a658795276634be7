package com.solvalio.pdf.annotations.appearance;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.build.BuildInfo;
import com.solvalio.xml.XmlElement;

public class TextFormatter {

	private static final String spaceRunOpen = "<span style=\"xfa-spacerun:yes\">";
	private static final String spanClose = "</span>";
	private static final String nbspEntity = "&#160;";

	public static final String xmlDeclaration = "<?xml version=\"1.0\"?>";
	
	public static final String defaultStyle = "font-size:12.0pt;text-align:left;color:#000000;font-weight:normal;font-style:normal;font-family:Helvetica,sans-serif;font-stretch:normal";
	
	public static final String xfaNamespaces = "xmlns=\"http://www.w3.org/1999/xhtml\" " +
		  "xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" " + 
		  "xfa:APIVersion=\"Acme:" + BuildInfo.VERSION + "\" xfa:spec=\"2.0.2\"";
	
	private static final String helveticaStyle = "font-family:Helvetica";

	
	
	
	/**
	 * Parse the XFA from the reader (xfaXML) and put parsed output into the specified document (doc) starting
	 * at specified position (pos).
	 */
	public static void parseXfaInto(InputStream xfaXML, Document doc, int pos) throws IOException, BadLocationException {
		if (xfaXML == null) {
			throw new IOException("Reader not set");
		}

		if (doc == null) {
			throw new IOException("Doc not set");
		}

		if (!(doc instanceof RichFontDocument)) {
			throw new IOException("Document not instance of XfaRtDocument");
		}
		
		if (pos > doc.getEndPosition().getOffset()) {
			throw new BadLocationException("Bad position", pos);
		}
		
		if (pos < 0) {
			throw new BadLocationException("Bad position", pos);
		}
		
		try {
			//  Parse the view's content into the specified model
			RichFontDocument rtDoc = (RichFontDocument)doc;
			XfaContentHandler xfaHandler = new XfaContentHandler(rtDoc);
			
			//  Setup default (empty) attributes for the document
			SimpleAttributeSet rootAttr = new SimpleAttributeSet();
			StyleConstants.setFontFamily(rootAttr, "Helvetica");
			StyleHelper.setFontSize(rootAttr, 12.0f);
			StyleConstants.setBold(rootAttr, false);
			StyleConstants.setItalic(rootAttr, false);
			StyleConstants.setStrikeThrough(rootAttr, false);
			StyleConstants.setUnderline(rootAttr, false);
			StyleConstants.setForeground(rootAttr, Color.BLACK);
			StyleConstants.setAlignment(rootAttr, StyleConstants.ALIGN_LEFT);
			StyleConstants.setBidiLevel(rootAttr, 0);

			// Passing replace=true wipes any existing character and paragraph styling, so parsed
			// content starts from these defaults.
			rtDoc.setCharacterAttributes(0, doc.getLength(), rootAttr, true);
			rtDoc.setParagraphAttributes(0, doc.getLength(), rootAttr, true);
			
			//  Set the default vertical alignment
			rtDoc.putProperty("text-valign", rtDoc.getDefaultVAlign());

			//  If XFA context available, calculate the "max_text_size" for the document to aid in font reduction
			XfaContext context = rtDoc.getContext();
			// The maximum text size is set only when the document has an XFA context.
			if (context != null) {
				xfaHandler.setMaxTextSize(FontSizeUtil.getMaxTextSize(context.getFontInfo(), null, null));
			}
			//  Create the SAX parser
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			//  Do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();

			// Get the encapsulated SAX XMLReder
			XMLReader xmlReader = saxParser.getXMLReader();

			//  Add the content handler to the reader so we can receive events
			xmlReader.setContentHandler(xfaHandler);
			
			//  Get the text from the ByteArrayInputStream passed to this method
			if (xfaXML instanceof ByteArrayInputStream) {
				String xfa = null;
				ByteArrayInputStream is = (ByteArrayInputStream)xfaXML;
								
				// The "\A" delimiter makes the whole stream one token. An empty stream yields no
				// token, and the text becomes "".
				Scanner scan = new Scanner(is, "UTF-8");
				scan.useDelimiter("\\A");
				
				if (scan.hasNext()) {
					xfa = scan.next();
				} else {
					xfa = "";
				}
				scan.close();
				
				//  Remove all characters after the last '>'
				int lastBody = xfa.lastIndexOf('>');
				if (lastBody != xfa.length() - 1) {
					xfa = xfa.substring(0,lastBody+1);
				}

				StringReader reader = new StringReader(xfa);
				//  Create a SAX source from the input XFA XML
				InputSource xfaSrc = new InputSource(reader);

				//  Parse the XFA content
				xmlReader.parse(xfaSrc);
			}
		} catch (Throwable t) {
			DebugLog.log(t);
		}
	}
	
	
	
	 /**
	   * Extract only text (with spacing) from an unstructured XFA string
	   */
	  public static String toFlat(String unstructuredXfa) {
	    // Returns null for empty input and also on any parse failure.
	    if (PdfUtil.isEmpty((Object) unstructuredXfa)) {
	      return null;
	    }
	    
	    try {
	        FlatTextHandler textHandler = new FlatTextHandler();

	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        //  Do not resolve external entities or DTDs
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	        SAXParser saxParser = spf.newSAXParser();
	        // Get the encapsulated SAX XMLReder
	        XMLReader xmlReader = saxParser.getXMLReader();

	        //  Set the content handler
	        xmlReader.setContentHandler(textHandler);

	        //  Remove all characters after the last '>'
	        int lastBody = unstructuredXfa.lastIndexOf('>');
	        if (lastBody != unstructuredXfa.length() - 1) {
	          unstructuredXfa = unstructuredXfa.substring(0, lastBody + 1);
	        }

	        StringReader reader = new StringReader(unstructuredXfa);
	        // Create a SAX source from the input XFA XML
	        InputSource xfaSrc = new InputSource(reader);

	        // Parse the XFA content
	        xmlReader.parse(xfaSrc);
	        return textHandler.getText();
	    } catch (Throwable t) {
	    	  System.out.println("XFAToFlat() - Exception: " + t.getMessage());
	  			System.out.println("   XFA = '" + escapeXml(unstructuredXfa, true) + "'");
	  			return null;
	      }
	  }
	
	
	
	/**
	 * Detect if the given string contains XML
	 */
	public static boolean looksLikeXfa(String xml) {
		if (xml == null) {
			return false;
		}
		
		// This is a heuristic: any plain text that mentions "<?xml" or "</body>" counts as XFA.
		if (xml.contains("<?xml")) {
			return true;
		}

		if (xml.contains("</body>")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Assemble the XFA HTML string into a body element using HTML escaped text
	 */
	public static String buildBodyHtml(String text, String style) {
		String html = xmlDeclaration;

		html += "<body " + xfaNamespaces + " style=\"";
		// A non-empty style is inserted unescaped into both the body and span attributes, so it
		// must not contain a double quote. Only the text is escaped.
		if (PdfUtil.isEmpty((Object)style)) {
			html += defaultStyle;
			html += "\">" + "<p dir=\"ltr\"><span style=\"" + helveticaStyle + "\">" + escapeText(text) + "</span></p>";
		} else {
			html += style + "\">" + "<p dir=\"ltr\"><span style=\"" + style + "\">" + escapeText(text) + "</span></p>";
		}
		
		html += "</body>";
		return html;
	}

	
	/**
	 * Convert the document into well-formed XFA XML body
	 */
	public static void writeXfa(Writer out, Document doc, int start, int len) throws IOException, BadLocationException {
		String fontFamily = null;
		Double fontExtrudeAmount, fontLean;
		String style, decoration;
		
		// The start must be non-negative and start+len must not pass the document end position.
		if (start < 0 || start + len > doc.getEndPosition().getOffset()) {
			throw new BadLocationException("XfaRtConvert.writeXFA", start + len);
		}

		// An empty document still produces a valid body holding one empty paragraph and span.
		if (doc.getLength() == 0) {
			out.append(xmlDeclaration);
			out.append("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"");
			out.append(" xfa:APIVersion=\"Acme:12.1.0\" xfa:spec=\"2.0.2\"");

			out.append(" style=\"").append(defaultStyle).append("\">");

			out.append("<p dir=\"ltr\"><span style=\"" + helveticaStyle + "\"").append('>').append("</span></p>").append("</body>");
			
			out.flush();
			
			
			return;
		}
		
		Set<String> families = new HashSet<String>();
		out.append(xmlDeclaration);
		out.append("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"");
		out.append(" xfa:APIVersion=\"Acme:12.1.0\" xfa:spec=\"2.0.2\"");

		String valign = (String) doc.getProperty("text-valign");
		
		// Only "middle" and "bottom" are written. Any other value, or none, falls back to the
		// default style, which implies top.
		if (valign != null && (valign.equals("middle") || valign.equals("bottom"))) {
			
			out.append(" style=\"font-size:12.0pt;" + "text-valign" + ":" + valign + ";text-align:left;color:#000000;font-weight:" +
					"normal;font-style:normal;font-family:Helvetica,sans-serif;font-stretch:normal\">");
		} else {
			out.append(" style=\"").append(defaultStyle).append("\">");
		}

		//  Write the body content
		int i;

		Element docEL = doc.getDefaultRootElement();
		
		for (i = 0; i < docEL.getElementCount(); i++) {
			Element paraElem = docEL.getElement(i);
		
			int alignment = StyleConstants.getAlignment(paraElem.getAttributes());
			
			if (paraElem.getElementCount() > 0) {
				boolean bParaOpen = false;
				
				ElementIterator childIter = new ElementIterator(paraElem);
				// first() returns the paragraph itself, so the next() calls below visit its child
				// runs.
				childIter.first();
				
				Element childElem;
				do {
					childElem = childIter.next();
					
					// The run starting at the document length is the implicit final newline of a
					// Swing document and is skipped.
					if (childElem != null && childElem.getStartOffset() != doc.getLength()) {
						try {
							int startOffset = Math.max(childElem.getStartOffset(), start);
							int endOffset = Math.min(childElem.getEndOffset(), start + len);
							String txt = endOffset > startOffset ? doc.getText(startOffset, endOffset - startOffset) : "";

							// A paragraph whose runs are all empty writes no <p> element at all.
							if (!txt.isEmpty()) {
								if (!bParaOpen) {
									out.append("<p>");
									bParaOpen = true;
								}
								
								AttributeSet attrAemaSet = childElem.getAttributes();
								style = "";
	
								fontFamily = StyleConstants.getFontFamily(attrAemaSet);
								families.add(fontFamily);
								
								style += "font-family" + ":" + escapeText(fontFamily);
								
								style += ";" + "font-weight" + ":";
								
								style += StyleConstants.isBold(attrAemaSet) ? "bold" : "normal";
								
								style += ";" + "font-style" +  ":";
								
								style += StyleConstants.isItalic(attrAemaSet) ? "italic" : "normal";
								
								style += ";" + "font-size" + ":" + Float.toString(StyleHelper.getFontSize(attrAemaSet)) + "pt";
								
								
								Color color = StyleConstants.getForeground(attrAemaSet);
	
								
								// For example, RGB(255, 0, 128) is written as "#FF0080".
								style += ";" + "color" + ":#" + String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
								// Alignment comes from the paragraph, so every span in the
								// paragraph repeats the same text-align.
								switch (alignment) {
									case StyleConstants.ALIGN_CENTER:
										style += ";" + "text-align" + ":" + "center";
										break;
								
									case StyleConstants.ALIGN_RIGHT:
										style += ";" + "text-align" + ":" + "right";
										break;
									
									case StyleConstants.ALIGN_LEFT:
									default:
										style += ";" + "text-align" + ":" + "left";
										break;
								}
								decoration = "";
								if (StyleConstants.isUnderline(attrAemaSet)) {
									decoration += "underline";
								}
								if (StyleConstants.isStrikeThrough(attrAemaSet)) {
									// When both are set, the value becomes "underline
									// line-through".
									if (decoration.length() > 0) {
										decoration += " ";
									}
									decoration += "line-through";
								}
								if (!decoration.isEmpty()) {
									style += ";" + "text-decoration" + ":" + decoration;
								}

								//  Write font highlight color
								color = FontSizeUtil.getHighlightColor(attrAemaSet);
								if (color != null) {
									style += ";" + FontSizeUtil.highlightColorAttr + ":#" + String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
								}
								
								//  Write highlight width
								fontExtrudeAmount = FontSizeUtil.getHighlightWidth(attrAemaSet);
								if (fontExtrudeAmount != null) {
									style += ";" + FontSizeUtil.highlightWidthAttr + ":" + (String.format(Locale.ROOT, "%.1fpt", fontExtrudeAmount));
								}

								fontExtrudeAmount = FontSizeUtil.getHighlightHeight(attrAemaSet);
								if (fontExtrudeAmount != null) {
									style += ";" + FontSizeUtil.highlightHeightAttr + ":" + String.format(Locale.ROOT, "%.1fpt", fontExtrudeAmount);
								}

								//  Write font-lean
								fontLean = FontSizeUtil.getFontLean(attrAemaSet);
								if (fontLean != null) {
									style +=";" + FontSizeUtil.fontLeanAttr + ":" + String.format(Locale.ROOT, "%.1f",fontLean);
								}

								fontExtrudeAmount = FontSizeUtil.getFontExtrude(attrAemaSet);
								if (fontExtrudeAmount != null) {
									style += ";" + FontSizeUtil.fontExtrudeAttr + ":" + String.format(Locale.ROOT, "%.1fpt", fontExtrudeAmount);
								}

								//  Font baseline shift attribute
								Float fontBaselineShiftVal = FontSizeUtil.getBaselineShift(attrAemaSet);
								if (fontBaselineShiftVal != null) {
									style += ";" + FontSizeUtil.baselineShiftAttr + ":" + String.format(Locale.ROOT, "%.1fpt", fontBaselineShiftVal);
								}

								//  Font underline type (dotted, dashed, etc)
								Integer fontUnderlineType = FontSizeUtil.getUnderlineType(attrAemaSet);
								if (fontUnderlineType != null) {
									style += ";" + FontSizeUtil.underlineTypeAttr + ":" + fontUnderlineType;
								}

								out.append("<span style=\"").append(style).append("\">");
								out.append(escapeText(txt));
								out.append("</span>");
							}
						} catch (BadLocationException e) {
						}
					}
				} while (childElem != null);
				
				if (bParaOpen) {
					out.append("</p>");
				}
			}
		}
		
		out.append("</body>");
		
		out.flush();
	}
	
	
	/**
	 * Convert an XML document (string) into an XmlElement
	 */
	public static XmlElement getBodyElement(String xml) {
		if (PdfUtil.isEmpty((Object) xml)) {
			return null;
		}
		
		try {
			XmlElement rt = new XmlElement();
			rt.parse(xml);

			return rt;
		} catch (Throwable t) {
			System.out.println("XFAConvert.getBodyElement() - Exception: " + t.getMessage());
			System.out.println("   XFA = '" + escapeXml(xml, true) + "'");
			return null;
		}
	}
	
	/**
	 * Escape the specified text so that it can be inserted into an XML document without
	 * causing errors.
	 */
	public static String escapeText(String txt) {
		return escapeXml(txt, false);
	}
	
	/**
	 * Escape the specified XML data string so that it can be inserted into an XML document without
	 * causing errors.
	 * 
	 * @param xmlText			XML text
	 * @param decodeEntities	Leave the special XML characters unescaped
	 */
	public static String escapeXml(String xmlText, boolean decodeEntities) {
		//  Iterate through each char and escape only special characters
		String outStr = "";
		
		// A null input gives an empty string.
		for (int i = 0; xmlText != null && i < xmlText.length(); ++i) {
			char ch = xmlText.charAt(i);
			
			//  Check for control characters - we will replace them with U+FFFD
			if (ch < ' ' && (ch != '\t' && ch != '\n' && ch != '\r')) {
				System.out.printf("Illegal XML char: %s (U+%04X)\r\n", ch + "", (int)ch);
				ch = 0xFFFD;
			}
			
			switch (ch) {
				case '"':
					// With decodeEntities the five special characters are written raw. The log
					// output uses this form, and the result is then not safe to insert into XML.
					if (decodeEntities) {
						outStr += "\"";
					} else {
						outStr += "&quot;";
					}
					break;
					
				case '\'':
					if (decodeEntities) {
						outStr += "'";
					} else {
						outStr += "&apos;";
					}
					break;

				case '&':
					if (decodeEntities) {
						outStr += "&";
					} else {
						outStr += "&amp;";
					}
					break;
					
				case '<':
					if (decodeEntities) {
						outStr += "<";
					} else {
						outStr += "&lt;";
					}
					break;
					
				case '>':
					if (decodeEntities) {
						outStr += ">";
					} else {
						outStr += "&gt;";
					}
					break;
				
					default:
					// Characters 0x20 to 0xFF are written raw. All others, including the kept tab,
					// newline and carriage return, become decimal references, so '\n' becomes
					// "&#10;" and U+20AC becomes "&#8364;".
					if (ch >= 0x20 && ch <= 0xff) {
						outStr += ch;
					} else if (Character.isHighSurrogate(ch) && i + 1 < xmlText.length() && Character.isLowSurrogate(xmlText.charAt(i + 1))) {
						outStr += "&#" + xmlText.codePointAt(i) + ";";
						++i;
					} else {
						outStr += "&#" + String.format("%d", (int)ch) + ";";
					}
					break;
			}
		}
		return outStr;
	}
	
	/**
	 * Replace control characters in a string with [XX]
	 */
	public static String escapeControlChars(String str) {
		String esc = "";
		
		// The string must not be null. For example, a newline becomes "[0A]" and a tab becomes
		// "[09]".
		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (ch >= 0x00 && ch <= 0x1f) {
				esc += String.format("[%02X]", (int)ch);
			} else {
				esc += ch;				
			}
		}

		return esc;
	}

	/**
	 * Debug dump to standard output: vertical alignment, then every element with its text and
	 * attributes.
	 */
	public static void dumpDocument(String desc, Document document) {
		System.out.printf("\n  %s - DUMP Document:\n", desc);
		String textValign = (String)document.getProperty("text-valign");
		System.out.printf("  Vertical alignment: %s\n", textValign);
			
		ElementIterator childIter = new ElementIterator(document);
		childIter.first();
		
		Element childElem;
		do {
			childElem = childIter.next();
			if (childElem != null) { 
				try {
					String elemDesc = childElem.toString().replace("\n", "");
					String txt = document.getText(childElem.getStartOffset(), childElem.getEndOffset() - childElem.getStartOffset());
					
					System.out.printf("  %s :   '%s'\n", elemDesc, escapeControlChars(txt));
					
					dumpAttributes(childElem.getAttributes());
				} catch (BadLocationException e) {}
			}
		} while (childElem != null);
	}
	
	public static void dumpAttributes(AttributeSet attrs) {
		if (attrs.getAttributeCount() == 0) {
			System.out.println("     * No attributes *");
			return;
		}
		System.out.printf("     ");
		Enumeration<?> names = attrs.getAttributeNames();
		while (names.hasMoreElements()) {
			Object key = names.nextElement();
			Object val = attrs.getAttribute(key);
			
			System.out.printf("%s = %s, ", key.toString(), val.toString());
		}
		System.out.println();
	}

	public static String attributesToString(AttributeSet attrs) {
		if (attrs.getAttributeCount() == 0) {
			return "* No attributes *";
		}
		String attrString = "";
		Enumeration<?> names = attrs.getAttributeNames();
		while (names.hasMoreElements()) {
			Object key = names.nextElement();
			Object val = attrs.getAttribute(key);
			
			if (!attrString.isEmpty()) {
				attrString += ", ";
			}
			// Output looks like "key=value, key=value".
			attrString += String.format("%s=%s", key.toString(), val.toString());
		}

		return attrString;
	}
	
	
	/**
	 * Expand span-based strings of spaces to the equivalent number of
	 * spaces in the input string
	 */
	public static String expandSpaceRuns(String str) {
	    while (str != null && str.contains(spaceRunOpen)) {
	      int start = str.indexOf(spaceRunOpen);
	      int end = str.indexOf(spanClose, start);
	      if (end < 0) {
	        break;
	      }

	      //  Get string up to the current run
	      String preText = str.substring(0, start);

	      //  Get number of "&#160;" entities within the run
	      int numSpaces = (int) Math.ceil((end - start - spaceRunOpen.length()) / (1.0f * nbspEntity.length()));

	      for (int i = 0; i < numSpaces; ++i) {
	        preText += " ";
	      }

	      str = preText + str.substring(end + spanClose.length());
	    }

	    return str;
	  }

	
	/**
	 * Convert an unwrapped string of spaces into a string containing
	 * "&#160;" span sequences to represent sequences of more than one space
	 */
	public static String wrapSpaceRuns(String str) {
		 int start;
		 String run, newTxt = "";
		 
		 //  Encode N spaces into: <span></span>
		 //  Execute this algorithm as long as the </span> sequence is still found
		 while (str.contains(spanClose)) {
			 // The run is the text between the last '>' before the first "</span>" and that
			 // "</span>". If no '>' precedes it, the run starts at 0. The input must not be null.
			 start = str.lastIndexOf(">", str.indexOf(spanClose)) + 1;

			 String txt = str.substring(0, start);
			 newTxt += txt;

			 run = str.substring(start, str.indexOf(spanClose));

			 //  Collect the text up to the spaces
			 StringTokenizer st = new StringTokenizer(run, " ", true);
			 String txtWords = "";
			 int spaceCount = 0;
			 
			 while (st.hasMoreTokens()) {
				 String token = st.nextToken();
				 
				 if (PdfUtil.areEqual((Object) token, (Object) " ")) {
					 ++spaceCount;
				 } else {
					 // A single space between words stays a plain space. Two or more become a
					 // space-run span of N-1 entities followed by one literal space, so "a   b"
					 // becomes "a", a span holding two entities and a space, then "b".
					 if (spaceCount == 1) {
						 txtWords += " ";
					 } else if (spaceCount > 1) {
						 txtWords += spaceRunOpen;
						 for (int x = 0; x < spaceCount - 1; ++x) {
							 txtWords += nbspEntity;
						 }
						 txtWords += " " + spanClose;
					 }

					 txtWords += token;
					 spaceCount = 0;
				 }
			 }

			 //  Write the trailing spaces as a space run
			 if (spaceCount > 0) {
				 txtWords += spaceRunOpen;

				 // A lone trailing space still gets a span with one entity and no literal space,
				 // so expandSpaceRuns reads it back as one space.
				 int numSpaces = spaceCount == 1 ? spaceCount : spaceCount - 1;

				 for (int x = 0; x < numSpaces; ++x) {
					 txtWords += nbspEntity;
				 }
				 txtWords += (spaceCount > 1 ? " " : "") + spanClose;
			 }

			 //  Append the modified text followed by the close span
			 //  to the output string
			 newTxt += txtWords + spanClose;

			 //  Continue the span search after the previous close
			 //  span sequence
			 str = str.substring(str.indexOf(spanClose) + spanClose.length());
		 }

		 //  Add the remaining text to the output string
		 return newTxt + str;
	}
}
