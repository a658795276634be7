package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.util.Vector;

/**
 * Ungroups annotations, the reverse of GroupReplyEdit: each selected group member leaves its
 * group, and a selected group root lets all its members go (their /IRT and /RT /Group are
 * removed). Undo puts each member back into the group it left.
 */
public class UngroupEdit extends BaseEdit {
	private static final String GROUP = "Group"; //$NON-NLS-1$

	private final PDFNotesBean bean;
	/** The group roots and, at the same index, the members that leave them. */
	private final Vector<BaseAnnotation> roots = new Vector<BaseAnnotation>();
	private final Vector<BaseAnnotation> members = new Vector<BaseAnnotation>();

	public UngroupEdit(Vector<AnnotationComponent> selected, PDFNotesBean bean) {
		this.bean = bean;
		for (int i = 0; i < selected.size(); i++) {
			BaseAnnotation ann = selected.get(i).getAnnotation();
			if (ann.isIRTGroup() && ann.getIRTAnnotation() != null)
				add(ann.getIRTAnnotation(), ann);
			Vector<?> group = ann.getRepliesOfType(GROUP);
			for (int j = 0; group != null && j < group.size(); j++)
				add(ann, (BaseAnnotation) group.get(j));
		}
	}

	private void add(BaseAnnotation root, BaseAnnotation member) {
		if (!members.contains(member)) {
			roots.add(root);
			members.add(member);
		}
	}

	@Override
	public void redoEdit() throws PDFException {
		for (int i = 0; i < members.size(); i++) {
			roots.get(i).removeReply(GROUP, members.get(i));
			roots.get(i).getReplies().remove(members.get(i));
			members.get(i).clearInReplyTo();
		}
		changed();
	}

	@Override
	public void undoEdit() throws PDFException {
		for (int i = members.size() - 1; i >= 0; i--) {
			members.get(i).setInReplyTo(roots.get(i), false);
			roots.get(i).addReply(GROUP, members.get(i));
			if (!roots.get(i).getReplies().contains(members.get(i)))
				roots.get(i).addReplyEntry(members.get(i));
		}
		changed();
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : Messages.getString("UnGroup"); //$NON-NLS-1$
	}

	private void changed() {
		// The /IRT and /RT of annotations read from the file were changed in place.
		if (bean.getDocument() instanceof PDFDocumentImpl)
			((PDFDocumentImpl) bean.getDocument()).markChanged();
		for (int i = 0; i < members.size(); i++) {
			bean.documentChanged(new DocumentEvent(null, 12, members.get(i).getPageIndex(), members.get(i)));
			bean.documentChanged(new DocumentEvent(null, 12, roots.get(i).getPageIndex(), roots.get(i)));
		}
	}
}
