package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.signatures.ByteRange;
import com.solvalio.pdf.signatures.CadesVerifier;
import com.solvalio.pdf.signatures.ErrorVerifier;
import com.solvalio.pdf.signatures.Pkcs7Verifier;
import com.solvalio.pdf.signatures.SignatureSupport;
import com.solvalio.pdf.signatures.SignatureVerifier;
import com.solvalio.pdf.signatures.UnavailableVerifier;
import com.solvalio.pdf.signatures.UnsupportedVerifier;
import com.solvalio.pdf.signatures.X509Verifier;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.xml.XmlElement;
import com.solvalio.util.DebugLog;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Signature form field. Reads the lock dictionary and the signature value dictionary (V), picks a
 * verifier from the sub filter, and writes V back out.
 */
public class SignatureField2 extends AbstractFormField implements SignatureField {
	static {
		// Runs once when the class loads, before any verifier below can be built.
		SignatureSupport.initialize();
	}

	private String filter;
	private String subFilter;
	private Vector<ByteRange> byteRanges;
	private PDFString contents;
	private Date signDate;
	private String signLocation;
	private String signName;
	private String signReason;
	private String contactInfo;
	private boolean signAuthor;
	private String commonName;
	private String lockAction;
	private Vector<String> lockFields;
	private SignatureVerifier verifier;

	public final static String SIG_TYPE = "Sig"; //$NON-NLS-1$
	public final static String SIGNATURE = "Signature"; //$NON-NLS-1$
	public static final String FILTER = "filter"; //$NON-NLS-1$
	public static final String SUB_FILTER = "subFilter"; //$NON-NLS-1$
	public static final String SIGN_NAME = "signName"; //$NON-NLS-1$
	public static final String SIGN_DATE = "signDate"; //$NON-NLS-1$
	public static final String SIGN_LOCATION = "signLocation"; //$NON-NLS-1$
	public static final String SIGN_REASON = "signReason"; //$NON-NLS-1$
	public static final String CERT = "cert"; //$NON-NLS-1$
	public static final String CONTENTS = "contents"; //$NON-NLS-1$

	public static final String ADBE_PKCS7_DETACHED = "adbe.pkcs7.detached"; //$NON-NLS-1$
	public static final String ADBE_PKCS7_SHA1 = "adbe.pkcs7.sha1"; //$NON-NLS-1$
	public static final String ADBE_X509_RSA_SHA1 = "adbe.x509.rsa_sha1"; //$NON-NLS-1$
	public static final String ETSI_CADES_DETACHED = "ETSI.CAdES.detached"; //$NON-NLS-1$

	protected SignatureField2(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dic, PageResources ctx, int pageNum,
			int tabIndex, FormOptions ac) throws PDFException {
		super(acroForm, parent, dic, ctx, pageNum, tabIndex, ac);
	}

	/**
	 * Creates a new signature field. When no widget dictionary is passed, one
	 * is built from the name, rectangle, page height and rotation.
	 */
	public static SignatureField2 createSignatureField(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dic, String name,
			Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		
		// Use the given widget dictionary, or build a new one if none was passed.
		if (dic == null) {
			dic = new PdfDictionary();

			dic.set("T", new PDFString(name)); //$NON-NLS-1$
			dic.set("FT", new PdfName("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
			dic.set("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
			dic.set("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$

			// An all-zero rectangle marks a widget with no visible area; flipping it against the
			// page height would give it a nonzero position.
			if (rect.getX() == 0 && rect.getY() == 0 && rect.getWidth() == 0 && rect.getHeight() == 0) {
				// An empty rectangle is written without adjusting for the page height.
				dic.set("Rect", RectUtil.toPdfRect(rect)); //$NON-NLS-1$
			} else {
				// A real widget rectangle is adjusted for the page height.
				dic.set("Rect", RectUtil.toFlippedPdfRect(rect, pageHeight)); //$NON-NLS-1$

				// If we have a rotation specified, add the MK entry.
				if (rotation % 360 != 0) {
					PdfDictionary mk = new PdfDictionary();
					mk.set("R", new PdfNumber(rotation)); //$NON-NLS-1$
					dic.set("MK", mk); //$NON-NLS-1$
				}
			}

			// Flag value 4 is the annotation Print bit.
			dic.set("F", new PdfNumber(4)); //$NON-NLS-1$
			dic.set("DA", new PDFString("/Helvetica 0 Tf 0 g")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The annotation context is null and both page number and tab index are 0; the page
		// context comes from the form.
		return new SignatureField2(acroForm, parent, dic, null, 0, 0, acroForm.getPageContext());
	}

	@Override
	public String getTypeName() {
		return SIG_TYPE;
	}

	public String getFilter() {
		// Falls back through the SignatureField2 parents, so a kid widget can inherit Filter from
		// its parent field; null when no ancestor has one.
		if (filter != null) {
			return filter;
		}

		if (getParent() != null && getParent() instanceof SignatureField2) {
			SignatureField2 pf = (SignatureField2) getParent();
			return pf.getFilter();
		}

		return null;
	}

	public String getSubFilter() {
		// Inherits SubFilter from SignatureField2 parents, in the same way as getFilter.
		if (subFilter != null) {
			return subFilter;
		}

		if (getParent() != null && getParent() instanceof SignatureField2) {
			SignatureField2 pf = (SignatureField2) getParent();
			return pf.getSubFilter();
		}

		return null;
	}

	@Override
	public Date getSignDateTime() {
		return signDate;
	}
	
	/**
	 * The signature dictionary (the field's /V), or null while the field is not signed.
	 */
	public PdfDictionary getSignatureDictionary() {
		if (dict == null) {
			return null;
		}
		try {
			PdfObject v = dict.get("V"); //$NON-NLS-1$
			return v instanceof PdfDictionary ? (PdfDictionary) v : null;
		} catch (PDFException e) {
			DebugLog.log(e);
			return null;
		}
	}

	public PdfDictionary getSignatureValue(PdfDictionary dic) throws PDFException {
		// Throws ClassCastException if V exists but is not a dictionary.
		return (PdfDictionary) dic.get("V"); //$NON-NLS-1$
	}

	@Override
	public String getSignLocation() {
		return signLocation;
	}

	@Override
	public String getSignContactInfo() {
		return contactInfo;
	}

	@Override
	public String getSignName() {
		return signName;
	}

	@Override
	public boolean isSignAuthor() {
		return signAuthor;
	}

	@Override
	public String getSignReason() {
		return signReason;
	}

	@Override
	protected void writeContent(PdfOutputWriter os) throws PDFException, IOException {
		// Write out the signature information
		if (getSignatureDictionary() != null) {
			// /V holds the signature
			os.writeString("/V <<"); //$NON-NLS-1$
			os.writeString("\n/Type /Sig"); //$NON-NLS-1$

			if (getSignDateTime() != null) {
				os.writeString("\n/M (" + RectUtil.toPdfDate(getSignDateTime()).getText() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (getFilter() != null) {
				os.writeString("\n/Filter /" + getFilter()); //$NON-NLS-1$
			}

			if (getSubFilter() != null) {
				os.writeString("\n/SubFilter /" + getSubFilter()); //$NON-NLS-1$
			}

			if (getSignName() != null) {
				// The string values are placed between parentheses, with backslashes and
				// parentheses escaped.
				os.writeString("\n/Name (" + escapePdfText(getSignName()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (getSignLocation() != null) {
				os.writeString("\n/Location (" + escapePdfText(getSignLocation()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (getSignReason() != null) {
				os.writeString("\n/Reason (" + escapePdfText(getSignReason()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			PdfObject certChain = getSignatureDictionary().get("Cert"); //$NON-NLS-1$

			// If there's a certificate chain then we have to write it; only a string can be exported.
			if (certChain != null) {
				// Only a single certificate string can be written; a Cert array makes the whole
				// export fail.
				if (!(certChain instanceof PDFString)) {
					throw new PDFException("Unable to export certificate chain."); //$NON-NLS-1$
				}

				os.writeString("\n/Cert "); //$NON-NLS-1$
				os.writeString(((PDFString) certChain).toHex(true));
			}

			if (contents != null) {
				os.writeString("\n/Contents "); //$NON-NLS-1$
				os.writeString(contents.toHex(true));
			}
			
			// Only the first two ranges are written; more are dropped, and with fewer than two no
			// ByteRange entry is written.
			if (byteRanges != null && byteRanges.size() >= 2) {
				ByteRange range1 = byteRanges.get(0);
				ByteRange range2 = byteRanges.get(1);
				
				os.writeString("\n/ByteRange [" + range1.getOffset() + " " + range1.getLength() + " " + range2.getOffset() + " " + range2.getLength() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}

			os.writeString("\n>>\n"); //$NON-NLS-1$
		}
	}

	private static String escapePdfText(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Override
	protected void loadValue(XmlElement valueElement, boolean reJustify) {

	}

	@Override
	protected void appendValue(StringBuffer fullXML, boolean omitNS) throws UnsupportedEncodingException {

	}

	@Override
	protected void populateElement(XmlElement fieldElement) {

	}

	@Override
	protected void writeElement(XmlElement nextElement) throws PDFException {

	}

	/**
	 * Decodes pairs of hex digits: "0aff" gives {0x0a, (byte)0xff}. An odd trailing digit is
	 * ignored; a non-hex character gives digit -1, which corrupts that byte rather than throwing.
	 */
	public static byte[] hexToBytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) | Character.digit(s.charAt(2 * i + 1), 16));
		}
		return b;
	}

	@Override
	protected boolean hasValue() {
		// Returns true when the contents are blank, and isEmpty returns this same result.
		return PdfUtil.isBlank(contents);
	}

	public Vector<ByteRange> getByteRanges() {
		return byteRanges;
	}

	public String getLockAction() {
		return lockAction;
	}

	public Vector<String> getLockFields() {
		// Never returns null; without stored names an empty vector is returned, and it is not kept
		// in the field.
		return lockFields == null ? new Vector<String>() : lockFields;
	}

	public void setLock(String lockAction, Vector<String> lockFields) {
		this.lockAction = lockAction;
		this.lockFields = lockFields;

		// Create/clear the lock dictionary in the sig form field.
		if (lockAction == null) {
			dict.remove("Lock"); //$NON-NLS-1$
		} else {
			try {
				PdfDictionary lockDic = (PdfDictionary) dict.get("Lock"); //$NON-NLS-1$

				if (lockDic == null) {
					lockDic = new PdfDictionary();
					dict.put("Lock", lockDic); //$NON-NLS-1$
				}

				lockDic.set("Action", new PdfName(lockAction)); //$NON-NLS-1$

				// Store the field names unless all fields are locked
				if (!PdfUtil.sameText(lockAction, "All")) { //$NON-NLS-1$
					PdfArray lockFieldsArr = new PdfArray();
					for (int i = 0; i < lockFields.size(); i++) {
						lockFieldsArr.add(new PDFString(lockFields.get(i).toString()));
					}

					lockDic.set("Fields", lockFieldsArr); //$NON-NLS-1$
				} else {
					lockDic.remove("Fields"); //$NON-NLS-1$
				}
			} catch (Exception ex) {
				DebugLog.log(ex);
			}
		}
	}

	@Override
	protected void applyBinding(XmlElement xml, XmlElement bindElement) throws PDFException {

	}

	@Override
	protected void loadSubclassData(AbstractFormField rootField, PdfDictionary rootDic) throws PDFException {
		if (rootDic == null) {
			return;
		}

		// Load the lock action, and the locked field names unless the action is All
		if (rootDic.get("Lock") instanceof PdfDictionary) { //$NON-NLS-1$
			PdfDictionary lockDic = (PdfDictionary) rootDic.get("Lock"); //$NON-NLS-1$

			// Throws NullPointerException if Lock has no Action entry.
			lockAction = lockDic.get("Action").toString(); //$NON-NLS-1$

			// lockFields stays as it was when the action is All, so fields loaded or set earlier
			// are kept.
			if (lockAction != null && !PdfUtil.sameText(lockAction, "All")) { //$NON-NLS-1$

				// Load all the fields that we lock
				lockFields = new Vector<String>();
				if (lockDic.get("Fields") instanceof PdfArray) { //$NON-NLS-1$
					PdfArray fieldsArr = (PdfArray) lockDic.get("Fields"); //$NON-NLS-1$

					for (int i = 0; i < fieldsArr.size(); i++) {
						if (fieldsArr.get(i) instanceof PDFString) {
							lockFields.add(((PDFString) fieldsArr.get(i)).getText());
						}
					}
				}
			}
		}

		// Load the actual signature fields. This includes certificates, filters,
		// dates, etc.
		PdfDictionary sigDic = null;

		// Only use the value entry if it is a dictionary; otherwise treat it
		// as if there is no V field.
		if (rootDic.get("V") instanceof PdfDictionary) { //$NON-NLS-1$
			sigDic = (PdfDictionary) rootDic.get("V"); //$NON-NLS-1$
		}

		if (sigDic != null) {
			// Load the filter
			PdfName filt = (PdfName) sigDic.get("Filter"); //$NON-NLS-1$
			if (filt != null) {
				filter = filt.getName();
			}

			// Load the sub filter
			PdfName subFilt = (PdfName) sigDic.get("SubFilter");//$NON-NLS-1$
			if (subFilt != null) {
				subFilter = subFilt.getName();
			}

			// Pairs are read as (offset, length): [0 100 200 50] gives ranges 0+100 and 200+50. An
			// odd-length array makes get(i + 1) go past the end.
			PdfArray rangeArr = (PdfArray) sigDic.get("ByteRange"); //$NON-NLS-1$
			Vector<ByteRange> ranges = new Vector<ByteRange>();
			if (rangeArr != null) {
				for (int i = 0; i < rangeArr.size(); i += 2) {
					PdfNumber n1 = (PdfNumber) rangeArr.get(i);
					PdfNumber n2 = (PdfNumber) rangeArr.get(i + 1);
					ranges.add(new ByteRange(n1.intValue(), n2.intValue()));
				}
			}
			// Byte ranges and subFilter must be loaded before loadFromSignatureDict, because the
			// verifier is built from them.
			byteRanges = ranges;

			// Load information from the signature dictionary
			loadFromSignatureDict(sigDic);

			// Get the signature date
			PDFString dateStr = (PDFString) sigDic.get("M"); //$NON-NLS-1$
			if (dateStr != null) {
				signDate = RectUtil.parseDate(dateStr.getText());
			}

			// Load the sig location
			signLocation = sigDic.getString("Location"); //$NON-NLS-1$

			// Load the signature reason
			signReason = sigDic.getString("Reason"); //$NON-NLS-1$

			// Load the signer name
			signName = sigDic.getString("Name"); //$NON-NLS-1$

			// Load the signer contact info
			contactInfo = sigDic.getString("ContactInfo"); //$NON-NLS-1$

			// Author signature means a reference with the DocMDP transform method; the first one
			// found ends the search.
			signAuthor = false;

			PdfArray refArray = (PdfArray) sigDic.get("Reference"); //$NON-NLS-1$
			if (refArray != null) {
				for (int i = 0; i < refArray.size(); ++i) {
					PdfDictionary refArrayElem = (PdfDictionary) refArray.get(i);
					if (refArrayElem != null) {
						PdfObject transformMethod = refArrayElem.get("TransformMethod"); //$NON-NLS-1$
						if (transformMethod != null && transformMethod.matches("DocMDP")) { //$NON-NLS-1$
							signAuthor = true;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the first of CN, then OU, then O from the first certificate's subject. The result is
	 * cached until the signature is cleared.
	 */
	private String computeCommonName() throws PDFException {
		if (commonName == null && verifier != null) {
			Certificate[] certs = verifier.getCertificates();
			if (certs != null && certs.length > 0 && certs[0] instanceof X509Certificate) {

				try {
					JcaX509CertificateHolder cert = new JcaX509CertificateHolder((X509Certificate) certs[0]);
					X500Name subject = cert.getSubject();

					ASN1ObjectIdentifier[] ids = new ASN1ObjectIdentifier[] { BCStyle.CN, BCStyle.OU, BCStyle.O };
					for (int id = 0; id < ids.length; ++id) {
						RDN[] rdns = subject.getRDNs(ids[id]);
						if (rdns != null && rdns.length > 0) {
							commonName = rdns[0].getFirst().getValue().toString();
							break;
						}
					}

				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		return commonName;
	}

	public String getSignerName() {
		String sigName = null;
		try {
			sigName = computeCommonName();
		} catch (PDFException e) {
			e.printStackTrace();
		}

		// Falls back to the Name entry when no certificate name can be found.
		if (sigName == null) {
			sigName = getSignName();
		}

		return sigName;
	}

	private void loadFromSignatureDict(PdfDictionary sigDic) throws PDFException {
		// A missing Contents leaves the previous verifier in place.
		contents = (PDFString) sigDic.get("Contents"); //$NON-NLS-1$

		if (contents != null) {
			// Create a verifier for this signature based on its sub filter
			if (PdfUtil.objectsEqual(subFilter, ADBE_PKCS7_DETACHED) || PdfUtil.objectsEqual(subFilter, ADBE_PKCS7_SHA1)) {
				try {
					verifier = new Pkcs7Verifier(contents.getBytes(), byteRanges, sigDic.get("M")); //$NON-NLS-1$
				} catch (Error e) {
					verifier = new UnavailableVerifier();
				} catch (Throwable th) {
					DebugLog.log(th);
					verifier = new ErrorVerifier(th);
				}
			} else if (PdfUtil.objectsEqual(subFilter, ADBE_X509_RSA_SHA1)) {
				try {
					verifier = new X509Verifier(sigDic.get("Cert"), sigDic.get("M"), contents.getBytes(), byteRanges); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Error err) {
					verifier = new UnavailableVerifier();
				} catch (Throwable th) {
					DebugLog.log(th);
					verifier = new ErrorVerifier(th);
				}
			} else if (PdfUtil.objectsEqual(subFilter, ETSI_CADES_DETACHED)) {
				try {
					verifier = new CadesVerifier(contents.getBytes(), byteRanges, sigDic.get("M")); //$NON-NLS-1$
				} catch (Error err) {
					verifier = new UnavailableVerifier();
				} catch (Throwable th) {
					DebugLog.log(th);
					verifier = new ErrorVerifier(th);
				}
			} else {
				// Also covers a null sub filter; the verifier then reports the filter pair as
				// unsupported.
				verifier = new UnsupportedVerifier(filter, subFilter);
			}
		}
	}

	@Override
	public void reset() throws PDFException {
		clearSignature();
	}

	@Override
	protected void applyBindingMatch(XmlElement bindingItem, XmlElement bindingItemMatch, String associatedXFAItem)
			throws PDFException {

	}

	@Override
	protected void applyFormat(XmlElement fieldElement, String formatXML) {

	}

	@Override
	protected void applyDefault() throws PDFException {

	}

	@Override
	public String getFieldTypeDesc() {
		return SIGNATURE;
	}

	public SignatureVerifier getVerifier() {
		return verifier;
	}

	@Override
	public SignatureValidity getSignatureValidity() {
		if (verifier != null) {
			return verifier.getValidity();
		}
		return null;
	}

	@Override
	public boolean hasBeenSigned() {
		// Signed means the contents are present and a verifier was built, whatever it reports.
		return contents != null && verifier != null;
	}

	/**
	 * Sets the value of this signature to the specified signature dictionary
	 * and sets the normal appearance, or removes the appearance when no
	 * appearance reference is given.
	 *
	 * @throws PDFException
	 */
	public void applySignature(PDFReference ref, PDFReference apRef) throws PDFException {
		dict.set("V", ref); //$NON-NLS-1$

		// Loads the new dictionary as a loaded field's V is read: filter, sub filter and byte
		// ranges first, then contents and verifier, then the signer's details.
		loadSubclassData(getParent(), dict);

        // Repaint the widget's component. Its appearance is not rebuilt: the field counts as
        // signed only once its Contents are written, so a rebuild here would write an unsigned
        // appearance that the one set below leaves unreferenced.
        FormWidget w = (FormWidget) getWidgets().get(0);
        // Assumes at least one widget, because get(0) throws on an empty list.
        JComponent ann = w.getComponent();
        if (ann != null && ann instanceof WidgetComponent) {
        	ann.repaint();
        }

        // Set the normal appearance, or remove the AP entry if there is none.
		if (apRef != null) {
			PdfDictionary apDic = (PdfDictionary) dict.get("AP"); //$NON-NLS-1$
			if (apDic == null) {
				apDic = new PdfDictionary();
				dict.set("AP", apDic); //$NON-NLS-1$
			}
			apDic.set("N", apRef); //$NON-NLS-1$
		} else {
			dict.remove("AP"); //$NON-NLS-1$
		}
	}

	/**
	 * Clears the signature (the contents) as well as the appearance.
	 *
	 * @return true if a signature was cleared
	 */
	@Override
	public boolean clearSignature() {
		// Remember if we had to clear out the signature or not.
		boolean sigCleared = contents != null && verifier != null;

		if (contents != null && verifier != null) {

			try {
				// The document's DocMDP state is cleared before V is removed, because hasDocMdp
				// reads V.
				if (hasDocMdp()) {
					((PDFDocumentImpl) getAcroForm().getDocument()).clearDocMdp();
				}
			} catch (PDFException e1) {
				DebugLog.log(e1);
			}

			// Clear out the signature
			contents = null;

			// Clear out the verifier and the rest of the signature data
			verifier = null;
			commonName = null;
			signDate = null;
			signLocation = null;
			signName = null;
			signReason = null;
			contactInfo = null;
			signAuthor = false;

			if (dict != null) {
				dict.remove("AP"); //$NON-NLS-1$
				dict.remove("V"); //$NON-NLS-1$
			}

			// The form is updated and recalculated before the widgets are refreshed, so they
			// reflect the cleared value.
			try {
				getAcroForm().updateField(this, false);
				getAcroForm().recalculate();
			} catch (PDFException e) {
				DebugLog.log(e);
			}

			// Refresh the widgets, get the component, and fire a
			// document changed.
			try {
				refreshWidgets();

				WidgetComponent widgetComp = (WidgetComponent) ((FormWidget) getWidgets().get(0)).getComponent();
				if (widgetComp != null && widgetComp instanceof SelectableAnnotationComponent) {
					((SelectableAnnotationComponent) widgetComp).getDocumentListener().documentChanged(new DocumentEvent(null,
							12, ((SelectableAnnotationComponent) widgetComp).getPageIndex(),
							getWidgets().get(0)));

					if (widgetComp instanceof WidgetComponent) {
						widgetComp.refreshEditor();
					}
				}
			} catch (PDFException e) {
				DebugLog.log(e);
			}
		}

		// Return true if we cleared out the signature.
		return sigCleared;
	}

	/**
	 * Returns true if this signature holds a DocMDP transform.
	 */
	private boolean hasDocMdp() throws PDFException {
		if (dict != null) {
			PdfObject v = dict.get("V"); //$NON-NLS-1$
			if (v != null) {
				PdfArray referenceArr = (PdfArray) ((PdfDictionary) v).get("Reference"); //$NON-NLS-1$

				if (referenceArr != null) {
					for (int i = 0; i < referenceArr.size(); i++) {
						PdfObject reference = referenceArr.get(i);
						if (reference instanceof PdfDictionary) {
							PdfObject transform = ((PdfDictionary) reference).get("TransformMethod"); //$NON-NLS-1$
							if (transform != null) {
								// Compares exactly, with case, through getStringValue, unlike the
								// matches() check used when loading.
								if (transform.getStringValue().equals("DocMDP")) { //$NON-NLS-1$
									return true;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	@Override
	public void setCustomProperty(String key, String value) throws PDFException {
		if (dict != null) {
			// Stores on the field dictionary, while getSignCustomProperty reads from the signature
			// value dictionary.
			dict.set(key, new PDFString(value));
		}
	}

	@Override
	public String getCustomProperty(String key) throws PDFException {
		if (dict != null) {
			PdfObject dc = dict.lookup(key);
			if (dc != null) {
				return dc.getStringValue();
			}
		}
		return null;
	}

	/**
	 * Checks if this signature is signed and its certificate chain is not
	 * trusted.
	 */
	public boolean isSignatureUntrusted() {
		return hasBeenSigned() && getSignatureValidity() != null && !getSignatureValidity().isTrustedChain();
	}

	public boolean isUntrustedTimestamp() {
		return hasBeenSigned() && getSignatureValidity() != null && hasTimestampToken()
				&& !getSignatureValidity().isTSTrustedChain();
	}

	private boolean hasTimestampToken() {
		// Only PKCS#7 verifiers can report a timestamp token; the other kinds always count as
		// having none.
		if (getVerifier() instanceof Pkcs7Verifier) {
			Pkcs7Verifier verifier = (Pkcs7Verifier) getVerifier();
			if (verifier.getTimestampToken() != null) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isEmpty() {
		return hasValue();
	}

	@Override
	protected void applyValue(Object value) {

	}

	@Override
	public String getSignCustomProperty(String key) throws PDFException {
		PdfDictionary sigDic = getSignatureValue(getDict());
		if (sigDic != null) {
			PdfObject value = sigDic.get(key);
			if (value != null) {
				return value.getStringValue();
			}
		} 
		
		return null;
	}
}
