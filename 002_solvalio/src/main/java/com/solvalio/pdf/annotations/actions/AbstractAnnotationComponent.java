/*
 * Binds an annotation's in-place text editor to its page component. The constructor stores the
 * viewer, runs initComponent and registers mouse handling; the subclass supplies the editor
 * through getTextEditor, which every editor-based MarkupComponent method here calls, so that
 * method must be able to create the editor whenever it is first reached. Text color, font and
 * alignment are read from the annotation, while the text content and editability are read from the
 * editor. constrainToPage and updateLayout keep the component's bounds and its annotation
 * rectangle in step.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.TransformListener;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * The component of an annotation whose text is edited in place on the page (a free text box, a
 * callout): a selectable annotation component of a viewer that holds a text editor over its
 * annotation. The subclass makes the editor on first use and hands it to installEditor; the editor
 * is a child of the component, hidden until editing starts. Its text settings (MarkupComponent) are
 * those of its editor and its annotation.
 */
public abstract class AbstractAnnotationComponent extends SelectableAnnotationComponent implements MarkupComponent {

	/**
	 * The viewer the component is shown in.
	 */
	protected PDFViewerBean viewerBean;

	protected AbstractAnnotationComponent(BaseAnnotation annotation, Point2D origin, PDFViewerBean viewerBean) {
		super(annotation, origin, viewerBean);
		this.viewerBean = viewerBean;
		// Runs inside this constructor, before any subclass field initializers, so an override of
		// initComponent cannot rely on subclass fields.
		initComponent();
		// The component handles its own mouse events; this single registration serves every
		// subclass.
		addMouseListener(this);
	}

	/**
	 * @return the editor of the annotation's text, made on first use
	 */
	public abstract EditableTextPane getTextEditor();

	/**
	 * Puts the text of the annotation into the editor.
	 */
	public abstract void loadEditorText();

	/**
	 * Fits the component to a page of the given height shown in a viewport of the given width.
	 */
	public abstract void adjustToPage(int pageHeight, int viewportWidth);

	/**
	 * Sets up the editor the subclass made: hidden until editing starts, and following the zoom
	 * and rotation of the component when it listens to them.
	 */
	protected void installEditor(EditableTextPane editor) {
		editor.setVisible(false);
		if (editor instanceof TransformListener) {
			addTransformListener((TransformListener) editor);
		}
	}

	/**
	 * Lays the text of the editor out again in the bounds it was given.
	 */
	protected void layoutEditor() {
		// revalidate only queues a new layout and repaint a redraw, so the editor is not laid out
		// before this method returns.
		getTextEditor().revalidate();
		getTextEditor().repaint();
	}

	/**
	 * Takes the bounds of the component again from the rectangle of its annotation (after the
	 * rectangle, or a part of the annotation laid out in it, was changed).
	 */
	public void updateLayout() {
		recomputeOffsets();
	}

	/**
	 * Shows the component anew after its annotation changed.
	 */
	public void refreshView() {
		revalidate();
		repaint();
	}

	/**
	 * Moves the component into the page, kept whole within the page's height and the viewport's
	 * width where it fits, and its annotation with it.
	 */
	public void constrainToPage(int pageHeight, int viewportWidth) {
		Rectangle r = getBounds();
		Rectangle constrained = new Rectangle(r);
		// The right and bottom overflows are corrected first: width 100 at x 450 in a 500-wide
		// viewport moves x to 400.
		if (constrained.x + constrained.width > viewportWidth) {
			constrained.x = viewportWidth - constrained.width;
		}
		if (constrained.y + constrained.height > pageHeight) {
			constrained.y = pageHeight - constrained.height;
		}
		// Clamping to 0 comes last, so a component larger than the area ends at the left or top
		// edge and overflows the other side; width 600 in a 500 viewport gives x -100, then 0.
		constrained.x = Math.max(0, constrained.x);
		constrained.y = Math.max(0, constrained.y);
		// applyBounds runs only on a real move, so a component that already fits triggers no
		// update.
		if (!constrained.equals(r)) {
			applyBounds(constrained);
		}
	}

	@Override
	public EditableTextPane getTextPane() {
		return getTextEditor();
	}

	@Override
	public String getTextContent() {
		// Taken from the editor, so it reflects what is typed there rather than the annotation's
		// stored contents.
		return getTextEditor().getText();
	}

	/**
	 * Loads the editor again with the text of the annotation.
	 */
	@Override
	public void updateText() {
		loadEditorText();
	}

	@Override
	public Color getTextColor() {
		// Color and font come from the annotation even while the editor holds different text.
		return annotation.getTextColor();
	}

	@Override
	public FontInfo getFontInfo() {
		return annotation.getFont();
	}

	@Override
	public boolean isEditable() {
		return getTextEditor().isEditable();
	}

	/**
	 * Whether the annotation's text is rich text (a free text with /RC).
	 */
	@Override
	public boolean isRichText() {
		// Any annotation that is not a FreeTextAnnotation counts as plain text, and so does a free
		// text whose rich contents PdfUtil.isEmpty reports as empty.
		return annotation instanceof FreeTextAnnotation && !PdfUtil.isEmpty(((FreeTextAnnotation) annotation).getRichContents());
	}

	/**
	 * The horizontal alignment of the annotation's text (StyleConstants.ALIGN_LEFT, ALIGN_CENTER,
	 * ALIGN_RIGHT).
	 */
	@Override
	public int getAlignment() {
		return annotation.getAlignHorizontal();
	}
}
