/*
 * Builds four controls, two colour buttons and two value spinners, and starts them all disabled.
 * Each getter creates its control on its first call and returns that same instance afterwards. The
 * constructor's calls therefore build the controls, and anyone who later enables them or reads
 * their values gets the objects that are on the bar.
 */
package com.solvalio.pdfNotes;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.LabeledItem;
import com.solvalio.pdfNotes.editors.ValueSpinner;
import com.solvalio.pdfNotes.icons.GridIcon;
import com.solvalio.pdfNotes.icons.LineWidthIcon;

import java.text.DecimalFormat;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * The editor's tool bar of the selected annotations' properties: line colour, fill colour, line
 * width and transparency. The format controller (AnnotFormatController) shows the values of the
 * selection in it, enables the controls the selected annotations have, and turns a change into
 * one undoable edit of all of them. Nothing is enabled until an annotation is selected.
 */
public class AnnotPropertiesToolBar extends JToolBar {
	/**
	 * The line widths offered, in points.
	 */
	private static final double[] WIDTHS = { 0, 0.5, 1, 2, 3, 4, 5, 6, 8, 10, 12 };
	/**
	 * Shows at most two decimals and no trailing zeros: 0.5 prints as "0.5" and 2 as "2", so the
	 * labels read "0.5 pt" and "2 pt".
	 */
	private static final DecimalFormat WIDTH_FORMAT = new DecimalFormat("0.##"); //$NON-NLS-1$

	private ColorButton jbColor;
	private ColorButton jbFillColor;
	private ValueSpinner jbLineWidth;
	private ValueSpinner jbTransparency;
	/**
	 * Always false; isPackWindowOnSelection reports it.
	 */
	private final boolean packWindowOnSelection = false;

	public AnnotPropertiesToolBar() {
		setFloatable(false);
		setBorderPainted(false);
		// The getters are called rather than the fields read, because each field stays null until
		// its getter first runs.
		add(getJbColor());
		add(getJbFillColor());
		add(getJbLineWidth());
		add(getJbTransparency());
		// Every control starts disabled; because the getters always return the same instances,
		// enabling them later acts on the controls shown here.
		getJbColor().setEnabled(false);
		getJbFillColor().setEnabled(false);
		getJbLineWidth().setEnabled(false);
		getJbTransparency().setEnabled(false);
	}

	/**
	 * @return the button of the line (border) colour; it may show no colour
	 */
	public JButton getJbColor() {
		// Built on the first call; later calls return the same button.
		if (jbColor == null) {
			jbColor = new ColorButton(true);
			// Drawn as a frame in the colour, as a line; the fill colour is a full swatch.
			jbColor.setInset(true);
			jbColor.setToolTipText(Messages.getString("Color")); //$NON-NLS-1$
		}
		return jbColor;
	}

	/**
	 * @return the button of the fill (interior) colour; it may show no colour
	 */
	public JButton getJbFillColor() {
		if (jbFillColor == null) {
			jbFillColor = new ColorButton(true);
			jbFillColor.setToolTipText(Messages.getString("FillColor")); //$NON-NLS-1$
		}
		return jbFillColor;
	}

	/**
	 * @return the list of line widths (Double, in points), its icon a bar as thick as the width
	 */
	public AbstractButton getJbLineWidth() {
		if (jbLineWidth == null) {
			LabeledItem[] items = new LabeledItem[WIDTHS.length];
			for (int i = 0; i < WIDTHS.length; i++) {
				// Each item holds the width as a Double and a label such as "0.5 pt". The icon is
				// given at least 0.25, so the 0 pt entry is drawn with 0.25 rather than 0.
				items[i] = new LabeledItem(new Double(WIDTHS[i]), WIDTH_FORMAT.format(WIDTHS[i]) + " pt", new LineWidthIcon(FontSizeUtil.getIconSize(16), Math.max(WIDTHS[i], 0.25))); //$NON-NLS-1$
			}
			// The spinner's own icon is built without a width, unlike the item icons.
			jbLineWidth = new ValueSpinner(items, new LineWidthIcon(FontSizeUtil.getIconSize(16)));
			jbLineWidth.setToolTipText(Messages.getString("LineWidth")); //$NON-NLS-1$
		}
		return jbLineWidth;
	}

	/**
	 * @return the list of transparencies (Integer, in percent: 0 is opaque, 100 invisible)
	 */
	public AbstractButton getJbTransparency() {
		if (jbTransparency == null) {
			// Eleven steps of 10 percent: i from 0 to 10 gives the values 0, 10, up to 100,
			// labelled like "30 %".
			LabeledItem[] items = new LabeledItem[11];
			for (int i = 0; i < items.length; i++) {
				// The items carry no icon of their own; the spinner shows the grid icon instead.
				items[i] = new LabeledItem(new Integer(i * 10), (i * 10) + " %", null); //$NON-NLS-1$
			}
			jbTransparency = new ValueSpinner(items, new GridIcon(FontSizeUtil.getIconSize(16)));
			jbTransparency.setToolTipText(Messages.getString("Transparency")); //$NON-NLS-1$
		}
		return jbTransparency;
	}

	/**
	 * Whether the tool bar stands in a window of its own, packed to the controls of the selection:
	 * it does not, it stands in the editor's tool bar area.
	 */
	public boolean isPackWindowOnSelection() {
		return packWindowOnSelection;
	}

}
