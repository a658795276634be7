/*
 * Builds the comment tree of a document from its annotations. buildTree walks the pages in order,
 * first calling linkReplies so that every annotation with an in-reply-to entry is joined to its
 * parent on the same page, then placing each annotation isListed accepts under the page, in a
 * group node or alone; addChildNodes hangs the replies below each one, recursively.
 */
package com.solvalio.pdf.annotations.text;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.PopupAnnotation;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.util.AnnotationFilter;
import com.solvalio.pdfViewer.panels.attachments.CommentGroup;
import com.solvalio.pdfViewer.panels.sidebar.CommentItem;
import com.solvalio.util.DebugLog;

import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The nodes of the comment tree. Under a hidden root, one node a page that has comments (its user
 * object the 1-based page number); under a page, its listed annotations in page order, the
 * members of a group (annotations whose reply type is Group) under one CommentGroup node of the
 * annotation they reply to, that annotation first; under an annotation, its replies as CommentItem
 * nodes, each with its own replies under it.
 */
public class AnnotationNodes {

	private AnnotationNodes() {
	}

	/**
	 * Builds the tree of the comments of a whole document.
	 * 
	 * @param filter when not null, only the annotations it accepts are listed
	 * @return the root node
	 */
	public static DefaultMutableTreeNode buildTree(IPDFDocument doc, AnnotationFilter filter) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		// A null document gives a root with no children.
		if (doc == null) {
			return root;
		}
		for (int i = 0; i < doc.getPageCount(); i++) {
			try {
				Vector<Annotation> annotations = doc.getIPage(i).getAnnotations();
				// Replies are joined before the page is listed, since the listing below reads
				// getIRTAnnotation and getReplies.
				linkReplies(annotations);
				DefaultMutableTreeNode pageNode = new DefaultMutableTreeNode(Integer.valueOf(i + 1));
				for (int c = 0; c < annotations.size(); c++) {
					if (!(annotations.get(c) instanceof BaseAnnotation)) {
						continue;
					}
					BaseAnnotation annot = (BaseAnnotation) annotations.get(c);
					// An annotation left out here takes its replies with it, since they are placed
					// only under its node.
					if (!isListed(annot) || (filter != null && !filter.accept(annot))) {
						continue;
					}
					if (annot.isGrouped()) {
						// as CommentTree.setPageAnnotations: one group node for the annotation the
						// members reply to (or the annotation itself), that annotation first
						if (annot.isIRTGroup() || annot.getIRTAnnotation() == null) {
							CommentGroup group = new CommentGroup(annot.getIRTAnnotation() != null ? annot.getIRTAnnotation() : annot);
							DefaultMutableTreeNode groupNode = null;
							for (int g = 0; g < pageNode.getChildCount(); g++) {
								DefaultMutableTreeNode n = (DefaultMutableTreeNode) pageNode.getChildAt(g);
								// Group nodes are matched with equals on the CommentGroup, so
								// members of one group met at different places on the page share
								// one node.
								if (group.equals(n.getUserObject())) {
									groupNode = n;
									break;
								}
							}
							if (groupNode == null) {
								groupNode = new DefaultMutableTreeNode(group);
								pageNode.add(groupNode);
							}
							DefaultMutableTreeNode node = new DefaultMutableTreeNode(annot);
							addChildNodes(node);
							// The head goes to index 0 and members append: if member M precedes
							// head H on the page, the node is made for M, then H is inserted
							// before it.
							groupNode.insert(node, annot == group.getAnnotation() ? 0 : groupNode.getChildCount());
						}
					} else {
						DefaultMutableTreeNode node = new DefaultMutableTreeNode(annot);
						addChildNodes(node);
						pageNode.add(node);
					}
				}
				if (pageNode.getChildCount() > 0) {
					root.add(pageNode);
				}
			} catch (PDFException e) {
				// A page whose annotations cannot be read shows no comments.
				DebugLog.log(e);
			}
		}
		return root;
	}

	/**
	 * Adds under the node of an annotation (or of a reply) a CommentItem node for each of its
	 * replies that is not a member of its group, and under those their own replies.
	 */
	public static void addChildNodes(DefaultMutableTreeNode node) {
		Object o = node.getUserObject();
		// The user object must be a BaseAnnotation or a CommentItem; a CommentGroup or anything
		// else fails the cast.
		BaseAnnotation annot = o instanceof CommentItem ? ((CommentItem) o).getAnnotation() : (BaseAnnotation) o;
		Vector<BaseAnnotation> replies = annot.getReplies();
		for (int i = 0; i < replies.size(); i++) {
			// a group member has its own node in the group
			if (replies.get(i).isIRTGroup())
				continue;
			DefaultMutableTreeNode replyNode = new DefaultMutableTreeNode(new CommentItem(replies.get(i)));
			// Recursing before adding builds each reply's whole subtree, so the tree nests as deep
			// as the reply chain.
			addChildNodes(replyNode);
			node.add(replyNode);
		}
	}

	/**
	 * Whether an annotation has a row of its own under its page: a visible comment (not a form
	 * field, not a pop-up window) that is not a reply (replies are listed under the annotation they
	 * answer).
	 */
	public static boolean isListed(BaseAnnotation annot) {
		if (annot.isHidden() || annot.isInvisible() || annot instanceof PopupAnnotation || annot instanceof FormWidget) {
			return false;
		}
		// Example: a plain reply with an IRT annotation gives false, a group member true, and an
		// annotation with no IRT annotation true.
		return !(annot.getIRTAnnotation() != null && !annot.isIRTGroup());
	}

	/**
	 * Joins the annotations of a page that reply to another one (/IRT) to it, as the editing code
	 * joins new replies: a state (a note with a /StateModel) becomes a reply of that model of the
	 * annotation at the head of its chain (a state after another state of its model replies to
	 * that one), a group member (/RT /Group) a reply of mode "Group" and of the thread, any other a
	 * reply of the thread. An annotation already joined is left as it is.
	 */
	public static void linkReplies(List<Annotation> annotations) {
		for (int i = 0; i < annotations.size(); i++) {
			if (annotations.get(i) instanceof BaseAnnotation) {
				linkReply(annotations, (BaseAnnotation) annotations.get(i));
			}
		}
	}

	private static void linkReply(List<Annotation> annotations, BaseAnnotation reply) {
		if (!reply.hasInReplyTo() || reply.getIRTAnnotation() != null) {
			return;
		}
		PdfDictionary irt = reply.getIRTDictionary();
		BaseAnnotation parent = null;
		// The parent is matched by dictionary identity (==) and only on this page; with several
		// matches the last one wins, and a null /IRT dictionary or a parent on another page leaves
		// the reply unjoined.
		for (int j = 0; j < annotations.size() && irt != null; j++) {
			if (annotations.get(j) instanceof BaseAnnotation && ((BaseAnnotation) annotations.get(j)).getDictionary() == irt) {
				parent = (BaseAnnotation) annotations.get(j);
			}
		}
		if (parent == null) {
			return;
		}
		boolean group = reply.isIRTGroup();
		reply.setReplyParent(parent, !group);
		if (reply instanceof NoteAnnotation && ((NoteAnnotation) reply).getStateModel() != null) {
			String model = ((NoteAnnotation) reply).getStateModel();
			// as ReviewStatusEdit, the states of a model are the annotation's, in the order of their
			// chain: the states before this one are joined first
			BaseAnnotation head = parent;
			while (head instanceof NoteAnnotation && model.equals(((NoteAnnotation) head).getStateModel())) {
				// Each state up the chain is joined before its getIRTAnnotation is read. Example:
				// S2 replies to S1 and S1 to A, both of model M: S1 is joined to A, head moves to
				// A, which has no state of M, and S2 becomes A's reply of model M; if S1's parent
				// is not found, S2 goes to S1.
				linkReply(annotations, head);
				if (head.getIRTAnnotation() == null)
					break;
				head = head.getIRTAnnotation();
			}
			head.addReply(model, reply);
		} else {
			// as GroupReplyEdit, a group member is also in the thread, which the selection and
			// the viewer's comment panel take as the group
			if (group)
				parent.addReply("Group", reply);
			// The contains check keeps a member already in the thread from being added twice.
			if (!parent.getReplies().contains(reply))
				parent.addReplyEntry(reply);
		}
	}
}
