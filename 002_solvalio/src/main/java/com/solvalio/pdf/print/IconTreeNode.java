package com.solvalio.pdf.print;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A DefaultMutableTreeNode based tree node that has an associated icon.
 */
public class IconTreeNode extends DefaultMutableTreeNode {

	private Icon icon;

	/**
	 * Defaults to false. This class only stores the flag.
	 */
	private boolean highlighted;

	/**
	 * Constructs a new IconTreeNode with the specified user object and icon.
	 */
	public IconTreeNode(Object userObject, Icon icon) {
		super(userObject);
		this.icon = icon;
	}

	/**
	 * Returns this node's icon.
	 */
	public Icon getIcon() {
		return icon;
	}

	/**
	 * Sets whether this node is highlighted.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Returns true if this node is highlighted.
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}
}
