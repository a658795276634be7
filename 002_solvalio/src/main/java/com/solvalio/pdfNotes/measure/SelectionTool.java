package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.annotations.actions.ActionComponent;
import com.solvalio.pdf.annotations.appearance.WidgetAnnotation;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdfNotes.dialogs.AnnotationActions;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * Stays active after use. It sets the viewer option and flag on attach and clears them on cancel.
 */
public class SelectionTool extends BaseAnnotationTool
{

	public SelectionTool(AnnotationView view, boolean selectable)
	{
		super(view, selectable);
	}

	@Override
	public void attach(PDFViewerBean pdfViewer, AnnotationLayer annotationPane)
	{
		super.attach(pdfViewer, annotationPane);
		ViewerSettings.setOption(pdfViewer, Boolean.TRUE);
		ViewerSettings.setFlag(pdfViewer, Boolean.TRUE);
	}

	@Override
	public void cancel()
	{
		super.cancel();

		ViewerSettings.setOption(notesBean, Boolean.FALSE);
		ViewerSettings.setFlag(notesBean, Boolean.FALSE);
		((AnnotationActions) notesBean.getAnnotationManager()).clearSelectedState();
	}

	@Override
	protected AnnotationTool createTool(AnnotationView view)
	{
		return new SelectionTool(view, creating);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		((AnnotationActions) notesBean.getAnnotationManager()).clearSelectedState();
		super.mousePressed(e);
	}

	@Override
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
		// Returns false over action components, widget annotations or their direct children so
		// they keep the point. Otherwise the pane decides.
		if (c == null || (!(c instanceof ActionComponent) && !(c.getParent() instanceof ActionComponent) && !(c instanceof WidgetAnnotation) && !(c.getParent() instanceof WidgetAnnotation)))
			return annotationPane.containsPoint(x, y);
		return false;
	}
}
