/*
 * Screen component for a push-button form field that works as an image field. Activating it opens
 * a file chooser, reads the chosen file with ImageIO and passes the image to the button, reporting
 * an unreadable file in an error dialog. loadImage takes a path, or asks for one, and loads the
 * image as the widget's button icon instead. The tooltip adds a line describing the first
 * submit-form action's target to the inherited text. Value, editor component and editor activation
 * are empty here.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.FileFilters;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.PushButton;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The Class ImageFieldWidget.
 */
public class ImageFieldWidget extends FieldAnnotationComponent {

	/**
	 * Instantiates a new image field widget.
	 * 
	 * @param formWidget
	 *            the field annotation
	 * @param pt
	 *            the origin point for this component
	 * @param h
	 *            the action handler
	 */
	public ImageFieldWidget(FormWidget formWidget, Point2D pt, IPDFActionHandler h) {
		super(formWidget, pt, h);

	}

	/**
	 * Lets the user pick an image file for an image field.
	 */
	public void chooseImage() {
		// The cast assumes the widget's field is a PushButton. For a button that is not an image
		// field the method does nothing.
		PushButton btn = (PushButton) ((FormWidget) annotation).getField();
		if (btn.isImageField()) {
			String f = FileDialogs.showFileDialog(this, "", true, FileDialogs.IMAGE_FILES,
					FileFilters.getImageFilters(true), FileFilters.getImageFilters(true)[0], null);
			// A null name means the dialog was cancelled, so nothing changes.
			if (f != null) {
				try {
					BufferedImage img = ImageIO.read(new File(f));
					// ImageIO.read returns null, rather than throwing, when no installed reader
					// accepts the file, so this branch covers unsupported formats. I/O failures go
					// to the catch instead.
					if (img == null) {
						MessageDialog.showError(this, Messages.bundle.getString("ErrorReadingImage"));
					} else {
						btn.setImage(img);
					}
				} catch (Exception e) {
					MessageDialog.showErrorWithException(this, Messages.bundle.getString("ErrorReadingImage"), e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Clicking an image field lets the user pick its image.
	 */
	@Override
	public void activate() {
		chooseImage();
	}

	public void setHighlighted(boolean on) {
	}

	public String getToolTipText() {
		// A one-shot flag: when it is set, this call returns no tooltip and clears the flag, so
		// the next call shows the tooltip again.
		if (skipTooltip) {
			skipTooltip = false;
			return null;
		}
		String dtt = super.getToolTipText();
		if (annotation != null) {
			List<Action> a = annotation.getActions();
			if (a != null) {
				// Only the first SubmitFormAction found is described. With none, the inherited
				// text is returned unchanged.
				for (int i = 0; i < a.size(); i++) {
					Action b = a.get(i);
					if (b instanceof SubmitFormAction) {
						String tt = "";
						URL u = ((SubmitFormAction) b).getSubmitURL();
						// Without a parsed URL the raw submit string is shown as it is. A mailto
						// URL is labelled as email and shows only the address part from getPath.
						if (u == null) {
							tt = ((SubmitFormAction) b).getSubmitURLString();
						} else {
							String protocol = u.getProtocol();
							tt = Messages.bundle.getString("SubmitData") + " (" + u.toString() + ")";
							if (protocol.equalsIgnoreCase("mailto")) {
								tt = Messages.bundle.getString("EmailData") + " (" + u.getPath() + ")";
							}
						}
						// The inherited text and the submit line are joined as HTML so Swing shows
						// them on two lines.
						if (dtt != null) {
							tt = "<html>" + dtt + "<br>" + tt + "</html>";
						}
						return tt;
					}
				}
				return dtt;
			}
		}
		return dtt;
	}

	/**
	 * Loads an image into the button; asks for a file when no name is given.
	 */
	public void loadImage(String n, int rot) {
		// An empty or null name opens the chooser. If that is cancelled the name stays empty and
		// nothing is loaded.
		if (PdfUtil.isEmpty((Object) n)) {
			n = FileDialogs.showFileDialog(this, "", true, FileDialogs.IMAGE_FILES,
					FileFilters.getImageFilters(true), FileFilters.getImageFilters(true)[0], null);
		}
		if (!PdfUtil.isEmpty((Object) n)) {
			try {
				BufferedImage img = ImageIO.read(new File(n));
				((ButtonAnnotation) getWidget()).loadIcon(img);
			} catch (Exception e) {
				// Failures are only printed, with no message to the user.
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public JComponent createEditorComponent() {
		return null;
	}

	@Override
	public void activateEditor() {
	}
}
