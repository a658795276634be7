package com.solvalio.pdfNotes.editors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

import com.solvalio.pdfNotes.dialogs.AnnotationMerger;

/**
 * Toggle button that shows its selected state through its border under the Metal look and feel and
 * can draw an asterisk when highlighted.
 */
public  class StyleToggleButton extends JToggleButton implements ItemListener {
	/**
	 * Both borders are static, so every instance shares the same two Border objects.
	 */
	private static final Border unselectedBorder = new EtchedBorder(Color.white, Color.darkGray);
	private static final Border selectedBorder = new BevelBorder(BevelBorder.LOWERED);
	
	private boolean highlighted = false;

	/****************************************************************************************
	 * The following are a set of StyleToggleButton constructors that mirror the JToggleButton
	 * constructors.
	 ****************************************************************************************/
	public StyleToggleButton(String text) {
		this(text, null);
	}
	
	public StyleToggleButton(Icon icon) {
		this(null, icon);
	}
	
	public StyleToggleButton(String text, Icon icon) {
		super(text, icon);
		// Listens to itself so the border follows every selection change.
		addItemListener(this);
		// Only Metal gets the custom borders; other look and feels keep their own.
		if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			setBorderPainted(true);
			setBorder(unselectedBorder);
		}

		setMargin(new Insets(0,0,0,0));
	}

	/****************************************************************************************
	 * Centers the button vertically.
	 */
	public float getAlignmentY () {
		return 0.5f;
	}

	// Change the border appearance when selected/unselected state changes
	public void itemStateChanged(ItemEvent ie) {
		// Any selection change clears the highlight.
		highlighted = false;
		
		if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			setBorder(isSelected()?selectedBorder:unselectedBorder);
		}
	}
	
	/*
	 * Paints the button and draws an asterisk on it when it is highlighted.
	 * 
	 * @see javax.swing.AbstractButton#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g){
		super.paint(g);
		
		if (highlighted) {
			AnnotationMerger.drawAsterisk(g);
		}
	}
	
	/**
	 * Sets whether this button is highlighted.
	 * 
	 * @param highlighted whether to highlight this button
	 */
	public void setHighlighted(boolean highlighted) {
		// No repaint here; the asterisk appears or disappears on the next paint.
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
	
	public void setEnabled (boolean bEnabled) {
		if (!bEnabled) {
			// Disabling clears the highlight; enabling leaves it as it is.
			highlighted = false;
		}
		
		super.setEnabled(bEnabled);
		
		// Repaint so that a cleared asterisk is removed at once.
		repaint();
	}
	
}
