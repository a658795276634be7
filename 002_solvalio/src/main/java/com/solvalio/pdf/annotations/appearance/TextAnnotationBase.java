/*
 * Styled editor kit whose documents take their fonts from a FontSource over the PDF document and
 * whose views place paragraphs in a rotated box. createDefaultDocument gives each new document the
 * kit's style and optional alignment on its paragraphs, its end mark and the input attributes, and
 * then applyStyle sets document properties. createFragment, getRows and applyStyle are
 * package-private and can be overridden by kits in this package.
 */
package com.solvalio.pdf.annotations.appearance;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.font.FontSource;

/**
 * The editor kit of the rich text of annotations and text fields: its documents are
 * RichFontDocuments whose fonts are found in the PDF document first, and its views lay the text
 * out in the annotation's (rotated) text box.
 */
public class TextAnnotationBase extends StyledEditorKit {
	/** Where the documents of this kit find the fonts of their text */
	FontSource fontSource;
	/** The default text attributes of the documents, or null */
	private SimpleAttributeSet style;
	/** The paragraph alignment (StyleConstants.ALIGN_*) of the documents, or -1 to keep the style's */
	private int alignment = -1;

	/**
	 * Sections become one vertical RotatedBoxView and paragraphs become TextFlowViews, which
	 * refresh LayoutAwareView children after edits; PlainTextFactory differs only in using
	 * PaddedView for paragraphs.
	 */
	private final ViewFactory viewFactory = new ViewFactory() {
		@Override
		public View create(Element elem) {
			String kind = elem.getName();
			if (AbstractDocument.SectionElementName.equals(kind)) {
				return new RotatedBoxView(elem, View.Y_AXIS);
			} else if (AbstractDocument.ParagraphElementName.equals(kind)) {
				return new TextFlowView(elem);
			}
			return new TextRunElement(elem);
		}
	};

	/**
	 * @param document
	 *            the PDF document whose fonts the text uses first
	 * @param style
	 *            the default attributes of the text, or null
	 */
	public TextAnnotationBase(IPDFDocument document, SimpleAttributeSet style) {
		this.fontSource = new FontSource(document);
		this.style = style;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * A new, empty document with the kit's default attributes, as edited on screen (not built
	 * into an appearance stream).
	 */
	@Override
	public Document createDefaultDocument() {
		RichFontDocument fragment = createFragment();
		fragment.putProperty(RichFontDocument.BUILD_PROPERTY, Boolean.FALSE);

		// The kit's style is copied, so setting the alignment on attrs never changes the style
		// object the kit keeps.
		SimpleAttributeSet attrs = style == null ? new SimpleAttributeSet() : new SimpleAttributeSet(style);
		// An alignment of -1, the default, leaves whatever alignment the style carries.
		if (alignment >= 0)
			StyleConstants.setAlignment(attrs, alignment);
		fragment.setParagraphAttributes(0, fragment.getLength(), attrs, false);
		// the end mark's run, which text typed into the empty document takes its attributes from
		fragment.setCharacterAttributes(0, fragment.getLength() + 1, attrs, false);
		// The input attributes drive typing at the caret, so they must carry the style as well.
		getInputAttributes().addAttributes(attrs);

		applyStyle(fragment);
		return fragment;
	}

	/** The empty document of the kit */
	RichFontDocument createFragment() {
		return new RichFontDocument(fontSource);
	}

	/** The number of text rows the kit's documents hold; null for any number */
	Integer getRows() {
		// Any number of rows is allowed here; a kit that limits rows can return a count.
		return null;
	}

	/** Sets the document properties of the kit's kind of text: here the document's default vertical alignment */
	void applyStyle(RichFontDocument fragment) {
		fragment.putProperty(RichFontDocument.VALIGN_PROPERTY, fragment.getDefaultVAlign());
	}

	@Override
	public ViewFactory getViewFactory() {
		return viewFactory;
	}
}
