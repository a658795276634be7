/*
 * Runs the scene processing inherited from SceneBase over a command list and collects each text
 * element as a PlacedText together with the current graphics state and transform. Forms are
 * handled by a nested collector built on a copy of the context with the form's matrix
 * concatenated. Its results are appended in order.
 */
package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.DrawingCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.shape.content.TextElement;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.scene.SceneBase;
import com.solvalio.pdf.content.commands.scene.SceneContext;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * Collects the text elements of a content stream, including those inside
 * forms, each with its graphics state and transform
 */
public class ElementCollector extends SceneBase {
	/**
	 * Recreated by each collect call; handleElement adds to whichever vector the latest call
	 * created.
	 */
	private Vector<PlacedText> elements;
	
	public ElementCollector(Rectangle2D bboxFormSpace) {
		super(bboxFormSpace);
	}

	public ElementCollector(SceneContext context) {
		super(context);
	}

	public Vector<PlacedText> collect(List<ContentCommand> contentCommands)
			throws PDFException {
		elements = new Vector<PlacedText>();
		process(contentCommands);
		return elements;
	}

	@Override
	protected void handleElement(DrawingCommand element) {
		if (element instanceof TextElement) {
			// The current clip is written into the graphics state before that state is captured
			// with the text.
			state.graphicsState.clip = state.clipStack.getClip();
			elements.add(new PlacedText((TextElement)element, state.graphicsState, state.transform));
		}
	}

	@Override
	protected void handleForm(FormElement form) throws PDFException {
		// The nested collector gathers the form's text under the combined transform, and its
		// results follow what has already been collected.
		SceneContext context = this.context.copy();
		context.transform.concatenate(form.getAppearanceForm().getMatrix());
		ElementCollector sceneBuilder = new ElementCollector(context);
		elements.addAll(sceneBuilder.collect(form.getAppearanceForm().getCommands()));
	}

}
