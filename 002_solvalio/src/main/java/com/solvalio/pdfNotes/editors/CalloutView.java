/*
 * Keeps an in-place text editor for a callout annotation aligned with the callout's text box, and
 * grows that box when the edited text no longer fits. updateBounds maps the callout's text bounds
 * into view pixels and turns them for the combined viewer and page rotation. fitToText runs on
 * each text change: it enlarges the inner rectangle, shifts the arrow with it, then calls
 * updateBounds again. Text styling comes from the annotation's font plus the callout tool
 * defaults, and undo entries receive the inner rectangle as well as the text.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.FontSizeUtil;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.edit.InnerRectEdit;
import com.solvalio.pdfNotes.edit.TextChangeEdit;
import com.solvalio.pdfNotes.settings.CalloutTool;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class CalloutView extends AnnotationEditor {
	
	public CalloutView(SelectableAnnotationComponent comp) {
		super(comp);
	}

	public FreeTextCallout getCalloutAnnotation() {
		return (FreeTextCallout) getAnnotation().getAnnotation();
	}
	
	/**
	 * Antialiasing is switched off before the inherited painting runs, so the editor's content is
	 * drawn without smoothing.
	 */
	@Override
	public void paint(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		super.paint(g);
	}
	
	@Override
	public void updateBounds() {
		FreeTextCallout callout = getCalloutAnnotation();
		Rectangle2D cancelBounds = callout.getRectangle();
		Rectangle2D calloutBounds = callout.getTextBounds();
		// The transform scales first and then translates, so the border offset is in document
		// units and is multiplied by the zoom along with the text bounds; at zoom 2 and border 1
		// the box moves by 2 pixels.
		AffineTransform at = AffineTransform.getScaleInstance(getAnnotation().getScale(), getAnnotation().getScale());			
		at.translate(getCalloutAnnotation().getComponentBorderWidth(), getCalloutAnnotation().getComponentBorderWidth());
		Rectangle r = at.createTransformedShape(calloutBounds).getBounds();
		
		// crop holds the viewer's rotation, and it stays 0 when the callout has no component.
		int crop = 0;
		// rotate the callout bounds by the combined view and page rotation
        SelectableAnnotationComponent sac = (SelectableAnnotationComponent) callout.getComponent();
        if (sac != null) {
        	crop = sac.getViewerBean().getRotation();
        }
        
        int pageRotation = 0;
        if (getAnnotation().getPage() != null) {
        	pageRotation = getAnnotation().getPage().getPageRotation();
        }

        // For 90, 180 and 270 the box is mirrored against the callout rectangle's scaled extent,
        // and width and height swap for 90 and 270. For example, at 90 with rectangle height 100,
        // border 2, scale 1 and r = (10, 20, 50, 30), the new box is (102 - 30 - 20, 10, 30, 50) =
        // (52, 10, 30, 50). Any other normalized value, including 0, leaves r unchanged.
        switch (PdfUtil.normalizeRotation(crop + pageRotation)) {
			case 90:
				r = new Rectangle2D.Double(((cancelBounds.getHeight() + getCalloutAnnotation().getComponentBorderWidth()) * (getAnnotation().getScale()) - r.getHeight() - r.getY()), r.getX(), r.getHeight(), r.getWidth()).getBounds();
				break;
			case 180:
				r = new Rectangle2D.Double(((cancelBounds.getWidth() + getCalloutAnnotation().getComponentBorderWidth()) * (getAnnotation().getScale()) - r.getWidth() - r.getX()), ((cancelBounds.getHeight() + getCalloutAnnotation().getComponentBorderWidth()) * (getAnnotation().getScale()) - r.getHeight() - r.getY()), r.getWidth(), r.getHeight()).getBounds();
				break;
			case 270:
				r = new Rectangle2D.Double(r.getY(), ((cancelBounds.getWidth() + getCalloutAnnotation().getComponentBorderWidth()) * (getAnnotation().getScale()) - r.getWidth() - r.getX()), r.getHeight(), r.getWidth()).getBounds();
				break;
		}
		
		setLocation(r.x, r.y);
		setSize(r.getSize());
	}
	
	/**
	 * Each text edit resizes the callout through fitToText.
	 */
	@Override
	public void onTextChanged() {
		fitToText();
	}

	/**
	 * Adjust the size of the annotation to keep the text looking nice
	 */
	public void fitToText() {
		//get new height of text
		double docZoom = getAnnotation().getScale();
		// When the combined text, page and viewer rotation is 90 or 270, the editor lies sideways,
		// so its preferred width is the text height. Dividing by the zoom converts those pixels
		// back to document units.
		double height;
		Rectangle2D rect = getCalloutAnnotation().getInnerRect();
		//size of text fields is before any scaling, so we need to scale it
		if( PdfUtil.normalizeRotation(getTextAnnotation().getRotation() + getAnnotation().getPage().getPageRotation() +
				getAnnotation().getViewerBean().getRotation()) % 180 == 0) {
			height = (((getPreferredSize().getHeight())  / docZoom));
		} else {
			height = (((getPreferredSize().getWidth())  / docZoom));
		}

		// The available space is measured against the annotation's own rotation alone, not the
		// page or viewer rotation.
		int rotation = PdfUtil.normalizeRotation(getTextAnnotation().getRotation());
		double available;
		if (rotation % 180 == 0) {
			available = rect.getHeight();
		} else {
			available = rect.getWidth();
		}
		
		// This is a padding allowance for the border and cloud effect. The box grows only when the
		// text plus 1.5 times this value exceeds the space, and it never shrinks here. Example:
		// border 1 and cloud intensity 0 give 2, so 40 units of text need more than 43 units to
		// fit. With 42 available, the box grows to 40 + offsetY + 3 + the component border width.
		double repainted = 2.0 * getTextAnnotation().getBorderWidth() + (getTextAnnotation().getCloudIntensity() * 4.0);
		if (height + 1.5 * repainted > available) {

			double h, w, x, y;
			//adjust document space 
			double size = height + (float) getAnnotation().getOffsetY() + (1.5 * repainted) + getTextAnnotation().getComponentBorderWidth();
			
			// At 0 and 90 the rectangle keeps its origin and grows along its height or width. At
			// 180 and 270 the origin moves back by the growth, so the opposite edge stays where it
			// was. Any rotation other than 0, 180 or 270 takes the last branch.
			if (rotation == 0) {
				h = size;
				w = rect.getWidth();
				x = rect.getX();
				y = rect.getY();
			} else if (rotation == 180) {
				h = size;
				w = rect.getWidth();
				x = rect.getX();
				y = rect.getY() - (size - rect.getHeight());					
			} else if (rotation == 270) {
				h = rect.getHeight();
				w = size;
				x = rect.getX() - (size - rect.getWidth());
				y = rect.getY();
			} else {
				h = rect.getHeight();
				w = size;
				x = rect.getX();
				y = rect.getY();
			} 

			Rectangle2D previous = getCalloutAnnotation().getInnerRect();
			getCalloutAnnotation().setInnerRect(new Rectangle2D.Double(x,y, w, h));
			//last, adjust callout arrow
			if (previous.getHeight() == getCalloutAnnotation().getArrow()[5]) {
				double pixelAdd = getCalloutAnnotation().getInnerRect().getHeight() - previous.getHeight();
				double []arrowPoints = getCalloutAnnotation().getArrow();
				arrowPoints[5] += pixelAdd;
				arrowPoints[3] +=pixelAdd;
				getCalloutAnnotation().setArrow(arrowPoints);
			} 

			// Offsets are refreshed before updateBounds re-places the editor from the enlarged
			// rectangle.
			getAnnotation().recomputeOffsets();
			updateBounds();
		}
	}
	
	@Override
	public SimpleAttributeSet getTextAttributes() {
		// Font family, bold and italic come from the annotation's font, and FontSizeUtil sets the
		// size from getPostScriptName2. Strike-through, underline, colour and both alignments come
		// from the callout tool defaults rather than the annotation. Bidi level 0 fixes the text
		// as left-to-right.
		SimpleAttributeSet textAtt = new SimpleAttributeSet();
		FontInfo fi = ((FreeTextAnnotation)getAnnotation().getAnnotation()).getFont();
		StyleConstants.setFontFamily	(textAtt, fi.getFamilyName());
		FontSizeUtil.setFontSize(textAtt, fi.getPostScriptName2());
		StyleConstants.setBold(textAtt, fi.getBold());
		StyleConstants.setItalic(textAtt, fi.getItalic());
		StyleConstants.setStrikeThrough(textAtt, CalloutTool.getDefaultStrikethrough());
		StyleConstants.setUnderline(textAtt, CalloutTool.getDefaultUnderline());
		StyleConstants.setForeground(textAtt, CalloutTool.getDefaultColor());	
		StyleConstants.setAlignment(textAtt, CalloutTool.getDefaultHorizontalAlign());
		StyleConstants.setBidiLevel(textAtt, 0);
		 
		
		// Vertical alignment is stored under the custom key text-valign, because StyleConstants
		// has no setter for it.
		textAtt.addAttribute("text-valign", new Integer(CalloutTool.getDefaultVerticalAlign()));
		
		return textAtt;
	}

	@Override
	protected TextChangeEdit createUndoEdit(FreeTextAnnotation textAnnot, String originalText, String changedText,
			Rectangle2D originalRect) {
		// The pre-edit rectangle is passed to an InnerRectEdit along with both texts.
		return new InnerRectEdit(textAnnot, originalText, changedText, originalRect);
	}
	
	@Override
	protected Rectangle2D getParentBounds() {
		// The editor is bounded by the callout's inner text rectangle, not the whole annotation
		// rectangle.
		return getCalloutAnnotation().getInnerRect();
	}
	
}
