/*
 * Search bar built from lazily created Swing parts: a toolbar row holding a fixed-width find
 * field, an options button, previous and next buttons and the close button, with an empty button
 * panel below. Each getter creates its component on the first call and returns the same instance
 * afterwards. Callers can therefore fetch components to attach listeners; none are attached here.
 * The options popup and its checkbox items are built only when getOptionsMenu is first called.
 */
package com.solvalio.pdfViewer.search;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.print.PlaceholderTextField;
import com.solvalio.pdfViewer.icons.NextOccurrenceIcon;
import com.solvalio.pdfViewer.icons.OptionsIcon;
import com.solvalio.pdfViewer.icons.PreviousOccurrenceIcon;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class SearchToolbar extends JPanel {
	private AttachmentToolbar toolbar = null;
	private PlaceholderTextField findField = null;
	private JButton nextButton = null;
	private JButton previousButton = null;
	private JButton optionsButton = null;
	private JPopupMenu optionsMenu = null;
	private JCheckBoxMenuItem caseSensitiveItem = null;
	private JCheckBoxMenuItem wholeWordsItem = null;
	private JCheckBoxMenuItem includeCommentsItem = null;
	private JCheckBoxMenuItem formFieldsItem = null;
	private JMenuItem advancedItem = null;
	private JPanel buttonPanel = null;

	public SearchToolbar() {
		init();
	}

	private void init() {
		setLayout(new BorderLayout());
		// The border is open at the top and two pixels wide on the other sides.
		setBorder(BorderFactory.createMatteBorder(0, 2, 2, 2, new Color(77, 130, 184)));

		add(getToolbar(), BorderLayout.NORTH);
		add(getButtonPanel(), BorderLayout.SOUTH);
		
		// The size is set to the preferred size after both parts are added, so the bar has a
		// usable size even where no layout manager sizes it.
		Dimension ps = getPreferredSize();
		setSize(ps.width, ps.height);
	}

	public AttachmentToolbar getToolbar() {
		if (toolbar == null) {
			toolbar = new AttachmentToolbar();
			
			// The order of these adds fixes the left-to-right order: spacer, find field, options,
			// previous, next, close.
			toolbar.getCenterToolbar().add(Box.createRigidArea(new Dimension(5, 0)));
			toolbar.getCenterToolbar().add(getFindComponent());
			toolbar.getCenterToolbar().add(getOptionsButton());
			toolbar.getCenterToolbar().add(getPreviousButton());
			toolbar.getCenterToolbar().add(getNextButton());
			toolbar.getCenterToolbar().add(toolbar.getCloseButton());
			
			toolbar.setBorder(BorderFactory.createEmptyBorder());
		}

		return toolbar;
	}
	
	public Component getFindComponent() {
		return getFindField();
	}

	public JTextField getFindField() {
		if (findField == null) {
			findField = new PlaceholderTextField();
			// The width is pinned to 150 times the display scale factor by setting size, minimum,
			// maximum and preferred alike, so the toolbar can neither stretch nor shrink the
			// field. A factor of 1.5 gives 225 pixels; the height stays the field's own preferred
			// height.
			findField.setSize(new Dimension((int) (150 * JavaVersion.getScaleFactor()), findField.getPreferredSize().height)); //$NON-NLS-1$
			findField.setMinimumSize(new Dimension((int) (150 * JavaVersion.getScaleFactor()), findField.getPreferredSize().height)); //$NON-NLS-1$
			findField.setMaximumSize(new Dimension((int) (150 * JavaVersion.getScaleFactor()), findField.getPreferredSize().height)); //$NON-NLS-1$
			findField.setPreferredSize(new Dimension((int) (150 * JavaVersion.getScaleFactor()), findField.getPreferredSize().height)); //$NON-NLS-1$
			findField.validate();
			findField.setPlaceholder(Messages.bundle.getMessage("FindText")); //$NON-NLS-1$
		}

		return findField;
	}

	public JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new HoverButton(AttachmentToolbar.largeButtonSize);
			// The tooltip names the shortcut, plain Enter for next and Shift+Enter for previous;
			// the keys are only described here, not bound.
			nextButton.setIcon(new NextOccurrenceIcon(FontSizeUtil.scale(24)));
			nextButton.setToolTipText(Messages.bundle.getMessage("NextOccurence") + shortcutSuffix(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))); //$NON-NLS-1$
		}
		return nextButton;
	}

	public JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new HoverButton(AttachmentToolbar.largeButtonSize);
			previousButton.setIcon(new PreviousOccurrenceIcon(FontSizeUtil.scale(24)));
			previousButton.setToolTipText(Messages.bundle.getMessage("PreviousOccurence") +  //$NON-NLS-1$
					shortcutSuffix(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK)));
		}
		return previousButton;
	}
	
	private String shortcutSuffix(KeyStroke ks) {
		// Builds two spaces, then the key in parentheses, with the modifier text and a plus sign
		// in front when any modifier is set, as in (Shift+Enter); the key words come from AWT and
		// follow the platform and locale.
		String suffix = "  ("; //$NON-NLS-1$
		int modifiers = ks.getModifiers();
		if (modifiers > 0) {
			suffix += KeyEvent.getKeyModifiersText(modifiers);
			suffix += "+"; //$NON-NLS-1$
		}
		
		suffix += KeyEvent.getKeyText(ks.getKeyCode()) + ")"; //$NON-NLS-1$
		return suffix;
	}

	public JButton getOptionsButton() {
		if (optionsButton == null) {
			optionsButton = new HoverButton(AttachmentToolbar.largeButtonSize);
			optionsButton.setToolTipText(Messages.bundle.getMessage("Options")); //$NON-NLS-1$
			optionsButton.setIcon(new OptionsIcon(FontSizeUtil.scale(16)));
			// validate is called on this toolbar panel, not on the new button.
			validate();
		}

		return optionsButton;
	}

	public JPopupMenu getOptionsMenu() {
		if (optionsMenu == null) {
			optionsMenu = new JPopupMenu();
	
			// Menu order is the advanced search item, a separator, then the four checkbox options,
			// which start unchecked.
			optionsMenu.add(getAdvancedItem());
			optionsMenu.addSeparator();
			optionsMenu.add(getCaseSensitiveItem());
			optionsMenu.add(getWholeWordsItem());
			optionsMenu.add(getIncludeCommentsItem());
			optionsMenu.add(getFormFieldsItem());
		}

		return optionsMenu;
	}

	public JCheckBoxMenuItem getCaseSensitiveItem() {
		if (caseSensitiveItem == null) {
			caseSensitiveItem = new JCheckBoxMenuItem(Messages.bundle.getMessage("CaseSensitive")); //$NON-NLS-1$
		}
		return caseSensitiveItem;
	}

	public JCheckBoxMenuItem getWholeWordsItem() {
		if (wholeWordsItem == null) {
			wholeWordsItem = new JCheckBoxMenuItem(Messages.bundle.getMessage("WholeWordsOnly")); //$NON-NLS-1$
		}
		return wholeWordsItem;
	}

	public JCheckBoxMenuItem getIncludeCommentsItem() {
		if (includeCommentsItem == null) {
			includeCommentsItem = new JCheckBoxMenuItem(Messages.bundle.getMessage("IncludeComments")); //$NON-NLS-1$
		}
		return includeCommentsItem;
	}
	
	public JCheckBoxMenuItem getFormFieldsItem() {
		if (formFieldsItem == null) {
			formFieldsItem = new JCheckBoxMenuItem(Messages.bundle.getMessage("SearchFormFields")); //$NON-NLS-1$
		}
		return formFieldsItem;
	}

	public JMenuItem getAdvancedItem() {
		if (advancedItem == null) {
			advancedItem = new JMenuItem(Messages.bundle.getMessage("AdvancedSearch")); //$NON-NLS-1$
		}
		return advancedItem;
	}

	public JPanel getButtonPanel() {
		if (buttonPanel == null) {
			// Leading flow layout with no gaps; the panel starts empty and sits below the toolbar.
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		}

		return buttonPanel;
	}
}
