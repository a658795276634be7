package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.WidgetChoice;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DashArrayCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.ChoiceFieldBase;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public abstract class ChoiceWidget extends FormWidget implements WidgetChoice {

	public ChoiceWidget(double pageHeight, AbstractFormField field, DocumentContext documentContext) {
		super(pageHeight, field, documentContext);
	}

	public abstract void refreshAppearance() throws PDFException;
	
	@Override
	public void revalidate() {
		// Any failure to rebuild the appearance is ignored, so revalidate never throws.
		try {
			refreshAppearance();
		} catch (Exception e) { }
	}
	
	protected void applyContent(Vector<ContentCommand> ops) throws PDFException {
		Appearance pa = getAppearance();
		// With an existing appearance, ops replaces its form's commands. Without one, a new
		// appearance is loaded from the appearance dictionary, and ops is not applied in this
		// call. Load errors are ignored and leave the appearance unset.
		if (pa != null){
			AppearanceForm frm = (AppearanceForm) pa.getNormal();
			if (frm != null){
				frm.setCommands(ops);
			}
		} else { // no appearance yet: create one
			try {
				setAppearance(CommentExporter.loadAppearance(getAppearanceDictionary(), getDocumentContext(), null));
				setAppearanceDirty(false);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void applyAppearanceFont(FontBase newFont) {
		// getField() must be a ChoiceFieldBase, whose flag listeners are notified after the font
		// change.
		super.applyAppearanceFont(newFont);
		((ChoiceFieldBase) getField()).fireFlagsChanged();
	}

 	/**
	 * Creates standard appearance stream operations for a widget
	 */
	protected Vector<ContentCommand> createAppearanceOps(double width, double height) throws PDFException{
		Vector<ContentCommand> ops = new Vector<ContentCommand>();

		// draw background (widget interior color), if any
		if (getBackground() != null) {
			// Components are scaled from 0–255 to 0–1, so 255 gives 1.0 and 128 about 0.502. The
			// background is filled first so the border draws over it.
			float[] fillColor = { (float) getBackground().getRed() / 255f,
					(float) getBackground().getGreen() / 255f,
					(float) getBackground().getBlue() / 255f };

			// add color fill command for background color
			ops.add(new SetColorCommand(fillColor, null,
					false));

			// create the shape to be drawn
			GeneralPath pathShape = new GeneralPath(new Rectangle2D.Double(0,
					0, width, height));

			// add new shape command
			ops.add(new PathCommand(pathShape, "f", null));
		}

		// A zero border width draws no bevel and no stroke.
		if (getBorderWidth() > 0) {
			// 'B' = beveled, 'I' = inset
			if (getBorderStyle() == 'B'
					|| getBorderStyle() == 'I') {
				boolean bModeRaised = getBorderStyle() == 'B';

				// Raised ('B') uses white and the darker background, or light gray when there is
				// none. Inset ('I') uses gray and light gray.
				Color color1 = bModeRaised ? Color.white : Color.gray;
				Color color2 = bModeRaised ? getBackground() != null ? getBackground()
						.darker()
						: Color.gray.brighter()
						: Color.gray.brighter();

				float[] clrBrightEdge = { (float) color1.getRed() / 255f,
						(float) color1.getGreen() / 255f,
						(float) color1.getBlue() / 255f };
				float[] clrDarkEdge = { (float) color2.getRed() / 255f,
						(float) color2.getGreen() / 255f,
						(float) color2.getBlue() / 255f };

				// left and top edges
				GeneralPath pathShape = new GeneralPath();
				// Coordinates are y-up, so this band covers the left and top edges, one to two
				// border widths in. With width 100, height 20 and border 1 it runs
				// (1,1),(1,19),(99,19),(98,18),(2,18),(2,2).
				pathShape.moveTo((float) getBorderWidth(),
						(float) getBorderWidth());
				pathShape.lineTo((float) getBorderWidth(), (float) (height
						- getBorderWidth()));
				pathShape.lineTo((float) (width - getBorderWidth()),
						(float) (height - getBorderWidth()));
				pathShape.lineTo((float) (width - 2 * getBorderWidth()),
						(float) (height - 2 * getBorderWidth()));
				pathShape.lineTo((float) getBorderWidth() * 2,
						(float) (height - 2 * getBorderWidth()));
				pathShape.lineTo((float) getBorderWidth() * 2,
						(float) getBorderWidth() * 2f);
				pathShape.closePath();

				// right and bottom edges
				GeneralPath pathShape2 = new GeneralPath();
				pathShape2.moveTo((float) (width - getBorderWidth()),
						(float) (height - getBorderWidth()));
				pathShape2.lineTo((float) (width - getBorderWidth()),
						(float) getBorderWidth());
				pathShape2.lineTo((float) getBorderWidth(),
						(float) getBorderWidth());
				pathShape2.lineTo((float) getBorderWidth() * 2,
						(float) getBorderWidth() * 2);
				pathShape2.lineTo((float) (width - 2 * getBorderWidth()),
						(float) getBorderWidth() * 2);
				pathShape2.lineTo((float) (width - 2 * getBorderWidth()),
						(float) (height - 2 * getBorderWidth()));
				pathShape2.closePath();

				// add brighter edge stream
				ops.add(new SetColorCommand(clrBrightEdge,
						null, false));

				// add brighter path fill ops
				ops.add(new PathCommand(pathShape, "f", null));

				// add darker edge stream
				ops.add(new SetColorCommand(clrDarkEdge, null,
						false));

				// add darker path fill ops
				ops.add(new PathCommand(pathShape2, "f", null));
			}

			// The bevel is drawn even without a border color; only the stroke depends on it.
			if (getBorderColor() != null) {
				float[] clrStroke = { (float) getBorderColor().getRed() / 255f,
						(float) getBorderColor().getGreen() / 255f,
						(float) getBorderColor().getBlue() / 255f };

				// add stroke color
				ops.add(new SetColorCommand(clrStroke, null,
						true));

				// set border size, only set if not already set to default size
				if (getBorderWidth() != 1.0) {
					ops.add(new LineWidthCommand(
							(float) getBorderWidth()));
				}

				// 'D' = dashed
				if (getBorderStyle() == 'D') {
					// check if dash pattern set, if not use default
					if (getDashPattern() == null) {
						// The default pattern is stored on the widget, so later calls find it
						// already set.
						setDashPattern(new float[] { 3 });
					}
					ops.add(new DashArrayCommand(
							getDashPattern(), 0f));
				}

				GeneralPath pathShape = null;

				// 'U' = underline
				if (getBorderStyle() == 'U') {
					// The underline runs the full width, centred half a border width above the
					// bottom.
					pathShape = new GeneralPath(new Line2D.Double(0,
							getBorderWidth() / 2, width,
							getBorderWidth() / 2));
				} else {
					// The rectangle is inset by half the line width so the stroke stays inside the
					// box. A border of 2 on width 100 gives a rectangle from 1 to 99, stroked from
					// 0 to 100.
					pathShape = new GeneralPath(new Rectangle2D.Double(
							getBorderWidth() / 2, getBorderWidth() / 2, width
									- getBorderWidth(), height
									- getBorderWidth()));
				}

				// add stroke path command
				ops.add(new PathCommand(pathShape, "s", null));
			}
		}
		

		return ops;
	}
}
