/*
 * A properties dialog for line annotations. It lays out width, style, line start and end combos,
 * colour, transparency, fill colour, the shared main panel and the bottom panel in a MigLayout
 * grid. Instances come from forWindow, and the start and end combos are created empty here.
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

public class LinePropertiesDialog extends AnnotationPropertiesDialog
{
	/**
	 * Built once by createPanel and installed as the content panel by initContents.
	 */
	private JPanel panel = null;
	private JComboBox lineStartCombo = null;
	private JComboBox lineEndCombo = null;

	private LinePropertiesDialog(Frame owner)
	{
		super( owner );
		initContents();
	}

	private LinePropertiesDialog(Dialog owner)
	{
		super( owner );
		initContents();
	}

	/**
	 * A Frame or Dialog becomes the owner. Any other window, or null, gives a dialog with no owner
	 * through a null Frame.
	 */
	public static BaseAnnotationDialog forWindow(Window owner)
	{
		LinePropertiesDialog result;
		if (owner instanceof Frame)
			result = new LinePropertiesDialog((Frame) owner);
		else if (owner instanceof Dialog)
			result = new LinePropertiesDialog((Dialog) owner);
		else
			result = new LinePropertiesDialog((Frame) null);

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
			// Right-aligned labels sit beside their fields in two pairs, with a 10-pixel gap
			// between the pairs and a pushed last column. The sg constraint puts the spinner and
			// style combo in one size group so they share a width.
			panel = new JPanel(new MigLayout("fill, hidemode 2, ins 20 10 n 10", "[right][]10[right][]push[]"));

			panel.add(getLineWidthLabel());
			panel.add(getLineWidthSpinner(), "sg"); //$NON-NLS-1$
			panel.add(new JLabel(Messages.getString( "LineStart" ) + ":"));
			panel.add(getLineStartCombo(), "wrap"); //$NON-NLS-1$
			
			panel.add(getStyleLabel());
			panel.add(getStyleCombo(), "sg"); //$NON-NLS-1$
			panel.add(new JLabel(Messages.getString( "LineEnd" ) + ":"));
			panel.add(getLineEndCombo(), "wrap"); //$NON-NLS-1$
			
			panel.add(getColorLabel());
			panel.add(getColorButton());

			// The transparency label, field and percent sign share one cell spanning two columns.
			panel.add(getTransparencyLabel(), "span 2, split, right"); //$NON-NLS-1$
			panel.add(getTransparencyField(), "split"); //$NON-NLS-1$
			panel.add(getPercentLabel(), "wrap"); //$NON-NLS-1$

			panel.add(getFillColorLabel());
			panel.add(getFillColorButton(), "wrap"); //$NON-NLS-1$
			
			panel.add(getMainPanel(), "span, grow, wrap"); //$NON-NLS-1$

			panel.add(getBottomPanel(), "left, span, gaptop 10"); //$NON-NLS-1$
		}

		return panel;
	}

	/**
	 * @return the lineStartCombo
	 */
	public JComboBox getLineStartCombo()
	{
		// Created lazily with no items and no renderer.
		if (lineStartCombo == null)
		{
			lineStartCombo = new JComboBox();
		}

		return lineStartCombo;
	}

	/**
	 * @return the lineEndCombo
	 */
	public JComboBox getLineEndCombo()
	{
		if (lineEndCombo == null)
		{
			lineEndCombo = new JComboBox();
		}

		return lineEndCombo;
	}

}
