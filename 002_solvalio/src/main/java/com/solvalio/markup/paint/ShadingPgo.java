/*
 * Wraps a shading-fill command as an editable graphic element that always reports itself as a clip
 * group. Moving and transforming first redo clipping, then insert a matrix command in front of the
 * clip marker, folding in a matrix command that already sits directly before it, so that the clip
 * path and shading move together. The scene transform and device clip shape are updated to match,
 * and each content change is recorded as an edit. Both paths throw IllegalStateException when no
 * marker is set or the marker is missing from contents.
 */
package com.solvalio.markup.paint;

import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.edit.actions.RemoveContentCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

public class ShadingPgo extends GraphicElement {
	
	
	private ShadingCommand shading;
	
	public ShadingPgo(ShadingCommand shading, SceneContext scene, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements, ContentList contentList){
		super(scene, state, contents, elements, contentList);
		this.shading = shading;
		initialize();		
	}

	
	@Override
	public ContentCommand getCommand(){
		return shading;
	}
	
	
	private void translateAndClip(double tx, double ty, Vector<ActionCommand> edits){
		try {
			// As for images, the device offset is mapped into user space with y negated, ignoring
			// the scene translation.
			Point2D offset = graphic.transform.createInverse().deltaTransform(new Point2D.Double(tx, -ty), null);
			AffineTransform at = new AffineTransform();
			at.translate(offset.getX(), offset.getY());
			
			int index = contents.indexOf(shading);
			if (marker != null){
				int clipIndex = contents.indexOf(marker);
				if (clipIndex == -1)
					throw new IllegalStateException("the clip pgo is set but is not in the rendering pgos");

				// Must run before graphic.transform is concatenated with at, because
				// updateClipShapes maps through the old scene transform.
				updateClipShapes(at);
				graphic.transform.concatenate(at);
				RemoveContentCommand prevCCMOp = null;
				// Example: marker at 4 with a matrix command at 3. The new combined matrix is
				// inserted at 4 and the marker moves to 5; removing index 3 leaves the combined
				// matrix at 3 and the marker at 4.
				if (clipIndex > 0){
					ContentCommand clipCmd = contents.get(clipIndex - 1);
					if (clipCmd instanceof ConcatMatrixCommand){
						prevCCMOp = new RemoveContentCommand(clipCmd, contents, clipIndex - 1);
						// preConcatenate makes the new matrix apply at first and then the old one,
						// which is equivalent to the two separate commands.
						at.preConcatenate(((ConcatMatrixCommand)clipCmd).getMatrix());
					}
				}
				
				ConcatMatrixCommand clipCCMOp = new ConcatMatrixCommand(at);
				contents.add(clipIndex, clipCCMOp);
				edits.add(new InsertContentCommand(clipCCMOp, contents, clipIndex));
				
				if (prevCCMOp != null){
					edits.add(prevCCMOp);
					contents.remove(clipIndex - 1);
				}
				
				//update other affected clip shapes
				updateAffectedClips();
				notifyChanged(true, edits);
			} else {
				throw new IllegalStateException("shadings must have a clip pgo, even if originally it was just from the page crop or a form XObject's BBox, clipping should have been redone by this point");
			}
			
		} catch (NoninvertibleTransformException e) {
			// A singular scene transform throws before any change, so content and edits stay
			// untouched.
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Maps the clip shape through the clip transform, then at, then the current scene transform,
	 * giving its device shape. Callers concatenate at onto graphic.transform only after this call.
	 */
	private void updateClipShapes(AffineTransform at){
		Shape devClipShape = graphic.transform.createTransformedShape(at.createTransformedShape(getClipTransform().createTransformedShape(graphic.shape)));
		graphic.shape = at.createTransformedShape(graphic.shape);
		graphic.shape = devClipShape;
	}


	@Override
	public void translate(double tx, double ty, Vector<ActionCommand> edits) {
		if (!isEditable())
			return;
		// Clipping is redone first so that marker is set; translateAndClip throws without it.
		state.render(elements, edits);
		translateAndClip(tx, ty, edits);
	}
	
	
	@Override
	public void remove(Vector<ActionCommand> edits){
		if (!isEditable()){
			elements.remove(this);
			return;
		}
		elements.remove(this);
		// The index is taken while the shading is still in the list, before it is removed.
		edits.add(new RemoveContentCommand(shading, contents, contents.indexOf(shading)));
		contents.remove(shading);
		
		notifyChanged(true, edits);		
	}
	
	@Override
	public Object getContent(){
		
		// Shadings expose no content object.
		return null;
	}

	@Override
	public boolean isClipGroup() {
		return true;
	}	


	/**
	 * Maps the bounds through the inverse of the scene transform, or leaves them unchanged when
	 * that transform is singular.
	 */
	protected Shape computeDeviceBounds() {
		Rectangle2D bbox = getBounds();
		Shape shape = bbox;
		
		return inverseDeviceTransform().createTransformedShape(shape);			
	}

	private AffineTransform inverseDeviceTransform() {
		try {
			return graphic.transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// fall back to the identity transform
		}
		return new AffineTransform();
	}

	@Override
	protected Shape getShape() {
		return graphic.shape;
	}

	
	private void applyClip(AffineTransform at, Vector<ActionCommand> edits){
		int index = contents.indexOf(shading);
		if(marker != null){
			int clipIndex = contents.indexOf(marker);		
			if(clipIndex == -1)
				throw new IllegalStateException("clip pgo set but not in rendering pgos, which probably means a problem related to redoClipping");

			// Called before graphic.transform is concatenated, for the same reason given in
			// translateAndClip.
			updateClipShapes(at);
			graphic.transform.concatenate(at);
			
			RemoveContentCommand prevCCMOp = null;
			if (clipIndex > 0){
				ContentCommand clipCommand = contents.get(clipIndex - 1);
				if (clipCommand instanceof ConcatMatrixCommand){
					// The removal is recorded with the old index, then added to edits after the
					// insertion so the recorded order matches the order of the list operations.
					prevCCMOp = new RemoveContentCommand(clipCommand, contents, clipIndex - 1);
					
					//if the previous command is concat matrix make the new one combine them
					at.preConcatenate(((ConcatMatrixCommand)clipCommand).getMatrix());
				}
			}
			
			ConcatMatrixCommand clipCCMOp = new ConcatMatrixCommand(at);
			contents.add(clipIndex, clipCCMOp);
			edits.add(new InsertContentCommand(clipCCMOp, contents, clipIndex));
			
			// if there was a previous CCM command it is merged into the new one, so remove it
			if(prevCCMOp != null){
				edits.add(prevCCMOp);
				contents.remove(clipIndex -1);
			}
			
			//update other affected clip shapes
			updateAffectedClips();
			notifyChanged(true, edits);
		} else
			throw new IllegalStateException("clipping must be redone first which implies a marker for this shading, shoudln't it?");		
	}	


	public void applyTransform(int transformMode, double sx, double sy, Vector<ActionCommand> edits, double rotAngle) {
		if (!isEditable())
			return;
		state.render(elements, edits);
		// Clipping is redone before the transform is built, because applyClip throws without a
		// marker.
		AffineTransform at = createTransform(transformMode, sx, sy, rotAngle);
		
		applyClip(at, edits);
	}

}
