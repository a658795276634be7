/*
 * Builds and refreshes the appearance of a combo box widget. refreshAppearance measures the box
 * after rotation and asks createAppearanceOps for the background and border commands.
 * appendTextOps then adds the clipped, positioned display text. The result is written as the
 * normal appearance when the widget has a dictionary, and is then shown with applyContent. A value
 * change follows this same path, and so does parsing when the AcroForm asks for regenerated
 * appearances; createComponent gives the on-page editor a ComboBoxWidget.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.WidgetCombo;
import com.solvalio.pdf.annotations.actions.ComboBoxWidget;
import com.solvalio.pdf.content.commands.BeginMarkedContentCommand;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.ClipRectCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.EndMarkedContentCommand;
import com.solvalio.pdf.content.commands.EndTextCommand;
import com.solvalio.pdf.content.commands.MoveTextCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Combo box widget: its normal appearance shows the display text of the field's value on one
 * line, inside the background and border, in a /Tx marked-content section.
 */
public class ListWidget extends ChoiceWidget implements WidgetCombo {

	public ListWidget(double pageHeight, AbstractFormField field, DocumentContext documentContext) {
		super(pageHeight, field, documentContext);
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		// The value is edited on the page through a ComboBoxWidget bound to this widget.
		return new ComboBoxWidget(this, location, actionHandler);
	}

	public ComboBoxField getComboField() {
		// The field must be a ComboBoxField; any other field type makes this cast throw
		// ClassCastException.
		return (ComboBoxField) field;
	}

	@Override
	protected void parseSubclassFields(PdfDictionary dictionary, PageResources documentContext, FormOptions page, double dVPageHeight) throws PDFException {
		super.parseSubclassFields(dictionary, documentContext, page, dVPageHeight);

		// As the list box: when the form requests regenerated appearances, the value is drawn anew.
		if (field.getAcroForm().getNeedAppearances())
			revalidate();
	}

	@Override
	public void fieldValueChanged() throws PDFException {
		// The whole appearance is rebuilt from the new value, so nothing of the old text is kept.
		refreshAppearance();
	}

	/**
	 * Builds the appearance from the display text of the value, writes it as the normal
	 * appearance stream when the widget has a dictionary, and shows it.
	 */
	@Override
	public void refreshAppearance() throws PDFException {
		// Quarter-turn rotations swap the width and the height of the box.
		TransformedPoint pt = PdfUtil.rotateRectangle(Math.toRadians(getRotation()), getRectangle());
		// Absolute values are taken because the rotated corner may have negative coordinates.
		double width = Math.abs(pt.point.getX());
		double height = Math.abs(pt.point.getY());

		ComboBoxField combo = getComboField();
		String value = combo.getValue();
		// A null value is passed on as null display text instead of being looked up in the field.
		String displayValue = value != null ? combo.getDisplayValue(value) : null;

		// The background and border commands come first, so the text is painted over them.
		Vector<ContentCommand> ops = createAppearanceOps(width, height);
		appendTextOps(ops, displayValue, width, height);

		// Without a dictionary nothing is written to the file, but the appearance is still shown
		// below.
		if (dictionary != null) {
			writeAppearance(dictionary, field.getAcroForm().getDefaultResources(), ops);
		}
		applyContent(ops);
	}

	/**
	 * Appends the text inside a clip one point within the box: /Tx BMC q clip BT font color move
	 * text ET Q EMC. An empty value leaves the section without text.
	 */
	protected void appendTextOps(Vector<ContentCommand> ops, String displayValue, double width, double height) {
		ops.add(new BeginMarkedContentCommand("Tx")); //$NON-NLS-1$
		ops.add(new SaveStateCommand());
		// The clip keeps the text out of the outer one point of the box, so text wider than the
		// box is cut at that edge.
		ops.add(new ClipRectCommand(new Rectangle2D.Double(1, 1, width - 2, height - 2)));
		if (!PdfUtil.isEmpty((Object) displayValue)) {
			FontBase font = getAppearanceFont();
			ops.add(new BeginTextCommand());
			ops.add(new SetFontCommand(font, getFieldAppearance().getFontName()));
			// The colour command is emitted only when the field appearance has colour components;
			// otherwise the text keeps the colour already in effect.
			if (getFieldAppearance().getColorComponents() != null) {
				ops.add(new SetColorCommand(getFieldAppearance().getColorComponents(), getFieldAppearance().getColorSpace(), false));
			}
			Point2D pos = getTextPosition(displayValue, font, width, height);
			ops.add(new MoveTextCommand(pos.getX(), pos.getY()));
			// encodeTextWithMetrics turns the display text into the encoding of the appearance
			// font before it is shown.
			ops.add(new ShowTextCommand(encodeTextWithMetrics(displayValue, font), null));
			ops.add(new EndTextCommand());
		}
		// The restore and end-marked-content commands are added even for empty text, so every q
		// and BMC opened above is closed.
		ops.add(new RestoreStateCommand());
		ops.add(new EndMarkedContentCommand());
	}

	/**
	 * The text origin in the box: 2 points from the left edge, or 2 from the right edge when the
	 * text is aligned right (4), or centered (0); the line is centered vertically.
	 */
	private Point2D getTextPosition(String text, FontBase font, double width, double height) {
		// The width of the whole string in the appearance font is needed for right and centered
		// placement only.
		double textWidth = font.measureChars(text.toCharArray(), new LayoutContext());
		double x = 2;
		// For a box 100 wide and text 40 wide: left gives x 2, right gives 100 - 40 - 2 = 58, and
		// center gives (100 - 40) / 2 = 30. Any other alignment value keeps 2.
		if (getHorzTextAlign() == SwingConstants.RIGHT) {
			x = width - textWidth - 2;
		} else if (getHorzTextAlign() == SwingConstants.CENTER) {
			x = (width - textWidth) / 2;
		}
		// the descent is below the baseline (a positive length): the baseline sits the descent
		// above the bottom of the centered line
		double y = (height - font.getAscent() + font.getDescent()) / 2;
		// Height 20, ascent 9 and descent 3 give y = (20 - 9 + 3) / 2 = 7.
		return new Point2D.Double(x, y);
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.bundle.getString("ComboBox"); //$NON-NLS-1$
	}
}
