/*
 * Builds a PDF signature dictionary from a SigningInformation, draws the visible appearance of its
 * signature field, and later patches the real signature into the written file. The constructor
 * fills fixed entries from the signing options and from the signer certificate's subject. write
 * then emits the dictionary with zero-filled Contents and a fixed-width ByteRange placeholder, and
 * records where both land. fillSignature must run after write, once the whole file sits in a
 * PDFContent: it overwrites both placeholders at the recorded positions with the computed range
 * and the hex-encoded signature. buildAppearance separately renders background, border, an
 * optional image and auto-sized text blocks built from the parsed subject fields.
 */
package com.solvalio.signature;

import com.solvalio.graphics.ContentStreams;
import com.solvalio.graphics.PdfGraphics2D;
import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.graphics.signing.SignatureHandler;
import com.solvalio.graphics.dither.PdfFormPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureAppearance;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.SignatureWidget;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.EmbedOptions;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.util.DebugLog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingConstants;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * 
 * IMPORTANT NOTE: access to this class is not thread safe.  There is a single
 * private static instance of a SimpleDateFormat that does not have access
 * synchronized
 *
 */
public class SignatureDictionary extends PdfDictionary implements SignatureHandler {
	/**
	 * Used only for the date line of the appearance text.
	 */
	private final static DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");

	private SigningInformation signingInfo;

	/**
	 * Position, as counted by the output writer, of the '<' that opens the Contents placeholder;
	 * set by write and combined with a base offset in fillSignature.
	 */
	private long contentsOffset = 0;
	/**
	 * Writer position where the ByteRange placeholder starts; set by write, read by fillSignature.
	 */
	private long byteRangeOffset = 0;
	/**
	 * Floor on the number of signature bytes reserved, used when the calculator estimates less.
	 */
	private final int minContentsSize = 1248;
	private int contentsSize = minContentsSize;
	/**
	 * Extra bytes added on top of the estimate as headroom before the placeholder is written.
	 */
	private final int sizePadding = 64;
	
	/**
	 * Subject attributes of the signer certificate; each stays null when the certificate has no
	 * such attribute.
	 */
	private String commonName, commonNameText, orgUnit, orgName, locality, state, country, email;
	
	/**
	 * Thirty characters wide; fillSignature pads its real range with spaces to exactly this length
	 * so no byte after it shifts.
	 */
	private static String byteRangePlaceholder = "[0 00000000 00000000 00000000]";
	/**
	 * Two ASCII zeros, written once per reserved signature byte so each byte has room for its two
	 * hex digits.
	 */
	private final static byte zeroBytes[] = {'0','0'};
	/**
	 * Lowercase digits indexed by nibble value for the hex encoding in fillSignature.
	 */
	private final static byte hexDigits[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	
	/**
	 * Custom properties become string entries first, then the fixed signature entries follow; the
	 * subject is parsed before Name is set so Name can take the certificate's common name. The
	 * signing time M is taken at construction.
	 */
	public SignatureDictionary (SigningInformation si) {
		signingInfo = si;
		Map customProperties = si.getCustomProperties();
		if (customProperties != null) {
			Iterator keyIterator = customProperties.keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = (String)keyIterator.next();
				put(key, new PDFString((String)customProperties.get(key)));
			}
		}
		
		put("Type", new PdfName("Sig"));
		put("Filter", new PdfName("Adobe.PPKLite"));
		// Only the two known formats get a SubFilter; any other value leaves it out.
		if (si.getSignatureFormat() == SigningInformation.FORMAT_PKCS7) {
			put("SubFilter", new PdfName("adbe.pkcs7.detached"));
		} else if (si.getSignatureFormat() == SigningInformation.FORMAT_PADES) {
			put("SubFilter", new PdfName("ETSI.CAdES.detached"));
		}
	
		parseSubject();
		put("Name", new PDFString(commonName));
		put("M", RectUtil.toPdfDate(new Date()));

		if (!PdfUtil.isEmpty(si.getLocation()))
			put("Location", new PDFString(si.getLocation()));
		
		if (!PdfUtil.isEmpty(si.getReason()))
			put("Reason", new PDFString(si.getReason()));
		
		if (!PdfUtil.isEmpty(si.getContactInformation()))
			put("ContactInfo", new PDFString(si.getContactInformation()));

		put("Prop_AuthType", new PdfName("Password"));

		
		// Build properties dictionary placed under the Filter key of Prop_Build, with a name, a
		// revision number and the running operating system.
		PdfDictionary subDict = new PdfDictionary();
		subDict.put("Name", new PdfName("Example.PPK"));
		subDict.put("Date", new PDFString("July 10th, 2007"));
		subDict.put("R", new PdfNumber(1));
		subDict.put("OS", new PDFString(System.getProperty("os.name")));
		
		PdfDictionary propBuild = new PdfDictionary();
		propBuild.put("Filter", subDict);
		put("Prop_Build", propBuild);
		
		// Only a certifying signature carries a Reference array, which restricts later changes
		// through a DocMDP transform.
		if (signingInfo.isCertifyingSignature()) {
			put("Reference", buildReference());
		}
	}
	
	/**
	 * Returns a one-element array holding a SigRef dictionary whose TransformParams carry the
	 * permission level P from the signing information and version 1.2.
	 */
	private PdfArray buildReference() {
		PdfArray referenceArray = new PdfArray();
		PdfDictionary sigRef = new PdfDictionary();
		sigRef.put("Type", new PdfName("SigRef"));
		sigRef.put("TransformMethod", new PdfName("DocMDP"));
		
		PdfDictionary params = new PdfDictionary();
		params.put("Type", new PdfName("TransformParams"));
		params.put("P", new PdfNumber (signingInfo.getPermissions()));
		params.put("V", new PdfName("1.2"));
		sigRef.put("TransformParams", params);
		
		referenceArray.add(sigRef);
		
		return referenceArray;
	}
	
	/**
	 * Reads the subject name of the signer certificate through the Bouncy Castle holder and copies
	 * seven attributes into their fields; an encoding failure leaves the fields unset.
	 */
	private void parseSubject() {
		try {
			X509Certificate x509 = (X509Certificate)signingInfo.getSignerCertificate();
			JcaX509CertificateHolder bcCert = new JcaX509CertificateHolder(x509);
			X500Name x500 = bcCert.getSubject();
			
			RDN[] rdns = x500.getRDNs(BCStyle.CN);
			if (rdns != null && rdns.length > 0) {
				commonName = getRdnValues(rdns,  BCStyle.CN);
				// commonNameText is read only by buildDescription, while commonName feeds Name and
				// the text blocks.
				commonNameText = commonName;
			}
			
			rdns = x500.getRDNs(BCStyle.OU);
			if (rdns != null && rdns.length > 0) {
				orgUnit = getRdnValues(rdns, BCStyle.OU);
			}			

			rdns = x500.getRDNs(BCStyle.O);
			if (rdns != null && rdns.length > 0) {
				orgName = getRdnValues(rdns, BCStyle.O);
			}			

			rdns = x500.getRDNs(BCStyle.L);
			if (rdns != null && rdns.length > 0) {
				locality = getRdnValues(rdns, BCStyle.L);
			}			

			rdns = x500.getRDNs(BCStyle.ST);
			if (rdns != null && rdns.length > 0) {
				state = getRdnValues(rdns, BCStyle.ST);
			}			

			rdns = x500.getRDNs(BCStyle.C);
			if (rdns != null && rdns.length > 0) {
				country = getRdnValues(rdns, BCStyle.C);
			}			

			rdns = x500.getRDNs(BCStyle.E);
			if (rdns != null && rdns.length > 0) {
				email = getRdnValues(rdns, BCStyle.E);
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Walks every RDN, including multi-valued ones, and joins each value whose type equals id with
	 * ", " in the order found. Example: two OU entries Sales and East give "Sales, East". Returns
	 * null rather than an empty string when nothing matched, and callers treat that as absent.
	 */
	private String getRdnValues (RDN[] rdns, ASN1ObjectIdentifier id) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<rdns.length; i++) {
			AttributeTypeAndValue[] avArray = rdns[i].getTypesAndValues();
			if (avArray != null) {
				for (int j=0; j<avArray.length; j++) {
					if (id.equals(avArray[j].getType())) {
						ASN1Encodable enc = avArray[j].getValue();
						if (enc instanceof ASN1String) {
							String value = ((ASN1String)enc).toString();
							sb.append((sb.length() > 0) ? ", " : "");
							sb.append(value);
						} else {
							// Values that are not ASN.1 strings are turned into their
							// distinguished-name text form by the library.
							String value = IETFUtils.valueToString(avArray[j].getValue());
							sb.append((sb.length() > 0) ? ", " : "");
							sb.append(value);							
						}
					}
				}
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		} else {
			return null;
		}
	}

	
	/**
	 * Writes every entry except Contents and ByteRange normally, then appends those two as
	 * fixed-size placeholders whose positions are recorded for fillSignature. It also fixes
	 * contentsSize, so fillSignature depends on this call having run first.
	 */
	@Override
	public void write (PdfOutputWriter o, EncryptionHandler wc, int obNum, int gen) throws IOException, PDFException {
        o.writeString("<<\n");
        Enumeration keys = this.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if ("Contents".equalsIgnoreCase(key) || "ByteRange".equalsIgnoreCase(key))
				continue;		// Will write contents and byte range to specially sized buffers later
            PdfObject ob = this.entries.get(key);
            PdfName.write(o, key);
            o.write(' ');
            ob.write(o, wc, obNum, gen);
            o.writeString("\n");
        }
        
        // Reserve space for contents
        int dataSize = minContentsSize;
        // The size estimate depends on the format; every format other than PKCS7 is sized as
        // PAdES.
        if  (signingInfo.getSignatureFormat() == SigningInformation.FORMAT_PKCS7) {
        	dataSize = SignatureCalculator.pkcs7Size(signingInfo);
        } else {
        	dataSize = SignatureCalculator.padesSize(signingInfo);
        }
        
	    // Example: an estimate of 900 gives max(1248, 900) + 64 = 1312 reserved bytes, written as
	    // 2624 zeros between angle brackets; an estimate of 2000 gives 2064.
	    contentsSize = Math.max(minContentsSize, dataSize);
        contentsSize += sizePadding;
    	PdfName.write(o, "Contents");
		o.write(' ');
        // Recorded before the '<' is written, so the offset points at the bracket; fillSignature
        // writes the signature one byte further in.
        contentsOffset = o.getBytesWritten();
        o.write('<');
        for (int i=0; i<contentsSize; i++) {
        	o.write(zeroBytes);
        }
        o.write('>');
        o.write('\n');

        // Reserve space for byte range
        PdfName.write(o, "ByteRange");
        // No space follows the name here; the '[' that opens the placeholder ends the name.
        byteRangeOffset = o.getBytesWritten();
        o.writeString(byteRangePlaceholder);
        o.writeString("\n>>");
	}

	/**
	 * Draws the field appearance either into a new form page sized to the field's Rect or into the
	 * supplied page, and returns the form page's dictionary. Drawing order is background, border,
	 * image, then the two text blocks, so later layers paint over earlier ones.
	 */
	public PdfDictionary buildAppearance(PdfResources resources, SignatureField2 sigField, SignatureAppearance sigAppearance, PdfPage srcPage) throws PDFException {
		int width = 0, height = 0;
		Rectangle2D rect = RectUtil.toRectangle((PdfArray)sigField.getDict().get("Rect"));
		if (rect != null) {
			width = rect.getBounds().width;
			height = rect.getBounds().height;
		}
		// A Rect that is missing or has zero width or height yields an empty form page and nothing
		// is drawn.
		if (width == 0 || height == 0) {
			return new PdfFormPage(resources, null, new Rectangle2D.Double()).getPageDictionary();
		}
		Rectangle2D.Double r = new Rectangle2D.Double(0, 0, width, height);
		PdfPage page;

		// Without a page to draw on, draw into a new appearance stream that applies the rotation itself.
		if (srcPage == null) {
			page = new PdfFormPage(resources, null, r) {
				@Override
				public void setRotation(int iRotation) throws PDFException {
					applyRotation(iRotation);
				}
			};
		} else {
			page = srcPage;
		}
		
		PdfDictionary MK = (PdfDictionary)sigField.getDict().getEntry("MK");
		if (MK != null) {
			PdfNumber rot = (PdfNumber)MK.get("R");
			if (rot != null) {
				// A rotation of 90 or 270 degrees swaps both the int size and the drawing
				// rectangle, so the layout below works in the rotated frame; 0 and 180 keep them.
				if (rot.intValue()%180 != 0) {
					int temp = width;
					width = height;
					height = temp;
					
					double d = r.width;
					r.width = r.height;
					r.height = d;
				}
				page.setRotation(rot.intValue());
			}
		}
		
		// starting drawing pdf
		SignatureWidget sigWidget = (SignatureWidget)sigField.getWidgets().get(0);
				
		// Only the first widget of the field supplies colors and border settings.
		if (sigWidget.getBackground()!= null) {
			page.fillShape(r, sigWidget.getBackground(), 0, 0, null);
		}
		
		if (sigWidget.getBorderWidth() > 0) {
			// Beveled and inset styles paint two bands one border width inside the edge, one along
			// two sides and one along the other two; beveled uses white and a darkened background,
			// inset uses two gray shades.
			if (sigWidget.getBorderStyle() == 'B' || sigWidget.getBorderStyle() == 'I') {	// border beveled or inset
				boolean isOutset = sigWidget.getBorderStyle() == 'B';
				Color topColor = isOutset ? Color.white : Color.gray;
				Color bottomColor = isOutset ? sigWidget.getBackground() != null ? sigWidget.getBackground().darker() : Color.gray.brighter() : Color.gray.brighter();
				
				GeneralPath topPath = new GeneralPath();
				topPath.moveTo((float)sigWidget.getBorderWidth(), (float)(r.height - sigWidget.getBorderWidth()));
				topPath.lineTo((float)sigWidget.getBorderWidth(), (float)sigWidget.getBorderWidth());
				topPath.lineTo((float)(r.width -  sigWidget.getBorderWidth()), (float)sigWidget.getBorderWidth());
				topPath.lineTo((float)(r.width - 2 * sigWidget.getBorderWidth()), (float)(sigWidget.getBorderWidth() * 2));
				topPath.lineTo((float)sigWidget.getBorderWidth() * 2, (float)sigWidget.getBorderWidth() * 2);
				topPath.lineTo((float)sigWidget.getBorderWidth() * 2, (float)(r.height - 2 * sigWidget.getBorderWidth()));
				topPath.closePath();
				
				GeneralPath bottomPath = new GeneralPath();
		
				bottomPath.moveTo((float)(r.width - sigWidget.getBorderWidth()), (float)sigWidget.getBorderWidth());
				bottomPath.lineTo((float)(r.width - sigWidget.getBorderWidth()), (float)(r.height - sigWidget.getBorderWidth()));
				bottomPath.lineTo((float)sigWidget.getBorderWidth(), (float)(r.height - sigWidget.getBorderWidth()));
				bottomPath.lineTo((float)sigWidget.getBorderWidth() * 2, (float)(r.height - 2 * sigWidget.getBorderWidth()));
				bottomPath.lineTo((float)(r.width - 2 * sigWidget.getBorderWidth()), (float)(r.height - 2 * sigWidget.getBorderWidth()));
				bottomPath.lineTo((float)(r.width - 2 * sigWidget.getBorderWidth()), (float)sigWidget.getBorderWidth() * 2);
				bottomPath.closePath();
				
				
				page.fillShape(topPath, topColor, 0, 0, null);
				page.fillShape(bottomPath, bottomColor, 0, 0, null);
			}
			
			if (sigWidget.getBorderColor() != null) {
				double w = sigWidget.getBorderWidth();
				float[] dashes = null;
				if (sigWidget.getBorderStyle() == 'D' && sigWidget.getDashPattern() == null) {
					dashes = new float[1];
					dashes[0] = 3;
				}
				
				GeneralPath s;
				
				// Underline style strokes only a line half a border width from one edge; other
				// styles stroke a rectangle inset by half the width so the stroke stays inside the
				// field.
				if (sigWidget.getBorderStyle() == 'U') {
					s = new GeneralPath(new Line2D.Double(0, sigWidget.getBorderWidth()/2.0, r.width, sigWidget.getBorderWidth()/2.0));
				} else {
					s = new GeneralPath(new Rectangle2D.Double(sigWidget.getBorderWidth()/2.0,
							sigWidget.getBorderWidth()/2.0,
							r.width-sigWidget.getBorderWidth(),
							r.height-sigWidget.getBorderWidth()));
				}
				page.drawShape(s, sigWidget.getBorderColor(), 0, 0, null);
			}
		}
		

		// Check the "horizontal or vertical" setting
		Rectangle r1, r2, imgRect;
		
		// A field wider than tall is split into left and right halves, otherwise into top and
		// bottom. Example: 200 by 60 gives r1 at 0,0 and r2 at 100,0, each 100 by 60.
		if (width > height) {
			r1 = new Rectangle(((int)r.width)/2, (int)r.height);
			r2 = new Rectangle(((int)r.width)/2, 0, ((int)r.width)/2, (int)r.height);
		} else {
			r1 = new Rectangle((int)r.width, (int)r.height/2);
			r2 = new Rectangle(0, ((int)r.height)/2, (int)r.width, (int)r.height/2);
		}
		imgRect = new Rectangle (0, 0, width, height);
	
		// Image positions LEFT and LEADING use the first half and RIGHT and TRAILING the second.
		// Any other value lets the image span the whole field.
		if (sigAppearance.getImagePosition() == SwingConstants.LEFT
				|| sigAppearance.getImagePosition() == SwingConstants.LEADING) {
			imgRect = r1;
		} else if (sigAppearance.getImagePosition() == SwingConstants.RIGHT
				|| sigAppearance.getImagePosition() == SwingConstants.TRAILING) {
			imgRect = r2;
		}


		// Draw Image
		try {
			// A read failure in getImage is rethrown as PDFException with the cause kept.
			BufferedImage image = sigAppearance.getImage();
			if (image != null)
				drawImage(page, image, imgRect, sigAppearance.getImageOpacity());
		} catch (IOException e) {
			throw new PDFException("Error reading the SignatureAppearance image from the file.", e);
		}
		
		//If the document being signed has an RGB ICC profile in its OutputIntents 
		//then use it and do not add a DefaultRGB color space.
		if (resources.getAcroForm() != null
				&& !checkOutputIntent(ColorSpace.TYPE_RGB, resources.getCatalog())) {
			// The page's own resources first, or the text drawn next would name its font in new
			// ones that leave DefaultRGB out.
			ContentStreams.getPageResources(page);
			addDefaultRgb(new AnnotationContext(page.getPageDictionary()), resources);
		}
		
		// Prepare text
		String leftStrings[] = { sigAppearance.getTextLeft() };
		// With no explicit left text, the common name is shown if the name is visible; otherwise
		// the left block is dropped.
		if (PdfUtil.isEmpty(leftStrings[0])) {
			if (sigAppearance.isVisibleName()) {
				leftStrings[0] = commonName;
			} else {
				leftStrings = null;
			}
		}
		
		String rightStrings[] = { sigAppearance.getTextRight() };
		// With no explicit right text, the block is assembled from up to three lines: the
		// signed-by line, which falls back to the email when there is no common name, the subject
		// description, and the current date.
		if (PdfUtil.isEmpty(rightStrings[0])) {
			List strings = new ArrayList();
			if (sigAppearance.isVisibleDigitallySigned()) {
				strings.add(Messages.LocalizedStrings.getString("DigitallySignedBy") + " " + (commonName != null ? commonName : email));
			}
			
			String s = buildDescription(sigAppearance);
			if (!PdfUtil.isEmpty(s)) {
				strings.add(s);
			}

			if (sigAppearance.isVisibleDate()) {	
				strings.add(Messages.LocalizedStrings.getString("Date") + ": " + dateFormat.format(new Date(System.currentTimeMillis())));
			}
			
			if (strings.size() > 0) {
				rightStrings = new String[strings.size()];
				for (int i=0; i<strings.size(); i++) {
					rightStrings[i] = (String)strings.get(i);
				}
			} else {
				rightStrings = null;
			}
		}

		// Orientations RIGHT and TRAILING swap the two text blocks between the halves.
		if (sigAppearance.getTextOrientation() == SwingConstants.RIGHT ||
				sigAppearance.getTextOrientation() == SwingConstants.TRAILING) {
			// fix order
			String[] temp = rightStrings;
			rightStrings = leftStrings;
			leftStrings = temp;
		}

		// An AcroForm lets an embedded font be registered; without one, or if embedding fails,
		// drawText falls back to its default font.
		Font f = null;
		if (resources.getAcroForm() != null) {
			f = createFont(resources);
		}
		
		
		// Note: this assumes r1 and r2 are really on the left and right, but they may be on the top & bottom.
		if (leftStrings != null && leftStrings.length > 0 && leftStrings[0] != null) {
			// The first block starts auto-sizing at 20 points and the second at 8; each then grows
			// or shrinks to fill its half.
			drawText(leftStrings, page, r1, 20, 0, sigField, f);
		}

		if (rightStrings != null && rightStrings.length > 0 && rightStrings[0] != null) {
			drawText(rightStrings, page, r2, 8, 0, sigField, f);
		}

		// Returns null when drawing into a supplied page that is not a form page.
		if (page instanceof PdfFormPage)
			return page.getPageDictionary();
		else 
			return null;
	}
	
	
	/**
	 * Copies the image into an ARGB buffer through an alpha composite so transparency sets its
	 * opacity, then scales it to fit inside the rectangle with its aspect ratio kept, centered on
	 * both axes.
	 */
	private void drawImage (PdfPage page, BufferedImage image, Rectangle rectangle, float transparency) throws PDFException {
		BufferedImage img1 = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D grp2D = img1.createGraphics();
		grp2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
		grp2D.drawImage(image,  0, 0, null, null);
		
		// adjust image rect to preserve aspect ratios
		int imgWidth = rectangle.width;
		int imgHeight = rectangle.height;

		// Width-limited when the image is landscape and relatively wider than the rectangle,
		// height-limited otherwise. Example: 400 by 100 into 100 by 60 gives 100 by 25, offset 17
		// down; 100 by 200 into 100 by 60 gives 30 by 60, offset 35 across.
		if (image.getWidth() >= image.getHeight()
				&& image.getWidth() * 1f/image.getHeight() > rectangle.width * 1f/rectangle.height) {
			
			imgWidth = rectangle.width;
			imgHeight = (int)(image.getHeight() * rectangle.width * 1. / image.getWidth());
		} else {
			imgHeight = rectangle.height;
			imgWidth = (int)(image.getWidth() * rectangle.height * 1. / image.getHeight());
		}
		int imgWidthOffset = (rectangle.width - imgWidth)/2 + rectangle.x;
		int imgHeightOffset = (rectangle.height - imgHeight)/2 + rectangle.y;
		page.drawImageSized(img1, imgWidthOffset, imgHeightOffset, imgWidth, imgHeight, null, null, null);
	}

	/**
	 * Cached per instance, so repeated appearances share one ICC color space object.
	 */
	private PDFReference iccColorSpaceRef = null;	
	/**
	 * Registers the sRGB ICC color space in the annotation context under DefaultRGB, so device RGB
	 * colors in the appearance are read through that profile.
	 */
	public void addDefaultRgb(AnnotationContext context, PdfResources resources) throws PDFException {
		PDFReference ref = getIccColorSpace(resources);
		context.addColorSpace(ref, "DefaultRGB");
	}
		
	/**
	 * Built once: the array is registered with the object writer before it is filled, then holds
	 * ICCBased and an indirect reference to the profile stream, whose N of 3 is the RGB component
	 * count. A failure to add the stream is only logged, leaving the array with just the name.
	 */
	private PDFReference getIccColorSpace(PdfResources resources){
		if (iccColorSpaceRef == null){
			ICC_Profile profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
			PDFStream stream = new PDFStream();
			stream.setData(profile.getData());
			stream.put("N", new PdfNumber(3));
			
			PdfArray colorspace = new PdfArray();
			iccColorSpaceRef = resources.getResourceManager().getObjectWriter().addObject(colorspace);
			colorspace.add(new PdfName("ICCBased"));
			try {
				colorspace.addIndirect(stream);
			} catch (PDFException e) {
				DebugLog.log(e);
			}
		}
		return iccColorSpaceRef;
	}

	/**
	 * Check if the documents catalog has a particular OutputIntent defined with an ICC profile.
	 * returns true if one is found to match, else false.
	 * @param type color space type as returned by ICC_Profile.getColorSpaceType()
	 * @param catalog the document catalog
	 * @return boolean
	 */
	private boolean checkOutputIntent(int type, PdfDictionary catalog) {
		// Any failure while reading or parsing, such as an entry of an unexpected type or an
		// unreadable profile, yields false.
		try {
			PdfArray olist = (PdfArray) catalog.get("OutputIntents");
			
			if (olist == null)
				return false;

			for (int x = 0; x < olist.size(); x++) {
				PdfDictionary di = (PdfDictionary) olist.get(x);
				PdfObject stream = di.get("DestOutputProfile");
				if (stream != null) {
					if (stream instanceof PDFStream) {
						ICC_Profile iccProfile = ICC_Profile.getInstance(((PDFStream) stream).getDecodedData());
						if (iccProfile.getColorSpaceType() == type) 
							return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Joins each visible, non-empty subject attribute with a label in a fixed order, separated by
	 * ", ", and cuts the trailing separator. Example: common name and country visible gives
	 * "cn=Example, c= DE". Returns an empty string when nothing is shown.
	 */
	private String buildDescription(SignatureAppearance appearance) {
		StringBuffer sb = new StringBuffer();
		if (appearance.isVisibleCommonName() && !PdfUtil.isEmpty(commonNameText)) {
			sb.append("cn=" + commonNameText + ", ");
		}
		
		if (appearance.isVisibleOrgUnit() && !PdfUtil.isEmpty(orgUnit)) {
			sb.append("ou= " + orgUnit + ", ");
		}
		
		if (appearance.isVisibleOrgName() && !PdfUtil.isEmpty(orgName)) {
			sb.append("o= " + orgName + ", ");
		}
		
		if (appearance.isVisibleLocal() && !PdfUtil.isEmpty(locality)) {
			sb.append("l= " + locality + ", ");
		}

		if (appearance.isVisibleState() && !PdfUtil.isEmpty(state)) {
			sb.append("st= " + state + ", ");
		}

		if (appearance.isVisibleCountry() && !PdfUtil.isEmpty(country)) {
			sb.append("c= " + country + ", ");
		}

		if (appearance.isVisibleEmail() && !PdfUtil.isEmpty(email)) {
			sb.append("email= " + email + ", ");
		}

		// The length check keeps the delete from running on an empty buffer.
		if (sb.length() > 2) {
			sb.delete(sb.length() -2, sb.length());
		}
		
		return sb.toString();
	}
	
	/**
	 * Fits the strings into r by searching font sizes one point at a time, wraps each string with
	 * its own LineBreakMeasurer, and draws the lines centered vertically. If the wrapped first
	 * string has more than one line ending past the signed-by prefix, the prefix is moved to its
	 * own line and the method runs again.
	 */
	private void drawText (String[] text, PdfPage pg, Rectangle r, float fontSize, int vAlignment, SignatureField2 sigField, Font f) throws PDFException {
		// Vertical alignment is not used: the font is auto-sized to fill the available space.
		FontRenderContext frc = new FontRenderContext(null, true, true);
		if (f == null) {
			f = PdfGraphics2D.DEFAULT_FONT.deriveFont(fontSize);
		}
		Color textColor = ((FormWidget)sigField.getWidgets().get(0)).getTextColor();
		
		float totalHeight;
		float lineHeight;
		int totalLines = 0;
		float lineAscent;
		int leftIndent = 0;
		int rightIndent = 0;
		boolean spaceExceeded = false;
		
		Vector lbms = new Vector();

		//Build the LineBreakMeasurer's on the string.
		layoutLines (lbms, text, frc, f);

		// Sizes grow by one point while the text fits; the first overflow switches to shrinking,
		// and the next size that fits ends the search. Example: starting at 8, if 8 to 11 fit and
		// 12 does not, 12 shrinks back to 11, which is kept.
		do {
			String word = text[0];
			
			// Line height and ascent come from the first string and are applied to every line.
			lineHeight = f.getLineMetrics(word, frc).getHeight();
			lineAscent = f.getLineMetrics(word, frc).getAscent();
			totalHeight = 0;
			totalLines = 0;
			
			// The indent on each side is half the width of the digit 1 in the current font.
			leftIndent = f.getStringBounds("1", frc).getBounds().width/2;
			rightIndent = leftIndent;

			//Loop through each line to calculate the number of pixels it would need to fit within given rectangle
			for (int lineIndex=0; lineIndex < lbms.size(); lineIndex++) {
				LineBreakMeasurer lbm = (LineBreakMeasurer)lbms.get(lineIndex);
				
				int nextLoc = lbm.getPosition();
				
				while (nextLoc < text[lineIndex].length()) {
					try {
						nextLoc = lbm.nextOffset (r.width - leftIndent - rightIndent);
					} catch (Exception e) {
						//If the word itself cannot fit within rectangle, set spaceExceeded to true and
						//resize the font to make sure everything fits within the rectangle.
						spaceExceeded = true;
						totalHeight = r.height + 1;
						break;
					}
					
					// Each wrapped line adds one line height to the block.
					totalHeight += lineHeight;
					lbm.setPosition(nextLoc);
					
					//Check if this is the first text line and if we need to break the fraction
					if (lineIndex == 0 && text[0].indexOf(Messages.LocalizedStrings.getString("DigitallySignedBy")) >= 0 &&
							nextLoc > Messages.LocalizedStrings.getString("DigitallySignedBy").length()){
						totalLines += 1;
					}
				}
			}
			
			//Check if everything fits within the given rectangle
			if (totalHeight < r.height) {
				//Once the font had to be shrunk, the first size that fits is kept
				if (spaceExceeded) {
					break;
				}
				//If space was not exceeded, auto-size font.
				f = f.deriveFont(fontSize += 1);
				
				//If we increase the font size rebuild LineBreakMeasurers to correspond to new
				//font size.
				layoutLines(lbms, text, frc, f);
			} else {
				//The text does not fit, decrease the font size
				spaceExceeded = true;
				fontSize -= 1;
				// Reaching zero stops the search while f still holds the previous size.
				if (fontSize <= 0)
					break;
				f = f.deriveFont(fontSize);
				
				//If we decrease the font size rebuild the LineBreakMeasurers to correspond to new
				//font size.
				layoutLines(lbms, text, frc, f);
			}
		} while (true);

		//Check if we need to spread out the fraction between two lines.
		//New lines is needed under following conditions:
		//Digitally signed should be first line
		//Some signature text (all or some of it) should be the 2nd line
		//2nd line can be broken for ease of reading if string is long.
		if (totalLines > 1){
			//Update third row to include digitally signed.
			String newStrings[] = new String[text.length+1];
			
			// The remainder drops the prefix and the one character after it, taken as the
			// separating space. In the recursive call the first string is the bare prefix, which
			// cannot wrap past itself, so the split happens once.
			String digStr = text[0];
			newStrings[0] = Messages.LocalizedStrings.getString("DigitallySignedBy");
			newStrings[1] = digStr.substring(newStrings[0].length() + 1);
			
			for(int idx=1; idx < text.length; idx++){
				newStrings[idx + 1] = text[idx];
			}
			
			drawText(newStrings, pg, r, fontSize, vAlignment, sigField, f);
		}
		else{
			//Reset the linebreak measurers for rendering.
			for (int idx=0; idx<lbms.size(); idx++) {
				((LineBreakMeasurer)lbms.get(idx)).setPosition(0);
			}
			
			// Centers the block. Example: r.height 60 with three lines of 14 gives (60 - 42) / 2 =
			// 9, plus the ascent to reach the first baseline.
			float ypos = ((float)r.height - totalHeight)/2f + lineAscent;
			
			//Render the appearance text.
			for (int i=0; i<lbms.size(); i++) {
				int nextLoc = 0;
				LineBreakMeasurer lbm = (LineBreakMeasurer)lbms.get(i);
				
				// Rendering repeats the wrapping of the measuring pass at the same width, so lines
				// break where they were counted.
				while (nextLoc < text[i].length()) {
					int lineStart = nextLoc;
					nextLoc = lbm.nextOffset (r.width - leftIndent - rightIndent);
					pg.drawTextString(text[i].substring(lineStart, nextLoc), f, textColor, r.x + leftIndent, r.y + ypos, null);
					
					ypos += lineHeight;
					lbm.setPosition(nextLoc);
				}
			}
		}
	}

	/**
	 * Measure the lines of text using a LineBreakMeasurer given a specific font & Font Render Context.
	 */
	private void layoutLines(Vector lbms, String[] text, FontRenderContext frc, Font f) {
		// Cleared first, because the measurers are rebuilt after every font size change.
		lbms.clear();
		
		for (int i=0; i<text.length; i++) {
			if (text[i] != null) {
				AttributedString as = new AttributedString(text[i]);
				as.addAttribute(TextAttribute.FONT, f);
				lbms.add(new LineBreakMeasurer(as.getIterator(), frc));
			}
		}
	}
	
	/**
	 * Patches the output of write once the full file is in content; baseOffset turns the recorded
	 * writer positions into file positions. The ByteRange is filled before signing so the signed
	 * data sees the final array, then the signature is computed in the given format and its hex
	 * form overwrites the zeros.
	 */
	public void fillSignature(long baseOffset, PDFContent content, int format) throws PDFException {
		try {
			long sigStart = contentsOffset + baseOffset;
			// The placeholder spans 2 * contentsSize zeros plus both brackets. Example:
			// contentsOffset 100, baseOffset 1000 and contentsSize 1312 give sigStart 1100 and
			// sigEnd 3726; a 5000-byte file leaves 1274 bytes after the gap.
			long sigEnd = sigStart + 2 * contentsSize + 2;
			long rangeStart = byteRangeOffset + baseOffset;
			
			StringBuffer range = new StringBuffer();
			range.append("[0 " );
			range.append(sigStart);
			range.append(' ');
			range.append(sigEnd);
			range.append(' ');
			range.append(content.length() - sigEnd);
			range.append(" ]");
	
			// fill in placeholder with correct byte range (length must be exact)
			int count = byteRangePlaceholder.length() - range.length();
			for (int j=0; j<count; j++) {
				range.append(' ');
			}
	
			byte[] byteRange = range.toString().getBytes();
			
			content.writeAt(byteRange, rangeStart);
			
			ByteRangeSource brs = new ByteRangeSource(content, sigStart, sigEnd);
			byte[] sigBytes;
			if (format == SigningInformation.FORMAT_PKCS7) {
				sigBytes = SignatureCalculator.signPkcs7(signingInfo, brs);
			} else {
				sigBytes = SignatureCalculator.signPades(signingInfo, brs);
			}
			
			// Each signature byte needs one reserved slot of two hex digits; a larger signature
			// cannot be written without moving the rest of the file, so it fails.
			if (sigBytes.length > contentsSize) {
				String errorMsg = "Signature hash (" + sigBytes.length + " bytes) will not fit in allotted space (" + contentsSize + " bytes).";
				if (signingInfo.getTimestampServer() != null) {
					errorMsg += "Increase timestamp server length estimate.";
				}
				
				throw new PDFException(errorMsg);
			}

			byte[] hexData = new byte[2 * sigBytes.length];
			
			int idx = 0;
			for (int j=0; j< sigBytes.length; j++) {
				// Two lowercase hex digits per byte, high nibble first, with a literal zero as the
				// high digit below 0x10. Example: 0xA7 gives a7 and 0x05 gives 05. Reserved zeros
				// after the signature stay in place.
				int b = 0xff & sigBytes[j];
				if (b < 0x10) {
					hexData[idx++] = (byte)'0';
					b &= 0xf;
				} else {
					hexData[idx++] = hexDigits[(b >> 4)];
					b &= 0xf;
				}
				hexData[idx++] = hexDigits[b];
			}

			// skip the opening '<' of the Contents placeholder
			content.writeAt(hexData, sigStart+1);
		} catch (IOException e) {
			DebugLog.log(e);
			throw new PDFException(e.getMessage());
		}
	}
	
	/**
	 * Copying builds a fresh dictionary from the same signing information, so the constructor runs
	 * again instead of entries being duplicated.
	 */
	private SignatureDictionary (SignatureDictionary sdOther) {
		this(sdOther.signingInfo);
	}

	@Override
	public PdfObject copy() {
		return new SignatureDictionary(this);
	}
	
	/**
	 * Embeds standard Helvetica with WinAnsi encoding, records its resource name and reference in
	 * the font map for the resources' font key, and returns a 12-point AWT equivalent for
	 * measuring and drawing; any failure is logged and gives null.
	 */
	private Font createFont (PdfResources res) {
		try {
			EmbedOptions emOptions = new EmbedOptions();
			emOptions.setEncoding("WinAnsiEncoding");
			EmbeddedFont embeddedFont = res.getResourceManager().getFontManager().embedStd14Font(PdfFontFactory.HELVETICA, emOptions, null);
				
			Map fontMap = res.getResourceManager().getFontManager().getFontMap(res.getFontKey());
			fontMap.put(embeddedFont.getResourceName(), embeddedFont.getReference());
			
			return embeddedFont.getAwtFont(12);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return null;
	}
}
