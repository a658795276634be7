/*
 * A properties dialog for an annotation with a delay setting. It first lays out the standard
 * width, transparency and colour controls. It then replaces that layout with the main panel, a
 * delay spinner in seconds, a smooth-curves checkbox and the bottom panel. Instances come only
 * from forWindow, which picks the constructor by owner type.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.Messages;

public class DelayProperties extends AnnotationPropertiesDialog {
	/**
	 * Built once by createPanel and reused. buildDelayPanel clears and refills this same panel.
	 */
	private JPanel panel = null;
	private JSpinner delaySpinner = null;
	private JCheckBox smoothCurvesBox = null;

	private DelayProperties(Frame owner) {
		super(owner);
		initContents();
		// Must run after initContents. buildDelayPanel empties createPanel() and refills it with the
		// delay controls.
		buildDelayPanel();
	}
	
	private DelayProperties(Dialog owner){
		super(owner);
		initContents();
		buildDelayPanel();
	}
	
	/**
	 * A Frame or Dialog becomes the owner. Any other window, or null, gives a dialog with no owner
	 * through a null Frame.
	 */
	public static BaseAnnotationDialog forWindow(Window owner)
	{
		DelayProperties result;
		if (owner instanceof Frame)
			result = new DelayProperties((Frame) owner);
		else if (owner instanceof Dialog)
			result = new DelayProperties((Dialog) owner);
		else
			result = new DelayProperties((Frame) null);
		
		return result;
	}
	
	@Override
	protected void initContents()
	{
		super.setContentPanel(createPanel());
	}
	
	/**
	 * Builds the panel lazily on the first call; later calls return the same instance, which is
	 * why buildDelayPanel can call it repeatedly.
	 */
	private JPanel createPanel(){
		if (panel == null)
		{
			panel = new JPanel(new MigLayout("fill, hidemode 2, ins 20 10 n 10", "[][]10[]push[]"));

			panel.add(getLineWidthLabel());
			panel.add(getLineWidthSpinner(), "sg");
			panel.add(getTransparencyLabel(), "split");
			panel.add(getTransparencyField(), "sg, split");
			panel.add(getPercentLabel(), "wrap");
			panel.add(getColorLabel(), "right");
			panel.add(getColorButton(), "wrap");

			panel.add(getMainPanel(), "span, grow");

			panel.add(getBottomPanel(), "span, gaptop 10");
		}

		return panel;
	}
	
	private JPanel buildDelayPanel(){
		createPanel().removeAll();
		
		// With hidemode 3, components made invisible take no room in the layout.
		createPanel().setLayout( new MigLayout("hidemode 3", "", ""));//$NON-NLS-1$

		createPanel().add(getMainPanel());
				
		 createPanel().add(new JLabel( Messages.getString( "Delay" )));
		 createPanel().add(getDelaySpinner());
		 createPanel().add(new JLabel(Messages.getString("Seconds")), "wrap");
		 
		 createPanel().add(getSmoothCurvesBox());

		 createPanel().add(getBottomPanel(), "skip 1, span 2, split 2");
			
		return createPanel();
	}
	
	/**
	 * @return the delaySpinner
	 */
	public JSpinner getDelaySpinner(){
		if (delaySpinner == null) {
			// Starts at 1 second and allows 0 to 10 seconds in quarter-second steps.
			SpinnerNumberModel model= new SpinnerNumberModel(1, 0, 10.0,
					0.25);
			delaySpinner = new JSpinner( model);
		}
		return delaySpinner;
	}
	
	public JCheckBox getSmoothCurvesBox(){
		if (smoothCurvesBox == null) {
			smoothCurvesBox= new JCheckBox(Messages.getString("SmoothCurves"));
		}
		return smoothCurvesBox;
	}

}
