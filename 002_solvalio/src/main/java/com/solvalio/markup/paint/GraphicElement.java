/*
 * Base of the editor's elements. A subclass supplies the drawing command and outline, calls
 * initialize once its command is set, and implements translate and remove by changing the shared
 * content list. Each element snapshots the graphics state at build time and keeps its bounds
 * current. After a change it calls notifyChanged, which can flush the list through the
 * ContentState and tells every linked ContentList. Edits collect ActionCommands for undo.
 */
package com.solvalio.markup.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.MarkerCommand;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.util.DebugLog;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * One drawn element of a content list (a path, an image, a shading, text, a form) as the editor
 * sees it: the command that draws it, the graphics state it is drawn in, the content list it
 * belongs to and the list of elements built from it. Changes to the element are made in the
 * content list, and each is recorded as an action that can be undone.
 */
public abstract class GraphicElement {
	/**
	 * The graphics state the element is drawn in; graphic.shape is its outline (or its clip for a
	 * clip group) in the scene's space.
	 */
	protected SceneContext graphic;

	/**
	 * Shared state of the element's content list; it is used to flush edits and supplies the page
	 * bounds used as the default clip.
	 */
	protected ContentState state;

	/**
	 * The content list the element's command is in.
	 */
	protected List<ContentCommand> contents;

	/**
	 * The elements built from the same content list, this one among them.
	 */
	protected Vector<GraphicElement> elements;

	/**
	 * The clip marker right before the element, set when the elements are linked.
	 */
	MarkerCommand marker;

	/**
	 * The bounds of the element's outline in the scene's space.
	 */
	protected Rectangle2D bounds;

	/**
	 * The lists the element is linked to, told of its changes.
	 */
	protected Vector<ContentList> parents = new Vector<ContentList>();

	/**
	 * Set by the first notifyChanged and never cleared here.
	 */
	private boolean changed = false;

	public GraphicElement(SceneContext context, ContentState state, List<ContentCommand> operators, Vector<GraphicElement> owningList,
			ContentList contentList) {
		// The builder goes on changing its context, so the element keeps the state as it was here.
		this.graphic = context.copy();
		this.state = state;
		this.contents = operators;
		this.elements = owningList;

		if (contentList != null)
			addParent(contentList);
	}

	/**
	 * The command that draws the element.
	 */
	public abstract ContentCommand getCommand();

	/**
	 * The element's outline in the scene's space.
	 */
	protected abstract Shape getShape();

	public abstract Object getContent();

	/**
	 * Moves the element by tx, ty: x to the right, y downwards (as on the screen).
	 */
	public abstract void translate(double tx, double ty, Vector<ActionCommand> edits);

	/**
	 * Takes the element out of the content list.
	 */
	public abstract void remove(Vector<ActionCommand> edits) throws PDFException;

	/**
	 * Called by a subclass constructor once its command is set.
	 */
	protected void initialize() {
		// An element with no outline gets an empty rectangle, so getBounds never returns null
		// after this.
		Shape shape = getShape();
		if (shape != null)
			bounds = shape.getBounds2D();
		else
			bounds = new Rectangle2D.Double();
	}

	protected Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * True for an element that is drawn through its clip only (a shading): it needs a clip marker
	 * of its own to be moved or reshaped.
	 */
	public boolean isClipGroup() {
		return false;
	}

	public boolean needsMarker() {
		return isClipGroup();
	}

	/**
	 * A marker holding the clip the element is drawn in, in its user space; the page's bounds when
	 * nothing clips it.
	 */
	public MarkerCommand createMarker() {
		Shape clip = graphic.clip;
		if (clip == null)
			clip = getDefaultClipShape();

		// The clip is in scene space; the inverse of the element's matrix maps it into the user
		// space where the marker is written.
		return new MarkerCommand(new GeneralPath(getClipTransform().createTransformedShape(clip)));
	}

	/**
	 * An element can be changed as long as its command is still in its content list.
	 */
	public boolean isEditable() {
		// Removing the command from the list, whether by this element or by another edit, makes
		// the element read-only.
		return contents != null && contents.contains(getCommand());
	}

	public boolean isChanged() {
		return changed;
	}

	public void addParent(ContentList parent) {
		parents.add(parent);
	}

	/**
	 * Marks the element changed and tells its parents; with flush, the content list is written back
	 * to the stream. The edits are undone by the page's group command, which writes the list again.
	 */
	protected void notifyChanged(boolean flush, Vector<ActionCommand> edits) {
		changed = true;
		// Bounds are refreshed from the changed shape; a null shape keeps the old bounds.
		Shape shape = getShape();
		if (shape != null)
			bounds = shape.getBounds2D();

		if (flush && state != null) {
			try {
				// A failed flush is only logged, so the change to the list itself stays in place.
				state.flushPage();
			} catch (PDFException e) {
				DebugLog.log(e);
			}
		}

		// Each parent gets this element and whether the element list is now empty.
		for (int i = 0; i < parents.size(); i++)
			parents.get(i).onObject(this, elements.isEmpty());
	}

	/**
	 * Records that the element was made and joined its element list: undo takes it out of the
	 * list again, redo puts it back.
	 */
	protected void recordCreation(List<ActionCommand> edits) {
		edits.add(new ElementCreation(this));
	}

	/**
	 * The making of an element, as an action that can be undone.
	 */
	private static class ElementCreation implements ActionCommand {
		private GraphicElement element;
		private String text;

		ElementCreation(GraphicElement element) {
			this.element = element;
		}

		@Override
		public void execute() {
			// Adding only when absent keeps a repeated redo from listing the element twice.
			if (!element.elements.contains(element))
				element.elements.add(element);
		}

		@Override
		public void undo() {
			element.elements.remove(element);
		}

		@Override
		public void setText(String txt) {
			text = txt;
		}

		@Override
		public String getDisplayName() {
			return text;
		}
	}

	/**
	 * After the matrix in front of this element's marker changed, the elements drawn between the
	 * marker and this element are drawn with the new matrix and inside the marker's new clip.
	 */
	protected void updateAffectedClips() {
		if (marker == null)
			return;

		// Only commands strictly between the marker and this element's own command count, compared
		// by their positions in the content list.
		int from = contents.indexOf(marker);
		int to = contents.indexOf(getCommand());
		// The marker's path is in user space, so this element's matrix takes it to scene space to
		// form the others' clip.
		Shape clip = graphic.transform.createTransformedShape(marker.getShape());
		for (int i = 0; i < elements.size(); i++) {
			GraphicElement element = elements.get(i);
			int idx = contents.indexOf(element.getCommand());
			if (element != this && idx > from && idx < to) {
				// Each affected element gets its own copy of the matrix, so later changes to this
				// one do not reach it.
				element.graphic.transform = new AffineTransform(graphic.transform);
				element.graphic.clip = clip;
				// A clip group's outline is its clip, so the outline follows the new clip too.
				if (element.isClipGroup())
					element.graphic.shape = clip;
				element.initialize();
			}
		}
	}

	/**
	 * The scene's space to the element's user space; the identity when the transform is singular.
	 */
	protected AffineTransform getClipTransform() {
		try {
			return graphic.transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// With a singular matrix, such as one that scales by 0, clips and centres are used
			// unmapped.
			return new AffineTransform();
		}
	}

	/**
	 * The clip of an element that nothing else clips: the page's bounds.
	 */
	protected Shape getDefaultClipShape() {
		return state.getPageBounds();
	}

	/**
	 * A transform in the element's user space that scales it by sx, sy (transformMode bit 1)
	 * and turns it by rotAngle radians (bit 2), both about the centre of its bounds.
	 */
	protected AffineTransform createTransform(int transformMode, double sx, double sy, double rotAngle) {
		Rectangle2D box = getBounds();
		Point2D center = new Point2D.Double(box.getCenterX(), box.getCenterY());
		// The centre of the bounds is in scene space and is mapped into user space so the pivot
		// lies there.
		getClipTransform().transform(center, center);

		AffineTransform at = AffineTransform.getTranslateInstance(center.getX(), center.getY());
		if ((transformMode & 2) != 0)
			at.rotate(rotAngle);
		if ((transformMode & 1) != 0)
			at.scale(sx, sy);
		// Applied to a point, this runs right to left: move the centre to 0,0, scale, rotate, move
		// back. With centre 100,50, mode 1, sx 2 and sy 1, point 110,50 goes to 10,0, then 20,0,
		// then 120,50.
		at.translate(-center.getX(), -center.getY());
		return at;
	}
}
