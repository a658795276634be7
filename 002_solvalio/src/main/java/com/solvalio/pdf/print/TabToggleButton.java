/*
 * A tab toggle button that paints its border only while it is selected or the mouse is over it. It
 * listens to its own button model. Each model change can first put back the border captured at
 * construction, depending on JavaVersion, and then turns border painting on or off.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.TextIcon;
import com.solvalio.pdfViewer.IconSettings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toggle button for tabs that shows an icon or a text icon and paints its border only
 * when selected or rolled over.
 */
@SuppressWarnings("serial")
public class TabToggleButton extends JToggleButton implements ChangeListener {
	private Border normalBorder = null;

	public TabToggleButton(String cScreenTip, Icon i) {
		// When icons are used, the text becomes the tooltip. Otherwise the text is drawn as a
		// TextIcon in a scaled sans-serif font, with the current top inset passed twice.
		if (IconSettings.useIconsOnTabButtons()) {
			setIcon(i);
			setToolTipText(cScreenTip);
		} else {
			setFont(new Font("sansserif", Font.PLAIN, (int) JavaVersion.scaled(getFont().getSize(), 10))); //$NON-NLS-1$
			Insets insets = getInsets();
			setIcon(new TextIcon(this, cScreenTip, false, insets.top, insets.top));
		}
		
		setMargin(new Insets(0, 0, 0, 0));
		initButton();
		// Captured after initButton so that stateChanged can put this border back.
		normalBorder = getBorder();
	}
	
	public TabToggleButton() {
		this(HoverButton.DEFAULT_SIZE);
	}

	/**
	 * Fixed-size form that borrows its normal border from a fresh JButton.
	 */
	public TabToggleButton(Dimension dim) {
		setFixedSize(dim);
		initButton();
		normalBorder = new JButton().getBorder();
	}

	private void initButton() {		
		setRolloverEnabled(true);
		setFocusPainted(false);
		setRequestFocusEnabled(false);
		setFocusable(false);
		setBorderPainted(false);
		
		getModel().addChangeListener(this);
	}

	public void setFixedSize(Dimension dim) {
		setMinimumSize(dim);
		setPreferredSize(dim);
		setMaximumSize(dim);
	}

	/**
	 * Runs on every model change, including rollover and selection. Only selected or rolled-over
	 * states show the border.
	 */
	public void stateChanged(ChangeEvent e) {
		if (JavaVersion.shouldRestoreBorder()) { 
			setBorder(normalBorder);
		}
		
		ButtonModel model = (ButtonModel) e.getSource();
		if (model.isSelected() || model.isRollover()) {
			setBorderPainted(true);
		} else {
			setBorderPainted(false);
		}
	}
}
