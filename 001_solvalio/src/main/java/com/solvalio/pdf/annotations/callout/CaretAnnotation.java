/*
 * Models a caret markup annotation, drawn either from its appearance stream or from a CaretShape
 * sized by the width field. The width drives the shape, and setRectangle and setWidth resize the
 * bounds to fit that shape. Loading takes the width from the stored rectangle. getReplyParent
 * looks for a reply parent only for Replace carets. It searches the page for a reply text markup
 * whose reply dictionary carries this annotation's reference, and builds an AnnotationGroup of the
 * two.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Caret;
import com.solvalio.pdf.annotations.view.CaretComponent;
import com.solvalio.pdf.annotations.view.CaretShape;
import com.solvalio.pdf.annotations.support.MarkupViewComponent;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class CaretAnnotation extends MarkupAnnotation implements Caret {
	/**
	 * Stays empty until setIntent receives a non-empty intent while a dictionary exists.
	 */
	private String intent = "";
	protected int width = 10;
	
	public CaretAnnotation(String contents, String intent, int width) {
		super(0);
		this.width = width;
		setBorderWidth(1);
		
		setContents(contents);
		// setIntent only takes effect if the superclass has already created a dictionary.
		// Otherwise the intent stays empty.
		setIntent(intent);
	}

	public CaretAnnotation(double pageHeight, String intent, int width) {
		super(pageHeight);
		this.width = width;
		setBorderWidth(1);
		setIntent(intent);

	}

	public JComponent createComponent(Point2D loc, IPDFActionHandler actHndl) {
		return new CaretComponent(this, loc, actHndl);
	}

	public String getIntent() {
		return intent;
	}

	public void revalidate() {
		// No custom appearance stream to revalidate.
	}

	public String getSubtype() {
		return "Caret";
	}

	protected void loadFromDictionary(PdfDictionary dict,
			FormFieldContext formContext, PageResources res, FormOptions formOptions, double pageHeight) throws PDFException {
		
		String contents = null;
		if (dict.get("Contents") != null) {
			contents = ((PDFString) dict.get("Contents")).getText();
		}
		setContents(contents);
		// The loaded rectangle's width, truncated to an int, becomes the caret width. Without an
		// appearance stream, the bounds are then reset to the shape size plus 2 units in each
		// direction.
		width = (int) bounds.getWidth();
		if (getAppearance() == null) {
			CaretShape shape = getCaretShape();
			super.setBounds(bounds.getX(), bounds.getY(), shape.getWidth() + 2, shape.getHeight() + 2);
		}
		
	}

	private CaretShape getCaretShape() {
		return CaretShape.forWidth(width);
	}

	protected XmlElement toElement() throws PDFException {
		return new XmlElement("caret");
	}

	public void drawAnnotation(Graphics g, boolean selectedOrFocused) {
		Graphics2D g2 = (Graphics2D) g;
		if (getAppearance() != null) {
			paintAppearance(g2);
		} else {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			// The fallback shape is painted at the origin of the annotation's own coordinates,
			// using the annotation color and black, under the annotation's opacity.
			getCaretShape().paint(g2, 0, 0, color, Color.black, false);
		}
		
	}

	/**
	 * Works like drawAnnotation, except the fallback shape is painted at x, y. An appearance
	 * stream ignores the offset.
	 */
	protected void paintCaretAt(Graphics g, boolean selectedOrFocused, int x, int y) {
		Graphics2D g2 = (Graphics2D) g;
		if (getAppearance() != null) {
			paintAppearance(g2);
		} else {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			getCaretShape().paint(g2, x, y, color, Color.black, false);
		}
		
	}

	@Override
	public void setRectangle(Rectangle2D rect) {
		CaretShape shape = getCaretShape();
		// Only the rectangle's minimum corner is kept; the width and height come from the caret
		// shape. So a caret of width 10 gets the size of the width-10 shape whatever the size of
		// the rectangle passed in.
		super.setBounds(rect.getMinX(), rect.getMinY(), shape.getWidth(), shape.getHeight());
	}

	public AnnotationGroup getReplyParent() {
		if (replyParent == null) {
			AbstractAnnotation parent = null;
	
			if (dictionary != null && dictionary.getReference() != null) {
				String val = dictionary.getReference().toString();
				if (!PdfUtil.isEmpty(val)) {
					// Only Replace carets that have a live view component search for a parent,
					// because the page is obtained from that component.
					if (getIntent().equals("Replace") && getComponent() != null) {
						IPDFPage page = ((MarkupViewComponent) getComponent()).getPage();
						try {
							Vector annos = page.getAnnotations();
							for (int i = 0; i < annos.size(); ++i) {
								AbstractAnnotation anno = (AbstractAnnotation) annos.get(i);
								if (anno instanceof TextMarkupAnnotation && anno.isReply()) {
									PdfDictionary aadict = anno.getReplyDictionary();
									if (aadict != null && aadict.getReference() != null) {
										String nm = aadict.getReference().toString();
										// A match is a reply text markup whose reply dictionary
										// reference prints the same string as this annotation's
										// own reference. The search stops at the first match.
										if (nm != null && nm.equals(val)) {
											parent = anno;
											break;
										}
									}
								}
							}
						} catch (PDFException ex) {
							// If listing the page's annotations fails, no parent is found. The
							// stack trace is printed only in debug mode.
							if (LicenseValidator.isDebugMode()) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
			if (parent != null) {
				// The new group is not assigned here. The method returns whatever replyParent
				// holds after the group is built.
				new AnnotationGroup(new AbstractAnnotation[] {parent, this}, parent, this);
			}
		}
		return replyParent;
	}

	public void setIntent(String intent) {
		// An empty or null intent, or a missing dictionary, leaves both the IT entry and the field
		// unchanged.
		if (dictionary != null && !PdfUtil.isEmpty(intent)) {
			dictionary.put("IT", new PdfName(intent));
			this.intent = intent;
		}		
	}

	protected static void initSubtype(XmlElement element,	PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Caret"));
	}

	@Override
	public AbstractAnnotation copy() {
		CaretAnnotation dup = (CaretAnnotation) super.copy();
		dup.setContents(getContents());
		return dup;
	}

	public void setWidth(int width) {
		this.width = width;
		// Reapplying the current bounds resizes them to the shape for the new width. The view
		// component is then refreshed to match.
		setRectangle(bounds);
		
		JComponent comp = getComponent();
		if (comp instanceof MarkupViewComponent) {
			((MarkupViewComponent) comp).refreshBounds();
		}		
	}

	public int getWidth() {
		return width;
	}

	public AbstractAnnotation getRootAnnotation() {
		// The copy is given an empty intent, which setIntent ignores, so it keeps the default
		// empty intent and gets no IT entry. Style is copied separately.
		CaretAnnotation tmp = new CaretAnnotation(getContents(), "", getWidth());
		copyStyleTo(tmp);
		return tmp;
	}

	@Override
	public String getDefaultSubject() {
		return LocaleStrings.messages.get("InsertText");
	}
}
