package com.solvalio.pdf.print;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

/**
 * Either side can be collapsed by shrinking it to zero size with a zero-width divider, but never
 * both at once. One saved location and resize weight serve whichever side is hidden.
 */
public class CollapsibleSplitPane extends JSplitPane {
	
	private static final int DIVIDER_SIZE = 6;
	private static final Dimension ZERO_SIZE = new Dimension(0, 0);
	
	private boolean leftVisible = true;
	private boolean rightVisible = true;
	private int savedDividerLocation;
	private double savedResizeWeight;

	/**
	 * Constructs a new CollapsibleSplitPane with default properties.
	 */
	public CollapsibleSplitPane() {
		initDefaults();
	}

	/**
	 * Constructs a new CollapsibleSplitPane with the specified properties.
	 */
	public CollapsibleSplitPane(int i, Component leftComponent, Component rightComponent) {
		super(i, leftComponent, rightComponent);
		initDefaults();
	}

	/**
	 * Constructs a new CollapsibleSplitPane with the specified orientation.
	 */
	public CollapsibleSplitPane(int i) {
		super(i);
		initDefaults();
	}
	
	/**
	 * Initializes default properties.
	 */
	private void initDefaults() {
		setContinuousLayout(true);
		setOneTouchExpandable(false);
		setDividerSize(DIVIDER_SIZE);
		setBorder(null);
	}
	
	/**
	 * Overridden so that Ctrl+Tab and Ctrl+Shift+Tab are not handled by the
	 * split pane.
	 */
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Returning false leaves Ctrl+Tab and Ctrl+Shift+Tab unconsumed so other bindings can
		// receive them.
		if (ks == KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK) || 
				ks == KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) {
			return false;
		} else {
			return super.processKeyBinding(ks, e, condition, pressed);
		}
	}

	/**
	 * Overridden to control whether the left pane is visible.
	 * 
	 * @param location the location of the divider.
	 */
	@Override
	public void setDividerLocation(int location) {
		// A location of 0 or less collapses the left side, and a positive location reopens it
		// before the new location is applied.
		setLeftVisible(location > 0 ? true : false);
		super.setDividerLocation(location);
	}
	
	/**
	 * Overridden to control whether the left pane is visible.
	 * 
	 * @param location the location of the divider in the range of 0.0 to 1.0.
	 */
	@Override
	public void setDividerLocation(double location) {
		// A proportional location of 0.0 collapses the left side.
		setLeftVisible(location > 0 ? true : false);
		super.setDividerLocation(location);
	}

	/**
	 * Sets whether the left pane is visible.
	 */
	public void setLeftVisible(boolean visible) {
		// The check comes before the no-change return, so hiding one side while the other is
		// hidden always throws.
		if (!visible && !rightVisible) {
			throw new IllegalStateException("left and right components cannot be hidden at the same time");
		}

		// Returning early keeps a repeated hide from overwriting the saved location with the
		// collapsed one.
		if (visible == leftVisible) {
			return;
		}

		leftVisible = visible;
		if (visible) {
			Component leftComponent = getLeftComponent();
			// Clearing the size overrides with null lets the component compute its own sizes
			// again.
			if (leftComponent != null && leftComponent instanceof JComponent) {
				((JComponent) leftComponent).setMaximumSize(null);
				((JComponent) leftComponent).setMinimumSize(null);
				((JComponent) leftComponent).setPreferredSize(null);
			}

			// Calling super bypasses the override, which would treat a saved location of 0 as a
			// request to hide the left side again.
			super.setDividerLocation(savedDividerLocation);
			setResizeWeight(savedResizeWeight);
			setDividerSize(DIVIDER_SIZE);

			// Clamp the restored location to the maximum divider location
			if (getDividerLocation() >= getMaximumDividerLocation())
				super.setDividerLocation(getMaximumDividerLocation());

		} else {
			// Saved so that showing the side again restores the same layout.
			savedDividerLocation = getDividerLocation();
			savedResizeWeight = getResizeWeight();
			Component leftComponent = getLeftComponent();
			if (leftComponent != null && leftComponent instanceof JComponent) {
				((JComponent) leftComponent).setMaximumSize(ZERO_SIZE);
				((JComponent) leftComponent).setMinimumSize(ZERO_SIZE);
				((JComponent) leftComponent).setPreferredSize(ZERO_SIZE);
			}

			// Resize weight 0 gives all extra space to the right, so the left side stays collapsed
			// when the pane grows.
			super.setDividerLocation(Integer.MIN_VALUE);
			setResizeWeight(0);
			setDividerSize(0);
		}
	}

	/**
	 * Sets whether the right pane is visible.
	 */
	public void setRightVisible(boolean visible) {
		if (!visible && !leftVisible) {
			throw new IllegalStateException("left and right components cannot be hidden at the same time");
		}

		if (visible == rightVisible) {
			return;
		}

		rightVisible = visible;
		if (visible) {
			Component rightComponent = getRightComponent();
			if (rightComponent != null && rightComponent instanceof JComponent) {
				((JComponent) rightComponent).setMaximumSize(null);
				((JComponent) rightComponent).setMinimumSize(null);
				((JComponent) rightComponent).setPreferredSize(null);
			}

			super.setDividerLocation(savedDividerLocation);
			setResizeWeight(savedResizeWeight);
			setDividerSize(DIVIDER_SIZE);

			// Clamp the restored location to the maximum divider location
			if (getDividerLocation() >= getMaximumDividerLocation())
				super.setDividerLocation(getMaximumDividerLocation());

		} else {
			savedDividerLocation = getDividerLocation();
			savedResizeWeight = getResizeWeight();
			Component rightComponent = getRightComponent();
			if (rightComponent != null && rightComponent instanceof JComponent) {
				((JComponent) rightComponent).setMaximumSize(ZERO_SIZE);
				((JComponent) rightComponent).setMinimumSize(ZERO_SIZE);
				((JComponent) rightComponent).setPreferredSize(ZERO_SIZE);
			}

			// Resize weight 1 gives all extra space to the left, so the right side stays collapsed
			// when the pane grows.
			super.setDividerLocation(Integer.MAX_VALUE);
			setDividerSize(0);
			setResizeWeight(1);
		}
	}

	/**
	 * Returns true if the left pane is visible.
	 */
	public boolean isLeftVisible() {
		return leftVisible;
	}

	/**
	 * Returns true if the right pane is visible.
	 */
	public boolean isRightVisible() {
		return rightVisible;
	}

	/**
	 * The value is applied the next time a hidden side is shown and is overwritten whenever a side
	 * is hidden.
	 */
	public int getSavedDividerLocation() {
		return savedDividerLocation;
	}

	public void setSavedDividerLocation(int savedDividerLocation) {
		this.savedDividerLocation = savedDividerLocation;
	}
}
