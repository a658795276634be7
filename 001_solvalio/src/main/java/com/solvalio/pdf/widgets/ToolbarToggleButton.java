/*
 * A borderless toolbar toggle button whose border appears only while the button is selected or the
 * mouse is over it. Each constructor registers the button as a change listener on its own model,
 * and stateChanged turns the border painting on and off. One constructor draws the given text as
 * its icon. The other fixes the button at HoverButton.DEFAULT_SIZE.
 */
package com.solvalio.pdf.widgets;

import com.solvalio.pdf.dialogs.TextIcon;
import com.solvalio.pdf.print.HoverButton;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ToolbarToggleButton extends JToggleButton implements ChangeListener {

	public ToolbarToggleButton(String text, Icon icon, Font font) {
		super();

        setFont(font);
        Insets insets = getInsets();
        // The text is drawn through a TextIcon rather than the button label, with the top inset
        // passed in twice. Margins are then set to zero.
        setIcon(new TextIcon(this, text, false, insets.top, insets.top));
        setMargin(new Insets(0, 0, 0, 0));
        setRolloverEnabled(true);
        setFocusPainted(false);
        setRequestFocusEnabled(false);
        setFocusable(false);
        setBorderPainted(false);
        // Model changes such as rollover and selection drive stateChanged, which controls the
        // border.
        getModel().addChangeListener(this);
    }

	public ToolbarToggleButton() {
		super();
		setFixedSize(HoverButton.DEFAULT_SIZE);

		setRolloverEnabled(true);
		setFocusPainted(false);
		setRequestFocusEnabled(false);
		setFocusable(false);
		setBorderPainted(false);
		getModel().addChangeListener(this);
	}

	public void setFixedSize(Dimension size) {
		setMinimumSize(size);
		setPreferredSize(size);
		setMaximumSize(size);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		ButtonModel model = (ButtonModel) e.getSource();
		// The border stays visible while the button is selected, even after the mouse leaves it.
		if (model.isSelected() || model.isRollover()) {
			setBorderPainted(true);
		} else {
			setBorderPainted(false);
		}
	}
}
