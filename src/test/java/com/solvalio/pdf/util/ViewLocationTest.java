/*
 * Tests two checks the viewer makes on a document. The first finds a stored view location among a
 * panel's client properties. The second refuses printing when the print permission is missing.
 * Documents and pages are dynamic proxies that answer only the calls these checks are expected to
 * make. Any other call throws, so the test would also catch the code reaching for anything more.
 * The location lookup walks a list of property keys in order and keeps the first value that is a
 * ViewLocation whose page exists in the document.
 */
package com.solvalio.pdf.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;

/**
 * What the viewer checks of a document as it opens and prints it: a stored location for the
 * document, and its print permission.
 */
class ViewLocationTest {

	/** A document of the given pages and permissions (null: not encrypted). */
	private static IPDFDocument document(int pageCount, PDFPermissions permissions) {
		// Only getPageCount and getPermissions are answered. Any other method throws
		// UnsupportedOperationException with that method's name, so an unexpected call fails the
		// test.
		return (IPDFDocument) Proxy.newProxyInstance(IPDFDocument.class.getClassLoader(), new Class<?>[] { IPDFDocument.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getPageCount":
							return pageCount;
						case "getPermissions":
							return permissions;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static IPDFPage page(int index) {
		// The page proxy answers only getPageIndex, which is all a GotoPageAction is expected to
		// read here.
		return (IPDFPage) Proxy.newProxyInstance(IPDFPage.class.getClassLoader(), new Class<?>[] { IPDFPage.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getPageIndex")) {
						return index;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	void storedLocationIsFoundUnderTheFirstAlternateThatFits() {
		JPanel viewer = new JPanel();
		// Index 7 is the eighth page, so this location fits only documents of at least 8 pages.
		ViewLocation tooFar = new ViewLocation("SinglePage", "UseNone", 90, new GotoPageAction(page(7)));
		ViewLocation fits = new ViewLocation("OneColumn", "UseThumbs", 0, new GotoPageAction(page(2)));
		viewer.putClientProperty("older", tooFar);
		viewer.putClientProperty("newer", fits);
		// A value of the wrong type under a key must be skipped, not cast.
		viewer.putClientProperty("other", "not a location");

		// Key order matters. "missing" has no value, "other" is a plain string, then "older" is
		// index 7, then "newer" is index 2.
		String[] alternates = { "missing", "other", "older", "newer" };
		// the location on page 8 does not fit a document of 5 pages
		assertSame(fits, ViewLocation.find(viewer, document(5, null), alternates));
		// With 8 pages, index 7 fits, so "older" wins because it comes before "newer".
		assertSame(tooFar, ViewLocation.find(viewer, document(8, null), alternates));
		// With 2 pages, neither index 7 nor index 2 fits, so nothing is found.
		assertNull(ViewLocation.find(viewer, document(2, null), alternates));
		// A null document or a null list of keys yields null rather than an exception.
		assertNull(ViewLocation.find(viewer, null, alternates));
		assertNull(ViewLocation.find(viewer, document(5, null), null));
	}

	@Test
	void printingNeedsThePrintPermission() {
		// Null permissions stand for an unencrypted document, and printing it is always allowed.
		assertDoesNotThrow(() -> PermissionUtil.checkPrintAllowed(document(1, null)));
		assertDoesNotThrow(() -> PermissionUtil.checkPrintAllowed(document(1, new PDFPermissions(PDFPermissions.PRINT, false))));
		// Permissions that grant only text and graphics extraction lack PRINT, so a
		// PDFPermissionException is thrown.
		assertThrows(PDFPermissionException.class,
				() -> PermissionUtil.checkPrintAllowed(document(1, new PDFPermissions(PDFPermissions.EXTRACT_TEXT_GRAPHICS, false))));
	}
}
