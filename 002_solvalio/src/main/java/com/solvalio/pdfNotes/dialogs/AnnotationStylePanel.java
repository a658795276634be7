/*
 * Builds a Swing form of labelled controls for editing how an annotation looks: text, line width,
 * style, stroke and fill colour, transparency, line-end markers, text colour, font, size,
 * bold/italic and alignment. The constructor lays out every control once with MigLayout. It does
 * this by calling each lazy getter, which creates its component on first call and returns that
 * same instance after. Outside code uses these getters to read or fill the controls. Every combo
 * box except font size starts empty, so the code that holds this panel must fill it. The text row
 * shows a help popup whose text comes from buildKeywordHelp.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.EditableComboBox;
import com.solvalio.pdf.print.PopupHelpLabel;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.StyleToggleButton;
import com.solvalio.pdfNotes.icons.GlyphIcon;

public class AnnotationStylePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Each field stays null until its getter first runs, so code should use the getter rather than
	 * read the field directly.
	 */
	private JLabel textLabel = null;
	private PopupHelpLabel textArea = null;
	private JSpinner lineWidthSpinner = null;
	private JLabel lineWidthLabel = null;
	private JLabel colorLabel = null;
	private ColorButton colorPicker = null;
	private ColorButton fillColorPicker = null;
	private JLabel fillColorLabel = null;
	private JSpinner transparencySpinner = null;
	private JLabel transparencyLabel = null;
	private JLabel lineStartLabel = null;
	private JLabel lineEndLabel = null;
	private JComboBox lineStartCombo = null;
	private JComboBox lineEndCombo = null;
	private JLabel textColorLabel = null;
	private ColorButton textColorPicker = null;
	private JComboBox horizontalAlignCombo = null;
	private JComboBox verticalAlignCombo = null;
	private JComboBox fontSizeCombo = null;
	private StyleToggleButton boldButton = null;
	private StyleToggleButton italicButton = null;
	private JComboBox fontCombo = null;
	private JLabel horizontalAlignLabel = null;
	private JLabel verticalAlignLabel = null;
	private JLabel fontLabel = null;
	private JLabel sizeLabel = null;
	private JLabel styleLabel = null;
	private JComboBox styleCombo = null;
	private JPanel fillColorPanel = null;

	/**
	 * This is the default constructor
	 */
	public AnnotationStylePanel() {
		// The constructor builds every component, so any getter called after construction returns
		// an existing instance rather than creating one.
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		layoutComponents();
	}

	private void layoutComponents() {
		// Hidemode 3 means a component set invisible takes no grid space, so a caller can hide a
		// row by hiding its label and control. The column rules right-align the labels in the
		// first column and leave two more columns for controls.
		setLayout(new MigLayout("hidemode 3", "[right][][]"));

		// Each row is a label followed by its control, and "wrap" ends the row. Without "wrap" the
		// next label would land in the same row.
		add(getTextLabel());
		add(getTextArea(), "wrap");

		add(getLineWidthLabel());
		// "sg" with no name puts every control tagged this way into one size group so they share a
		// width. "span" lets the control stretch across the remaining columns.
		add(getLineWidthSpinner(), "sg, span, wrap");

		add(getStyleLabel());
		add(getStyleCombo(), "sg, span, wrap");

		add(getColorLabel());
		// The stroke picker takes the second column with no wrap, so the fill-colour panel added
		// next fills the third column of this same row.
		add(getColorPicker());

		// Add the fillColor label and button column
		add(getFillColorPanel(), "right, hidemode 2, wrap");

		add(getTransparencyLabel());
		add(getTransparencySpinner(), "sg, span, wrap");

		add(getLineStartLabel());
		add(getLineStartCombo(), "sg, span, wrap");

		add(getLineEndLabel());
		add(getLineEndCombo(), "sg, span, wrap");

		add(getTextColorLabel());
		add(getTextColorPicker(), "wrap");

		add(getFontLabel());
		add(getFontCombo(), "sg, span, wrap");

		add(getSizeLabel());
		// "split 3" divides one cell among the size combo and the bold and italic buttons added
		// next, and "grow" gives the combo the extra width.
		add(getFontSizeCombo(), "split 3, span, grow");
		add(getBoldButton());
		add(getItalicButton(), "wrap");

		add(getHorizontalAlignLabel());
		add(getHorizontalAlignCombo(), "sg, span, wrap");

		add(getVerticalAlignLabel());
		add(getVerticalAlignCombo(), "sg, span, wrap");

	}

	public JPanel getFillColorPanel() {
		if (fillColorPanel == null) {
			// Zero insets keep the nested panel lined up with the outer grid. Putting the fill
			// label and picker in one panel lets a caller hide or show both with a single
			// setVisible call.
			fillColorPanel = new JPanel(new MigLayout("ins 0"));
			fillColorPanel.add(getFillColorLabel(), "right");
			fillColorPanel.add(getFillColorPicker());
		}
		return fillColorPanel;
	}

	public JLabel getTextLabel() {
		if (textLabel == null) {
			textLabel = new JLabel(Messages.LocalizedStrings.getString("Text") + ":");
		}
		return textLabel;
	}

	public PopupHelpLabel getTextArea() {
		if (textArea == null) {
			// The help text is built only once, when this component is first created.
			textArea = new PopupHelpLabel(buildKeywordHelp());
		}
		return textArea;
	}

	public JLabel getTransparencyLabel() {
		if (transparencyLabel == null) {
			transparencyLabel = new JLabel(Resources.Messages.getString("Transparency") + ":");
		}
		return transparencyLabel;
	}

	/**
	 * This method initializes transparencySpinner
	 * 
	 * @return javax.swing.JSpinner
	 */
	public JSpinner getTransparencySpinner() {
		if (transparencySpinner == null) {
			// This is an integer model from 0 to 100 that starts at 0 and steps by 5. For example,
			// the up arrow at 95 gives 100 and then stops there, and getValue returns an Integer.
			transparencySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 5));
		}
		return transparencySpinner;
	}

	public JLabel getColorLabel() {
		if (colorLabel == null) {
			colorLabel = new JLabel(Messages.LocalizedStrings.getString("Color") + ":");
		}
		return colorLabel;
	}

	/**
	 * This method initializes colorPicker
	 * 
	 * @return com.solvalio.pdfNotes.editors.ColorButton
	 */
	public ColorButton getColorPicker() {
		if (colorPicker == null) {
			colorPicker = new ColorButton(false);
		}
		return colorPicker;
	}

	/**
	 * This method initializes fillColorPicker
	 * 
	 * @return com.solvalio.pdfNotes.editors.ColorButton
	 */
	public ColorButton getFillColorPicker() {
		if (fillColorPicker == null) {
			// This differs from the stroke and text colour pickers only in passing true instead of
			// false.
			fillColorPicker = new ColorButton(true);
		}
		return fillColorPicker;
	}

	public JLabel getLineWidthLabel() {
		if (lineWidthLabel == null) {
			lineWidthLabel = new JLabel(Resources.Messages.getString("LineWidth") + ":");
		}
		return lineWidthLabel;
	}

	public JSpinner getLineWidthSpinner() {
		if (lineWidthSpinner == null) {
			// Because every argument is a double, the model holds Double values. It starts at 1.0,
			// ranges from 0.0 to 20.0 and steps by 1.0, so a caller must cast getValue to Double,
			// not Integer.
			lineWidthSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 20.0, 1.0));
		}
		return lineWidthSpinner;
	}

	public JLabel getStyleLabel() {
		if (styleLabel == null) {
			styleLabel = new JLabel(Resources.Messages.getString("Style") + ":");
		}
		return styleLabel;
	}

	public JComboBox getStyleCombo() {
		if (styleCombo == null) {
			styleCombo = new JComboBox();
		}
		return styleCombo;
	}

	public JLabel getFillColorLabel() {
		if (fillColorLabel == null) {
			fillColorLabel = new JLabel(Resources.Messages.getString("FillColor") + ":");
		}
		return fillColorLabel;
	}

	public JLabel getLineStartLabel() {
		if (lineStartLabel == null) {
			lineStartLabel = new JLabel(Resources.Messages.getString("LineStart") + ":");
		}
		return lineStartLabel;
	}

	public JComboBox getLineStartCombo() {
		if (lineStartCombo == null) {
			lineStartCombo = new JComboBox();
		}
		return lineStartCombo;
	}

	public JLabel getLineEndLabel() {
		if (lineEndLabel == null) {
			lineEndLabel = new JLabel(Resources.Messages.getString("LineEnd") + ":");
		}
		return lineEndLabel;
	}

	public JComboBox getLineEndCombo() {
		if (lineEndCombo == null) {
			lineEndCombo = new JComboBox();
		}
		return lineEndCombo;
	}

	public JLabel getTextColorLabel() {
		if (textColorLabel == null) {
			textColorLabel = new JLabel(Resources.Messages.getString("TextColor") + ":");
		}
		return textColorLabel;
	}

	/**
	 * This method initializes textColorPicker
	 * 
	 * @return com.solvalio.pdfNotes.editors.ColorButton
	 */
	public ColorButton getTextColorPicker() {
		if (textColorPicker == null) {
			textColorPicker = new ColorButton(false);
		}
		return textColorPicker;
	}

	public JLabel getSizeLabel() {
		if (sizeLabel == null) {
			sizeLabel = new JLabel(Messages.LocalizedStrings.getString("Size") + " :");
		}
		return sizeLabel;
	}

	public JLabel getFontLabel() {
		if (fontLabel == null) {
			fontLabel = new JLabel(Resources.Messages.getString("Font") + ":");
		}
		return fontLabel;
	}

	public JLabel getHorizontalAlignLabel() {
		if (horizontalAlignLabel == null) {
			horizontalAlignLabel = new JLabel(Resources.Messages.getString("HorizontalAlign") + ":");
		}
		return horizontalAlignLabel;
	}

	public JLabel getVerticalAlignLabel() {
		if (verticalAlignLabel == null) {
			verticalAlignLabel = new JLabel(Resources.Messages.getString("VerticalAlign") + ":");
		}
		return verticalAlignLabel;
	}

	public JComboBox getHorizontalAlignCombo() {
		if (horizontalAlignCombo == null) {
			horizontalAlignCombo = new JComboBox();
		}
		return horizontalAlignCombo;
	}

	public JComboBox getVerticalAlignCombo() {
		if (verticalAlignCombo == null) {
			verticalAlignCombo = new JComboBox();
		}
		return verticalAlignCombo;
	}

	/**
	 * This method initializes fontSizeCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	public JComboBox getFontSizeCombo() {
		if (fontSizeCombo == null) {
			// Unlike the other combos, this one is an EditableComboBox built with "Auto", but it
			// is exposed through the plain JComboBox type.
			fontSizeCombo = new EditableComboBox("Auto");
		}
		return fontSizeCombo;
	}

	/**
	 * This method initializes fontCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	public JComboBox getFontCombo() {
		if (fontCombo == null) {
			fontCombo = new JComboBox();
		}
		return fontCombo;
	}

	/**
	 * This method initializes boldButton
	 * 
	 * @return com.solvalio.pdfNotes.editors.StyleToggleButton
	 */
	public StyleToggleButton getBoldButton() {
		// The icon is created only when JavaVersion.isModern() is true; otherwise null is passed
		// and the button shows text only.
		if (boldButton == null) {
			// label text padded with non-breaking spaces
			boldButton = new StyleToggleButton("<html>&nbsp;" + Resources.Messages.getString("BoldB") + "&nbsp;</html>",
					JavaVersion.isModern() ? new GlyphIcon(12) : null);
			// The font keeps the button's current point size and only swaps the family and style.
			// If Lucida Bright is not installed, AWT uses a fallback font.
			boldButton.setFont(new Font("Lucida Bright", Font.BOLD, boldButton.getFont().getSize()));
			
			// Because the button is not focusable, clicking it toggles the style without taking
			// keyboard focus from other fields. The gap below is the minimum width divided by -3
			// with integer division, so a width of 45 gives -15 and 40 gives -13.
			boldButton.setFocusable(false);

			// negative gap pulls the text over the icon
			boldButton.setIconTextGap(boldButton.getMinimumSize().width / -3);

		}
		return boldButton;
	}

	/**
	 * This method initializes italicButton
	 * 
	 * @return com.solvalio.pdfNotes.editors.StyleToggleButton
	 */
	public StyleToggleButton getItalicButton() {
		if (italicButton == null) {
			// label text padded with non-breaking spaces
			italicButton = new StyleToggleButton("<html>&nbsp;" + Resources.Messages.getString("ItalicI") + "&nbsp;</html>",
					JavaVersion.isModern() ? new GlyphIcon(12) : null);
			// OR-ing the two style flags makes this button's text both bold and italic, not just
			// italic.
			italicButton.setFont(new Font("Lucida Bright", Font.BOLD | Font.ITALIC, italicButton.getFont().getSize()));
			
			// As with the bold button, the gap below comes from the minimum width measured after
			// the font is set, so a change of font also changes the overlap.
			italicButton.setFocusable(false);

			// negative gap pulls the text over the icon
			italicButton.setIconTextGap(italicButton.getMinimumSize().width / -3);
		}
		return italicButton;
	}

	public static String buildKeywordHelp() {
		// Each entry is a keyword followed by its localized description, with entries separated by
		// a blank line. The heading is a literal English string, not looked up in Resources.
		StringBuffer sHelpTxt = new StringBuffer();

		sHelpTxt.append("Predefined keywords allowed in text:\n\n");
		sHelpTxt.append("$author - " + Resources.Messages.getString("LoggedInUser") + "\n\n");
		sHelpTxt.append("$pagelabel - " + Resources.Messages.getString("PageLabel") + "\n\n");
		sHelpTxt.append("$bookmark - " + Resources.Messages.getString("PageBookmark") + "\n\n");
		sHelpTxt.append("$page - " + Resources.Messages.getString("ThePageNumber") + "\n\n");
		sHelpTxt.append("$totalpages - " + Resources.Messages.getString("PagesInDoc") + "\n\n");
		sHelpTxt.append("$counter = " + Resources.Messages.getString("CounterDescription") + "\n\n");
		sHelpTxt.append("$filename - " + Resources.Messages.getString("DocFilename") + "\n\n");
		sHelpTxt.append("$filepath - " + Resources.Messages.getString("DocFilePath") + "\n\n");
		sHelpTxt.append("$date - " + Resources.Messages.getString("DateFormatComma") + "\n\n");
		sHelpTxt.append("$shortdate - " + Resources.Messages.getString("DateFormatSlash") + "\n\n");
		sHelpTxt.append("$time - " + Resources.Messages.getString("CurrentTime") + "\n\n");
		sHelpTxt.append("$day - " + Resources.Messages.getString("DayOfMonth") + "\n\n");
		sHelpTxt.append("$month - " + Resources.Messages.getString("TwoDigitMonth") + "\n\n");
		sHelpTxt.append("$year - " + Resources.Messages.getString("FourDigitYear") + "\n\n");
		sHelpTxt.append("$shortyear - " + Resources.Messages.getString("TwoDigitYear") + "\n\n");
		sHelpTxt.append("$second - " + Resources.Messages.getString("CurrentSecond") + "\n\n");
		sHelpTxt.append("$minute - " + Resources.Messages.getString("CurrentMinute") + "\n\n");
		sHelpTxt.append("$hour - " + Resources.Messages.getString("CurrentHour12") + "\n\n");
		sHelpTxt.append("$ampm - " + Resources.Messages.getString("AmPm") + "\n\n");
		sHelpTxt.append("$longhour - " + Resources.Messages.getString("CurrentHour23") + "\n\n");
		// The last entry has no trailing newlines. Its argument placeholder is itself a localized
		// string placed inside the parentheses, for example "$env(" + name + ") - " + description.
		sHelpTxt.append("$env(" + Resources.Messages.getString("VarName") + ") - " + Resources.Messages.getString("EnvVar"));

		return sHelpTxt.toString();
	}

	/**
	 * Empty placeholder component.
	 */
	public static class PlaceholderComponent extends JComponent {

	}
}
