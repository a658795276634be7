/*
 * Runs a printer job on a background thread while a progress dialog reports how far it has got,
 * and lets the user cancel by clicking the dialog's progress panel or pressing Escape. A listener
 * added to the document reports each page as it prints. On the event thread, that page is turned
 * into a percentage of the total, which is pages times copies. If printing succeeds, the
 * document's did-print JavaScript actions run. In every case the listener is then removed and the
 * dialog disposed.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintListener;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.dialogs.ImageFlags;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.ProgressDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.javascript.QJavaScriptHandler;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.util.DebugLog;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class PagePrintJob {
	private PDFViewerBean viewer;
	private PrinterJob printerJob;
	private PrintRequestAttributeSet attributes;
	/**
	 * Counts distinct pages seen, starting at 1; lastPage starts at -1 so the first page reported
	 * always counts.
	 */
	private int pageCounter = 1;
	private int lastPage = -1;
	private IPDFDocument document;

	public void print(PDFViewerBean viewer, PrinterJob printerJob, IPDFDocument document) {
		printWithAttributes(viewer, printerJob, document, null);
	}

	public void printWithAttributes(PDFViewerBean viewer, PrinterJob printerJob, IPDFDocument document,
			PrintRequestAttributeSet attributes) {
		this.viewer = viewer;
		this.printerJob = printerJob;
		this.document = document;
		this.attributes = attributes;
		// Created before the thread starts so the cancel handlers below are attached before
		// printing begins.
		final ProgressDialog progressDialog = ProgressDialog.create(SwingUtilities.windowForComponent(viewer),
				Messages.getString("Printing"), true); //$NON-NLS-1$ 
		// Let user cancel by clicking on progress panel

		progressDialog.getProgressPanel().addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// The isCancelled check keeps a press and its release from cancelling the job
				// twice.
				if (!PagePrintJob.this.printerJob.isCancelled())
					PagePrintJob.this.printerJob.cancel();
			}

			public void mousePressed(MouseEvent e) {
				if (!PagePrintJob.this.printerJob.isCancelled())
					PagePrintJob.this.printerJob.cancel();
			}
		});

		progressDialog.setEscapeAction(new AbstractAction(
				"esc") { //$NON-NLS-1$

			public void actionPerformed(ActionEvent e) {
				PagePrintJob.this.printerJob.cancel();
			}
		});

		new Thread(new Runnable() {

			public void run() {
				progressDialog.setVisible(true);
				PrintListener listener = new PrintListener() {
					public void pagePrinting(IPDFDocument doc, final int pageN) {
						// The listener may be called from the printing thread, so dialog updates
						// are posted to the Swing event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								int totpages = totalPageCount();
								int pagecounter = getPageCounter();
								// The percentage is taken before onPagePrinting advances the
								// counter: for 2 pages and 1 copy, page 0 shows 100*1/2 = 50 and
								// page 1 shows 100*2/2 = 100.
								progressDialog
										.setProgress(
												100 * pagecounter / totpages,
												Messages.getString("Page") + " " + (pageN + 1)); //$NON-NLS-1$ //$NON-NLS-2$
								onPagePrinting(pageN);
							}
						});
					}
				};
				try {
					PagePrintJob.this.document.addPrintListener(listener);
					if (PagePrintJob.this.attributes == null) {
						PagePrintJob.this.printerJob.print();
					} else {
						PagePrintJob.this.printerJob.print(PagePrintJob.this.attributes);
					}
					
					// Reached only if print returns without throwing, so a cancelled or failed job
					// skips the did-print actions.
					runDocDidPrintActions();
				} catch (final Throwable t) {
					DebugLog.log(t);
					// Cancelling makes print throw PrinterAbortException, which is logged but not
					// shown as an error.
					if (!(t instanceof PrinterAbortException)) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								MessageDialog
										.showErrorWithException(PagePrintJob.this.viewer, Messages
												.getString("Printing"), t.getMessage(), t); //$NON-NLS-1$
							}
						});
					}
				} finally {
					ImageFlags.setEnabled(false);
					PagePrintJob.this.document.removePrintListener(listener);

					progressDialog.dispose();
				}
			}
		}).start();
	}

	
	/**
	 * Runs each JSAction in the document's did-print list and skips entries of other types. A
	 * PDFException from one action is printed only in debug mode, and the loop goes on to the
	 * rest.
	 */
	private void runDocDidPrintActions() {
		// The document must be a PDFDocumentImpl; any other type throws ClassCastException.
		if (document == null || ((PDFDocumentImpl)document).getJavaScriptHandler() == null
				|| ((PDFDocumentImpl)document).getDocumentActions() == null) {
			return;
		}

		Vector<?> vDidPrintActions = ((PDFDocumentImpl)document).getDocumentActions().getDocDidPrintActions();

		if (vDidPrintActions == null || vDidPrintActions.size() <= 0) {
			return;
		}

		QJavaScriptHandler jsHandler = ((PDFDocumentImpl)document).getJavaScriptHandler();
		int nJSActions = vDidPrintActions.size();
		for (int i = 0; i < nJSActions; i++) {
			if (vDidPrintActions.get(i) instanceof JSAction) {
				try {
					jsHandler.onDidPrint((JSAction) vDidPrintActions.get(i));
				} catch (PDFException e) {
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * With attributes, copies come from the Copies attribute (1 if absent) times this document's
	 * pages. Without them, the job's copy count is multiplied by the viewer's document pages: 3
	 * pages and 2 copies give 6.
	 */
	private int totalPageCount() {
		if (attributes != null) {
			int copies = 1;
			if (attributes.get(Copies.class
			) != null) {
				copies = ((Copies) attributes.get(Copies.class
						)).getValue();
			}
			return document.getPageCount() * copies;
		}

		return printerJob.getCopies() * viewer.getDocument().getPageCount();
	}

	/**
	 * Repeated reports for the same page number advance the counter only once.
	 */
	private void onPagePrinting(int pageNumber) {
		if (lastPage != pageNumber) {
			pageCounter++;
			lastPage = pageNumber;
		}
	}

	private int getPageCounter() {
		return pageCounter;
	}
}
