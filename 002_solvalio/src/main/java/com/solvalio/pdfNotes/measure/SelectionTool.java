package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.annotations.actions.ActionComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.AbstractAnnotationTool;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdfNotes.dialogs.AnnotationActions;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * The annotation select tool: it stays active after use, clears the selected state of the
 * annotations on each press, and leaves points over action components and form field widgets to
 * them. It sets the viewer option and flag on attach and clears them on deactivate.
 * (BoxSelectionTool is the other selection tool: it selects the annotations inside a dragged box.)
 */
public class SelectionTool extends AbstractAnnotationTool
{
	private final AnnotationView view;
	private final boolean selectable;

	public SelectionTool(AnnotationView view, boolean selectable)
	{
		this.view = view;
		this.selectable = selectable;
	}

	@Override
	public void attach(PDFViewerBean pdfViewer, AnnotationLayer annotationPane)
	{
		super.attach(pdfViewer, annotationPane);
		ViewerSettings.setOption(pdfViewer, Boolean.TRUE);
		ViewerSettings.setFlag(pdfViewer, Boolean.TRUE);
	}

	@Override
	public void deactivate()
	{
		ViewerSettings.setOption(viewer, Boolean.FALSE);
		ViewerSettings.setFlag(viewer, Boolean.FALSE);
		((AnnotationActions) viewer.getAnnotationManager()).clearSelectedState();
	}

	/**
	 * A new tool of the same kind for the given view.
	 */
	protected SelectionTool createTool(AnnotationView view)
	{
		return new SelectionTool(view, selectable);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		((AnnotationActions) viewer.getAnnotationManager()).clearSelectedState();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	@Override
	public void paint(Graphics2D g2d)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	public boolean keepsToolActive()
	{
		return true;
	}

	@Override
	public boolean containsPoint(int x, int y)
	{
		// Points outside the pane are never claimed.
		if (x < 0 || x >= annotationPane.getWidth() || y < 0 || y >= annotationPane.getHeight())
			return false;

		Component c = getComponentAt(x, y);
		// Returns false over action components, form field widgets or their direct children so
		// they keep the point. Otherwise the pane decides.
		if (c == null || (!(c instanceof ActionComponent) && !(c.getParent() instanceof ActionComponent) && !(c instanceof FormFieldEditor) && !(c.getParent() instanceof FormFieldEditor)))
			return annotationPane.hitTest(x, y);
		return false;
	}
}
