/*
 * A non-modal, resizable dialog with an empty zoom area above a toolbar of zoom and page buttons.
 * createFor picks an owner from the parent window's type and places the dialog. initDialog then
 * builds the content panel with the zoom area in the centre and the toolbar at the bottom, sizes
 * the zoom area from the toolbar's width, and packs. All toolbar buttons are HoverButtons of one
 * size, measured once when the class loads. The public getters expose the zoom area and buttons so
 * callers can fill the area and attach actions.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.icons.ChevronBarIcon;
import com.solvalio.pdfViewer.icons.ChevronIcon;
import com.solvalio.pdfViewer.icons.CloseIcon;
import com.solvalio.pdfViewer.icons.LastPageIcon;
import com.solvalio.pdfViewer.icons.ZoomIcon;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToolBar;

import com.solvalio.pdf.dialogs.JavaVersion;

@SuppressWarnings("serial")
public class PanAndZoomDialog extends JDialog {
	private static final long VERSION = 1L;
	private JPanel contentPanel = null;
	private JPanel zoomPanel = null;
	private JRootPane zoomRootPane = null;
	private JToolBar toolBar = null;
	private JButton zoomOutButton = null;
	private JButton previousPageButton = null;
	private JButton nextPageButton = null;
	private JButton zoomInButton = null;
	private JButton lastPageButton = null;
	private JButton firstPageButton = null;

	/**
	 * One preferred size shared by every button in the dialog.
	 */
	private static Dimension buttonSize;
	static {
		// measure the preferred size of a toolbar button
		JButton toolBarButton = new JButton(new ZoomIcon(FontSizeUtil.load(24), true));
		// The button is put into a toolbar before measuring, so the size taken is that of a button
		// held in a toolbar.
		JToolBar toolBar = new JToolBar();
		toolBar.add (toolBarButton);
		buttonSize = toolBarButton.getPreferredSize();
	};
	
	private PanAndZoomDialog(Frame owner) {
		super(owner);
		initDialog();
	}
	
	private PanAndZoomDialog(Dialog owner) {
		super(owner);
		initDialog();
	}
	
	/**
	 * Creates an instance of the PanAndZoomDialog for the given window
	 */
	
	public static PanAndZoomDialog createFor(Window parent) {
		PanAndZoomDialog dlg;
		
		// Picks the constructor that matches the parent's type. Any other window, or null, gives a
		// dialog with no owner.
		if (parent instanceof Frame)
			dlg = new PanAndZoomDialog ((Frame) parent);
		else if (parent instanceof Dialog)
			dlg = new PanAndZoomDialog((Dialog) parent);
		else
			dlg = new PanAndZoomDialog((Frame) null);
		
		// Places the dialog at 10, 30 on the screen.
		dlg.setLocation(10, 30);
		
		return dlg;
	}
	
	
	/**
	 * The content panel, and with it the toolbar, must exist before the zoom panel is sized from
	 * the toolbar. pack runs last so it uses that preferred size.
	 */
	private void initDialog() {
		setModal(false);
		setResizable(true);
		
	    getRootPane().putClientProperty("Window.style", "small");
	    getRootPane().putClientProperty ("Window.shadow", Boolean.FALSE);

		setContentPane(getContentPanel());
		
		setTitle(Messages.LocalizedStrings.get("PanAndZoomTool")); //$NON-NLS-1$

		// Makes the zoom area as wide as the toolbar's minimum width and 1.1 times as tall. For a
		// minimum width of 200 the area prefers 200 by 220.
		getZoomPanel().setPreferredSize (new Dimension (getToolBar().getMinimumSize().width, (int) (getToolBar().getMinimumSize().width * 1.1)));
		
		pack();
	}
	
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());
			contentPanel.add (getZoomRootPane (), BorderLayout.CENTER);
			contentPanel.add (getToolBar(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}
	
	/**
	 * The zoom panel sits inside a root pane of its own, so it has its own layered and glass panes
	 * apart from the dialog's.
	 */
	public JRootPane getZoomRootPane() {
		if (zoomRootPane == null) {
			zoomRootPane = new JRootPane();
			zoomRootPane.setContentPane(getZoomPanel());
		}
		return zoomRootPane;
	}

	public JPanel getZoomPanel() {
		if (zoomPanel == null) {
			zoomPanel = new JPanel();
			// With no layout manager, anything added to this panel must be positioned and sized by
			// the caller.
			zoomPanel.setLayout(null);
		}
		return zoomPanel;
	}

	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
		    toolBar.add(getZoomOutButton());
		    toolBar.add(getZoomInButton());
		    
		    // A strut of 40 pixels times the display scale separates the two zoom buttons from the
		    // four page buttons. At scale 1.5 the gap is 60.
		    toolBar.add (Box.createHorizontalStrut((int) (40.0 * JavaVersion.getScale())));
		    toolBar.add(getFirstPageButton());
		    toolBar.add(getPreviousPageButton());
		    toolBar.add(getNextPageButton());
		    toolBar.add(getLastPageButton());
		}
		return toolBar;
	}

	/**
	 * The button getters only build, size and label the buttons, and attach no listeners. Each
	 * button's name and tooltip come from the same localized string.
	 */
	public JButton getZoomOutButton() {
		if (zoomOutButton == null) {
			zoomOutButton = new HoverButton (buttonSize);
			zoomOutButton.setIcon(new ZoomIcon(FontSizeUtil.load(24), false));
			zoomOutButton.setName(Messages.LocalizedStrings.get("ZoomOut")); //$NON-NLS-1$
			zoomOutButton.setToolTipText(Messages.LocalizedStrings.get("ZoomOut")); //$NON-NLS-1$
		}
		return zoomOutButton;
	}

	public JButton getZoomInButton() {
		if (zoomInButton == null) {
			zoomInButton = new HoverButton (buttonSize);
			zoomInButton.setIcon(new ZoomIcon(FontSizeUtil.load(24), true));
			zoomInButton.setName(Messages.LocalizedStrings.get("ZoomIn")); //$NON-NLS-1$
			zoomInButton.setToolTipText(Messages.LocalizedStrings.get("ZoomIn")); //$NON-NLS-1$
		}
		return zoomInButton;
	}
	
	public JButton getFirstPageButton() {
		if (firstPageButton == null) {
			firstPageButton = new HoverButton (buttonSize);
			firstPageButton.setIcon(new ChevronBarIcon(FontSizeUtil.load(24)));
			firstPageButton.setName(Messages.LocalizedStrings.get("FirstPage")); //$NON-NLS-1$
			firstPageButton.setToolTipText(Messages.LocalizedStrings.get("FirstPage")); //$NON-NLS-1$
		}
		return firstPageButton;
	}

	public JButton getPreviousPageButton() {
		if (previousPageButton == null) {
			previousPageButton = new HoverButton (buttonSize);
			previousPageButton.setText ("");
			previousPageButton.setIcon(new CloseIcon(FontSizeUtil.load(24)));
			previousPageButton.setName(Messages.LocalizedStrings.get("PreviousPage")); //$NON-NLS-1$
			previousPageButton.setToolTipText(Messages.LocalizedStrings.get("PreviousPage")); //$NON-NLS-1$
		}
		return previousPageButton;
	}

	public JButton getNextPageButton() {
		if (nextPageButton == null) {
			nextPageButton = new HoverButton (buttonSize);
			nextPageButton.setText ("");
			nextPageButton.setIcon(new ChevronIcon(FontSizeUtil.load(24)));
			nextPageButton.setName(Messages.LocalizedStrings.get("NextPage")); //$NON-NLS-1$
			nextPageButton.setToolTipText(Messages.LocalizedStrings.get("NextPage")); //$NON-NLS-1$
		}
		return nextPageButton;
	}

	public JButton getLastPageButton() {
		if (lastPageButton == null) {
			lastPageButton = new HoverButton (buttonSize);  
			lastPageButton.setIcon(new LastPageIcon(FontSizeUtil.load(24)));
			lastPageButton.setName(Messages.LocalizedStrings.get("LastPage")); //$NON-NLS-1$
			lastPageButton.setToolTipText(Messages.LocalizedStrings.get("LastPage")); //$NON-NLS-1$
		}
		return lastPageButton;
	}


}
