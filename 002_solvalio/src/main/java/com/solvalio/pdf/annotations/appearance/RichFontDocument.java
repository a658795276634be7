/*
 * Holds form-field text as a Swing styled document and maps each stretch of it to a concrete font
 * for display and PDF output. Every edit goes through ContextDocumentFilter, which uses limitInput
 * to cut or reject input against the field context's maximum length and, for fields that do not
 * scroll, against the space the text fills; the field's keystroke actions then run on the result.
 * buildRuns splits the text into words, picks a FontRef for each word or, failing that, for each
 * character, and merges neighbouring spans that share a font into a FontRun list; getRuns builds
 * that list lazily and caches it. getFontResource later turns the fonts used by those runs into
 * embedded fonts, building the map from the runs once per document. Java AWT fonts loaded from
 * font files or class-path resources are cached per key.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.FontSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.FontUtil;
import com.solvalio.pdf.font.DocumentGlyphView;
import com.solvalio.pdf.font.EmbedOptions;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.font.FontRef;
import com.solvalio.pdf.font.FontSource;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdf.font.opentype.CmapSupport;
import com.solvalio.pdf.font.opentype.OpenTypeFont;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdfViewer.font.StandardFont;
import com.solvalio.util.DebugLog;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoableEdit;

public class RichFontDocument extends DefaultStyledDocument {

	/**
	 * Key of the document property that holds the XfaContext; length and fit limits apply only
	 * when this property holds a TextFieldContext.
	 */
	private static final String CONTEXT_PROPERTY = "XFACONTEXT";
	public static final String BUILD_PROPERTY = "APBUILD";
	public static final String VALIGN_PROPERTY = "text-valign";
	public static final String TOP = "top";
	public static final String MIDDLE = "middle";
	public static final String BOTTOM = "bottom";

	/**
	 * Supplies every font lookup made by buildRuns.
	 */
	private FontSource fontSource;
	/**
	 * Shared by all documents and set at most once, under classLock, by loadSfntly.
	 */
	private static Class<?> sfntlyClass = null;
	private static String classLock = "";
	/**
	 * Created on the first loadFontFile call; holds only fonts that loaded, so a font file that
	 * failed is read again on the next request.
	 */
	private Map<CmapSupport, Font> fileFonts;
	private Map<OpenTypeFont, Font> resourceFonts;

	/**
	 * Stays null until getRuns or buildRuns runs; buildRuns swaps in a new list each time it runs.
	 */
	private List<FontRun> runs = null;
	/**
	 * Static, so when debugging is on each character with no font is recorded once per JVM rather
	 * than once per document.
	 */
	private static Set<Integer> reportedChars = new HashSet<Integer>();

	/**
	 * Stays null until getFontResource is first asked for a font that is not already a document
	 * font; after that it is reused as built.
	 */
	private Map<FontRef, EmbeddedFontEntry> embeddedFonts = null;

	/**
	 * Resolves the font-collection helper class by name the first time it succeeds. A missing
	 * class becomes a PDFException about the missing jar, and any other failure becomes a
	 * PDFException with its message. The field stays null after a failure, so each later call
	 * tries again and throws again.
	 */
	private static void loadSfntly() throws PDFException
		{
		synchronized (classLock)
			{
			if (sfntlyClass == null)
				{
				try
					{
					sfntlyClass = Class.forName("com.solvalio.sfntly.QSfntly");
					}
				catch (ClassNotFoundException e)
					{
					throw new PDFException("ERROR - Requires qsfntly.jar file in class path or build with qsfntly classes.");
					}
				catch (Exception e)
					{
					throw new PDFException("ERROR - Finding QSFNTLY classes: " + e.getMessage());
					}
				}
			}
		}
	
	/**
	 * Pairs an embedded font with the characters drawn in it, stored as Integer code units;
	 * newlines are never added.
	 */
	class EmbeddedFontEntry
		{
		public EmbeddedFont font;
		public Set<Integer> chars;
		}
	
	/**
	 * The filter is installed here so that every insert, remove and replace made through the
	 * document goes through limitInput and through the filter's own event code.
	 */
	public RichFontDocument(FontSource fontSource)
		{
		super();

		this.fontSource = fontSource;
		setDocumentFilter(new ContextDocumentFilter(this));
		}

	public FontSource getFontSource()
		{
		return fontSource;
		}

	@Override
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
		{
		// The context filter already applies limitInput on the way in, so it is not run twice.
		String limitedStr = getDocumentFilter() instanceof ContextDocumentFilter ? str : limitInput(offset, str);

		// A null result from limitInput means the field is full or the text does not fit, so
		// nothing is inserted.
		if (limitedStr != null)
			{
			super.insertString(offset, limitedStr, a);
			}
		}

	/**
	 * Returns -1 when there is no text-field context; limitInput treats any value below 1 as "no
	 * length limit".
	 */
	private int getContextMaxLength()
		{
		if (getProperty(CONTEXT_PROPERTY) instanceof TextFieldContext)
			return ((TextFieldContext) getProperty(CONTEXT_PROPERTY)).getMaxLength();
		else
			return -1;
		}

	/* Returns the string truncated to fit the field, or null if nothing can be inserted */
	String limitInput(int offs, String str) throws BadLocationException
		{
		// Example: with a maximum of 5 and 3 characters present, inserting "abcd" is cut to
		// substring(0, 2) = "ab"; once the length reaches 5, every insert beeps and returns null.
		if (getContextMaxLength() >= 1)
			{
			if (getLength() >= getContextMaxLength())
				{
				Toolkit.getDefaultToolkit().beep();
				return null;
				}
			else if (getLength() + str.length() > getContextMaxLength()) 
				{
				str = str.substring(0, getContextMaxLength() - getLength());
				}
			}

		if (getProperty(CONTEXT_PROPERTY) instanceof TextFieldContext)
			{
			// The fit checks below run only for fields that do not scroll; a scrolling field is
			// limited only by its maximum length.
			if (((TextFieldContext) getProperty(CONTEXT_PROPERTY)).doNotScroll())
				{
				/*
				 * The field does not scroll, so restrict the text to what fits in it.
				 */
				
				if (((TextFieldContext) getProperty(CONTEXT_PROPERTY)).isMultiLine())
					{
					// Measures the text as it would look after the insert at offs, not the current
					// text.
					StringBuffer buffer = new StringBuffer(getText(0, getLength()));
					buffer.insert(offs, str);
	
					TextFieldContext context = (TextFieldContext) getProperty(CONTEXT_PROPERTY);
	
					double width = context.getContentArea().getWidth();
					double height = context.getContentArea().getHeight();
	
					// At 90 or 270 degrees the text runs along the other axis, so width and height
					// swap.
					if (context.getRotation() % 180 != 0)
						{
						width = context.getContentArea().getHeight();
						height = context.getContentArea().getWidth();
						}
	
					Vector<String> lines = context.wrapText(buffer.toString(), width, null);
	
					int numLines = lines.size();
	
					// A trailing newline starts one more line, which is counted here before the
					// height check.
					if (buffer.toString().endsWith("\n"))
						numLines++;
	
					// A margin derived from the spacing's leading is added to the measured text
					// height before comparing with the field height.
					double maxHeight = context.getSpacing().adjustLeading(2.0);
	
					if (measureLines(numLines) + maxHeight > height)
						{
						Toolkit.getDefaultToolkit().beep();
	
						if (getLength() == 0)
							{
							numLines -= 1;
	
							for (; numLines > 0; numLines--)
								if (measureLines(numLines) + maxHeight <= height)
									break;
	
							// Build String
							str = "";
							for (int i = 0; i < numLines; i++)
								str += lines.get(i).toString();
							}
						else
							return null;
						}
	
					}
				else
					{
					//  Single line: limit by the width of the string
					double width = ((TextFieldContext) getProperty(CONTEXT_PROPERTY)).getContentArea().getWidth();
	
					// In the rotated case the limit comes from the field rectangle's height rather
					// than from the content area.
					if (((TextFieldContext) getProperty(CONTEXT_PROPERTY)).getRotation() % 180 != 0)
						width = ((TextFieldContext) getProperty(CONTEXT_PROPERTY)).getRectangle().getHeight();
	
					StringBuffer buffer = new StringBuffer(getText(0, getLength()));
					buffer.insert(offs, str);
					// The test uses >=, so text exactly as wide as the field is treated as too
					// wide.
					if (((TextFieldContext) getProperty(CONTEXT_PROPERTY)).stringWidth(buffer.toString()) >= width)
						{
						Toolkit.getDefaultToolkit().beep();
	
						if (getLength() == 0)
							{
							//  Shorten the string until it fits, keeping at least one char
							
							for (int i = str.length() - 1; i > 0; i--)
								{
								str = str.substring(0, i);
								if (((TextFieldContext) getProperty(CONTEXT_PROPERTY)).stringWidth(str) < width)
									break;
								}
	
							}
						else
							return null;
						}
	
					}

				}

			// The field's component must be a FormFieldEditor. Its keystroke actions receive the
			// fitted text, the current text and the offset, and their return value is what gets
			// inserted; insertText skips a null or empty result.
			str = ((FormFieldEditor) (((TextFieldContext) getProperty(CONTEXT_PROPERTY)).getComponent())).runKeystrokeActions(str,
							getText(0, getLength()), offs);

			}

		return str;
		}

	/**
	 * Sums per-line heights using the metrics of the first run's font at that run's font size.
	 * This path is used only when a run with a font exists; otherwise the context's own line
	 * metrics are used.
	 */
	private double measureLines(int numLines)
		{
		if (getRuns() != null && getRuns().size() > 0 && getRuns().get(0).resource != null)
			{
			FontRef font = getRuns().get(0).resource;
			
			float fontSize = StyleHelper.getFontSize(getRuns().get(0).attributes);
			
			FontMetrics fm = font.getMetrics(fontSize, new AffineTransform(), null);

			float ascender = fm.getAscent();
			float descender = Math.abs(fm.getDescent());
			// When the font reports no leading, 20% of the ascent stands in for it.
			float naturalLeading = fm.getLeading() == 0 ? ascender * .20f : fm.getLeading();
			float addedLeading = 0;

			// Added leading pads a font whose ascent plus descent falls short of its point size.
			// Example: size 10, ascent 7, descent 2 gives 1.
			if (ascender + descender < fontSize)
				{
				addedLeading = fontSize - descender - ascender;
				}
			
			XfaContext context = getContext();

			double y = 0;
			for (int line = 0; line < numLines; line++)
				{
				float lineHeight;
				if(line == 0)
					{
					// The first line uses the larger of natural and added leading, optionally
					// adjusted by the spacing's leading. Example: size 10, ascent 8, descent 2 and
					// leading 0 give natural 1.6 and added 0, so the first line measures 8 + 1.6.
					float multiline2RuleHeight = naturalLeading > addedLeading ? naturalLeading : addedLeading;
					if(context instanceof TextFieldContext && ((TextFieldContext)context).getSpacing().getLeading() != null)
						{
						multiline2RuleHeight = (float) ((TextFieldContext)context).getSpacing().adjustLeading(multiline2RuleHeight);									
						}
					lineHeight = ascender + multiline2RuleHeight;
					}
				else
					{
					lineHeight = ascender + addedLeading;
					}

				// A last line that is not also the first adds only its descent; every other line
				// adds descent plus natural leading. Continuing the example, one line gives 9.6 +
				// 2 + 1.6 = 13.2, and two lines give 13.2 + (8 + 0 + 2) = 23.2.
				if (line == numLines - 1 && line != 0)
					{
					lineHeight = lineHeight + descender;
					}
				else
					{
					lineHeight = lineHeight + descender + naturalLeading;
					}
				
				if(context instanceof TextFieldContext)
					{
					TextFieldContext txtContext = (TextFieldContext)context;
					// An explicit line height from the spacing replaces each line's computed
					// height through applyLineHeight.
					if(txtContext.getSpacing().hasLineHeight())
						{
						lineHeight = (float) txtContext.getSpacing().applyLineHeight(lineHeight);
						}
					}

				y += (double) lineHeight;
				}
			
			return y;
			}
		
		// Fallback with no usable run font: the context's first-line height plus one line height
		// for each further line. This path requires the context property to be a TextFieldContext.
		return ((TextFieldContext) getProperty(CONTEXT_PROPERTY)).getLineMetrics().getFirstLineHeight()
				+ (numLines - 1) * ((TextFieldContext) getProperty(CONTEXT_PROPERTY)).getLineHeight();
		}

	/**
	 * A face index of -1 means the file is read directly. Otherwise one face is taken out of a
	 * font collection by the reflective helper, saved to a byte stream, and then given to
	 * createFont. Any failure prints a message and returns null without caching it.
	 */
	public Font loadFontFile(CmapSupport localFile)
		{
		if (fileFonts == null)
			fileFonts = new HashMap<CmapSupport, Font>();

		if (fileFonts.containsKey(localFile))
			{
			return fileFonts.get(localFile);
			}

		Font font = null;
		try
			{
			InputStream inputStream = null;

			if (localFile.getFaceIndex() == -1)
				{
				inputStream = new FileInputStream(localFile.getFilePath());
				}
			else
				{
				loadSfntly();

				// Load the font from the collection through QSfntly, looked up by reflection
				Object font0 = null;
				
				try
					{
					// A static method invoked by reflection with a path, a face index and a flag.
					// Its failure becomes a PDFException, which the outer catch turns into a null
					// result.
					font0 = sfntlyClass.getMethod("loadFont", String.class, Integer.class, Boolean.class).invoke(sfntlyClass, localFile.getFilePath(), new Integer(localFile.getFaceIndex()), new Boolean(true));
					}
				catch (Exception e)
					{
					throw new PDFException(e.getMessage());
					}

				ByteArrayOutputStream modifiedFontStream = (ByteArrayOutputStream)sfntlyClass.getMethod("saveFontToStream", Object.class).invoke(sfntlyClass, font0);
				
				inputStream = new ByteArrayInputStream(modifiedFontStream.toByteArray());
				}
			
			font = Font.createFont(Font.TRUETYPE_FONT, inputStream);
			inputStream.close();
			}
		catch (Exception ex)
			{
			System.out.printf("Error loading w/createFont():  %s - %s\n  File = %s\n", ex.getClass().getSimpleName(), ex.getMessage(), localFile.getFilePath());
			return null;
			}

		fileFonts.put(localFile, font);
		return font;
		}

	/**
	 * Reads a TrueType font from a class-path resource, resolved relative to PdfFontFactory, and
	 * caches it per OpenTypeFont key; a failure returns null and is not cached.
	 */
	public Font loadResourceFont(OpenTypeFont ref)
		{
		if (resourceFonts == null)
			resourceFonts = new HashMap<OpenTypeFont, Font>();

		if (resourceFonts.containsKey(ref))
			{
			return resourceFonts.get(ref);
			}

		Font font = null;
		try
			{
			InputStream stream = PdfFontFactory.class.getResourceAsStream(ref.getResourceName());
			font = Font.createFont(Font.TRUETYPE_FONT, stream);
			stream.close();
			}
		catch (Exception ex)
			{
			System.out.printf("Error loading JavaResource font w/createFont():  %s - %s\n  Res = %s\n", ex.getClass().getSimpleName(), ex.getMessage(),
							ref.getResourceName(), ref.getFaceIndex());
			return null;
			}

		resourceFonts.put(ref, font);
		return font;
		}

	/**
	 * Builds the list on the first call only; later calls return the cached list until buildRuns
	 * is called again.
	 */
	public List<FontRun> getRuns()
		{
		if (runs == null)
			buildRuns("getRunList()/on-demand");

		return runs;
		}

	/**
	 * source is used only in the debug timing message.
	 */
	public void buildRuns(String source)
		{
		long startTime = System.currentTimeMillis();

		// The list is replaced before the text is read, so a read failure or empty text leaves an
		// empty list rather than null, and getRuns will not rebuild it.
		runs = new ArrayList<FontRun>();

		// Extract all of the document text.
		String fullText = "";
		try
			{
			// The end position of an AbstractDocument lies one past its last character, after the
			// implicit trailing newline. The text read here therefore normally ends in "\n", and a
			// document holding only that newline counts as empty.
			fullText = getText(0, getEndPosition().getOffset());
			}
		catch (BadLocationException e)
			{
			return;
			}

		// If nothing to do, exit here.
		if (fullText.isEmpty() || fullText.equals("\n"))
			{
			return;
			}

		// Split the text into words of white-space or non-white-space characters; a non-white-space word
		// also ends where the font attributes change.
		List<String> words = new ArrayList<String>();
		String word = "";
		// 0 means no character has been seen yet, 1 means inside whitespace, and 2 means inside
		// non-whitespace.
		int state = 0;

		MutableAttributeSet wordAttributes = null;
		for (int i = 0; i < fullText.length(); i++)
			{
			char ch = fullText.charAt(i);
			AttributeSet attributes = getCharacterElement(i).getAttributes();

			switch (state)
				{
				case 0: // First character, could be space or non-space
					{
					wordAttributes = copyFontAttributes(attributes);
					word += ch;
					if (Character.isWhitespace(ch))
						state = 1; // Started with white-space
					else
						state = 2;
					break;
					}
				case 1: // Continue accumulation of white-space characters
					{
					if (!Character.isWhitespace(ch))
						{
						//  Ending a white-space
						words.add(word);

						state = 2; // Transition to non-whitespace
						word = "" + ch;
						wordAttributes = copyFontAttributes(attributes);
						}
					else
						{
						word += ch;
						}
					break;
					}
				case 2: // Continue accumulation of non-white-space

					if (Character.isWhitespace(ch))
						{
						//  Ending a non-white-space
						words.add(word);

						state = 1; // Transition to whitespace
						word = "" + ch;
						wordAttributes = copyFontAttributes(attributes);
						}
					else
						{
						// containsAttributes checks that this character carries every font
						// attribute copied from the word's first character, with equal values. A
						// character that loses or changes one of those attributes starts a new
						// word; a character that only adds attributes does not. Whitespace words
						// never split on attributes.
						if (!attributes.containsAttributes(wordAttributes))
							{
							words.add(word);
							word = "" + ch;
							wordAttributes = copyFontAttributes(attributes);
							}
						else
							word += ch;
						}
					break;
				}
			}

		// Flushes the last word whenever at least one character was read.
		if (state > 0)
			{
			words.add(word);
			}

		// Assign a font to each word, merging adjacent runs that use the same font.
		int wordEnd = 0;
		FontRef prevResource = null;
		for (String w : words)
			{
			// Words cover the text end to end, so each word starts where the previous one ended.
			int wordStart = wordEnd;
			wordEnd = wordStart + w.length();

			String strippedStr = w.replace("\n", "");
			AttributeSet attributes = getCharacterElement(wordStart).getAttributes();

			// Words made only of newlines get no font.
			if (strippedStr.length() == 0)
				{
				runs.add(new FontRun(wordStart, wordEnd, null, attributes));
				// Resetting prevResource keeps runs on either side of a newline-only word from
				// merging.
				prevResource = null;
				continue;
				}

			// Get the attributes and try to find a font resource that has the requested attributes and contains all of the characters in the desired string.
			String fontFamily = StyleConstants.getFontFamily(attributes);
			boolean italic = StyleConstants.isItalic(attributes);
			boolean bold = StyleConstants.isBold(attributes);

			Set<Character> charSet = new HashSet<Character>();
			for (int c = 0; c < strippedStr.length(); c++)
				charSet.add(new Character(strippedStr.charAt(c)));

			// First choice: a font of the requested family and style that covers every character
			// of the word.
			FontRef resource = fontSource.findFont(charSet, fontFamily, bold, italic);

			if (resource != null)
				{
				// Try to combine this resource with the previous one if the same.
				if (prevResource != null && prevResource.equals(resource))
					{
					runs.get(runs.size() - 1).end += w.length();
					continue;
					}

				runs.add(new FontRun(wordStart, wordEnd, resource, attributes));
				prevResource = resource;
				continue;
				}

			//  If family has the subset prefix, try without it.
			if (FontInfo.hasSubsetPrefix(fontFamily))
				{
				resource = fontSource.findFont(charSet, FontInfo.stripSubsetPrefix(fontFamily), bold, italic);

				if (resource != null)
					{
					// Try to combine this resource with the previous one if the same.
					if (prevResource != null && prevResource.equals(resource))
						{
						runs.get(runs.size() - 1).end += w.length();
						continue;
						}

					runs.add(new FontRun(wordStart, wordEnd, resource, attributes));
					prevResource = resource;
					continue;
					}
				}

			// Look for any font that covers all characters of the word.
			List<FontRef> fontVec = fontSource.findFontsCovering(charSet);
			if (fontVec != null && fontVec.size() > 0)
				{
				FontRef bestResource = null;
				List<String> subFamilies = FontSettings.getSubFontFamilyList();

				//  First, scan the substitution family list for one that matches both bold and italic.
				if (bestResource == null)
					for (String subFamily : subFamilies)
						{
						for (FontRef tempResource : fontVec)
							{
							if (tempResource.getFamilyName().equals(subFamily) && tempResource.isBold() == bold && tempResource.isItalic() == italic)
								{
								bestResource = tempResource;
								break;
								}
							}

						if (bestResource != null)
							break;
						}

				//  Next, scan the substitution family list for one that matches either bold or italic.
				if (bestResource == null)
					for (String subFamily : subFamilies)
						{
						for (FontRef tempResource : fontVec)
							{
							if (tempResource.getFamilyName().equals(subFamily) && (tempResource.isBold() == bold || tempResource.isItalic() == italic))
								{
								bestResource = tempResource;
								break;
								}
							}

						if (bestResource != null)
							break;
						}

				//  Next, scan the substitution family list waiving *both* bold and italic.
				if (bestResource == null)
					for (String subFamily : subFamilies)
						{
						for (FontRef tempResource : fontVec)
							{
							if (tempResource.getFamilyName().equals(subFamily))
								{
								bestResource = tempResource;
								break;
								}
							}

						if (bestResource != null)
							break;
						}

				//  Waive font family, but try to honor the bold and italic
				if (bestResource == null)
					for (FontRef tempResource : fontVec)
						{
						if (tempResource.isBold() == bold && tempResource.isItalic() == italic)
							{
							bestResource = tempResource;
							break;
							}
						}

				//  Then match either bold or italic.
				if (bestResource == null)
					for (FontRef tempResource : fontVec)
						{
						if (tempResource.isBold() == bold || tempResource.isItalic() == italic)
							{
							bestResource = tempResource;
							break;
							}
						}

				//  Then accept the first one that has no local file or an embeddable one.
				if (bestResource == null)
					for (FontRef tempResource : fontVec)
						{
						if (tempResource.getLocalFile() == null || tempResource.getLocalFile().isEmbeddingAllowed())
							{
							bestResource = tempResource;
							break;
							}
						}

				if (bestResource != null)
					{
					if (bestResource.isLocal() && !bestResource.getLocalFile().isEmbeddingAllowed())
						{
						// With assertions enabled, choosing a local font that forbids embedding
						// stops here.
						assert false;
						}

					// Try to combine this resource with the previous one if the same.
					if (prevResource != null && prevResource.equals(bestResource))
						{
						runs.get(runs.size() - 1).end += w.length();
						continue;
						}

					runs.add(new FontRun(wordStart, wordEnd, bestResource, attributes));
					prevResource = bestResource;
					continue;
					}
				}

			// Fall back to choosing a font for each character.
			for (int c = 0; c < w.length(); c++)
				{
				char ch = w.charAt(c);
				FontRef chRes = null;

				//  If we got a font for the entire string and it has the character we need, use it.
				if (resource != null && resource.getCharSet().contains(ch))
					chRes = resource;
				else
					{
					// Per-character order: the requested family matching both styles, then either
					// style, then any style; then the same three steps over the
					// substitution-family list; then the first font with no local file or an
					// embeddable one.
					List<FontRef> matchingFonts = fontSource.findFontsForChar(new Character(ch));

					FontRef bestResource = null;
					String r;

					if (matchingFonts.size() > 0)
						{
						//  Find matches in family, italic and bold.
						for (FontRef tempResource : matchingFonts)
							{
							r = tempResource.getFamilyName();
							if (r != null && r.equals(fontFamily) && tempResource.isBold() == bold && tempResource.isItalic() == italic)
								{
								bestResource = tempResource;
								break;
								}
							}

						//  Find matches in family, and either italic or bold.
						if (bestResource == null)
							{
							for (FontRef tempResource : matchingFonts)
								{
								r = tempResource.getFamilyName();
								if (r != null && r.equals(fontFamily) && (tempResource.isBold() == bold || tempResource.isItalic() == italic))
									{
									bestResource = tempResource;
									break;
									}
								}
							}

						//  Find matches in family with no waivers.
						if (bestResource == null)
							{
							for (FontRef tempResource : matchingFonts)
								{
								r = tempResource.getFamilyName();
								if (r != null && r.equals(fontFamily))
									{
									bestResource = tempResource;
									break;
									}
								}
							}
						}

					if (bestResource == null && matchingFonts.size() > 0)
						{
						List<String> subFamilies = FontSettings.getSubFontFamilyList();

						//  First, scan the substitution family list for one that matches both bold and italic.
						if (bestResource == null)
							for (String subFamily : subFamilies)
								{
								for (FontRef tempResource : matchingFonts)
									{
									if (tempResource.getFamilyName().equals(subFamily) && tempResource.isBold() == bold && tempResource.isItalic() == italic)
										{
										bestResource = tempResource;
										break;
										}
									}

								if (bestResource != null)
									break;
								}

						//  Next, scan the substitution family list for one that matches either bold or italic.
						if (bestResource == null)
							for (String subFamily : subFamilies)
								{
								for (FontRef tempResource : matchingFonts)
									{
									if (tempResource.getFamilyName().equals(subFamily) && (tempResource.isBold() == bold || tempResource.isItalic() == italic))
										{
										bestResource = tempResource;
										break;
										}
									}

								if (bestResource != null)
									break;
								}

						//  Next, scan the substitution family list waiving *both* bold and italic.
						if (bestResource == null)
							for (String subFamily : subFamilies)
								{
								for (FontRef tempResource : matchingFonts)
									{
									if (tempResource.getFamilyName().equals(subFamily))
										{
										bestResource = tempResource;
										break;
										}
									}

								if (bestResource != null)
									break;
								}

						if (bestResource == null)
							{
							for (FontRef tempResource : matchingFonts)
								{
								if (tempResource.getLocalFile() == null || tempResource.getLocalFile().isEmbeddingAllowed())
									{
									bestResource = tempResource;
									break;
									}
								}
							}
						}

					// Fall back to the built-in font.
					chRes = bestResource;
					if (chRes == null)
						{
						// Class-path resource font with face index -1, used when no font covers
						// the character.
						chRes = new FontRef("/fonts/qutil.ttf", -1);

						// The warning is printed at most once per character per JVM, and only when
						// both debug and verbose logging are on.
						if (DebugLog.isDebug())
							{
							Integer key = new Integer(ch);
							if (!reportedChars.contains(key))
								{
								reportedChars.add(key);
								if (DebugLog.isVerbose())
									System.out.printf("WARNING:  selectFonts() - no font found for character U+%04X\n", (int) ch);
								}
							}
						}
					}

				if (chRes.isLocal() && !chRes.getLocalFile().isEmbeddingAllowed())
					{
					assert false;
					}

				// Try to combine this resource with the previous one if the same.
				if (prevResource != null && prevResource.equals(chRes))
					runs.get(runs.size() - 1).end += 1;
				else
					{
					// A new single-character run takes the attributes of its own character rather
					// than those of the word's first character.
					attributes = getCharacterElement(wordStart + c).getAttributes();
					runs.add(new FontRun(wordStart + c, wordStart + c + 1, chRes, attributes));
					prevResource = chRes;
					}
				}
			}

		if (DebugLog.isDebug())
			FontUtil.printElapsedIfOver(startTime, "selectFonts() - " + source, 100);
		}

	/**
	 * The view is created with the attributes of the character at the glyph view's start offset.
	 */
	public DocumentGlyphView createView(GlyphView forThisText)
	{
		AttributeSet attrs = getCharacterElement(forThisText.getStartOffset()).getAttributes();
		return new DocumentGlyphView(this, forThisText, attrs);
	}

	/**
	 * Reads the runs field directly, so getRuns or buildRuns must have run first.
	 */
	void dumpRuns()
		{
		String str;

		if (runs.size() == 0)
			{
			return;
			}

		System.out.println("DocFontRun List");
		System.out.println("---------------");
		for (FontRun fRun : runs)
			{
			try
				{
				str = getText(fRun.start, fRun.end - fRun.start);
				System.out.printf("     [%3d,%3d] '%s' :  (%s)\n", fRun.start, fRun.end, TextFormatter.escapeControlChars(str), TextFormatter.attributesToString(copyFontAttributes(fRun.attributes)));

				if (fRun.resource == null)
					System.out.printf("                             --> No Font\n");
				else
					System.out.printf("                             --> %s (%s)\n", fRun.resource.getFullName(), fRun.resource.getSourceType());
				}
			catch (BadLocationException e)
				{
				assert false;
				}
			}
		}

	/**
	 * Covers the half-open range [start, end) of document offsets. resource is null for runs made
	 * only of newlines, and attributes come from the run's first character.
	 */
	public class FontRun
		{
		public int start;
		public int end;
		public FontRef resource;
		public AttributeSet attributes;

		public FontRun(int pStart, int pEnd, FontRef pResource, AttributeSet pAttributes)
			{
			start = pStart;
			end = pEnd;
			resource = pResource;
			attributes = pAttributes;
			}
		}

	/**
	 * Debug output in three parts. It first groups the characters drawn by each font, leaving out
	 * newlines. It then prints each text line with a row beneath it giving, for each character,
	 * the hex index of its font: "*" for a newline without a font and "X" for any other character
	 * without one. Finally it lists each font's source and characters. Like dumpRuns, it needs
	 * runs to be built.
	 */
	void dumpFontMap()
		{
		if (runs.size() == 0)
			{
			return;
			}

		System.out.println("Display Font Map");
		System.out.println("----------------");

		// Build a list of all of the characters used in the document for each font.
		Map<FontRef, EmbeddedFontEntry> fontMap = new HashMap<FontRef, EmbeddedFontEntry>();
		for (FontRun fRun : runs)
			{
			// Runs without a font are skipped.
			if (fRun.resource == null)
				continue;

			// Add the characters used in this run to the map according to the resource used (or start a new entry).
			String chunk = null;

			try
				{
				chunk = getText(fRun.start, fRun.end - fRun.start);
				}
			catch (BadLocationException e)
				{
				break;
				}

			boolean newEntry = false;
			EmbeddedFontEntry entry = null;
			if (fontMap.containsKey(fRun.resource))
				entry = fontMap.get(fRun.resource);
			else
				{
				entry = new EmbeddedFontEntry();
				entry.chars = new HashSet<Integer>();
				entry.font = fRun.resource.getDocFont();
				newEntry = true;
				}

			for (int c = 0; c < chunk.length(); c++)
				{
				char ch = chunk.charAt(c);

				if (ch != '\n')
					entry.chars.add(new Integer(ch));
				}

			// A font whose runs hold only newline characters gets no entry and is printed as
			// *NONE* below.
			if (newEntry && entry.chars.size() > 0)
				fontMap.put(fRun.resource, entry);
			}

		// Generate/print the display map (character/font mapping)
		StringBuilder sb1 = new StringBuilder(" ");
		StringBuilder sb2 = new StringBuilder(" ");

		List<FontRef> documentFonts = new ArrayList<FontRef>();
		for (int pos = 0; pos < getLength(); pos++)
			{
			// Get and append the display character.
			int fontPos = -1;
			char ch;

			String txt = null;
			try
				{
				txt = getText(pos, 1);
				}
			catch (BadLocationException e)
				{
				assert false;
				}
			ch = txt.charAt(0);
			sb1.append(" ");

			// Control characters and space are shown as their Unicode control pictures.
			if (ch < '!')
				sb1.append((char) ('\u2400' + ch));
			else
				sb1.append(ch);

			// Search for the current rendering font resource.
			for (FontRun fRun : runs)
				if (fRun.resource != null && pos >= fRun.start && pos < fRun.end)
					{
					if (!documentFonts.contains(fRun.resource))
						documentFonts.add(fRun.resource);

					// Indexes follow the order in which fonts first appear and are printed in hex,
					// so the eleventh font shows as "a".
					fontPos = documentFonts.indexOf(fRun.resource);
					break;
					}

			// Append the index of the character's font, or a marker when it has none.
			sb2.append(" ");
			if (fontPos == -1)
				{
				if (ch == '\n')
					sb2.append("*");
				else
					sb2.append("X");
				}
			else
				sb2.append(Integer.toString(fontPos, 16));

			// Print buffers at each newline character.
			if (ch == '\n')
				{
				System.out.printf("%s\n", sb1.toString());
				System.out.printf("%s\n\n", sb2.toString());
				sb1 = new StringBuilder(" ");
				sb2 = new StringBuilder(" ");
				}
			}

		// Print any remaining data.
		if (sb1.length() > 1)
			{
			System.out.printf("%s\n", sb1.toString());
			System.out.printf("%s\n\n", sb2.toString());
			}

		// Now print the font information for each font listed above, in order.
		for (int i = 0; i < documentFonts.size(); i++)
			{
			FontRef resource = documentFonts.get(i);
			if (resource == null)
				{
				assert false;
				}

			// A font that is neither local, standard 14 nor a document font prints only its
			// character line.
			if (resource.isLocal())
				{
				CmapSupport localFile = resource.getLocalFile();
				System.out.printf("  %2x. Loc:  %s\n", i, localFile.getFullName());
				}
			else if (resource.isStd14())
				{
				StandardFont stdFont = resource.getStdFont();
				System.out.printf("  %2x. Std:  %s\n", i, stdFont.getPdfBaseFont());
				}
			else if (resource.isDocFont())
				{
				EmbeddedFont font = resource.getDocFont();

				try
					{
					System.out.printf("  %2x. DOC:  %s  [%d,%d]\n", i, font.getBaseFontName(), font.getReference().getObjectNumber(),
									font.getReference().getGenerationNumber());
					}
				catch (PDFException e)
					{
					System.out.printf("  %2x. DOC:  {{PDFException calling FontResource.getBaseFontName()}}\n", i);
					e.printStackTrace();
					}
				}

			EmbeddedFontEntry entry = fontMap.get(resource);

			System.out.printf("         ");
			if (entry == null)
				System.out.println("*NONE*");
			else
				FontUtil.printUnicodeChars(entry.chars, true);
			}

		System.out.println();
		}

	/**
	 * Keeps only attributes whose key is a font attribute, except foreground and background. The
	 * word splitting in buildRuns and the run dumps therefore compare these attributes only.
	 */
	@SuppressWarnings("unchecked")
	private MutableAttributeSet copyFontAttributes(AttributeSet a)
		{
		MutableAttributeSet tmp = new SimpleAttributeSet();

		Enumeration names = a.getAttributeNames();
		while (names.hasMoreElements())
			{
			Object name = names.nextElement();

			Object attribute = a.getAttribute(name);
			if (name instanceof AttributeSet.FontAttribute
							&& name != StyleConstants.CharacterConstants.Foreground
							&& name != StyleConstants.CharacterConstants.Background)
				{
				tmp.addAttribute(name, attribute);
				}
			}

		return tmp;
		}

	/**
	 * Groups characters per font as dumpFontMap does, but keeps the result in embeddedFonts. Each
	 * font that has no document font then gets an embedded font: a local file embedded with the
	 * characters it draws, a class-path resource font with no character set, or a standard-14
	 * font. Each uses an encoding chosen from those characters. A failure is logged and leaves
	 * entry.font null.
	 */
	private void buildEmbeddedFonts(PdfFontFactory fPrint)
		{
		embeddedFonts = new HashMap<FontRef, EmbeddedFontEntry>();
		for (FontRun fRun : runs)
			{
			if (fRun.resource == null)
				continue;

			String chunk = null;
			try
				{
				chunk = getText(fRun.start, fRun.end - fRun.start);
				}
			catch (BadLocationException e)
				{
				// A bad run range stops the collection, so later runs add no characters.
				break;
				}

			boolean newEntry = false;
			EmbeddedFontEntry entry = null;
			if (embeddedFonts.containsKey(fRun.resource))
				entry = embeddedFonts.get(fRun.resource);
			else
				{
				entry = new EmbeddedFontEntry();
				entry.chars = new HashSet<Integer>();
				entry.font = fRun.resource.getDocFont();
				newEntry = true;
				}

			for (int c = 0; c < chunk.length(); c++)
				{
				char ch = chunk.charAt(c);

				if (ch != '\n')
					entry.chars.add(new Integer(ch));
				}

			if (newEntry && entry.chars.size() > 0)
				embeddedFonts.put(fRun.resource, entry);
			}

		// Create an embedded font for each font reference that has none yet.
		for (FontRef ref : embeddedFonts.keySet())
			{
			EmbeddedFontEntry entry = embeddedFonts.get(ref);

			// Translate characters from Integer to Character
			Set<Character> unicodeChars = new HashSet<Character>();
			// Characters are converted back to char because the encoding choice and the subsetting
			// calls take a Set of Character.
			for (Integer i : entry.chars)
				unicodeChars.add(new Character((char) i.intValue()));

			// An entry that already holds a document font, taken from its FontRef, is kept as it
			// is.
			if (entry.font != null)
				continue;

			// Else, we need to add a font.
			if (ref.isLocal())
				{
				CmapSupport local = ref.getLocalFile();

				EmbedOptions options = new EmbedOptions();
				options.setEncoding(PdfFontFactory.chooseEncoding(unicodeChars));
				options.setFormat(EmbedOptions.DEFAULT_FORMAT);
				options.setNonsymbolic(true);
				options.setVertical(false);

				// A symbolic font file replaces the nonsymbolic flag with the symbolic one.
				if (local.isSymbolic())
					{
					options.setNonsymbolic(false);
					options.setSymbolic(true);
					}

				try
					{
					entry.font = fPrint.embedFontFromPath(local.getFilePath(), local.getFaceIndex(), options,
								unicodeChars);
					if ((entry.font == null) && DebugLog.isVerbose())
						System.out.printf("ERROR - Creating embedded font for %s\n", local.getFilePath());
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				}
			else if (ref.isResource())
				{
				EmbedOptions options = new EmbedOptions();
				options.setEncoding(PdfFontFactory.chooseEncoding(unicodeChars));
				options.setFormat(EmbedOptions.DEFAULT_FORMAT);
				options.setNonsymbolic(true);
				options.setVertical(false);

				if (ref.isSymbolic())
					{
					options.setNonsymbolic(false);
					options.setSymbolic(true);
					}

				try
					{
					entry.font = fPrint.embedFontResource(ref.getResName(), ref.getResIndex(), options,
								(Set<Character>) null);
					if ((entry.font == null) && DebugLog.isVerbose())
						System.out.printf("ERROR - Creating embedded font for %s\n", ref.getResName());
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				}
			else if (ref.isStd14())
				{
				StandardFont stdFont = ref.getStdFont();
				String allFont = stdFont.getPdfBaseFont();
				// The standard font is looked up by its PDF base-font name.
				int fontIndex = PdfFontFactory.standardFontIndex(allFont);

				String encoding = PdfFontFactory.chooseEncoding(unicodeChars);
				try
					{
					entry.font = fPrint.getStandardFont(fontIndex, encoding);
					}
				catch (Exception e)
					{
					DebugLog.log(e);
					}
				}
			}

		}

	/**
	 * Needs embeddedFonts to exist, which happens after the first getFontResource call for a font
	 * that is not a document font.
	 */
	void dumpSaveMap()
		{
		System.out.println("Font Save Map");
		System.out.println("-------------");
		for (FontRef ref : embeddedFonts.keySet())
			{
			EmbeddedFontEntry entry = embeddedFonts.get(ref);

			if (ref.isLocal())
				{
				CmapSupport localFile = ref.getLocalFile();
				System.out.printf("  Loc:  %-30s", localFile.getFamilyName());
				}
			else if (ref.isStd14())
				{
				StandardFont stdFont = ref.getStdFont();
				System.out.printf("  Std:  %-30s", stdFont.getPdfBaseFont());
				}
			else if (ref.isDocFont())
				{
				EmbeddedFont font = ref.getDocFont();

				try
					{
					System.out.printf("  DOC:  %-30s", font.getBaseFontName());
					}
				catch (PDFException e)
					{
					}
				}

			try
				{
				System.out.printf(" =  %s w/", entry.font.getBaseFontName());
				}
			catch (PDFException e)
				{
				}
			FontUtil.printUnicodeChars(entry.chars, true);
			}
		}

	/**
	 * Document fonts are returned directly. Any other font gets an embedded font from a map built
	 * once, from the runs present at the first such call; a font with no embedded font prints a
	 * message and returns null.
	 */
	public EmbeddedFont getFontResource(FontRef resource, PdfFontFactory pdfDocument)
		{
		if (resource.isDocFont())
			return resource.getDocFont();

		if (embeddedFonts == null)
			buildEmbeddedFonts(pdfDocument);

		EmbeddedFontEntry entry = embeddedFonts.get(resource);

		if (entry.font == null)
			{
			System.out.printf("XfaRtDocument.getFontResource() - fRef = '%s', returning NULL\n", resource.getFullName());
			}

		return entry.font;
		}

	/**
	 * Vertical alignment used when none is given; always top in this class.
	 */
	public String getDefaultVAlign()
		{
		return TOP;
		}

	/**
	 * The context property must be absent or an XfaContext; anything else fails this cast.
	 */
	public XfaContext getContext()
	{
		return (XfaContext) getProperty(RichFontDocument.CONTEXT_PROPERTY);
	}

	public void setContext(XfaContext context)
	{
		putProperty(CONTEXT_PROPERTY, context);
	}

	/**
	 * Applies edits itself on the document's Content and fires its own events instead of passing
	 * them on through the FilterBypass, so inserts always go through limitInput.
	 */
	private class ContextDocumentFilter extends DocumentFilter {
		private RichFontDocument owner = null;

		public ContextDocumentFilter(RichFontDocument rfd) {
			this.owner = rfd;
		}

		@Override
		public void remove(FilterBypass fp, int offset, int length) throws BadLocationException {
			removeRange(offset, length);
		}

		@Override
		public void replace(FilterBypass fp, int offset, int length, String str,
				AttributeSet a) throws BadLocationException {
			// The removal happens before the insert, so if limitInput rejects the new text, the
			// selected text is still removed.
			removeRange(offset, length);
			insertText(offset, str, a);
		}

		@Override
		public void insertString(FilterBypass fp, int offset, String str,
				AttributeSet a) throws BadLocationException {
			insertText(offset, str, a);
		}

		void removeRange(int offset, int length) throws BadLocationException {
			if (length > 0) {
				// The bound is the end position, which includes the implicit trailing newline.
				if (offset < 0 || (offset + length) > getEndPosition().getOffset()) {
					throw new BadLocationException("Invalid remove", offset + length);
				}

				DefaultDocumentEvent evt = new DefaultDocumentEvent(offset,
						length, DocumentEvent.EventType.REMOVE);

				Element rootModel = owner.getDefaultRootElement();
				Element model = rootModel;
				// Walks down to the leaf element at offset. Removed input-method composed text is
				// still reported as a change, but not as an undoable edit.
				while(!model.isLeaf()) {
					model = model.getElement(model.getElementIndex(offset));
				}
				
				AttributeSet as = model.getAttributes();
				boolean isComposedText = (as != null && as.isDefined(StyleConstants.ComposedTextAttribute));

				// Follows the same order as AbstractDocument's own remove: element updates before
				// the content changes, post-update after, then the event is ended and fired.
				removeUpdate(evt);
				UndoableEdit u = owner.getContent().remove(offset, length);
				if (u != null) {
					evt.addEdit(u);
				}

				postRemoveUpdate(evt);
				evt.end();
				fireRemoveUpdate(evt);
				if (u != null && !isComposedText) {
					fireUndoableEditUpdate(new UndoableEditEvent(this, evt));
				}
			}
		}

		/**
		 * Empty text, or text that limitInput rejects or cuts to nothing, returns without changing
		 * the document or firing any event.
		 */
		private void insertText(int offset, String str, AttributeSet attr) throws BadLocationException {
			Content c = owner.getContent();
			if (str == null || str.length() == 0) {
				return;
			}

			String strInserted = limitInput(offset, str);

			if (strInserted == null || strInserted.length() == 0) {
				return;
			}

			UndoableEdit u = c.insertString(offset, strInserted);

			DefaultDocumentEvent evt = new DefaultDocumentEvent(offset, strInserted.length(),
					DocumentEvent.EventType.INSERT);

			if (u != null) {
				evt.addEdit(u);
			}

			// insertUpdate builds the element structure for the new text with the given attributes
			// before the event is ended and fired.
			insertUpdate(evt, attr);

			evt.end();
			fireInsertUpdate(evt);
			// Inserts carrying composed-text attributes are not reported as undoable edits.
			if (u != null && (attr == null || !attr.isDefined(StyleConstants.ComposedTextAttribute))) {
				fireUndoableEditUpdate(new UndoableEditEvent(this, evt));
			}
		}

	}
	
}
