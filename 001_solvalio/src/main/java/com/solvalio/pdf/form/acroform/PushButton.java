/*
 * Push-button form field whose only active behaviour is image handling for XFA imageEdit buttons.
 * Its other lifecycle hooks do nothing, and it never toggles. applyImageEdit decodes the base64
 * data-node value into an image and passes it to the image widgets. setImage goes the other way:
 * it encodes a given image as base64 JPEG into the XFA node and then updates the widgets. Both
 * depend on the template's ui element having an imageEdit child.
 */
package com.solvalio.pdf.form.acroform;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.callout.ImageWidgetAnnotation;
import com.solvalio.pdf.annotations.callout.WidgetAnnotation;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.PushButtonField;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import java.util.Base64;

/**
 * Wrapper for form Push Buttons
 */
public class PushButton extends FieldBase implements PushButtonField {

	public static final String TYPE = "PushButton";

	protected PushButton(AcroFormImpl acroFormImpl, FormFieldBase parent,
			PdfDictionary dictionary, PageResources resources,
			FormFieldContext context, int kidsIdx, int index, boolean dataNode, FormOptions options)
			throws PDFException {
		super(acroFormImpl, parent, dictionary, resources, context, kidsIdx, index, dataNode, options);
	}

	protected void onValueChanged(FormNode xfaNode, boolean fromEvent) {
	}

	protected void onInit(FormNode xfaNode) {
	}

	@Override
	protected void onRemove(FormNode xfaNode) {
	}

	protected void setDefaults(PdfOutputWriter updater) {
	}

	@Override
	protected boolean isButton() {
		return true;
	}

	@Override
	protected boolean allowsToggle(boolean down) {
		return false;
	}

	@Override
	protected void setupWidget(FormFieldBase parent, PdfDictionary dictionary) {
	}

	/**
	 * Runs only when the template's ui has imageEdit; an empty or undecodable value yields null,
	 * which is still passed to the widgets.
	 */
	@Override
	protected void applyImageEdit(FormNode xfaNode, FormNode templateNode)
			throws PDFException {
		FormNode ui = templateNode.getChild("ui");
		if (ui != null && ui.getChild("imageEdit") != null) {
			setWidgetImage(decodeImage(xfaNode.getValue()));
		}
	}

	/**
	 * A null or empty widget list does nothing; widgets that are not ImageWidgetAnnotation are
	 * skipped.
	 */
	private void setWidgetImage(BufferedImage image) {
		Vector<WidgetAnnotation> widgets = getWidgets();
		if (widgets != null && widgets.size() > 0) {
			for (int i = 0; i < widgets.size(); ++i) {
				WidgetAnnotation widget = widgets.get(i);
				if (widget instanceof ImageWidgetAnnotation) {
					((ImageWidgetAnnotation) widget).setImage(image);
				}
			}
		}
	}

	/**
	 * Whether or not this field is an imageEdit field (requires XFA)
	 */
	public boolean isImageField() {
		// Needs both the template node and the data node, and the template's ui must contain
		// imageEdit.
		if (formNode != null && xfaNode != null) {
			FormNode ui = formNode.getChild("ui");
			if (ui != null && ui.getChild("imageEdit") != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the image for the button field. The Field MUST be an
	 * imageEdit field
	 */
	public void setImage(BufferedImage image) throws PDFException {

		if (isImageField()) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The image is stored as base64 JPEG in the XFA value, with a content type to
				// match. The widgets are updated last, after the stored value is set. Any failure
				// is rethrown as PDFException.
				// JPEG holds no alpha, so an image with alpha is written onto white.
				BufferedImage jpeg = image;
				if (image.getColorModel().hasAlpha()) {
					jpeg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
					jpeg.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
				}
				ImageIO.write(jpeg, "JPEG", bos);
				String encodedImage = Base64.getMimeEncoder().encodeToString(bos
						.toByteArray());
				// The widgets get the original image, not the flattened copy, so the display keeps
				// alpha while the stored data does not.
				xfaNode.setValue(encodedImage);
				xfaNode.setAttribute("xfa:contentType", "image/jpg");
				setWidgetImage(image);
			} catch (Exception e) {
				LicenseValidator.printStackTraceIfDebug(e);
				throw new PDFException("Error setting image: " + e.getMessage());
			}
		} else {
			// Non-image buttons are rejected before any encoding.
			throw new PDFException("Button field is not an image field.");
		}
	}

	/**
	 * The MIME decoder accepts the line breaks the MIME encoder inserts. Blank input, decode
	 * errors and formats ImageIO cannot read all give null.
	 */
	private BufferedImage decodeImage(String encodedImage) {
		if (encodedImage != null && encodedImage.trim().length() != 0) {
			try {
				byte[] imageData = Base64.getMimeDecoder()
						.decode(encodedImage);
				return ImageIO.read(new ByteArrayInputStream(imageData));
			} catch (Exception e) {
				LicenseValidator.printStackTraceIfDebug(e);

			}
		}
		return null;
	}

	protected void onNodeUpdate(FormNode xfaNode) {
	}

	@Override
	protected void onReset() throws PDFException {
	}

	public String getFieldTypeDesc() {
		return TYPE;
	}
}
