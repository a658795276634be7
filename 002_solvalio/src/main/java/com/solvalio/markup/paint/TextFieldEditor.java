/*
 * Editor element for text held in a TextFieldContext. The constructor passes everything to
 * AbstractTextEditor, and calls updateBounds(true) only once that base state has been set up.
 */
package com.solvalio.markup.paint;

import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdf.content.commands.scene.SceneContext;

import java.util.List;
import java.util.Vector;

/**
 * Text shown with TJ (and the other text commands that have no editor of their own), as an element the editor can change.
 */
public class TextFieldEditor extends AbstractTextEditor {

	public TextFieldEditor(TextFieldContext content, SceneContext graphic, ContentState state, List<ContentCommand> contents, Vector<GraphicElement> elements, ContentList parents) {
		super(graphic, state, contents, elements, content, parents);
		updateBounds(true);
	}
}
