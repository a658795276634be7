/*
 * Makes a set of reply annotations members of a root annotation's group, and can return each reply
 * to its previous thread. The constructor captures every reply's former parent and group flag, so
 * it must run before the grouping is applied; redo and undo both rely on those arrays, indexed
 * like replies. Redo detaches each reply from its former parent and attaches it to the root. Undo,
 * in reverse order, detaches each reply from the root and attaches it again to its former parent.
 * Both end in changed, which marks the document, sends a change event per annotation and passes
 * the thread to the listeners.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.actions.FilteredSelectionListener;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.util.Vector;

/**
 * Groups annotations: each of the replies becomes a member of the group of the root annotation
 * (/IRT to the root, /RT /Group), leaving the reply it was before; undo gives each its former
 * parent and reply type back. The filtered selection listeners (the comment panel) are told of the
 * new thread.
 */
public class GroupReplyEdit extends BaseEdit {
	private static final String GROUP = "Group"; //$NON-NLS-1$

	private final SelectableAnnotationComponent root;
	private final Vector<AnnotationComponent> replies;
	private final PDFNotesBean bean;
	private final Vector<FilteredSelectionListener> listeners;

	/** Per reply: the annotation it replied to before the grouping (null for none). */
	private final BaseAnnotation[] formerParents;
	/** Per reply: whether it was a group member (true) or a plain reply (false). */
	private final boolean[] formerGroup;

	public GroupReplyEdit(SelectableAnnotationComponent root, Vector<AnnotationComponent> replies, PDFNotesBean bean,
			Vector<FilteredSelectionListener> listeners) {
		this.root = root;
		this.replies = replies;
		this.bean = bean;
		this.listeners = listeners;
		// The arrays are sized and filled from replies here; if replies changed size later,
		// annotation(i) would no longer match the saved state at index i.
		formerParents = new BaseAnnotation[replies.size()];
		formerGroup = new boolean[replies.size()];
		for (int i = 0; i < replies.size(); i++) {
			BaseAnnotation reply = annotation(i);
			formerParents[i] = reply.getIRTAnnotation();
			formerGroup[i] = reply.isIRTGroup();
		}
	}

	private BaseAnnotation annotation(int i) {
		return replies.get(i).getAnnotation();
	}

	@Override
	public void redoEdit() throws PDFException {
		BaseAnnotation parent = root.getAnnotation();
		for (int i = 0; i < replies.size(); i++) {
			BaseAnnotation reply = annotation(i);
			// The saved parent and flag are used here; after an undo they describe the reply's
			// actual state again. Example: a reply already grouped under the root has the root as
			// former parent and true as flag, so it is taken out of the root's lists here and
			// added back just below, ending grouped as before.
			detach(reply, formerParents[i], formerGroup[i]);
			reply.setInReplyTo(parent, false);
			parent.addReply(GROUP, reply);
			// The thread of the root (its replies) is what the comment panel shows as the group.
			if (!parent.getReplies().contains(reply))
				parent.addReplyEntry(reply);
		}
		changed();
	}

	@Override
	public void undoEdit() throws PDFException {
		BaseAnnotation parent = root.getAnnotation();
		// Walks the replies in the reverse of the redo order.
		for (int i = replies.size() - 1; i >= 0; i--) {
			BaseAnnotation reply = annotation(i);
			parent.removeReply(GROUP, reply);
			parent.getReplies().remove(reply);
			if (formerParents[i] == null) {
				reply.clearInReplyTo();
			} else {
				// The flag passed is the inverse of the saved group flag, matching redo, which
				// passes false when it makes a group member.
				reply.setInReplyTo(formerParents[i], !formerGroup[i]);
				if (formerGroup[i])
					formerParents[i].addReply(GROUP, reply);
				// The contains test keeps a reply that is already in the former parent's list from
				// being entered twice.
				if (!formerParents[i].getReplies().contains(reply))
					formerParents[i].addReplyEntry(reply);
			}
		}
		changed();
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : Messages.getString("Group"); //$NON-NLS-1$
	}

	/**
	 * Takes the reply out of the lists of the annotation it replied to.
	 */
	private static void detach(BaseAnnotation reply, BaseAnnotation parent, boolean group) {
		// A reply with no former parent has no lists to leave.
		if (parent == null)
			return;
		if (group)
			parent.removeReply(GROUP, reply);
		parent.getReplies().remove(reply);
	}

	private void changed() {
		// The /IRT and /RT of annotations read from the file were changed in place.
		if (bean.getDocument() instanceof PDFDocumentImpl)
			((PDFDocumentImpl) bean.getDocument()).markChanged();
		// The root comes first in the thread, followed by the replies that are selectable
		// components. Other replies get no change event and are not passed to the listeners.
		Vector<SelectableAnnotationComponent> thread = new Vector<SelectableAnnotationComponent>();
		thread.add(root);
		for (int i = 0; i < replies.size(); i++) {
			if (replies.get(i) instanceof SelectableAnnotationComponent)
				thread.add((SelectableAnnotationComponent) replies.get(i));
		}
		for (int i = 0; i < thread.size(); i++)
			bean.documentChanged(new DocumentEvent(null, 12, thread.get(i).getAnnotation().getPageIndex(), thread.get(i).getAnnotation()));
		// A null listener vector is allowed and skips the notification.
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).threadSelected(thread);
	}
}
