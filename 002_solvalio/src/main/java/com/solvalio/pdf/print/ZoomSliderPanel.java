/*
 * A fixed-width panel with a 1 to 10 slider, a label showing the current value, and end labels "1"
 * and "10" on the row beneath. Moving the slider calls stateChanged, which rewrites the value
 * label through PdfUtil.formatValue. setEnabled passes the enabled state on to the slider and all
 * three labels.
 */
package com.solvalio.pdf.print;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;

public class ZoomSliderPanel extends JPanel implements ChangeListener {
	private JLabel valueLabel = null;
	private JSlider slider = null;
	private JLabel minLabel = null;
	private JLabel maxLabel = null;
	
	public ZoomSliderPanel() {
		super (new MigLayout ("fillx, gap 0, insets 0")); //$NON-NLS-1$
		
		maxLabel = new JLabel ("10", SwingConstants.RIGHT); //$NON-NLS-1$
		maxLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		minLabel = new JLabel("1"); //$NON-NLS-1$
		
		// The slider spans two columns and grows across the panel, and the value label ends the
		// first row. The min and max labels form the second row, with max pushed right.
		add(getSlider(), "span 2, growx"); //$NON-NLS-1$
		add(getValueLabel(), "aligny top, gaptop rel, wrap"); //$NON-NLS-1$
		add (minLabel);
		add (maxLabel, "growx, align right"); //$NON-NLS-1$
		
		// Width is fixed at 100 times the display scale, while height keeps the preferred height
		// from the layout. At scale 2 the panel is 200 wide.
		setMinimumSize(new Dimension((int) (100.0 * JavaVersion.getScale()), getPreferredSize().height));
		setPreferredSize(new Dimension((int) (100.0 * JavaVersion.getScale()), getPreferredSize().height));
		setMaximumSize(new Dimension((int) (100.0 * JavaVersion.getScale()), getPreferredSize().height));
	}
	
	private JLabel getValueLabel() {
		if (valueLabel == null) {
			valueLabel = new JLabel ("8", SwingConstants.CENTER); //$NON-NLS-1$
			valueLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			// A minimum width of the text "10" keeps the label from narrowing when a two-digit
			// value is shown.
			valueLabel.setMinimumSize(new Dimension (valueLabel.getFontMetrics(valueLabel.getFont()).stringWidth("10"), 0));  //$NON-NLS-1$
		}
		
		return valueLabel;
	}
	
	public JSlider getSlider () {
		if (slider == null) {
			slider = new JSlider();
			// 8 lies inside the 1 to 10 range set next, so it survives. The listener is added
			// last, so the label's starting "8" is set by hand to match.
			slider.setValue(8);
			slider.setMinorTickSpacing(1);
			slider.setPaintLabels(true);
			slider.setPaintTicks(true);
			slider.setMinimum(1);
			slider.setMaximum(10);
			slider.addChangeListener(this);
		}
		return slider;
	}

	/**
	 * Reads the slider's current value on every change, including each step while dragging.
	 */
	public void stateChanged(ChangeEvent arg0) {
		getValueLabel().setText(PdfUtil.formatValue(new Integer(getSlider().getValue())));
	}

	@Override
	public void setEnabled(boolean enabled) {
		valueLabel.setEnabled(enabled);
		slider.setEnabled(enabled);
		maxLabel.setEnabled(enabled);
		minLabel.setEnabled(enabled);
	}
}
