/*
 * Builds the appearance of a list box form field and the Swing component used to edit it.
 * refreshAppearance picks an automatic font size when the field's size is 0. It then rotates the
 * widget rectangle to get the drawing box and adds the list content to the inherited background
 * and border commands. The commands are written to the widget dictionary when there is one, and
 * are always cached through applyContent. toXml adds the list box type and the font size to the
 * inherited XML.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.WidgetList;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.content.commands.BeginMarkedContentCommand;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.ClipRectCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.EndMarkedContentCommand;
import com.solvalio.pdf.content.commands.EndTextCommand;
import com.solvalio.pdf.content.commands.MoveTextCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.content.commands.TransformCommand;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class ListBoxWidget extends ChoiceWidget implements WidgetList {

	public ListBoxWidget(double dPageHeight, AbstractFormField ffield, DocumentContext documentContext) {
		super(dPageHeight, ffield, documentContext);
	}

	@Override
	public JComponent createComponent(Point2D ptlOffset, IPDFActionHandler actionHandler) {
		return new com.solvalio.pdf.annotations.actions.ListBoxWidget(this, ptlOffset, actionHandler);
	}

	/**
	 * Rotating the rectangle by the widget rotation swaps width and height at 90°, and abs() drops
	 * the sign that the rotated corner can carry.
	 */
	private Vector<ContentCommand> buildAppearanceOps(Vector<String> vValue) throws PDFException {
		TransformedPoint pt = PdfUtil.rotateRectangle(Math.toRadians(getRotation()), getRectangle());
		Vector<ContentCommand> vOps = createAppearanceOps(Math.abs(pt.point.getX()), Math.abs(pt.point.getY()));
		return appendListOps(vValue, Math.abs(pt.point.getX()), Math.abs(pt.point.getY()), vOps);
	}

	protected Vector<ContentCommand> appendListOps(Vector<String> vValue, double dWidth, double dHeight, Vector<ContentCommand> vOps) {
		if (vOps == null) {
			vOps = new Vector<ContentCommand>();
		}

		// A field font size of 0 means automatic, so the font is set again at its current size.
		if (getFieldAppearance().getFontSize() == 0)
			setAppearanceFont(getAppearanceFont().withSize((float) getAppearanceFont().getSize()));
		FontBase met = getAppearanceFont();
		double dLineHeight = met.getLeading();
		vOps.add(new BeginMarkedContentCommand("Tx"));
		vOps.add(new SaveStateCommand());

		// The padding is 1 for the underline style and otherwise at least 1 and at least the
		// border width, doubled for beveled or inset borders; for example, a beveled border of
		// width 1.5 gives 3. The clip is inset by this amount on every side.
		double dBorderPadding = (getBorderStyle() == 'U') ? 1 : Math.max(1.0, getBorderWidth());
		if (getBorderStyle() == 'B' || getBorderStyle() == 'I')
			dBorderPadding *= 2;
		vOps.add(new ClipRectCommand(new Rectangle2D.Double(dBorderPadding, dBorderPadding, dWidth - 2 * dBorderPadding, dHeight - 2 * dBorderPadding)));

		// Draw selection rect
		int nSelIndex[] = getListField().getSelectedIndices(vValue);
		double dYAdjust = 0;
		// When the bottom of the first selected row reaches the box height, all content shifts up
		// to keep it visible: with height 40, row 12, padding 1 and first index 3, 1 + 4·12 = 49,
		// so dYAdjust = 49 − 40 + 1 = 10.
		if (nSelIndex != null && nSelIndex.length >= 1) {
			double dSelTopY = dBorderPadding + (nSelIndex[0] + 1) * dLineHeight;
			if (dSelTopY - dHeight >= 0) {
				dYAdjust = dSelTopY - dHeight + dBorderPadding;
			}
		}

		if (nSelIndex.length > 0) {
			// If the background already equals the fixed bar color, a darker shade of it is used
			// so that the bars stay distinct from the background.
			if (getBackground() != null && PdfUtil.colorsEqual(getBackground(), new Color(0.502f, 0.651f, 0.871f))) {
				vOps.add(new SetColorCommand(getBackground().darker().getColorComponents(null), null, false));
			} else {
				vOps.add(new SetColorCommand(new float[] { 0.5020f, 0.6510f, 0.8710f }, null, false));
			}
		}

		for (int i = 0; i < nSelIndex.length; i++) {
			int nSel = nSelIndex[i] + 1;
			// PDF y grows upward, so row n is measured down from the top; index 0 with height 40,
			// row 12, padding 1 and no adjustment gives a bar from y = 27 to y = 39.
			Rectangle2D.Double rc = new Rectangle2D.Double(dBorderPadding, dHeight - (nSel * dLineHeight) - dBorderPadding + dYAdjust, dWidth - 2 * dBorderPadding, dLineHeight);

			try {
				// If the path cannot be built, that row's bar is skipped and the rest of the
				// appearance is still produced.
				vOps.add(new PathCommand(new GeneralPath(rc), "f", null));
			} catch (Exception e) {
				// ignored, the rectangle is not drawn
			}
		}

		vOps.add(new BeginTextCommand());
		vOps.add(new SetFontCommand(getAppearanceFont(), getFieldAppearance().getFontName()));

		// The text origin starts one line above the first baseline (an ascent below the top of the
		// box), lowered later by one line per option; the same dYAdjust keeps text aligned with the
		// selection bars.
		vOps.add(new TransformCommand(new AffineTransform(1, 0, 0, 1, 1, dHeight + dLineHeight - met.getAscent() - 2 + dYAdjust)));

		Vector<String> vExportOpt = getListField().getExportOptions();
		if (vExportOpt != null && vExportOpt.size() > 0) {
			boolean bLastSelected = false;
			// The horizontal text inset matches the border: none for the underline style, the
			// border width otherwise, doubled for beveled or inset borders.
			double dOrig = (getBorderStyle() == 'U') ? 0 : getBorderWidth();

			if (getBorderStyle() == 'B' || getBorderStyle() == 'I')
				dOrig *= 2;

			vOps.add(new MoveTextCommand(dOrig, 0));
			for (int i = 0; i < vExportOpt.size(); i++) {
				// Labels are looked up by the same index as the export values, so the display list
				// must have at least as many entries as the export list.
				String sColName = getListField().getDisplayOptions().get(i);

				// A color command is added only on the first row or when the selection state
				// differs from the previous row, so consecutive rows in the same state share one
				// color. Selection here is by export value, while the bars come from
				// getSelectedIndices.
				if (vValue.contains(vExportOpt.get(i))) {
					if (i == 0 || !bLastSelected)
						vOps.add(new SetColorCommand(new float[] { 1 }, null, false));

					// The baseline moves down one row even when the label is null, which keeps
					// every later row level with its selection bar.
					vOps.add(new MoveTextCommand(0, -dLineHeight));
					if (sColName != null) {
						vOps.add(new ShowTextCommand(encodeTextWithMetrics(sColName, getAppearanceFont()), null));
					}
					bLastSelected = true;
				} else {
					if (i == 0 || bLastSelected)
						vOps.add(new SetColorCommand(getFieldAppearance().getColorComponents(), getFieldAppearance().getColorSpace(), false));
					vOps.add(new MoveTextCommand(0, -dLineHeight));
					if (sColName != null) {
						vOps.add(new ShowTextCommand(encodeTextWithMetrics(sColName, getAppearanceFont()), null));
					}
					bLastSelected = false;
				}
			}
		}
		// These close the text object, the saved graphics state and the marked content in the
		// reverse of the order they were opened.
		vOps.add(new EndTextCommand());
		vOps.add(new RestoreStateCommand());
		vOps.add(new EndMarkedContentCommand());

		return vOps;
	}

	@Override
	public void fieldValueChanged() throws PDFException {
		refreshAppearance();
	}

	@Override
	public void refreshAppearance() throws PDFException {
		// The automatic size must be chosen before the operations are built, because appendListOps
		// measures rows with the current font.
		if (getFieldAppearance().getFontSize() == 0)
			initAutoFontSize();

		Vector<ContentCommand> vOps = buildAppearanceOps(getListField().getValues());

		// Without a dictionary there is nowhere to write the stream, so the operations are only
		// cached.
		if (dictionary != null) {
			writeAppearance(dictionary, field.getAcroForm().getDefaultResources(), vOps);
		}

		// cache the draw ops
		applyContent(vOps);
	}

	public ListBoxField getListField() {
		return (ListBoxField) field;
	}

	@Override
	protected void parseSubclassFields(PdfDictionary dictionary, PageResources documentContext, FormOptions page, double dVPageHeight) throws PDFException {
		super.parseSubclassFields(dictionary, documentContext, page, dVPageHeight);

		// When the form asks for appearances to be generated, the component is revalidated once
		// parsing is done.
		if (field.getAcroForm().getNeedAppearances())
			revalidate();

	}

	@Override
	protected void initAutoFontSize() {
		double dWidth = getRectangle().getWidth();
		double dHeight = getRectangle().getHeight();

		// Rotations that are not a multiple of 180 lay the list across the other axis, so width
		// and height swap.
		if (getRotation() % 180 != 0) {
			dWidth = getRectangle().getHeight();
			dHeight = getRectangle().getWidth();
		}

		// The size starts at 0.62 of the height, capped at 12: a height of 20 gives min(12, 12.4)
		// = 12.
		float dfontSize = (float) Math.min(12, dHeight * 0.62);
		setAppearanceFont(getAppearanceFont().withSize(dfontSize));
		FontBase met = getAppearanceFont();

		double dMinBorder = 2;

		if (getBorderStyle() == 'D' || getBorderStyle() == 'S') {
			// The margin starts at 2; dashed or solid borders add max(2, width) and beveled or
			// inset borders add max(2, 2·width), so a solid border of width 1 gives 4.
			dMinBorder += Math.max(dMinBorder, getBorderWidth());
		}

		if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
			dMinBorder += Math.max(dMinBorder, getBorderWidth() * 2);
		}

		double dMaxWidth = 0;

		Vector<String> vDispdOpt = getListField().getDisplayOptions();

		for (int i = 0; i < vDispdOpt.size(); i++) {
			double dWidth2 = met.measureChars(vDispdOpt.get(i).toString().toCharArray(),
					new LayoutContext());
			if (dWidth2 > dMaxWidth)
				dMaxWidth = dWidth2;
		}
		// The font shrinks so that the widest option fits the inner width, with a floor of 4 and a
		// cap at the starting size. For example, width 100, margin 4 and a widest option of 120 at
		// size 12 give (92 / 120)·12 = 9.2. With no options the ratio is infinite, so a positive
		// inner width keeps the starting size.
		setAppearanceFont(met.withSize(Math.min(dfontSize, Math.max(4.0f, (float) ((dWidth - 2 * dMinBorder) / dMaxWidth) * (float) met.getSize()))));
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.instance.getString("ListBox"); //$NON-NLS-1$
	}

	@Override
	public XmlElement toXml() throws PDFException {
		XmlElement annElement = super.toXml();
		annElement.setAttribute("type", "listbox"); //$NON-NLS-1$ //$NON-NLS-2$
		if (getAppearanceFont() != null) {
			// The size is written as a float string, for example "9.2".
			annElement.setAttribute("fontSize", Float.toString((float) getAppearanceFont().getSize())); //$NON-NLS-1$
		}
		return annElement;
	}

}
