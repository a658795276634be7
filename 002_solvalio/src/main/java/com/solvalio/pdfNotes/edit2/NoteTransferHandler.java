/*
 * Provides drag-and-drop for the notes bean's Swing components by building a Transferable from the
 * selection of a ReorderTree, a JList or a JTable, and always offers a move. A list whose first
 * item is a ThumbnailItem counts as a page thumbnail list. Its transferable carries all of the
 * list's pages, the selected pages, an action code and a temporary PDF file of the selected pages.
 * That file is named at once and filled by a background thread through pageWriter, which
 * setPageWriter can replace. Other components yield simple transferables holding tree paths, list
 * indices or table rows.
 */
package com.solvalio.pdfNotes.edit2;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.IJavaScriptEnabler;
import com.solvalio.pdf.JavaScriptEnabler;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.DocumentFactory;
import com.solvalio.pdfNotes.editors.ReorderTree;
import com.solvalio.pdfViewer.panels.comments.ThumbnailItem;
import com.solvalio.util.DebugLog;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class NoteTransferHandler extends TransferHandler {
	/**
	 * The three local-object flavors share one MIME type, and the tree, list and table
	 * transferables match requests by MIME type alone, so each answers any of them with its own
	 * data.
	 */
	public static final DataFlavor TREE_PATH_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "TreePath"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DataFlavor INT_ARRAY_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "int[]"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DataFlavor ROW_ARRAY_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "int[]"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Both page flavors use PdfPage as their representation class and differ only in presentable
	 * name, which DataFlavor.equals does not compare; getTransferData therefore also checks the
	 * name.
	 */
	public static final DataFlavor PDF_PAGE_FLAVOR = new DataFlavor(PdfPage.class, "PdfPage"); //$NON-NLS-1$ 
	public static final DataFlavor SELECTED_PAGES_FLAVOR = new DataFlavor(PdfPage.class, "SelectedPdfPages"); //$NON-NLS-1$
	public static final DataFlavor ACTION_FLAVOR = new DataFlavor(int.class, "action int"); //$NON-NLS-1$
	private PDFNotesBean notesBean;
	/**
	 * The default writer saves the assembled page document with saveToStream; the background
	 * export thread reads this field when it writes, not when the drag starts.
	 */
	private DocumentWriter pageWriter = new DocumentWriter() {
		public void write(PdfResources doc, FileOutputStream fos) throws IOException, PDFException {
			doc.saveToStream(fos);
		}
	};

	public NoteTransferHandler(PDFNotesBean notesBean) {
		this.notesBean = notesBean;
	}

	/**
	 * ReorderTree is tested first, then JList, then JTable; any other component gets null, so
	 * nothing is exported.
	 */
	protected Transferable createTransferable(JComponent c) {
		if (c instanceof ReorderTree) {
			return new TreePathTransferable(((ReorderTree) c).getSelectionPaths());
		} else if (c instanceof JList) {
			JList list = (JList) c;
			// An empty list, or one whose first element is not a ThumbnailItem, falls through to
			// plain selected indices; only the first element is inspected.
			if (list.getModel() != null && list.getModel().getSize() > 0 && list.getModel().getElementAt(0) instanceof ThumbnailItem)
				return new PdfPageTransferable(list);
			return new ListSelectionTransferable(list.getSelectedIndices());
		} else if (c instanceof JTable) {
			return new TableRowTransferable(((JTable) c).getSelectedRows());
		}
		return null;

	}

	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	/**
	 * Holds the tree's selection paths as they were when the drag began; an empty selection is
	 * kept as null.
	 */
	class TreePathTransferable implements Transferable {
		private TreePath[] paths;
		private DataFlavor[] flavors = { TREE_PATH_FLAVOR };

		public TreePathTransferable(TreePath[] aPaths) {
			paths = aPaths;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(flavors).contains(flavor);
		}

		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (flavor.isMimeTypeEqual(TREE_PATH_FLAVOR.getMimeType()))
				return paths;
			else
				throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Holds a snapshot of the list's selected indices, taken when the drag starts.
	 */
	class ListSelectionTransferable implements Transferable {
		private int[] indices;
		private DataFlavor[] flavors = { INT_ARRAY_FLAVOR };

		public ListSelectionTransferable(int[] indices) {
			this.indices = indices;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(flavors).contains(flavor);
		}

		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (flavor.isMimeTypeEqual(INT_ARRAY_FLAVOR.getMimeType()))
				return indices;
			else
				throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Holds the table's selected view row indices, taken when the drag starts.
	 */
	class TableRowTransferable implements Transferable {
		private int[] rows;
		private DataFlavor[] flavors = { ROW_ARRAY_FLAVOR };

		public TableRowTransferable(int[] rows) {
			this.rows = rows;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(flavors).contains(flavor);
		}

		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (flavor.isMimeTypeEqual(ROW_ARRAY_FLAVOR.getMimeType()))
				return rows;
			else
				throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Snapshot of a thumbnail list taken when the drag starts: pages, selectedPages and files are
	 * filled in the constructor, while action stays 0 until setAction is called.
	 */
	class PdfPageTransferable implements Transferable {
		private int[] selectedIndices;
		private IPDFPage[] pages;
		private IPDFPage[] selectedPages;
		private int action;
		private List files = new Vector();
		private DataFlavor[] flavors;

		/**
		 * Every model element must be a ThumbnailItem because each one is cast, even though
		 * createTransferable only checked the first.
		 */
		public PdfPageTransferable(JList list) {
			this.selectedIndices = list.getSelectedIndices();
			this.pages = new PdfPage[list.getModel().getSize()];
			this.selectedPages = new PdfPage[selectedIndices.length];
			for (int i = 0; i < list.getModel().getSize(); i++) {
				ThumbnailItem item = (ThumbnailItem) list.getModel().getElementAt(i);
				pages[i] = item.getPage();
			}

			for (int i = 0; i < selectedIndices.length; i++) {
				ThumbnailItem item = (ThumbnailItem) list.getModel().getElementAt(selectedIndices[i]);
				selectedPages[i] = item.getPage();
			}

			// The temporary file joins the file list as soon as it is named, before the background
			// thread has written its contents.
			File file = createPageFile(selectedPages);
			if (file != null)
				files.add(file);

			// Listing javaFileListFlavor lets the drag be read as a file list by targets that
			// accept files.
			flavors = new DataFlavor[] { PDF_PAGE_FLAVOR, SELECTED_PAGES_FLAVOR, ACTION_FLAVOR, DataFlavor.javaFileListFlavor };
		}

		/**
		 * Names the file after the base name of the first page's document, using one-based page
		 * numbers: one page gives name_pageN.pdf, consecutive ascending pages give
		 * name_pagesA-B.pdf, and anything else gives name_extracted_pages.pdf.
		 */
		private File createPageFile(final IPDFPage[] pages) {

			if (pages == null || pages.length < 1)
				return null;

			boolean isSequential = true;

			if (pages.length > 1) {
				// Pages count as sequential only if each index is exactly one more than the one
				// before; indices 2,3,4 give _pages3-5.pdf, while 2,4 or 4,3 give
				// _extracted_pages.pdf.
				for (int i = 0; i < pages.length - 1; i++) {
					if (pages[i].getPageIndex() + 1 != pages[i + 1].getPageIndex()) {
						isSequential = false;
						break;
					}
				}
			}
			String baseFile = FileDialogs.getBaseFileName(((PdfPage) pages[0]).getDocument());
			String fileName;
			if (pages.length == 1) {
				fileName = baseFile + "_page" + (pages[0].getPageIndex() + 1) + ".pdf";
			} else if (isSequential) {
				fileName = baseFile + "_pages" + (pages[0].getPageIndex() + 1) + "-" + (pages[pages.length - 1].getPageIndex() + 1) + ".pdf";
			} else {
				fileName = baseFile + "_extracted_pages.pdf";
			}

			// The file sits in the JVM temporary directory and is deleted when the JVM exits;
			// dragging the same pages of the same document again reuses the name and overwrites
			// the file.
			File extractDir = new File(System.getProperty("java.io.tmpdir"));
			final File outFile = new File(extractDir, fileName);
			outFile.deleteOnExit();

			// the pages are written to the temporary file in the background
			new Thread() {
				public void run() {
					FileOutputStream fos = null;
					try {
						PdfResources docToExtract = DocumentFactory.newDocument(notesBean);
						IJavaScriptEnabler jse = JavaScriptSettings.getJSEnabler();
						// JavaScriptSettings holds a single shared enabler; it is swapped for a
						// disabled one while pages are appended to the new document, and the saved
						// one is put back before writing.
						JavaScriptSettings.setJSEnabler(new JavaScriptEnabler(false));
						for (int i = 0; i < pages.length; i++)
							docToExtract.appendPage((PdfPage) pages[i]);
						JavaScriptSettings.setJSEnabler(jse);
						fos = new FileOutputStream(outFile);
						pageWriter.write(docToExtract, fos);
					} catch (Exception ex) {
						// Failures while building or writing are only logged and never reach the
						// drag; the stream is closed in finally, and errors from close are
						// ignored.
						DebugLog.log(ex);
					} finally {
						if (fos != null)
							try {
								fos.close();
							} catch (IOException ioe) {
							}
					}
				}
			}.start();
			// Returns without waiting for the background thread.
			return outFile;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		/**
		 * Only the SELECTED_PAGES_FLAVOR and ACTION_FLAVOR instances, compared by identity, are
		 * reported as supported; an equal but distinct DataFlavor object gets false.
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if (flavor == SELECTED_PAGES_FLAVOR) {
				return true;
			} else if (flavor == ACTION_FLAVOR) {
				return true;
			}
			return false;
		}

		/**
		 * Stores the code returned as an Integer under ACTION_FLAVOR.
		 */
		public void setAction(int anAction) {
			this.action = anAction;
		}

		/**
		 * Checks run in this order: all pages, selected pages, action, then the file list; the
		 * all-pages array is returned only when the requested flavor's presentable name is exactly
		 * PdfPage.
		 */
		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (flavor.equals(PDF_PAGE_FLAVOR) && flavor.getHumanPresentableName().equals("PdfPage"))
				return pages;
			else if (flavor.equals(SELECTED_PAGES_FLAVOR) && flavor.getHumanPresentableName().equals("SelectedPdfPages")) {
				return selectedPages;
			} else if (flavor.equals(ACTION_FLAVOR))
				return new Integer(action);
			else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
				return this.files;
			} else
				throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Replaces how extracted pages are saved, for every thread that reaches its write call after
	 * this point.
	 */
	public void setPageWriter(DocumentWriter pw) {
		this.pageWriter = pw;
	}

}
