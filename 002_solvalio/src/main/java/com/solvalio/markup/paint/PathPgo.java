/*
 * Wraps one path command as an editable graphic element over a shared list of content commands.
 * The constructor stores the command before calling initialize, and getShape maps the user-space
 * path through the current graphic transform to give the outline. translate turns a screen offset
 * into a user-space offset and passes it to transformPath. transformPath swaps the command for a
 * moved copy at the same index, records a removal and an insertion edit, and calls notifyChanged.
 * remove always drops the element from the shared element list, and takes its command out of the
 * content list only when the element is editable.
 */
package com.solvalio.markup.paint;

import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.edit.actions.RemoveContentCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

/**
 * Graphic element for one path command (a stroked or filled outline). A move replaces the path
 * command by one whose path is moved in user space, so the commands around it (its colours, its
 * line width, the clip) stay as they are.
 */
public class PathPgo extends GraphicElement {

	/**
	 * Reassigned by transformPath after every move, so getCommand, getContent and getShape follow
	 * the moved copy rather than the command that was first read.
	 */
	private PathCommand path;

	public PathPgo(PathCommand path, SceneContext scene, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements, ContentList contentList) {
		super(scene, state, contents, elements, contentList);
		this.path = path;
		initialize();
	}

	@Override
	public ContentCommand getCommand() {
		return path;
	}

	/**
	 * The path in user space.
	 */
	@Override
	public Object getContent() {
		return path.getPath();
	}

	@Override
	protected Shape getShape() {
		return graphic.transform.createTransformedShape(path.getPath());
	}

	@Override
	public void translate(double tx, double ty, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;

		try {
			// As for the other elements, ty points down the screen, so its sign is flipped before
			// the offset is taken into user space.
			Point2D offset = graphic.transform.createInverse().deltaTransform(new Point2D.Double(tx, -ty), null);
			// Example: under an identity transform, tx 10 and ty 5 give a user-space offset of
			// (10, -5), so the path moves 10 right and 5 down on screen.
			transformPath(AffineTransform.getTranslateInstance(offset.getX(), offset.getY()), edits);
		} catch (NoninvertibleTransformException e) {
			// a path drawn under a singular matrix covers no area and is not moved
		}
	}

	/**
	 * Puts a path command with the path transformed by at (in user space) where the old one was,
	 * painted with the same operator and in the same optional content.
	 */
	private void transformPath(AffineTransform at, Vector<ActionCommand> edits) {
		// The same index is used for both the removal and the insertion, so the new command takes
		// the old one's slot in the paint order.
		int idx = contents.indexOf(path);

		// The GeneralPath constructor copies the geometry, so transforming the copy leaves the old
		// command's path unchanged.
		GeneralPath moved = new GeneralPath(path.getPath());
		moved.transform(at);
		PathCommand newPath = new PathCommand(moved, path.getOperator(), path.getOptionalContent());

		// The edits are added in the same order as the list changes they describe: removal at idx,
		// then insertion at idx.
		edits.add(new RemoveContentCommand(path, contents, idx));
		contents.remove(idx);
		edits.add(new InsertContentCommand(newPath, contents, idx));
		contents.add(idx, newPath);

		path = newPath;
		notifyChanged(true, edits);
	}

	@Override
	public void remove(Vector<ActionCommand> edits) {
		// A non-editable element is only dropped from the element list; its command stays.
		if (!isEditable()) {
			elements.remove(this);
			return;
		}

		elements.remove(this);
		// The index is looked up before contents.remove runs, while the command is still in the
		// list.
		edits.add(new RemoveContentCommand(path, contents, contents.indexOf(path)));
		contents.remove(path);

		notifyChanged(true, edits);
	}
}
