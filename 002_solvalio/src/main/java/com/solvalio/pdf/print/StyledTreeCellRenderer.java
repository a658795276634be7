/*
 * Renders tree rows on top of the bookmark base renderer. Icon nodes show their own icon and are
 * bold when highlighted. Other rows get their existing image icon rescaled for the screen dpi.
 * Because the same component is returned for every row, both branches set the font style, so no
 * row takes its look from the row before it.
 */
package com.solvalio.pdf.print;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JTree;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.panels.attachments.BookmarkRendererBase;

public class StyledTreeCellRenderer extends BookmarkRendererBase {

	@Override
	public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus ) {
		
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		if( value instanceof IconTreeNode ) {
			IconTreeNode node = ( IconTreeNode ) value;
			setIcon( node.getIcon() );

			if( node.isHighlighted() )
				setFont( getFont().deriveFont( Font.BOLD ) );
			else
				setFont( getFont().deriveFont( Font.PLAIN ) );
		}
		else {
			// Only ImageIcon can be rescaled; other icon types stay as the base renderer set them.
			if (getIcon() instanceof ImageIcon) {
				setIcon(new ImageIcon(((ImageIcon) getIcon()).getImage().getScaledInstance(
						FontSizeUtil.scaleForDpi(getIcon().getIconWidth()), FontSizeUtil.scaleForDpi(getIcon().getIconHeight()),
						Image.SCALE_SMOOTH)));
			}

			setFont( getFont().deriveFont( Font.PLAIN ) );
		}
		
		return this;
	}

	@Override
	public void paint( Graphics g ) {
		Graphics2D g2D = ( Graphics2D ) g;
		// Text antialiasing is turned on before the base class paints the label.
		g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paint( g2D );
	}

}
