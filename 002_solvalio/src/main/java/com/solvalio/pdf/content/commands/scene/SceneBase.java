/*
 * Drives the processing of a content command list. process updates a SceneContext for each state
 * command, passes text operators to processText, and sends the rest to processElement, which sets
 * context.shape and calls the abstract handleElement or handleForm. q pushes a copy of the context
 * and Q pops it, so a reference kept from before a Q no longer is the scene's context. After each
 * piece of text is handed on, advanceText moves the text matrix past it so the next text starts at
 * its end.
 */
package com.solvalio.pdf.content.commands.scene;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.AlphaCommand;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.CharSpacingCommand;
import com.solvalio.pdf.content.commands.ClipCommand;
import com.solvalio.pdf.content.commands.ColorSpaceCommand;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DrawingCommand;
import com.solvalio.pdf.content.commands.ExtGStateCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.GraphicsStateParameter;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.content.commands.HorizontalScaleCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.MoveTextCommand;
import com.solvalio.pdf.content.commands.NextLineCommand;
import com.solvalio.pdf.content.commands.NextLineShowTextCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.PatternColorCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdf.content.commands.ShowTextAdjustedCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdf.content.commands.TextLeadingCommand;
import com.solvalio.pdf.content.commands.TextRenderingModeCommand;
import com.solvalio.pdf.content.commands.TextRiseCommand;
import com.solvalio.pdf.content.commands.TransformCommand;
import com.solvalio.pdf.content.commands.WordSpacingCommand;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdfViewer.color.PatternColorSpace;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Stack;

/**
 * Walks a content list keeping the graphics state (transformation, clip, colours, line width,
 * alpha, text state and font) as the commands set it, and hands each element it reaches to the
 * subclass with the state it is drawn in: context.shape is then the element's outline in the
 * scene's space (a path's path, an image's unit square, a form's bounds, a shading's clip; null
 * for text and PostScript). Text starts where the text before it ended.
 */
public abstract class SceneBase {
	/**
	 * The live state: on Q it is replaced by the copy pushed at the matching q, and all other
	 * commands change it in place.
	 */
	protected SceneContext context;
	/**
	 * Holds one copy per q not yet closed. Each scene has its own stack, so a scene built from a
	 * context starts with nothing saved.
	 */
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
		// The given context is used, not copied, so changes made by this scene show in the
		// caller's state.
		this.context = context;
	}

	protected abstract void handleElement(DrawingCommand element);

	protected abstract void handleForm(FormElement form) throws PDFException;

	public void process(List<ContentCommand> commands) throws PDFException {
		for (int i = 0; i < commands.size(); i++) {
			ContentCommand command = commands.get(i);
			if (command instanceof SaveStateCommand) {
				// A copy and not the context itself, because later commands change the context in
				// place.
				savedStates.push(context.copy());
			} else if (command instanceof RestoreStateCommand) {
				// an unbalanced Q keeps the state
				if (!savedStates.isEmpty()) {
					context = savedStates.pop();
				}
			} else if (command instanceof ConcatMatrixCommand) {
				// concatenate applies the cm matrix before the current transformation, so later
				// coordinates pass through cm first.
				context.transform.concatenate(((ConcatMatrixCommand) command).getMatrix());
			} else if (command instanceof ClipCommand) {
				// The clip path is mapped into scene space before the intersection, so clips set
				// under different matrices combine. For example, a clip of 0 0 10 10 under a scale
				// of 2 becomes 0 0 20 20 and is then intersected with the old clip.
				Area clip = new Area(context.transform.createTransformedShape(((ClipCommand) command).getPath()));
				if (context.clip != null) {
					clip.intersect(new Area(context.clip));
				}
				context.clip = clip;
			} else if (command instanceof ColorSpaceCommand) {
				ColorSpaceCommand cs = (ColorSpaceCommand) command;
				// A fresh ColorState each time, so pattern stays null unless this space is a
				// Pattern space.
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
					// Null for sc and scn, which keep the colour space. g, rg and k, or a colour
					// space the command was built with, replace it.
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
				// The pattern name is not kept. Only an uncoloured pattern's components change the
				// colour, and the Pattern space set by cs or CS stays.
				if (color.getComponents() != null) {
					if (color.isStroke()) {
						context.strokeComponents = color.getComponents();
					} else {
						context.fillComponents = color.getComponents();
					}
				}
			} else if (command instanceof LineWidthCommand) {
				// The command itself is kept, for the subclass to read.
				context.lineScaleOp = (LineWidthCommand) command;
			} else if (command instanceof ExtGStateCommand) {
				ExtGStateCommand gs = (ExtGStateCommand) command;
				for (GraphicsStateParameter parameter : gs.getParameters()) {
					if (parameter instanceof LineWidthCommand) {
						context.lineScaleOp = (LineWidthCommand) parameter;
					} else if (parameter instanceof AlphaCommand) {
						// For alpha the whole ExtGState command is kept, not the parameter. A
						// later gs holding alpha replaces it, and one without alpha keeps the
						// earlier one.
						context.alphaOp = gs;
					}
				}
			} else if (!processText(command)) {
				processElement(command);
			}
		}
	}

	/**
	 * Keeps the text state as the text operators set it; false for any other command. The
	 * operators that show text and move to the next line (' and ") move it before the text is
	 * handed on.
	 */
	private boolean processText(ContentCommand command) {
		TextState text = context.textState;
		if (command instanceof BeginTextCommand) {
			text.setTextMatrix(new AffineTransform());
		} else if (command instanceof TransformCommand) {
			text.setTextMatrix(((TransformCommand) command).getTransform());
		} else if (command instanceof MoveTextCommand) {
			MoveTextCommand move = (MoveTextCommand) command;
			if (move.isSetLeading()) {
				// TD sets the leading to minus its y offset before moving: TD 0 -14 makes the
				// leading 14, and a later T* then moves by 0 -14.
				text.scale = -move.getY();
			}
			text.moveLine(move.getX(), move.getY());
		} else if (command instanceof NextLineCommand) {
			// T* is a move of 0 and minus the leading, which is held in text.scale.
			text.moveLine(0, -text.scale);
		} else if (command instanceof CharSpacingCommand) {
			text.charSpacing = ((CharSpacingCommand) command).getCharSpacing();
		} else if (command instanceof WordSpacingCommand) {
			text.wordSpacing = ((WordSpacingCommand) command).getWordSpacing();
		} else if (command instanceof HorizontalScaleCommand) {
			text.horizontalScale = ((HorizontalScaleCommand) command).getHorizontalScale();
		} else if (command instanceof TextLeadingCommand) {
			text.scale = ((TextLeadingCommand) command).getLeading();
		} else if (command instanceof TextRiseCommand) {
			text.rise = ((TextRiseCommand) command).getRise();
		} else if (command instanceof TextRenderingModeCommand) {
			text.renderMode = ((TextRenderingModeCommand) command).getMode();
		} else if (command instanceof SetFontCommand) {
			((SetFontCommand) command).applyTo(context);
		} else if (command instanceof ShowTextAdjustedCommand) {
			ShowTextAdjustedCommand show = (ShowTextAdjustedCommand) command;
			// The " spacings take effect before its own string is measured, because advanceText
			// reads them from the text state.
			text.wordSpacing = show.getWordSpacing();
			text.charSpacing = show.getCharSpacing();
			text.moveLine(0, -text.scale);
			// Returning false sends the command on to processElement, now on its new line, so it
			// is drawn and advanced there.
			return false;
		} else if (command instanceof NextLineShowTextCommand) {
			text.moveLine(0, -text.scale);
			return false;
		} else {
			return false;
		}
		return true;
	}

	private void processElement(ContentCommand command) throws PDFException {
		if (command instanceof FormElement) {
			FormElement form = (FormElement) command;
			// A form's outline is its bounds mapped into scene space, and forms get no text
			// advance.
			context.shape = context.transform.createTransformedShape(form.getAppearanceForm().getBounds());
			handleForm(form);
		} else if (command instanceof DrawingCommand) {
			context.shape = outline((DrawingCommand) command);
			handleElement((DrawingCommand) command);
			// Text is advanced after handleElement, so the subclass sees the text matrix at the
			// start of the text.
			if (command instanceof TextFieldContext) {
				advanceText((TextFieldContext) command);
			}
		}
	}

	/**
	 * Moves the text matrix past the shown text, so the next text starts where this one ends: the
	 * width of each string in the current font with the spacing and horizontal scaling, and the
	 * adjustments of an array, which are in thousandths of the font size and move the other way.
	 */
	private void advanceText(TextFieldContext text) {
		TextState state = context.textState;
		// With no font set nothing can be measured, so the matrix stays where it is.
		if (state.font == null) {
			return;
		}
		// The layout carries the text state's spacing, horizontal scale, leading, rise and mode
		// into measureChars.
		LayoutContext layout = new LayoutContext();
		layout.setCharSpacing(state.charSpacing);
		layout.setWordSpacing(state.wordSpacing);
		layout.setHorizontalScale(state.horizontalScale);
		layout.setLeading(state.scale);
		layout.setRise(state.rise);
		layout.setRenderMode(state.renderMode);

		// The one-string commands measure their chars directly, while the TJ case walks the array.
		if (text instanceof ShowTextCommand) {
			advance(state, state.font.measureChars(((ShowTextCommand) text).getChars(), layout));
		} else if (text instanceof NextLineShowTextCommand) {
			advance(state, state.font.measureChars(((NextLineShowTextCommand) text).getChars(), layout));
		} else if (text instanceof ShowTextAdjustedCommand) {
			advance(state, state.font.measureChars(((ShowTextAdjustedCommand) text).getChars(), layout));
		} else if (text.getTextArray() != null) {
			PdfArray array = text.getTextArray();
			for (int i = 0; i < array.size(); i++) {
				PdfObject item = array.getEntry(i);
				if (item instanceof PDFString) {
					advance(state, state.font.measureChars(((PDFString) item).getChars(), layout));
				} else if (item instanceof PdfNumber) {
					// Worked example: an adjustment of -250 with a font of size 10 gives
					// 250/1000*10 = 2.5, so the matrix moves 2.5 forward. That is multiplied by
					// the horizontal scale unless the font is vertical, and a positive number
					// moves it back.
					double shift = -PdfUtil.toDouble(item) / 1000.0 * state.font.getSize();
					advance(state, state.font.isVertical() ? shift : shift * state.horizontalScale);
				}
			}
		}
	}

	private static void advance(TextState state, double width) {
		// Vertical fonts advance down the y axis and the others along x. translate acts before the
		// matrix, so the move is in text space.
		if (state.font.isVertical()) {
			state.getTextMatrix().translate(0, -width);
		} else {
			state.getTextMatrix().translate(width, 0);
		}
	}

	private Shape outline(DrawingCommand element) {
		if (element instanceof PathCommand) {
			return context.transform.createTransformedShape(((PathCommand) element).getPath());
		} else if (element instanceof ImageElement) {
			// images are drawn into the unit square of their user space
			return context.transform.createTransformedShape(new Rectangle2D.Double(0, 0, 1, 1));
		} else if (element instanceof ShadingCommand) {
			// sh paints the whole clipping area, so the clip is the shading's outline; it is null
			// if the context has no clip.
			return context.clip;
		}
		// Text, PostScript XObjects and any other drawing command get a null outline.
		return null;
	}
}
