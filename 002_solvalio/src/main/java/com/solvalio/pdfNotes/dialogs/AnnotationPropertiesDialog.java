package com.solvalio.pdfNotes.dialogs;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.font.local.LocalFonts;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.ComboPopupBase;
import com.solvalio.pdfNotes.editors.PopupAwareComboBox;
import com.solvalio.pdfNotes.editors.StyleToggleButton;
import com.solvalio.pdfNotes.icons.GlyphIcon;
import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Properties dialog with line, color, transparency and font settings for annotations.
 */
public class AnnotationPropertiesDialog extends BaseAnnotationDialog {

	/** This panel contains all components in this dialog. */
	private JPanel mainPanel = null;
	/** The thickness of the annotation line. */
	private JSpinner lineWidthSpinner = null;
	/** Lines width spinner component label */
	protected JLabel lineWidthLabel = null;
	/** Line color component label */
	protected JLabel colorLabel = null;
	/** Fill color button*/
	private ColorButton fillColorButton = null;
	/** Line fill color label */
	private JLabel fillColorLabel = null;
	/** The transparency label */
	private JLabel transparencyLabel = null;
	/** The percent label */
	private JLabel percentLabel = null;
	/** The style label */
	private JLabel styleLabel = null;
	/** The style combo component of this dialog */
	private JComboBox styleCombo = null;
	/** The size combo component of this dialog */
	private JComboBox sizeCombo = null;
	/** The bold button */
	private StyleToggleButton boldButton = null;
	/** The italic button */
	private StyleToggleButton italicButton = null;
	/** The underline button */
	private StyleToggleButton underlineButton = null;
	/** The strike through button */
	private StyleToggleButton strikeButton = null;
	/** The font selection combo component */
	private ComboPopupBase fontCombo = null;
	/** The text color label */
	private JLabel textColorLabel = null;
	/** The font label */
	private JLabel fontLabel = null;
	/** The font size label */
	private JLabel sizeLabel = null;
	/** The text color button */
	private ColorButton textColorButton = null;

	private JPanel strokePanel;
	private JPanel fontPanel;

	/**
	 * Constructor for AnnotationPropertiesDialog
	 * @param owner the parent frame to this one
	 */
	protected AnnotationPropertiesDialog(Frame owner) {
		super(owner);
		initContents();
	}

	/**
	 * Constructor for AnnotationPropertiesDialog.
	 * @param owner the parent dialog to this one
	 */
	protected AnnotationPropertiesDialog(Dialog owner) {
		super(owner);
		initContents();
	}

	/**
	 * Picks the constructor that matches the owner type; any other window, or null, yields a
	 * dialog with no owner frame.
	 */
	public static BaseAnnotationDialog forWindow(Window window) {
		AnnotationPropertiesDialog annotDlg = null;
		if (window instanceof Frame) {
			annotDlg = new AnnotationPropertiesDialog((Frame) window);
		} else if (window instanceof Dialog) {
			annotDlg = new AnnotationPropertiesDialog((Dialog) window);
		} else {
			annotDlg = new AnnotationPropertiesDialog((Frame) null);
		}
		return annotDlg;
	}
	
	/**
	 * Initializer for all dialog components
	 */
	@Override
	protected void initContents() {
		setContent(buildMainPanel());
	}

	/** Creates the main panel and places all accessor panels and buttons */
	private JPanel buildMainPanel() {
		if (mainPanel == null) {
			// hidemode 2 lets hidden panels still take part in the grid while collapsing their
			// size, so the same dialog can show only the sections that apply to an annotation.
			mainPanel = new JPanel(new MigLayout("fill, hidemode 2, ins 15 10 n 10"));

			mainPanel.add(getStrokePanel(), "grow, wrap");
			mainPanel.add(getFontPanel(), "grow, wrap");
			mainPanel.add(getBottomPanel(), "span, grow, wrap");
		}
		return mainPanel;
	}

	public JPanel getStrokePanel() {
		if (strokePanel == null) {
			// Columns hold label and control pairs separated by a 10 pixel gap, with push placing
			// the last column at the right edge.
			strokePanel = new JPanel(new MigLayout("fill, hidemode 3", "[][]10[][]push[]")); //$NON-NLS-1$ //$NON-NLS-2$
			strokePanel.add(getLineWidthLabel());
			// The sg size group keeps the width spinner and style combo the same width.
			strokePanel.add(getLineWidthSpinner(), "sg"); //$NON-NLS-1$
			strokePanel.add(getStyleLabel(), "align right"); //$NON-NLS-1$
			strokePanel.add(getStyleCombo(), "sg, wrap"); //$NON-NLS-1$
			
			strokePanel.add(getColorLabel(), "right"); //$NON-NLS-1$
			strokePanel.add(getColorButton());
			strokePanel.add(getTransparencyLabel(), "sg labels"); //$NON-NLS-1$
			// split 2 puts the transparency control and the percent label into one cell.
			strokePanel.add(getTransparencyControl(), "sg, split 2"); //$NON-NLS-1$
			strokePanel.add(getPercentLabel(), "wrap"); //$NON-NLS-1$

			strokePanel.add(getFillColorLabel(), "align right"); //$NON-NLS-1$
			strokePanel.add(getFillColorButton(), "wrap"); //$NON-NLS-1$
		}
		return strokePanel;
	}
	

	public JPanel getFontPanel() {
		if (fontPanel == null) {
			// wrap with three column constraints starts a new row after every third component;
			// labels are right-aligned in the first column.
			fontPanel = new JPanel(new MigLayout("wrap, hidemode 3", "[right][]10[]")); //$NON-NLS-1$ //$NON-NLS-2$
			fontPanel.add(getTextColorLabel());
			fontPanel.add(getTextColorButton());
			fontPanel.add(getFontLabel(), "split 2"); //$NON-NLS-1$
			fontPanel.add(getFontCombo());
			fontPanel.add(getSizeLabel());
			fontPanel.add(getSizeCombo());
			// The four style buttons share one cell and one size group so they come out equally
			// sized.
			fontPanel.add(getBoldButton(), "split 4, sg BI"); //$NON-NLS-1$
			fontPanel.add(getItalicButton(), "sg BI"); //$NON-NLS-1$
			fontPanel.add(getUnderlineButton(), "sg BI"); //$NON-NLS-1$
			fontPanel.add(getStrikeButton(), "sg BI"); //$NON-NLS-1$
		}
		return fontPanel;
	}

	/**
	 * Creates the pen styles combo component
	 * @return the styles combo box
	 */
	public JComboBox getStyleCombo() {
		if (styleCombo == null) {
			styleCombo = new JComboBox();
		}
		return styleCombo;
	}

	/**
	 * Creates the color button to represent the interior color of the annotation.
	 * @return the fill color button
	 */
	public ColorButton getFillColorButton() {
		if (fillColorButton == null) {
			fillColorButton = new ColorButton(true);
		}
		return fillColorButton;
	}

	/**
	 * Initializes the spinner to handle this annotation's line width.
	 * @return the line width spinner
	 */
	public JSpinner getLineWidthSpinner() {
		if (lineWidthSpinner == null) {
			// The width starts at 1 and is limited to 0 through 1000 in steps of 1.
			lineWidthSpinner = new JSpinner(new SpinnerNumberModel(1d, 0d, 1000d, 1d));
		}
		return lineWidthSpinner;
	}

	/**
	 * Creates the label for the fill colors.
	 * @return the fill color label.
	 */
	public JLabel getFillColorLabel() {
		if (fillColorLabel == null) {
			fillColorLabel = new JLabel(Resources.Messages.getString("FillColor") + ":");
		}
		return fillColorLabel;
	}

	/**
	 * Creates the color button to be used with setting the text color.
	 * @return the text color button.
	 */
	public ColorButton getTextColorButton() {
		if (textColorButton == null) {
			textColorButton = new ColorButton(false);
		}
		return textColorButton;
	}

	/**
	 * Initializes and returns the text size combo box.
	 * @return the text size combo component.
	 */
	public JComboBox getSizeCombo() {
		if (sizeCombo == null) {
			sizeCombo = new JComboBox();
			sizeCombo.addItem(new Float(8f));
			sizeCombo.addItem(new Float(10f));
			sizeCombo.addItem(new Float(12f));
			sizeCombo.addItem(new Float(14f));
			sizeCombo.addItem(new Float(18f));
			sizeCombo.addItem(new Float(24f));
			sizeCombo.addItem(new Float(36f));
			sizeCombo.addItem(new Float(48f));
			sizeCombo.addItem(new Float(72f));

			// With no selection, the combo starts blank until a size is set, and being editable it
			// also accepts sizes not in the list.
			sizeCombo.setSelectedItem(null);
			sizeCombo.setEditable(true);
		}
		return sizeCombo;
	}

	/**
	 * Initializes and returns the text font combo box.
	 * @return the text font combo component.
	 */
	public JComboBox getFontCombo() {
		if (fontCombo == null) {
			fontCombo = new PopupAwareComboBox();
			fontCombo.setName(Resources.Messages.getString("Font"));
			fontCombo.setToolTipText(Resources.Messages.getString("Font"));

			Vector standardFonts = new Vector();
			standardFonts.add("Helvetica");
			standardFonts.add("Courier");
			standardFonts.add("Times");
			ComboPopupBase.ComboGroup standardFontsGrp = new ComboPopupBase.ComboGroup(Resources.Messages.getString("StandardFonts"), standardFonts);

			fontCombo.addGroup(standardFontsGrp);
			
			// The size is taken before the system fonts are added and then pinned, so a long font
			// name cannot widen the combo.
			Dimension preferredSize = fontCombo.getPreferredSize();
			fontCombo.setMinimumSize(preferredSize);
			fontCombo.setMaximumSize(preferredSize);
			fontCombo.setPreferredSize(preferredSize);
			fontCombo.setSize(preferredSize);
			
			fontCombo.setFocusable(false);
			
			Map fontMap = LocalFonts.getFontFamilies();
			// The system group is added only when the catalog lists at least one font; otherwise
			// only the standard fonts are offered.
			if (fontMap.keySet().size() > 0) {
				List systemFonts = new Vector(fontMap.keySet().size());
				systemFonts.addAll(fontMap.keySet());
				// Font names are sorted into their natural string order so the system list reads
				// alphabetically.
				Collections.sort(systemFonts);

				ComboPopupBase.ComboGroup systemFontsGrp = new ComboPopupBase.ComboGroup(Resources.Messages.getString("SystemFonts"), systemFonts);

				fontCombo.addGroup(systemFontsGrp);
			}
			
		}
		
		return fontCombo;
	}

	/**
	 * Initializes the bold button that will handle the bold state of
	 * a text.
	 * @return the bold button
	 */
	public StyleToggleButton getBoldButton() {
		if (boldButton == null) {
			// On runtimes without icon support the button is built without the glyph icon.
			if (JavaVersion.supportsIcons()) {
				boldButton = new StyleToggleButton("<html>&nbsp;" + Resources.Messages.getString("BoldB") + "&nbsp;</html>", new GlyphIcon(12));
			} else {
				boldButton = new StyleToggleButton("<html>&nbsp;" + Resources.Messages.getString("BoldB") + "&nbsp;</html>", null);
			}
			
			boldButton.setFont(new Font("Lucida Bright", Font.BOLD, boldButton.getFont().getSize()));
			// A negative gap equal to a third of the minimum width pulls the label text back over
			// the glyph icon.
			boldButton.setIconTextGap(boldButton.getMinimumSize().width / -3);
		}
		return boldButton;
	}

	/**
	 * Initializes the italic button that will handle the italic state of
	 * a text.
	 * @return the italic button
	 */
	public StyleToggleButton getItalicButton() {
		if (italicButton == null) {
			if (JavaVersion.supportsIcons()) {
				italicButton = new StyleToggleButton("<html>&nbsp;" + Resources.Messages.getString("ItalicI") + "&nbsp;</html>", new GlyphIcon(12));
			} else {
				italicButton = new StyleToggleButton("<html>&nbsp;" + Resources.Messages.getString("ItalicI") + "&nbsp;</html>", null);
			}

			italicButton.setFont(new Font("Lucida Bright", Font.BOLD | Font.ITALIC, italicButton.getFont().getSize()));
			italicButton.setIconTextGap(italicButton.getMinimumSize().width / -3);
		}
		return italicButton;
	}

	/**
	 * Initializes the underline button that will handle the underline state of
	 * a text.
	 * @return the underline button
	 */
	public StyleToggleButton getUnderlineButton() {
		if (underlineButton == null) {
			if (JavaVersion.supportsIcons()) {
				underlineButton = new StyleToggleButton("<html>&nbsp;<u>" + Resources.Messages.getString("UnderlineU") + "</u>&nbsp;</html>", new GlyphIcon(12));
			} else {
				underlineButton = new StyleToggleButton("<html>&nbsp;<u>" + Resources.Messages.getString("UnderlineU") + "</u>&nbsp;</html>", null);
			}
			
			underlineButton.setFont(new Font("Lucida Bright", Font.BOLD, underlineButton.getFont().getSize()));
			underlineButton.setIconTextGap(underlineButton.getMinimumSize().width / -3);
		}
		return underlineButton;
	}

	/**
	 * Initializes the strike through button that will handle the strike through state of
	 * a text.
	 * @return the strike through button
	 */
	public StyleToggleButton getStrikeButton() {
		if (strikeButton == null) {
			if (JavaVersion.supportsIcons()) {
				strikeButton = new StyleToggleButton("<html>&nbsp;<strike>" + Resources.Messages.getString("StrikeS") + "</strike>&nbsp;</html>", new GlyphIcon(12));
			} else {
				strikeButton = new StyleToggleButton("<html>&nbsp;<strike>" + Resources.Messages.getString("StrikeS") + "</strike>&nbsp;</html>", null);
			}
			
			strikeButton.setFont(new Font("Lucida Bright", Font.BOLD, strikeButton.getFont().getSize()));
			strikeButton.setIconTextGap(strikeButton.getMinimumSize().width / -3);
		}
		return strikeButton;
	}

	/**
	 * Creates and returns the percent label for the transparency control.
	 * @return the percent label.
	 */
	public JLabel getPercentLabel() {
		if (percentLabel == null) {
			percentLabel = new JLabel("%");
		}
		return percentLabel;
	}

	/**
	 * Builds the label for the transparency control.
	 * @return the transparency label
	 */
	public JLabel getTransparencyLabel() {
		if (transparencyLabel == null) {
			transparencyLabel = new JLabel(Resources.Messages.getString("Transparency") +":");
		}
		return transparencyLabel;
	}

	/**
	 * Creates the label for the color button. Creates the
	 * component only once.
	 * @return the line color label.
	 */
	public JLabel getColorLabel() {
		if (colorLabel == null) {
			colorLabel = new JLabel(Messages.LocalizedStrings.getString("Color") + ":");
		}
		return colorLabel;
	}

	/**
	 * Returns the lines width label. Creates the component only
	 * once.
	 * @return the lines width label
	 */
	public JLabel getLineWidthLabel() {
		if (lineWidthLabel == null) {
			lineWidthLabel = new JLabel(Resources.Messages.getString("LineWidth") +":");
		}
		return lineWidthLabel;
	}

	/**
	 * Returns this label that is responsible for 'style' (described next to the style
	 * combo). There's only one style label, and it's created once.
	 * @return the style label
	 */
	public JLabel getStyleLabel() {
		if (styleLabel == null) {
			styleLabel = new JLabel(Resources.Messages.getString("Style") +":");
		}
		return styleLabel;
	}

	/**
	 * Creates the label for the text color button.
	 * @return the text color label.
	 */
	public JLabel getTextColorLabel() {
		if (textColorLabel == null) {
			textColorLabel = new JLabel(Resources.Messages.getString("TextColor") + ":");
		}
		return textColorLabel;
	}

	/**
	 * Builds the text size label. Creates only a single label.
	 * @return the text size component label.
	 */
	public JLabel getSizeLabel() {
		if (sizeLabel == null) {
			sizeLabel = new JLabel(Messages.LocalizedStrings.getString("Size") +":");
		}
		return sizeLabel;
	}

	/**
	 * Builds the text font label. Creates only a single label.
	 * @return the text font component label.
	 */
	public JLabel getFontLabel() {
		if (fontLabel == null) {
			fontLabel = new JLabel(Resources.Messages.getString("Font") +":");
		}
		return fontLabel;
	}

	/*
	 * The controllers reach the controls above under these names as well: the border is the
	 * line, drawn in the line colour, and the inner colour is the fill colour.
	 */
	public JComboBox getBorderStyleCombo() {
		return getStyleCombo();
	}

	public JComboBox getBorderStyleComboBox() {
		return getStyleCombo();
	}

	public JComboBox getStrokeStyleCombo() {
		return getStyleCombo();
	}

	public JComboBox getStrokeStyleComboBox() {
		return getStyleCombo();
	}

	public JSpinner getWidthSpinner() {
		return getLineWidthSpinner();
	}

	public ColorButton getBorderColorButton() {
		return getColorButton();
	}

	public ColorButton getOuterColorChooser() {
		return getColorButton();
	}

	public ColorButton getOuterColorButton() {
		return getColorButton();
	}

	public ColorButton getInnerColorChooser() {
		return getFillColorButton();
	}

	public ColorButton getFillColorPicker() {
		return getFillColorButton();
	}

	public JComboBox getFontSizeCombo() {
		return getSizeCombo();
	}

	public JSpinner getBorderWidthSpinner() {
		return getLineWidthSpinner();
	}
}
