/*
 * Builds the floating measurement panel: read-only labels for distance, angle, deltas, perimeter,
 * area and scale, a scale row of value and unit pairs with a calibrate button and precision
 * choice, and option checkboxes. Each control is created lazily by its getter and cached. The
 * getMainPanel call during construction therefore builds the whole tree, and later calls return
 * the same instances. Layouts use MigLayout with hidemode 3, so controls created invisible take no
 * space. All instances share one remembered screen position that create seeds and a component
 * listener keeps current. The trailing getters re-expose the same controls under alternate names,
 * several of which map to the hidden components.
 */
package com.solvalio.pdfNotes.measure;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MeasureDialog extends BaseDialog {
	/**
	 * Last screen position of any instance. It is static so that a new dialog opens where the
	 * previous one was moved, and it stays null until create seeds it.
	 */
	static Point lastLocation = null;

	/**
	 * Shared by all instances and attached in create, it copies every move into lastLocation.
	 */
	private static ComponentAdapter locationTracker = new ComponentAdapter() {
		@Override
		public void componentMoved(ComponentEvent e) {
			lastLocation = e.getComponent().getLocation();
		}

	};

	private JPanel mainPanel = null;
	private JPanel contentPanel = null;

	private JPanel infoPanel = null;

	private JLabel perimeterLabel = null;
	private JLabel areaLabel = null;
	private JLabel distanceLabel = null;
	private JLabel angleLabel = null;
	private JLabel perimeterValueLabel = null;
	private JLabel areaValueLabel = null;

	private JPanel scalePanel = null;
	private JLabel deltaXLabel = null;
	private JLabel deltaYLabel = null;
	private JLabel scaleLabel = null;
	private JLabel hiddenLabel = null;

	private JComboBox hiddenUnitsCombo = null; // hidden

	private JCheckBox snapCheck = null;
	private JCheckBox shiftCheck = null;

	private JFormattedTextField xScaleField = null;
	private JComboBox xUnitsCombo = null;
	private JFormattedTextField yScaleField = null;
	private JComboBox yUnitsCombo = null;
	private JComboBox precisionCombo = null;
	private JButton calibrateXButton = null;

	private JFormattedTextField hiddenVertScaleField = null; // hidden
	private JComboBox hiddenVertUnitsCombo = null; // hidden
	private JFormattedTextField hiddenVertPrecisionField = null;
	private JComboBox hiddenVertPrecisionCombo = null; // hidden
	private JButton calibrateYButton = null; // hidden
	private JCheckBox separateVertScaleCheck = null;

	private JLabel equalsLabel = null; // hidden

	private JPanel optionsPanel = null;

	private JCheckBox displayMeasurementCheck = null;

	/**
	 * Private: instances come only from create, which picks the constructor matching the parent
	 * window's type.
	 */
	private MeasureDialog(Frame owner) {
		super(owner);
		setupWindow();
	}

	private MeasureDialog(Dialog owner) {
		super(owner);
		setupWindow();
	}

	public static MeasureDialog create(PDFNotesBean notesBean) {
		MeasureDialog md = null;
		// windowForComponent gives null when notesBean has no window ancestor, and the dialog is
		// then created ownerless through the null Frame cast.
		Window parent = SwingUtilities.windowForComponent(notesBean);

		if (parent instanceof Frame) {
			md = new MeasureDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			md = new MeasureDialog((Dialog) parent);
		} else {
			md = new MeasureDialog((Frame) null);
		}

		// position the dialog near the top right corner of the scroll pane
		if (lastLocation == null) {
			// getLocationOnScreen requires the scroll pane to be showing, otherwise Swing throws
			// IllegalComponentStateException.
			Point p = notesBean.getScrollPane().getLocationOnScreen();
			p.y += 10;
			// pack comes first so getWidth reports the real width. Example: pane at x 100, width
			// 800, dialog 300 wide, scale factor 1.0 gives x = 100 + 800 - 300 - 50 = 550, and y
			// sits 10 below the pane's top.
			md.pack();
			p.x += notesBean.getScrollPane().getWidth() - md.getWidth() - (int) (50d * JavaVersion.getScaleFactor());
			lastLocation = p;
		}
		md.setLocation(lastLocation.x, lastLocation.y);

		// Added after the initial placement so that it records only later moves.
		md.addComponentListener(locationTracker);

		return md;
	}

	private void setupWindow() {
		// Non-modal, so the owner window keeps taking input while this dialog is open. It is not
		// resizable because the info labels use fixed widths.
		this.setModal(false);
		getRootPane().putClientProperty("Window.style", "small");
		setContentPane(getMainPanel());
		setResizable(false);
	}

	public JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(getContentPanel(), BorderLayout.CENTER);
		}
		return mainPanel;
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			// Stacks the three sections vertically, each stretched to the full width.
			contentPanel = new JPanel(new MigLayout("hidemode 3"));
			contentPanel.add(getInfoPanel(), "growx, wrap");
			contentPanel.add(getScalePanel(), "growx, wrap");
			contentPanel.add(getOptionsPanel(), "growx");
		}
		return contentPanel;
	}

	public JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			// Two rows of two: snap and shift, then the display-measurement check and the hidden
			// units combo.
			optionsPanel = new JPanel(new MigLayout("hidemode 3"));
			optionsPanel.add(getSnapCheck());
			optionsPanel.add(getShiftCheck(), "wrap");
			optionsPanel.add(getDisplayMeasurementCheck());
			optionsPanel.add(getHiddenUnitsCombo(), "wrap");
		}
		return optionsPanel;
	}

	public JPanel getInfoPanel() {
		if (infoPanel == null) {
			// Four columns: right-aligned labels, values, a second label column and values, with
			// gaps of 10, 5, 20, 5 and 20. The wrap flag starts a new row after every fourth
			// component.
			infoPanel = new JPanel(new MigLayout(
					"fillx, ins 2, wrap, hidemode 3", "10[right]5[]20[]5[]20"));
			infoPanel.setBorder(BorderFactory.createTitledBorder(""));

			// measure the width of a long sample value
			getDistanceLabel().setText("9,999,999.99 ft' in\"");
			String width = "w " + getDistanceLabel().getPreferredSize().width
					+ "!";
			getDistanceLabel().setText(" ");

			infoPanel.add(new JLabel(Messages.instance.getString("Distance") + ":"));
			infoPanel.add(getDistanceLabel(), width);
			infoPanel.add(new JLabel("\u0394 X:"));
			infoPanel.add(getDeltaXLabel(), width);

			infoPanel.add(new JLabel(NotesStringResources.instance.getString("Angle") + ":"));
			infoPanel.add(getAngleLabel(), "growx");
			infoPanel.add(new JLabel("\u0394 Y:"));
			infoPanel.add(getDeltaYLabel(), width);

			// Perimeter and area each fill only two cells, so they end their rows with an explicit
			// wrap.
			infoPanel.add(getPerimeterLabel());
			infoPanel.add(getPerimeterValueLabel(), width + ", wrap");

			infoPanel.add(getAreaLabel());
			infoPanel.add(getAreaValueLabel(), width + ", wrap");

			infoPanel.add(new JLabel(Messages.instance.getString("Scale") + ":"));
			infoPanel.add(getScaleLabel(), "growx, wrap");

			// skip leaves the label column empty, so the hidden label sits in the value column
			// under the scale value.
			infoPanel.add(getHiddenLabel(), "skip, growx");
		}
		return infoPanel;
	}

	public JLabel getScaleLabel() {
		if (scaleLabel == null) {
			scaleLabel = new JLabel("");
		}
		return scaleLabel;
	}

	public JLabel getHiddenLabel() {
		if (hiddenLabel == null) {
			hiddenLabel = new JLabel(" ");
			hiddenLabel.setVisible(false);
		}
		return hiddenLabel;
	}

	public JLabel getAngleLabel() {
		if (angleLabel == null) {
			angleLabel = new JLabel("");
		}
		return angleLabel;
	}

	public JLabel getDistanceLabel() {
		if (distanceLabel == null) {
			distanceLabel = new JLabel("");
		}
		return distanceLabel;
	}

	public JLabel getPerimeterLabel() {
		if (perimeterLabel == null) {
			perimeterLabel = new JLabel(Messages.instance.getString("Perimeter") + ":");
		}
		return perimeterLabel;
	}

	public JLabel getPerimeterValueLabel() {
		if (perimeterValueLabel == null) {
			perimeterValueLabel = new JLabel("");
		}
		return perimeterValueLabel;
	}

	public JLabel getAreaLabel() {
		if (areaLabel == null) {
			areaLabel = new JLabel(Messages.instance.getString("Area") + ":");
		}
		return areaLabel;
	}

	public JLabel getAreaValueLabel() {
		if (areaValueLabel == null) {
			areaValueLabel = new JLabel("");
		}
		return areaValueLabel;
	}

	public JLabel getDeltaXLabel() {
		if (deltaXLabel == null) {
			deltaXLabel = new JLabel("");
		}
		return deltaXLabel;
	}

	public JLabel getDeltaYLabel() {
		if (deltaYLabel == null) {
			deltaYLabel = new JLabel("");
		}
		return deltaYLabel;
	}

	public JComboBox getHiddenUnitsCombo() {
		if (hiddenUnitsCombo == null) {
			hiddenUnitsCombo = new JComboBox();
			hiddenUnitsCombo.setVisible(false);
		}
		return hiddenUnitsCombo;
	}

	public JPanel getScalePanel() {
		if (scalePanel == null) {
			scalePanel = new JPanel(new MigLayout("hidemode 3"));
			scalePanel.setBorder(BorderFactory.createTitledBorder(Messages.instance
					.getString("Scale")));

			// First row: value and units, an equals sign, value and units, then calibrate. sg 1
			// gives the unit combos one shared size, and sg 2 shares a size between the calibrate
			// button and the precision combo.
			scalePanel.add(getXScaleField());
			scalePanel.add(getXUnitsCombo(), "sg 1");
			scalePanel.add(new JLabel("="));
			scalePanel.add(getYScaleField());
			scalePanel.add(getYUnitsCombo(), "sg 1");
			scalePanel.add(getCalibrateXButton(), "sg 2, wrap");

			// span 5 with right alignment stretches the precision label over the first five cells,
			// so the combo lands in column six under calibrate.
			scalePanel.add(new JLabel(NotesStringResources.instance.getString("Precision")
					+ ":"), "span 5, alignx right");
			scalePanel.add(getPrecisionCombo(), "sg 2, wrap");

			// The hidden row below repeats the first row's cell pattern, including the sg groups.
			scalePanel.add(getSeparateVertScaleCheck(), "span, wrap");
			scalePanel.add(getHiddenVertScaleField());
			scalePanel.add(getHiddenVertUnitsCombo(), "sg 1");
			scalePanel.add(getEqualsLabel());
			scalePanel.add(getHiddenVertPrecisionField());
			scalePanel.add(getHiddenVertPrecisionCombo(), "sg 1");
			scalePanel.add(getCalibrateYButton(), "sg 2");
		}
		return scalePanel;
	}

	public JFormattedTextField getXScaleField() {
		if (xScaleField == null) {
			xScaleField = new JFormattedTextField(
					NumberFormat.getNumberInstance());
			// Five columns sets the preferred width; the number format parses locale-formatted
			// input.
			xScaleField.setColumns(5);
		}
		return xScaleField;
	}

	public JComboBox getXUnitsCombo() {
		if (xUnitsCombo == null) {
			xUnitsCombo = new JComboBox();
		}
		return xUnitsCombo;
	}

	public JFormattedTextField getYScaleField() {
		if (yScaleField == null) {
			yScaleField = new JFormattedTextField(
					NumberFormat.getNumberInstance());
			yScaleField.setColumns(5);
		}
		return yScaleField;
	}

	public JComboBox getYUnitsCombo() {
		if (yUnitsCombo == null) {
			yUnitsCombo = new JComboBox();
		}
		return yUnitsCombo;
	}

	public JButton getCalibrateXButton() {
		if (calibrateXButton == null) {
			// The size is measured with the longer "Calibrate: X" text and pinned as minimum,
			// preferred and maximum. The text is then shortened, so the button keeps the wider
			// size.
			calibrateXButton = new JButton(NotesStringResources.instance.getString("Calibrate")
					+ ": X");
			calibrateXButton.setMinimumSize(calibrateXButton.getPreferredSize());
			calibrateXButton.setPreferredSize(calibrateXButton
					.getPreferredSize());
			calibrateXButton.setMaximumSize(calibrateXButton.getPreferredSize());
			calibrateXButton
					.setText(NotesStringResources.instance.getString("Calibrate"));
		}
		return calibrateXButton;
	}

	public JCheckBox getSeparateVertScaleCheck() {
		if (separateVertScaleCheck == null) {
			separateVertScaleCheck = new JCheckBox(
					NotesStringResources.instance.getString("SeparateVertScale"));
		}
		return separateVertScaleCheck;
	}

	public JFormattedTextField getHiddenVertScaleField() {
		if (hiddenVertScaleField == null) {
			hiddenVertScaleField = new JFormattedTextField(
					NumberFormat.getNumberInstance());
			hiddenVertScaleField.setColumns(5);
			hiddenVertScaleField.setVisible(false);
		}
		return hiddenVertScaleField;
	}

	public JComboBox getHiddenVertUnitsCombo() {
		if (hiddenVertUnitsCombo == null) {
			hiddenVertUnitsCombo = new JComboBox();
			hiddenVertUnitsCombo.setVisible(false);
		}
		return hiddenVertUnitsCombo;
	}

	public JLabel getEqualsLabel() {
		if (equalsLabel == null) {
			equalsLabel = new JLabel("=");
			equalsLabel.setVisible(false);
		}
		return equalsLabel;
	}

	public JFormattedTextField getHiddenVertPrecisionField() {
		if (hiddenVertPrecisionField == null) {
			hiddenVertPrecisionField = new JFormattedTextField(
					NumberFormat.getNumberInstance());
			hiddenVertPrecisionField.setColumns(5);
			hiddenVertPrecisionField.setVisible(false);
		}
		return hiddenVertPrecisionField;
	}

	public JComboBox getHiddenVertPrecisionCombo() {
		if (hiddenVertPrecisionCombo == null) {
			hiddenVertPrecisionCombo = new JComboBox();
			hiddenVertPrecisionCombo.setVisible(false);
		}
		return hiddenVertPrecisionCombo;
	}

	public JButton getCalibrateYButton() {
		if (calibrateYButton == null) {
			calibrateYButton = new JButton(NotesStringResources.instance
					.getString("Calibrate")
					+ ": Y");
			calibrateYButton.setVisible(false);
		}
		return calibrateYButton;
	}

	public JComboBox getPrecisionCombo() {
		if (precisionCombo == null) {
			precisionCombo = new JComboBox();
		}
		return precisionCombo;
	}

	public JCheckBox getSnapCheck() {
		if (snapCheck == null) {
			snapCheck = new JCheckBox(NotesStringResources.instance.getString("SnapToContent"));
		}
		return snapCheck;
	}

	public JCheckBox getShiftCheck() {
		if (shiftCheck == null) {
			shiftCheck = new JCheckBox(NotesStringResources.instance
					.getString("ShiftKeyPressed"));
		}
		return shiftCheck;
	}

	public JCheckBox getDisplayMeasurementCheck() {
		if (displayMeasurementCheck == null) {
			displayMeasurementCheck = new JCheckBox(
					NotesStringResources.instance.getString("DisplayMeasurement"));
		}
		return displayMeasurementCheck;
	}

	@Override
	public void setVisible(boolean b) {
		setLocation(lastLocation);
		super.setVisible(b);
	}

	/*
	 * The measurement controller reaches the controls under these names: the first scale row
	 * reads page value and units = display value and units, the hidden row below it the same for
	 * a separate vertical scale.
	 */
	public JFormattedTextField getPageValueField() {
		// Page scale value and units map to the first two controls of the visible scale row.
		return getXScaleField();
	}

	public JComboBox getPageUnitsCombo() {
		return getXUnitsCombo();
	}

	/**
	 * Display value and units map to the two controls after the equals sign.
	 */
	public JFormattedTextField getDisplayValueField() {
		return getYScaleField();
	}

	public JComboBox getDisplayUnitsCombo() {
		return getYUnitsCombo();
	}

	/**
	 * The vertical counterparts map, in order, to the cells of the hidden second scale row.
	 */
	public JFormattedTextField getPageValueYField() {
		return getHiddenVertScaleField();
	}

	public JComboBox getPageUnitsYCombo() {
		return getHiddenVertUnitsCombo();
	}

	public JFormattedTextField getDisplayValueYField() {
		// The vertical display value is held in the field created as the hidden vertical precision
		// field, the fourth cell of the hidden row.
		return getHiddenVertPrecisionField();
	}

	public JComboBox getDisplayUnitsYCombo() {
		return getHiddenVertPrecisionCombo();
	}

	public JButton getCalibrateButton() {
		return getCalibrateXButton();
	}

	public JCheckBox getSeparateYScaleCheckBox() {
		return getSeparateVertScaleCheck();
	}

	public JCheckBox getSnapCheckBox() {
		return getSnapCheck();
	}

	public JCheckBox getShiftKeyCheckBox() {
		return getShiftCheck();
	}

	public JCheckBox getAnnotationOptionCheckBox() {
		return getDisplayMeasurementCheck();
	}

	public JComboBox getAreaUnitsCombo() {
		// Area units map to the hidden combo in the options panel.
		return getHiddenUnitsCombo();
	}

	public JLabel getDistanceValueLabel() {
		return getDistanceLabel();
	}

	public JLabel getAngleValueLabel() {
		return getAngleLabel();
	}

	public JLabel getDeltaXValueLabel() {
		return getDeltaXLabel();
	}

	public JLabel getDeltaYValueLabel() {
		return getDeltaYLabel();
	}

	public JLabel getScaleYLabel() {
		// This getter and getScaleYComponent both return the same hidden label under the scale
		// value.
		return getHiddenLabel();
	}

	public JLabel getScaleYComponent() {
		return getHiddenLabel();
	}
}
