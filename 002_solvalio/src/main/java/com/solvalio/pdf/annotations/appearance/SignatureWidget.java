/*
 * Builds and keeps the appearance of a signature form field. The widget binds to the field's own
 * dictionary. revalidate, which fieldValueChanged calls after dropping the cached appearance, does
 * three things in order: it sizes the box from the rotated rectangle, builds background and border
 * drawing commands with createAppearanceOps, and stores them as the normal appearance stream under
 * AP through writeAppearance. It then copies the same commands into the viewer's appearance
 * through applyToViewer. Once the field has been signed, revalidate leaves the existing appearance
 * untouched.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.WidgetSignature;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DashArrayCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Represents a signature widget annotation a.k.a. signature field.
 */
public class SignatureWidget extends FormWidget implements WidgetSignature, ISelectableAnnotation {

	/**
	 * Constructor.
	 */
	public SignatureWidget(double pageHeight, AbstractFormField formField, DocumentContext documentContext) {
		super(pageHeight, formField, documentContext);

		// The appearance is written into the field dictionary itself, so field and widget share
		// one dictionary.
		dictionary = formField.getDict();
	}
	
	@Override
	public JComponent createComponent(Point2D pageSetting, IPDFActionHandler javascriptActionHandler) {
		return new WidgetComponent(this, pageSetting, javascriptActionHandler);
	}

	@Override
	public void fieldValueChanged() {
		// With the appearance cleared, applyToViewer takes its loading branch and rebuilds the
		// appearance from the dictionary that revalidate has just rewritten.
		appearance = null;
		revalidate();
	}
	
	/**
	 * Draws the appearance of the widget, clipped to the widget bounds.
	 */
	@Override
	public void drawContent(Graphics2D g) {
		Shape s = g.getClip();
		// The clip starts at the widget origin, with its size rounded up; a width of 100.2 becomes
		// 101 so the fractional edge is not cut.
		g.clipRect(0, 0, (int) Math.ceil(rectangle.width), (int) Math.ceil(rectangle.height));

		if (getAppearance() != null)
			super.drawContent(g);
		// Restores the caller's clip whether or not an appearance was drawn.
		g.setClip(s);
	}

	@Override
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);

		// Only an all-zero rectangle is written back as the Rect entry after the page height
		// changes.
		if (rectangle != null && rectangle.getX() == 0 && rectangle.getY() == 0 && rectangle.getWidth() == 0 && rectangle.getHeight() == 0) {
			dictionary.set("Rect", RectUtil.toPdfArray(rectangle));
		}
	}
	
	@Override
	public void revalidate() {
		// Any exception while building or writing is swallowed, so a failed rebuild leaves the
		// previous appearance in place.
		if (!((SignatureField2) getField()).hasBeenSigned()) {
			try {
				TransformedPoint tp = PdfUtil.transformBounds(Math.toRadians(getRotation()), getRectangle());
				// The absolute coordinates of the transformed point serve as box width and height,
				// the same values writeAppearance uses for BBox.
				Vector<ContentCommand> ops = createAppearanceOps(Math.abs(tp.point.getX()), Math.abs(tp.point.getY()));
	
				// The dictionary must be written before applyToViewer, because without an
				// appearance that method loads one from this dictionary.
				if (dictionary != null)
					writeAppearance(dictionary, DefaultResources.getInstance().getResourceDictionary(), ops);
	
				applyToViewer(ops);
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	/**
	 * Generates the list of operations required to generate the appearance.
	 */
	protected Vector<ContentCommand> createAppearanceOps(double width, double height) throws PDFException {
		// Order matters: the background fill comes first, then the bevel or inset bands, then the
		// stroked border on top.
		Vector<ContentCommand> ops = new Vector<ContentCommand>();

		// draw the background.
		if (getBackground() != null) {
			// Colour components 0 to 255 are scaled to 0 to 1; a component of 128 becomes about
			// 0.502.
			float[] bgColor = new float[] { getBackground().getRed() / 255f, getBackground().getGreen() / 255f, getBackground().getBlue() / 255f };
			ops.add(new SetColorCommand(bgColor, null, false));

			GeneralPath gp = new GeneralPath(new Rectangle2D.Double(0, 0, width, height));
			ops.add(new PathCommand(gp, "f", null));
		}

		// draw the border.
		if (getBorderWidth() > 0) {

			// Bevelled ('B') and inset ('I') styles fill two L-shaped bands lying between one and
			// two border widths in from the edge. leftGp covers the left and top edges, and
			// rightGp covers the bottom and right.
			if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
				boolean isBevel = getBorderStyle() == 'B';

				// Bevel uses white on the left and top and the darkened background on the right
				// and bottom, or lighter gray when there is no background. Inset uses gray, then
				// lighter gray.
				Color r = isBevel ? Color.white : Color.gray;
				float[] leftColor = new float[] { r.getRed() / 255f, r.getGreen() / 255f, r.getBlue() / 255f };

				r = isBevel && getBackground() != null ? getBackground().darker() : Color.gray.brighter();
				float[] rightColor = new float[] { r.getRed() / 255f, r.getGreen() / 255f, r.getBlue() / 255f };

				GeneralPath leftGp = new GeneralPath();
				leftGp.moveTo((float) getBorderWidth(), (float) getBorderWidth());
				leftGp.lineTo((float) getBorderWidth(), (float) (height - getBorderWidth()));
				leftGp.lineTo((float) (width - getBorderWidth()), (float) (height - getBorderWidth()));
				// With width 100, height 20 and border 1, the left band runs (1,1), (1,19),
				// (99,19), (98,18), (2,18), (2,2).
				leftGp.lineTo((float) (width - 2 * getBorderWidth()), (float) (height - 2 * getBorderWidth()));
				leftGp.lineTo(2 * ((float) getBorderWidth()), (float) (height - 2 * getBorderWidth()));
				leftGp.lineTo(2 * ((float) getBorderWidth()), 2 * (float) getBorderWidth());
				leftGp.closePath();

				GeneralPath rightGp = new GeneralPath();
				rightGp.moveTo((float) (width - getBorderWidth()), (float) (height - getBorderWidth()));
				rightGp.lineTo((float) (width - getBorderWidth()), (float) getBorderWidth());
				rightGp.lineTo((float) getBorderWidth(), (float) getBorderWidth());
				rightGp.lineTo(2 * ((float) getBorderWidth()), 2 * (float) getBorderWidth());
				rightGp.lineTo((float) (width - 2 * getBorderWidth()), 2 * (float) getBorderWidth());
				rightGp.lineTo((float) (width - 2 * getBorderWidth()), (float) (height - 2 * getBorderWidth()));
				rightGp.closePath();

				ops.add(new SetColorCommand(leftColor, null, false));
				ops.add(new PathCommand(leftGp, "f", null));

				ops.add(new SetColorCommand(rightColor, null, false));
				ops.add(new PathCommand(rightGp, "f", null));
			}

			if (getBorderColor() != null) {
				float[] color = new float[] { getBorderColor().getRed() / 255f, getBorderColor().getGreen() / 255f, getBorderColor().getBlue() / 255f };
				// The fill colours above pass false here and this one passes true, matching the
				// stroke ("s") drawn below.
				ops.add(new SetColorCommand(color, null, true));

				// A line width of 1 is the PDF default, so only other widths emit a command.
				if (getBorderWidth() != 1.0)
					ops.add(new LineWidthCommand((float) getBorderWidth()));

				if (getBorderStyle() == 'D') {
					// A dashed border without a pattern gets [3], stored on the widget so later
					// rebuilds reuse it.
					if (getDashPattern() == null)
						setDashPattern(new float[] { 3 });
					ops.add(new DashArrayCommand(getDashPattern(), 0));
				}

				GeneralPath gp = null;
				// An underline ('U') is a single line at half the border width, so the stroke's
				// lower edge sits at y 0. Other styles stroke a rectangle inset by half the width;
				// border 2 on a 100 by 20 box gives (1,1) with size 98 by 18.
				if (getBorderStyle() == 'U')
					gp = new GeneralPath(new Line2D.Double(0, getBorderWidth() / 2.0, width, getBorderWidth() / 2.0));
				else
					gp = new GeneralPath(new Rectangle2D.Double(getBorderWidth() / 2, getBorderWidth() / 2, width - getBorderWidth(), height - getBorderWidth()));
				ops.add(new PathCommand(gp, "s", null));
			}
		}

		return ops;
	}

	/**
	 * Applies the operations to the viewer canvas.
	 */
	private void applyToViewer(Vector<ContentCommand> ops) {

		Appearance a = getAppearance();
		if (a != null) {

			// The viewer's normal appearance commands are cleared and replaced by the new ones,
			// inserted at index 0.
			List cmds = ((AppearanceForm) a.getNormal()).getCommands();
			if (cmds == null)
				cmds = new Vector<ContentCommand>();

			cmds.clear();
			PdfUtil.insertAll(cmds, ops, 0);
		} else
			// No appearance yet: build one from the appearance dictionary
			try {
				// A successfully loaded appearance is marked as not dirty because it matches the
				// dictionary. A failure leaves the appearance unset.
				a = CommentExporter.loadAppearance(getAppearanceDictionary(), getDocumentContext(), null);
				setAppearance(a);
				setAppearanceDirty(false);
			} catch (Exception e) {
				// Do nothing.
			}
	}

	/**
	 * Adds the appearance stream in the dictionary.
	 */
	private void writeAppearance(PdfDictionary dictionary, PdfDictionary resources, Vector<ContentCommand> ops) throws PDFException {

		if (dictionary == null)
			return;

		syncDefaultAppearance();

		// An existing AP dictionary is reused and only its N entry is replaced; a missing one is
		// created.
		PdfDictionary ap = (PdfDictionary) dictionary.get("AP");

		if (ap == null) {
			ap = new PdfDictionary();
			dictionary.set("AP", ap);
		}

		ContentStream sb = new ContentStream();
		// Each command serialises itself, in list order, into one content buffer.
		for (int i = 0; i < ops.size(); i++) {
			ops.get(i).write(sb);
		}

		// Write the appearance
		TransformedPoint tp = PdfUtil.transformBounds(Math.toRadians(getRotation()), getRectangle());
		PDFStream appearance = new PDFStream();

		// BBox spans from the origin to the absolute rotated size, the same size the commands were
		// drawn for.
		PdfArray boundingRect = new PdfArray();
		boundingRect.add(new PdfNumber(0.0));
		boundingRect.add(new PdfNumber(0.0));
		boundingRect.add(new PdfNumber(Math.abs(tp.point.getX())));
		boundingRect.add(new PdfNumber(Math.abs(tp.point.getY())));
		appearance.set("BBox", boundingRect);

		// A Matrix is added only for a rotated widget, with the transform's entries in the order
		// a, b, c, d, e, f.
		if (getRotation() != 0) {
			PdfArray transformMatrix = new PdfArray();
			transformMatrix.add(new PdfNumber(tp.transform.getScaleX()));
			transformMatrix.add(new PdfNumber(tp.transform.getShearY()));
			transformMatrix.add(new PdfNumber(tp.transform.getShearX()));
			transformMatrix.add(new PdfNumber(tp.transform.getScaleY()));
			transformMatrix.add(new PdfNumber(tp.transform.getTranslateX()));
			transformMatrix.add(new PdfNumber(tp.transform.getTranslateY()));
			appearance.set("Matrix", transformMatrix);
		}

		// Shared resources are cloned so the stream does not hold the shared dictionary. Otherwise
		// a single Type1 WinAnsi font is declared under the field's appearance font name.
		if (resources != null)
			appearance.set("Resources", resources.cloneDict());
		else {

			PdfDictionary fontDict = new PdfDictionary();
			fontDict.set("Type", new PdfName("Font"));
			fontDict.set("Subtype", new PdfName("Type1"));
			fontDict.set("Name", new PdfName(getFieldAppearance().getFontName()));
			fontDict.set("BaseFont", new PdfName(getAppearanceFont().getName()));
			fontDict.set("Encoding", new PdfName("WinAnsiEncoding"));

			PdfDictionary fontsDict = new PdfDictionary();
			fontsDict.put(getFieldAppearance().getFontName(), fontDict);

			PdfDictionary resourcesDict = new PdfDictionary();
			resourcesDict.set("Font", fontsDict);

			appearance.set("Resources", resourcesDict);
		}

		appearance.setData(sb.toBytes());
		ap.put("N", appearance);
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.instance.getString("Signature");
	}

	@Override
	public XmlElement toXml() throws PDFException {
		XmlElement e = super.toXml();

		// The superclass XML is tagged as a signature so it can be told apart from other widget
		// types.
		e.setAttribute("type", "signature");

		return e;
	}

	public final static String SIG_TYPE = "Sig";
}
