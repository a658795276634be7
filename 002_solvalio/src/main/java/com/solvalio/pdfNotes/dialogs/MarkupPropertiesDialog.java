/*
 * A properties dialog for text markup annotations. It lays out a markup type combo, transparency,
 * colour, the shared main panel and the bottom panel in a MigLayout grid. forWindow picks the
 * constructor by owner type, and the panel is built once and reused.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.Messages;

public class MarkupPropertiesDialog extends AnnotationPropertiesDialog
{
	private JPanel panel = null;
	private JComboBox markupTypeCombo = null;

	private MarkupPropertiesDialog(Frame owner)
	{
		super( owner );
		initContents();
	}

	private MarkupPropertiesDialog(Dialog owner)
	{
		super( owner );
		initContents();
	}

	public static BaseAnnotationDialog forWindow(Window owner)
	{
		MarkupPropertiesDialog result;
		if (owner instanceof Frame)
			result = new MarkupPropertiesDialog((Frame) owner);
		else if (owner instanceof Dialog)
			result = new MarkupPropertiesDialog((Dialog) owner);
		else
			result = new MarkupPropertiesDialog((Frame) null);

		return result;
	}

	@Override
	protected void initContents()
	{
		super.setContentPanel(createPanel());
	}

	private JPanel createPanel()
	{
		if (panel == null)
		{
			// Right-aligned labels sit in the first column, then a 10-pixel gap, and the last
			// column is pushed to the far side.
			panel = new JPanel(new MigLayout("fill, hidemode 2, ins 20 10 n 10", "[right][left]10[][]push[]"));

			panel.add(new JLabel(Messages.getString( "MarkUpType" ) + ":"), "sg"); //$NON-NLS-1$ //$NON-NLS-2$
			panel.add(getMarkupTypeCombo(), "wrap"); //$NON-NLS-1$

			panel.add(getTransparencyLabel(), "sg"); //$NON-NLS-1$
			// split 2 keeps the transparency field and percent label in one cell. The components
			// marked sg share one size group.
			panel.add(getTransparencyField(), "split 2, sg"); //$NON-NLS-1$
			panel.add(getPercentLabel());
			panel.add(getColorLabel());
			panel.add(getColorButton(), "wrap"); //$NON-NLS-1$

			panel.add(getMainPanel(), "span, grow"); //$NON-NLS-1$

			panel.add(getBottomPanel(), "align left, span, gaptop 10"); //$NON-NLS-1$
		}

		return panel;
	}

	/**
	 * @return the markup type combo box
	 */
	public JComboBox getMarkupTypeCombo()
	{
		// Created lazily with no items.
		if (markupTypeCombo == null)
			markupTypeCombo = new JComboBox();

		return markupTypeCombo;
	}
}
