/*
 * Removes an image command as an undoable action, and can also take the image's name out of the
 * content's resources. The constructor fixes the index. Execute removes by that index and, when
 * resourceCleaned is set, removes the name too. Undo first writes a fresh name and sets it on the
 * command, then reinserts the command, so a redo removes the name the command now holds.
 */
package com.solvalio.editing.undo;

import com.solvalio.markup.paint.ContentState;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.util.List;

/**
 * Takes an image command out of a content list, and puts it back at its index on undo. When the
 * removal also cleaned the image's XObject out of the resources, undo names the image in the
 * content's resources again (and the command draws it under that name), and redo takes the name
 * out again.
 */
public class RemoveImageEdit implements ActionCommand {
	private ImageElement image;
	private List<ContentCommand> contents;
	private int index;
	private boolean resourceCleaned;
	private ContentState state;
	private String text;

	/**
	 * Made before the command leaves the list, so that its index is known.
	 */
	public RemoveImageEdit(ImageElement image, List<ContentCommand> contents, boolean resourceCleaned, ContentState state) {
		this.image = image;
		this.contents = contents;
		this.index = contents.indexOf(image);
		this.resourceCleaned = resourceCleaned;
		this.state = state;
	}

	@Override
	public void execute() throws PDFException {
		contents.remove(index);
		if (resourceCleaned)
			state.removeContent(image.getName());
	}

	@Override
	public void undo() throws PDFException {
		// writeReference may return a name other than the one the image had before; the command is
		// renamed to match it before it goes back into the list.
		if (resourceCleaned)
			image.setName(state.writeReference(image.getImage().getDict().getReference()));
		contents.add(index, image);
	}

	@Override
	public void setText(String txt) {
		text = txt;
	}

	@Override
	public String getDisplayName() {
		return text;
	}
}
