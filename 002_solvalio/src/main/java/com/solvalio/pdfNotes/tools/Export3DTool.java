/*
 * Displays a 3D annotation on a page, lets it be resized by dragging, and offers a right-click
 * menu that exports the embedded 3D data to a file. Export reads the "3DD" entry of the annotation
 * dictionary. When that entry is a stream with subtype U3D or PRC, the user picks a save file
 * named after the source document, and the raw stream bytes are written there. During a drag,
 * handleDrag resizes the bounds and keeps `pressed` set so paint draws the selection. When the
 * drag ends, Annotation3DDialog is shown; cancelling it removes the annotation, and the hand tool
 * is selected in either case.
 */
package com.solvalio.pdfNotes.tools;

import com.solvalio.document.AnnotatedPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.impl.Annotation3DImpl;
import com.solvalio.pdf.annotations.ui.AnnotationComponent;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.gui.PageView;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.StreamUtil;
import com.solvalio.util.DebugLog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class Export3DTool extends AnnotationComponent implements AnnotationTool {
	private JPopupMenu popupMenu;
	/**
	 * The viewer is cast in the constructor, so this tool can only be built with a PDFNotesBean
	 * viewer.
	 */
	private PDFNotesBean notesBean;
	/**
	 * Set from drag start (type 0) to drag end (type 3), so the selection is painted even while
	 * the component is not selected.
	 */
	private boolean pressed = false;

	public Export3DTool(Annotation3DImpl annot, Point2D pos, PDFViewerBean viewBean) {
		super(annot, pos, viewBean);
		notesBean = (PDFNotesBean) viewBean;
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			buildPopupMenu().show(this, e.getX(), e.getY());
		}
	}
	
	private JPopupMenu buildPopupMenu() {
		// Built on first use and then reused for every popup.
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			JMenuItem mi = new JMenuItem("Export");
			// Export failures are only logged; the user sees no message.
			mi.addActionListener(e -> {
				try {
					export3DStream();
				} catch (PDFException e1) {
					DebugLog.log(e1);
				} catch (IOException e1) {
					DebugLog.log(e1);
				}
			});
			popupMenu.add(mi);
		}
		
		return popupMenu;
	}

	private void export3DStream() throws PDFException, IOException {
		// Nothing happens when the entry is absent, is not a stream, or has another subtype.
		PdfObject stream3D = annotation.getDictionary().get("3DD");
		if (stream3D instanceof PDFStream) {
			PDFStream stream = (PDFStream) stream3D;
			PdfName subType = (PdfName) stream.get("Subtype");
			if ("U3D".equalsIgnoreCase(subType.getName()) || "PRC".equalsIgnoreCase(subType.getName())) {
				// The extension is the lowercased subtype, so "U3D" gives "u3d", and the suggested
				// name is the source's base name plus that extension.
				String ext = subType.getName().toLowerCase();
				String baseName = PdfUtil.getBaseName(notesBean.getDocument().getPDFSource().getName());
				String filename = baseName + "." + ext;
				File saveFile = FileDialogs.chooseSaveFile(notesBean, filename, true, FileDialogs.SAVE_MODE, new String[] { ext }, ext);
				// A null result from the chooser ends the export without writing anything.
				if (saveFile != null) {
					byte[] strData = stream.getData();
					// Both streams are closed even if the copy fails, and the IOException still
					// propagates to the menu handler.
					try (InputStream is = new ByteArrayInputStream(strData); OutputStream fos = new BufferedOutputStream(new FileOutputStream(saveFile))) {
						StreamUtil.copy(is, fos);
					}
				}
			}
		}
	}

	private void resetToHandTool() throws PDFException {
		// A CANCEL result removes the annotation from its page; the hand tool button is selected
		// afterwards in either case.
		if (Annotation3DDialog.showDialog(SwingUtilities.windowForComponent(notesBean), (Annotation3DImpl) annotation) == BaseDialog.CANCEL) {
			((AnnotatedPage) annotation.getPage()).removeAnnotation(annotation);
		}
		notesBean.getSelectToolbar().getjbHand().setSelected(true);
	}
	
	@Override
	public int showPropertiesDialog(Window dialogOwner, boolean forPrinting) {
		return 0;
	}

	@Override
	public int getShowOption() {
		return 0;
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		// Resizing is held to at least 50 by 50.
		return new Dimension(50, 50);
	}
	
	@Override
	public void setNewSize(int width, int height) {
		resizeAnnotation(width, height);
	}
	
	// type 0 starts the drag, 1 continues it and 3 ends it
	@Override
	public boolean handleDrag(int type, Point2D nw, Point2D cntr, Point2D se) {
		if (type == 0)
			pressed = true;
		
		if (type == 0 ||
				type == 1) {
			// The corners are normalised so dragging in any direction gives a positive size. For
			// example, nw (100,80) and se (40,20) yield x 40, y 20, width 60, height 60. The scale
			// is passed as a fraction, so a Scale2D of 150 becomes 1.5.
			setAnnotationBounds((int) Math.min(nw.getX(), se.getX()),
					(int) Math.min(nw.getY(), se.getY()),
					(int) Math.abs(se.getX() - nw.getX()),
					(int) Math.abs(se.getY() - nw.getY()),
					notesBean.getScale2D() / 100.0);
		}
		
		if (type == 3) {
			// pressed is cleared before the modal dialog opens, so the selection is no longer
			// painted from the drag.
			pressed = false;
			try {
				resetToHandTool();
			} catch (PDFException e) {
				DebugLog.log(e);
			}
		}
		
		// true is returned for every drag type.
		return true;
	}

	@Override
	public AnnotationTool createCopy(PDFNotesBean pdfNotesBean, PageView page) {
		return null;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		if (isSelected() || pressed)
			paintSelection((Graphics2D) g);
	}

}
