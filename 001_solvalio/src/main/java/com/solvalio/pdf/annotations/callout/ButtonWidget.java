/*
 * Draws a button widget from its appearance streams and reads the button's on-state name and
 * current appearance state from the widget dictionary. loadFromDictionary fills onValue through
 * findOnState and fills appearanceState from the AS entry. drawAnnotation then uses the
 * component's rollover or pressed flag to pick an appearance. When that appearance is a table of
 * states, appearanceState picks the form inside it. When the widget is selected or focused, a
 * dotted outline is drawn around it.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.WidgetButton;
import com.solvalio.pdf.annotations.view.ButtonComponent;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.render.GraphicsContext;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.FormXObject;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ButtonWidget extends WidgetAnnotation implements WidgetButton {
	protected String onValue;
	
	public ButtonWidget(double pageHeight, FormFieldBase field) {
		super(pageHeight, field);
	}

	public String getOnValue() {
		return onValue;
	}

	public void setOnValue(String onValue) {
		this.onValue = onValue;
	}

	public void drawAnnotation(Graphics g, boolean selectedOrFocused) {
		FormXObject form = null;
		ButtonComponent comp = (ButtonComponent) getComponent();
		if (getAppearance() != null) {

			// Rollover wins over pressed. With no component, or with neither flag set, the normal
			// appearance is used.
			Object apf = comp != null && comp.isRollover()? getAppearance().getRolloverAppearance() :
				comp != null && comp.isPressed()? getAppearance().getDownAppearance() : getAppearance().getNormalAppearance();

			if (apf instanceof FormXObject) {
				form = (FormXObject) apf;
			} else if (apf instanceof Hashtable && getAppearanceState() != null) {
				form = (FormXObject) ((Hashtable) apf).get(getAppearanceState());
			}

			if (form != null) {
				form.paint(new GraphicsContext((Graphics2D) g), bounds);
			}

			if (selectedOrFocused) {
				Graphics2D g2 = (Graphics2D) g;
				Stroke old = g2.getStroke();
				// Quarter-unit dashes with half-unit gaps, on a quarter-unit round-capped stroke,
				// give a thin dotted line.
				float[] dash = { 0.25f, 0.5f, 0.25f, 0.5f };
				g2.setStroke(new BasicStroke(0.25f, BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_MITER, 1.0f, dash, 0));

				g2.setColor(getBorderColor());
				// The outline sits 2 units outside the widget on every side. For a 100 by 20
				// widget it spans -2 to 102 across and -2 to 22 down.
				Rectangle2D.Double rect = new Rectangle2D.Double(-2, -2, bounds.width + 4, bounds.height + 4);

				Shape oldClip = g2.getClip();
				// The clip is lifted because the outline lies outside the bounds and would
				// otherwise be cut away. The stroke and clip are restored afterward so later
				// painting is unaffected.
				g2.setClip(null);

				g2.draw(rect);

				g2.setStroke(old);
				g2.setClip(oldClip);
			}
			
		}
	}

	protected void loadFromDictionary(PdfDictionary dict,
			FormFieldContext formContext, PageResources res, FormOptions formOptions, double pageHeight) throws PDFException {
		onValue = findOnState(dict);
		PdfName as = (PdfName) dict.get("AS");
		if (as != null) {
			appearanceState = as.getName();
		}	}

	/**
	 * Returns the first key of the AP normal-appearance dictionary, in the dictionary's own key
	 * order, that PdfUtil.textEquals does not match to Off. Returns null when dict, AP or N is
	 * missing, when N is not a dictionary, or when no other key exists.
	 */
	protected static String findOnState(PdfDictionary dict) throws PDFException {
		if (dict != null) {
			PdfDictionary ap = (PdfDictionary) dict.get("AP");
			
			if (ap != null) {
				PdfObject apo = ap.get("N");
				if (apo != null && apo instanceof PdfDictionary) {
					 for (Enumeration keys = ((PdfDictionary) apo).keys(); keys.hasMoreElements();) {
						 String key = (String) keys.nextElement();
						 if (!PdfUtil.textEquals(key, "Off")) {
							 return key;
						 }
					 }
				}
			}
		}
		return null;
	}
}
