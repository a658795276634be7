/*
 * Checks the names FileDialogs derives from a document for exported and extracted files. Documents
 * are dynamic proxies that answer only getPDFSource, and the source answers only getName. Any
 * other call made by the code under test fails with an UnsupportedOperationException naming that
 * method.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.source.PDFSource;

class FileDialogsTest {

	/**
	 * A null name gives a document with no source at all, as for a document made in memory.
	 */
	private static IPDFDocument document(String sourceName) {
		PDFSource source = sourceName == null ? null
				: (PDFSource) Proxy.newProxyInstance(FileDialogsTest.class.getClassLoader(), new Class<?>[] { PDFSource.class },
						(proxy, method, args) -> {
							if (method.getName().equals("getName"))
								return sourceName;
							throw new UnsupportedOperationException(method.getName());
						});
		return (IPDFDocument) Proxy.newProxyInstance(FileDialogsTest.class.getClassLoader(), new Class<?>[] { IPDFDocument.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getPDFSource"))
						return source;
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	void namesExportedFilesAfterTheDocument() {
		// Only the last extension is cut, so report.v2.pdf becomes report.v2.
		assertEquals("report.v2", FileDialogs.getDocumentName(document("report.v2.pdf")));
		// A missing source and a missing document both fall back to the localized Document text.
		assertEquals(Messages.getString("Document"), FileDialogs.getDocumentName(document(null)), "a document made in memory");
		assertEquals(Messages.getString("Document"), FileDialogs.getDocumentName(null));
	}

	@Test
	void theBaseOfAnExtractedFileNameHoldsNoFolderOrReservedCharacter() {
		// a URL source may name the document with characters a file name cannot hold
		assertEquals("Q1_ sales _draft_", FileDialogs.getBaseFileName(document("Q1: sales <draft>.pdf")));
		assertEquals("scan", FileDialogs.getBaseFileName(document("C:\\in\\scan.pdf")), "the folder of a path is not part of the name");
	}
}
