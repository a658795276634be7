package com.solvalio.markup.paint;

import com.solvalio.editing.undo.InsertEdit;
import com.solvalio.editing.undo.RemoveEdit;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdf.content.ops.graphics.SceneContext;
import com.solvalio.pdfViewer.history.Edit;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * Paint element for a single shading command. Moves and transforms only rewrite the matrix in
 * front of its clip, so the element must already have a clip pgo by then.
 */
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
	
	
	private void translateAndClip(double tx, double ty, Vector<Edit> edits){
		try {
			// Only deltaTransform is used, so the translation part of the scene transform does not
			// affect the offset. The sign of ty is flipped before mapping.
			Point2D offset = scene.transform.createInverse().deltaTransform(new Point2D.Double(tx, -ty), null);
			AffineTransform at = new AffineTransform();
			at.translate(offset.getX(), offset.getY());
			
			int index = contents.indexOf(shading);
			if (clipPgo != null){
				int clipIndex = contents.indexOf(clipPgo);
				if (clipIndex == -1)
					throw new IllegalStateException("the clip pgo is set but is not in the rendering pgos");

				// Must run before scene.transform is concatenated with at, because
				// updateClipShapes maps through the old scene transform.
				updateClipShapes(at);
				scene.transform.concatenate(at);
				RemoveEdit prevCCMOp = null;
				// A matrix command right before the clip is folded into the new one, so repeated
				// moves do not pile up matrix commands.
				if (clipIndex > 0){
					ContentCommand clipCmd = contents.get(clipIndex - 1);
					if (clipCmd instanceof ConcatMatrixCommand){
						prevCCMOp = new RemoveEdit(clipCmd, contents);
						at.preConcatenate(((ConcatMatrixCommand)clipCmd).getMatrix());
					}
				}
				
				ConcatMatrixCommand clipCCMOp = new ConcatMatrixCommand(at);
				// Inserting at clipIndex pushes the clip one slot on and leaves the old matrix at
				// clipIndex - 1. Example: old cm at 4, clip at 5 → new cm at 5, clip at 6.
				// Removing 4 leaves new cm at 4, clip at 5.
				contents.add(clipIndex, clipCCMOp);
				edits.add(new InsertEdit(clipCCMOp, contents, clipIndex));
				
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
			// createInverse is the first call that can throw, so on this path nothing has been
			// changed yet.
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Maps the clip shape through the clip transform, then at, then the current scene transform,
	 * giving its device shape. Callers concatenate at onto scene.transform only after this call.
	 */
	private void updateClipShapes(AffineTransform at){
		Shape devClipShape = scene.transform.createTransformedShape(at.createTransformedShape(getClipTransform().createTransformedShape(scene.shape)));
		scene.shape = at.createTransformedShape(scene.shape);
		scene.shape = devClipShape;
	}


	@Override
	public void translate(double tx, double ty, Vector<Edit> edits) {
		if (!isEditable())
			return;
		// Clipping is redone first so that clipPgo is set; translateAndClip throws without it.
		state.redoClipping(elements, edits);
		translateAndClip(tx, ty, edits);
	}
	
	
	@Override
	public void remove(Vector<Edit> edits){
		// A non-editable element is only dropped from the element list. Its command stays in the
		// content and no edit is recorded.
		if (!isEditable()){
			elements.remove(this);
			return;
		}
		elements.remove(this);
		edits.add(new RemoveEdit(shading, contents));
		contents.remove(shading);
		
		notifyChanged(true, edits);		
	}
	
	@Override
	public Object getContent(){
		
		return null;
	}

	@Override
	public boolean isClipGroup() {
		return true;
	}	


	/**
	 * Maps getBounds() through the inverse scene transform, or through the identity if that
	 * transform is singular.
	 */
	protected Shape computeDeviceBounds() {
		Rectangle2D bbox = getBounds();
		Shape shape = bbox;
		
		return inverseDeviceTransform().createTransformedShape(shape);			
	}

	private AffineTransform inverseDeviceTransform() {
		try {
			return scene.transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// fall back to the identity transform
		}
		return new AffineTransform();
	}

	@Override
	protected Shape getShape() {
		return scene.shape;
	}

	
	/**
	 * Same rewrite as translateAndClip, but with any transform in place of a translation.
	 */
	private void applyClip(AffineTransform at, Vector<Edit> edits){
		int index = contents.indexOf(shading);
		if(clipPgo != null){
			int clipIndex = contents.indexOf(clipPgo);		
			if(clipIndex == -1)
				throw new IllegalStateException("clip pgo set but not in rendering pgos, which probably means a problem related to redoClipping");

			updateClipShapes(at);
			scene.transform.concatenate(at);
			
			RemoveEdit prevCCMOp = null;
			if (clipIndex > 0){
				ContentCommand clipCommand = contents.get(clipIndex - 1);
				if (clipCommand instanceof ConcatMatrixCommand){
					prevCCMOp = new RemoveEdit(clipCommand, contents);
					
					//if the previous command is concat matrix make the new one combine them
					at.preConcatenate(((ConcatMatrixCommand)clipCommand).getMatrix());
				}
			}
			
			ConcatMatrixCommand clipCCMOp = new ConcatMatrixCommand(at);
			contents.add(clipIndex, clipCCMOp);
			edits.add(new InsertEdit(clipCCMOp, contents, clipIndex));
			
			// if there was a previous CCM command it is merged into the new one, so remove it
			if(prevCCMOp != null){
				edits.add(prevCCMOp);
				contents.remove(clipIndex -1);
			}
			
			//update other affected clip shapes
			updateAffectedClips();
			notifyChanged(true, edits);
		} else
			throw new IllegalStateException("clipping must be redone first which implies a clipPgo for this shading, shoudln't it?");		
	}	


	public void applyTransform(int transformMode, double sx, double sy, Vector<Edit> edits, double rotAngle) {
		if (!isEditable())
			return;
		state.redoClipping(elements, edits);
		AffineTransform at = createTransform(transformMode, sx, sy, rotAngle);
		
		applyClip(at, edits);
	}

}
