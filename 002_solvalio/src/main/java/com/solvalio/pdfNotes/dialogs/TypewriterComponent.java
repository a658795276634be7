/*
 * Shows a typewriter-style free-text annotation and swaps itself for an inline TypewriterEditor
 * when text editing starts. getTextEditor creates the editor lazily and registers this component
 * as its mouse and key listener, so events from the editor come back through the handlers here.
 * showTextEditor adds the editor to the same parent, loads the annotation's rich contents, gives
 * the editor focus and hides this component on a later event-queue pass. Popup triggers from the
 * editor go to a separate AnnotationHandles. Escape hands control back, then selects or deselects
 * the component depending on whether the contents are empty.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.print.OverlayPanel;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.editors.TypewriterEditor;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class TypewriterComponent extends FreeTextComponent implements AnnotationView, KeyListener, MarkupComponent {

	/**
	 * Stays null until the first getTextEditor call, and setZoom relies on that.
	 */
	private TypewriterEditor textEditor;
	private AnnotationHandles popupHandler;

	public TypewriterComponent(FreeTextAnnotation freeTextAnnot, Point2D start, PDFViewerBean viewer) {
		super(freeTextAnnot, start, viewer);

		// The component itself never takes keyboard focus; typing goes to the editor.
		setFocusable(false);
		// Only forwards popup triggers from the editor; FreeTextComponent's handles already listen
		// to this component.
		popupHandler = new AnnotationHandles(this, viewer);
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);

		// When the component loses selection while the editor is showing, the editor is told
		// through onSelectionChanged.
		if (b == false && getTextEditor().isVisible()) {
			getTextEditor().onSelectionChanged();
		}
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		if (evt.getSource() == getTextEditor() && evt.isPopupTrigger()) {
			// Some platforms have popup triggers ignored here, and then the event is dropped
			// entirely.
			if (JavaVersion.ignorePopupTrigger(getTextEditor())) {
				return;
			}

			getTextEditor().onSelectionChanged();
			popupHandler.mousePressed(evt);
		} else if (getTextEditor().isDirty()) {
			evt.consume();
		} else {
			super.mousePressed(evt);
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent evt) {
		// Popup triggers may come on press or on release depending on the platform, so both
		// handlers route them the same way.
		if (evt.getSource() == getTextEditor() && evt.isPopupTrigger()) {
			if(JavaVersion.ignorePopupTrigger(getTextEditor())) {
				return;
			}
			
			getTextEditor().onSelectionChanged();
			popupHandler.mouseReleased(evt);
		} else {
			super.mouseReleased(evt);
		}		
	}

	@Override
	public void mouseClicked(MouseEvent evt) {
		// Needs a left-button double-click on this component itself, not on the editor, and an
		// annotation that permissions allow editing and that is not locked.
		if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1 && evt.getSource() != getTextEditor() && PermissionChecks.isAnnotationEditable(annotation, viewerBean.getDocument()) && !annotation.isLocked()) {
			// Enter the text editing mode
			showTextEditor();
						
			// Set the caret position to match the location that was double clicked
			Point pt = SwingUtilities.convertPoint(this, evt.getPoint(), getTextEditor());
			int caretPosition = getTextEditor().viewToModel(pt);
			// viewToModel gives -1 when the point maps to no text position, so the caret goes to
			// the start.
			if (caretPosition == -1) {
				caretPosition = 0;
			}
			getTextEditor().setCaretPosition(caretPosition);
		}
	}

	@Override
	public int showProperties(Window owner, boolean makeChanges) {
		// Pending edits are passed on through onSelectionChanged before the dialog reads the
		// annotation.
		if (getTextEditor().isDirty()) {
			getTextEditor().onSelectionChanged();
		}
		TypewriterDialog dlg = new TypewriterDialog();
		PdfPage pdfPage = (PdfPage) getPage();
		int pageIndex = 0;
		if (pdfPage != null) {
			pageIndex = pdfPage.getPageIndex();
		}
		return dlg.editAnnotation(owner, viewerBean, pageIndex, makeChanges, (FreeTextAnnotation) annotation, getTextEditor(), Messages.LocalizedStrings.getString("Typewriter") + " - " + com.solvalio.pdfNotes.resources.Resources.Messages.getString("AnnotationProperties"));
	}

	@Override
	public boolean isShowPropDialog() {
		// Always false, whatever any tool setting says.
		return false;
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		return new Dimension(50, 50);
	}

	@Override
	public boolean handleDrag(int newOperation, Point2D fixedPoint, Point2D originalPoint, Point2D currentPoint) {
		// Operation 0 moves the component and keeps its current size. Operation 3 opens the
		// editor. Any other operation does nothing but still returns true.
		if (newOperation == 0) {
			setBoundsScaled((int) currentPoint.getX(), (int) currentPoint.getY(), getWidth(), getHeight(), viewerBean.getScale2D() / 100.0);
		} else if (newOperation == 3) {
			// The mini-toolbar is switched off while the editor opens, then restored to its
			// earlier value.
			boolean miniToolbar = com.solvalio.pdfNotes.settings.AnnotationTools.isMiniToolbarEnabled();
			com.solvalio.pdfNotes.settings.AnnotationTools.setMiniToolbarEnabled(false);

			viewerBean.getAnnotationManager().selectAnnotationComponent(this);
			showTextEditor();
			
			com.solvalio.pdfNotes.settings.AnnotationTools.setMiniToolbarEnabled(miniToolbar);
			
			getTextEditor().refreshLayout();
		}

		return true;
	}

	@Override
	public AnnotationView createFor(PDFNotesBean source, PageView pageView) {
		BaseAnnotation annot = getAnnotation().getSource();

		if (annot != null) {
			TypewriterComponent ft = new TypewriterComponent((FreeTextAnnotation) annot, new Point2D.Double(0, 0), source);
			ft.setZoom(source.getScale2D() / 100.0);
			return ft;
		}

		return null;
	}

	@Override
	public TypewriterEditor getTextEditor() {
		if (textEditor == null) {
			textEditor = new TypewriterEditor(this);

			textEditor.addMouseListener(this);
			textEditor.addKeyListener(this);

			// The editor is installed before it is configured through JavaVersion.
			installEditor(textEditor);
			JavaVersion.configureEditor(textEditor, true, false, true);
		}

		return textEditor;
	}

	@Override
	public void setZoom(double dZoom) {
		super.setZoom(dZoom);
		// setZoom also runs from the superclass constructor, before any editor exists.
		if (textEditor == null) {
			return;
		}

		getTextEditor().updateBounds();

		// Only a focused editor is moved to this component's location and laid out again.
		if (getTextEditor().hasFocus()) {
			// The editor is a sibling of this component, so it takes this component's location.
			textEditor.setLocation(getLocation());
			textEditor.refreshLayout();
		}
	}

	private void showTextEditor() {
		// The editor is added only once, right after this component in the parent's child list, or
		// at the end when this component is not found there.
		if (getTextEditor().getParent() == null) {
			int idx = indexInParent();
			if (idx == -1) {
				getParent().add(getTextEditor());
			} else {
				getParent().add(getTextEditor(), idx + 1);
			}
		}

		loadEditorText();
		getTextEditor().setVisibleDirect(true);
		getTextEditor().grabFocus();
		// Hiding is deferred, so the event being handled finishes while this component is still
		// shown.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				setVisible(false);
			}
		});

		getTextEditor().refreshLayout();
		getTextEditor().beginEditing();
	}

	@Override
	public void loadEditorText() {
		FreeTextAnnotation freeTextAnnot = (FreeTextAnnotation) getAnnotation();

		// CRLF becomes LF, and null or empty contents give the editor null text.
		String s = PdfUtil.asString((Object) freeTextAnnot.getRichContents());
		String text = null;
		if (s != null && s.length() > 0) {
			text = s.replaceAll("\r\n", "\n");
		}

		// The editor reads the annotation through this component, so only the text is set.
		getTextEditor().setText(text);	
	}

	private int indexInParent() {
		for (int i = 0; i < getParent().getComponentCount(); i++) {
			if (getParent().getComponent(i) == this)
				return i;
		}
		// -1 means this component is not among its parent's children.
		return -1;
	}

	@Override
	public void refreshView() {
		// The editor text is reloaded and laid out before the superclass refresh runs.
		loadEditorText();
		getTextEditor().refreshLayout();
		super.refreshView();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Escape calls onSelectionChanged on the editor, then moves focus to the viewer's
			// overlay content pane.
			getTextEditor().onSelectionChanged();
			((OverlayPanel) ((PDFNotesBean) viewerBean).getRootPane().getContentPane()).grabFocus();
			FreeTextAnnotation fta = getTextEditor().getTextAnnotation();
			// Empty contents leave the annotation deselected; any text keeps it selected.
			if (PdfUtil.isEmpty((Object) fta.getContents())) {
				((PDFNotesBean) viewerBean).getAnnotationManager().deselectAnnotationComponent(this);
			} else {
				((PDFNotesBean) viewerBean).getAnnotationManager().selectAnnotationComponent(this);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Do nothing

	}

	@Override
	public void keyTyped(KeyEvent e) {
		// Do nothing

	}
}
