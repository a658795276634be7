/*
 * Fixes an editable combo box at the preferred size it has while holding one sample item, then
 * removes that item.
 */
package com.solvalio.pdf.print;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class EditableComboBox extends JComboBox {

	public EditableComboBox( Object newItem ) {
		addItem( newItem );
		Dimension size = getPreferredSize();
		setEditable( true );

		setMinimumSize( size );
		setPreferredSize( size );
		setMaximumSize( size );

		removeAllItems();
	}

}
