/*
 * Lets the user draw a dashed line and then type that line's real length, which turns the pair
 * into a measurement scale for one axis. When the drawing is committed, the inherited commit is
 * not called. Instead a units dialog opens, the hand tool is restored, and the measurement tool
 * that started calibration is re-attached on a later event-queue pass. OK parses the typed value,
 * including feet-and-inches text, and passes the value, unit name, drawn length and axis to the
 * dimension controller's setScale. Cancel only closes the dialog.
 */
package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdfNotes.editors.MessagePanel;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfNotes.settings.DimensionTool;
import com.solvalio.pdfNotes.settings.DistanceTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.BasicStroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Tool for measurement calibration: after a line is drawn, shows a dialog that allows entering its actual length.
 *
 */
public class CalibrateTool extends DimensionLineTool implements ActionListener {
	/**
	 * Measurement tool that started the calibration. finishTool detaches and re-attaches it, and
	 * createAction hands it to copies. When it is null, nothing is re-attached.
	 */
	private MeasurementTool listener;
	private MeasurementDialog dialog;
	/**
	 * True when the horizontal scale is being calibrated. It picks the default units below and is
	 * forwarded to setScale.
	 */
	private boolean horizontal;
	
	/**
	 * Combo index of the feet-and-inches entry. Both the formatter swap and the OK parser compare
	 * against it, so it must match the order of unitNames in setupDialog.
	 */
	private static int feetIndex;
	
	/**
	 * Shared by every instance. The number factory parses locale numbers, and the text factory
	 * accepts free text such as 5' 6".
	 */
	private static final DefaultFormatterFactory numberFormatterFactory;
	private static final DefaultFormatterFactory textFormatterFactory;
	
	static {
		// setup a formatter for use with numbers
		NumberFormatter nf = new NumberFormatter(NumberFormat.getNumberInstance());
		// With overwrite mode off, typing inserts characters instead of replacing the ones under
		// the caret.
		nf.setOverwriteMode(false);
		numberFormatterFactory = new DefaultFormatterFactory(nf);
		
		// setup a formatter for use with the feet and inches value
		DefaultFormatter f = new DefaultFormatter();
		f.setOverwriteMode(false);
		textFormatterFactory = new DefaultFormatterFactory(f);
	}
	
	public CalibrateTool (MeasurementTool aTool, AnnotationView ioTool, boolean horizontal) {
		super(ioTool, false);
		listener = aTool;
		this.horizontal = horizontal;
		
		// Precondition: ioTool is a SelectableAnnotationComponent that wraps a LineAnnotation,
		// otherwise these casts throw ClassCastException. The dash array {3} gives equal 3-unit
		// dashes and gaps.
		LineAnnotation line = (LineAnnotation) ((SelectableAnnotationComponent) ioTool).getAnnotation();
		line.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, new float[] {3}, 0f)); // dashed
	}
	
	@Override
	public void attach(PDFViewerBean aviewBean, AnnotationLayer ioViewComponent)  {
		// The intro message appears only while the stored preference allows it. The panel's choice
		// is written back, so opting out hides it on later calibrations.
		if (DistanceTool.isShowCalibrateMessage()) {
			MessagePanel message = new MessagePanel(
					NotesStringResources.instance.getString("CalibrateMeasureToolMessage"));
			MessageDialog.showConfirm(aviewBean, message, MessageDialog.NONE);
			DistanceTool.setShowCalibrateMessage(message.shouldShow());
		}
		super.attach(aviewBean, ioViewComponent);
	}
		
	/**
	 * Fixed to true for this tool.
	 */
	protected boolean isCalibrating() {
		return true;
	}
	
	/**
	 * The drawn line is not added to the page: its length is calibrated in the dialog.
	 */
	@Override
	protected void commitAnnotation() {
		// setupDialog makes the dialog visible, and finishTool runs as soon as that call returns.
		dialog = MeasurementDialog.create(SwingUtilities.windowForComponent(notesBean));
		setupDialog();
		finishTool();
	}
	
	private void setupDialog() {
		// Both buttons route to actionPerformed, which tells them apart by event source.
		dialog.getOkButton().addActionListener(this);
		dialog.getCancelButton().addActionListener(this);
		
		Vector<String> unitNames = new Vector<String>();
		unitNames.add(Messages.instance.getString("PointsAbbrev"));
		unitNames.add(Messages.instance.getString("InchesAbbrev"));
		unitNames.add(Messages.instance.getString("InchesAbbrev") + "\"");
		unitNames.add(Messages.instance.getString("MillimetersAbbrev"));
		unitNames.add(Messages.instance.getString("CentimetersAbbrev"));
		// The composite feet-and-inches entry lands at index 5, after the four entries above.
		unitNames.add(NotesStringResources.instance.getString("FeetAbbrev") + "' " + Messages.instance.getString("InchesAbbrev") + "\"");
		feetIndex = 5;
		unitNames.add(NotesStringResources.instance.getString("FeetAbbrev"));
		unitNames.add(NotesStringResources.instance.getString("YardsAbbrev"));
		unitNames.add(NotesStringResources.instance.getString("MetersAbbrev"));
		unitNames.add(NotesStringResources.instance.getString("KilometersAbbrev"));
		unitNames.add(NotesStringResources.instance.getString("MilesAbbrev"));
		dialog.getPointChoice().setModel(new DefaultComboBoxModel<String>(unitNames));
		
		// we do this so we swap in/out a formatter if the units are feet and inches
		dialog.getPointChoice().addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// if this is feet and inches, use the text formatter
					if (dialog.getPointChoice().getSelectedIndex() == feetIndex) {
						dialog.getMeasurementField().setFormatterFactory(CalibrateTool.textFormatterFactory);
					} else {
						dialog.getMeasurementField().setFormatterFactory(CalibrateTool.numberFormatterFactory);
					}
				}
			}
		});
		
		dialog.getPointChoice().setSelectedItem(horizontal ? DimensionTool.getDefaultScaleDisplayUnits() : DimensionTool.getDefaultScaleDisplayUnitsY());
		dialog.getRootPane().setDefaultButton(dialog.getOkButton());
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
	}
	
	/**
	 * Returns the viewer to hand mode: listeners are removed, the pane is hidden and its tool
	 * cleared, the hand button is clicked and the hand menu item is checked.
	 */
	public void finishTool() {
		detachListeners();
		annotationPane.setVisible(false);
		annotationPane.setTool((AnnotationTool) null);
		
		notesBean.getSelectToolbar().getjbHand().doClick();

		notesBean.getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);
		
		if (listener != null) {
			// release and re-attach the listener later on the event thread
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					listener.detachListeners();
					listener.attach(notesBean, annotationPane);
				}
			});
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == dialog.getCancelButton()) {
			dialog.dispose();
		} else if (e.getSource() == dialog.getOkButton()) {
			MeasurementController md = getDimensionController();
			// Without a controller, OK does nothing and the dialog stays open.
			if (md != null) {
				// Starts from the formatted field's value. For feet and inches, the text parsing
				// below replaces it when the text matches one of its forms.
				double calibrateValue = PdfUtil.toDouble(dialog.getMeasurementField().getValue());

				// parse feet and inches, separated by a dash or space, or written as ft'in"
				if (dialog.getPointChoice().getSelectedIndex() == feetIndex) {
					String s = dialog.getMeasurementField().getText();
					// Example: "5-6" and "5' 6\"" both split into two parts; stripping ' and "
					// gives 5 and 6, so the value is 5 + 6/12 = 5.5. Text with extra separators
					// yields more parts and falls through to the quote search.
					String [] parts = s.split("[-\\s]");
					if (parts.length == 2) {
						double feet = PdfUtil.toDouble(parts[0].replace("'", ""));
						double inches = PdfUtil.toDouble(parts[1].replace("\"", ""));
						calibrateValue = feet + (inches / 12.0);
					} 
					else 
					{
						// Handles "5'6\"": i1 = 1 and i2 = 3 give feet "5" and inches "6", again
						// 5.5. i1 > 0 needs at least one character before the apostrophe,
						// otherwise the field value stands.
						int i1 = s.indexOf('\'');
						int i2 = s.indexOf('"');
						if ((i1 > 0) && (i2 > 0)) {
							double feet = PdfUtil.toDouble(s.substring(0, i1));
							double inches = PdfUtil.toDouble(s.substring(i1 + 1, i2));
							calibrateValue = feet + (inches / 12.0);
						}
					}
				}
				
				// A zero, negative or unparsed value shows a warning and keeps the dialog open,
				// with focus back in the field.
				if (calibrateValue > 0) {
					LineAnnotation line = (LineAnnotation) ((SelectableAnnotationComponent) tool).getAnnotation();
					// Length of the drawn line from its endpoints. For example, (0,0)-(72,0) gives
					// 72, and entering 5.5 in feet then pairs 72 with 5.5.
					double len = Point2D.distance(line.getX1(), line.getY1(), line.getX2(), line.getY2());
					md.setScale(calibrateValue, PdfUtil.asString(dialog.getPointChoice().getSelectedItem()), len, horizontal);
					dialog.dispose();
				} else {
					MessageDialog.showWarning(dialog,
							NotesStringResources.instance
									.getString("EnterNonZero"));
					dialog.getMeasurementField().grabFocus();
				}
			}
		}
	}
	
	@Override
	protected AnnotationTool createAction(AnnotationView ioTool) {
		// Copies share the same listener and axis.
		return new CalibrateTool(listener, ioTool, horizontal);
	}

}
