package com.solvalio.pdf.form.acroform;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.PdfGeometry;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.encryption.ByteRangeEntry;
import com.solvalio.pdf.encryption.CmsSignatureVerifier;
import com.solvalio.pdf.encryption.GenericSignatureVerifier;
import com.solvalio.pdf.encryption.NullSignatureVerifier;
import com.solvalio.pdf.encryption.PkcsSignatureVerifier;
import com.solvalio.pdf.encryption.SignatureDigest;
import com.solvalio.pdf.encryption.SignatureSupport;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * A signature (FT Sig) form field. It keeps the values of its V signature dictionary, writes and
 * exports them, and picks a verifier from the sub filter.
 */
public class SignatureFormField extends FormFieldBase implements SignatureField {
	public static final String TYPE_SIG = "Sig";

	/**
	 * Signature dictionary 
	 */
	static public final String SIGNATURE = "Signature";

	/**
	 * Signature filter
	 */
	static public final String FILTER = "filter";

	/**
	 * Signature sub filter
	 */
	static public final String SUB_FILTER = "subFilter";

	/**
	 * Signature name
	 */
	static public final String SIGN_NAME = "signName";

	/**
	 * Signature Date
	 */
	static public final String SIGN_DATE = "signDate";

	/**
	 * Signature Location
	 */
	static public final String SIGN_LOCATION = "signLocation";

	/**
	 * Signature reason
	 */
	static public final String SIGN_REASON = "signReason";

	/**
	 * Signature certificate
	 */
	static public final String CERT = "cert";

	/**
	 * Signature contents
	 */
	static public final String CONTENTS = "contents";

	private static final String SUBFILTER_PKCS7_DETACHED = "adbe.pkcs7.detached";

	private static final String SUBFILTER_PKCS7_SHA1 = "adbe.pkcs7.sha1";

	private static final String SUBFILTER_X509_RSA_SHA1 = "adbe.x509.rsa_sha1";

	/**
	 * Signature Filter
	 */
	private String filterName;

	/**
	 * Signature SubFilter
	 */
	private String subFilterName;

	/**
	 * Signature contents
	 */
	private PDFString contents;

	/**
	 * Signature cert
	 */
	private PDFString cert;

	/**
	 * The Date when the field was signed
	 */
	private Date signDateTime;

	/**
	 * The Location of the signature
	 */
	private String signLocation;

	/**
	 * The signer's name
	 */
	private String signName;

	/**
	 * The Reason for the digital signature
	 */
	private String signReason;

	private String contactInfo;

	/**
	 * Set if this field is the author signature
	 */
	private boolean signAuthor;

	/**
	 * The signature verifier
	 */
	private SignatureDigest verifier;

	static {
		// Runs once when the class is loaded, before any instance or verifier is built.
		SignatureSupport.initialize();
	}

	protected SignatureFormField(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources, FormFieldContext fieldContext, int displayID, int mapAreaID, boolean renderer, FormOptions options) throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, displayID, mapAreaID, renderer, options);
	}

	/**
	 * Creates a new signature field widget.
	 */
	public static SignatureFormField create(AcroFormImpl acroForm, FormFieldBase parent, String fieldName, Rectangle2D bbox, double pageHeight, int rotation) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		dict.put("T", new PDFString(fieldName));
		dict.put("FT", new PdfName(TYPE_SIG));
		dict.put("Subtype", new PdfName("Widget"));
		dict.put("Type", new PdfName("Annot"));

		// An all-zero box is stored as given with no page flip and never gets an MK rotation. Any
		// other box is converted with the page height.
		if (bbox.getX() == 0 && bbox.getY() == 0 && bbox.getWidth() == 0 && bbox.getHeight() == 0) {
			dict.put("Rect", PdfGeometry.toRectArray(bbox));
		} else {
			dict.put("Rect", PdfGeometry.toPageRectArray(bbox, pageHeight));
			// Whole turns such as 0, 360 or -720 leave MK out. Other values are stored unchanged,
			// so 450 stays 450.
			if (rotation % 360 != 0) {
				PdfDictionary mkDict = new PdfDictionary();
				mkDict.put("R", new PdfInteger(rotation));
				dict.put("MK", mkDict);
			}
		}

		// annotation flags: print
		dict.put("F", new PdfInteger(4));

		// A new widget has no page resources or options, uses 0 for both ids, and is created in
		// renderer mode.
		return new SignatureFormField(acroForm, parent, dict, null, new FormFieldContext(), 0, 0, true, null);
	}

	public String getFieldType() {
		return TYPE_SIG;
	}

	/**
	 * @return the filterName
	 */
	public String getFilter() {
		// Falls back through the chain of SignatureFormField parents and returns null only when
		// none of them has a filter.
		if (filterName != null) {
			return filterName;
		} else if (getParent() != null && getParent() instanceof SignatureFormField) {
			return ((SignatureFormField) getParent()).getFilter();
		}
		return null;
	}

	/**
	 * Sets the Filter name of the signature field.
	 * 
	 * @param filterName The filter name.
	 */
	public void setFilter(String filterName) {
		this.filterName = filterName;
		if (fieldDictionary != null) {
			fieldDictionary.put("Filter", new PdfName(filterName));
		}
	}

	/**
	 * @return the subFilterName
	 */
	public String getSubFilter() {
		// Falls back through SignatureFormField parents the same way as getFilter.
		if (subFilterName != null) {
			return subFilterName;
		} else if (getParent() != null && getParent() instanceof SignatureFormField) {
			return ((SignatureFormField) getParent()).getSubFilter();
		}
		return null;
	}

	/**
	 * Sets the subFilter name of the signature field
	 * @param subFilterName The sub-filter name.
	 */
	public void setSubFilter(String subFilterName) {
		this.subFilterName = subFilterName;
		if (fieldDictionary != null) {
			fieldDictionary.put("SubFilter", new PdfName(subFilterName));
		}
	}

	/**
	 * @param contents the contents to set
	 */
	public void setContents(byte[] contents) throws PDFException {
		this.contents = new PDFString(contents);
		if (fieldDictionary != null) {
			PdfDictionary sigDict = getSignatureDictionary(fieldDictionary);
			if (sigDict != null) {
				if (contents != null) {
					sigDict.put("Contents", this.contents);
				} else {
					sigDict.remove("Contents");
				}
			}
		}
	}

	/**
	 * @param cert the cert to which we want to sign to
	 * @throws PDFException 
	 */
	public void setCert(byte[] cert) throws PDFException {
		this.cert = new PDFString(cert);
		if (fieldDictionary != null) {
			PdfDictionary sigDict = getSignatureDictionary(fieldDictionary);
			if (sigDict != null) {
				sigDict.put("Cert", this.cert);
			}
		}
	}

	/**
	 * @return the signDateTime
	 */
	public Date getSignDateTime() {
		return signDateTime;
	}

	/**
	 * @param signDateTime the signDateTime to set
	 * @throws PDFException 
	 */
	public void setSignDateTime(Date signDateTime) throws PDFException {
		this.signDateTime = signDateTime;
		if (fieldDictionary != null) {
			PdfDictionary sigDict = getSignatureDictionary(fieldDictionary);
			if (sigDict != null) {
				// The signature dictionary is updated only when V already holds one. Otherwise
				// only the field changes, and writeValue emits it.
				sigDict.put("M", PdfGeometry.toPdfDate(signDateTime));
			}
		}
	}

	public PdfDictionary getSignatureDictionary(PdfDictionary dict) throws PDFException {
		// Callers treat a null result as no signature dictionary yet and skip updating it.
		return (PdfDictionary) dict.get("V");
	}

	/**
	 * @return the signLocation
	 */
	public String getSignLocation() {
		return signLocation;
	}

	/**
	 * @param signLocation the signLocation to set
	 * @throws PDFException 
	 */
	public void setSignLocation(String signLocation) throws PDFException {
		this.signLocation = signLocation;
		if (fieldDictionary != null) {
			PdfDictionary sigDict = getSignatureDictionary(fieldDictionary);
			if (sigDict != null) {
				sigDict.put("Location", new PDFString(signLocation));
			}
		}
	}

	/**
	 * @return the signName
	 */
	public String getSignName() {
		return signName;
	}

	/**
	 * @return the signAuthor
	 */
	public boolean isSignAuthor() {
		return signAuthor;
	}

	/**
	 * @param signName the signName to set
	 * @throws PDFException 
	 */
	public void setSignName(String signName) throws PDFException {
		this.signName = signName;
		if (fieldDictionary != null) {
			PdfDictionary sigDict = getSignatureDictionary(fieldDictionary);
			if (sigDict != null) {
				sigDict.put("Name", new PDFString(signName));
			}
		}
	}

	/**
	 * @return the signReason
	 */
	public String getSignReason() {
		return signReason;
	}

	/**
	 * @param signReason the signReason to set
	 * @throws PDFException 
	 */
	public void setSignReason(String signReason) throws PDFException {
		this.signReason = signReason;
		if (fieldDictionary != null) {
			PdfDictionary sigDict = getSignatureDictionary(fieldDictionary);
			if (sigDict != null) {
				sigDict.put("Reason", new PDFString(signReason));
			}
		}
	}

	protected void writeValue(PdfOutputWriter writer) throws PDFException, IOException {
		if (fieldDictionary != null) {
			// The V dictionary is written from this object's fields, not from the dictionary held
			// under V, so setter changes reach output even when no V dictionary exists yet.
			writer.writeString("/V <<");
			writer.writeString("\n/Type /Sig");
			if (getSignDateTime() != null) {
				writer.writeString("\n/M (" + PdfGeometry.toPdfDate(getSignDateTime()).getValue() + ")");
			}
			if (getFilter() != null) {
				writer.writeString("\n/Filter /" + getFilter());
			}
			if (getSubFilter() != null) {
				writer.writeString("\n/SubFilter /" + getSubFilter());
			}
			if (getSignName() != null) {
				writer.writeString("\n/Name (" + escapeLiteral(getSignName()) + ")");
			}
			if (getSignLocation() != null) {
				writer.writeString("\n/Location (" + escapeLiteral(getSignLocation()) + ")");
			}
			if (getSignReason() != null) {
				writer.writeString("\n/Reason (" + escapeLiteral(getSignReason()) + ")");
			}
			if (cert != null) {
				writer.writeString("\n/Cert ");
				writer.writeString(cert.toHex(true));
			}
			if (contents != null) {
				writer.writeString("\n/Contents ");
				writer.writeString(contents.toHex(true));
			}
			// Only the first two ranges are written. With fewer than two, no ByteRange is written
			// at all.
			if (byteRanges != null && byteRanges.size() >= 2) {
				ByteRangeEntry range1 = (ByteRangeEntry) byteRanges.get(0);
				ByteRangeEntry range2 = (ByteRangeEntry) byteRanges.get(1);
				writer.writeString("\n/ByteRange [" + range1.getOffset() + " " + range1.getLength() + " " + range2.getOffset() + " " + range2.getLength() + "]");
			}
			writer.writeString("\n>>\n");
		}
	}

	private static String escapeLiteral(String text) {
		return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	protected void updateNode(FormNode fieldNode, boolean spawned) {
	}

	protected void exportValue(FormNode fieldNode) {
		fieldNode.setAttribute(FILTER, getFilter());
		fieldNode.setAttribute(SUB_FILTER, getSubFilter());
		fieldNode.setAttribute(SIGN_NAME, getSignName());
		if (getSignDateTime() != null) {
			fieldNode.setAttribute(SIGN_DATE, getSignDateTime().toString());
		}

		fieldNode.setAttribute(SIGN_LOCATION, getSignLocation());
		fieldNode.setAttribute(SIGN_REASON, getSignReason());

		if (cert != null) {
			// importValue reads this attribute back through hexToBytes, so the exported text must
			// be hex digit pairs for a round trip.
			fieldNode.setAttribute(CERT, cert.toHex(false));
		}

		if (contents != null) {
			fieldNode.setAttribute(CONTENTS, contents.toHex(false));
		}

		// Every range is exported as a Pair with Offset and Length, unlike writeValue, which
		// writes only the first two.
		if (byteRanges != null && byteRanges.size() > 0) {
			FormNode rangesNode = new FormNode("ByteRange");
			fieldNode.addChild(rangesNode);
			for (int i = 0; i < byteRanges.size(); i++) {
				FormNode pairNode = new FormNode("Pair");
				rangesNode.addChild(pairNode);
				ByteRangeEntry range = (ByteRangeEntry) byteRanges.get(i);
				pairNode.setAttribute("Offset", new Integer(range.getOffset()));
				pairNode.setAttribute("Length", new Integer(range.getLength()));
			}
		}
	}

	protected void importValue(FormNode fieldNode) throws PDFException {
		String filter = PdfUtil.asString(fieldNode.getAttribute(FILTER));
		if (filter != null) {
			setFilter(filter);
		}
		String subFilter = PdfUtil.asString(fieldNode.getAttribute(SUB_FILTER));
		if (subFilter != null) {
			setSubFilter(subFilter);
		}
		String signName = PdfUtil.asString(fieldNode.getAttribute(SIGN_NAME));
		if (signName != null) {
			setSignName(signName);
		}
		String signDate = PdfUtil.asString(fieldNode.getAttribute(SIGN_DATE));
		if (signDate != null) {
			// A date that fails to parse is dropped without error, and the stack trace is printed
			// only in debug mode. The date is exported with Date.toString() and parsed here with
			// that pattern, falling back to the default SimpleDateFormat pattern.
			try {
				Date parsedDate;
				try {
					parsedDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(signDate);
				} catch (ParseException e) {
					parsedDate = new SimpleDateFormat().parse(signDate);
				}
				setSignDateTime(parsedDate);
			} catch (Throwable t) {
				if (LicenseValidator.isDebugMode()) {
					t.printStackTrace();
				}
			}
		}
		String signLocation = PdfUtil.asString(fieldNode.getAttribute(SIGN_LOCATION));
		if (signLocation != null) {
			setSignLocation(signLocation);
		}
		String signReason = PdfUtil.asString(fieldNode.getAttribute(SIGN_REASON));
		if (signReason != null) {
			setSignReason(signReason);
		}
		String certStr = PdfUtil.asString(fieldNode.getAttribute(CERT));
		if (certStr != null) {
			setCert(hexToBytes(certStr));
		}
		String contentsStr = PdfUtil.asString(fieldNode.getAttribute(CONTENTS));
		if (contentsStr != null) {
			setContents(hexToBytes(contentsStr));
		}
	}

	/**
	 * Converts a string of hex digit pairs to bytes.
	 */
	public static byte[] hexToBytes(String contentsStr) {
		// Each pair of hex digits gives one byte, either case, so "0aFF" becomes {0x0A, (byte)
		// 0xFF}. An odd trailing digit is ignored, so "ABC" gives one byte. A null argument throws
		// NullPointerException.
		int len = contentsStr.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) ((Character.digit(contentsStr.charAt(2 * i), 16) << 4) | Character.digit(contentsStr.charAt(2 * i + 1), 16));
		}
		return data;
	}

	protected boolean useDefaultAppearance() {
		// A default appearance is used until the field holds signature contents.
		return PdfUtil.isEmpty(contents);
	}

	/**
	 * ByteRanges
	 */
	private Vector byteRanges;

	/**
	 * @return the signature byte ranges
	 */
	public Vector getByteRanges() {
		return byteRanges;
	}

	/**
	 * Filter and SubFilter are read before ByteRange, and all three before initVerifier, because
	 * the verifier is chosen by subFilterName and the PKCS verifier takes byteRanges. If Filter or
	 * SubFilter is absent, the value held before stays. Whenever V exists, byteRanges is replaced,
	 * and it becomes an empty Vector rather than null when ByteRange is missing.
	 */
	protected void loadValue(FormFieldBase parent, PdfDictionary dict) throws PDFException {
		if (dict != null) {
			PdfDictionary sigDict = (PdfDictionary) dict.get("V");
			if (sigDict != null) {
				// Extract the signature filter type
				PdfName filterName = (PdfName) sigDict.get("Filter");
				if (filterName != null) {
					this.filterName = filterName.getName();
				}

				// Extract the signature subFilter type
				PdfName subFilterName = (PdfName) sigDict.get("SubFilter");
				if (subFilterName != null) {
					this.subFilterName = subFilterName.getName();
				}

				// Extract the byte ranges from the signature
				PdfArray byteRangeArray = (PdfArray) sigDict.get("ByteRange");
				Vector byteRanges = new Vector();
				if (byteRangeArray != null) {
					// ByteRange is a flat list of offset and length pairs, so [0 840 960 1200]
					// becomes (0, 840) and (960, 1200).
					for (int i = 0; i < byteRangeArray.size(); i += 2) {
						PdfInteger offset = (PdfInteger) byteRangeArray.get(i);
						PdfInteger length = (PdfInteger) byteRangeArray.get(i + 1);
						ByteRangeEntry byteEntry = new ByteRangeEntry(offset.intValue(), length.intValue());
						byteRanges.add(byteEntry);
					}
				}
				this.byteRanges = byteRanges;

				initVerifier(sigDict);

				// Extract the signature certificate
				this.cert = (PDFString) sigDict.get("Cert");

				PDFString signed = ((PDFString) sigDict.get("M"));
				if (signed != null) {
					this.signDateTime = PdfGeometry.parsePdfDate(signed.getValue());
				}

				this.signLocation = sigDict.getString("Location");
				this.signReason = sigDict.getString("Reason");

				this.signName = sigDict.getString("Name");
				this.contactInfo = sigDict.getString("ContactInfo");

				// The field is the author signature only if some Reference entry has
				// TransformMethod DocMDP. The first match ends the scan.
				this.signAuthor = false;
				PdfArray references = (PdfArray) sigDict.get("Reference");
				if (references != null) {
					for (int i = 0; i < references.size(); i++) {
						PdfDictionary ref = (PdfDictionary) references.get(i);
						if (ref != null) {
							PdfObject transformMethod = ref.get("TransformMethod");
							if (transformMethod != null) {
								if (transformMethod.isName("DocMDP")) {
									// Found the author sign param dict
									this.signAuthor = true;
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the signature contents and picks the verifier matching the sub filter.
	 */
	public void initVerifier(PdfDictionary sigDict) throws PDFException {
		// Init the signature verifier
		contents = (PDFString) sigDict.get("Contents");
		// Without Contents the verifier is left as it was, but contents is now null, so
		// hasBeenSigned returns false.
		if (contents != null) { // have a signature
			//determine which signature verifier we'll assign for this field
			if (PdfUtil.stringEquals(subFilterName, SUBFILTER_PKCS7_DETACHED)
					|| PdfUtil.stringEquals(subFilterName, SUBFILTER_PKCS7_SHA1)) {
				try {
					verifier = new PkcsSignatureVerifier(contents.getBytes(), byteRanges);
				} catch (java.lang.Error e) {
					verifier = new NullSignatureVerifier();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else if (PdfUtil.stringEquals(subFilterName, SUBFILTER_X509_RSA_SHA1)) {
				try {
					verifier = new CmsSignatureVerifier(sigDict.get("Cert"), contents.getBytes());
				} catch (java.lang.Error e) {
					verifier = new NullSignatureVerifier();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else {
				verifier = new GenericSignatureVerifier(filterName, subFilterName);
			}
		}
	}

	/**
	 * Sets the signature byte ranges
	 * @param byteRanges The signature byte ranges.
	 */
	public void setByteRanges(Vector byteRanges) {
		this.byteRanges = byteRanges;

		if (fieldDictionary != null) {
			PdfArray byteRangeArray = new PdfArray();
			if (byteRanges != null) {
				for (int i = 0; i < byteRanges.size(); i++) {
					// Entries that are not ByteRangeEntry are skipped. A null vector still writes
					// an empty array.
					if (byteRanges.get(i) instanceof ByteRangeEntry) {
						ByteRangeEntry byteEntry = (ByteRangeEntry) byteRanges.get(i);
						byteRangeArray.add(new PdfInteger(byteEntry.getOffset()));
						byteRangeArray.add(new PdfInteger(byteEntry.getLength()));
					}
				}
			}
			fieldDictionary.put("ByteRange", byteRangeArray);
		}
	}

	/**
	 * Only the signature values and V are cleared. The verifier, filter, sub filter, byte ranges,
	 * contact info and author flag stay. hasBeenSigned turns false because contents is null.
	 */
	public void reset() throws PDFException {
		//delete the signature properties
		cert = null;
		signDateTime = null;
		signLocation = null;
		signName = null;
		signReason = null;
		contents = null;

		if (fieldDictionary != null) {
			fieldDictionary.remove("V");
		}
	}

	protected void applyOptionalContent(FormNode fieldNode, FormNode optionalContentNode) throws PDFException {
	}

	protected void exportChildren(FormNode fieldNode) {
	}

	protected void refresh() throws PDFException {
		// nothing to do
	}

	public String getFieldTypeDesc() {
		return "Signature"; //$NON-NLS-1$
	}

	/**
	 * @return the verifier
	 */
	public SignatureDigest getVerifier() {
		return verifier;
	}

	/**
	 * @return the signatureValidity
	 */
	public SignatureValidity getSignatureValidity() {
		if (verifier != null) {
			return verifier.getValidity();
		}
		return null;
	}

	/**
	 * @return has field been signed
	 */
	public boolean hasBeenSigned() {
		// Contents alone, such as after setContents on a new field, do not count as signed. A
		// verifier must also have been created.
		if (contents != null && verifier != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets signature contact info.
	 * 
	 * @return String The signature contact info.
	 */
	public String getSignContactInfo() {
		return contactInfo;
	}

	/**
	 * Stores a property of the host's own in the field dictionary (only for a form read to be
	 * written back).
	 */
	public void setCustomProperty(String key, String value) throws PDFException {
		if (fieldDictionary != null) {
			fieldDictionary.put(key, new PDFString(value));
		}
	}

	public String getCustomProperty(String key) throws PDFException {
		if (fieldDictionary != null) {
			PdfObject value = fieldDictionary.get(key);
			if (value != null) {
				return value instanceof PDFString ? ((PDFString) value).getText() : value.getStringValue();
			}
		}
		return null;
	}

	/**
	 * @return an entry of the signature dictionary as text, or null when unsigned
	 */
	public String getSignCustomProperty(String key) throws PDFException {
		PdfDictionary sigDict = fieldDictionary != null ? getSignatureDictionary(fieldDictionary) : null;
		if (sigDict != null) {
			PdfObject value = sigDict.get(key);
			if (value != null) {
				return value instanceof PDFString ? ((PDFString) value).getText() : value.getStringValue();
			}
		}
		return null;
	}

	/**
	 * Sets signature contact info.
	 * @param contactInfo The new signature contact info.
	 */
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * Initializes the signature field based on the signature and AP dicts.
	 * @param signDictObject
	 * @param apStreamObj
	 * @throws PDFException 
	 */
	@Override
	public void applySignature(PDFReference signDictObject, PDFReference apStreamObj) throws PDFException {
		// fieldDictionary must be non-null here. The verifier is chosen from this field's own
		// subFilterName, not from the new dictionary, so set the sub filter first. An existing AP
		// dictionary is kept and only its N entry is replaced.
		fieldDictionary.put("V", signDictObject);
		initVerifier((PdfDictionary) signDictObject.resolve());
		PdfDictionary apDict = (PdfDictionary) fieldDictionary.get("AP");
		if (apDict == null) {
			apDict = new PdfDictionary();
			fieldDictionary.put("AP", apDict);
		}
		apDict.put("N", apStreamObj);
	}

	/**
	 * Clears the signature values and the signature and appearance entries of this field.
	 */
	public boolean clearSignature() {
		// Nothing is cleared unless the field is signed, that is, both contents and verifier are
		// set. Filter, sub filter and byte ranges survive.
		if (contents != null && verifier != null) {
			contents = null;
			verifier = null;
			cert = null;
			signDateTime = null;
			signLocation = null;
			signName = null;
			signReason = null;
			contactInfo = null;
			signAuthor = false;
			if (fieldDictionary != null) {
				fieldDictionary.remove("AP");
				fieldDictionary.remove("V");
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the field is signed but its signature does not chain to a trusted certificate.
	 */
	@Override
	public boolean isSignatureUntrusted() {
		// A field with no validity result is not reported as untrusted.
		if (hasBeenSigned() && getSignatureValidity() != null && !getSignatureValidity().isTrustedChain()) {
			return true;
		}

		return false;
	}
}
