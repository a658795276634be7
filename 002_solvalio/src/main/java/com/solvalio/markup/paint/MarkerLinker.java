/*
 * Re-links graphic elements to marker commands in an operator vector and records each removal and
 * insertion as an action in changes. link first strips every existing MarkerCommand. Then, for
 * each element that needs a marker, it inserts a fresh one right before the element's command,
 * wrapping both in save/restore state unless a restore already follows. Elements that need no
 * marker get their marker cleared.
 */
package com.solvalio.markup.paint;

import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.MarkerCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.edit.actions.InsertContentCommand;
import com.solvalio.edit.actions.RemoveContentCommand;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.util.Vector;

public class MarkerLinker {

	private static void extractMarkers(Vector<ContentCommand> operators, Vector<ActionCommand> changes) {
		// Remove all existing markers
		synchronized (operators) {
			// Compacts in place: insPt is the next slot for a kept command, so kept commands shift
			// left in order. Each removal is logged with insPt, the marker's index once earlier
			// markers are gone. E.g. [A, M, B] keeps A at 0, logs M at 1, moves B to 1 and sizes
			// the list to 2.
			int insPt = 0;
			for (int i = 0; i < operators.size(); ++i) {
				ContentCommand op = operators.get(i);
				if (!(op instanceof MarkerCommand)) {
					if (insPt < i)
						operators.set(insPt, op);

					++insPt;
				} else {
					changes.add(new RemoveContentCommand(op, operators, insPt));
				}
			}
			operators.setSize(insPt);
		}
	}

	public static void link(Vector<ContentCommand> operators, Vector<GraphicElement> elements, Vector<ActionCommand> changes) {
		extractMarkers(operators, changes);

		for (int i = 0; i < elements.size(); ++i) {
			GraphicElement elem = elements.get(i);

			if (elem.needsMarker()) {
				// Create a new marker for the element
				MarkerCommand marker = elem.createMarker();
				synchronized (operators) {
					// Insert the marker right before the element; unless a Restore State operator
					// already follows the element, wrap both in a new Save/Restore State pair
					int idx = operators.indexOf(elem.getCommand());
					if (idx + 1 < operators.size() && operators.get(idx + 1) instanceof RestoreStateCommand) {
						changes.add(new InsertContentCommand(marker, operators, idx));
						operators.add(idx, marker);
					} else {
						// The restore goes in first at idx + 1, then the marker and the save both
						// at idx. The result reads save, marker, element command, restore, and
						// each logged index is the one at that insert's time.
						RestoreStateCommand restore = new RestoreStateCommand();
						changes.add(new InsertContentCommand(restore, operators, idx + 1));
						operators.add(idx + 1, restore);

						changes.add(new InsertContentCommand(marker, operators, idx));
						operators.add(idx, marker);

						SaveStateCommand save = new SaveStateCommand();
						changes.add(new InsertContentCommand(save, operators, idx));
						operators.add(idx, save);
					}

				}
				elem.marker = marker;
			} else {
				elem.marker = null;
			}
		}
	}

}
