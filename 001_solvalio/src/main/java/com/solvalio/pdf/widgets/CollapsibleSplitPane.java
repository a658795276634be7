package com.solvalio.pdf.widgets;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * With JSplitPane the divider can be zero but components inside it will have
 * minimum size and violations of height will result in vertical scroll bars and
 * violations of width will result in horizontal scroll bars. This class is used
 * to prevent scroll bars by using 0,0 for max, min, and pref sizes and it also
 * tracks whether the left and right components were toggled.
 */
public class CollapsibleSplitPane extends JSplitPane {
	
	private static final int DIVIDER_SIZE = 6;
	private static final Dimension ZERO_SIZE = new Dimension(0, 0);
	
	/**
	 * True by default.
	 */
	private boolean leftVisible = true;
	
	/**
	 * True by default.
	 */
	private boolean rightVisible = true;
	
	private int savedDividerLocation;

	private double savedResizeWeight;
	
	public CollapsibleSplitPane() {
		super();
		
		configureDefaults();
	}

	public CollapsibleSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent) {
		super(newOrientation, newLeftComponent, newRightComponent);
		
		configureDefaults();
	}

	public CollapsibleSplitPane(int newOrientation) {
		super(newOrientation);
		
		configureDefaults();
	}
	
	/**
	 * Set reasonable defaults for the split pane.
	 */
	private void configureDefaults() {
		setContinuousLayout(false);
		setOneTouchExpandable(false);
		setDividerSize(DIVIDER_SIZE);
		setBorder(null);
	}

	@Override
	public void setDividerLocation(int location) {
		// Any location above zero marks the left side visible. Zero or a negative location hides
		// it and saves the current location.
		setLeftVisible(location > 0);
		super.setDividerLocation(location);
	}

	@Override
	public void setDividerLocation(double location) {
		setLeftVisible(location > 0);
		super.setDividerLocation(location);
	}

	/**
	 * Method used for both collapsing and expanding a component.
	 * 
	 * @param visible
	 */
	public void setLeftVisible(boolean visible) {
		// At least one side must stay visible, so hiding the second side throws.
		if (!visible && !rightVisible) {
			throw new IllegalStateException("left and right components cannot be hidden at the same time"); //$NON-NLS-1$
		}
		
		/*
		 * Do noting to keep the divider where it is.
		 */
		if (visible == leftVisible) {
			return;
		}
		
		leftVisible = visible;
		
		/*
		 * Restore.
		 */
		if (visible) {
			Component c = getLeftComponent();
			if (c != null && c instanceof JComponent) {
				((JComponent) c).setMaximumSize(null);
				((JComponent) c).setMinimumSize(null);
				((JComponent) c).setPreferredSize(null);
			}
			
			// This calls super.setDividerLocation so the override above does not toggle visibility
			// again.
			super.setDividerLocation(savedDividerLocation);
			setResizeWeight(savedResizeWeight);
			setDividerSize(DIVIDER_SIZE);
			
			// The saved location can lie past the current maximum after a resize, so it is
			// clamped.
			if (getDividerLocation() >= getMaximumDividerLocation()) {
				super.setDividerLocation(getMaximumDividerLocation());
			}
		} else {
			savedDividerLocation = getDividerLocation();
			savedResizeWeight = getResizeWeight();
			
			Component c = getLeftComponent();
			if (c != null && c instanceof JComponent) {
				((JComponent) c).setMaximumSize(ZERO_SIZE);
				((JComponent) c).setMinimumSize(ZERO_SIZE);
				((JComponent) c).setPreferredSize(ZERO_SIZE);
			}
			
			// The extreme value pins the divider fully left; with a resize weight of 0 all extra
			// space goes to the right side.
			super.setDividerLocation(Integer.MIN_VALUE);
			setResizeWeight(0);
			setDividerSize(0);
		}
	}

	/**
	 * Method used for both collapsing and expanding a component.
	 * 
	 * @param visible
	 */
	public void setRightVisible(boolean visible) {
		if (!visible && !leftVisible) {
			throw new IllegalStateException("left and right components cannot be hidden at the same time"); //$NON-NLS-1$
		}
		
		/*
		 * Do noting to keep the divider where it is.
		 */
		if (visible == rightVisible) {
			return;
		}
		
		rightVisible = visible;
		
		/*
		 * Restore.
		 */
		if (visible) {
			Component c = getRightComponent();
			if (c != null && c instanceof JComponent) {
				((JComponent) c).setMaximumSize(null);
				((JComponent) c).setMinimumSize(null);
				((JComponent) c).setPreferredSize(null);
			}
			
			super.setDividerLocation(savedDividerLocation);
			setResizeWeight(savedResizeWeight);
			setDividerSize(DIVIDER_SIZE);
			
			if (getDividerLocation() >= getMaximumDividerLocation()) {
				super.setDividerLocation(getMaximumDividerLocation());
			}
		} else {
			savedDividerLocation = getDividerLocation();
			savedResizeWeight = getResizeWeight();
			
			Component c = getRightComponent();
			if (c != null && c instanceof JComponent) {
				((JComponent) c).setMaximumSize(ZERO_SIZE);
				((JComponent) c).setMinimumSize(ZERO_SIZE);
				((JComponent) c).setPreferredSize(ZERO_SIZE);
			}
		
			// The extreme value pins the divider fully right; with a resize weight of 1 all extra
			// space goes to the left side.
			super.setDividerLocation(Integer.MAX_VALUE);
			setDividerSize(0);
			setResizeWeight(1);
		}
	}
	
	/**
	 * @return true if the left component is visible.
	 */
	public boolean isLeftVisible() {
		return leftVisible;
	}
	
	/**
	 * @return true if the right component is visible.
	 */
	public boolean isRightVisible() {
		return rightVisible;
	}

	public int getSavedDividerLocation() {
		return savedDividerLocation;
	}
}
