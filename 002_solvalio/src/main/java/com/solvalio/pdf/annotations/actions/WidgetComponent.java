/*
 * Shows a signature form field on a page as a clickable component that never opens a text editor:
 * the editor, value and activation methods do nothing. A single left click opens a SignatureMenu
 * for the field, and hovering turns the highlight on and off. paint draws a hover highlight for
 * unsigned fields, the widget's own appearance and an optional field-name label in page
 * coordinates. It then restores the saved transform and clip to draw a sign tag or a validity icon
 * at the top-left, and finally draws the selection overlay. The tooltip shows the alternate field
 * name, or the field name when that is empty.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.WidgetSignatureComponent;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.ButtonWidget;
import com.solvalio.pdf.annotations.appearance.SignatureWidget;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.SignatureValidity;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class WidgetComponent extends FormFieldEditor implements WidgetSignatureComponent {
	/**
	 * The static font, shape and colors are built once when the class loads and are shared by
	 * every instance.
	 */
	private static Font signFont = new Font("LucidaSans",Font.PLAIN,(int) JavaVersion.scaleFontSize(new JLabel().getFont().getSize(),6)); //$NON-NLS-1$
	private static GeneralPath signShape = new GeneralPath();
	private static Color signBorderColor = new Color(181,78,69);
	private static Color signFillColor = new Color(235,123,98);
	static {
		signShape.moveTo(1.0f, 1.0f);
		signShape.lineTo(29.0 * JavaVersion.getScale(), 1.0);
		signShape.lineTo(33.0 * JavaVersion.getScale(), 6.0 * JavaVersion.getScale());
		signShape.lineTo(29.0 * JavaVersion.getScale(), 10.0 * JavaVersion.getScale());
		signShape.lineTo(1.0, 10.0 * JavaVersion.getScale());
		signShape.closePath();
	}

	public WidgetComponent(FormWidget annotation, Point2D pageLocation, IPDFActionHandler annotationHandler) {
		super(annotation, pageLocation, annotationHandler);
		setCursor(createCursor());
		updateTooltip();
	}

	/**
	 * The hand cursor: a click on the field opens its signature menu.
	 */
	private Cursor createCursor() {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	@Override
	protected void initComponent() {
	}

	@Override
	public JComponent createEditorComponent() {
		return null;
	}

	@Override
	public void activateEditor() {
	}
	
	@Override
	public void setActive(boolean active) {
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		// Only a single left click opens the menu, so the second click of a double click (click
		// count 2) does nothing. Each click builds a new menu.
		if ((me.getModifiers() & InputEvent.BUTTON1_MASK) > 0 && me.getClickCount() == 1) {
			SignatureMenu menu = new SignatureMenu();
			SignatureField2 sigField = (SignatureField2) (((SignatureWidget) annotation).getField());
			menu.showMenu(this, me.getX(), me.getY(), sigField);
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		super.setHighlighted(true);
		super.mouseEntered(me);
	}

	@Override
	public void mouseExited(MouseEvent me) {
		super.setHighlighted(false);
		super.mouseExited(me);
	}

	@Override
	public void paint(Graphics g) {
		SignatureField2 sigField = (SignatureField2) (((SignatureWidget) annotation).getField());
		SignatureValidity sig = sigField.getSignatureValidity();
		Graphics2D g2d = (Graphics2D) g;
		// The transform and clip are saved so that the tag and icon can be drawn in component
		// coordinates after the page transform is applied.
		AffineTransform oat = g2d.getTransform();
		Shape oClip = g2d.getClip();
		// gg starts as the same object as g2d, so the rendering hints set below stay on the
		// caller's graphics.
		Graphics2D gg = g2d;
		
		// Paints in page-view coordinates offset by offsetX/offsetY. These are undone before
		// the tag and icon, which are drawn in component coordinates at the top-left.
		g2d.transform(getPageTransform());
		g2d.translate(offsetX, offsetY);
		
		gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gg.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		// The hover fill is shown only for unsigned fields. A Throwable from the translucent
		// composite or the fill turns transparency off for this viewer and repaints opaque in the
		// fallback color.
		if (isHighlighted() && !sigField.hasBeenSigned()){
			Composite oc = gg.getComposite();
			if (ViewerSettings.supportsTransparency(getViewerBean())){
				try {
					gg.setColor(fillColor);
					gg.setComposite(fillComposite);
				} catch (Throwable ignored){
					ViewerSettings.disableTransparency(getViewerBean());
					gg.setComposite(oc);
					gg.setColor(fallbackColor);
				}
			} else {
				gg.setColor(fallbackColor);
			}
			Rectangle2D rect = new Rectangle2D.Double(0, 0, annotation.getRectangle().getWidth(), annotation.getRectangle().getHeight());
			try {
				gg.fill(rect);
			} catch (Throwable ignored){
				ViewerSettings.disableTransparency(getViewerBean());
				gg.setComposite(oc);
				gg.setColor(fallbackColor);
				gg.fill(rect);
			}
			gg.setComposite(oc);
			
			if (sigField.isRequired()) {
				// The copy is taken before the stroke and red color are set, so painting continues
				// after the outline without inheriting them.
				Graphics2D high = (Graphics2D) gg.create();
				float thick = 1f;
				gg.setStroke(new BasicStroke(thick));
				// The outline is inset by half the stroke width so that its full 1-unit width
				// stays inside the widget rectangle.
				rect = new Rectangle2D.Double(thick / 2, thick / 2, annotation.getRectangle().getWidth() - thick,
						annotation.getRectangle().getHeight() - thick);
				gg.setColor(Color.red);
				gg.draw(rect);
				// continue painting on the copy taken before the red outline settings
				gg = high;
			}
		}
		annotation.paint(gg);
		
		if (ViewerSettings.isShowingFieldNames(getViewerBean())){
			Rectangle2D rect = new Rectangle2D.Double(0, 0, annotation.getRectangle().getWidth(), annotation
					.getRectangle().getHeight());
			gg.setColor(Color.black);
			// The outline is drawn when the widget has no border of its own. A ButtonWidget also
			// gets it unless it is a required field that is highlighted.
			if (getAnnotation().getBorderWidth() == 0 || getAnnotation().getBorderColor() == null || ((getAnnotation() instanceof ButtonWidget && (!getAnnotation().getField().isRequired() || !isHighlighted()))))
				gg.draw(rect);
			gg.setFont(new Font("SansSerif",Font.PLAIN,8)); //$NON-NLS-1$

			Rectangle2D textBounds = gg.getFontMetrics().getStringBounds(getAnnotation().getField().getFullFieldName(), gg);

			// The label box is 2 units larger than the text and centered. With a 100x20 rectangle
			// and 40x10 text, the box sits at (29,4) with size 42x12, and the text baseline is at
			// (30,13).
			Rectangle2D bg = new Rectangle2D.Double((rect.getWidth() - textBounds.getWidth()) / 2 - 1, (rect
					.getHeight() - textBounds.getHeight()) / 2 - 1, textBounds.getWidth() + 2, textBounds.getHeight() + 2);
			gg.fill(bg);
			gg.setColor(Color.white);
			gg.drawString(getAnnotation().getField().getFullFieldName(), (float)(rect.getWidth() - textBounds.getWidth()) / 2,
					(float)(((rect.getHeight() - textBounds.getHeight()) / 2) + textBounds.getHeight()) - 2);
		}
		
		// Undoing the page transform and clip puts the tag and icon at the component's own
		// top-left corner.
		gg.setTransform(oat);
		gg.setClip(oClip);
		// A field without signature validity gets the sign tag; a field with one gets its small
		// icon. Each is drawn only when its render hint allows it.
		if (sig == null) {
			if (PDFRenderHints.renderSignatureTag()){
				gg.setColor(signFillColor);
				gg.fill(signShape);
				gg.setColor(signBorderColor);
				gg.draw(signShape);
				gg.setColor(Color.black);
				gg.setFont(signFont);
				gg.drawString("Sign Here", 2, gg.getFontMetrics().getHeight()); //$NON-NLS-1$
			}
		} else {
			if (PDFRenderHints.renderSignatureVerify()){
				sig.getSmallIcon().paintIcon(this, gg, 0, 0);
			}
		}

		// The selection is painted last so that it sits on top of everything else.
		if (isSelected()){
			paintSelection(gg);
		}
	}
	
	/**
	 * Called from the constructor. An empty alternate name falls back to the prefix plus the field
	 * name.
	 */
	public void updateTooltip() {
		if (PdfUtil.isEmptyValue((Object) ((SignatureWidget) annotation).getField().getAltFieldName()) )
			super.setToolTipText(getTooltipPrefix() + ((SignatureWidget) annotation).getField().getFieldName());			
		else
			super.setToolTipText(((SignatureWidget) annotation).getField().getAltFieldName());
	}

	/**
	 * Empty here, so the fallback tooltip is the bare field name unless an override supplies a
	 * prefix.
	 */
	protected String getTooltipPrefix() {
		return ""; //$NON-NLS-1$
	}	
}
