/*
 * Builds a one-page PDF with an unsigned signature widget, and a throwaway RSA key in a PKCS12 key
 * store, then signs through PDFNotesBean in three ways: straight to a new file, through the whole
 * chain of modal dialogs, and as a certifying signature. Each signed file is read back apart from
 * the bean, with PdfResources or XRefDocumentLoader. The checks are that the field is signed, that
 * the signature verifies with nothing appended after it, and that every object is present and
 * referenced. A fresh key store is made on each call, so no test depends on stored credentials.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfNotes.signing.SignDetailsDialog;
import com.solvalio.pdfNotes.signing.SignWarningDialog;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor signs its document in an empty signature field: the file it writes, opened anew,
 * holds a signature over the whole file that verifies, also for a field that sets no text colour,
 * and its objects are well formed.
 */
public class PDFNotesBeanSignTest {

	/**
	 * The da text is appended inside the widget dictionary, so it must start with a space or be
	 * empty. Object 5 is listed both in the form's /Fields and in the page's /Annots.
	 */
	private static MiniPdf doc(String da) {
		return new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /SigFlags 3 >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Annots [5 0 R] >>")
			.obj(4, "<< /Length 0 >>\nstream\n\nendstream")
			.obj(5, "<< /FT /Sig /Type /Annot /Subtype /Widget /T (Signature1) /Rect [20 20 180 70] /P 3 0 R" + da + " >>");
	}

	private static SigningInformation signingInfo() throws Exception {
		// The alias "me" and password "pw" must match the entry that keyStore sets.
		return new SigningInformation(keyStore(), "me", "pw");
	}

	private static KeyStore keyStore() throws Exception {
		// A new 2048-bit RSA pair on each call. The certificate is self-signed, with the same name
		// as issuer and subject and serial 1.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		Date now = new Date();
		X500Name name = new X500Name("CN=Notes Signer, O=Example");
		// The certificate is valid from one day before now to one day after (86400000 ms is a
		// day), so the signing time falls inside its validity.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty store that entries can then be added to.
		ks.load(null, null);
		ks.setKeyEntry("me", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		return ks;
	}

	// A field without /DA has no text colour of its own: its signature text is drawn black.
	@ParameterizedTest
	@ValueSource(strings = { " /DA (/Helv 10 Tf 0 g)", "" })
	void signedFileVerifies(String da, @TempDir Path dir) throws Exception {
		// Runs once with a /DA and once without. The read-back signature must pass both its object
		// and hash checks, and isContentAppended must be false, so no bytes follow the signed
		// part.
		Path in = dir.resolve("in.pdf");
		Files.write(in, doc(da).bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(in.toString());
		SignatureField field = (SignatureField) bean.getDocument().getAcroForm().getField("Signature1");
		// Checked before signing, so the later hasBeenSigned can only be true because of this
		// signing.
		assertFalse(field.hasBeenSigned());

		Path out = dir.resolve("signed.pdf");
		bean.signDocument(field, signingInfo(), out.toFile());

		PdfResources signed = new PdfResources(out.toString(), null);
		SignatureField read = (SignatureField) signed.getAcroForm().getField("Signature1");
		assertTrue(read.hasBeenSigned());
		SignatureValidity validity = read.getSignatureValidity();
		// The exception message is the failure text, so a failed verification says why.
		assertNull(validity.getException(), validity.getExceptionMessage());
		assertTrue(validity.isValidSignatureObject());
		assertTrue(validity.isValidSignatureHash());
		assertFalse(validity.isContentAppended());
	}

	// Through the dialogs: Sign As with its save chooser cancelled, then Sign signs into the
	// document's own file.
	@Test
	void signAfterACancelledSignAsWritesTheDocumentsFile(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.pdf");
		Files.write(in, doc("").bytes());
		File id = dir.resolve("id.p12").toFile();
		try (FileOutputStream out = new FileOutputStream(id)) {
			keyStore().store(out, "pw".toCharArray());
		}
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(in.toString());
		SignatureField field = (SignatureField) bean.getDocument().getAcroForm().getField("Signature1");
		// The latch is counted down in finally, so await returns whether signing ends normally or
		// throws.
		CountDownLatch done = new CountDownLatch(1);
		try {
			// Posted: each dialog is modal.
			SwingUtilities.invokeLater(() -> {
				try {
					// Called with the field alone, signing opens the warning, key store chooser,
					// password prompt and details dialogs in turn.
					bean.signDocument(field);
				} catch (PDFException e) {
					throw new RuntimeException(e);
				} finally {
					done.countDown();
				}
			});
			// Each then waits for its component and posts its step, so the steps run in this
			// order: continue past the warning, pick the saved key store, give its password, try
			// Sign As, cancel its chooser, then Sign.
			then(SignWarningDialog.class, d -> d.getContinueButton().doClick());
			then(JFileChooser.class, c -> {
				c.setSelectedFile(id);
				c.approveSelection();
			});
			then(JPasswordField.class, p -> {
				p.setText("pw");
				p.getRootPane().getDefaultButton().doClick();
			});
			then(SignDetailsDialog.class, d -> d.getSaveAsButton().doClick());
			then(JFileChooser.class, JFileChooser::cancelSelection);
			then(SignDetailsDialog.class, d -> d.getSaveButton().doClick());
			// Twenty seconds are allowed for the whole chain. false means a dialog stayed open or
			// signing hung.
			assertTrue(done.await(20, TimeUnit.SECONDS));
		} finally {
			// Any dialog still open after a failure is disposed, so it does not outlive the test.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog)
						w.dispose();
			});
		}
		// The input path is read back, because Sign after the cancelled Sign As writes into the
		// document's own file.
		assertTrue(((SignatureField) new PdfResources(in.toString(), null).getAcroForm().getField("Signature1")).hasBeenSigned());
	}

	/** Runs the step on the EDT, posted, on the first showing component of the type, waited for up to 10 seconds. */
	private static <T extends Component> void then(Class<T> type, Consumer<T> step) throws Exception {
		Component found = Edt.find(type);
		if (found == null)
			fail("no " + type.getSimpleName() + " showed");
		// The step is posted rather than run directly, because a step that opens the next modal
		// dialog would block until that dialog closed.
		SwingUtilities.invokeLater(() -> step.accept(type.cast(found)));
	}

	/** Notes the objects obj refers to, each of which must be there; no array may hold a stream. */
	private static void check(PdfObject obj, XRefDocumentLoader file, Set<Integer> referenced) throws Exception {
		// A reference is resolved and its object number collected but not followed, so objects
		// that refer to each other cannot recurse without end.
		if (obj instanceof PDFReference) {
			assertNotNull(file.getObject((PDFReference) obj), obj + " points at nothing");
			referenced.add(((PDFReference) obj).getObjectNumber());
		} else if (obj instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) obj).size(); i++) {
				// Each array entry is checked for an inline stream, with the array itself in the
				// failure message.
				assertFalse(((PdfArray) obj).getEntry(i) instanceof PDFStream, "a stream inside an array: " + obj);
				check(((PdfArray) obj).getEntry(i), file, referenced);
			}
		} else if (obj instanceof PdfDictionary) {
			for (Enumeration<String> keys = ((PdfDictionary) obj).keys(); keys.hasMoreElements();)
				check(((PdfDictionary) obj).getRaw(keys.nextElement()), file, referenced);
		}
	}

	// Signed and certified: the objects of the file, parsed back, hold no stream inside an array,
	// each one is referenced and each reference resolves; the appearance names the ICC profile it
	// adds as its DefaultRGB.
	@Test
	void certifiedFileIsWellFormed(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.pdf");
		Files.write(in, doc("").bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(in.toString());
		SigningInformation info = signingInfo();
		info.setCertifyingSignature(true);
		Path out = dir.resolve("signed.pdf");
		bean.signDocument((SignatureField) bean.getDocument().getAcroForm().getField("Signature1"), info, out.toFile());

		XRefDocumentLoader file = new XRefDocumentLoader(out.toFile(), null);
		Set<Integer> referenced = new TreeSet<Integer>(), all = new TreeSet<Integer>();
		// The trailer is walked first, so the objects it names count as referenced.
		check(file.getTrailer(), file, referenced);
		// Object numbers run from 1 up to Size minus 1. Numbers with no object are skipped, and
		// every object found is both collected and walked.
		for (int n = 1; n < file.getTrailer().get("Size").intValue(); n++) {
			PdfObject obj = file.getObject(new PDFReference(file, n, 0));
			if (obj != null) {
				all.add(n);
				check(obj, file, referenced);
			}
		}
		// Equal sets mean every object present is referenced by something. An orphaned object
		// fails here, while a dangling reference has already failed in check.
		assertEquals(all, referenced);
		PdfDictionary form = (PdfDictionary) ((PdfDictionary) file.getTrailer().get("Root")).get("AcroForm");
		PdfDictionary field = (PdfDictionary) ((PdfArray) form.get("Fields")).get(0);
		PdfDictionary appearance = (PdfDictionary) ((PdfDictionary) field.get("AP")).get("N");
		PdfDictionary resources = (PdfDictionary) appearance.get("Resources");
		PdfArray defaultRgb = (PdfArray) ((PdfDictionary) resources.get("ColorSpace")).get("DefaultRGB");
		// DefaultRGB must be an ICCBased array whose second element is the profile stream itself.
		assertEquals("ICCBased", defaultRgb.get(0).toString());
		assertTrue(defaultRgb.get(1) instanceof PDFStream);
	}
}
