/*
 * Builds a fixed, non-floating tool bar of text-style controls: a font family combo, a font size
 * combo, four style toggles, an alignment spinner and a colour button. Each control is created
 * lazily by its getter on first call and cached in its field, so the constructor and any outside
 * caller share one instance. The constructor adds the controls through those getters and then
 * disables every one of them. No listeners are attached here, so enabling the controls and
 * reacting to their changes is left to the code that holds the getters.
 */
package com.solvalio.pdfNotes;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.font.local.LocalFonts;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.ComboPopupBase;
import com.solvalio.pdfNotes.editors.LabeledItem;
import com.solvalio.pdfNotes.editors.PopupAwareComboBox;
import com.solvalio.pdfNotes.editors.StyleToggleButton;
import com.solvalio.pdfNotes.editors.ValueSpinner;
import com.solvalio.pdfNotes.icons.AlignmentIcon;
import com.solvalio.pdfNotes.icons.AlignmentIcon2;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.text.StyleConstants;

/**
 * The editor's tool bar of the selected free texts' and callouts' text: font, size, bold, italic,
 * underline, strikethrough, alignment and colour. The format controller (AnnotFormatController)
 * shows the style of the selection (or, while a text is edited, of the text at the caret) and
 * applies a change to the text edited or to the whole text of every selected annotation, as one
 * undoable edit. Nothing is enabled until a text annotation is selected.
 */
public class TextAnnotPropertiesToolBar extends JToolBar {
	/**
	 * The font sizes offered, in points; another size can be typed.
	 */
	private static final float[] SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36, 48, 72 };

	/**
	 * Each control field stays null until its getter first runs; the getters are the only place
	 * these fields are assigned.
	 */
	private PopupAwareComboBox jcbTextFont;
	private JComboBox jcbTextFontSize;
	private StyleToggleButton jbBold;
	private StyleToggleButton jbItalic;
	private StyleToggleButton jbUnderline;
	private StyleToggleButton jbStrike;
	private ValueSpinner jbTextAlignment;
	private ColorButton jbTextColor;
	/**
	 * Always false, since it is final and never assigned elsewhere; isPackWindowOnSelection only
	 * reports it.
	 */
	private final boolean packWindowOnSelection = false;

	public TextAnnotPropertiesToolBar() {
		setFloatable(false);
		setBorderPainted(false);
		// Adding through the getters creates each control on first use, so every field is set once
		// the constructor returns.
		add(getJcbTextFont());
		add(getJcbTextFontSize());
		add(getJbBold());
		add(getJbItalic());
		add(getJbUnderline());
		add(getJbStrike());
		add(getJbTextAlignment());
		add(getJbTextColor());
		// All eight start disabled, and nothing in this class enables them again.
		getJcbTextFont().setEnabled(false);
		getJcbTextFontSize().setEnabled(false);
		getJbBold().setEnabled(false);
		getJbItalic().setEnabled(false);
		getJbUnderline().setEnabled(false);
		getJbStrike().setEnabled(false);
		getJbTextAlignment().setEnabled(false);
		getJbTextColor().setEnabled(false);
	}

	/**
	 * @return the font families: the standard ones, then those of the system; a family of the
	 *         text that is in neither list is shown by its name
	 */
	public JComboBox getJcbTextFont() {
		// Built once; later calls return the same combo with whatever groups and selection it has
		// by then.
		if (jcbTextFont == null) {
			jcbTextFont = new PopupAwareComboBox();
			jcbTextFont.setToolTipText(Messages.getString("Font")); //$NON-NLS-1$
			// The three standard names form the first group, under its own heading, ahead of any
			// system family.
			List<String> standardFonts = new ArrayList<String>();
			standardFonts.add("Helvetica"); //$NON-NLS-1$
			standardFonts.add("Courier"); //$NON-NLS-1$
			standardFonts.add("Times"); //$NON-NLS-1$
			jcbTextFont.addGroup(new ComboPopupBase.ComboGroup(Messages.getString("StandardFonts"), standardFonts)); //$NON-NLS-1$
			// The width is taken before the system fonts are added, so a long name does not widen
			// the tool bar.
			jcbTextFont.setEditable(true);
			// Example: a preferred width of 100 pixels gives 150, and integer division drops a
			// remainder, so 101 gives 151. The same size is also set as the maximum, so the tool
			// bar's layout does not stretch the combo.
			Dimension size = new Dimension(jcbTextFont.getPreferredSize().width * 3 / 2, jcbTextFont.getPreferredSize().height);
			jcbTextFont.setPreferredSize(size);
			jcbTextFont.setMaximumSize(size);
			// The family names are copied into a new list before sorting, so the map returned by
			// LocalFonts is not reordered; an empty map adds no system group at all.
			List<String> systemFonts = new ArrayList<String>(LocalFonts.getFontFamilies().keySet());
			if (systemFonts.size() > 0) {
				Collections.sort(systemFonts);
				jcbTextFont.addGroup(new ComboPopupBase.ComboGroup(Messages.getString("SystemFonts"), systemFonts)); //$NON-NLS-1$
			}
			// No font is selected at first, so the editable field stays blank until a style is
			// shown in it.
			jcbTextFont.setSelectedItem(null);
			// Not focusable, so choosing a font does not take focus away from the component being
			// edited.
			jcbTextFont.setFocusable(false);
		}
		return jcbTextFont;
	}

	/**
	 * @return the font sizes (Float, in points); blank when the selected texts' sizes differ
	 */
	public JComboBox getJcbTextFontSize() {
		if (jcbTextFontSize == null) {
			jcbTextFontSize = new JComboBox();
			// The items are Float objects, one per entry of SIZES, in the same ascending order
			// from 8 to 72.
			for (int i = 0; i < SIZES.length; i++) {
				jcbTextFontSize.addItem(new Float(SIZES[i]));
			}
			jcbTextFontSize.setToolTipText(Messages.getString("Size")); //$NON-NLS-1$
			// Editable, so that a size the list lacks (13 after "larger" from 12) can be shown and
			// typed.
			jcbTextFontSize.setEditable(true);
			// No size is selected at first, so the field starts blank.
			jcbTextFontSize.setSelectedItem(null);
			// The preferred size is read after the items are added, so the width fits the widest
			// listed size; it is then fixed as the maximum so the tool bar does not stretch it.
			Dimension size = new Dimension(jcbTextFontSize.getPreferredSize().width, jcbTextFontSize.getPreferredSize().height);
			jcbTextFontSize.setPreferredSize(size);
			jcbTextFontSize.setMaximumSize(size);
		}
		return jcbTextFontSize;
	}

	public JToggleButton getJbBold() {
		if (jbBold == null) {
			// Each style button is built once; the HTML pads the localized letter with
			// non-breaking spaces on both sides, and the font style passed sets how the letter is
			// drawn.
			jbBold = createStyleButton("<html>&nbsp;" + Messages.getString("BoldB") + "&nbsp;</html>", Font.BOLD, "BoldB"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return jbBold;
	}

	public JToggleButton getJbItalic() {
		if (jbItalic == null) {
			// The label font combines BOLD and ITALIC, so the letter is drawn heavy like the other
			// three style letters.
			jbItalic = createStyleButton("<html>&nbsp;" + Messages.getString("ItalicI") + "&nbsp;</html>", Font.BOLD | Font.ITALIC, "ItalicI"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return jbItalic;
	}

	public JToggleButton getJbUnderline() {
		if (jbUnderline == null) {
			// The underline comes from the u tag in the HTML label, drawn on top of a bold font.
			jbUnderline = createStyleButton("<html>&nbsp;<u>" + Messages.getString("UnderlineU") + "</u>&nbsp;</html>", Font.BOLD, "UnderlineU"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return jbUnderline;
	}

	public JToggleButton getJbStrike() {
		if (jbStrike == null) {
			// The strike tag draws the line through the letter in the same way.
			jbStrike = createStyleButton("<html>&nbsp;<strike>" + Messages.getString("StrikeS") + "</strike>&nbsp;</html>", Font.BOLD, "StrikeS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return jbStrike;
	}

	/**
	 * A style button showing the letter in the font style; it takes no focus, so a click leaves
	 * the text being edited in edit mode.
	 */
	private static StyleToggleButton createStyleButton(String html, int fontStyle, String key) {
		StyleToggleButton button = new StyleToggleButton(html);
		// deriveFont(int) keeps the family and size of the button's current font and changes only
		// the style.
		button.setFont(button.getFont().deriveFont(fontStyle));
		// The same key that names the label letter also looks up the tooltip text.
		button.setToolTipText(Messages.getString(key));
		button.setFocusable(false);
		return button;
	}

	/**
	 * @return the list of alignments (Integer: StyleConstants.ALIGN_LEFT, ALIGN_CENTER,
	 *         ALIGN_RIGHT), its icon showing the alignment chosen
	 */
	public AbstractButton getJbTextAlignment() {
		if (jbTextAlignment == null) {
			// One icon size, scaled from 16, is used for the three item icons and for the
			// spinner's own icon.
			int iconSize = FontSizeUtil.getIconSize(16);
			// Each item's value is an Integer alignment code, paired with a localized label and an
			// AlignmentIcon2 given 0, 1 or 2 in the same order.
			LabeledItem[] items = new LabeledItem[] {
					new LabeledItem(new Integer(StyleConstants.ALIGN_LEFT), Messages.getString("Left"), new AlignmentIcon2(iconSize, 0)), //$NON-NLS-1$
					new LabeledItem(new Integer(StyleConstants.ALIGN_CENTER), Messages.getString("Center"), new AlignmentIcon2(iconSize, 1)), //$NON-NLS-1$
					new LabeledItem(new Integer(StyleConstants.ALIGN_RIGHT), Messages.getString("Right"), new AlignmentIcon2(iconSize, 2)) }; //$NON-NLS-1$
			jbTextAlignment = new ValueSpinner(items, new AlignmentIcon(iconSize));
			jbTextAlignment.setToolTipText(Messages.getString("Alignment")); //$NON-NLS-1$
		}
		return jbTextAlignment;
	}

	/**
	 * @return the button of the text colour
	 */
	public JButton getJbTextColor() {
		// Built once like the other controls; its tooltip is set here, and its colour is set by
		// the code that holds it.
		if (jbTextColor == null) {
			jbTextColor = new ColorButton(false);
			jbTextColor.setToolTipText(Messages.getString("TextColor")); //$NON-NLS-1$
		}
		return jbTextColor;
	}

	/**
	 * Whether the tool bar stands in a window of its own, packed to the controls of the selection:
	 * it does not, it stands in the editor's tool bar area.
	 */
	public boolean isPackWindowOnSelection() {
		return packWindowOnSelection;
	}

}
