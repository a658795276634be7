/*
 * Shared base for paintable graphic elements: reads fill color, stroke color and line width from
 * the element's graphic state and edits them by inserting commands just before the element's
 * command. Each insert is logged in changes, the graphic fields are updated to match, and
 * notifyChanged ends the edit. The original setting is put back after the element when a later
 * drawing at the same save depth would otherwise inherit the new one. getOperators and
 * transformShapes give subclasses a state block that redraws the element and a way to move its
 * shape.
 */
package com.solvalio.markup.paint;

import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.edit.actions.MarkerShapeChange;
import com.solvalio.pdf.content.commands.ColorSpaceCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.DrawingCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.scene.ColorState;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.color.RgbColorSpace;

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

	public abstract void applyColorChange(boolean flushTransform, Vector<ActionCommand> changes);

	public abstract void applyScaleChange(boolean flushTransform, Vector<ActionCommand> changes);

	/**
	 * toRGB yields a packed RGB int, which Color takes at full opacity.
	 */
	public Color getFillColor() {
		int clr = graphic.fillState.colorSpace.toRGB(graphic.fillComponents);
		return new Color(clr);
	}

	public Color getStrokeColor() {
		int clr = graphic.strokeState.colorSpace.toRGB(graphic.strokeComponents);
		return new Color(clr);
	}

	/**
	 * Does nothing for a non-editable element. Otherwise it scans the commands after the element
	 * to decide what must be restored, inserts an RGB color before the element's command and
	 * updates the matching fill or stroke fields.
	 */
	public void setColor(Color newColor, boolean fillColor, Vector<ActionCommand> changes) {
		if (isEditable() == false)
			return;

		int idx = contents.indexOf(getCommand());
		ColorState orgState;
		float[] orgComponents;
		if (fillColor == true) {
			orgState = graphic.fillState;
			orgComponents = graphic.fillComponents;
		} else {
			orgState = graphic.strokeState;
			orgComponents = graphic.strokeComponents;
		}

		// Add the new color and remove or reset old
		int cntSave = 0;
		// cntSave is the save depth relative to the element. cntOrg and cntCur hold the lowest
		// depth with a later same-side color or color space change, and with a color space change
		// alone, in force; MAX_VALUE means none.
		int cntOrg = Integer.MAX_VALUE;
		int cntCur = Integer.MAX_VALUE;

		boolean expanded = true;
		boolean hasOrg = true;
		for (int i = idx + 1; i < contents.size(); ++i) {
			Object op = contents.get(i);

			if (op instanceof DrawingCommand) {
				// A later drawing with no color space change in force would inherit the new space
				// (hasOrg false). With no color change either, it would inherit the new color too
				// (expanded false). E.g. [element, next path] with no saves sets both to false at
				// depth 0.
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
				// Leaving the depth where an override was seen ends that override.
				if (cntSave == cntOrg)
					cntOrg = Integer.MAX_VALUE;

				if (cntSave == cntCur)
					cntCur = Integer.MAX_VALUE;

				// handle nesting
				if (cntSave <= 0)
					break;

				--cntSave;
			} else if (op instanceof ColorSpaceCommand) {
				ColorSpaceCommand op2 = (ColorSpaceCommand) op;

				// The stroke flag is the opposite of fillColor, so this matches a change on the
				// side being edited.
				if (op2.isStroke() != fillColor) {
					if (cntSave < cntOrg)
						cntOrg = cntSave;

					if (cntSave < cntCur)
						cntCur = cntSave;
				}
			} else if (op instanceof SetColorCommand) {
				SetColorCommand op2 = (SetColorCommand) op;

				if (op2.isStroke() != fillColor) {
					if (cntSave < cntOrg)
						cntOrg = cntSave;
				}
			}
		}

		if (hasOrg)
			expanded = true;

		if (orgState.colorSpace == RgbColorSpace.getInstance()) {
			// Components run from 0 to 1, e.g. (255, 128, 0) gives 1.0, about 0.502 and 0.
			float[] comp = new float[] { newColor.getRed() / 255.0f, newColor.getGreen() / 255.0f, newColor.getBlue() / 255.0f };
			SetColorCommand op = new SetColorCommand(comp, null, !fillColor, fillColor ? "scn" : "SCN");
			changes.add(new InsertContentCommand(op, contents, idx));
			// The element's command now sits at idx + 1, so idx + 2 is just after it.
			contents.add(idx, op);

			if (fillColor == true)
				graphic.fillComponents = comp;
			else
				graphic.strokeComponents = comp;

			// Put the original components back after the element so later drawing keeps its color.
			if (expanded == false) {
				op = new SetColorCommand(orgComponents, null, !fillColor, fillColor ? "scn" : "SCN");
				changes.add(new InsertContentCommand(op, contents, idx + 2));
				contents.add(idx + 2, op);
			}
		} else {
			// Change to RGB
			float[] comp = new float[] { newColor.getRed() / 255.0f, newColor.getGreen() / 255.0f, newColor.getBlue() / 255.0f };
			SetColorCommand op = new SetColorCommand(comp, null, !fillColor);
			changes.add(new InsertContentCommand(op, contents, idx));
			contents.add(idx, op);

			if (fillColor == true) {
				graphic.fillComponents = comp;
				graphic.fillState = new ColorState(RgbColorSpace.getInstance());
			} else {
				graphic.strokeComponents = comp;
				graphic.strokeState = new ColorState(RgbColorSpace.getInstance());
			}

			// Reset Color Space
			if (expanded == false && hasOrg == false) {
				// Reached only when expanded is false, which implies hasOrg is false, so both
				// space and color are restored. A pattern space needs its own color space command
				// before the components.
				if (orgState.pattern != null) {
					// Use an Pattern colorspace
					ColorSpaceCommand op1 = new ColorSpaceCommand(orgState.colorSpace, orgState.pattern, !fillColor);
					changes.add(new InsertContentCommand(op1, contents, idx + 2));
					contents.add(idx + 2, op1);

					SetColorCommand op2 = new SetColorCommand(orgComponents, null, !fillColor, fillColor ? "scn" : "SCN");
					changes.add(new InsertContentCommand(op2, contents, idx + 3));
					contents.add(idx + 3, op2);
				} else {
					// Use an non pattern colorspace
					SetColorCommand op1 = new SetColorCommand(orgComponents, orgState.colorSpace, !fillColor);
					changes.add(new InsertContentCommand(op1, contents, idx + 2));
					contents.add(idx + 2, op1);
				}
			} else if (hasOrg == false) {
				// Restore the original color space only
				ColorSpaceCommand op1 = new ColorSpaceCommand(orgState.colorSpace, orgState.pattern, !fillColor);
				changes.add(new InsertContentCommand(op1, contents, idx + 2));
				contents.add(idx + 2, op1);
			}
		}

		notifyChanged(false, changes);
	}

	/**
	 * Width times the transform's scale, snapped to a whole number when within 0.0001. E.g. width
	 * 0.5 under a 2x transform gives 1; with no width command the result is 1.
	 */
	public float getScale() {
		float scale = 1.0f;
		if (graphic.lineScaleOp != null) {
			scale = (float) (graphic.lineScaleOp.getWidth() * getLineScale());
			if (Math.abs(scale - Math.round(scale)) < 0.0001)
				scale = Math.round(scale); // correct Javas rounding errors

		}
		return scale;
	}

	/**
	 * Sets the line width, adjusted for the scale of the current transform.
	 */
	public void setScale(float scale, Vector<ActionCommand> changes) {
		if (isEditable() == false)
			return;


		// Converts to user space, e.g. 3 under a 2x transform becomes a width of 1.5.
		scale = (float) (scale / getLineScale());

		int idx = contents.indexOf(getCommand());

		// Remember old setting
		float org = -1;
		// -1 marks that no width was set before, so nothing is restored.
		if (graphic.lineScaleOp != null)
			org = graphic.lineScaleOp.getWidth();

		graphic.lineScaleOp = new LineWidthCommand(scale);
		changes.add(new InsertContentCommand(graphic.lineScaleOp, contents, idx));
		contents.add(idx, graphic.lineScaleOp);

		// If there is an original add it after the change,
		// unless a later operator at the same level overrides it anyway
		if (org >= 0) {
			if (hasSubsequent(LineWidthCommand.class)) {
				LineWidthCommand op = new LineWidthCommand(org);
				changes.add(new InsertContentCommand(op, contents, idx + 2));
				contents.add(idx + 2, op);
			}
		}

		notifyChanged(true, changes);
	}

	/**
	 * Get the scale of the current transform
	 */
	private double getLineScale() {
		// The length of the unit vector (0, 1) under the transform, e.g. 2 for a scale of 2 and
		// 1 for a rotation; a singular transform gives 1.0 so widths are not divided by zero.
		AffineTransform t = new AffineTransform(graphic.transform);
		Point2D.Double pt = new Point2D.Double(0, 1);		
		// deltaTransform leaves out the translation, so moving the element does not change the
		// scale.
		t.deltaTransform(pt, pt);
		double th = Point2D.distance(0, 0, pt.x, pt.y);

		if (th == 0)
			return 1.0;
		else
			return th;
	}

	/**
	 * True when the first relevant command after the element at its own save depth is a drawing,
	 * or when the list ends. False when a clazz command at that depth, or the restore closing the
	 * enclosing state, comes first.
	 */
	private boolean hasSubsequent(Class<?> clazz) {
		// Make sure there are no additional instances
		int cnt = 0;
		for (int i = 1 + contents.indexOf(getCommand()); i < contents.size(); ++i) {
			Object op = contents.get(i);
			if (op instanceof DrawingCommand) {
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
	 * Pattern colors are written as their RGB equivalent; others keep their space and components.
	 * E.g. a packed 0xFF8000 unpacks to 1.0, about 0.502 and 0.
	 */
	private void addColorOperators(List<ContentCommand> ops) {
		// Write out color 
		if (graphic.fillState.pattern != null) {
			int clr = graphic.fillState.colorSpace.toRGB(graphic.fillComponents);
			float[] comp = new float[] { ((clr >> 16) & 0xff) / 255.0f, ((clr >> 8) & 0xff) / 255.0f, (clr & 0xff) / 255.0f };
			ops.add(new SetColorCommand(comp, null, false));
		} else {
			ops.add(new SetColorCommand(graphic.fillComponents, graphic.fillState.colorSpace, false));
		}

		if (graphic.strokeState.pattern != null) {
			int clr = graphic.strokeState.colorSpace.toRGB(graphic.strokeComponents);
			float[] comp = new float[] { ((clr >> 16) & 0xff) / 255.0f, ((clr >> 8) & 0xff) / 255.0f, (clr & 0xff) / 255.0f };
			ops.add(new SetColorCommand(comp, null, true));
		} else {
			ops.add(new SetColorCommand(graphic.strokeComponents, graphic.strokeState.colorSpace, true));
		}
	}

	/**
	 * Builds, in order, a save state, the fill and stroke colors, copies of any alpha and line
	 * width commands, and a concat-matrix command with the current transform.
	 */
	protected List<ContentCommand> getOperators() {
		// write out the updated element
		List<ContentCommand> elementOps = new ArrayList<ContentCommand>();

		elementOps.add(new SaveStateCommand());

		// Write out color 
		addColorOperators(elementOps);

		if (graphic.alphaOp != null)
			elementOps.add(graphic.alphaOp.copy());

		if (graphic.lineScaleOp != null)
			elementOps.add(graphic.lineScaleOp.copy());

		elementOps.add(new ConcatMatrixCommand(new AffineTransform(graphic.transform)));

		return elementOps;
	}

	protected void transformShapes(AffineTransform t, Vector<ActionCommand> changes) {
		// if there is a marker change it
		if (marker != null) {
			// The marker shape is moved by t and logged, and the shape is rebuilt from it through
			// the element's transform.
			GeneralPath gp = new GeneralPath(marker.getShape());
			gp.transform(t);
			changes.add(new MarkerShapeChange(marker, marker.getShape(), gp));
			marker.setShape((Shape) gp);
			graphic.shape = graphic.transform.createTransformedShape(gp);
		} else {
			// Maps the shape back to user space, applies t there and maps it forward again
			// (transform · t · inverse). A singular transform leaves the shape unchanged.
			try {
				AffineTransform trans = graphic.transform.createInverse();
				trans.preConcatenate(t);
				trans.preConcatenate(graphic.transform);

				graphic.shape = trans.createTransformedShape(graphic.shape);
			} catch (NoninvertibleTransformException e1) {
			}
		}

	}
}
