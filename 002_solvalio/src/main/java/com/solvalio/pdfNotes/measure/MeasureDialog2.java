/*
 * Drives a measurement dialog for distance, perimeter and area tools, turning page lengths in
 * points into user units at a chosen scale. The constructor builds the dialog, loads stored
 * defaults from DimensionTool and AreaTool, and attaches this object as the listener for its
 * combos, fields and checkboxes. Each edit is written back through saveDefaults, which also
 * rebuilds the scale label. Tools call open, then updateAngle before updateLengths, and
 * applyToAnnotation copies the scale into a MeasureAnnotation as number formats. Calibration
 * state, the remembered precision indexes and both precision models are static, so every instance
 * shares them.
 */
package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.annotations.text.MeasureAnnotation;
import com.solvalio.pdf.annotations.text.TextAnnotation;
import com.solvalio.pdf.annotations.textfield.DistanceAnnotation;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.util.Alerts;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.util.NotesSupport;
import com.solvalio.pdf.util.NotesToolbar;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.MeasureValue;
import com.solvalio.pdf.view.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.AnnotationWrapper;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.DimensionTool;
import com.solvalio.pdfViewer.document.LayeredDocument;
import com.solvalio.pdfViewer.icons.AnnotationIcon;
import com.solvalio.pdfViewer.icons.GlyphIcon;
import com.solvalio.pdfViewer.icons.ScalableIcon;
import com.solvalio.pdfViewer.icons.ToggledIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Each user edit to the scale is written straight back to the stored defaults, so the next dialog
 * or annotation starts from the last accepted scale.
 */
public class MeasureDialog2 implements ActionListener, FocusListener, ItemListener {
	/**
	 * shortFormat, with at most 2 fraction digits, is used for live readouts; preciseFormat, with
	 * at most 4, is used for the scale text that is stored and placed on annotations.
	 */
	static private NumberFormat shortFormat;
	static private NumberFormat preciseFormat;

	public static final String DISTANCE_MEASURE = "Distance"; //$NON-NLS-1$
	public static final String PERIMETER_MEASURE = "Perimeter"; //$NON-NLS-1$
	public static final String AREA_MEASURE = "Area"; //$NON-NLS-1$

	static {
		shortFormat = NumberFormat.getInstance();
		shortFormat.setMaximumFractionDigits(2);
		preciseFormat = NumberFormat.getInstance();
		preciseFormat.setMaximumFractionDigits(4);
	}

	/**
	 * Current measure type, compared with the *_MEASURE constants; setMeasurement changes the
	 * layout only when this value differs.
	 */
	private String measurement;
	private MeasureDialog dialog;
	private PDFNotesBean bean;
	private PageView pageView;
	private AbstractAnnotationTool tool;
	/**
	 * Angle in degrees from the last updateAngle call; updateLengths splits a length into
	 * horizontal and vertical parts with it, so updateAngle must run first.
	 */
	private double angle;
	/**
	 * Remembered selected index of fractionModel and of decimalModel, kept separately so that
	 * switching units between fraction and decimal precision restores each model's own last
	 * choice.
	 */
	private static int fractionIndex = 3;
	private static int decimalIndex = 2;

	/**
	 * Both precision models are shared by every instance; index 0 of each is "1", which
	 * getPrecision turns into 1.
	 */
	private static final DefaultComboBoxModel fractionModel;
	private static final DefaultComboBoxModel decimalModel;

	static {
		fractionModel = new DefaultComboBoxModel(new String[] { "1", "1/2", "1/4", "1/8", "1/16", "1/32" });
		decimalModel = new DefaultComboBoxModel(new String[] { "1", "0.1", "0.01", "0.001", "0.0001" });
	}

	private NotesToolbar.ToolbarButton dockedButton;
	/**
	 * Set by enableCalibration and cleared only when the docked button is pressed; while set, open
	 * and setDialogVisible show or hide the docked NotesSupport panel instead of the dialog.
	 */
	private static boolean calibrating = false;

	private static final ScalableIcon optionsIcon = new ToggledIcon(FontSizeUtil.getIcon(16), false);
	private static final ScalableIcon optionsRolloverIcon = new ToggledIcon(FontSizeUtil.getIcon(16), true);

	private static final ScalableIcon collapseIcon = new GlyphIcon(FontSizeUtil.getIcon(16));
	private static final ScalableIcon collapseRolloverIcon = new GlyphIcon(FontSizeUtil.getIcon(16), AnnotationIcon.ROLLOVER);

	/**
	 * The order matters: initDialog fills the combos and remembered indexes, updateUnitModels then
	 * picks the precision model for the selected display units, and saveDefaults builds the scale
	 * label and stores the normalised values.
	 */
	public MeasureDialog2(PDFNotesBean bean) {
		this.bean = bean;

		dialog = MeasureDialog.create(bean);
		initDialog();
		updateUnitModels();
		saveDefaults();
	}

	/**
	 * Sets up window handling, fills every unit combo, loads stored defaults into the fields, and
	 * only then registers listeners, so loading values does not call saveDefaults or
	 * updateUnitModels.
	 */
	private void initDialog() {
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window cancels and drops the active tool, but only while
				// DimensionTool says the dialog should be shown; otherwise the tool stays
				// attached.
				if (tool != null && DimensionTool.isShowDimensionDialog()) {
					tool.cancel();
					tool = null;
				}
			}

			@Override
			public void windowOpened(WindowEvent e) {
				// Stays null without NotesSupport, and the offset then falls back to 0; with it,
				// the options button is moved down by the dock offset.
				Integer dockOffset = null;
				if (NotesSupport.forBean(bean) != null) {
					dockedButton = NotesSupport.forBean(bean).createButton(bean, dialog);
					dockedButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							calibrating = false;
						}
					});
					dockOffset = new Integer(NotesSupport.forBean(bean).getDockOffset());
				}

				final JButton optionsButton = new JButton();
				optionsButton.setFocusable(false);
				optionsButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
				optionsButton.setIcon(optionsIcon);
				optionsButton.setRolloverIcon(optionsRolloverIcon);
				optionsButton.setToolTipText(Messages.instance.getString("Options"));
				optionsButton.setText(Messages.instance.getString("Options"));
				optionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
				optionsButton.setUI(OptionsButtonUI.getInstance());

				final int offset = (dockOffset != null ? dockOffset.intValue() : 0);

				// The options button sits in the layered pane, outside any layout manager, so it
				// must be placed again by hand on every resize.
				dialog.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent e) {
						Point p = SwingUtilities.convertPoint(dialog.getInfoPanel(), 0, 0, dialog.getMainPanel());
						Dimension prefSize = optionsButton.getPreferredSize();
						optionsButton.setBounds(dialog.getMainPanel().getWidth() - prefSize.width - 5, p.y + dialog.getInfoPanel().getHeight() - prefSize.height + 5 + offset, prefSize.width, prefSize.height);
					}
				});

				// Places the button 5 pixels in from the right edge of the main panel, with its
				// bottom 5 pixels below the bottom of the info panel plus the dock offset; with a
				// 60 by 20 button on a 300 wide panel, x is 235.
				Point p = SwingUtilities.convertPoint(dialog.getInfoPanel(), 0, 0, dialog.getMainPanel());
				Dimension prefSize = optionsButton.getPreferredSize();
				optionsButton.setBounds(dialog.getMainPanel().getWidth() - prefSize.width - 5, p.y + dialog.getInfoPanel().getHeight() - prefSize.height + 5 + offset, prefSize.width, prefSize.height);

				// PALETTE_LAYER keeps the button above the dialog content, so it floats over the
				// info panel.
				dialog.getRootPane().getLayeredPane().add(optionsButton, JLayeredPane.PALETTE_LAYER);

				optionsButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The scale panel and the options panel are always shown or hidden
						// together, keyed on the scale panel; the icon shows the action the next
						// click will take, and pack resizes the dialog.
						boolean visible = dialog.getScalePanel().isVisible();
						dialog.getScalePanel().setVisible(!visible);
						dialog.getOptionsPanel().setVisible(!visible);

						optionsButton.setIcon(visible ? collapseIcon : optionsIcon);
						optionsButton.setRolloverIcon(visible ? collapseRolloverIcon : optionsRolloverIcon);
						dialog.pack();
					}
				});

			}
		});

		// Page-side units offer only points, inches, millimetres and centimetres, for the
		// horizontal and the vertical page value alike.
		Vector unitList = new Vector();
		unitList.add(Messages.instance.getString("PointsAbbrev"));
		unitList.add(Messages.instance.getString("InchesAbbrev"));
		unitList.add(Messages.instance.getString("MillimetersAbbrev"));
		unitList.add(Messages.instance.getString("CentimetersAbbrev"));
		dialog.getXUnitsCombo().setModel(new DefaultComboBoxModel(unitList));
		dialog.getHiddenVertUnitsCombo().setModel(new DefaultComboBoxModel(unitList));

		// Order matters: index 2 (inches with a quote mark) and index 5 (feet and inches) are the
		// two entries that updateUnitModels, getPrecision and getFormatType treat as fractional.
		Vector secondaryUnits = new Vector();
		secondaryUnits.add(Messages.instance.getString("PointsAbbrev"));
		secondaryUnits.add(Messages.instance.getString("InchesAbbrev"));
		secondaryUnits.add(Messages.instance.getString("InchesAbbrev") + "\"");
		secondaryUnits.add(Messages.instance.getString("MillimetersAbbrev"));
		secondaryUnits.add(Messages.instance.getString("CentimetersAbbrev"));
		secondaryUnits.add(NotesStringResources.instance.getString("FeetAbbrev") + "' " + Messages.instance.getString("InchesAbbrev") + "\""); // feetInches
		secondaryUnits.add(NotesStringResources.instance.getString("FeetAbbrev")); // feetOnly
		secondaryUnits.add(NotesStringResources.instance.getString("YardsAbbrev"));
		secondaryUnits.add(NotesStringResources.instance.getString("MetersAbbrev"));
		secondaryUnits.add(NotesStringResources.instance.getString("KilometersAbbrev"));
		secondaryUnits.add(NotesStringResources.instance.getString("MilesAbbrev"));
		dialog.getYUnitsCombo().setModel(new DefaultComboBoxModel(secondaryUnits));
		dialog.getHiddenVertPrecisionCombo().setModel(new DefaultComboBoxModel(secondaryUnits));

		// Three area suffix styles; the stored AreaTool type is used straight as an index into
		// this list.
		Vector areaUnits = new Vector();
		areaUnits.add("sq " + NotesStringResources.instance.getString("Units").toLowerCase()); //$NON-NLS-1$
		areaUnits.add(NotesStringResources.instance.getString("Units").toLowerCase() + "^2"); //$NON-NLS-1$
		areaUnits.add(NotesStringResources.instance.getString("Acres"));
		dialog.getHiddenUnitsCombo().setModel(new DefaultComboBoxModel(areaUnits));

		dialog.getXScaleField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScalePageValue()));
		dialog.getXScaleField().setCaretPosition(0);
		dialog.getXUnitsCombo().setSelectedItem(DimensionTool.getDefaultScalePageUnits());
		dialog.getYScaleField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScaleDisplayValue()));
		dialog.getYScaleField().setCaretPosition(0);
		dialog.getYUnitsCombo().setSelectedItem(DimensionTool.getDefaultScaleDisplayUnits());
		// The stored precision becomes the remembered index of the model that updateUnitModels
		// selects for these units.
		int precisionIndex = ("F".equals(getFormatType()) ? fractionModel : decimalModel).getIndexOf(DimensionTool.getDefaultScalePrecision());
		// A stored precision missing from the chosen model gives -1 and leaves the remembered
		// index unchanged.
		if (precisionIndex >= 0) {
			if ("F".equals(getFormatType())) {
				fractionIndex = precisionIndex;
			} else {
				decimalIndex = precisionIndex;
			}
		}
		dialog.getHiddenUnitsCombo().setSelectedIndex(AreaTool.getDefaultUnitsStringType());

		dialog.getHiddenVertScaleField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScalePageValueY()));
		dialog.getHiddenVertScaleField().setCaretPosition(0);
		dialog.getHiddenVertUnitsCombo().setSelectedItem(DimensionTool.getDefaultScalePageUnitsY());
		dialog.getHiddenVertPrecisionField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScaleDisplayValueY()));
		dialog.getHiddenVertPrecisionField().setCaretPosition(0);
		dialog.getHiddenVertPrecisionCombo().setSelectedItem(DimensionTool.getDefaultScaleDisplayUnitsY());

		// Combos fire ActionEvents and the formatted fields are checked on focus loss, so typed
		// values are saved only after they leave the field.
		dialog.getYUnitsCombo().addActionListener(this);
		dialog.getXUnitsCombo().addActionListener(this);
		dialog.getYScaleField().addFocusListener(this);
		dialog.getXScaleField().addFocusListener(this);
		dialog.getPrecisionCombo().addActionListener(this);
		dialog.getHiddenUnitsCombo().addActionListener(this);
		dialog.getHiddenVertPrecisionCombo().addActionListener(this);
		dialog.getHiddenVertUnitsCombo().addActionListener(this);
		dialog.getHiddenVertPrecisionField().addFocusListener(this);
		dialog.getHiddenVertScaleField().addFocusListener(this);
		dialog.getSnapCheck().addActionListener(this);
		dialog.getShiftCheck().addActionListener(this);
		dialog.getCalibrateXButton().addActionListener(this);
		dialog.getCalibrateYButton().addActionListener(this);
		dialog.getDisplayMeasurementCheck().addItemListener(this);

		dialog.getSeparateVertScaleCheck().addItemListener(this);

		// Set after its item listener is added, so loading true fires itemStateChanged, which
		// shows the vertical scale controls and calls saveDefaults.
		dialog.getSeparateVertScaleCheck().setSelected(DimensionTool.useSeparateVerticalScale());
	}

	/**
	 * The tool must be non-null and must return a DistanceAnnotation from getTool, since the
	 * checkbox state is read from it at the end without a check.
	 */
	public void open(PDFNotesBean bean, PageView pageView, AbstractAnnotationTool tool, String measureType) {
		this.bean = bean;
		this.pageView = pageView;
		this.tool = tool;
		setMeasurement(measureType);
		dialog.getSnapCheck().setSelected(DimensionTool.isSnapEnabled());
		dialog.getShiftCheck().setSelected(DimensionTool.isShiftKeyPressed());

		// While calibrating with a docked button, the dialog is left as it is: only the docked
		// button's title is updated and the docked panel is shown.
		if (calibrating && dockedButton != null) {
			dockedButton.setText(dialog.getTitle());
			if (NotesSupport.forBean(this.bean) != null) {
				NotesSupport.forBean(this.bean).show();
			}
		} else if (!dialog.isVisible()) {
			final Point lastLocation;

			// The shared MeasureDialog.lastLocation is set to Integer.MAX_VALUE while the dialog
			// and then the docked panel are shown, and the saved point is put back two event-queue
			// turns later; anything that reads it in between sees the placeholder.
			if (calibrating) {
				lastLocation = new Point(MeasureDialog.lastLocation.x, MeasureDialog.lastLocation.y);
				MeasureDialog.lastLocation.x = Integer.MAX_VALUE;
				MeasureDialog.lastLocation.y = Integer.MAX_VALUE;
			} else {
				lastLocation = null;
			}
			dialog.setVisible(true);
			dialog.toFront();
			if(calibrating) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						NotesSupport.forBean(MeasureDialog2.this.bean).show();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								MeasureDialog.lastLocation.x = lastLocation.x;
								MeasureDialog.lastLocation.y = lastLocation.y;
							}
						});
					}
				});
			}
		}

		DistanceAnnotation da = (DistanceAnnotation) tool.getTool();
		dialog.getDisplayMeasurementCheck().setSelected(da.isDisplayMeasurement());
	}

	/**
	 * Title, perimeter and area rows, and the area units combo follow the measure type; the
	 * display-measurement checkbox is hidden only for Distance. Repeating the same type skips the
	 * relayout.
	 */
	public void setMeasurement(String measurement) {
		if (!PdfUtil.sameText(this.measurement, measurement)) {
			this.measurement = measurement;
			dialog.setTitle(NotesStringResources.instance.getString(this.measurement + "Measurement")); //$NON-NLS-1$
			dialog.getPerimeterLabel().setVisible(PdfUtil.sameText(this.measurement, PERIMETER_MEASURE));
			dialog.getPerimeterValueLabel().setVisible(PdfUtil.sameText(this.measurement, PERIMETER_MEASURE));
			dialog.getAreaLabel().setVisible(PdfUtil.sameText(this.measurement, AREA_MEASURE));
			dialog.getAreaValueLabel().setVisible(PdfUtil.sameText(this.measurement, AREA_MEASURE));
			dialog.getHiddenUnitsCombo().setVisible(PdfUtil.sameText(this.measurement, AREA_MEASURE));
			dialog.getDisplayMeasurementCheck().setVisible(!PdfUtil.sameText(this.measurement, DISTANCE_MEASURE));

			dialog.pack();
		}
	}

	/**
	 * The label shows the folded angle from computeAngle, such as 45° for a drag to either right
	 * diagonal.
	 */
	public void updateAngle(double anchorX, double anchorY, double cursorX, double cursorY) {
		angle = computeAngle(anchorX, anchorY, cursorX, cursorY);
		dialog.getAngleLabel().setText(shortFormat.format(angle) + "\u00b0");
	}

	/**
	 * Gives the line's angle to the horizontal in the range 0 to 180, the same for (dx, dy) and
	 * (dx, -dy). Examples: (3, 3) and (3, -3) give 45, (-3, 3) and (-3, -3) give 135, (0, 5) gives
	 * 90, and a zero drag gives 0.
	 */
	private static double computeAngle(double anchorX, double anchorY, double cursorX, double cursorY) {
		double deltaX = cursorX - anchorX;
		double deltaY = cursorY - anchorY;
		double result = 0;
		if (deltaX == 0) {
			if (deltaY == 0) {
				return 0;
			} else {
				result = Math.PI / 2;
			}
		} else {
			if (deltaY == 0) {
				if (deltaX >= 0) {
					result = 0;
				} else {
					result = Math.PI;
				}
			} else {

				// atan yields -90 to 90; each sign case below moves the result into 0 to 180.
				// Example: (-3, 3) gives atan(-1) = -π/4, plus π, which is 3π/4 or 135.
				result = Math.atan(deltaY / deltaX);
				if (deltaY < 0 && deltaX > 0) { // top right quadrant
					result *= -1;
				} else if (deltaY > 0 && deltaX < 0) { // bottom left quadrant
					result += Math.PI;
				} else if (deltaY < 0 && deltaX < 0) { // top left quadrant
					result = Math.PI - result;
				}
			}
		}
		return (result * 180 / Math.PI);
	}

	/**
	 * Length comes in display units. The horizontal part is |cos(angle)|·length, and the vertical
	 * part is |sin(angle)|·length times the vertical multiplier, in the vertical units.
	 */
	public void updateLengths(double length) {
		String units = PdfUtil.toText(dialog.getYUnitsCombo().getSelectedItem());
		dialog.getDistanceLabel().setText(shortFormat.format(length) + " " + units);
		dialog.getDeltaXLabel().setText(shortFormat.format(Math.abs(Math.cos(angle * Math.PI / 180) * length)) + " " + units);
		// With a separate vertical scale, the ratio of points per unit converts to the vertical
		// display units: feet over inches is 864/72 = 12, so 2 ft at 30° gives a vertical part of
		// 1·12 = 12 in.
		double vertMultiplier = (dialog.getSeparateVertScaleCheck().isSelected() ? getLengthFactor(units) / getLengthFactor(PdfUtil.toText(dialog.getHiddenVertPrecisionCombo().getSelectedItem())) : 1);
		units = (dialog.getSeparateVertScaleCheck().isSelected() ? PdfUtil.toText(dialog.getHiddenVertPrecisionCombo().getSelectedItem()) : units);
		dialog.getDeltaYLabel().setText(shortFormat.format(Math.abs(Math.sin(angle * Math.PI / 180) * length * vertMultiplier)) + " " + units);
	}

	public void setPerimeterLabel(double perimeter) {
		String units = PdfUtil.toText(dialog.getYUnitsCombo().getSelectedItem());
		dialog.getPerimeterValueLabel().setText(shortFormat.format(perimeter) + " " + units);
	}

	/**
	 * Area text takes the same suffix style as the annotation, such as "sq ft", "ft^2" or the
	 * acres label.
	 */
	public void setAreaLabel(double area) {
		String units = getUnitsSuffix(PdfUtil.toText(dialog.getYUnitsCombo().getSelectedItem()));
		dialog.getAreaValueLabel().setText(shortFormat.format(area) + " " + units);
	}

	/**
	 * Returns points per unit, with 72 points to the inch; both inch entries share 72, and both
	 * feet entries share 864. Example: 2 in is 144 points.
	 */
	private static double getLengthFactor(String units) {
		double lengthFactor; // points per unit
		if (PdfUtil.sameText(units, Messages.instance.getString("InchesAbbrev")) || PdfUtil.sameText(units, Messages.instance.getString("InchesAbbrev") + "\"")) {
			lengthFactor = 72;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("FeetAbbrev")) || PdfUtil.sameText(units, NotesStringResources.instance.getString("FeetAbbrev") + "' " + Messages.instance.getString("InchesAbbrev") + "\"")) {
			lengthFactor = 12 * 72;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("YardsAbbrev"))) {
			lengthFactor = 36 * 72;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("MilesAbbrev"))) {
			lengthFactor = 1760 * 36 * 72;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("KilometersAbbrev"))) {
			// The metric factors are 72/25.4 points per millimetre, scaled by powers of ten for
			// centimetres, metres and kilometres.
			lengthFactor = 2.8346456692913384E06;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("MetersAbbrev"))) {
			lengthFactor = 2834.645669291339;
		} else if (PdfUtil.sameText(units, Messages.instance.getString("CentimetersAbbrev"))) {
			lengthFactor = 28.346456692913385;
		} else if (PdfUtil.sameText(units, Messages.instance.getString("MillimetersAbbrev"))) {
			lengthFactor = 2.834645669291339;
		} else {
			// Any text not matched above, including the points entry and null, counts as one point
			// per unit.
			lengthFactor = 1;
		}
		return lengthFactor;
	}

	/**
	 * Returns acres per square unit, matched by the same unit strings as getLengthFactor; for
	 * example, a square mile is 640 acres.
	 */
	private static double getAreaFactor(String units) {
		double areaFactor; // acres per square unit
		if (PdfUtil.sameText(units, Messages.instance.getString("InchesAbbrev")) || PdfUtil.sameText(units, Messages.instance.getString("InchesAbbrev") + "\"")) {
			areaFactor = 1.5942250790735638e-07;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("FeetAbbrev")) || PdfUtil.sameText(units, NotesStringResources.instance.getString("FeetAbbrev") + "' " + Messages.instance.getString("InchesAbbrev") + "\"")) {
			areaFactor = 2.295684113865932e-05;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("YardsAbbrev"))) {
			areaFactor = 0.00020661157024793388;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("MilesAbbrev"))) {
			areaFactor = 640;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("KilometersAbbrev"))) {
			areaFactor = 247.105;
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("MetersAbbrev"))) {
			areaFactor = 0.000247105;
		} else if (PdfUtil.sameText(units, Messages.instance.getString("CentimetersAbbrev"))) {
			areaFactor = 2.47105e-08;
		} else if (PdfUtil.sameText(units, Messages.instance.getString("MillimetersAbbrev"))) {
			areaFactor = 2.47105e-10;
		} else {
			// Text not matched above falls back to the factor for square points.
			areaFactor = 3.0752798593240045e-11;
		}
		return areaFactor;
	}

	/**
	 * Edits to the X units, the precision combo and the vertical combos reach the final branch and
	 * only save defaults; a change of display units rebuilds the precision model first.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == dialog.getYUnitsCombo()) {
			updateUnitModels();
		} else if (e.getSource() == dialog.getSnapCheck()) {
			DimensionTool.setSnapToContent(dialog.getSnapCheck().isSelected());
		} else if (e.getSource() == dialog.getShiftCheck()) {
			DimensionTool.setShiftKeyPressed(dialog.getShiftCheck().isSelected());
		} else if (e.getSource() == dialog.getCalibrateXButton()) {
			openCalibrateTool(true); // horizontal
		} else if (e.getSource() == dialog.getCalibrateYButton()) {
			openCalibrateTool(false); // vertical
		} else if (e.getSource() == dialog.getHiddenUnitsCombo()) {
			// The area suffix style is stored at once, and getUnitsSuffix and applyToAnnotation
			// read it back from AreaTool rather than from this combo.
			AreaTool.setDefaultUnitsStringType(dialog.getHiddenUnitsCombo().getSelectedIndex());
		} else {
			saveDefaults();
		}
	}

	/**
	 * Saves the current selection into the remembered index of the model being replaced, swaps the
	 * model for the display units, then restores that model's remembered index. Moving from inches
	 * to the quoted-inch entry shows fractions again at the last fraction choice.
	 */
	private void updateUnitModels() {
		// store index for previously selected item
		if (dialog.getPrecisionCombo().getModel() == fractionModel) {
			fractionIndex = dialog.getPrecisionCombo().getSelectedIndex();
		} else if (dialog.getPrecisionCombo().getModel() == decimalModel) {
			decimalIndex = dialog.getPrecisionCombo().getSelectedIndex();
		}

		// update model
		switch (dialog.getYUnitsCombo().getSelectedIndex()) {
			// Indices 2 and 5 of the display units list are the quoted inch and feet-and-inches
			// entries, which get fractional precision.
			case 2:
			case 5: {
				dialog.getPrecisionCombo().setModel(fractionModel);
				break;
			}
			default: {
				dialog.getPrecisionCombo().setModel(decimalModel);
			}
		}

		// reset to the last selected item in this model
		if (dialog.getPrecisionCombo().getModel() == fractionModel) {
			dialog.getPrecisionCombo().setSelectedIndex(fractionIndex);
		} else if (dialog.getPrecisionCombo().getModel() == decimalModel) {
			dialog.getPrecisionCombo().setSelectedIndex(decimalIndex);
		}
	}

	/**
	 * Nothing to do on focus gain; values are checked and saved on focus loss.
	 */
	public void focusGained(FocusEvent e) {
	}

	/**
	 * A zero in a scale field is refused only when focus moves to a valid target: an alert is
	 * shown, the tool is released, focus goes back to the field, and nothing is saved. In every
	 * other case the defaults are saved.
	 */
	public void focusLost(FocusEvent e) {
		if (e.getSource() instanceof JFormattedTextField && isValidFocusTarget(e.getOppositeComponent())) {
			if (commitField((JFormattedTextField) e.getSource()) && PdfUtil.toDouble(((JFormattedTextField) e.getSource()).getValue()) == 0) {
				Alerts.showMessage(dialog, NotesStringResources.instance.getString("EnterNonZero")); //$NON-NLS-1$
				tool.release();
				((JFormattedTextField) e.getSource()).grabFocus();
				return;
			}
		}
		saveDefaults();
	}

	/**
	 * Returns false when focus goes nowhere, to either calibrate button, or to another formatted
	 * field that also holds zero, so the zero check in focusLost is skipped for those moves.
	 */
	private boolean isValidFocusTarget(Component comp) {
		if (comp instanceof JFormattedTextField && commitField((JFormattedTextField) comp) && PdfUtil.toDouble(((JFormattedTextField) comp).getValue()) == 0) {
			return false;
		} else if(comp == null || comp == dialog.getCalibrateXButton() || comp == dialog.getCalibrateYButton()) {
			return false;
		}
		return true;
	}

	/**
	 * Commits the typed text to the field's value; text that does not parse leaves the previous
	 * value in place, and the method returns true either way.
	 */
	private boolean commitField(JFormattedTextField field) {
		try {
			field.commitEdit();
		} catch (ParseException pe) {
		}
		return true;
	}

	/**
	 * Builds the scale label, such as "1 in = 10 ft", with an "in X " prefix and an "in Y ..."
	 * second label when the vertical scale is separate. Zero values keep the stored default, so a
	 * zero scale is never stored.
	 */
	private void saveDefaults() {
		String scaleLabel = preciseFormat.format(PdfUtil.toDouble(dialog.getXScaleField().getValue())) + " " + dialog.getXUnitsCombo().getSelectedItem() + " = ";
		scaleLabel = scaleLabel + preciseFormat.format(PdfUtil.toDouble(dialog.getYScaleField().getValue())) + " " + dialog.getYUnitsCombo().getSelectedItem();
		String hiddenLabel = " ";
		// Without a separate vertical scale the hidden label is a single space, not empty.
		if(dialog.getSeparateVertScaleCheck().isSelected()) {
			scaleLabel = "in X " + scaleLabel;
			hiddenLabel = "in Y " + preciseFormat.format(dialog.getHiddenVertScaleField().getValue()) + " " + dialog.getHiddenVertUnitsCombo().getSelectedItem() + " = ";
			hiddenLabel = hiddenLabel + preciseFormat.format(dialog.getHiddenVertPrecisionField().getValue()) + " " + dialog.getHiddenVertPrecisionCombo().getSelectedItem();
		}
		dialog.getScaleLabel().setText(scaleLabel);
		dialog.getHiddenLabel().setText(hiddenLabel);

		DimensionTool.setDefaultScalePageValue(PdfUtil.toDouble(dialog.getXScaleField().getValue()) == 0 ? DimensionTool.getDefaultScalePageValue() : dialog.getXScaleField().getValue().toString());
		DimensionTool.setDefaultScalePageUnits(PdfUtil.toText(dialog.getXUnitsCombo().getSelectedItem()));

		DimensionTool.setDefaultScaleDisplayValue(PdfUtil.toDouble(dialog.getYScaleField().getValue()) == 0 ? DimensionTool.getDefaultScaleDisplayValue() : dialog.getYScaleField().getValue().toString());
		DimensionTool.setDefaultScaleDisplayUnits(PdfUtil.toText(dialog.getYUnitsCombo().getSelectedItem()));
		DimensionTool.setDefaultScalePrecision(PdfUtil.toText(dialog.getPrecisionCombo().getSelectedItem()));
		DimensionTool.setDefaultScalePageValueY(PdfUtil.toDouble(dialog.getHiddenVertScaleField().getValue()) == 0 ? DimensionTool.getDefaultScalePageValueY() : dialog.getHiddenVertScaleField().getValue().toString());
		DimensionTool.setDefaultScalePageUnitsY(PdfUtil.toText(dialog.getHiddenVertUnitsCombo().getSelectedItem()));
		DimensionTool.setDefaultScaleDisplayValueY(PdfUtil.toDouble(dialog.getHiddenVertPrecisionField().getValue()) == 0 ? DimensionTool.getDefaultScaleDisplayValueY() : dialog.getHiddenVertPrecisionField().getValue().toString());
		DimensionTool.setDefaultScaleDisplayUnitsY(PdfUtil.toText(dialog.getHiddenVertPrecisionCombo().getSelectedItem()));
		DimensionTool.setUseSeparateVerticalScale(dialog.getSeparateVertScaleCheck().isSelected());
	}

	/**
	 * Returns the precision as a denominator. "1/16" gives 16 through the part after the slash,
	 * "0.01" gives (int)(1/0.01) = 100, and "1" gives 1 in either branch.
	 */
	public int getPrecision() {
		int toReturn = 1;
		String selectedPrecision = PdfUtil.toText(dialog.getPrecisionCombo().getSelectedItem());
		if (selectedPrecision != "1") { //$NON-NLS-1$
			switch (dialog.getYUnitsCombo().getSelectedIndex()) {
				case 2:
				case 5: {
					int slashLoc = selectedPrecision.indexOf("/"); //$NON-NLS-1$
					toReturn = Integer.parseInt(selectedPrecision.substring(slashLoc + 1));
					break;
				}
				default: {
					toReturn = (int) (1.0 / Double.parseDouble(selectedPrecision));
				}
			}
		}
		return toReturn;
	}

	/**
	 * Returns "F" (fractional) for display units at index 2 or 5, and "D" (decimal) for all
	 * others, matching updateUnitModels.
	 */
	public String getFormatType() {
		switch (dialog.getYUnitsCombo().getSelectedIndex()) {
			case 2:
			case 5: {
				return "F";
			}
			default: {
				return "D";
			}
		}
	}

	/**
	 * Writes the scale text and the X, Y, area and feet-inch formats to the annotation; the Y
	 * formats and scale ratio are set only when a separate vertical scale is on.
	 */
	public void applyToAnnotation(MeasureAnnotation measureAnnotation) {
		// Properties
		String units = PdfUtil.toText(dialog.getYUnitsCombo().getSelectedItem());
		String annotText = dialog.getScaleLabel().getText();
		if(dialog.getSeparateVertScaleCheck().isSelected()) {
			annotText += ", " + dialog.getHiddenLabel().getText();
		}
		measureAnnotation.setText(annotText);

		// Inch and feet-and-inch display units are written as the bare " and ' marks, and
		// getUnitsSuffix maps them back to names for area.
		if (PdfUtil.sameText(units, Messages.instance.getString("InchesAbbrev") + "\"")) {
			units = "\"";
		} else if (PdfUtil.sameText(units, NotesStringResources.instance.getString("FeetAbbrev") + "' " + Messages.instance.getString("InchesAbbrev") + "\"")) {
			units = "'";
		}
		// Display units per point: display value divided by (points per page unit × page value).
		// Example: 1 in = 10 ft gives 10/(72·1) ≈ 0.1389 ft per point.
		double xFactor = (PdfUtil.toDouble(dialog.getYScaleField().getValue()) / (getLengthFactor(PdfUtil.toText(dialog.getXUnitsCombo().getSelectedItem())) * PdfUtil.toDouble(dialog.getXScaleField().getValue())));
		MeasureValue xFormat = new MeasureValue(units, xFactor, getFormatType(), getPrecision(), " ", "");
		Vector xVector = new Vector();
		xVector.add(xFormat);
		measureAnnotation.setXFormats(xVector);

		if(dialog.getSeparateVertScaleCheck().isSelected()) {
			double yFactor = (PdfUtil.toDouble(dialog.getHiddenVertPrecisionField().getValue()) / (getLengthFactor(PdfUtil.toText(dialog.getHiddenVertUnitsCombo().getSelectedItem())) * PdfUtil.toDouble(dialog.getHiddenVertScaleField().getValue())));
			MeasureValue yFormat = new MeasureValue(units, yFactor, getFormatType(), getPrecision(), " ", "");
			Vector yVector = new Vector();
			yVector.add(yFormat);
			measureAnnotation.setYFormats(yVector);
			// Scale ratio is points per vertical display unit over points per horizontal display
			// unit; feet vertical against inches horizontal gives 864/72 = 12.
			measureAnnotation.setScaleRatio(getLengthFactor(PdfUtil.toText(dialog.getHiddenVertPrecisionCombo().getSelectedItem())) / getLengthFactor(PdfUtil.toText(dialog.getYUnitsCombo().getSelectedItem())));
		}

		// Area
		MeasureValue areaFormat = new MeasureValue(getUnitsSuffix(units), (AreaTool.getDefaultUnitsStringType() == AreaTool.ACRES ? getAreaFactor(PdfUtil.toText(dialog.getYUnitsCombo().getSelectedItem())) : 1), "D", getPrecision(), " ", "");
		// The area factor is 1 for the square-unit styles, and acres per square display unit only
		// when the stored style is ACRES.
		Vector aVector = new Vector();
		aVector.add(areaFormat);
		measureAnnotation.setAreaFormats(aVector);

		// Feet and Inches Format
		Vector feetInchVector = new Vector();
		// Feet and inches use two chained formats: feet at factor 1, joined by "-", then inches at
		// 12 per foot.
		if (PdfUtil.sameText(dialog.getYUnitsCombo().getSelectedItem(), NotesStringResources.instance.getString("FeetAbbrev") + "' " + Messages.instance.getString("InchesAbbrev") + "\"")) {
			feetInchVector.add(new MeasureValue(units, 1.0, getFormatType(), getPrecision(), "", "-")); // feet
			feetInchVector.add(new MeasureValue("\"", 12, getFormatType(), getPrecision(), "", ""));
		} else {
			// A bare " suffix is written right after the number; any other unit gets a space
			// before it.
			feetInchVector.add(new MeasureValue(units, 1, getFormatType(), getPrecision(), (units.equals("\"") ? "" : " "), ""));
		}
		measureAnnotation.setFeetInchFormats(feetInchVector);
	}

	/**
	 * Empties every readout; the scale labels stay as they are.
	 */
	public void clearLabels() {
		dialog.getDistanceLabel().setText("");
		dialog.getAngleLabel().setText("");
		dialog.getDeltaXLabel().setText("");
		dialog.getDeltaYLabel().setText("");
		dialog.getPerimeterValueLabel().setText("");
		dialog.getAreaValueLabel().setText("");
	}

	/**
	 * While calibrating, visibility is applied to the docked NotesSupport panel, which must exist
	 * for this bean, and the dialog itself is left alone.
	 */
	public void setDialogVisible(boolean visible) {
		if (calibrating) {
			if (visible) {
				NotesSupport.forBean(bean).show();
			} else {
				NotesSupport.forBean(bean).hide();
			}
		} else {
			dialog.setVisible(visible);
		}
	}

	/**
	 * Counts as showing when either the dialog or its docked button is visible.
	 */
	public boolean isDialogShowing() {
		return dialog.isVisible() || (dockedButton != null && dockedButton.isVisible());
	}

	/**
	 * Splits text in the form saveDefaults and applyToAnnotation produce. "in X 1 in = 10 ft, in Y
	 * 1 in = 5 ft" puts the part before ", in Y" in the scale label and the part from "in Y" on in
	 * the hidden label; without that marker all of it goes in the scale label.
	 */
	public void setResultText(String resultText) {
		if(dialog.getSeparateVertScaleCheck().isSelected()) {
			int startLocation = resultText.indexOf(", in Y");
			dialog.getScaleLabel().setText(resultText.substring(0, startLocation == -1 ? resultText.length() : startLocation));
			dialog.getHiddenLabel().setText(resultText.substring((startLocation == -1 ? resultText.length() : resultText.indexOf("in Y"))));
		} else {
			dialog.getScaleLabel().setText(resultText);
		}
	}

	/**
	 * Builds an empty text annotation at the page origin, on the document's page resources and at
	 * the bean's current zoom, as the calibration label, and hands the current tool to
	 * CalibrateTool so it can return to it.
	 */
	private void openCalibrateTool(boolean horizontal) {
		TextAnnotation textAnnotation = new TextAnnotation(null, 0, 0, 0, 0, null, (PageResources) ((LayeredDocument) bean.getDocument()).getPageResources());
		AnnotationWrapper annotationWrapper = new AnnotationWrapper(textAnnotation, new Point2D.Double(0, 0), bean);
		annotationWrapper.setZoom(bean.getScale2D() / 100.0);
		CalibrateTool calibrateTool = new CalibrateTool(tool, annotationWrapper, horizontal);
		calibrateTool.activate(bean, pageView);
	}

	/**
	 * dragLength comes in points and is turned into the page units of the chosen axis; pdfLength
	 * is already in userUnits. Dragging 144 points with inches selected sets the page value to 2.
	 */
	public void setScaleFromCalibration(double pdfLength, String userUnits, double dragLength, boolean horizontal) {
		dragLength /= (getLengthFactor(PdfUtil.toText(horizontal ? dialog.getXUnitsCombo().getSelectedItem() : dialog.getHiddenVertUnitsCombo().getSelectedItem())));
		if(horizontal) {
			dialog.getXScaleField().setValue(dragLength);
			dialog.getXScaleField().setCaretPosition(0);
			dialog.getYScaleField().setValue(pdfLength);
			dialog.getYScaleField().setCaretPosition(0);
			dialog.getYUnitsCombo().setSelectedItem(userUnits);
		} else {
			dialog.getHiddenVertScaleField().setValue(dragLength);
			dialog.getHiddenVertScaleField().setCaretPosition(0);
			dialog.getHiddenVertPrecisionField().setValue(pdfLength);
			dialog.getHiddenVertPrecisionField().setCaretPosition(0);
			dialog.getHiddenVertPrecisionCombo().setSelectedItem(userUnits);
		}
	}

	public void clearPageTool() {
		tool = null; // don't store a reference to a page tool
	}

	/**
	 * Maps the bare ' and " marks to unit names, then applies the stored area style: "sq ft",
	 * "ft^2", or the acres label with a leading space and no units.
	 */
	public String getUnitsSuffix(String units) {
		if (PdfUtil.sameText(units, "'")) {
			units = NotesStringResources.instance.getString("FeetAbbrev");
		} else if (PdfUtil.sameText(units, "\"")) {
			units = Messages.instance.getString("InchesAbbrev");
		}
		return (AreaTool.getDefaultUnitsStringType() == AreaTool.ACRES) ? " " + NotesStringResources.instance.getString("Acres") : (AreaTool.getDefaultUnitsStringType() == AreaTool.SQ_UNITS ? "sq " : "") + units + (AreaTool.getDefaultUnitsStringType() == AreaTool.UNITS_2 ? "^2" : "");
	}

	public void itemStateChanged(ItemEvent e) {
		// The source test comes first, so tool is dereferenced only when the display-measurement
		// checkbox changes, and it must be non-null then.
		if (e.getSource() == dialog.getDisplayMeasurementCheck() && tool.getTool() instanceof DistanceAnnotation) {
			((DistanceAnnotation) tool.getTool()).setDisplayMeasurement(dialog.getDisplayMeasurementCheck().isSelected());
		}
		// All vertical scale controls follow the checkbox together; saveDefaults then rebuilds
		// both labels, and the X calibrate button gains an ": X" suffix while the vertical scale
		// is separate.
		if(e.getSource() == dialog.getSeparateVertScaleCheck()) {
			dialog.getHiddenVertPrecisionCombo().setVisible(dialog.getSeparateVertScaleCheck().isSelected());
			dialog.getHiddenVertUnitsCombo().setVisible(dialog.getSeparateVertScaleCheck().isSelected());
			dialog.getHiddenVertPrecisionField().setVisible(dialog.getSeparateVertScaleCheck().isSelected());
			dialog.getHiddenVertScaleField().setVisible(dialog.getSeparateVertScaleCheck().isSelected());
			dialog.getCalibrateYButton().setVisible(dialog.getSeparateVertScaleCheck().isSelected());
			dialog.getEqualsLabel().setVisible(dialog.getSeparateVertScaleCheck().isSelected());
			dialog.getHiddenLabel().setVisible(dialog.getSeparateVertScaleCheck().isSelected());
			saveDefaults();
			dialog.getCalibrateXButton().setText(NotesStringResources.instance.getString("Calibrate") + (dialog.getSeparateVertScaleCheck().isSelected() ? ": X" : ""));
			dialog.pack();
		}
	}

	/**
	 * A zero in either horizontal field, or in a visible vertical field, means the scale cannot
	 * yet be applied; hidden vertical fields are ignored.
	 */
	public boolean isScaleIncomplete() {
		return (PdfUtil.toDouble(dialog.getYScaleField().getValue()) == 0 || PdfUtil.toDouble(dialog.getXScaleField().getValue()) == 0 || (dialog.getHiddenVertPrecisionField().isVisible() && PdfUtil.toDouble(dialog.getHiddenVertPrecisionField().getValue()) == 0) || (dialog.getHiddenVertScaleField().isVisible() && PdfUtil.toDouble(dialog.getHiddenVertScaleField().getValue()) == 0));
	}

	/**
	 * Stays set until the docked button is pressed, so later open and setDialogVisible calls go to
	 * the docked panel.
	 */
	public void enableCalibration() {
		calibrating = true;
	}

	/**
	 * Paints only the icon and the text laid out by layoutLabel, with no background, border,
	 * pressed shift or focus mark, so the options button looks like a plain link.
	 */
	private static class OptionsButtonUI extends BasicButtonUI {
		/**
		 * Scratch rectangles shared by the single instance; layoutLabel resets them on every
		 * paint, so they hold no state from one paint to the next.
		 */
		private static Rectangle textBounds = new Rectangle();
		private static Rectangle iconBounds = new Rectangle();
		private static Rectangle viewBounds = new Rectangle();

		private static OptionsButtonUI instance = new OptionsButtonUI();

		public static OptionsButtonUI getInstance() {
			return instance;
		}

		public void paint(Graphics g, JComponent c) {
			AbstractButton b = (AbstractButton) c;
			String text = layoutLabel(b, b.getFontMetrics(b.getFont()), b.getWidth(), b.getHeight());

			// Clearing the text shift keeps the text from moving while the button is pressed.
			clearTextShiftOffset();

			if (b.getIcon() != null) {
				paintIcon(g, c, iconBounds);
			}

			if (text != null && !text.equals("")) { //$NON-NLS-1$
				// HTML text, if any, is painted through its stored View inside the same bounds;
				// plain text uses the default paintText.
				View v = (View) c.getClientProperty(BasicHTML.propertyKey);
				if (v != null) {
					v.paint(g, viewBounds);
				} else {
					paintText(g, b, viewBounds, text);
				}
			}
		}

		/**
		 * Lays out the icon and text inside the button minus its insets, filling iconBounds and
		 * viewBounds, and returns the text, which may be clipped to fit.
		 */
		private String layoutLabel(AbstractButton b, FontMetrics fm, int w, int h) {
			Insets i = b.getInsets();
			textBounds.x = i.left;
			textBounds.y = i.top;
			textBounds.width = w - (i.right + textBounds.x);
			textBounds.height = h - (i.bottom + textBounds.y);

			viewBounds.x = viewBounds.y = viewBounds.width = viewBounds.height = 0;
			iconBounds.x = iconBounds.y = iconBounds.width = iconBounds.height = 0;

			// When the button has no text the icon-text gap is 0, so the icon is not pushed aside
			// by empty space.
			return SwingUtilities.layoutCompoundLabel(b, fm, b.getText(), b.getIcon(), b.getVerticalAlignment(), b.getHorizontalAlignment(), b.getVerticalTextPosition(), b.getHorizontalTextPosition(), textBounds, iconBounds, viewBounds, b.getText() == null ? 0 : b.getIconTextGap());
		}
	}
}
