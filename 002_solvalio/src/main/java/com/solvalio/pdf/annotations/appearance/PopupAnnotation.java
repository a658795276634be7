package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Popup;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.xml.XmlElement;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * This object corresponds to PDF annotation object Popup.
 * 
 * 
 */
public class PopupAnnotation extends BaseAnnotation implements Popup {

	/**
	 * False until set through a constructor, setOpen or parsing.
	 */
	private boolean open = false;

	public PopupAnnotation(boolean open, DocumentContext documentContext) {
		// Uses a page height of 0, then applies the open state.
		this(0, documentContext);
		setOpen(open);
	}

	public PopupAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, documentContext);

		// A popup has no color and is marked printable, no-zoom and no-rotate.
		setColor(null);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}

	/**
	 * Returns the subtype of this annotation - Popup
	 */
	@Override
	public String getSubtype() {
		return "Popup";
	}

	/**
	 * Reads the open state from the annotation dictionary.
	 */
	@Override
	protected void parseSubclassFields(PdfDictionary annotDic, PageResources annotContext,
			FormOptions annotationRenderer, double pageHeight)
			throws PDFException {

		// A missing Open entry keeps the current state.
		PdfBoolean v = (PdfBoolean) annotDic.get("Open");
		if (v != null) {
			open = v.booleanValue();
		}
	}

	/**
	 * Creates a component for editing the annotation on the screen.
	 * 
	 * @param pt
	 *            location of the pointer when component is created.
	 * @param actionHandler
	 *            action handler for button style annotations.
	 */
	@Override
	public JComponent createComponent(Point2D pt, IPDFActionHandler actionHandler) {
		// Popups have no editing component.
		return null;
	}

	/**
	 * Paint annotation on the screen
	 */
	@Override
	public void drawContent(Graphics2D g2d) {
		// Drawn only from a stored appearance; without one, nothing is painted.
		if (getAppearance() != null) {
			paintWithAppearance(g2d);
		}
	}

	@Override
	public void revalidate() {
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void setOpen(boolean o) {
		open = o;
	}

	@Override
	protected XmlElement createXmlNode()
			throws PDFException {
		XmlElement node = new XmlElement("popup");
		if (isOpen())
			node.setAttribute("open", "yes");
		else
			node.setAttribute("open", "no");

		return node;
	}

	protected static void writeToDictionary(XmlElement annotXMLNode,
			PdfDictionary annotDic) throws PDFException {
		annotDic.set("Subtype", new PdfName("Popup"));
		// Only the exact value "yes" gives true; a missing or any other value writes false. This
		// matches the yes/no written by createXmlNode.
		String txt = annotXMLNode.getAttribute("open");
		if (txt != null && txt.equals("yes"))
			annotDic.set("Open", new PdfBoolean(true));
		else
			annotDic.set("Open", new PdfBoolean(false));
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.instance.get("StickyNote");
	}

	@Override
	public void createAppearance() throws PDFException {

	}
}
