package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.dialogs.Base64;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.PushButtonField;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Represents a Push Button field within a PDF form. 
 */
public class PushButton extends FormFieldBase implements PushButtonField {
	public static final String TYPE_NAME = "PushButton"; //$NON-NLS-1$

	/**
	 * Default image aspect mode, indicating that the image aspect was
	 * not set.
	 */
	public static final int ASPECT_UNSET = 0;

	/**
	 * Indicates that the image aspect is "actual".
	 */
	public static final int ASPECT_ACTUAL = 1;

	/**
	 * Indicates that the image aspect is "none".
	 */
	public static final int ASPECT_NONE = 2;

	private int aspectMode;

	protected PushButton(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources context,
			int tabOrder, int page, FormOptions pr) throws PDFException {
		super (acroForm, parent, dict, context, tabOrder, page, pr);
	}

	@Override
	protected void writeElement(XmlElement Elm) {
		// Do nothing
	}

	@Override
	protected void populateElement(XmlElement element) {
		// Do nothing
	}

	@Override
	protected void loadValue(XmlElement element, boolean isUnique) {
		// Do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void writeContent(PdfOutputWriter dataOut) {
		// Do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void appendValue(StringBuffer query, boolean egValues) throws UnsupportedEncodingException {
		// Do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean hasValue() {
		// A push button never holds a form value, so it is always empty for submission. isEmpty
		// still reports false.
		return true;
	}


	@Override
	protected boolean isToggleable(boolean off) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSubclassData(AbstractFormField parent, PdfDictionary dict) {
	}

	@Override
	protected void applyBinding(XmlElement parentElement, XmlElement bindInfo) throws PDFException {
		// An image is loaded from bound data only when the field's UI has an imageEdit child.
		// bindInfo must not be null.
		XmlElement uiElm = bindInfo.getChild ("ui"); //$NON-NLS-1$
		if (uiElm != null && uiElm.getChild ("imageEdit") != null) {//$NON-NLS-1$
			updateWidgetImages (decodeImage (parentElement.getText()));
		}
	}

	@Override
	protected void applyBindingMatch(XmlElement parent, XmlElement bindInfo, String key) throws PDFException {
		XmlElement uiElm = bindInfo.getChild ("ui"); //$NON-NLS-1$
		if (uiElm != null && uiElm.getChild ("imageEdit") != null) {//$NON-NLS-1$
			updateWidgetImages (decodeImage (parent.getAttribute(key).toString()));
		}
	}

	private void updateWidgetImages(BufferedImage image) {
		Vector<Widget> w = getWidgets ();
		if (w != null && w.size () > 0) {
			for (int i = 0; i < w.size (); ++i) {
				Widget ww = w.get (i);
				if (ww instanceof ButtonAnnotation) {
					((ButtonAnnotation) ww).loadIcon (image);
				}
			}
		}
	}

	/**
	 * Set the text caption on all the widgets representing this push button.
	 */
	public void setWidgetCaption (String caption) {
		// Image fields keep their image, so caption changes are ignored for them.
		if (isImageField ()) {
			return;
		}

		Vector<Widget> w = getWidgets ();
		if (w != null && w.size () > 0) {
			for (int i = 0; i < w.size (); ++i) {
				Widget ww = w.get (i);
				if (ww instanceof ButtonAnnotation) {
					((ButtonAnnotation) ww).setCaption (caption);
				}
			}
		}
	}

	@Override
	protected void handleBinding (FieldBinder bindings) {
		// The aspect mode is reset on every call, so a missing aspect attribute leaves it unset
		// instead of keeping an older value.
		aspectMode = ASPECT_UNSET;
		
		if (bindings != null) {
			BindingResult br = findBinding (this, bindings);
			if ( br != null) {
				fieldElement = br.getFieldElement();
				calcElement = br.getCalcElement();
				matchName = br.getMatchName();
			}
		}

		if (fieldElement != null) {
			// Check for image
			XmlElement valueElm = fieldElement.getChild ("value"); //$NON-NLS-1$
			if (valueElm != null) {
				XmlElement imageElm = valueElm.getChild ("image"); //$NON-NLS-1$
				if (imageElm != null) {
					Object aspect = imageElm.getAttribute ("aspect"); //$NON-NLS-1$
					if (aspect != null) {
						if (PdfUtil.objectsEqual (aspect, "actual")) { //$NON-NLS-1$
							aspectMode = ASPECT_ACTUAL;
						} else if (PdfUtil.objectsEqual (aspect, "none")) { //$NON-NLS-1$
							aspectMode = ASPECT_NONE;
						} else if (DebugLog.isDebugEnabled()) {
							System.out.println ("New Image Aspect: " + aspect); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Return the aspect ratio mode for this button's image.
	 * 
	 * @return integer representing the aspect mode, see {@link #ASPECT_ACTUAL},
	 *         {@link #ASPECT_UNSET}
	 */
	public int getAspectMode() {
		return aspectMode;
	}

	@Override
	public boolean isImageField() {
		// A field counts as an image field only when it is bound to data (calcElement) and its UI
		// contains an imageEdit element.
		return fieldElement != null && calcElement != null && fieldElement.getChild ("ui") != null && fieldElement.getChild ("ui").getChild ("imageEdit") != null; //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
	}

	@Override
	public void setImage (BufferedImage img) throws PDFException {
		if (!isImageField ()) {
			throw new PDFException ("Button field is not an image field."); //$NON-NLS-1$
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			// The image is always stored as JPEG Base64 text in the bound data element, and then
			// shown on the widgets.
			// JPEG holds no alpha, so an image with alpha is written onto white.
			BufferedImage jpeg = img;
			if (img.getColorModel ().hasAlpha ()) {
				jpeg = new BufferedImage (img.getWidth (), img.getHeight (), BufferedImage.TYPE_INT_RGB);
				jpeg.createGraphics ().drawImage (img, 0, 0, java.awt.Color.WHITE, null);
			}
			ImageIO.write (jpeg, "JPEG", baos); //$NON-NLS-1$
			String data = new String (Base64.encodeWithOptions (baos.toByteArray (), true));
			baos = null;

			calcElement.setText (data);
			calcElement.setAttribute ("xfa:contentType", "image/jpg"); //$NON-NLS-1$ //$NON-NLS-2$

			updateWidgetImages (img);
		} catch (Exception e) {
			DebugLog.logException (e);
			throw new PDFException ("Error setting image: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Decode an image from its Base64-encoded source.
	 * 
	 * @param imageEnc XDP representation of the image
	 * @return Decoded {@code BufferedImage}
	 */
	private BufferedImage decodeImage (String imageEnc) {
		// Empty or blank text, undecodable Base64, or unreadable image data gives null instead of
		// an exception.
		if (imageEnc == null || imageEnc.trim ().length () == 0) { return null; }

		try {
			byte[] decodeData = Base64.decodeData (imageEnc.getBytes ());
			return ImageIO.read (new ByteArrayInputStream (decodeData));
		} catch (Exception ex) {
			DebugLog.logException (ex);
		}

		return null;
	}

	@Override
	protected void applyFormat(XmlElement xml, String matchName) {
		// Do nothing
	}

	@Override
	protected void applyDefault() throws PDFException {
		// Do nothing
	}


	/**
	 * Obtain a simple class name string representing field type.
	 * 
	 * @return text equivalent of field type.
	 */
	@Override
	public String getFieldTypeDesc() {
		return TYPE_NAME;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	protected void applyValue(Object value) throws PDFException {
		//Do nothing
	}

	/**
	 * This method returns the default image aspect mode for Push Buttons.
	 * 
	 * @return Image aspect mode for pushbutton
	 */
	public int getDefaultAspectMode() {
		return ASPECT_UNSET;
	}

	/**
	 * Creates a new PushButton that is ready to be added to a {@code AcroForm}.
	 * @return The new {@code PushButton} instance
	 * @throws PDFException If the widget cannot be created.
	 */
	public static PushButton createPushButton(AcroFormImpl a, AbstractFormField p, PdfDictionary d, String l, Rectangle2D b, double rot, int tabOrder) throws PDFException {
		if (d == null){
			d = new PdfDictionary();
			PdfDictionary mk = new PdfDictionary ();
			PdfArray bg = new PdfArray();
			bg.add (new PdfReal (0.75923));
			mk.put ("BG", bg); //$NON-NLS-1$
			mk.put ("CA", new PDFString(l)); //$NON-NLS-1$
			AbstractFormField.initWidgetDict (d, l, "Btn", b, rot, mk, tabOrder, "/HeBo 12 Tf 0 g"); //$NON-NLS-1$ //$NON-NLS-2$

			// 65536 sets field flag bit 17, Pushbutton.
			d.put ("Ff", new PdfInteger(65536)); //$NON-NLS-1$
		}

		return new PushButton(a,  p, d, a.getAnnotationContext(), 0, 0, a.getPageContext());
	}

}
