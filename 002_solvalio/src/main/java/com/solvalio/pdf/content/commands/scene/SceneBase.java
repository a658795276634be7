package com.solvalio.pdf.content.commands.scene;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.AlphaCommand;
import com.solvalio.pdf.content.commands.ClipCommand;
import com.solvalio.pdf.content.commands.ColorSpaceCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.Element2;
import com.solvalio.pdf.content.commands.ExtGStateCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.GraphicsStateParameter;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.PatternColorCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdfViewer.color.PatternColorSpace;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Stack;

/**
 * Walks a content list keeping the graphics state (transformation, clip, colours, line width,
 * alpha) as the commands set it, and hands each element it reaches to the subclass with the state
 * it is drawn in: context.shape is then the element's outline in the scene's space (a path's path,
 * an image's unit square, a form's bounds, a shading's clip; null for text and PostScript).
 */
public abstract class SceneBase {
	protected SceneContext context;
	private Stack<SceneContext> savedStates = new Stack<SceneContext>();

	/**
	 * A scene of a page, clipped to its crop box.
	 */
	public SceneBase(Rectangle2D cropBox) {
		context = new SceneContext(cropBox);
	}

	/**
	 * A scene that goes on from a state, such as the content of a form drawn in it.
	 */
	public SceneBase(SceneContext context) {
		this.context = context;
	}

	protected abstract void handleElement(Element2 element);

	protected abstract void handleForm(FormElement form) throws PDFException;

	public void process(List<ContentCommand> commands) throws PDFException {
		for (int i = 0; i < commands.size(); i++) {
			ContentCommand command = commands.get(i);
			if (command instanceof SaveStateCommand) {
				savedStates.push(context.copy());
			} else if (command instanceof RestoreStateCommand) {
				// an unbalanced Q keeps the state
				if (!savedStates.isEmpty()) {
					context = savedStates.pop();
				}
			} else if (command instanceof ConcatMatrixCommand) {
				context.transform.concatenate(((ConcatMatrixCommand) command).getMatrix());
			} else if (command instanceof ClipCommand) {
				Area clip = new Area(context.transform.createTransformedShape(((ClipCommand) command).getPath()));
				if (context.clip != null) {
					clip.intersect(new Area(context.clip));
				}
				context.clip = clip;
			} else if (command instanceof ColorSpaceCommand) {
				ColorSpaceCommand cs = (ColorSpaceCommand) command;
				ColorState state = new ColorState(cs.getColorSpace());
				if (cs.getColorSpace() instanceof PatternColorSpace) {
					state.pattern = cs.getOperand();
				}
				// selecting a colour space also selects its initial colour
				if (cs.isStroke()) {
					context.strokeState = state;
					context.strokeComponents = cs.getColorSpace().getDefaultColor();
				} else {
					context.fillState = state;
					context.fillComponents = cs.getColorSpace().getDefaultColor();
				}
			} else if (command instanceof SetColorCommand) {
				SetColorCommand color = (SetColorCommand) command;
				if (color.isStroke()) {
					if (color.getColorSpace() != null) {
						context.strokeState = new ColorState(color.getColorSpace());
					}
					context.strokeComponents = color.getComponents();
				} else {
					if (color.getColorSpace() != null) {
						context.fillState = new ColorState(color.getColorSpace());
					}
					context.fillComponents = color.getComponents();
				}
			} else if (command instanceof PatternColorCommand) {
				PatternColorCommand color = (PatternColorCommand) command;
				if (color.getComponents() != null) {
					if (color.isStroke()) {
						context.strokeComponents = color.getComponents();
					} else {
						context.fillComponents = color.getComponents();
					}
				}
			} else if (command instanceof LineWidthCommand) {
				context.lineScaleOp = (LineWidthCommand) command;
			} else if (command instanceof ExtGStateCommand) {
				ExtGStateCommand gs = (ExtGStateCommand) command;
				for (GraphicsStateParameter parameter : gs.getParameters()) {
					if (parameter instanceof LineWidthCommand) {
						context.lineScaleOp = (LineWidthCommand) parameter;
					} else if (parameter instanceof AlphaCommand) {
						context.alphaOp = gs;
					}
				}
			} else if (command instanceof FormElement) {
				FormElement form = (FormElement) command;
				context.shape = context.transform.createTransformedShape(form.getAppearanceForm().getBounds());
				handleForm(form);
			} else if (command instanceof Element2) {
				context.shape = outline((Element2) command);
				handleElement((Element2) command);
			}
		}
	}

	private Shape outline(Element2 element) {
		if (element instanceof PathCommand) {
			return context.transform.createTransformedShape(((PathCommand) element).getPath());
		} else if (element instanceof ImageElement) {
			// images are drawn into the unit square of their user space
			return context.transform.createTransformedShape(new Rectangle2D.Double(0, 0, 1, 1));
		} else if (element instanceof ShadingCommand) {
			return context.clip;
		}
		return null;
	}
}
