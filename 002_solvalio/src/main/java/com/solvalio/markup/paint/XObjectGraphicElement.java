/*
 * Wraps a non-image, non-form XObject command as a graphic element whose outline is whatever
 * graphic.shape holds. translate never changes the XObject command itself. Instead it brackets the
 * command with a new save, concat-matrix and restore, records both insertions as edits, then moves
 * the cached outline and the element's transform to match. remove takes the command out of the
 * content list only when the element is editable. Both translate and remove call notifyChanged
 * with the collected edits.
 */
package com.solvalio.markup.paint;

import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.edit.actions.RemoveContentCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.XObjectElement;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

/**
 * Graphic element for an XObject that is neither an image nor a form (a PostScript XObject). It
 * is not drawn, so it has no outline; it can be moved (in a q cm ... Q of its own) and removed.
 */
public class XObjectGraphicElement extends GraphicElement {

	/**
	 * Stays the same object across moves; only the commands around it change.
	 */
	private XObjectElement xobject;

	public XObjectGraphicElement(XObjectElement xobject, SceneContext scene, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements, ContentList contentList) {
		super(scene, state, contents, elements, contentList);
		this.xobject = xobject;
		initialize();
	}

	@Override
	public ContentCommand getCommand() {
		return xobject;
	}

	@Override
	public Object getContent() {
		return xobject;
	}

	@Override
	protected Shape getShape() {
		// Returns the cached shape, which translate rebuilds after each move and which may be
		// null.
		return graphic.shape;
	}

	@Override
	public void translate(double tx, double ty, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;

		try {
			// ty points down the screen, so its sign is flipped before it is taken into user space
			Point2D offset = graphic.transform.createInverse().deltaTransform(new Point2D.Double(tx, -ty), null);
			AffineTransform at = AffineTransform.getTranslateInstance(offset.getX(), offset.getY());

			// Example with idx 4: q goes to 4 and cm to 5, which pushes the XObject to 6, and Q
			// then goes to 7, right after it.
			int idx = contents.indexOf(xobject);
			SaveStateCommand save = new SaveStateCommand();
			ConcatMatrixCommand move = new ConcatMatrixCommand(at);
			// One edit covers both the save and the matrix command, inserted together at idx.
			edits.add(new InsertContentCommand(List.of(save, move), contents, idx));
			contents.add(idx, save);
			contents.add(idx + 1, move);

			RestoreStateCommand restore = new RestoreStateCommand();
			edits.add(new InsertContentCommand(restore, contents, idx + 3));
			contents.add(idx + 3, restore);

			// the outline moves in user space, under the matrix it was drawn with
			if (graphic.shape != null)
				graphic.shape = graphic.transform.createTransformedShape(at.createTransformedShape(getClipTransform().createTransformedShape(graphic.shape)));
			// The outline above is rebuilt with the transform as it was before this concatenation.
			// Doing the two steps in the other order would apply the offset to the outline twice.
			graphic.transform.concatenate(at);
			notifyChanged(true, edits);
		} catch (NoninvertibleTransformException e) {
			// drawn under a singular matrix: nothing to move
		}
	}

	@Override
	public void remove(Vector<ActionCommand> edits) {
		// A non-editable element is only dropped from the element list; its command stays.
		if (!isEditable()) {
			elements.remove(this);
			return;
		}

		elements.remove(this);
		// The index is taken before the command leaves the list.
		edits.add(new RemoveContentCommand(xobject, contents, contents.indexOf(xobject)));
		contents.remove(xobject);

		notifyChanged(true, edits);
	}
}
