/*
 * Serves the signature context menu: it creates the menu on first request, wires the menu's
 * Details item to itself, and on that command opens a SignatureDetailsDialog for the signature
 * field behind the menu's invoker. The invoker is either a WidgetComponent or a JTree whose
 * selection lies within a SignatureNode. getContextMenu must run before the other lookups, because
 * they all read menu and would throw NullPointerException while it is null.
 */
package com.solvalio.pdfViewer.contextmenus.handlers;

import com.solvalio.pdf.annotations.components.SignatureDetailsDialog;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.SignatureContextMenu;
import com.solvalio.pdfViewer.panels.sidebar.SignatureNode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class SignatureContextMenuHandler implements ActionListener{
		
		protected PDFViewerBean viewer;
		protected SignatureContextMenu menu;
		private static final String DETAILS_COMMAND = "Details";
		
		/**
		 * Create a new Signature ContextMenu Handler
		 */
		public SignatureContextMenuHandler(PDFViewerBean viewer) {
			this.viewer = viewer;
		}
		
		/**
		 * Get the context menu that houses the Signature details button
		 */
		public SignatureContextMenu getContextMenu() {
			// Creating the menu only when menu is null ties each menu to a single
			// attachDetailsListener call.
			if (menu == null) {
				menu = new SignatureContextMenu(viewer);
				attachDetailsListener();
			}
			return menu;
		}
		
		/**
		 * Attach an action listener
		 */
		protected void attachDetailsListener() {
			menu.getDetailsMenuItem().setActionCommand(DETAILS_COMMAND);
			menu.getDetailsMenuItem().addActionListener(this);
		}
		
		/**
		 * Implementation of the actionPerformed method in the ActionListener interface
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// The command is compared by reference, which matches because attachDetailsListener
			// sets this same constant as the item's action command.
			if (e.getActionCommand() == DETAILS_COMMAND) {
				JComponent comp = getInvokerComponent();
				com.solvalio.pdf.form.field.SignatureField2 field = getFormField();
				// The dialog opens only when the invoker is a JComponent and a signature field was
				// found; otherwise the click does nothing.
				if (comp != null && field != null) {
					SignatureDetailsDialog dlg = new SignatureDetailsDialog();
					
					//Display the dialog
					dlg.showDialog(comp, 5, 5, field);
				}		
			}
		}				
		
		/**
		 * Returns the defined form field on the context menu
		 */
		public com.solvalio.pdf.form.field.SignatureField2 getFormField() {
			WidgetComponent wgt = getWidget();
			if (wgt != null) {
				return (com.solvalio.pdf.form.field.SignatureField2) wgt.getWidget().getField();
			} else if (menu.getPopupMenu().getInvoker() instanceof JTree) {
				// Walks up from the selected tree node to the nearest SignatureNode ancestor, so
				// selecting a child of a signature entry still finds its field.
				TreeNode node = (TreeNode) ((JTree)menu.getPopupMenu().getInvoker()).getLastSelectedPathComponent();
				while (node != null && !(node instanceof SignatureNode)) {
					node = node.getParent();
				}
				if (node != null) {
					return ((SignatureNode)node).getSignatureField();
				}
			}
			return null;
		}
		
		/**
		 * Returns Widget with associated form field on the context menu
		 */
		protected WidgetComponent getWidget() {
			Component comp = menu.getPopupMenu().getInvoker();
			if (comp instanceof WidgetComponent) {
				return (WidgetComponent) comp;
			} else if (comp instanceof JTree) {
				TreeNode node = (TreeNode) ((JTree)comp).getLastSelectedPathComponent();
				while (node != null && !(node instanceof SignatureNode)) {
					node = node.getParent();
				}
				if (node != null) {
					// Only the component of the field's first widget is used, cast to
					// WidgetComponent.
					return (WidgetComponent) ((FormWidget) ((SignatureNode)node).getSignatureField().getWidgets().get(0)).getComponent();
				}
				return null;
			}
			return null;
		}
		
		/**
		 * Returns the component that the context menu was invoked on
		 */
		protected JComponent getInvokerComponent() {
			Component comp = menu.getPopupMenu().getInvoker();
			if(comp instanceof JComponent) {
				return (JComponent) comp;
			}
			return null;
		}
}
