/*
 * Acts as a reused renderer panel whose title and count labels are filled in per row by callers
 * through the getters. Only the chevron is set here, from the open state and the icon size.
 * setIconSize redraws the chevron with the state last set, so the two setters may be called in
 * either order.
 */
package com.solvalio.pdf.comment.tree;

import com.solvalio.pdfViewer.icons.ChevronIcon;
import com.solvalio.pdfViewer.icons.ExpandIcon;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The header row of a page in the comment tree: a chevron that tells whether the page is open,
 * the page title and the number of comment rows under it.
 */
public class GroupRenderer extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel expandLabel = new JLabel();
	private final JLabel titleLabel = new JLabel();
	private final JLabel countLabel = new JLabel();
	private int iconSize = 16;
	private boolean expanded;

	public GroupRenderer() {
		// Lays out three columns in one row. Only the count's column grows, so the chevron and the
		// title keep their natural width. The panel is not opaque, so the tree's row background
		// shows through.
		super(new MigLayout("fillx, ins 2 3 2 3, gap 4", "[][][grow]")); //$NON-NLS-1$ //$NON-NLS-2$
		setOpaque(false);
		add(expandLabel);
		add(titleLabel);
		add(countLabel);
		setExpanded(false);
	}

	public JLabel getTitleLabel() {
		return titleLabel;
	}

	public JLabel getCountLabel() {
		return countLabel;
	}

	/**
	 * Shows the chevron of an open page (pointing down) or of a closed one (pointing right).
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// A new icon is made on each call at the current iconSize, so a changed size shows at
		// once.
		expandLabel.setIcon(expanded ? new ExpandIcon(iconSize) : new ChevronIcon(iconSize));
	}

	/**
	 * The title in the bold of the given font, the count in the font itself.
	 */
	public void applyFont(Font font) {
		// The title is derived in bold from the given font; the count keeps that font unchanged.
		titleLabel.setFont(font.deriveFont(Font.BOLD));
		countLabel.setFont(font);
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
		setExpanded(expanded);
	}
}
