package com.solvalio.pdfNotes.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.print.ZoomSliderPanel;
import com.solvalio.pdfNotes.resources.Resources;

/**
 * Properties dialog for rubber stamp annotations.
 */

public class StampPropertiesDialog extends AnnotationPropertiesDialog {

	/**
	 * formatted dialog pane
	 */
	private JPanel panel = null;

	/**
	 * Label for Title.
	 */
	private JLabel titleLabel = null;

	/**
	 * Spinner for the rotation
	 */
	private JSpinner rotationSpinner = null;
	
	/**
	 * Label for the image compression combo
	 */
	private JLabel compressionLabel = null;
	
	/**
	 * Combo for the different image compressions
	 */
	private JComboBox compressionCombo = null;
	
	/**
	 * Slider for image quality
	 */
	private ZoomSliderPanel qualitySlider = null;
	
	/**
	 * Label for image quality
	 */
	private JLabel qualityLabel = null;
	
	/**
	 * Label for the rotation spinner
	 */
	private JLabel rotationLabel = null;

	/**
	 * Creates a new StampPropertiesDialog
	 * 
	 * @param owner parent Frame to register to.
	 */
	private StampPropertiesDialog(Frame owner) {
		super(owner);
		initContents();
	}
	
	/**
	 * Creates a new StampPropertiesDialog
	 * 
	 * @param owner parent Dialog to register to.
	 */
	private StampPropertiesDialog(Dialog owner) {
		super(owner);
		initContents();
	}		
	
	/**
	 * An owner that is neither a Frame nor a Dialog gets an ownerless dialog. Unlike the image
	 * dialog, tool options stay visible.
	 */
	public static BaseAnnotationDialog forWindow(Window owner) {		
		StampPropertiesDialog dlg;
		if (owner instanceof Frame) {
			dlg = new StampPropertiesDialog((Frame) owner);
		} else if (owner instanceof Dialog) {
			dlg = new StampPropertiesDialog((Dialog) owner);
		} else {
			dlg = new StampPropertiesDialog((Frame) null);
		}	
		return dlg;
	}	

	@Override
	protected void initContents() {
		setMainPanel(buildPanel());
	}

	/**
	 * Builds the dialog panel
	 * 
	 */
	private JPanel buildPanel() {
		
		if (panel == null) {
			// wrap 4 gives two label/control pairs per row. hidemode 3 drops hidden components
			// from the layout, so rows close up when RubberStampDialog hides the colour,
			// compression or rotation controls.
			panel = new JPanel(new MigLayout("hidemode 3, wrap 4, ins 20 10 n 10", "[][]20[][]")); //$NON-NLS-1$
			panel.add(getTransparencyLabel(), "align right"); //$NON-NLS-1$
			// split 2 shares this cell with the percent label. The unnamed sg puts the spinner,
			// compression combo and rotation spinner in one size group.
			panel.add(getTransparencySpinner(), "split 2, sg"); //$NON-NLS-1$
			panel.add(getPercentLabel());

			panel.add(getCompressionLabel(), "align right"); //$NON-NLS-1$
			panel.add(getCompressionCombo(), "sg"); //$NON-NLS-1$

			panel.add(getRotationLabel(), "align right"); //$NON-NLS-1$
			panel.add(getRotationSpinner(), "sg"); //$NON-NLS-1$

			panel.add(getQualityLabel());
			// spany 2 lets the slider span two rows.
			panel.add(getQualitySlider(), "spany 2"); //$NON-NLS-1$

			panel.add(getColorLabel(), "align right"); //$NON-NLS-1$
			panel.add(getColorButton(), "wrap"); //$NON-NLS-1$
			
			panel.add(getTitleLabel(), "span, wrap, hidemode 3"); //$NON-NLS-1$

			panel.add(getCommentPane(), "grow, span"); //$NON-NLS-1$
		}
		return panel;
	}

	public JLabel getRotationLabel() {
		if (rotationLabel == null) {
			rotationLabel = new JLabel(Resources.Messages.getString("Rotation") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return rotationLabel;
	}

	/**
	 * Returns titleLabel
	 * 
	 * @return the titleLabel
	 */
	public JLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new JLabel(Resources.Messages.getString("StampDefaultProperties")); //$NON-NLS-1$
		}
		return titleLabel;
	}

	/**
	 * Returns the rotation spinner
	 * 
	 * @return rotationSpinner
	 */
	public JSpinner getRotationSpinner() {
		if (rotationSpinner == null) {
			// The range is -360 to 360 in steps of 1, starting at 0. RubberStampDialog negates
			// this value against the annotation's rotation.
			rotationSpinner = new JSpinner(new SpinnerNumberModel(0, -360, 360, 1));
		}
		return rotationSpinner;
	}	
	
	/**
	 * Returns the label for the compression
	 * 
	 * @return the label for the compression
	 */
	public JLabel getCompressionLabel() {
		if (compressionLabel == null) {
			compressionLabel = new JLabel(Resources.Messages.getString("Compression") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return compressionLabel;
	}
	
	/**
	 * Returns the compression combo
	 * 
	 * @return the compression combo
	 */
	public JComboBox getCompressionCombo() {
		if (compressionCombo == null) {
			compressionCombo = new JComboBox();			

		}
		return compressionCombo;
	}
	
	/**
	 * Returns the image quality label
	 * 
	 * @return the image quality label
	 */
	public JLabel getQualityLabel() {
		if (qualityLabel == null) {
			qualityLabel = new JLabel(Resources.Messages.getString("JPGQuality") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return qualityLabel;
	}
	
	/**
	 * Returns the image quality slider
	 * 
	 * @return the image quality slider
	 */
	public ZoomSliderPanel getQualitySlider() {
		if (qualitySlider == null) {
			qualitySlider = new ZoomSliderPanel();
		}
		return qualitySlider;
	}
}
