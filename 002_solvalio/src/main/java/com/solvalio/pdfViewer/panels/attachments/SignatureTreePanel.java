package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.IAnnotSelectionListener;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.annotations.actions.FilteredSelectionListener;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.SignatureMenu;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.print.IconTreeNode;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdf.print.StyledTreeCellRenderer;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.SignatureContextMenu;
import com.solvalio.pdfViewer.contextmenus.handlers.SignatureContextMenuHandler;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.SignaturePanel;
import com.solvalio.pdfViewer.panels.comments.SignatureDialogHandler;
import com.solvalio.pdfViewer.panels.sidebar.SignatureNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SignatureTreePanel extends AbstractAttachmentPanel implements MouseListener, ActionListener, SignaturePanel,
		IAnnotSelectionListener, FilteredSelectionListener {
	
	/**
	 * Signature Tree
	 */
	private JTree signatureTree;
	
	/**
	 * Root node
	 */
	private IconTreeNode rootNode;
	
	/**
	 * Toolbar
	 */
	private AttachmentToolbar toolbar;
	
	/**
	 * context menu factory
	 */
	private SignatureContextMenuHandler contextMenuFactory;
	
	/**
	 * The signature panel handler to use
	 */
	public static SignatureDialogHandler handler;

	/**
	 * labels
	 */
	private static final String SIGN_PROPS_COMMAND = "SignProps"; //$NON-NLS-1$
	private static final String SIGNATURES_LABEL = Messages.getString("Signatures"); //$NON-NLS-1$
	private static final String CERTIFYING_LABEL = Messages.getString("CertifyingSignature"); //$NON-NLS-1$
	private static final String UNSIGNED_LABEL = Messages.getString("UnsignedSignatures"); //$NON-NLS-1$
	
	/**
	 * set a new signature panel handler
	 * @param oHandler the new handler to use
	 */
	public static void setHandler(SignatureDialogHandler oHandler) {
		handler = oHandler;
	}
	
	/**
	 * Constructor 
	 * @param viewer PDF Viewer Bean
	 * @param stpToolBar The Side pane toolbar
	 * @param oContainer The side pane panel that contains all panes
	 */
	public SignatureTreePanel(PDFViewerBean viewer, SidePaneToolBar stpToolBar, JPanel oContainer) {
		// The panel registers itself for annotation selection events so that selecting a signature
		// widget on the page selects its node in this tree.
		super(viewer, stpToolBar, oContainer);
		this.viewer.getAnnotationManager().addSelectionListener(this);
		setLayout(new BorderLayout());
		// A zero minimum size lets the containing side pane shrink this panel fully.
		setMinimumSize(new Dimension(0, 0));
		
		toolbar = new AttachmentToolbar();
		add(toolbar, BorderLayout.PAGE_START);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setFocusable(false);
		rootNode = new IconTreeNode("Root Node", null); //$NON-NLS-1$
		signatureTree = new JTree(new DefaultTreeModel(rootNode)) {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				
				// Draws a hint over the empty tree when no category nodes are present.
				if (isNoSignatures()){
					g.setColor(PdfUtil.HINT_COLOR);
					g.drawString(Messages.getString("NoSignatures"), 5, g.getFontMetrics().getHeight()); //$NON-NLS-1$
				}
			}
		};
		signatureTree.setCellRenderer(new StyledTreeCellRenderer());
		signatureTree.setRootVisible(false);
		signatureTree.setShowsRootHandles(true);
		signatureTree.setFocusable(false);
		signatureTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// The left inset grows with the display scale. The fractional part is dropped before
		// multiplying by 5, so a scale of 1.0 or 1.5 gives 0 px and a scale of 2.0 gives 5 px.
		signatureTree.setBorder(BorderFactory.createEmptyBorder(0, (int)(Math.max(0, JavaVersion.getScaleFactor()-1)*5), 0, 0));
		scrollPane.setViewportView(signatureTree);
		
		add(scrollPane, BorderLayout.CENTER);
		
		signatureTree.addMouseListener(this);
	
	}

	@Override
	public JToggleButton getToggleButton() {
		return toggleManager.getSignaturesButton();
	}

	@Override
	protected String getTitle() {
		return "Signatures"; //$NON-NLS-1$
	}

	/**
	 * removes all signatures
	 */
	public void clearSignatures() {
		rootNode.removeAllChildren();
	}

	/**
	 * Handle the addition of a new signature
	 * @param signature the signature that has been added
	 */
	public void addSignature(SignatureField2 signature) {
		// Drops any existing node for this same field object first, so adding a field again moves
		// it rather than listing it twice.
		removeSignatureNodes(signature, rootNode);
				
		// A certifying signature is filed under the certifying label even when it has no signature
		// dictionary. Otherwise the label depends on whether the field has a signature dictionary.
		// The same rule is used in removeSignature and loadSignatures.
		String sCategoryLabel = signature.isSignAuthor() ? CERTIFYING_LABEL : (signature.getSignatureDictionary() == null ? UNSIGNED_LABEL : SIGNATURES_LABEL);
		 
		IconTreeNode oSigCategoryNode = null;
		
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			IconTreeNode node = (IconTreeNode) rootNode.getChildAt(i); 
			if (PdfUtil.equalValues(sCategoryLabel, node.getUserObject())) {
				oSigCategoryNode = node;
				break;
			}
		}
		
		// A category missing from the tree is appended after the existing ones. It does not go
		// into the certifying, signed, unsigned order that loadSignatures uses.
		if (oSigCategoryNode == null) {
			oSigCategoryNode = new IconTreeNode(sCategoryLabel, null);
			oSigCategoryNode.setHighlighted(true);
	
			rootNode.add(oSigCategoryNode);			
		}
		
		SignatureNode oSigNode = (SignatureNode) createSignatureNode(signature);
		oSigCategoryNode.add(oSigNode);
		signatureTree.expandPath(new TreePath(oSigCategoryNode.getPath()));
		signatureTree.expandPath(new TreePath(oSigNode.getPath()));
		
		// Removing empty children
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			if (rootNode.getChildAt(i).getChildCount() < 1) {
				rootNode.remove(i);
			}
		}
		
		// The expanded paths must be gathered before expandPaths calls nodeStructureChanged,
		// because that call collapses everything below the root.
		Vector<TreePath> exp = new Vector<TreePath>();
		collectHiddenPaths(rootNode, exp);
		
		expandPaths(exp);
	}
	
	
	/**
	 * Remove a signature from the list
	 * @param signature the signature to be removed
	 * @param oRoot the parent node
	 */
	private void removeSignatureNodes(SignatureField2 signature, TreeNode oRoot) {
		for (int i = 0; i < oRoot.getChildCount(); i++) {
			TreeNode oChild = oRoot.getChildAt(i);
			if (oChild instanceof SignatureNode) {
				SignatureNode oSigNode = (SignatureNode) oChild;
				if (oSigNode.getSignatureField() == signature) {
					((IconTreeNode) oRoot).remove(i);
				}
			} else if (oChild.getChildCount() > 0) {
				removeSignatureNodes(signature, oChild);
			}
		}
	}
	
	/**
	 * Collects the paths of expanded nodes that have no expanded descendants
	 * @param oNode the node to collect paths starting from
	 * @param collapsed list receiving the collected paths
	 * @return true if the path of this node was collected
	 */
	private boolean collectHiddenPaths(DefaultMutableTreeNode oNode, List<TreePath> collapsed) {
		
		// Leaves and collapsed nodes contribute nothing, and their descendants are not visited.
		if ((oNode.isLeaf()) || (!signatureTree.isExpanded(new TreePath(oNode.getPath())))) {
			return false;
		}

		boolean bCollapsedChildren = false;
		
		for (int i = 0; i < oNode.getChildCount(); i++) {			
			bCollapsedChildren = collectHiddenPaths((DefaultMutableTreeNode) oNode.getChildAt(i), collapsed) || bCollapsedChildren;
		}

		if (!bCollapsedChildren) {
			collapsed.add(new TreePath(oNode.getPath()));
			return true;
		}
		
		return false;
	}
	
	/**
	 * Expand all the paths in the list
	 * @param collapsed list containing the paths to expand
	 */
	private void expandPaths(List<TreePath> collapsed) {
		((DefaultTreeModel) signatureTree.getModel()).nodeStructureChanged(rootNode);

		for(TreePath p: collapsed) {
			signatureTree.expandPath(p);
		}
	}
	
	/**
	 * Remove signature from the list
	 * @param signature the signature to be removed
	 */
	public void removeSignature(SignatureField2 signature) {

		String sCategoryLabel = signature.isSignAuthor() ? CERTIFYING_LABEL : (signature.getSignatureDictionary() == null ? UNSIGNED_LABEL
				: SIGNATURES_LABEL);
		 
		IconTreeNode oSigCategoryNode = null;
		
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			IconTreeNode node = (IconTreeNode) rootNode.getChildAt(i); 
			if (PdfUtil.equalText(sCategoryLabel, node.getUserObject())) {
				oSigCategoryNode = node;
				break;
			}
		}
		
		// If no category matches, the tree is left unchanged. When the last signature of a
		// category is removed, the category node is dropped as well.
		if (oSigCategoryNode != null) {
			for (int i = 0; i < oSigCategoryNode.getChildCount(); i++) {
				if (signature == ((SignatureNode) oSigCategoryNode.getChildAt(i)).getSignatureField()) {
					oSigCategoryNode.remove(i);
					if (oSigCategoryNode.getChildCount() < 1) {
						rootNode.remove(oSigCategoryNode);
					}
					break;
				}
			}
			
			((DefaultTreeModel) signatureTree.getModel()).nodeStructureChanged(oSigCategoryNode);
		}		
	}
	
	/**
	 * Load all the signatures to the panel
	 * @param doc the document containing the signatures
	 */
	public void loadSignatures(IPDFDocument doc) {
		rootNode.removeAllChildren();
		
		IconTreeNode signaturesNode = new IconTreeNode(SIGNATURES_LABEL, null);
		signaturesNode.setHighlighted(true);
		IconTreeNode certificationNode = new IconTreeNode(CERTIFYING_LABEL, null);
		certificationNode.setHighlighted(true);
		IconTreeNode unsignedNode = new IconTreeNode(UNSIGNED_LABEL, null);
		unsignedNode.setHighlighted(true);
		
		// A document without an AcroForm loads as an empty tree.
		Vector signatures = doc.getAcroForm() == null ? null : doc.getAcroForm().getSignatureFields();
		if (signatures != null) {
			for (int i = 0; i < signatures.size(); i++) {
				SignatureField2 signature = (SignatureField2) signatures.get(i);

				if (signature.isSignAuthor()) {
					certificationNode.add(createSignatureNode(signature));	
				} else {
					if (signature.getSignatureDictionary() == null) {
						// Unsigned signatures.
						unsignedNode.add(createSignatureNode(signature));	
					} else {
						signaturesNode.add(createSignatureNode(signature));
					}
				}
			} // for
		}
		
		if (certificationNode.getChildCount() > 0) {
			rootNode.add(certificationNode);
		}
		
		if (signaturesNode.getChildCount() > 0) {
			rootNode.add(signaturesNode);
		}
		
		if (unsignedNode.getChildCount() > 0) {
			rootNode.add(unsignedNode);
		}
		
		((DefaultTreeModel) signatureTree.getModel()).nodeStructureChanged(rootNode);
		
		// The root is hidden, so row 0 is the first category shown.
		signatureTree.expandRow(0);
	
		// This expands every category, including the unsigned one. Only certifying and signed
		// signatures get their own nodes expanded, so that their details are shown.
		expandChildPaths(rootNode, new Object[] { rootNode });
		expandChildPaths(certificationNode, new Object[] { rootNode, certificationNode });
		expandChildPaths(signaturesNode, new Object[] { rootNode, signaturesNode });
	}
	
	/**
	 * Expands the paths of the children of this node
	 * @param oCatNode the node whose children are expanded
	 * @param rootPath the path leading to the node
	 */
	private void expandChildPaths(MutableTreeNode oCatNode, Object[] rootPath) {
		// An empty category is skipped. It was never added to the tree.
		if (oCatNode.getChildCount() <= 0) {
			return;
		}
		
		// Each path is the given path plus one child. For example, {root, category} becomes {root,
		// category, child}.
		Object[] additionalPathArray = new Object[ rootPath.length + 1];
		System.arraycopy(rootPath, 0, additionalPathArray, 0, rootPath.length);
		
		for (int i = 0; i < oCatNode.getChildCount(); i++) {
			additionalPathArray[additionalPathArray.length - 1] = oCatNode.getChildAt(i);
			signatureTree.expandPath(new TreePath(additionalPathArray));
		}
	}
	
	/**
	 * Create a signature node 
	 * @param sig the signature to be created
	 * @return the signature node that was created
	 */
	private MutableTreeNode createSignatureNode(SignatureField2 sig) {
		SignatureNode sigNode = new SignatureNode(sig, null);
		sigNode.setHighlighted(true);
		// Fields without a signature dictionary get a bare node with no detail rows.
		if (sig.getSignatureDictionary() != null) {
			sigNode.add(createValidityNode((SignatureField) sig));
			sigNode.add(new DefaultMutableTreeNode(Messages.getString("Time") + ": " + PdfUtil.toDisplayString(sig.getSignDateTime()))); //$NON-NLS-1$ //$NON-NLS-2$
			sigNode.add(new DefaultMutableTreeNode(Messages.getString("Reason") + ": " + PdfUtil.toDisplayString((Object) sig.getSignReason()))); //$NON-NLS-1$ //$NON-NLS-2$
			sigNode.add(new DefaultMutableTreeNode(Messages.getString("Location") + ": " + PdfUtil.toDisplayString((Object) sig.getSignLocation()))); //$NON-NLS-1$ //$NON-NLS-2$
			sigNode.add(new DefaultMutableTreeNode(Messages.getString("Field") + ": " + PdfUtil.toDisplayString((Object) sig.getFieldName()))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return sigNode;
	}
	
	/**
	 * creates a node describing the validity of the signature
	 * @param sig the signature to be validated
	 * @return signature validation node
	 */
	private MutableTreeNode createValidityNode(SignatureField sig) {
		SignatureValidity sv = sig.getSignatureValidity();
		// A field with no validity object gets a single leaf with no icon.
		if (sv == null) {
			return new IconTreeNode(Messages.getString("EmptySignature"), null); //$NON-NLS-1$
		}
		
		IconTreeNode validityNode;
		if (sv.isAllValid()) {
			validityNode = new IconTreeNode(Messages.getString("SignatureIsValid") + ": ", sv.getSmallIcon()); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (sv.isNotValid()) {
			validityNode = new IconTreeNode(Messages.getString("SignatureIsNotValid") + ": ", sv.getSmallIcon()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			validityNode = new IconTreeNode(Messages.getString("SignatureValidityIsUnknown") + ": ", sv.getSmallIcon()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The first check decides which detail is shown: not tested, then a hash result plus the
		// validation messages, then the exception message, and finally a generic invalid-object
		// message.
		if (!sv.isTested()) {
			validityNode.add(new DefaultMutableTreeNode(Messages.getString("SignatureNotTested"))); //$NON-NLS-1$
		} else if (sv.isValidSignatureObject()) {
			if (sv.isValidSignatureHash()) {
				if (sv.isContentAppended()) {
					validityNode.add(new DefaultMutableTreeNode(Messages.getString("OriginalContentNotModified"))); //$NON-NLS-1$
					validityNode.add(new DefaultMutableTreeNode(Messages.getString("ContentAddedAfterSignature"))); //$NON-NLS-1$
				} else {
					validityNode.add(new DefaultMutableTreeNode(Messages.getString("DocumentNotModified"))); //$NON-NLS-1$
				}
			} else {
				validityNode.add(new DefaultMutableTreeNode(Messages.getString("DocumentModified"))); //$NON-NLS-1$
			}
			
			List validationMessages = sv.getValidationMessages();
			for (int i = 0; i < validationMessages.size(); i++) {
				validityNode.add(new DefaultMutableTreeNode(validationMessages.get(i)));
			}
		} else if (sv.getException() != null) {
			validityNode.add(new DefaultMutableTreeNode(sv.getExceptionMessage()));
		} else {
			validityNode.add(new DefaultMutableTreeNode(Messages.getString("SignatureObjectIsInvalid"))); //$NON-NLS-1$
		}
		
		
		return validityNode;	
	}
	
	/**
	 * Check if there are any signatures loaded
	 * @return true if no signatures loaded
	 */
	public boolean isNoSignatures() {
		// Returns true before the tree field is assigned, so paint calls made during construction
		// still work.
		if (signatureTree != null) {
			if ((rootNode.getChildCount() == 0)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	
	/**
	 * Show a popup menu to the user
	 * @param pt the point in the JTree where the menu appears
	 */
	private void showPopupMenu(Point pt) {
		// A popup is shown only when the selected row is a signature node or lies under one.
		if (getSelectedSignatureNode() != null) {
			getSignatureContextMenu().getPopupMenu().show(signatureTree, pt.x, pt.y);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		Point p = e.getPoint();
	    TreePath path = signatureTree.getPathForLocation(p.x, p.y);
	    // Selecting on press makes the popup and the jump act on the row under the cursor.
	    // Pressing on empty space clears the selection.
	    signatureTree.setSelectionPath(path);
	    
	    SignatureNode oSigNode = getSelectedSignatureNode();
	    if (oSigNode != null && oSigNode.getSignatureField().getWidgets() != null && oSigNode.getSignatureField().getWidgets().size() > 0) {    		
	    	FormWidget oWidget = (FormWidget) oSigNode.getSignatureField().getWidgets().get(0);
	    	
	    	//If the widget is not selected, jump to it
	    	if (! ((AnnotationSelectionManager) viewer.getAnnotationManager()).getSelectedComponents().contains(oWidget.getComponent())) {
				//Do not jump to the widget if it has no size
	    		if (oWidget.getRectangle().getWidth() > 0 || oWidget.getRectangle().getHeight() > 0)
	    			viewer.selectAnnotation(oWidget);
				
			} else {
				viewer.scrollToAnnotation(oWidget);
			}
		}
	    
	    // The popup trigger is checked on both press and release, because Swing platforms differ
	    // on which of the two events carries it.
	    if (e.isPopupTrigger()) {
		    showPopupMenu(e.getPoint());	    	
	    }
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
		    showPopupMenu(e.getPoint());	    	
	    }	
	}
	
	
	/**
	 * Get the context menu factory for this panel
	 * @return the context menu factory
	 */
	public SignatureContextMenuHandler getContextMenuFactory() {
		// The factory is created on first use and then reused for the life of the panel.
		if (contextMenuFactory == null) {
			contextMenuFactory = new SignatureContextMenuHandler(viewer);
		}
		return contextMenuFactory;
	}
	
	public SignatureContextMenu getSignatureContextMenu() {
		return getContextMenuFactory().getContextMenu();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (SIGN_PROPS_COMMAND.equals(e.getActionCommand())) {
			openSignatureProperties();
		}
	}

	/**
	 * Open Signature Properties dialog.
	 */
	private void openSignatureProperties() {
		SignatureNode oSigNode = getSelectedSignatureNode();
		if (oSigNode != null) {
			SignatureField2 oSignature = oSigNode.getSignatureField();
					
			new SignatureMenu().showMenu(this, 0, 0, oSignature);
		}
	}

	/**
	 * Returns the selected signature node or null if no node is selected.
	 * @return the selected signature node.
	 */
	protected SignatureNode getSelectedSignatureNode() {
		TreeNode oSelectedNode = null;
		TreePath oSelectedPath = signatureTree.getSelectionPath();
		if (oSelectedPath != null) {		
			oSelectedNode = (TreeNode) oSelectedPath.getLastPathComponent();
			// Walks up from a detail row, such as a time or validity line, to the signature it
			// belongs to. The result is null if no ancestor is a signature node.
			while (oSelectedNode != null && !(oSelectedNode instanceof SignatureNode)) {
				oSelectedNode = oSelectedNode.getParent();
			}
		}
		
		return (SignatureNode) oSelectedNode;
	}

	@Override
	public PanelToolbar getToolbar() {
		return toolbar;
	}

	@Override
	public void componentSelected(AnnotationComponent oFocusedComponent) {
		if (oFocusedComponent instanceof WidgetComponent) {
			SignatureNode oSigNode = findSignatureNode(((WidgetComponent) oFocusedComponent).getWidget());
			
			// The selection is left alone when it already lies within this signature. This keeps a
			// selected detail row selected and avoids resetting the selection after a click in the
			// tree.
			if (oSigNode != null && !oSigNode.equals(getSelectedSignatureNode())) {
				signatureTree.getSelectionModel().setSelectionPath(new TreePath(oSigNode.getPath()));
			}
		}
	}
	
	
	/**
	 * Returns the signature node of the given widget
	 * @param oWidget the widget belonging to tree node
	 * @return the signature node of the widget
	 */
	private SignatureNode findSignatureNode(FormWidget oWidget) {
		return findSignatureNodeIn(oWidget, (TreeNode) signatureTree.getModel().getRoot());
	}	

	
	/**
	 * Find the signature node of the given widget under the starting node
	 * @param oWidget the widget belonging to tree node
	 * @param oNode the starting node
	 * @return the signature node
	 */
	private SignatureNode findSignatureNodeIn(FormWidget oWidget, TreeNode oNode) {
		SignatureNode oFoundSigNode = null;
		
		// Only the first widget of each field is compared. This matches the widget that
		// mousePressed jumps to.
		if (oNode instanceof SignatureNode && ((SignatureNode) oNode).getSignatureField().getWidgets().get(0).equals(oWidget)) {
			return (SignatureNode) oNode;
		}
		
		for (int i = 0; i < oNode.getChildCount(); i++) {
			oFoundSigNode = findSignatureNodeIn(oWidget, oNode.getChildAt(i));
			if (oFoundSigNode != null) {
				return oFoundSigNode;
			}
		}
		
		return oFoundSigNode;
	}
	

	@Override
	public void componentsDeselected(Vector<AnnotationComponent> vUnselectedComponents) {
		for (int i = 0; i < vUnselectedComponents.size(); i++) {
			AnnotationComponent oSelectedComponent = vUnselectedComponents.get(i);
			if (oSelectedComponent instanceof WidgetComponent) {
				SignatureNode oSigNode = findSignatureNode(((WidgetComponent) oSelectedComponent).getWidget());
				
				TreePath oSelectedPath = signatureTree.getSelectionPath();
				// The tree selection is cleared only when the selected path passes through the
				// node of the deselected widget.
				if (oSelectedPath != null) {
					boolean bFound = false;
					for (int j=0; j < oSelectedPath.getPathCount(); j++) {
						if (oSelectedPath.getPathComponent(j).equals(oSigNode)) {
							bFound = true;
							break;
						}
					}
					if (bFound) {
						signatureTree.getSelectionModel().clearSelection();
					}
				}
			}
		}
		
	}

	@Override
	public void componentsSelected(Vector<SelectableAnnotationComponent> vSelectedComponents) {
		// Do nothing
		
	}

	@Override
	public void threadSelected(Vector<SelectableAnnotationComponent> vSelectedComponents) {
		// Do nothing
		
	}	

	/**
	 * add signed signatures to panel
	 */
	public void addSignedSignatures() {
		// Only fields that have been signed are added here. addSignature places each one in its
		// category and keeps the current expansion state.
		if (viewer.getDocument() == null || viewer.getDocument().getAcroForm() == null) {
			return;
		}
		
		Vector oSignatures = viewer.getDocument().getAcroForm().getSignatureFields();
		if (oSignatures != null) {
			for (int i = 0; i < oSignatures.size(); i++) {
				SignatureField2 oSig = (SignatureField2) oSignatures.get(i);
				if (oSig.hasBeenSigned()) {
					addSignature(oSig);
				}
			}
		
		}
		
	}


	/**
	 * add unsigned signatures to panel
	 */
	public void addUnsignedSignatures() {
		Vector oSignatures = viewer.getDocument().getAcroForm().getSignatureFields();
		if (oSignatures != null) {
			for (int i = 0; i < oSignatures.size(); i++) {
				SignatureField2 oSig = (SignatureField2) oSignatures.get(i);
				if (!oSig.hasBeenSigned()) {
					addSignature(oSig);
				}
			}
		}
		
	}

	@Override
	public void setTouchEnabled(boolean bTouchEnabled) {
		if (signatureTree != null){
			// Dragging is turned off while touch mode is on.
			signatureTree.setDragEnabled(!bTouchEnabled);
			
			if (signatureTree.getCellRenderer() instanceof BookmarkRendererBase){
				((BookmarkRendererBase)signatureTree.getCellRenderer()).setTouchMode(bTouchEnabled);
				// A row height of 0 makes each row take its height from the renderer, so rows
				// follow the new font size.
				signatureTree.setRowHeight(0);
				signatureTree.updateUI();
		
				if(JavaVersion.isFontOverrideNeeded()){
					signatureTree.setFont(((BookmarkRendererBase)signatureTree.getCellRenderer()).fontFor(bTouchEnabled));
				}
			}
		}
	}
}
