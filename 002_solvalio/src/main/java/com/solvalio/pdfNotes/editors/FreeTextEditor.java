/*
 * Editor for free text annotations that enlarges the annotation's rectangle whenever the text no
 * longer fits, and supplies the attributes used while editing. Each text change calls
 * refreshLayout, which compares the editor's preferred size with the current text area, both
 * converted to page units. If the text needs more room it moves and grows the rectangle, then
 * recomputes offsets and component bounds; it never shrinks it.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.FontSizeUtil;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.settings.FreeTextTool;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class FreeTextEditor extends AnnotationEditor {

	public FreeTextEditor(SelectableAnnotationComponent annotationComponent) {
		super(annotationComponent);
	}

	@Override
	public void onTextChanged() {
		refreshLayout();
	}

	public void refreshLayout() {
		double zoom = getAnnotation().getScale();
		double preferredHeight = 0;
		double textHeight = 0;

		// At a total rotation of 0 or 180 the text grows vertically, so heights are compared; at
		// 90 or 270 it grows sideways, so widths are used. Dividing by the zoom turns view pixels
		// into page units.
		if (PdfUtil.normalizeRotation(getTextAnnotation().getRotation() + getAnnotation().getPage().getPageRotation() + getAnnotation().getViewerBean().getRotation()) % 180 == 0) {
			preferredHeight = getPreferredSize().getHeight() / zoom;
			textHeight = getTextBounds().getHeight() / zoom;
		} else {
			preferredHeight = getPreferredSize().getWidth() / zoom;
			textHeight = getTextBounds().getWidth() / zoom;
		}

		// Space for the border.
		double margin = 2.0 * getTextAnnotation().getBorderWidth() + getTextAnnotation().getCloudIntensity() * 4.0;

		Rectangle2D location = getTextAnnotation().getRectangle();

		// Example: border width 1 and cloud intensity 0 give a margin of 2, so a preferred height
		// of 40 needs 44 and a 30-unit text area grows.
		if (preferredHeight + 2 * margin > textHeight) {
			// Grow the annotation to fit the text.

			double height = preferredHeight + (float) getAnnotation().getOffsetY() + 2 * margin + getTextAnnotation().getComponentBorderWidth();
			double x;
			double y;
			double width;

			// Only the annotation's own rotation decides which edge moves: at 180 y drops so
			// y+height stays fixed, at 270 x drops so x+width stays fixed, and at 90 the width
			// takes the new extent.
			switch (PdfUtil.normalizeRotation(getTextAnnotation().getRotation())) {
				case 0:
					x = location.getX();
					y = location.getY();
					width = location.getWidth();
					break;

				case 180:
					x = location.getX();
					y = location.getY() - (height - location.getHeight());
					width = location.getWidth();
					break;

				case 270:
					x = location.getX() - (height - location.getWidth());
					y = location.getY();
					width = height;
					height = location.getHeight();
					break;

				default:
					x = location.getX();
					y = location.getY();
					width = height;
					height = location.getHeight();
					break;
			}

			// Order matters: offsets are derived from the new rectangle, and updateBounds then
			// uses those offsets.
			getTextAnnotation().setRectangle(new Rectangle2D.Double(x, y, width, height));
			getAnnotation().recomputeOffsets();
			updateBounds();
		}
	}

	/**
	 * A rectangle-sized box at the current offsets, mapped through the annotation transform into
	 * view space and rounded out to integer bounds.
	 */
	private Rectangle getTextBounds() {
		Rectangle2D.Double textBounds = new Rectangle2D.Double(getAnnotation().getOffsetX(),
				getAnnotation().getOffsetY(), getTextAnnotation().getRectangle().getWidth(), getTextAnnotation().getRectangle().getHeight());
		return getAnnotation().getTransform().createTransformedShape(textBounds).getBounds2D().getBounds();
	}

	/**
	 * Font family, size, bold and italic come from the annotation; strikethrough, underline, color
	 * and alignment come from FreeTextTool defaults, and bidi level 0 sets left-to-right.
	 */
	@Override
	public SimpleAttributeSet getTextAttributes() {
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		FontInfo font = ((FreeTextAnnotation) getAnnotation().getAnnotation()).getFont();

		StyleConstants.setFontFamily(attrs, font.getFamilyName());
		FontSizeUtil.setFontSize(attrs, font.getPostScriptName2());
		StyleConstants.setBold(attrs, font.getBold());
		StyleConstants.setItalic(attrs, font.getItalic());
		StyleConstants.setStrikeThrough(attrs, FreeTextTool.getDefaultStrikethrough());
		StyleConstants.setUnderline(attrs, FreeTextTool.getDefaultUnderline());
		StyleConstants.setForeground(attrs, FreeTextTool.getDefaultColor());
		StyleConstants.setAlignment(attrs, FreeTextTool.getDefaultHorizontalAlign());
		StyleConstants.setBidiLevel(attrs, 0);

		return attrs;
	}
}
