package com.solvalio.pdf.print;

import com.solvalio.pdf.annotations.actions.ActionComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * A basic AnnotationTool implementation for subclasses to extend.
 */
public abstract class AbstractAnnotationTool implements AnnotationTool {
	protected static final Color HIGHLIGHT_FILL = new Color(205, 213, 255, 160);
	protected static final Color HIGHLIGHT_BORDER = new Color(116, 165, 215);
	protected static final Stroke HIGHLIGHT_STROKE = new BasicStroke((float) 1);

	protected PDFViewerBean viewer;
	protected AnnotationLayer annotationPane;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(PDFViewerBean viewer, AnnotationLayer annotationPane) {
		this.viewer = viewer;
		this.annotationPane = annotationPane;

		// Clear any existing selection and a label left on the annotation pane.
		this.viewer.getAnnotationManager().clearSelection();
		if (this.annotationPane.getComponentCount() > 0 && this.annotationPane.getComponent(0) instanceof JLabel) {
			Rectangle bounds = ((JLabel) this.annotationPane.getComponent(0)).getBounds();
			this.annotationPane.removeAll();
			this.annotationPane.paintImmediately(bounds);
		}
	}

	/**
	 * Returns the deepest component of the root pane's layered pane at the given
	 * point of the annotation pane.
	 */
	public Component getComponentAt(int x, int y) {
		Point pt = new Point(x, y);

		// Searches the root pane's layered pane, so components above the annotation pane can be
		// returned as well.
		JLayeredPane layerPane = viewer.getRootPane().getLayeredPane();
		Point layerP = SwingUtilities.convertPoint(annotationPane, pt, viewer.getRootPane().getLayeredPane());

		Component c = SwingUtilities.getDeepestComponentAt(layerPane, layerP.x, layerP.y);

		Point pageP = SwingUtilities.convertPoint(annotationPane, pt, viewer.getRootPane().getLayeredPane());

		return c;
	}

	/**
	 * Returns true if the specified component should be treated as an annotation
	 * component.
	 */
	protected boolean isAnnotationComponent(Component c) {
		// Counts selectable annotations and their direct children, leaving out action components
		// and form field editors, and also the components that show a markup annotation's text
		// (free text, callout, typewriter) and their children.
		if (c != null && ((c instanceof SelectableAnnotationComponent && !(c instanceof ActionComponent) && !(c instanceof FormFieldEditor)) || (c.getParent() instanceof SelectableAnnotationComponent && !(c instanceof ActionComponent) && !(c.getParent() instanceof FormFieldEditor)) || c instanceof MarkupComponent || c.getParent() instanceof MarkupComponent))
			return true;

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEditingBlocked() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsPoint(int x, int y) {
		return annotationPane.hitTest(x, y);
	}
}
