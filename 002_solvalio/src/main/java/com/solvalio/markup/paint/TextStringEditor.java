package com.solvalio.markup.paint;

import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.content.commands.scene.SceneContext;

import java.util.List;
import java.util.Vector;

/**
 * Text shown as one string with Tj, as an element the editor can change.
 */
public class TextStringEditor extends AbstractTextEditor {

	/**
	 * Hands the ShowTextCommand to AbstractTextEditor, then calls updateBounds(true) once the base
	 * fields exist.
	 */
	public TextStringEditor(ShowTextCommand content, SceneContext graphic, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements, ContentList parents) {
		super(graphic, state, contents, elements, content, parents);
		updateBounds(true);
	}
}
