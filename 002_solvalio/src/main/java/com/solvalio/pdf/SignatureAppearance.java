package com.solvalio.pdf;

import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

/**
 * 
 * This class enables the end user to customize the appearance of a signature.
 *
 */
public class SignatureAppearance {

	/**
	 * Root tag written by toXMLString. The XML constructor reads the keys below back.
	 */
	private static final String SIGNATURE_APPEARANCE_TAG = "SignatureAppearance"; //$NON-NLS-1$

	/*-
	 * XML Keys
	 */
	private static final String KEY_ID = "ID"; //$NON-NLS-1$
	private static final String KEY_DISPLAY_NAME = "DisplayName"; //$NON-NLS-1$
	private static final String KEY_NAME = "Name"; //$NON-NLS-1$
	private static final String KEY_COMMON_NAME = "CommonName"; //$NON-NLS-1$
	private static final String KEY_ORG_UNIT = "OrgUnit"; //$NON-NLS-1$
	private static final String KEY_ORG_NAME = "OrgName"; //$NON-NLS-1$
	private static final String KEY_LOCAL = "Local"; //$NON-NLS-1$
	private static final String KEY_STATE = "State"; //$NON-NLS-1$
	private static final String KEY_COUNTRY = "Country"; //$NON-NLS-1$
	private static final String KEY_EMAIL = "Email"; //$NON-NLS-1$
	private static final String KEY_DIGITALLY_SIGNED = "DigitallySigned"; //$NON-NLS-1$
	private static final String KEY_DATE = "Date"; //$NON-NLS-1$
	private static final String KEY_IMAGE = "Image"; //$NON-NLS-1$
	private static final String KEY_TRANSPARENCY = "Transparency"; //$NON-NLS-1$
	private static final String KEY_IMAGE_POSITION = "ImagePosition"; //$NON-NLS-1$
	private static final String KEY_TEXT_LEFT = "TextLeft"; //$NON-NLS-1$
	private static final String KEY_TEXT_RIGHT = "TextRight"; //$NON-NLS-1$
	private static final String KEY_TEXT_ORIENTATION = "TextOrientation"; //$NON-NLS-1$
	private static final String KEY_REASON = "Reason"; //$NON-NLS-1$

	/**
	 * Every visibility flag defaults to true, and the XML constructor keeps these defaults for
	 * absent attributes.
	 */
	private boolean visibleName = true;
	private boolean visibleDigitallySigned = true;
	private boolean visibleCommonName = true;
	private boolean visibleOrgUnit = true;
	private boolean visibleOrgName = true;
	private boolean visibleLocal = true;
	private boolean visibleState = true;
	private boolean visibleCountry = true;
	private boolean visibleEmail = true;
	private boolean visibleDate = true;
	private boolean visibleReason = true;
	
	private String imageFile;
	private BufferedImage image;
	private float imageOpacity = 1f;
	private int imagePosition = SwingConstants.CENTER;
	
	private String textLeft;
	private String textRight;
	private int textOrientation = SwingConstants.LEADING;
	
	private String displayName;

	private long id = 0;
	/**
	 * Shared counter added to the clock so that ids made in the same millisecond differ: at 1000
	 * ms, seeds 0 and 1 give 1000 and 1001.
	 */
	private static int nextIdSeed = 0;
	
	public SignatureAppearance() {
		id = System.currentTimeMillis() + nextIdSeed++;
	}
	
	public SignatureAppearance(String xml) {
		XmlElement state = new XmlElement();
		state.parse(xml);
		
		// An absent ID gets a fresh id and consumes a seed. A non-numeric ID throws
		// NumberFormatException.
		id = Long.parseLong(state.getAttribute(KEY_ID, Long.toString(System.currentTimeMillis() + nextIdSeed++)));
		visibleName = state.getBooleanAttribute(KEY_NAME, "true", "false", visibleName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleCommonName = state.getBooleanAttribute(KEY_COMMON_NAME, "true", "false", visibleCommonName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleOrgUnit = state.getBooleanAttribute(KEY_ORG_UNIT, "true", "false", visibleOrgUnit); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleOrgName = state.getBooleanAttribute(KEY_ORG_NAME, "true", "false", visibleOrgName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleLocal = state.getBooleanAttribute(KEY_LOCAL, "true", "false", visibleLocal); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleState = state.getBooleanAttribute(KEY_STATE, "true", "false", visibleState); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleCountry = state.getBooleanAttribute(KEY_COUNTRY, "true", "false", visibleCountry); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleEmail = state.getBooleanAttribute(KEY_EMAIL, "true", "false", visibleEmail); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleDigitallySigned = state.getBooleanAttribute(KEY_DIGITALLY_SIGNED, "true", "false", visibleDigitallySigned); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleDate = state.getBooleanAttribute(KEY_DATE, "true", "false", visibleDate); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		visibleReason = state.getBooleanAttribute(KEY_REASON, "true", "false", visibleReason); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		imageFile = state.getValue(KEY_IMAGE);
		// An absent value means fully opaque. The parsed value is not range-checked here, unlike
		// setImageOpacity, and a non-numeric value throws NumberFormatException.
		imageOpacity = Float.parseFloat(state.getAttribute(KEY_TRANSPARENCY, "1")); //$NON-NLS-1$
		imagePosition = state.getIntAttribute(KEY_IMAGE_POSITION, imagePosition);

		textLeft = state.getValue(KEY_TEXT_LEFT);
		textRight = state.getValue(KEY_TEXT_RIGHT);
		textOrientation = state.getIntAttribute(KEY_TEXT_ORIENTATION, textOrientation);
		
		displayName = state.getValue(KEY_DISPLAY_NAME);
	}
	
	public void showCertificateDN(boolean bshow) {
		// Covers only the certificate name fields. Name, "Digitally Signed", date and reason keep
		// their own settings.
		visibleCommonName = visibleOrgUnit = visibleOrgName = visibleLocal = visibleState = visibleCountry = visibleEmail = bshow; 
	}

	/**
	 * @return the visibleName
	 */
	public boolean isVisibleName() {
		return visibleName;
	}

	/**
	 * If set to true, the name from the signature certificate will be shown in the signature,
	 * default value is true. 
	 * @param visibleName the visibleName to set
	 */
	public void setVisibleName(boolean visibleName) {
		this.visibleName = visibleName;
	}

	public boolean isVisibleDigitallySigned() {
		return visibleDigitallySigned;
	}

	/**
	 * The "Digitally Signed" line identifies that the signature is a digital signature, default value is true.
	 * @param visibleDigitallySigned
	 */
	public void setVisibleDigitallySigned(boolean visibleDigitallySigned) {
		this.visibleDigitallySigned = visibleDigitallySigned;
	}

	/**
	 * @return the visibleCommonName
	 */
	public boolean isVisibleCommonName() {
		return visibleCommonName;
	}
	/**
	 * if set to true, the Common Name from the signature certificate will be shown in the signature, 
	 * default value is true.
	 * @param visibleCommonName the visibleCommonName to set
	 */
	public void setVisibleCommonName(boolean visibleCommonName) {
		this.visibleCommonName = visibleCommonName;
	}

	/**
	 * @return the visibleOrgUnit
	 */
	public boolean isVisibleOrgUnit() {
		return visibleOrgUnit;
	}
	/**
	 * if set to true, the organization unit from the signature certificate will be shown in the signature,
	 * default value is true.
	 * @param visibleOrgUnit the visibleOrgUnit to set
	 */
	public void setVisibleOrgUnit(boolean visibleOrgUnit) {
		this.visibleOrgUnit = visibleOrgUnit;
	}

	/**
	 * @return the visibleOrgName
	 */
	public boolean isVisibleOrgName() {
		return visibleOrgName;
	}

	/**
	 * if set to true, the Organization name from the signature certificate will be shown in the signature, 
	 * default value is true.
	 * @param visibleOrgName the visibleOrgName to set
	 */
	public void setVisibleOrgName(boolean visibleOrgName) {
		this.visibleOrgName = visibleOrgName;
	}

	/**
	 * @return the visibleLocal
	 */
	public boolean isVisibleLocal() {
		return visibleLocal;
	}

	/**
	 * If set to true, the locale from the signature certificate will be shown in the signature, 
	 * default value is true.  
	 * @param visibleLocal the visibleLocal to set
	 */
	public void setVisibleLocal(boolean visibleLocal) {
		this.visibleLocal = visibleLocal;
	}

	/**
	 * @return the visibleState
	 */
	public boolean isVisibleState() {
		return visibleState;
	}

	/**
	 * If set to true, the State from the signature certificate will shown in the signature, 
	 * default value is true.  
	 * @param visibleState the visibleState to set
	 */
	public void setVisibleState(boolean visibleState) {
		this.visibleState = visibleState;
	}

	/**
	 * @return the visibleCountry
	 */
	public boolean isVisibleCountry() {
		return visibleCountry;
	}

	/**
	 * If set to true, the Country from the signature certificate will be shown in the signature when applicable, 
	 * default value is true.
	 * @param visibleCountry the visibleCountry to set
	 */
	public void setVisibleCountry(boolean visibleCountry) {
		this.visibleCountry = visibleCountry;
	}

	/**
	 * @return the visibleEmail
	 */
	public boolean isVisibleEmail() {
		return visibleEmail;
	}

	/**
	 * If set to true, the Email from the signature certificate will be shown in the signature when it applies, 
	 * default value is true.
	 * @param visibleEmail the visibleEmail to set
	 */
	public void setVisibleEmail(boolean visibleEmail) {
		this.visibleEmail = visibleEmail;
	}

	/**
	 * @return the visibleDate
	 */
	public boolean isVisibleDate() {
		return visibleDate;
	}

	/**
	 * If set to true, the signing date will be shown in the signature when it applies, 
	 * default value is true.
	 * @param visibleDate the visibleDate to set
	 */
	public void setVisibleDate(boolean visibleDate) {
		this.visibleDate = visibleDate;
	}

	public boolean isVisibleReason() {
		return visibleReason;
	}

	public void setVisibleReason(boolean visibleReason) {
		this.visibleReason = visibleReason;
	}
	
	/**
	 * Return the image object that will be used by this signature. 
	 * If the image isn't set, this function will return the image from the image file, if set. 
	 * @return the image object
	 * @throws IOException 
	 */
	public BufferedImage getImage() throws IOException {
		// An image set with setImage wins. Otherwise the file is read again on every call and not
		// cached, and null is returned when neither is set.
		return (image == null && imageFile != null) ? ImageIO.read(new File(imageFile)) : image;
	}
	
	/**
	 * Set the default image to use for this signature image.
	 * @param image
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}
	/**
	 * This image opacity is in case this signature has an image
	 * that is used in the signature appearance.
	 * @return the imageOpacity
	 */
	public float getImageOpacity() {
		return imageOpacity;
	}

	/**
	 * Set an opacity for this signature image.
	 * Default value is 1 (100% opaque).
	 * @param imageOpacity the imageOpacity to set
	 */
	public void setImageOpacity(float imageOpacity) {
		// The bounds are inclusive: 0 and 1 are accepted, and anything outside them throws without
		// changing the current value.
		if (imageOpacity < 0f || imageOpacity > 1f) {
			throw new IllegalArgumentException("alpha value must be between 0.0 and 1.0, inclusive"); //$NON-NLS-1$
		}
		
		this.imageOpacity = imageOpacity;
	}

	/**
	 * @return the imagePosition
	 */
	public int getImagePosition() {
		return imagePosition;
	}

	/**
	 * The position of the image relative to the text.
	 * @param imagePosition - the position to set
	 */
	public void setImagePosition(int imagePosition) {
		this.imagePosition = imagePosition;
	}

	/**
	 * @return the textLeft
	 */
	public String getTextLeft() {
		return textLeft;
	}

	/**
	 * This is the description to put on the left side of the image (if any).
	 * @param textLeft the textLeft to set
	 */
	public void setTextLeft(String textLeft) {
		this.textLeft = textLeft;
	}

	/**
	 * @return the textRight
	 */
	public String getTextRight() {
		return textRight;
	}

	/**
	 * This is the text to put on the right side of this signature image. 
	 * @param textRight the textRight to set
	 */
	public void setTextRight(String textRight) {
		this.textRight = textRight;
	}


	/**
	 * Set the orientation of this signature text.
	 * @param textOrientation the textOrientation to set
	 */
	public void setTextOrientation(int textOrientation) {
		this.textOrientation = textOrientation;
	}

	/**
	 * @return the textOrientation
	 */
	public int getTextOrientation() {
		return textOrientation;
	}

	/**
	 * Set the file that is the default image to use as the signature image.
	 * @param imageFile
	 */
	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	/**
	 * @return the imageFile
	 */
	public String getImageFile() {
		return imageFile;
	}

	public long getID() {
		return id;
	}
	
	/**
	 * The display name of this signature appearance. 
	 * @param displayName
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * @return The display name of this signature appearance. 
	 */
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		// Falls back to Object.toString when no display name is set or it is empty.
		return !PdfUtil.isEmpty(displayName) ? displayName : super.toString();
	}
	
	public String toXMLString() {
		XmlElement node = new XmlElement(SIGNATURE_APPEARANCE_TAG);
		// The id and every visibility flag are always written, so a reload restores them exactly.
		node.setAttribute(KEY_ID, Long.toString(id));
		node.setAttribute(KEY_NAME, Boolean.valueOf(visibleName));
		node.setAttribute(KEY_DIGITALLY_SIGNED, Boolean.valueOf(visibleDigitallySigned));
		node.setAttribute(KEY_COMMON_NAME, Boolean.valueOf(visibleCommonName));
		node.setAttribute(KEY_ORG_UNIT, Boolean.valueOf(visibleOrgUnit));
		node.setAttribute(KEY_ORG_NAME, Boolean.valueOf(visibleOrgName));
		node.setAttribute(KEY_LOCAL, Boolean.valueOf(visibleLocal));
		node.setAttribute(KEY_STATE, Boolean.valueOf(visibleState));
		node.setAttribute(KEY_COUNTRY, Boolean.valueOf(visibleCountry));
		node.setAttribute(KEY_EMAIL, Boolean.valueOf(visibleEmail));
		node.setAttribute(KEY_DATE, Boolean.valueOf(visibleDate));
		node.setAttribute(KEY_REASON, Boolean.valueOf(visibleReason));

		// Opacity and position are written only together with a non-empty image file. An image set
		// only in memory is not serialized, and on reload opacity and position return to 1 and 0.
		if (!PdfUtil.isEmpty(imageFile)) {
			node.setAttribute(KEY_IMAGE, imageFile);
			node.setAttribute(KEY_TRANSPARENCY, Float.toString(imageOpacity));
			node.setAttribute(KEY_IMAGE_POSITION, Integer.toString(imagePosition));
		}
		if (!PdfUtil.isEmpty(textLeft)) {
			node.setAttribute(KEY_TEXT_LEFT, textLeft);
		}
		if (!PdfUtil.isEmpty(textRight)) {
			node.setAttribute(KEY_TEXT_RIGHT, textRight);
		}
		// Orientation is always written, even at its default of 10.
		node.setAttribute(KEY_TEXT_ORIENTATION, Integer.toString(textOrientation));

		if (!PdfUtil.isEmpty(displayName)) {
			node.setAttribute(KEY_DISPLAY_NAME, displayName);
		}
		return node.toString();
	}
}
