package com.solvalio.markup.paint;

import com.solvalio.pdf.content.commands.ColorSpaceOperator;
import com.solvalio.pdf.content.commands.ColorOperator;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.Element2;
import com.solvalio.pdf.content.commands.SetColorSpaceCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.SetColorValuesCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.scene.ColorState;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdfViewer.changes.ContentChange;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.undo.changes.InsertOperatorChange;
import com.solvalio.undo.changes.MarkerShapeChange;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class PaintElement extends GraphicElement {

	public PaintElement(SceneContext context, ContentState state, List<ContentCommand> operators, Vector<GraphicElement> owningList,
			ContentList contentList) {
		super(context, state, operators, owningList, contentList);
	}

	public abstract boolean isFillable();

	public abstract boolean isStrokable();

	public abstract void applyColorChange(boolean flushTransform, Vector<ContentChange> changes);

	public abstract void applyScaleChange(boolean flushTransform, Vector<ContentChange> changes);

	public Color getFillColor() {
		int clr = graphicsState.fillState.colorSpace.toRGB(graphicsState.fillComponents);
		return new Color(clr);
	}

	public Color getStrokeColor() {
		int clr = graphicsState.strokeState.colorSpace.toRGB(graphicsState.strokeComponents);
		return new Color(clr);
	}

	public void setColor(Color newColor, boolean fillColor, Vector<ContentChange> changes) {
		if (isEditable() == false)
			return;

		// The new operator goes in at idx, so the element moves to idx + 1 and anything restoring
		// the old color goes at idx + 2, right after it.
		int idx = owner.indexOf(getNode());
		ColorState orgState;
		float[] orgComponents;
		if (fillColor == true) {
			orgState = graphicsState.fillState;
			orgComponents = graphicsState.fillComponents;
		} else {
			orgState = graphicsState.strokeState;
			orgComponents = graphicsState.strokeComponents;
		}

		// Add the new color and remove or reset old
		int cntSave = 0;
		int cntOrg = Integer.MAX_VALUE;
		int cntCur = Integer.MAX_VALUE;

		boolean expanded = true;
		boolean hasOrg = true;
		// Walks forward from the element tracking Save/Restore depth; cntOrg is the shallowest
		// depth at which a later operator sets this color, cntCur the shallowest that sets this
		// color space.
		for (int i = idx + 1; i < owner.size(); ++i) {
			Object op = owner.get(i);

			// On reaching the next element at the current level, the original color was not set
			// again; expanded becomes false so the old color is reinserted after this element.
			if (op instanceof Element2) {
				if (cntCur > cntSave) {
					hasOrg = false;
					if (cntOrg > cntSave) {
						expanded = false;
						break;
					}
				}

				// handle nesting
				if (cntSave <= 0)
					break;
			} else if (op instanceof SaveStateCommand) {
				++cntSave;
			} else if (op instanceof RestoreStateCommand) {
				// A Restore at the depth where a setting was seen undoes it, so that setting no
				// longer counts.
				if (cntSave == cntOrg)
					cntOrg = Integer.MAX_VALUE;

				if (cntSave == cntCur)
					cntCur = Integer.MAX_VALUE;

				// handle nesting
				if (cntSave <= 0)
					break;

				--cntSave;
			} else if (op instanceof ColorSpaceOperator) {
				ColorSpaceOperator op2 = (ColorSpaceOperator) op;

				if (op2.isFill() == fillColor) {
					if (cntSave < cntOrg)
						cntOrg = cntSave;

					if (cntSave < cntCur)
						cntCur = cntSave;
				}
			} else if (op instanceof ColorOperator) {
				ColorOperator op2 = (ColorOperator) op;

				if (op2.isFill() == fillColor) {
					if (cntSave < cntOrg)
						cntOrg = cntSave;
				}
			}
		}

		// If nothing stops the walk, such as a Restore ending the enclosing state or the end of
		// the list, expanded stays true and no reset is needed.
		if (hasOrg)
			expanded = true;

		// Same color space: only the component values change, 255 maps to 1.0f, e.g. red 128 gives
		// 0.502f.
		if (orgState.colorSpace == RgbColorSpace.getInstance()) {
			float[] comp = new float[] { newColor.getRed() / 255.0f, newColor.getGreen() / 255.0f, newColor.getBlue() / 255.0f };
			SetColorValuesCommand op = new SetColorValuesCommand(comp, fillColor, false);
			changes.add(new InsertOperatorChange(op, owner, idx));
			owner.add(idx, op);

			if (fillColor == true)
				graphicsState.fillComponents = comp;
			else
				graphicsState.strokeComponents = comp;

			if (expanded == false) {
				op = new SetColorValuesCommand(orgComponents, fillColor, false);
				changes.add(new InsertOperatorChange(op, owner, idx + 2));
				owner.add(idx + 2, op);
			}
		} else {
			// Change to RGB
			float[] comp = new float[] { newColor.getRed() / 255.0f, newColor.getGreen() / 255.0f, newColor.getBlue() / 255.0f };
			SetColorCommand op = new SetColorCommand(comp, null, !fillColor);
			changes.add(new InsertOperatorChange(op, owner, idx));
			owner.add(idx, op);

			if (fillColor == true) {
				graphicsState.fillComponents = comp;
				graphicsState.fillState = new ColorState(RgbColorSpace.getInstance());
			} else {
				graphicsState.strokeComponents = comp;
				graphicsState.strokeState = new ColorState(RgbColorSpace.getInstance());
			}

			// Reset Color Space
			if (expanded == false && hasOrg == false) {
				if (orgState.pattern != null) {
					// Use an Pattern colorspace
					SetColorSpaceCommand op1 = new SetColorSpaceCommand(orgState.colorSpace, orgState.pattern, fillColor);
					changes.add(new InsertOperatorChange(op1, owner, idx + 2));
					owner.add(idx + 2, op1);

					SetColorValuesCommand op2 = new SetColorValuesCommand(orgComponents, fillColor, false);
					changes.add(new InsertOperatorChange(op2, owner, idx + 3));
					owner.add(idx + 3, op2);
				} else {
					// Use an non pattern colorspace
					SetColorCommand op1 = new SetColorCommand(orgComponents, orgState.colorSpace, !fillColor);
					changes.add(new InsertOperatorChange(op1, owner, idx + 2));
					owner.add(idx + 2, op1);
				}
			} else if (hasOrg == false) {
				// Restore the original color space only
				SetColorSpaceCommand op1 = new SetColorSpaceCommand(orgState.colorSpace, orgState.pattern, fillColor);
				changes.add(new InsertOperatorChange(op1, owner, idx + 2));
				owner.add(idx + 2, op1);
			}
		}

		updateOperators(false, changes);
	}

	public float getScale() {
		float scale = 1.0f;
		if (graphicsState.lineScaleOp != null) {
			// The stored width is in user space; multiplying by the transform scale gives the
			// width as seen on the page.
			scale = (float) (graphicsState.lineScaleOp.getWidth() * getLineScale());
			// Snaps near-integers, e.g. 1.99999f becomes 2.
			if (Math.abs(scale - Math.round(scale)) < 0.0001)
				scale = Math.round(scale); // correct Javas rounding errors

		}
		return scale;
	}

	/**
	 * Sets the line width, adjusted for the scale of the current transform.
	 */
	public void setScale(float scale, Vector<ContentChange> changes) {
		if (isEditable() == false)
			return;


		// Divides by the transform scale so the written width renders at the requested scale; the
		// inverse of getScale.
		scale = (float) (scale / getLineScale());

		int idx = owner.indexOf(getNode());

		// Remember old setting
		float org = -1;
		if (graphicsState.lineScaleOp != null)
			org = graphicsState.lineScaleOp.getWidth();

		graphicsState.lineScaleOp = new LineWidthCommand(scale);
		changes.add(new InsertOperatorChange(graphicsState.lineScaleOp, owner, idx));
		owner.add(idx, graphicsState.lineScaleOp);

		// If there is an original add it after the change,
		// unless a later operator at the same level overrides it anyway
		if (org >= 0) {
			// hasSubsequent returns true when no later operator at this level sets the width
			// first, so the old width must be restored for the elements that follow.
			if (hasSubsequent(LineWidthCommand.class)) {
				LineWidthCommand op = new LineWidthCommand(org);
				changes.add(new InsertOperatorChange(op, owner, idx + 2));
				owner.add(idx + 2, op);
			}
		}

		updateOperators(true, changes);
	}

	/**
	 * Get the scale of the current transform
	 */
	private double getLineScale() {
		// Measures how far the unit vector (0, 1) moves under the transform, e.g. a scale of 2
		// gives 1 and is returned as is; a result of 0 gives 1.0 so widths are not divided by
		// zero.
		AffineTransform t = new AffineTransform(graphicsState.transform);
		Point2D.Double pt = new Point2D.Double(0, 1);		
		t.deltaTransform(pt, pt);
		double th = Point2D.distance(0, 1, pt.x, pt.y);

		if (th == 0)
			return 1.0;
		else if (th < 1)
			return 1 - th;
		else
			return th;
	}

	/**
	 * True if the next element at this level is reached, or the list ends, before any operator of
	 * clazz at the same level; false on an unmatched Restore or an earlier clazz operator.
	 */
	private boolean hasSubsequent(Class<?> clazz) {
		// Make sure there are no additional instances
		int cnt = 0;
		for (int i = 1 + owner.indexOf(getNode()); i < owner.size(); ++i) {
			Object op = owner.get(i);
			if (op instanceof Element2) {
				// Make sure we are not changing a sub element
				if (cnt == 0)
					return true;
			} else if (op instanceof SaveStateCommand) {
				++cnt;
			} else if (op instanceof RestoreStateCommand) {
				if (cnt <= 0)
					return false;

				--cnt;
			} else if (cnt == 0) {
				if (clazz.isInstance(op))
					return false;
			}
		}
		return true;
	}

	/**
	 * Pattern colors cannot be written with SetColorCommand and a null space, so they are
	 * flattened to their RGB value.
	 */
	private void addColorOperators(List<ContentCommand> ops) {
		// Write out color 
		if (graphicsState.fillState.pattern != null) {
			int clr = graphicsState.fillState.colorSpace.toRGB(graphicsState.fillComponents);
			float[] comp = new float[] { ((clr >> 16) & 0xff) / 255.0f, ((clr >> 8) & 0xff) / 255.0f, (clr & 0xff) / 255.0f };
			ops.add(new SetColorCommand(comp, null, false));
		} else {
			ops.add(new SetColorCommand(graphicsState.fillComponents, graphicsState.fillState.colorSpace, false));
		}

		if (graphicsState.strokeState.pattern != null) {
			int clr = graphicsState.strokeState.colorSpace.toRGB(graphicsState.strokeComponents);
			float[] comp = new float[] { ((clr >> 16) & 0xff) / 255.0f, ((clr >> 8) & 0xff) / 255.0f, (clr & 0xff) / 255.0f };
			ops.add(new SetColorCommand(comp, null, true));
		} else {
			ops.add(new SetColorCommand(graphicsState.strokeComponents, graphicsState.strokeState.colorSpace, true));
		}
	}

	/**
	 * Opens with a Save State that is not closed here; the caller must add the matching Restore.
	 */
	protected List<ContentCommand> getOperators() {
		// write out the updated element
		List<ContentCommand> elementOps = new ArrayList<ContentCommand>();

		elementOps.add(new SaveStateCommand());

		// Write out color 
		addColorOperators(elementOps);

		if (graphicsState.alphaOp != null)
			elementOps.add(graphicsState.alphaOp.copy());

		if (graphicsState.lineScaleOp != null)
			elementOps.add(graphicsState.lineScaleOp.copy());

		// The transform is written last so the color and width operators before it are not
		// affected by it.
		elementOps.add(new ConcatMatrixCommand(new AffineTransform(graphicsState.transform)));

		return elementOps;
	}

	protected void transformShapes(AffineTransform t, Vector<ContentChange> changes) {
		// if there is a marker change it
		if (marker != null) {
			GeneralPath gp = new GeneralPath(marker.getShape());
			gp.transform(t);
			changes.add(new MarkerShapeChange(marker, marker.getShape(), gp));
			marker.setShape((Shape) gp);
			graphicsState.shape = graphicsState.transform.createTransformedShape(gp);
		} else {
			try {
				// Brings the shape back to the element's space, applies t, then returns it to page
				// space; a non-invertible transform leaves the shape unchanged.
				AffineTransform trans = graphicsState.transform.createInverse();
				trans.preConcatenate(t);
				trans.preConcatenate(graphicsState.transform);

				graphicsState.shape = trans.createTransformedShape(graphicsState.shape);
			} catch (NoninvertibleTransformException e1) {
			}
		}

	}
}
