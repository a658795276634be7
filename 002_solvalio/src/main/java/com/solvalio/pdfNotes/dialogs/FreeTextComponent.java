/*
 * Shows a free-text annotation on a page view and lets the user size it by dragging, edit its text
 * in a child editor, and open a properties dialog. The editor is created lazily by getTextEditor
 * and is shared by showEditor, loadEditorText, painting and mouse handling. While that editor is
 * dirty, paint draws through paintAppearance instead of annotation.paint, and presses outside it
 * are consumed. Resize handles are built once in the constructor and are shown only while the
 * component is selected.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.AbstractAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.editors.FreeTextEditor;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.FreeTextTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class FreeTextComponent extends AbstractAnnotationComponent implements AnnotationView, MarkupComponent {

	/**
	 * Null until the first getTextEditor call, which is why setZoom and recomputeOffsets check it
	 * before use.
	 */
	private FreeTextEditor textEditor;
	private AnnotationHandles handles;

	public FreeTextComponent(FreeTextAnnotation fta, Point2D origin, PDFViewerBean bean) {
		super(fta, origin, bean);

		handles = new AnnotationHandles(this, bean);
		handles.attachListeners();
		// Corner and edge handles are added once here, but setSelected controls whether they are
		// visible.
		handles.addCornerHandles();
		handles.addEdgeHandles();
	}

	/**
	 * Pass-thru selected, we want to setup and lay out our handles when the user
	 * selects it.
	 */
	@Override
	public void setSelected(boolean selected) {
		handles.setHandlesShown(selected);
		super.setSelected(selected);
	}

	@Override
	public AnnotationView createFor(PDFNotesBean ned, PageView pw) {
		BaseAnnotation source = getAnnotation().getSource();
		if (source != null) {
			FreeTextComponent annotComp = new FreeTextComponent((FreeTextAnnotation) source, new Point2D.Double(0, 0), viewerBean);
			annotComp.setZoom(ned.getScale2D() / 100.0);
			return annotComp;
		}

		return null;
	}

	/**
	 * Text put on a page turned on screen (its /Rotate, the viewer's Rotate buttons) reads upright
	 * there, as a stamp does: the turn of the page view is added to the annotation's rotation.
	 */
	@Override
	public void adjustToParent(PdfConstants pageView) {
		((FreeTextAnnotation) annotation).setRotation(PdfUtil.normalizeRotation(((FreeTextAnnotation) annotation).getRotation() + Math.toDegrees(pageView.getRotation())));
		super.adjustToParent(pageView);
	}

	@Override
	public void adjustToPage(int pageHeight, int viewportWidth) {
		// Only keeps the component within the page; the annotation itself is not changed here.
		constrainToPage(pageHeight, viewportWidth);
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		return FreeTextTool.getMinimumAnnotSize();
	}

	@Override
	public boolean isShowPropDialog() {
		return FreeTextTool.isShowPropDialog();
	}

	@Override
	public int showProperties(Window parent, boolean supportUndo) {
		// A dirty editor is stopped first, so the dialog is not opened while text editing is still
		// in progress.
		if (getTextEditor().isDirty()) {
			getTextEditor().stopEditing();
		}

		FreeTextPropertiesEditor pte = new FreeTextPropertiesEditor();
		PdfPage aw = (PdfPage) getPage();
		// Falls back to page index 0 when getPage gives null.
		int pnum = 0;
		if (aw != null) {
			pnum = aw.getPageIndex();
		}
		return pte.showEditDialog(parent, viewerBean, pnum, supportUndo, (FreeTextAnnotation) annotation, getTextEditor(), Messages.LocalizedStrings.getString("TextBox") + " - " + Resources.Messages.getString("AnnotationProperties")); //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public boolean handleDrag(int segment, Point2D pnt1, Point2D pnt2, Point2D pnt3) {
		// A box with zero border width gets a dashed selection-coloured border at segment 0, so
		// the box being drawn still shows an outline.
		if (segment == 0 && getAnnotation().getBorderWidth() == 0) {
			setBorder(new com.solvalio.pdf.annotations.actions.DashedBorder(FormFieldEditor.selectionBlue));
		}

		// Segments 0 and 1 size the box, segment 3 opens the editor
		if (segment == 0 || segment == 1) {
			// Min and abs make a drag in any direction give a non-negative box: pnt1 (50,80) and
			// pnt3 (20,30) give x=20, y=30, w=30, h=50. Values are truncated to int, pnt2 is not
			// used, and the box is scaled by the viewer scale over 100, so 200 gives 2.0.
			int x = (int) Math.min(pnt1.getX(), pnt3.getX());
			int y = (int) Math.min(pnt1.getY(), pnt3.getY());
			int w = (int) Math.abs(pnt3.getX() - pnt1.getX());
			int h = (int) Math.abs(pnt3.getY() - pnt1.getY());
			setBoundsScaled(x, y, w, h, viewerBean.getScale2D() / 100.0);
		} else if (segment == 3) {
			// Segment 3 selects this component before opening the editor; other segment numbers
			// change nothing but still return true.
			viewerBean.getAnnotationManager().selectAnnotationComponent(this);
			showEditor();
		}

		return true;
	}

	/**
	 * A left double-click outside the editor shows the reply popup or opens the
	 * text editor at the clicked position; other clicks go to the superclass.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && e.getSource() != getTextEditor()) {

			// A reply annotation opens its parent's popup instead of the editor.
			if (annotation.getIRTAnnotation() != null)
				showPopup(e.getX(), e.getY());
			else if (PermissionChecks.isAnnotationEditable(annotation, viewerBean.getDocument())) {
				showEditor();
				Point pnt = SwingUtilities.convertPoint(this, e.getPoint(), getTextEditor());
				int position = getTextEditor().viewToModel(pnt);

				// viewToModel gives -1 when the point maps to no text position, so the caret falls
				// back to the start.
				if (position == -1) {
					position = 0;
				}

				getTextEditor().setCaretPosition(position);
				getTextEditor().requestFocusInWindow();
			}
		} else {
			super.mouseClicked(e);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A popup trigger on the editor stops editing and hands the event to the handles; if
		// JavaVersion says to ignore it, nothing happens.
		if (e.getSource() == getTextEditor() && e.isPopupTrigger()) {
			if (JavaVersion.ignorePopupTrigger(getTextEditor()))
				return;
			getTextEditor().stopEditing();
			handles.mousePressed(e);
		} else if (getTextEditor().isDirty()) {
			// Presses elsewhere are consumed while the editor is dirty, so the superclass press
			// handling does not run during text editing.
			e.consume();
		} else {
			super.mousePressed(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Mirrors mousePressed, but releases are not consumed while the editor is dirty.
		if (e.getSource() == getTextEditor() && e.isPopupTrigger()) {
			if (JavaVersion.ignorePopupTrigger(getTextEditor()))
				return;
			getTextEditor().stopEditing();
			handles.mouseReleased(e);
		} else {
			super.mouseReleased(e);
		}
	}

	@Override
	public void showPopup(int x, int y) {
		// Nothing is shown unless the in-reply-to annotation's component is a
		// SelectableAnnotationComponent.
		if (annotation.getIRTAnnotation() != null && annotation.getIRTAnnotation().getComponent() instanceof SelectableAnnotationComponent) {
			((SelectableAnnotationComponent) annotation.getIRTAnnotation().getComponent()).showPopupAt(this, x, y);
		}
	}

	protected void showEditor() {
		AnnotationEditor textEditor = getTextEditor();
		// The editor is added as a child only once; later calls reuse it.
		if (textEditor.getParent() == null) {
			add(textEditor);
		}
		loadEditorText();
		// beginEditing shows the editor, takes the focus and snapshots the text for undo.
		textEditor.beginEditing();
	}

	@Override
	public void loadEditorText() {
		FreeTextAnnotation ft = (FreeTextAnnotation) getAnnotation();
		// Rich contents become plain text with CRLF turned into LF; a null or empty result is
		// passed to the editor as null.
		String rc = PdfUtil.toText((Object) ft.getRichContents());
		if (rc != null && rc.length() > 0) {
			rc = rc.replaceAll("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			rc = null;
		}

		// The editor reads the annotation through this component, so only the text is set.
		getTextEditor().setText(rc);
	}

	@Override
	public void setZoom(double scale) {
		super.setZoom(scale);
		// setZoom also runs from the superclass constructor, before any editor exists.
		if (textEditor != null) {
			textEditor.updateBounds();
		}
	}

	@Override
	public void updateLayout() {
		super.updateLayout();

		refreshView();
	}

	@Override
	public void recomputeOffsets() {
		// While the editor is dirty, any offset change also resizes it to match.
		super.recomputeOffsets();

		// If we're editing, make sure we're resized
		if (textEditor != null && textEditor.isDirty()) {
			textEditor.updateBounds();
		}
	}

	@Override
	public AnnotationEditor getTextEditor() {
		if (textEditor == null) {
			textEditor = new FreeTextEditor(this);
			textEditor.addMouseListener(this);
			installEditor(textEditor);
			JavaVersion.configureEditor(textEditor, true, false, true);
		}
		return textEditor;
	}

	@Override
	public void paint(Graphics g) {
		// Works on a copy, so the hints and transform set here never reach g, which paintChildren
		// still uses unchanged.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		AffineTransform savedTransform = g2d.getTransform();
		g2d.transform(getTransform());
		g2d.translate(offsetX, offsetY);
		// The editor's dirty state decides the painting route: annotation.paint when it is clean,
		// paintAppearance through paintAnnotation while text is being edited.
		if (!getTextEditor().isDirty())
		{
			annotation.paint(g2d);
		} else {
			paintAnnotation(g2d);
		}
		g2d.setTransform(savedTransform);

		if (isSelected()) {
			// Selection and border painting each get their own copy of g.
			paintSelection((Graphics2D) g.create());
		} else {
			paintBorder(g.create());
		}

		paintChildren(g);
	}

	/**
	 * Paint the annotation
	 */
	public void paintAnnotation(Graphics2D g2d) {
		try {
			((FreeTextAnnotation)getAnnotation()).paintAppearance(g2d);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

}
