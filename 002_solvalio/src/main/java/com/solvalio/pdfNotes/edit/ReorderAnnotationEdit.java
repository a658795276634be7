/*
 * Reorders a group of annotations on the front annotation's page in three places: the page's
 * annotation list, the /Annots array of the page dictionary, and the z-order of their components
 * in the page view. Redo saves the former list and the raw /Annots entries before changing
 * anything, and undo restores both from them, so undo needs a redo before it. Annotations of the
 * group that sit on other pages are left out of the reorder, though changed still passes them to
 * the listeners.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.actions.FilteredSelectionListener;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

/**
 * Brings a group of selected annotations to the front of their page: the others keep their order
 * among themselves and the front annotation comes last, above them all, in the page's /Annots and
 * in the page view. Sent to the back, the group goes first instead, the front annotation lowest.
 * Undo puts the page's former order back. The filtered selection listeners (the comment panel) are
 * told of the group.
 */
public class ReorderAnnotationEdit extends BaseEdit {
	private final SelectableAnnotationComponent front;
	private final Vector<AnnotationComponent> others;
	private final PDFNotesBean bean;
	private final Vector<FilteredSelectionListener> listeners;
	/**
	 * Set only by the five-argument constructor; the four-argument one always brings the group to
	 * the front.
	 */
	private final boolean toBack;

	/** The page's annotations and /Annots entries as they stood before the edit. */
	private Vector<Annotation> formerOrder;
	private Vector<PdfObject> formerEntries;

	public ReorderAnnotationEdit(SelectableAnnotationComponent front, Vector<AnnotationComponent> others,
			PDFNotesBean bean, Vector<FilteredSelectionListener> listeners) {
		this(front, others, bean, listeners, false);
	}

	public ReorderAnnotationEdit(SelectableAnnotationComponent front, Vector<AnnotationComponent> others,
			PDFNotesBean bean, Vector<FilteredSelectionListener> listeners, boolean toBack) {
		this.toBack = toBack;
		this.front = front;
		this.others = others;
		this.bean = bean;
		this.listeners = listeners;
	}

	@Override
	public void redoEdit() throws PDFException {
		PDFPage page = front.getAnnotation().getPage();
		Vector<Annotation> annotations = page.getAnnotations();
		// May be null when the page dictionary has no /Annots; then only the annotation list and
		// the components are reordered.
		PdfArray annots = (PdfArray) page.getPageDictionary().get("Annots"); //$NON-NLS-1$
		formerOrder = new Vector<Annotation>(annotations);
		formerEntries = entries(annots);

		Vector<Component> group = new Vector<Component>();
		for (int i = 0; i < others.size(); i++) {
			// Only the others on the front annotation's page take part, since only that page's
			// list is rebuilt.
			if (others.get(i).getAnnotation().getPage() == page)
				group.add((Component) others.get(i));
		}
		// front is added last, so it is moved last and ends on top.
		group.add(front);

		// To the back, the front annotation goes first (lowest), the others after it in their order.
		if (toBack) {
			group.remove(front);
			group.add(0, front);
		}
		for (int i = 0; i < group.size(); i++) {
			BaseAnnotation ann = ((AnnotationComponent) group.get(i)).getAnnotation();
			annotations.remove(ann);
			// Example: the list [X, A, Y, B, F] with group [A, B, F] has each member removed and
			// appended in turn, giving [X, Y, A, B, F]. Sent to the back, the group [F, A, B] is
			// inserted at 0, 1 and 2, giving [F, A, B, X, Y].
			annotations.add(toBack ? i : annotations.size(), ann);
			if (annots != null) {
				// The entry is found by its dictionary's identity, and an annotation without an
				// entry is skipped. In the append case, annots.size() - 1 is evaluated before the
				// remove, so it equals the size after removal and the entry goes to the end.
				int index = indexOf(annots, ann);
				if (index >= 0)
					annots.add(toBack ? i : annots.size() - 1, annots.remove(index));
			}
		}
		// In Swing the component at index 0 is painted last, on top of its siblings, and the last
		// index first, below them all.
		for (int n = 0; n < group.size(); n++) {
			// To the front, each member is set to index 0 in group order, so front, set last, ends
			// on top. To the back, each goes to the last index in reverse group order, so front,
			// set last, ends lowest. Either way the components match the list order built above.
			Component c = group.get(toBack ? group.size() - 1 - n : n);
			Container parent = c.getParent();
			if (parent != null) {
				parent.setComponentZOrder(c, toBack ? parent.getComponentCount() - 1 : 0);
				parent.repaint();
			}
		}
		changed();
	}

	@Override
	public void undoEdit() throws PDFException {
		PDFPage page = front.getAnnotation().getPage();
		Vector<Annotation> annotations = page.getAnnotations();
		// Relies on the order saved by the last redo.
		annotations.clear();
		annotations.addAll(formerOrder);
		PdfArray annots = (PdfArray) page.getPageDictionary().get("Annots"); //$NON-NLS-1$
		if (annots != null) {
			// /Annots is emptied from the end, then refilled with the saved entries in their
			// former order.
			while (annots.size() > 0)
				annots.remove(annots.size() - 1);
			for (int i = 0; i < formerEntries.size(); i++)
				annots.add(formerEntries.get(i));
		}
		Container parent = front.getParent();
		if (parent != null) {
			// The page view's components go back into the page's order, the last on top.
			for (int i = 0; i < formerOrder.size(); i++) {
				// Components that are missing or in another container are left where they are.
				Component c = (Component) formerOrder.get(i).getComponent();
				if (c != null && c.getParent() == parent)
					parent.setComponentZOrder(c, 0);
			}
			parent.repaint();
		}
		changed();
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : Messages.getString(toBack ? "SendToBack" : "BringToFront"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Vector<PdfObject> entries(PdfArray annots) {
		Vector<PdfObject> entries = new Vector<PdfObject>();
		// Each entry is read with getRaw, and these same objects go back into /Annots on undo; a
		// null array gives an empty list.
		for (int i = 0; annots != null && i < annots.size(); i++)
			entries.add(annots.getRaw(i));
		return entries;
	}

	private static int indexOf(PdfArray annots, BaseAnnotation ann) throws PDFException {
		for (int i = 0; i < annots.size(); i++) {
			// Compared by identity with the annotation's dictionary.
			if (annots.get(i) == ann.getDictionary())
				return i;
		}
		return -1;
	}

	private void changed() {
		// The listeners get every selectable member of others, including those on other pages,
		// with front last.
		Vector<SelectableAnnotationComponent> selected = new Vector<SelectableAnnotationComponent>();
		for (int i = 0; i < others.size(); i++) {
			if (others.get(i) instanceof SelectableAnnotationComponent)
				selected.add((SelectableAnnotationComponent) others.get(i));
		}
		selected.add(front);
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).componentsSelected(selected);
	}
}
