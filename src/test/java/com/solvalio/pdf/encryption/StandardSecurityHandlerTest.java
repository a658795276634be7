package com.solvalio.pdf.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Files encrypted by qpdf with user password "user" and owner password "owner": RC4 40-bit
 * (revision 2), RC4 128-bit (revision 3) and AES 128-bit (revision 4, crypt filters). Each holds
 * an Info /Title "Secret title" and a Flate-compressed page content stream. aes-objstm.pdf is
 * the AES one with its objects in an object stream and an xref stream: the strings inside the
 * object stream are decrypted with the stream, not again one by one. rc4-40-noannot.pdf and
 * aes-fillonly.pdf restrict permissions.
 */
class StandardSecurityHandlerTest {

	static byte[] resource(String name) throws IOException {
		try (InputStream in = StandardSecurityHandlerTest.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	static IPassword password(String... passwords) {
		return () -> passwords;
	}

	static XRefDocumentLoader open(String file, IPassword pswd) throws Exception {
		return new XRefDocumentLoader(resource(file), pswd);
	}

	@ParameterizedTest
	@ValueSource(strings = { "rc4-40.pdf", "rc4-128.pdf", "aes-128.pdf", "aes-objstm.pdf" })
	void opensWithTheUserPasswordAndDecryptsStringsAndStreams(String file) throws Exception {
		XRefDocumentLoader doc = open(file, password("user"));
		assertFalse(doc.getSecurityHandler().isOwnerAuthenticated());

		PdfDictionary info = (PdfDictionary) doc.getTrailer().get("Info");
		assertEquals("Secret title", ((PDFString) info.get("Title")).getText());

		PdfDictionary catalog = (PdfDictionary) doc.getTrailer().get("Root");
		PdfDictionary pages = (PdfDictionary) catalog.get("Pages");
		PdfDictionary page = (PdfDictionary) ((PdfArray) pages.get("Kids")).get(0);
		PDFStream content = (PDFStream) page.get("Contents");
		String text = new String(content.getDecodedData(), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("BT /F1 12 Tf 72 720 Td (Secret text) Tj ET"), text);
	}

	@ParameterizedTest
	@ValueSource(strings = { "rc4-40.pdf", "rc4-128.pdf", "aes-128.pdf" })
	void isRefusedWithoutTheRightPassword(String file) {
		assertThrows(PDFPermissionException.class, () -> open(file, null));
		PDFException wrong = assertThrows(PDFException.class, () -> open(file, password("guess", "", null)));
		assertFalse(wrong instanceof PDFPermissionException);
	}

	@ParameterizedTest
	@ValueSource(strings = { "rc4-40.pdf", "aes-128.pdf" })
	void theOwnerPasswordOpensTooAndIsRecognised(String file) throws Exception {
		XRefDocumentLoader doc = open(file, password("owner"));
		assertTrue(doc.getSecurityHandler().isOwnerAuthenticated());
		PdfDictionary info = (PdfDictionary) doc.getTrailer().get("Info");
		assertEquals("Secret title", ((PDFString) info.get("Title")).getText());
	}

	@Test
	void formFillingFollowsBit6InRevision2AndBit9Later() throws Exception {
		// Revision 2, P -40: no printing, no annotations; bit 9 is set but means nothing there.
		PDFPermissions r2 = open("rc4-40-noannot.pdf", password("user")).getSecurityHandler().getPermissions();
		assertFalse(r2.isPrintAllowed());
		assertFalse(r2.isFillFormFieldsAllowed());
		assertTrue(r2.isExtractTextGraphicsAllowed());
		assertFalse(r2.ownerPasswordEntered());

		// Revision 4, P -44: no annotations, but bit 9 allows filling in fields.
		PDFPermissions r4 = open("aes-fillonly.pdf", password("user")).getSecurityHandler().getPermissions();
		assertTrue(r4.isPrintAllowed());
		assertTrue(r4.isFillFormFieldsAllowed());

		assertTrue(open("rc4-40-noannot.pdf", password("owner")).getSecurityHandler().getPermissions().ownerPasswordEntered());
	}

	@Test
	void aDocumentEncryptedForWritingOpensWithItsPasswords() throws Exception {
		byte[] fileId = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
		byte[] secret = "a string to hide".getBytes(StandardCharsets.ISO_8859_1);
		for (int mode = 0; mode <= 1; mode++) {
			StandardSecurityHandler writer = new StandardSecurityHandler("owner", "user", null, fileId, mode);
			byte[] encrypted = writer.getStringCipher().encrypt(12, 0, secret);
			assertNotEquals(new String(secret, StandardCharsets.ISO_8859_1), new String(encrypted, StandardCharsets.ISO_8859_1));

			PdfDictionary encryptDict = writer.getEncryptDictionary();
			StandardSecurityHandler reader = new StandardSecurityHandler(encryptDict, password("user"), fileId);
			assertFalse(reader.isOwnerAuthenticated());
			assertArrayEquals(secret, reader.getStringCipher().decrypt(12, 0, encrypted));
			assertArrayEquals(secret, reader.getStreamCipher().decrypt(12, 0, writer.getStreamCipher().encrypt(12, 0, secret)));

			assertTrue(new StandardSecurityHandler(encryptDict, password("owner"), fileId).isOwnerAuthenticated());
			assertThrows(PDFException.class, () -> new StandardSecurityHandler(encryptDict, password("other"), fileId));
		}
	}

	@Test
	void withoutAnOwnerPasswordTheUserPasswordIsTheOwners() throws Exception {
		byte[] fileId = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
		PdfDictionary encryptDict = new StandardSecurityHandler(null, "user", null, fileId, 1).getEncryptDictionary();

		assertTrue(new StandardSecurityHandler(encryptDict, password("user"), fileId).isOwnerAuthenticated());
		// no password at all opens nothing
		assertThrows(PDFException.class, () -> new StandardSecurityHandler(encryptDict, password(""), fileId));
	}

	@Test
	void aesRefusesDataThatIsNotWholeBlocks() {
		AESCipher cipher = new AESCipher(128, new byte[16]);
		assertThrows(PDFException.class, () -> cipher.decrypt(1, 0, new byte[20]));
		assertThrows(PDFException.class, () -> cipher.decrypt(1, 0, new byte[8]));
	}
}
