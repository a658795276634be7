/*
 * Loads an icon for a button annotation from a file. loadImage picks a path, asking with a file
 * chooser when none is given, then opens PDF files as documents and converts other files through
 * ImportUtil before passing the document to renderIcon. renderIcon chooses a page, asking the user
 * when -1 is passed and the document has more than one page. It paints that page into a form
 * canvas sized to the page's crop box and centres the form on the origin with a form matrix. The
 * form becomes the button's icon, and the annotation is revalidated and reported as updated.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.util.DebugLog;
import com.solvalio.graphics.PdfResources;
import com.solvalio.graphics.dither.PdfFormPage;
import com.solvalio.pdf.annotations.actions.ImageFieldWidget;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.FileFilters;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdfNotes.DocumentFactory;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit2.ImportUtil;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.rendering.RenderUtil;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.text.MessageFormat;

/**
 * Lets a button annotation take its icon from a chosen page of a PDF or from an imported image
 * file.
 */
public class ButtonComponent extends ImageFieldWidget {

	public ButtonComponent(FormWidget annotation, Point2D startPoint,PDFNotesBean actionHandler) {
		super(annotation, startPoint, actionHandler);
	}

	@Override
	public void loadImage(String imageFile, int pageNumber) {
		// An empty path opens a file chooser with the third import filter preselected.
		if (PdfUtil.isEmpty((Object) imageFile)) {
			// The chooser's result replaces the empty path, with this component as the dialog
			// parent.
			imageFile = FileDialogs.chooseFile(this, "", true,
					FileDialogs.OPEN_MODE,
					ImportUtil.getFileFilters(), ImportUtil.getFileFilters()[2], null);
		}
		
		// A cancelled chooser leaves the path empty, so the icon stays unchanged.
		if (!PdfUtil.isEmpty((Object) imageFile)) {
			File file = new File(imageFile);
			if (file != null) {
				try {
					PdfResources doc = null;
					// Files ending in "pdf" open with the viewer's password handler; other files
					// are converted to a document by ImportUtil.
					if (PdfUtil.isEqual((Object) FileFilters.getExtension(file), (Object) "pdf")) {
						doc = DocumentFactory.openDocument((PDFNotesBean) getViewerBean(), new FilePDFSource(file), getViewerBean().getPasswordHandler());
					} else {
						doc = ImportUtil.createDocument(file, null, (PDFNotesBean) actionHandler);
					}
					
					// The document is prepared before any page is read from it in renderIcon.
					RenderUtil.prepareDocument(doc, DebugLog.DEFAULT_CONTEXT);
					// pageNumber passes through unchanged, so -1 leads to the page prompt in
					// renderIcon.
					renderIcon(doc, pageNumber);
				} catch (Exception e1) {
					// Any failure while opening, converting or rendering is printed and swallowed,
					// so the icon changes only if renderIcon reaches setIcon.
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Renders the selected page of the imported PDF as the icon of the annotation.
	 * 
	 * @param doc - PDF to laod image from
	 * @param pageNumber - page number of the PDF to use for the icon or -1 to prompt.
	 * @throws Exception
	 */
	protected void renderIcon(PdfResources doc, int pageNumber) throws Exception {
		// -1 means ask the user, but a single-page document uses page 0 without asking.
		if (pageNumber == -1) {
			if (doc.getPageCount() > 1) {
				// The prompt names the page count and proposes page 1 as the default answer.
				String res = MessageDialog.promptInput(this, 
						MessageFormat.format(Resources.Messages.getString("SelectPageForIcon"), new Integer(doc.getPageCount())) + ":", "1");
				// Cancelling the prompt leaves the icon unchanged.
				if (res == null) {
					return;
				}
				// The input is 1-based and clamped to the page range. With 5 pages, "7" gives
				// index 4, "0" gives 0, and unparsable text falls back to 1, which gives 0.
				pageNumber = Math.min(Math.max(PdfUtil.parseInt(res, 1) - 1, 0), doc.getPageCount() - 1);
			} else {
				pageNumber = 0;
			}
		}
		
		// The matrix below and the canvas both use the crop box of the chosen page, so the
		// centring matches what is painted.
		PdfArray pageRect = RectUtil.toPdfArray(doc.getPdfPage(pageNumber).getCropBox()); //Crop first
		PdfFormPage canvas = new PdfFormPage(doc, null, doc.getPdfPage(pageNumber).getCropBox());
		Graphics2D g2d = canvas.createGraphics();

		// Draws the chosen page into the canvas through its graphics, which fills the form
		// content.
		doc.getPdfPage(pageNumber).paintPage(g2d, true);

		// Form matrix [1 0 0 1 tx ty] moves the crop box centre to the origin. A crop box of [0 0
		// 612 792] gives tx = -306 and ty = -396.
		PdfArray boundsRect = new PdfArray();
		boundsRect.add(new PdfNumber(1.0));
		boundsRect.add(new PdfNumber(0.0));
		boundsRect.add(new PdfNumber(0.0));
		boundsRect.add(new PdfNumber(1.0));
		boundsRect.add(new PdfNumber(-(PdfUtil.toDouble(pageRect.get(0)) + PdfUtil.toDouble(pageRect.get(2))) / 2.0));
		boundsRect.add(new PdfNumber(-(PdfUtil.toDouble(pageRect.get(1)) + PdfUtil.toDouble(pageRect.get(3))) / 2.0));
		canvas.getPageDictionary().put("Matrix", boundsRect);
		
		// The form is bound to the viewer document's resource manager, not to the imported
		// document's.
		AppearanceForm form = new AppearanceForm((PDFStream)canvas.getPageDictionary(), null, ((PdfResources)getViewerBean().getDocument()).getResourceManager());
		((ButtonAnnotation) getAnnotation()).setIcon(form);
		
		// Revalidation comes before annotUpdated, so the update is reported only after the
		// annotation has taken the new icon.
		getAnnotation().revalidate();
		annotUpdated();
	}
}
