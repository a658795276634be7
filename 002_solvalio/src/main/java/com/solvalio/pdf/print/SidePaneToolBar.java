/*
 * Vertical side bar of toggle buttons that open the viewer's side panes. The main toolbar at the
 * top holds the pane buttons, and the comment toolbar at the bottom holds the comments button.
 * Selecting a button shows its pane, while deselecting sends HIDE_LEFT_PANES to the viewer; the
 * comments button instead toggles its pane directly. selectButton, clearSelection and
 * syncSelection keep at most one main button selected, matching the pane the viewer reports.
 * setButtonVisible shows or hides a button and inserts or removes SeparatorLine components so that
 * visible buttons stay divided by single separators.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.AttachmentIcon;
import com.solvalio.pdfViewer.icons.BookmarkIcon;
import com.solvalio.pdfViewer.icons.CommentIcon;
import com.solvalio.pdfViewer.icons.DestinationIcon;
import com.solvalio.pdfViewer.icons.StackedPagesIcon;
import com.solvalio.pdfViewer.icons.GroupIcon;
import com.solvalio.pdfViewer.icons.StackedBoxIcon;
import com.solvalio.pdfViewer.icons.ToolIcon;
import com.solvalio.pdfViewer.icons.TrophyIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class SidePaneToolBar extends JPanel implements ActionListener {

	private PDFViewerBean viewer;
	/**
	 * Built lazily by getMainToolBar and getCommentToolBar. The constructor calls both, which also
	 * creates every button field.
	 */
	private JToolBar mainToolBar, commentToolBar;
	private JToggleButton thumbnailsButton;
	private JToggleButton bookmarksButton;
	private JToggleButton layersButton;
	private JToggleButton attachmentsButton;
	private JToggleButton signaturesButton;
	private JToggleButton destinationsButton;
	private JToggleButton commentsButton;
	private JToggleButton tagsButton;
	private JToggleButton contentButton;
	/**
	 * Buttons that take part in exclusive selection. commentsButton is not among them, so
	 * selecting it leaves the current main selection alone.
	 */
	private Vector<JToggleButton> toggleButtons;
	/**
	 * The one main button currently selected, or null after clearSelection.
	 */
	private AbstractButton selectedButton;

	public static final String HIDE_ANNOT_PANE = "HideAnnotPane";
	/**
	 * Sent to the viewer's actionPerformed whenever a left pane button is deselected.
	 */
	public static final String HIDE_LEFT_PANES = "HideLeftPanes";
	
	public SidePaneToolBar(PDFViewerBean viewer) {
		super(new BorderLayout());
		this.viewer = viewer;
		
		add(getMainToolBar(), BorderLayout.NORTH);
		add(getCommentToolBar(), BorderLayout.SOUTH);
	}

	/**
	 * Registers this bar as the listener so clicks reach actionPerformed. Buttons are added in
	 * call order, which fixes their order on the toolbar.
	 */
	private JToggleButton createToggleButton(String tip, JToolBar toolbar, boolean visible, Icon icon) {
		JToggleButton button;
		
		button = new TabToggleButton(tip, icon);
		button.addActionListener(this);
		button.setVisible(visible);
		toolbar.add(button);
		
		return button;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (viewer == null)
			return;
		
		// Buttons are matched by identity against the event source. Only the chosen pane is shown
		// on selection, and deselection delegates the hiding to the viewer.
		if (e.getSource() == thumbnailsButton) {
			if (thumbnailsButton.isSelected())
				viewer.getThumbnailPanel().setPaneVisible(true);
			else
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, SidePaneToolBar.HIDE_LEFT_PANES));
		} else if (e.getSource() == bookmarksButton) {
			if (bookmarksButton.isSelected())
				viewer.getBookmarkPanel().setPaneVisible(true);
			else
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, SidePaneToolBar.HIDE_LEFT_PANES));
		} else if (e.getSource() == attachmentsButton) {
			if (attachmentsButton.isSelected())
				viewer.getAttachmentPanel().setPaneVisible(true);
			else
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, SidePaneToolBar.HIDE_LEFT_PANES));
		} else if (e.getSource() == destinationsButton) {
			if (destinationsButton.isSelected())
				viewer.getDestinationPanel().setPaneVisible(true);
			else
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, SidePaneToolBar.HIDE_LEFT_PANES));
		} else if (e.getSource() == commentsButton) {
			// The comments pane is shown or hidden from the button state alone, without the
			// HIDE_LEFT_PANES command.
			viewer.getCommentPanel().setPaneVisible(commentsButton.isSelected());
		} else if (e.getSource() == layersButton) {
			if (layersButton.isSelected())
				viewer.getLayerPanel().setPaneVisible(true);
			else
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, SidePaneToolBar.HIDE_LEFT_PANES));
		} else if (e.getSource() == signaturesButton) {
			if (signaturesButton.isSelected())
				viewer.getSignaturePanel().setPaneVisible(true);
			else
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, SidePaneToolBar.HIDE_LEFT_PANES));
		} else if (e.getSource() == tagsButton) {
			if (tagsButton.isSelected())
				viewer.getTagPanel().setPaneVisible(true);
			else
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, SidePaneToolBar.HIDE_LEFT_PANES));
		}
	}

	/**
	 * @return the thumbnailsButton
	 */
	public JToggleButton getThumbnailsButton() {
		return thumbnailsButton;
	}

	/**
	 * @return the bookmarksButton
	 */
	public JToggleButton getBookmarksButton() {
		return bookmarksButton;
	}

	/**
	 * @return the layersButton
	 */
	public JToggleButton getLayersButton() {
		return layersButton;
	}

	/**
	 * @return the attachmentsButton
	 */
	public JToggleButton getAttachmentsButton() {
		return attachmentsButton;
	}

	/**
	 * @return the signaturesButton
	 */
	public JToggleButton getSignaturesButton() {
		return signaturesButton;
	}

	/**
	 * @return the destinationsButton
	 */
	public JToggleButton getDestinationsButton() {
		return destinationsButton;
	}

	/**
	 * @return the commentsButton
	 */
	public JToggleButton getCommentsButton() {
		return commentsButton;
	}

	/**
	 * @return the tagsButton, the tab button of the tags pane
	 */
	public JToggleButton getTagsButton() {
		return tagsButton;
	}

	/**
	 * @return the contentButton, the tab button of the content pane
	 */
	public JToggleButton getContentButton() {
		return contentButton;
	}
	
	public void selectButton(JToggleButton button) {
		// For a main button, the previous selection is deselected first, so only one stays
		// selected.
		if (toggleButtons.contains(button)) {
			if (selectedButton != null && selectedButton != button)
				selectedButton.setSelected(false);
			
			selectedButton = button;
		}
		
		// Any button is set selected, including one outside toggleButtons, which does not change
		// selectedButton.
		button.setSelected(true);
	}
	/**
	 * Sets the visibility of the side pane button but making sure the
	 * separators are also correct.  There are two cases you need to consider
	 * for this to handle all the possibilities.  The first is the case that
	 * there are not multiple buttons that become visible next to each other,
	 * for example see:
	 * 
	 * 		{b}    {b}    {b}
	 * 
	 * 
	 * The second case is where multiple buttons become visible around and
	 * adjacent to each other to make sure there ends up being one separator
	 * inbetween:
	 * 
	 * 		{b} {b} {b} {b} {b}
	 * 
	 * Also we have to consider the situation when hiding buttons
	 */

	public void setButtonVisible(JToggleButton button, boolean visible) {
		// Returning when nothing changes keeps separators from being added or removed twice.
		if (button.isVisible() == visible)
			return;

		button.setVisible(visible);

		int index = indexOfComponent(button);
		if (index == -1)
			return;
		Container parent = button.getParent();

		//Set the height of the separator according to the toolbar it is in.
		int separatorHeight = 12;
		// Separators are 12 pixels tall in the main toolbar and 20 in the comment toolbar.
		if (parent == getCommentToolBar())
			separatorHeight = 20;

		if(visible) {
			// The separator after the button is added before the one in front of it. Adding at
			// index first would shift the button to index + 1, and the second insert would then
			// land on the wrong side.
			Component next = findVisibleNext(parent, index);
			if (next != null)
				if (!(next instanceof JSeparator)) 
					parent.add(new SeparatorLine(separatorHeight), index + 1);
			
			// For example, with A, a separator and then the shown button, the previous visible
			// component is the separator, so nothing is added.
			Component previous = findVisiblePrevious(parent, index);
			if (previous != null)
				if (!(previous instanceof JSeparator)) 
					parent.add(new SeparatorLine(separatorHeight), index);
		} else {
			// When hiding, a separator that directly follows the button among visible components
			// is removed.
			Component next = findVisibleNext(parent, index);
			if (next != null)
				if (next instanceof JSeparator)
					parent.remove(next);
			
			// Only when nothing visible follows, so the button was last, is the separator before
			// it removed. This leaves no trailing separator at the end.
			if (next == null) {
				Component previous = findVisiblePrevious(parent, index);
				if (previous != null)
					if (previous instanceof JSeparator)
						parent.remove(previous);
			}
		}
	}
	
	/**
	 * Linear search by identity in the component's own parent; returns -1 if it is not found.
	 */
	private int indexOfComponent(Component c) {
		for (int i=0; i < c.getParent().getComponentCount(); i++) {
			if (c == c.getParent().getComponent(i))
				return i;
		}
		return -1;
	}
	
	/**
	 * Hidden components are skipped, so hidden buttons and their slots play no part in separator
	 * decisions.
	 */
	private Component findVisibleNext(Container c, int index) {
		for (int i=index+1; i < c.getComponentCount(); i++) {
			if (c.getComponent(i).isVisible())
				return c.getComponent(i);
		}
		
		return null;
	}

	private Component findVisiblePrevious(Container c, int index) {
		for (int i=index-1; i >= 0; i--) {
			if (c.getComponent(i).isVisible())
				return c.getComponent(i);
		}
		
		return null;
	}
	
	/**
	 * A separator with a preferred height and zero width, so the toolbar layout sets its width.
	 */
	private class SeparatorLine extends JSeparator {

		static final int DEFAULT_HEIGHT = 12;

		public SeparatorLine(int height) {
			super(SwingConstants.HORIZONTAL);
			// The preferred width of 0 leaves the width to the layout, and only the height varies
			// between the toolbars.
			this.setPreferredSize(new Dimension(0, height));
		}

		public void paint(Graphics g) {
			// The line sits one pixel above the vertical middle and runs from 5 pixels in to 8
			// short of the outer bar's width.
			int y = getHeight() / 2 - 1;
			g.setColor(getForeground());

			// The line spans the width of the whole side pane bar
			g.drawLine(5, y, SidePaneToolBar.this.getWidth() - 8, y);
		}
	}

	/**
	 * Resetting to null means the next selectButton has no stale button to deselect.
	 */
	public void clearSelection() {
		if (selectedButton != null) {
			selectedButton.setSelected(false);
			selectedButton = null;
		}
	}
	
	/**
	 * The constructor calls this first, so toggleButtons exists before selectButton or
	 * syncSelection can use it. Only thumbnailsButton starts visible.
	 */
	public JToolBar getMainToolBar() {
		if (mainToolBar == null) {
			mainToolBar = new JToolBar(SwingConstants.VERTICAL);
			mainToolBar.setFloatable(false);
			mainToolBar.setRollover(true);
			mainToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
			thumbnailsButton = createToggleButton(Messages.LocalizedStrings.getString("Pages"), mainToolBar, true, new ToolIcon(FontSizeUtil.getIcon(16))); //$NON-NLS-1$
			bookmarksButton = createToggleButton(Messages.LocalizedStrings.getString("Bookmarks"), mainToolBar, false, new BookmarkIcon(FontSizeUtil.getIcon(16), false)); //$NON-NLS-1$
			destinationsButton = createToggleButton(Messages.LocalizedStrings.getString("Destinations"), mainToolBar, false, new DestinationIcon(FontSizeUtil.getIcon(16), false)); //$NON-NLS-1$
			attachmentsButton = createToggleButton(Messages.LocalizedStrings.getString("Attachments"), mainToolBar, false, new AttachmentIcon(FontSizeUtil.getIcon(16))); //$NON-NLS-1$
			layersButton = createToggleButton(Messages.LocalizedStrings.getString("Layers"), mainToolBar, false, new StackedPagesIcon(FontSizeUtil.getIcon(16), false)); //$NON-NLS-1$
			signaturesButton = createToggleButton(Messages.LocalizedStrings.getString("Signatures"), mainToolBar, false, new TrophyIcon(FontSizeUtil.getIcon(16))); //$NON-NLS-1$
			tagsButton = createToggleButton(Messages.LocalizedStrings.getString("Tags"), mainToolBar, false, new GroupIcon(FontSizeUtil.getIcon(16))); //$NON-NLS-1$
			contentButton = createToggleButton(Messages.LocalizedStrings.getString("Content"), mainToolBar, false, new StackedBoxIcon(FontSizeUtil.getIcon(16))); //$NON-NLS-1$
			
			// This order differs from the toolbar order, but only membership is used, through
			// contains.
			toggleButtons = new Vector<JToggleButton>();
			toggleButtons.add(thumbnailsButton);
			toggleButtons.add(bookmarksButton);
			toggleButtons.add(attachmentsButton);
			toggleButtons.add(layersButton);
			toggleButtons.add(signaturesButton);
			toggleButtons.add(destinationsButton);
			toggleButtons.add(tagsButton);
			toggleButtons.add(contentButton);
		}
		
		return mainToolBar;
	}
	
	/**
	 * Holds only the comments button, visible from the start.
	 */
	public JToolBar getCommentToolBar() {
		if (commentToolBar == null) {
			commentToolBar = new JToolBar(SwingConstants.VERTICAL);
			commentToolBar.setFloatable(false);
			commentsButton = createToggleButton(Messages.LocalizedStrings.getString("Comments"), commentToolBar, true, new CommentIcon(FontSizeUtil.getIcon(16))); //$NON-NLS-1$
		}
		return commentToolBar;
	}
	
	/**
	 * Ensure consistent selection between what the viewer holds and what the
	 * sidebar buttons display.
	 */
	public void syncSelection() {
		// Panes are checked in a fixed order, and the first one selected wins. When none is
		// selected, the current button selection is left unchanged.
		if (viewer == null) return;
		
		if (viewer.getThumbnailPanel().isPaneSelected())
			selectButton(thumbnailsButton);
		else if (viewer.getBookmarkPanel().isPaneSelected())
			selectButton(bookmarksButton);
		else if (viewer.getAttachmentPanel().isPaneSelected())
			selectButton(attachmentsButton);
		else if (viewer.getLayerPanel().isPaneSelected())
			selectButton(layersButton);
		else if (viewer.getSignaturePanel().isPaneSelected())
			selectButton(signaturesButton);
		else if (viewer.getDestinationPanel().isPaneSelected())
			selectButton(destinationsButton);
		else if (viewer.getTagPanel().isPaneSelected())
			selectButton(tagsButton);
	}
}
