/*
 * Lays out one comment in a two-row MigLayout grid: the first row holds the indent spacer, expand
 * button, type icon, title, date, indicator labels and check box; the second holds the connector
 * under the type icon and the contents text to its right. Hidden parts collapse through hidemode
 * 3, so callers shape a row by showing, hiding and filling parts through the getters; setValue
 * fills the texts from a tree node for editing.
 */
package com.solvalio.pdf.comment.tree;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.comment.UIUtils;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.icons.CollapseIcon;
import com.solvalio.pdfViewer.icons.CommentIcon;
import com.solvalio.pdfViewer.icons.ExpandIcon;
import com.solvalio.pdfViewer.icons.LockIcon;
import com.solvalio.pdfViewer.panels.sidebar.CommentItem;
import com.solvalio.pdfViewer.panels.attachments.CommentGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

/**
 * The panel of one comment of the comment tree: on its first line the indent of its level, the
 * button that opens its replies, the icon of its type, its title (subject, author), its date and
 * the indicators of contents, review status, lock and check mark; under them its contents, with
 * the connector line to the rows below at the left. CommentTreeCellRenderer draws every comment
 * row with one such panel; CommentCellEditor edits a comment's contents in another.
 */
public class CommentEditorPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a field so configure can swap the layout constraints later.
	 */
	protected MigLayout panelLayout;

	private final JComponent indentSpacer = new JComponent() {
		private static final long serialVersionUID = 1L;

		@Override
		public Dimension getPreferredSize() {
			// Width is the indent, and a negative indent takes no space; the height is a token 1.
			return new Dimension(Math.max(0, indent), 1);
		}
	};
	private final JButton expandButton = new JButton();
	private final JLabel typeIconLabel = new JLabel();
	private final JLabel titleLabel = new JLabel();
	private final JLabel dateLabel = new JLabel();
	private final JLabel contentsIndicator = new JLabel();
	private final JLabel reviewStatusLabel = new JLabel();
	private final JLabel lockLabel = new JLabel();
	private final JCheckBox checkmarkBox = new JCheckBox();
	private final JTextArea contentsArea = new JTextArea();
	private final JComponent connector = new JComponent() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			// a vertical line down the middle of the icon column, from the icon to the next row
			g.setColor(UIUtils.getColor("Comment.connector", Color.gray)); //$NON-NLS-1$
			// updateConnector sets the width to the icon size, so the line falls under the middle
			// of the type icon; growy stretches it down the contents row.
			g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
		}
	};

	/**
	 * Read by indentSpacer on each layout; change it through setIndent so the spacer is
	 * revalidated.
	 */
	private int indent;
	private int iconSize = 16;

	public CommentEditorPanel() {
		panelLayout = new MigLayout();
		setLayout(panelLayout);
		expandButton.setBorderPainted(false);
		expandButton.setContentAreaFilled(false);
		expandButton.setFocusable(false);
		checkmarkBox.setOpaque(false);
		contentsArea.setLineWrap(true);
		contentsArea.setWrapStyleWord(true);
		contentsArea.setOpaque(false);
		contentsArea.setEditable(false);

		add(indentSpacer, "cell 0 0, hidemode 3"); //$NON-NLS-1$
		add(expandButton, "cell 1 0, hidemode 3"); //$NON-NLS-1$
		add(typeIconLabel, "cell 2 0, hidemode 3"); //$NON-NLS-1$
		// growx and pushx give the title the spare width; wmin 0 lets a long title shrink instead
		// of widening the row.
		add(titleLabel, "cell 3 0, growx, pushx, wmin 0, hidemode 3"); //$NON-NLS-1$
		add(dateLabel, "cell 4 0, hidemode 3"); //$NON-NLS-1$
		add(contentsIndicator, "cell 5 0, hidemode 3"); //$NON-NLS-1$
		add(reviewStatusLabel, "cell 6 0, hidemode 3"); //$NON-NLS-1$
		add(lockLabel, "cell 7 0, hidemode 3"); //$NON-NLS-1$
		add(checkmarkBox, "cell 8 0, hidemode 3"); //$NON-NLS-1$
		add(connector, "cell 2 1, growy, hidemode 3"); //$NON-NLS-1$
		// Spans six columns, 3 to 8, so the contents text sits under the title and the indicators.
		add(contentsArea, "cell 3 1 6 1, growx, wmin 0, hidemode 3"); //$NON-NLS-1$

		// These calls need the components added above: the lock starts hidden, setIconSize makes
		// the icons and sizes the connector, and configure sets the tree-row constraints.
		setLocked(false);
		setIconSize(iconSize);
		configure(false);
	}

	/**
	 * Sets the look of the panel.
	 * 
	 * @param single
	 *            true for a panel that shows one comment by itself (as an editor), false for a row
	 *            of the tree
	 */
	public void configure(boolean single) {
		// A single panel fills both ways with no insets; a tree row fills only horizontally, with
		// insets of 2 above and below and 3 at the sides.
		panelLayout.setLayoutConstraints(single ? "fill, ins 0, gap 1" : "fillx, ins 2 3 2 3, gap 1"); //$NON-NLS-1$ //$NON-NLS-2$
		setBorder(BorderFactory.createEmptyBorder());
		setBackground(UIUtils.getColor("Comment.background", Color.white)); //$NON-NLS-1$
	}

	/**
	 * Shows the comment of a node of the comment tree (an annotation, a group or a reply) to edit
	 * its contents: author, date and contents, at the indent of the node's level.
	 */
	public void setValue(Object value) {
		// Accepts both a tree node and a bare user object; a group shows the annotation it was
		// made for, and a reply item shows its annotation.
		Object o = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		BaseAnnotation annot = null;
		if (o instanceof BaseAnnotation) {
			annot = (BaseAnnotation) o;
		} else if (o instanceof CommentGroup) {
			annot = ((CommentGroup) o).getAnnotation();
		} else if (o instanceof CommentItem) {
			annot = ((CommentItem) o).getAnnotation();
		}
		// Only a tree node carries a level, so a bare object keeps the previous indent.
		if (value instanceof DefaultMutableTreeNode) {
			setIndent(CommentTreeCellRenderer.getIndent((DefaultMutableTreeNode) value));
		}
		// When no annotation is found, the texts keep their previous values.
		if (annot != null) {
			titleLabel.setText(PdfUtil.emptyIfNull(annot.getCreator()));
			dateLabel.setText(annot.getCreationDate() != null ? BaseAnnotation.DATE_FORMAT.format(annot.getCreationDate()) : null);
			contentsArea.setText(annot.getContents());
			// Editability follows the content lock, so a reused panel must pass through here to
			// reset it.
			contentsArea.setEditable(!annot.isLockedContents());
		}
		// The editor never shows the expand button or the connector, whatever a renderer set
		// before.
		expandButton.setVisible(false);
		connector.setVisible(false);
	}

	/**
	 * Draws the panel with the background of a selected row or of a plain one.
	 */
	public void setRowSelected(boolean selected) {
		// The default selection color is a translucent blue with alpha 45.
		setBackground(selected ? UIUtils.getColor("Comment.selectedBg", new Color(25, 140, 235, 45)) //$NON-NLS-1$
				: UIUtils.getColor("Comment.background", Color.white)); //$NON-NLS-1$
	}

	public JComponent getConnector() {
		return connector;
	}

	/**
	 * Fits the connector to the icon column, for the current icon size.
	 */
	public void updateConnector() {
		// Must be called again after the icon size changes; setIconSize does so.
		connector.setPreferredSize(new Dimension(iconSize, 1));
		connector.revalidate();
	}

	public JLabel getTypeIconLabel() {
		return typeIconLabel;
	}

	public JLabel getTitleLabel() {
		return titleLabel;
	}

	public JLabel getDateLabel() {
		return dateLabel;
	}

	public JLabel getContentsIndicator() {
		return contentsIndicator;
	}

	public JLabel getReviewStatusLabel() {
		return reviewStatusLabel;
	}

	public JCheckBox getCheckmarkBox() {
		return checkmarkBox;
	}

	public JTextArea getContentsArea() {
		return contentsArea;
	}

	public JButton getExpandButton() {
		return expandButton;
	}

	/**
	 * Shows the lock of a comment that cannot be changed.
	 */
	public void setLocked(boolean locked) {
		lockLabel.setVisible(locked);
	}

	/**
	 * @param indent
	 *            the space left of the row, in pixels (none when negative)
	 */
	public void setIndent(int indent) {
		this.indent = indent;
		indentSpacer.revalidate();
	}

	/**
	 * Shows on the expand button whether the replies under the row are open.
	 */
	public void setExpanded(boolean expanded) {
		expandButton.setIcon(expanded ? new CollapseIcon(iconSize) : new ExpandIcon(iconSize));
	}

	/**
	 * Sets the font of the texts of the panel; the title in its bold.
	 */
	public void applyFont(Font font) {
		setFont(font);
		titleLabel.setFont(font.deriveFont(Font.BOLD));
		dateLabel.setFont(font);
		contentsArea.setFont(font);
	}

	/**
	 * Sets the size of the panel's own icons (lock, contents, expand button).
	 */
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
		lockLabel.setIcon(new LockIcon(iconSize));
		contentsIndicator.setIcon(new CommentIcon(iconSize));
		// This resets the expand button to the closed icon, so a caller showing an open row must
		// call setExpanded(true) afterwards.
		setExpanded(false);
		updateConnector();
	}
}
