/*
 * Turns a list of content commands into a vector of graphic elements. Path, image, shading, text
 * field and XObject commands each get one wrapper, and each form gets a group element.
 * buildElements stores the list, starts a fresh element vector, resets the content state and runs
 * process over the list, and the handle overrides append to that vector. Every element receives
 * the same scene context, state, full operator list, element vector and owning list.
 */
package com.solvalio.markup.paint;

import com.solvalio.graphics.PageHelper;
import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DrawingCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdf.content.commands.XObjectElement;
import com.solvalio.pdf.content.commands.scene.SceneBase;
import com.solvalio.pdf.content.commands.scene.SceneContext;

import java.util.List;
import java.util.Vector;

public class ElementBuilder extends SceneBase {
	/**
	 * The list last passed to buildElements; every element created during that run receives this
	 * same list.
	 */
	List<ContentCommand> operators;

	Vector<GraphicElement> elements;

	/**
	 * One object passed by reference to every element the builder creates; it is reset at the
	 * start of each buildElements call.
	 */
	private ContentState state;
	private ContentList owner;

	/**
	 * This constructor reads the state from the page through PageHelper. The other two take a
	 * given state, and the last also takes a scene context instead of the page's crop box.
	 */
	public ElementBuilder(PdfPage page, ContentList owningList) {
		super(page.getCropBox());
		state = PageHelper.getContentState(page);

		owner = owningList;
	}

	public ElementBuilder(PdfPage page, ContentState state, ContentList owningList) {
		super(page.getCropBox());
		this.state = state;

		owner = owningList;
	}

	public ElementBuilder(SceneContext context, ContentState state, ContentList owningList) {
		super(context);
		this.state = state;

		owner = owningList;
	}

	public Vector<GraphicElement> buildElements(List<ContentCommand> operators) throws PDFException {
		this.operators = operators;
		elements = new Vector<GraphicElement>();
		// Reset so that a second run on the same builder does not start from where the previous
		// list left the state.
		state.reset();
		process(operators);
		return elements;
	}

	@Override
	protected void handleElement(DrawingCommand element) {
		// Drawing commands of any other type add no element.
		if (element instanceof PathCommand) {
			elements.add(new PathPgo((PathCommand) element, context, state, operators, elements,
					owner));
		} else if (element instanceof ImageElement) {
			elements.add(new ImagePgo((ImageElement) element, context, state, operators, elements, owner));
		} else if (element instanceof ShadingCommand) {
			elements.add(new ShadingPgo((ShadingCommand) element, context, state, operators, elements, owner));
		} else if (element instanceof TextFieldContext) {
			if (!isSkipped((TextFieldContext) element))
				elements.add(new TextFieldEditor((TextFieldContext) element, context, state, operators, elements, owner));
		} else if (element instanceof XObjectElement) {
			elements.add(new XObjectGraphicElement((XObjectElement) element, context, state, operators, elements, owner));
		}
	}

	/**
	 * Text shown while no font is set (no Tf before it) has no glyphs to lay out, so it is left
	 * out of the elements.
	 */
	private boolean isSkipped(TextFieldContext text) {
		return context.fontOp == null || context.textState.font == null;
	}

	@Override
	protected void handleForm(FormElement form) throws PDFException {
		// A form is a group of the elements its own content draws.
		elements.add(new GroupElement(form, context, state, operators, elements, owner));
	}

}
