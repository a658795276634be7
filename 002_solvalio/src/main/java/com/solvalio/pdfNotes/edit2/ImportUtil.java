package com.solvalio.pdfNotes.edit2;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.ExtensionFileFilter;
import com.solvalio.pdf.dialogs.FileFilters;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdfNotes.DocumentFactory;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.IPassword;

/**
 * Imports files into the editor: PDF files as they are, image files as a document of one page
 * that shows the image.
 */
public class ImportUtil {

	private static final String[] IMPORT_EXTENSIONS = { "pdf", "gif", "png", "tif", "tiff", "jpg", "jpeg", "jpe" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/**
	 * The filters of the import file chooser: all importable files, PDF files, all image files,
	 * then one filter per image type.
	 */
	public static FileFilter[] getFileFilters() {
		FileFilter[] images = FileFilters.getImageFilters(true);
		FileFilter[] filters = new FileFilter[images.length + 2];
		filters[0] = new ExtensionFileFilter(IMPORT_EXTENSIONS, "All Supported Files", false); //$NON-NLS-1$
		filters[1] = FileFilters.getPdfFileFilters()[0];
		System.arraycopy(images, 0, filters, 2, images.length);
		return filters;
	}

	/**
	 * The document of the file: a PDF file is opened (with the password, where it asks for one);
	 * an image file becomes a new document of one page the size of the image (one point a pixel)
	 * showing the image.
	 */
	public static PdfResources createDocument(File file, IPassword password, PDFNotesBean notesBean) throws PDFException, IOException {
		if (PdfUtil.isEqual((Object) FileFilters.getExtension(file), (Object) "pdf")) { //$NON-NLS-1$
			return DocumentFactory.openDocument(notesBean, new FilePDFSource(file), password);
		}
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			throw new PDFException("Not an image file: " + file.getName()); //$NON-NLS-1$

		PdfResources doc = DocumentFactory.newDocument(notesBean);
		doc.appendPage(new PdfPage(doc, image.getWidth(), image.getHeight()) {
		});
		PdfPage page = doc.getPdfPage(doc.getPageCount() - 1);
		Graphics2D g2d = page.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return doc;
	}
}
