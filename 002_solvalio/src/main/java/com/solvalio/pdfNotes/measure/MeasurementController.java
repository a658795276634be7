/*
 * Drives the measurement dialog: it fills the unit, precision and area-unit lists, restores and
 * saves the scale through DimensionTool and AreaTool, and shows live distance, angle, delta,
 * perimeter and area readouts fed in by the active MeasurementTool. showDialog must run before the
 * update and calibration methods, because it supplies the notes bean, page context and tool they
 * use. The chosen scale, units and precision are turned into PDF NumberFormat entries in
 * applyToAnnotation. Swing events from the dialog's controls come back through actionPerformed,
 * focusLost and itemStateChanged, and most of these end in saveScaleSettings.
 */
package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.MeasureValue;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.ScaledDimensionAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.DimensionTool;
import com.solvalio.pdfNotes.icons.GlyphIcon;
import com.solvalio.pdfViewer.icons.ScalableIcon;
import com.solvalio.pdfViewer.icons.ToggledIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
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
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

public class MeasurementController implements ActionListener, FocusListener, ItemListener {
	/**
	 * Two digits for the live readouts; preciseFormat, with four digits, is used for the scale
	 * labels. Both use the default locale and are shared by every controller.
	 */
	private static NumberFormat shortFormat = NumberFormat.getInstance();
	private static NumberFormat preciseFormat;

	static {
		shortFormat.setMaximumFractionDigits(2);
		preciseFormat = NumberFormat.getInstance();
		preciseFormat.setMaximumFractionDigits(4);
	}

	/**
	 * Values compared with measurementType to pick which rows the dialog shows; each is also the
	 * start of a bundle key, such as "AreaMeasurement".
	 */
	public static final String DISTANCE = "Distance"; //$NON-NLS-1$
	public static final String PERIMETER = "Perimeter"; //$NON-NLS-1$
	public static final String AREA = "Area"; //$NON-NLS-1$

	private String measurementType;

	private MeasureDialog dialog;
	private PDFNotesBean notesBean;
	/**
	 * Set by showDialog and passed to CalibrateTool by startMeasuring, so calibration needs
	 * showDialog to have run first.
	 */
	private AnnotationLayer pageContext;
	/**
	 * Cleared by detachTool, and by windowClosing when the dimension dialog setting is on.
	 */
	private MeasurementTool tool;
	/**
	 * Last angle in degrees from updateAngle; updateDistance reads it to split a distance into X
	 * and Y parts, so updateAngle must be called first.
	 */
	private double angle;

	/**
	 * The plain and rollover icons are shown while the option panels are open; collapseIcon
	 * replaces both while they are hidden.
	 */
	private static final ScalableIcon optionsIcon = new ToggledIcon(FontSizeUtil.getIcon(16), false);
	private static final ScalableIcon optionsRolloverIcon = new ToggledIcon(FontSizeUtil.getIcon(16), true);
	private static final Icon collapseIcon = new GlyphIcon(FontSizeUtil.getIcon(16));

	/**
	 * Remembered selections in the fraction and decimal precision lists, kept while
	 * refreshPrecisionModel swaps models. They start on "1/8" and "0.01" and are shared by every
	 * controller.
	 */
	private static int fractionIndex = 3;
	private static int decimalIndex = 2;

	/**
	 * Shared precision models. Fractions are used for the inch-with-quote and feet-inch display
	 * units, decimals for all others.
	 */
	private final static DefaultComboBoxModel fractionModel;
	private final static DefaultComboBoxModel decimalModel;

	static {
		fractionModel = new DefaultComboBoxModel<>(new String[] { "1", "1/2", "1/4", "1/8", "1/16", "1/32" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		decimalModel = new DefaultComboBoxModel<>(new String[] { "1", "0.1", "0.01", "0.001", "0.0001" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Create a MeasurementController.  This is used to manage the measurement dialog.
	 *
	 */
	public MeasurementController(PDFNotesBean notesBean) {
		// Restores the saved values before the precision model is chosen. saveScaleSettings then
		// stores the settings as they now stand.
		dialog = MeasureDialog.create(notesBean);

		initDialog();
		// Read before refreshPrecisionModel, whose selection saves the settings.
		String precision = DimensionTool.getDefaultScalePrecision();
		refreshPrecisionModel();
		dialog.getPrecisionCombo().setSelectedItem(precision);
		saveScaleSettings();
	}

	/*
	 * Add an anonymous WindowAdapter to listen for the window closing event.
	 */
	private void initDialog() {
		// Deactivates the tool only when DimensionTool.isShowDimensionDialog() holds; otherwise
		// closing the window leaves the tool running.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				if (tool != null && DimensionTool.isShowDimensionDialog()) {
					tool.deactivate();
					tool = null;
				}
			}

			@Override
			public void windowOpened(WindowEvent e) {
				// The Options button is created on the first open. It floats in the layered pane
				// instead of sitting in a layout, so it must be placed by hand now and again on
				// every resize.
				final JButton optionsButton = new JButton();
				optionsButton.setFocusable(false);
				optionsButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
				optionsButton.setIcon(optionsIcon);
				optionsButton.setRolloverIcon(optionsRolloverIcon);
				optionsButton.setToolTipText(Messages.bundle.getString("Options")); //$NON-NLS-1$
				optionsButton.setText(Messages.bundle.getString("Options")); //$NON-NLS-1$
				optionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
				optionsButton.setUI(OptionsButtonUI.getInstance());

				dialog.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent e) {
						placeOptionsButton(optionsButton);
					}
				});
				placeOptionsButton(optionsButton);

				// The palette layer sits above the default layer, so the button is drawn over the
				// dialog's panels.
				dialog.getRootPane().getLayeredPane().add(optionsButton, JLayeredPane.PALETTE_LAYER);

				optionsButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The scale and options panels always share one visibility. pack resizes
						// the dialog around them, and the resize listener then moves the button.
						boolean visible = dialog.getScalePanel().isVisible();
						dialog.getScalePanel().setVisible(!visible);
						dialog.getOptionsPanel().setVisible(!visible);

						optionsButton.setIcon(visible ? collapseIcon : optionsIcon);
						optionsButton.setRolloverIcon(visible ? collapseIcon : optionsRolloverIcon);
						dialog.pack();
					}
				});
			}
		});

		/* set up short units */
		Vector<String> shortUnits = new Vector<>();
		// Page units offer only points, inches, millimetres and centimetres, which are the units
		// unitToPointsFactor gives a real factor.
		shortUnits.add(LocalizedStrings.bundle.getString("PointsAbbrev")); //$NON-NLS-1$
		shortUnits.add(LocalizedStrings.bundle.getString("InchesAbbrev")); //$NON-NLS-1$
		shortUnits.add(LocalizedStrings.bundle.getString("MillimetersAbbrev")); //$NON-NLS-1$
		shortUnits.add(LocalizedStrings.bundle.getString("CentimetersAbbrev")); //$NON-NLS-1$

		dialog.getPageUnitsCombo().setModel(new DefaultComboBoxModel<>(shortUnits));
		dialog.getPageUnitsYCombo().setModel(new DefaultComboBoxModel<>(shortUnits));

		/* set up units */
		Vector<String> uSet = new Vector<>();
		// Order matters: index 2 (inches with a quote mark) and index 5 (feet and inches) are the
		// entries that refreshPrecisionModel, getPrecisionDivisor and getUnitCode treat as
		// fractional.
		uSet.add(LocalizedStrings.bundle.getString("PointsAbbrev")); //$NON-NLS-1$
		uSet.add(LocalizedStrings.bundle.getString("InchesAbbrev")); //$NON-NLS-1$
		uSet.add(LocalizedStrings.bundle.getString("InchesAbbrev") + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		uSet.add(LocalizedStrings.bundle.getString("MillimetersAbbrev")); //$NON-NLS-1$
		uSet.add(LocalizedStrings.bundle.getString("CentimetersAbbrev")); //$NON-NLS-1$
		// Feet-and-inches label, built as feet abbreviation, apostrophe, space, inches
		// abbreviation and quote mark. The same string is built again wherever this choice is
		// tested, so the forms must stay identical.
		uSet.add(Messages.bundle.getString("FeetAbbrev") + "' "  + LocalizedStrings.bundle.getString("InchesAbbrev") + "\"");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		uSet.add(Messages.bundle.getString("FeetAbbrev")); //$NON-NLS-1$
		uSet.add(Messages.bundle.getString("YardsAbbrev")); //$NON-NLS-1$
		uSet.add(Messages.bundle.getString("MetersAbbrev")); //$NON-NLS-1$
		uSet.add(Messages.bundle.getString("KilometersAbbrev")); //$NON-NLS-1$
		uSet.add(Messages.bundle.getString("MilesAbbrev")); //$NON-NLS-1$

		dialog.getDisplayUnitsCombo().setModel(new DefaultComboBoxModel<>(uSet));
		dialog.getDisplayUnitsYCombo().setModel(new DefaultComboBoxModel<>(uSet));

		/* set up area units */
		Vector<String> asSet = new Vector<>();
		// Three area label styles in this order. The saved type is used directly as the combo
		// index, both here and in actionPerformed, so the order must match the AreaTool type
		// values.
		asSet.add("sq " + Messages.bundle.getString("Units").toLowerCase()); //$NON-NLS-1$ //$NON-NLS-2$
		asSet.add(Messages.bundle.getString("Units").toLowerCase() + "^2"); //$NON-NLS-1$ //$NON-NLS-2$
		asSet.add(Messages.bundle.getString("Acres")); //$NON-NLS-1$

		dialog.getAreaUnitsCombo().setModel(new DefaultComboBoxModel<>(asSet));

		/* restore saved scale values */

		dialog.getPageValueField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScalePageValue()));
		// Caret is moved to the start so a long value shows its leading digits.
		dialog.getPageValueField().setCaretPosition(0);
		dialog.getPageUnitsCombo().setSelectedItem(DimensionTool.getDefaultScalePageUnits());
		dialog.getDisplayValueField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScaleDisplayValue()));
		dialog.getDisplayValueField().setCaretPosition(0);
		dialog.getDisplayUnitsCombo().setSelectedItem(DimensionTool.getDefaultScaleDisplayUnits());
		dialog.getPrecisionCombo().setSelectedItem(DimensionTool.getDefaultScalePrecision());
		dialog.getAreaUnitsCombo().setSelectedIndex(AreaTool.getDefaultUnitsStringType());

		dialog.getPageValueYField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScalePageValueY()));
		dialog.getPageValueYField().setCaretPosition(0);
		dialog.getPageUnitsYCombo().setSelectedItem(DimensionTool.getDefaultScalePageUnitsY());
		dialog.getDisplayValueYField().setValue(PdfUtil.toDouble(DimensionTool.getDefaultScaleDisplayValueY()));
		dialog.getDisplayValueYField().setCaretPosition(0);
		dialog.getDisplayUnitsYCombo().setSelectedItem(DimensionTool.getDefaultScaleDisplayUnitsY());

		/* add listeners */
		dialog.getDisplayUnitsCombo().addActionListener(this);
		// Listeners are added only after the saved values above are restored, so restoring does
		// not trigger actionPerformed or saveScaleSettings while fields are still unset.
		dialog.getPageUnitsCombo().addActionListener(this);
		dialog.getDisplayValueField().addFocusListener(this);
		dialog.getPageValueField().addFocusListener(this);
		dialog.getPrecisionCombo().addActionListener(this);

		dialog.getAreaUnitsCombo().addActionListener(this);

		dialog.getDisplayUnitsYCombo().addActionListener(this);
		dialog.getPageUnitsYCombo().addActionListener(this);
		dialog.getDisplayValueYField().addFocusListener(this);
		dialog.getPageValueYField().addFocusListener(this);

		dialog.getSnapCheckBox().addActionListener(this);
		dialog.getShiftKeyCheckBox().addActionListener(this);
		dialog.getCalibrateButton().addActionListener(this);
		dialog.getCalibrateYButton().addActionListener(this);

		dialog.getAnnotationOptionCheckBox().addItemListener(this);
		// Item listeners are used because setSelected on a checkbox fires an ItemEvent, not an
		// ActionEvent. Restoring the separate-Y setting next therefore runs itemStateChanged,
		// which sets the Y controls' visibility.
		dialog.getSeparateYScaleCheckBox().addItemListener(this);

		/* restore separate vertical scale setting */
		dialog.getSeparateYScaleCheckBox().setSelected(DimensionTool.useSeparateVerticalScale());
	}

	/**
	 * Rebinds the dialog to a new bean, page and tool each time and shows the dialog if it is
	 * hidden. The tool must not be null, because its view is read at the end.
	 */
	public void showDialog(PDFNotesBean notesBean, AnnotationLayer pageContext, MeasurementTool tool, String measurementType) {
		this.notesBean = notesBean;
		this.pageContext = pageContext;
		this.tool = tool;

		setMeasurementType(measurementType);

		// setSelected on these checkboxes fires no ActionEvent, so loading them does not write the
		// values back.
		dialog.getSnapCheckBox().setSelected(DimensionTool.isSnapEnabled());
		dialog.getShiftKeyCheckBox().setSelected(DimensionTool.isShiftKeyPressed());

		if (!dialog.isVisible()) {
			dialog.setVisible(true);
			dialog.toFront();
		}

		// Assumes the tool's view is an annotation component; any other type throws a
		// ClassCastException here.
		BaseAnnotationComponent setref = (BaseAnnotationComponent) this.tool.getTool();
		// This can fire itemStateChanged, which writes the same value back to the annotation.
		dialog.getAnnotationOptionCheckBox().setSelected(setref.getShowMeasurement());
	}

	/**
	 * Does nothing when the type is unchanged, which avoids a retitle and repack on every call. A
	 * null type counts as different from any named one.
	 */
	public void setMeasurementType(String measurementType) {
		if (!PdfUtil.areEqual(this.measurementType, measurementType)) {
			this.measurementType = measurementType;
			dialog.setTitle(Messages.bundle.getString(this.measurementType + "Measurement")); //$NON-NLS-1$

			dialog.getPerimeterLabel().setVisible(PdfUtil.areEqual(this.measurementType, PERIMETER));
			dialog.getPerimeterValueLabel().setVisible(PdfUtil.areEqual(this.measurementType, PERIMETER));
			dialog.getAreaLabel().setVisible(PdfUtil.areEqual(this.measurementType, AREA));
			dialog.getAreaValueLabel().setVisible(PdfUtil.areEqual(this.measurementType, AREA));
			dialog.getAreaUnitsCombo().setVisible(PdfUtil.areEqual(this.measurementType, AREA));
			// The display-measurement checkbox is hidden only for Distance, so Perimeter and Area
			// show it.
			dialog.getDisplayMeasurementCheck().setVisible(!PdfUtil.areEqual(this.measurementType, DISTANCE));

			dialog.pack();
		}
	}

	/**
	 * Stores the angle for later updateDistance calls and shows it with two decimals and a degree
	 * sign.
	 */
	public void updateAngle(double x1, double y1, double x2, double y2) {
		angle = computeAngle(x1, y1, x2, y2);
		dialog.getAngleValueLabel().setText(shortFormat.format(angle) + '\u00B0');
	}

	/**
	 * Gives the line's angle from the X axis in degrees, always between 0 and 180, where lines
	 * mirrored across the X axis get the same value. For example, (0,0) to (1,-1) and (0,0) to
	 * (1,1) both give 45, and (0,0) to (-1,1) gives 135. Identical points give 0.
	 */
	private static double computeAngle(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double phi = 0;

		// A vertical line gives 90 whichever way it points, since the sign of dy is not checked.
		if (dx == 0) {
			if (dy == 0)
				return 0;

			phi = Math.PI / 2.0;
		} else if (dy == 0) {
			if (dx >= 0)
				phi = 0;
			else
				phi = Math.PI;
		} else {
			// atan alone covers only -90..90 degrees, so the sign tests below move the result into
			// the right half of 0..180.
			phi = Math.atan(dy / dx);

			// Here atan is negative, so flipping its sign mirrors the line above the axis. In the
			// dx<0 cases adding PI, or taking PI minus phi, moves the result into 90..180.
			if ((dy < 0.0) && (dx > 0.0))
				phi *= -1;
			else if ((dy > 0.0) && (dx < 0.0))
				phi += Math.PI;
			else if ((dy < 0.0) && (dx < 0.0))
				phi = Math.PI - phi;
		}

		// Radians to degrees, for example PI/4 gives 45.
		return (180.0 * phi) / Math.PI;
	}

	/**
	 * Writes the distance in X display units and splits it with the stored angle. Delta X is
	 * |cos|·distance and delta Y is |sin|·distance, converted to the Y display units when a
	 * separate Y scale is on.
	 */
	public void updateDistance(double distance) {
		String distanceUnits = PdfUtil.asString(dialog.getDisplayUnitsCombo().getSelectedItem());

		dialog.getDistanceValueLabel().setText(shortFormat.format(distance) + ' ' + distanceUnits);
		dialog.getDeltaXValueLabel().setText(shortFormat.format(Math.abs(Math.cos(angle * Math.PI / 180.0) * distance)) + ' '
				+ distanceUnits);
		// Ratio of the X display unit's factor to the Y unit's. For X in feet (864) and Y in
		// inches (72) it is 12, so 10 ft at 90 degrees shows a delta Y of 120 in.
		double distInPts = 1.0;
		if (dialog.getSeparateYScaleCheckBox().isSelected())
			distInPts = unitToPointsFactor(distanceUnits) / unitToPointsFactor(PdfUtil.asString(dialog.getDisplayUnitsYCombo().getSelectedItem()));

		// The Y readout takes the Y unit label only with a separate Y scale; otherwise it repeats
		// the X label.
		distanceUnits = dialog.getSeparateYScaleCheckBox().isSelected() ? PdfUtil.asString(dialog.getDisplayUnitsYCombo().getSelectedItem()) : distanceUnits;
		dialog.getDeltaYValueLabel().setText(shortFormat.format(Math.abs(Math.sin(angle * Math.PI / 180.0) * distance * distInPts)) + ' '
				+ distanceUnits);
	}

	public void updatePerimeter(double perimeter) {
		String distanceUnits = PdfUtil.asString(dialog.getDisplayUnitsCombo().getSelectedItem());
		dialog.getPerimeterValueLabel().setText(shortFormat.format(perimeter) + ' ' + distanceUnits);
	}

	/**
	 * The area is shown with the display unit label rewritten by getAreaUnitLabel, for example "sq
	 * ft" or "ft^2".
	 */
	public void updateArea(double area) {
		String distanceUnits = PdfUtil.asString(dialog.getDisplayUnitsCombo().getSelectedItem());
		distanceUnits = getAreaUnitLabel(distanceUnits);

		dialog.getAreaValueLabel().setText(shortFormat.format(area) + ' ' + distanceUnits);
	}

	/**
	 * Factor for a unit label, compared with the localized abbreviations. Points and any unmatched
	 * label give 1.0. Each factor is the number of points in one unit: inches give 72, and feet
	 * give 864, which is 72×12.
	 */
	private static double unitToPointsFactor(String units) {
		double factor = 1.0;

		// The quoted-inch entry shares the inch factor, and the feet-and-inches entry shares the
		// feet factor, so both follow their base unit.
		if (PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("InchesAbbrev")) || PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("InchesAbbrev") + "\"")) { //$NON-NLS-1$ //$NON-NLS-2$
			factor = 72;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("FeetAbbrev")) || PdfUtil.areEqual(units, Messages.bundle.getString("FeetAbbrev") + "' " + LocalizedStrings.bundle.getString("InchesAbbrev") + "\"")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			factor = 864;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("YardsAbbrev"))) { //$NON-NLS-1$
			factor = 2592;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("MilesAbbrev"))) { //$NON-NLS-1$
			factor = 4561920;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("KilometersAbbrev"))) { //$NON-NLS-1$
			factor = 2834645.6692913384;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("MetersAbbrev"))) { //$NON-NLS-1$
			factor = 2834.645669291339;
		} else if (PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("CentimetersAbbrev"))) { //$NON-NLS-1$
			factor = 28.346456692913385;
		} else if (PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("MillimetersAbbrev"))) { //$NON-NLS-1$
			factor = 2.834645669291339;
		}

		return factor;
	}

	/**
	 * Factor applied to the area format when acres are chosen. Labels not listed here, points
	 * among them, get the default value set first.
	 */
	private static double unitToSquareFactor(String units) {
		double factor = 3.0752798593240045E-11;

		if (PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("InchesAbbrev")) || PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("InchesAbbrev") + "\"")) { //$NON-NLS-1$ //$NON-NLS-2$
			factor = 1.5942250790735638E-7;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("FeetAbbrev")) || PdfUtil.areEqual(units, Messages.bundle.getString("FeetAbbrev") + "' " + LocalizedStrings.bundle.getString("InchesAbbrev") + "\"")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			factor = 2.295684113865932E-5;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("YardsAbbrev"))) { //$NON-NLS-1$
			factor = 2.0661157024793388E-4;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("MilesAbbrev"))) { //$NON-NLS-1$
			factor = 640;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("KilometersAbbrev"))) { //$NON-NLS-1$
			factor = 247.105;
		} else if (PdfUtil.areEqual(units, Messages.bundle.getString("MetersAbbrev"))) { //$NON-NLS-1$
			factor = 2.47105E-4;
		} else if (PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("CentimetersAbbrev"))) { //$NON-NLS-1$
			factor = 2.47105E-8;
		} else if (PdfUtil.areEqual(units, LocalizedStrings.bundle.getString("MillimetersAbbrev"))) { //$NON-NLS-1$
			factor = 2.47105E-10;
		}

		return factor;
	}

	/*
	 * ActionListener methods
	 */

	@Override
	public void actionPerformed(ActionEvent ae) {
		// A display-unit change swaps the precision list first. It has no branch below, so it also
		// falls through to saveScaleSettings.
		if (ae.getSource() == dialog.getDisplayUnitsCombo())
			refreshPrecisionModel();

		// Snap, shift key, calibration and area units each have their own branch and do not save
		// the scale. The page-unit, precision and Y unit combos reach saveScaleSettings.
		if (ae.getSource() == dialog.getSnapCheckBox()) {
			DimensionTool.setSnapToContent(dialog.getSnapCheckBox().isSelected());
		} else if (ae.getSource() == dialog.getShiftKeyCheckBox()) {
			DimensionTool.setShiftKeyPressed(dialog.getShiftKeyCheckBox().isSelected());
		} else if (ae.getSource() == dialog.getCalibrateButton()) {
			startMeasuring(true);
		} else if (ae.getSource() == dialog.getCalibrateYButton()) {
			startMeasuring(false);
		} else if (ae.getSource() == dialog.getAreaUnitsCombo()) {
			AreaTool.setDefaultUnitsStringType(dialog.getAreaUnitsCombo().getSelectedIndex());
		} else {
			// Covers the unit combos and the precision combo.
			saveScaleSettings();
		}
	}

	/**
	 * Saves the selected index of the current model, picks the model for the chosen display unit,
	 * then restores that model's last index. Switching inches to quoted inches and back therefore
	 * keeps each list's choice.
	 */
	private void refreshPrecisionModel() {
		if (dialog.getPrecisionCombo().getModel() == fractionModel) {
			fractionIndex = dialog.getPrecisionCombo().getSelectedIndex();
		} else if (dialog.getPrecisionCombo().getModel() == decimalModel) {
			decimalIndex = dialog.getPrecisionCombo().getSelectedIndex();
		}
		// Indices 2 and 5 are the quoted-inch and feet-and-inches entries of the display unit
		// list, which are shown as fractions.
		switch (dialog.getDisplayUnitsCombo().getSelectedIndex()) {
		case 2:
		case 5:
			dialog.getPrecisionCombo().setModel(fractionModel);
			break;
		default:
			dialog.getPrecisionCombo().setModel(decimalModel);
			break;
		}
		// setSelectedIndex fires an ActionEvent on the precision combo, and that reaches
		// saveScaleSettings.
		if (dialog.getPrecisionCombo().getModel() == fractionModel) {
			dialog.getPrecisionCombo().setSelectedIndex(fractionIndex);
		} else if (dialog.getPrecisionCombo().getModel() == decimalModel) {
			dialog.getPrecisionCombo().setSelectedIndex(decimalIndex);
		}
	}

	/*
	 * FocusListener methods
	 */

	@Override
	public void focusGained(FocusEvent fe) {
	}

	/**
	 * A scale field that commits to zero brings up a warning, resets the tool and takes the focus
	 * back. The check is skipped when focus moves to a calibrate button, to nothing, or to another
	 * zero-valued field. Any other case saves the scale.
	 */
	@Override
	public void focusLost(FocusEvent fe) {
		if (fe.getSource() instanceof JFormattedTextField && isValidFocusTarget(fe.getOppositeComponent())
				&& commitField((JFormattedTextField) fe.getSource())
				&& PdfUtil.toDouble(((JFormattedTextField) fe.getSource()).getValue()) == 0.0) {
			MessageDialog.showWarning(dialog, Messages.bundle.getString("EnterNonZero")); //$NON-NLS-1$
			// Resets the tool so it starts over while the scale is invalid.
			tool.reset();
			((JFormattedTextField) fe.getSource()).grabFocus();
		} else {
			saveScaleSettings();
		}

	}

	/**
	 * Moving from one zero field to another returns false, so the field being left raises no
	 * warning and focus is not pulled back and forth between them.
	 */
	private boolean isValidFocusTarget(Component source) {
		if (source instanceof JFormattedTextField && commitField((JFormattedTextField) source)
				&& PdfUtil.toDouble(((JFormattedTextField) source).getValue()) == 0.0)
			return false;
		// A null target is focus leaving the window. Calibrate buttons are excluded so calibration
		// can be started while a field is still zero.
		return source != null && source != dialog.getCalibrateButton() && source != dialog.getCalibrateYButton();
	}

	/**
	 * Commits the typed text so getValue reflects what the user entered before callers test it for
	 * zero.
	 */
	private boolean commitField(JFormattedTextField field) {
		try {
			field.commitEdit();
		} catch (ParseException pe) {
		}
		return true;
	}

	/**
	 * Saves the scale settings specified by the user for later use
	 */
	private void saveScaleSettings() {
		// Builds the shown scale text, for example "1 in = 10 ft", then stores each value. A zero
		// page or display value keeps the previously stored value, so zero is never saved.
		String label = preciseFormat.format(PdfUtil.toDouble(dialog.getPageValueField().getValue())) + ' '
				+ dialog.getPageUnitsCombo().getSelectedItem() + " = "; //$NON-NLS-1$
		label += preciseFormat.format(PdfUtil.toDouble(dialog.getDisplayValueField().getValue())) + ' '
				+ dialog.getDisplayUnitsCombo().getSelectedItem();
		String label2 = " "; //$NON-NLS-1$
		// With a separate Y scale the labels are prefixed "in X " and "in Y "; setScaleText splits
		// on that form. Otherwise the Y label is a single space.
		if (dialog.getSeparateYScaleCheckBox().isSelected()) {
			label = "in X " + label; //$NON-NLS-1$
			label2 = "in Y " + preciseFormat.format(dialog.getPageValueYField().getValue()) + ' '  //$NON-NLS-1$
					+ dialog.getPageUnitsYCombo().getSelectedItem() + " = "; //$NON-NLS-1$
			label2 += preciseFormat.format(dialog.getDisplayValueYField().getValue()) + ' '
					+ dialog.getDisplayUnitsYCombo().getSelectedItem();
		}

		dialog.getScaleLabel().setText(label);
		dialog.getScaleYLabel().setText(label2);

		DimensionTool.setDefaultScalePageValue(
				PdfUtil.toDouble(dialog.getPageValueField().getValue()) == 0.0 ? DimensionTool.getDefaultScalePageValue() : dialog.getPageValueField()
						.getValue().toString());
		DimensionTool.setDefaultScalePageUnits(PdfUtil.asString(dialog.getPageUnitsCombo().getSelectedItem()));
		DimensionTool.setDefaultScaleDisplayValue(
				PdfUtil.toDouble(dialog.getDisplayValueField().getValue()) == 0.0 ? DimensionTool.getDefaultScaleDisplayValue() : dialog.getDisplayValueField()
						.getValue().toString());
		DimensionTool.setDefaultScaleDisplayUnits(PdfUtil.asString(dialog.getDisplayUnitsCombo().getSelectedItem()));

		DimensionTool.setDefaultScalePrecision(PdfUtil.asString(dialog.getPrecisionCombo().getSelectedItem()));

		DimensionTool.setDefaultScalePageValueY(
				PdfUtil.toDouble(dialog.getPageValueYField().getValue()) == 0.0 ? DimensionTool.getDefaultScalePageValueY() : dialog.getPageValueYField()
						.getValue().toString());
		DimensionTool.setDefaultScalePageUnitsY(PdfUtil.asString(dialog.getPageUnitsYCombo().getSelectedItem()));
		DimensionTool.setDefaultScaleDisplayValueY(
				PdfUtil.toDouble(dialog.getDisplayValueYField().getValue()) == 0.0 ? DimensionTool.getDefaultScaleDisplayValueY() : dialog.getDisplayValueYField()
						.getValue().toString());
		DimensionTool.setDefaultScaleDisplayUnitsY(PdfUtil.asString(dialog.getDisplayUnitsYCombo().getSelectedItem()));

		DimensionTool.setUseSeparateVerticalScale(dialog.getSeparateYScaleCheckBox().isSelected());
	}

	/**
	 * Denominator for fractional units or the power of ten for decimal ones. For example, "1/16"
	 * gives 16 and "0.01" gives (int)(1/0.01) = 100.
	 */
	public int getPrecisionDivisor() {
		int precisionDivisor = 1;

		String precision = PdfUtil.asString(dialog.getPrecisionCombo().getSelectedItem());
		if (precision != "1") //$NON-NLS-1$
			switch (dialog.getDisplayUnitsCombo().getSelectedIndex()) {
			case 2:
			case 5:
				precisionDivisor = Integer.parseInt(precision.substring(precision.indexOf("/") + 1)); //$NON-NLS-1$
				break;
			default:
				precisionDivisor = (int) (1.0 / Double.parseDouble(precision));
				break;
			}

		return precisionDivisor;
	}

	/**
	 * "F" marks fractional output for the quoted-inch and feet-inch units, and "D" marks decimal
	 * output, matching the F key that numberFormat writes.
	 */
	public String getUnitCode() {
		switch (dialog.getDisplayUnitsCombo().getSelectedIndex()) {
		case 2:
		case 5:
			return "F"; //$NON-NLS-1$
		default:
			return "D"; //$NON-NLS-1$
		}
	}

	/**
	 * Writes the scale text, the X (and, if enabled, the Y) conversion formats, the area format
	 * and the distance formats into the annotation from the dialog's current state.
	 */
	public void applyToAnnotation(MeasuredLineAnnotation mla) {
		// set values
		String distanceUnits = PdfUtil.asString(dialog.getDisplayUnitsCombo().getSelectedItem());
		String scaleText = dialog.getScaleLabel().getText();
		if (dialog.getSeparateYScaleCheckBox().isSelected())
			scaleText += ", " + dialog.getScaleYLabel().getText(); //$NON-NLS-1$
		// The ratio text joins the X and Y labels with ", ", the form setScaleText splits.
		mla.setRatio(scaleText);

		// Quoted inches store just the quote mark and feet-and-inches store just the apostrophe as
		// the unit label, so a value is written as 5" or 5'.
		if (PdfUtil.areEqual(distanceUnits, LocalizedStrings.bundle.getString("InchesAbbrev") + "\"")) //$NON-NLS-1$ //$NON-NLS-2$
			distanceUnits = "\""; //$NON-NLS-1$
		else if (PdfUtil.areEqual(distanceUnits, Messages.bundle.getString("FeetAbbrev") + "' " + LocalizedStrings.bundle.getString("InchesAbbrev") + "\"")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			distanceUnits = "'"; //$NON-NLS-1$

		// get the user-defined units per page point value
		double pageUnits = unitToPointsFactor(PdfUtil.asString(dialog.getPageUnitsCombo().getSelectedItem()));
		double displayUnits = PdfUtil.toDouble(dialog.getDisplayValueField().getValue());
		// Display units per page point. For a scale of 1 in = 10 ft: pageUnits 72, page value 1,
		// display value 10, so the factor is 10/72 ≈ 0.139. A zero page value would divide by
		// zero; isScaleInvalid reports that case.
		double factor = displayUnits / (pageUnits * PdfUtil.toDouble(dialog.getPageValueField().getValue()));

		// The space is PS, placed before the unit label, and SS is empty, as the numberFormat
		// parameters map them.
		MeasureValue xUnitFormat = numberFormat(distanceUnits, factor, getUnitCode(), getPrecisionDivisor(), " ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Vector<MeasureValue> xFormatList = new Vector<>();
		xFormatList.add(xUnitFormat);
		mla.setXValues(xFormatList);

		// The Y format is computed the same way from the Y fields but keeps the X unit label.
		if (dialog.getSeparateYScaleCheckBox().isSelected()) {
			pageUnits = unitToPointsFactor(PdfUtil.asString(dialog.getPageUnitsYCombo().getSelectedItem()));
			displayUnits = PdfUtil.toDouble(dialog.getDisplayValueYField().getValue());
			factor = displayUnits / (pageUnits * PdfUtil.toDouble(dialog.getPageValueYField().getValue()));

			MeasureValue yUnitFormat = numberFormat(distanceUnits, factor, getUnitCode(), getPrecisionDivisor(), " ", ""); //$NON-NLS-1$ //$NON-NLS-2$
			Vector<MeasureValue> yFormatList = new Vector<>();
			yFormatList.add(yUnitFormat);
			mla.setYValues(yFormatList);

			// YxScale is the Y display unit's factor over the X one. For Y in inches (72) and X in
			// feet (864) it is 1/12.
			mla.setYxScale(unitToPointsFactor(PdfUtil.asString(dialog.getDisplayUnitsYCombo().getSelectedItem()))
					/ unitToPointsFactor(PdfUtil.asString(dialog.getDisplayUnitsCombo().getSelectedItem())));
		}

		// Area format: with acres chosen its factor comes from unitToSquareFactor for the X
		// display unit, and otherwise it is 1. It is stored through setAngleValues.
		MeasureValue angleFormat = numberFormat(getAreaUnitLabel(distanceUnits),
				AreaTool.getDefaultUnitsStringType() == AreaTool.ACRES ? unitToSquareFactor(PdfUtil.asString(dialog.getDisplayUnitsCombo().getSelectedItem())) : 1, "D", //$NON-NLS-1$
				getPrecisionDivisor(), " ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Vector<MeasureValue> angleFormatList = new Vector<>();
		angleFormatList.add(angleFormat);
		mla.setAngleValues(angleFormatList);

		Vector<MeasureValue> distanceFormatList = new Vector<>();

		// Feet-and-inches is written as two chained NumberFormat entries, as the PDF measure
		// format allows. The first shows whole feet, followed by "-". The second turns the rest
		// into inches with factor 12, so 5.5 ft reads 5'-6".
		if (PdfUtil.areEqual(dialog.getDisplayUnitsCombo().getSelectedItem(), Messages.bundle.getString("FeetAbbrev") + "' " + LocalizedStrings.bundle.getString("InchesAbbrev") + "\"")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			distanceFormatList.add(numberFormat(distanceUnits, 1, getUnitCode(), getPrecisionDivisor(), "", "-"));  //$NON-NLS-1$ //$NON-NLS-2$
			distanceFormatList.add(numberFormat("\"", 12, getUnitCode(), getPrecisionDivisor(), "", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			String separator = null;
			// No space before a bare quote mark, so inches read 5" instead of 5 ".
			if (distanceUnits.equals("\"")) { //$NON-NLS-1$
				separator = "";
			} else {
				separator = " ";
			}

			distanceFormatList.add(numberFormat(distanceUnits, 1, getUnitCode(), getPrecisionDivisor(), separator, "")); //$NON-NLS-1$
		}

		mla.setDistanceValues(distanceFormatList);

	}

	/**
	 * A new number format (a /NumberFormat dictionary): unit label U, conversion factor C, format F
	 * ("D" decimal, "F" fraction, ...), precision or denominator D, and the texts PS before and SS
	 * after the label. It is read back through MeasureValue.fromArray, the one way MeasureValue is
	 * made.
	 */
	private static MeasureValue numberFormat(String unit, double factor, String format, int precision, String prefix, String suffix) {
		PdfDictionary nf = new PdfDictionary();
		nf.put("Type", new PdfName("NumberFormat")); //$NON-NLS-1$ //$NON-NLS-2$
		nf.put("U", new PDFString(unit)); //$NON-NLS-1$
		nf.put("C", new PdfNumber(factor)); //$NON-NLS-1$
		nf.put("F", new PdfName(format)); //$NON-NLS-1$
		nf.put("D", new PdfNumber(precision)); //$NON-NLS-1$
		// A null prefix or suffix leaves the PS or SS key out; the callers here always pass
		// strings.
		if (prefix != null) {
			nf.put("PS", new PDFString(prefix)); //$NON-NLS-1$
		}
		if (suffix != null) {
			nf.put("SS", new PDFString(suffix)); //$NON-NLS-1$
		}
		// MeasureValue.fromArray reads an array of dictionaries, so the single dictionary is
		// wrapped and the first result taken.
		PdfArray array = new PdfArray();
		array.add(nf);
		try {
			return MeasureValue.fromArray(array).get(0);
		} catch (PDFException e) {
			// Only a dictionary made here is read, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Empties every readout, including rows that are hidden for the current measurement type.
	 */
	public void clearLabels() {
		dialog.getDistanceValueLabel().setText(""); //$NON-NLS-1$
		dialog.getAngleValueLabel().setText(""); //$NON-NLS-1$
		dialog.getDeltaXValueLabel().setText(""); //$NON-NLS-1$
		dialog.getDeltaYValueLabel().setText(""); //$NON-NLS-1$
		dialog.getPerimeterValueLabel().setText(""); //$NON-NLS-1$
		dialog.getAreaValueLabel().setText(""); //$NON-NLS-1$
	}

	public void setDialogVisible(boolean bVisible) {
		dialog.setVisible(bVisible);
	}

	public boolean isDialogVisible() {
		return dialog.isVisible();
	}

	/**
	 * Splits text built by applyToAnnotation. For "in X 1 in = 10 ft, in Y 1 in = 5 ft" the X
	 * label gets the part before ", in Y" and the Y label gets "in Y 1 in = 5 ft". Without that
	 * marker all the text goes to the X label and the Y label gets an empty string.
	 */
	public void setScaleText(String text) {
		if (dialog.getSeparateYScaleCheckBox().isSelected()) {
			int idx = text.indexOf(", in Y"); //$NON-NLS-1$
			dialog.getScaleLabel().setText(text.substring(0, idx == -1 ? text.length() : idx));
			dialog.getScaleYLabel().setText(text.substring(idx == -1 ? text.length() : text.indexOf("in Y"))); //$NON-NLS-1$
		} else {
			dialog.getScaleLabel().setText(text);
		}

	}

	/**
	 * Starts calibration with a zero-length line annotation drawn at the current zoom.
	 * CalibrateTool attaches to the page from showDialog, and the flag is true from the X button
	 * and false from the Y button.
	 */
	private void startMeasuring(boolean cl) {
		// Begin Scale calibration
		LineAnnotation ln = new LineAnnotation(null, 0.0, 0.0, 0.0, 0.0, null,
				(DocumentContext) notesBean.getDocument().getResourceManager());
		ScaledDimensionAnnotation sda = new ScaledDimensionAnnotation(ln, new Point2D.Double(0, 0), notesBean);
		// getScale2D is divided by 100 here, so it is a percentage; 150 becomes a zoom of 1.5.
		sda.setZoom(notesBean.getScale2D() / 100.0);
		CalibrateTool dc = new CalibrateTool(tool, sda, cl);

		dc.attach(notesBean, pageContext);
	}

	/**
	 * Takes a measured page length in points and stores it in the current page units. For example,
	 * 144 points with page units of inches gives a page value of 2. The paired display value and
	 * unit label are set alongside.
	 */
	public void setScale(double distUnits, String displayUnits, double pagePoints, boolean horizontal) {
		double scale = pagePoints
				/ unitToPointsFactor(PdfUtil.asString(horizontal ? dialog.getPageUnitsCombo().getSelectedItem() : dialog
						.getPageUnitsYCombo().getSelectedItem()));
		if (horizontal) {
			dialog.getPageValueField().setValue(scale);
			dialog.getPageValueField().setCaretPosition(0);
			dialog.getDisplayValueField().setValue(distUnits);
			dialog.getDisplayValueField().setCaretPosition(0);
			// setSelectedItem on the display combo fires actionPerformed, which refreshes the
			// precision list and saves the new scale.
			dialog.getDisplayUnitsCombo().setSelectedItem(displayUnits);
		} else {
			dialog.getPageValueYField().setValue(scale);
			dialog.getPageValueYField().setCaretPosition(0);
			dialog.getDisplayValueYField().setValue(distUnits);
			dialog.getDisplayValueYField().setCaretPosition(0);
			dialog.getDisplayUnitsYCombo().setSelectedItem(displayUnits);
		}
	}

	/**
	 * Lets the tool drop its link. After this, windowClosing has nothing to deactivate.
	 */
	public void detachTool() {
		tool = null;
	}

	/**
	 * Builds the area unit label. SQ_UNITS gives "sq ft", UNITS_2 gives "ft^2", and ACRES gives a
	 * space plus the acres word. A bare apostrophe or quote mark is first turned back into the
	 * feet or inches abbreviation.
	 */
	public String getAreaUnitLabel(String units) {
		return (AreaTool.getDefaultUnitsStringType() == AreaTool.ACRES ? "" : //$NON-NLS-1$
				(AreaTool.getDefaultUnitsStringType() == AreaTool.SQ_UNITS ? "sq " : "") //$NON-NLS-1$ //$NON-NLS-2$
						+ (PdfUtil.areEqual(units, "'") ? Messages.bundle.getString("FeetAbbrev") : (PdfUtil.areEqual(units, "\"") ? LocalizedStrings.bundle.getString("InchesAbbrev") : units)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ (AreaTool.getDefaultUnitsStringType() == AreaTool.UNITS_2 ? "^2" : "")) //$NON-NLS-1$ //$NON-NLS-2$
				+ (AreaTool.getDefaultUnitsStringType() == AreaTool.ACRES ? " " + Messages.bundle.getString("Acres") : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The annotation checkbox updates the tool's view when it is an annotation component. The
	 * separate-Y checkbox shows or hides every Y control, saves the scale, retitles the X
	 * calibrate button and repacks.
	 */
	@Override
	public void itemStateChanged(ItemEvent ie) {
		if (ie.getSource() == dialog.getAnnotationOptionCheckBox() && tool.getTool() instanceof BaseAnnotationComponent) {
			((BaseAnnotationComponent) tool.getTool()).setShowMeasurement(dialog.getAnnotationOptionCheckBox().isSelected());
		}

		// All Y controls follow the checkbox together, and isScaleInvalid relies on their
		// visibility to decide whether Y values are checked.
		if (ie.getSource() == dialog.getSeparateYScaleCheckBox()) {
			dialog.getDisplayUnitsYCombo().setVisible(dialog.getSeparateYScaleCheckBox().isSelected());
			dialog.getPageUnitsYCombo().setVisible(dialog.getSeparateYScaleCheckBox().isSelected());
			dialog.getDisplayValueYField().setVisible(dialog.getSeparateYScaleCheckBox().isSelected());
			dialog.getPageValueYField().setVisible(dialog.getSeparateYScaleCheckBox().isSelected());
			dialog.getCalibrateYButton().setVisible(dialog.getSeparateYScaleCheckBox().isSelected());
			dialog.getScaleYComponent().setVisible(dialog.getSeparateYScaleCheckBox().isSelected());

			saveScaleSettings();
			// With a separate Y scale the first button reads "Calibrate: X", telling it apart from
			// the Y button.
			dialog.getCalibrateButton().setText(Messages.bundle.getString("Calibrate") +  //$NON-NLS-1$
					(dialog.getSeparateYScaleCheckBox().isSelected() ? ": X" : "")); //$NON-NLS-1$ //$NON-NLS-2$
			dialog.pack();
		}
	}

	/**
	 * The scale is invalid when the X page or display value is zero, or when a visible Y field
	 * holds zero; hidden Y fields are ignored.
	 */
	public boolean isScaleInvalid() {
		if (PdfUtil.toDouble(dialog.getDisplayValueField().getValue()) != 0 && PdfUtil.toDouble(dialog.getPageValueField().getValue()) != 0
				&& (!dialog.getDisplayValueYField().isVisible() || PdfUtil.toDouble(dialog.getDisplayValueYField().getValue()) != 0)
				&& (!dialog.getPageValueYField().isVisible() || PdfUtil.toDouble(dialog.getPageValueYField().getValue()) != 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Puts the button 5 px from the main panel's right edge, with its bottom 5 px below the info
	 * panel's bottom, measured in main-panel coordinates.
	 */
	private void placeOptionsButton(JButton optionsButton) {
		Point p = SwingUtilities.convertPoint(dialog.getInfoPanel(), 0, 0, dialog.getMainPanel());
		Dimension prefSize = optionsButton.getPreferredSize();
		optionsButton.setBounds(dialog.getMainPanel().getWidth() - prefSize.width - 5, p.y + dialog.getInfoPanel().getHeight() - prefSize.height + 5, prefSize.width, prefSize.height);
	}

	/**
	 * Button look that paints only the icon and the text, with no background, border or focus
	 * decoration. One shared instance serves every button.
	 */
	private static class OptionsButtonUI extends BasicButtonUI {
		/**
		 * Scratch rectangles shared by every paint call. layoutLabel refills all three before each
		 * use.
		 */
		private static Rectangle textBounds = new Rectangle();
		private static Rectangle iconBounds = new Rectangle();
		private static Rectangle viewBounds = new Rectangle();

		private static OptionsButtonUI instance = new OptionsButtonUI();

		public static OptionsButtonUI getInstance() {
			return instance;
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			AbstractButton b = (AbstractButton) c;
			String text = layoutLabel(b, b.getFontMetrics(b.getFont()), b.getWidth(), b.getHeight());

			// With no text shift, the label does not move while the button is pressed.
			clearTextShiftOffset();

			if (b.getIcon() != null) {
				paintIcon(g, c, iconBounds);
			}

			// HTML text is drawn by its View from the client property; otherwise the plain,
			// possibly clipped, string is painted.
			if (text != null && !text.equals("")) { //$NON-NLS-1$
				View v = (View) c.getClientProperty(BasicHTML.propertyKey);
				if (v != null) {
					v.paint(g, viewBounds);
				} else {
					paintText(g, b, viewBounds, text);
				}
			}
		}

		/**
		 * Sets the available text area to the button size minus insets and zeroes the output
		 * rectangles, then lets layoutCompoundLabel fill the icon and text bounds and return the
		 * text, which may be clipped.
		 */
		private String layoutLabel(AbstractButton b, FontMetrics fm, int w, int h) {
			Insets i = b.getInsets();
			textBounds.x = i.left;
			textBounds.y = i.top;
			textBounds.width = w - (i.right + textBounds.x);
			textBounds.height = h - (i.bottom + textBounds.y);

			viewBounds.x = viewBounds.y = viewBounds.width = viewBounds.height = 0;
			iconBounds.x = iconBounds.y = iconBounds.width = iconBounds.height = 0;

			// The icon-text gap is used only when the button has text; a null text gives a gap of
			// 0.
			return SwingUtilities.layoutCompoundLabel(b, fm, b.getText(), b.getIcon(), b.getVerticalAlignment(), b.getHorizontalAlignment(), b.getVerticalTextPosition(), b.getHorizontalTextPosition(), textBounds, iconBounds, viewBounds, b.getText() == null ? 0 : b.getIconTextGap());
		}
	}
}
