/*
 * Models a clickable page area whose only drawing is its border, built into an appearance on first
 * paint and reused after that. prepareAppearance reads the border width, style and color kept by
 * the base class, and strokes either the bottom edge or an outline inset by half the width. When
 * the dictionary was loaded without an action, its /Dest entry becomes a single go-to action. The
 * area is shown through an ActionComponent, and it exports as an XFDF "link" element.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Link;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.annotations.actions.ActionComponent;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import java.util.Vector;

import javax.swing.JComponent;

/**
 * Link annotation (subtype /Link): an area of the page that runs its actions when clicked, shown
 * by its border alone. A border of width 0 leaves the link invisible; style U draws only the
 * bottom edge and style D a dashed outline.
 */
public class BorderAnnotation extends BaseAnnotation implements Link {

	public BorderAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, documentContext);
	}

	@Override
	public String getSubtype() {
		return "Link";
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.getString("Link"); //$NON-NLS-1$
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		return new ActionComponent(this, location, actionHandler);
	}

	@Override
	public void drawContent(Graphics2D g2d) {
		try {
			// The appearance is built only when none exists yet, so later paints reuse the same
			// one.
			if (getAppearance() == null)
				createAppearance();
			paintWithAppearance(g2d);
		} catch (PDFException e) {
			// A failure while building or painting is logged and not rethrown, so one bad link
			// does not stop the rest of the page from painting.
			DebugLog.log(e);
		}
	}

	/**
	 * Strokes the border inside the rectangle, inset by half its width.
	 */
	@Override
	protected void prepareAppearance(AppearanceBuilder builder) throws PDFException {
		double bw = getBorderWidth();
		// With no width or no color nothing is stroked, so the appearance stays empty and the link
		// draws nothing.
		if (bw <= 0 || getColor() == null)
			return;

		double w = getRectangle().getWidth();
		double h = getRectangle().getHeight();
		// Style D uses a dash of 3 on and 3 off with butt caps, so each dash ends flush; every
		// other style is a solid stroke of the border width.
		BasicStroke stroke = getBorderStyle() == 'D'
				? new BasicStroke((float) bw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3f }, 0f)
				: new BasicStroke((float) bw);
		// A stroke centred on a path inset by bw/2 puts its outer edge on the rectangle. For a 100
		// x 20 link of width 2, the outline runs from (1,1) and is 98 x 18. Math.max keeps the
		// size at 0 when the border is wider than the link.
		builder.setStroke(stroke);
		builder.setStrokeColor(getColor());
		// The form's y axis grows upward, so the bottom edge lies at y = bw / 2.
		if (getBorderStyle() == 'U')
			builder.strokeShape(new Line2D.Double(0, bw / 2, w, bw / 2));
		else
			builder.strokeShape(new Rectangle2D.Double(bw / 2, bw / 2, Math.max(0, w - bw), Math.max(0, h - bw)));
	}

	/**
	 * The border is drawn from the rectangle each time the appearance is built, so there is
	 * nothing to lay out.
	 */
	@Override
	public void revalidate() {
	}

	/**
	 * Beyond the border, color and actions the base reads, a link without an action (/A) goes to
	 * its destination (/Dest): that is its one action, unmodified.
	 */
	@Override
	protected void parseSubclassFields(PdfDictionary dictionary, PageResources resources, FormOptions pageContext, double pageHeight) throws PDFException {
		PdfObject dest = dictionary.get("Dest");
		// The destination is used only when the base read no /A action and there is a page context
		// to resolve it against; in any other case /Dest is ignored here.
		if (actions == null && dest != null && pageContext != null) {
			Vector<Action> goTo = new Vector<Action>();
			goTo.add(ActionConverter.createGotoAction(dest, pageContext));
			actions = new ActionList(goTo, false);
		}
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		// The element carries only the name here; its content is filled in elsewhere.
		return new XmlElement("link");
	}
}
