/*
 * Builds the modal, non-resizable bookmark properties window: a tabbed pane with an Action tab
 * (title field and action list) and an Appearance tab (text color, bold and italic toggles,
 * save-as-default box), above an OK/Cancel bar. Each component is created lazily by its getter and
 * cached in a field, so the layout code and a caller such as the controller work on the same
 * instance. create picks the owner constructor and packs the dialog; the caller fills the fields
 * afterwards.
 */
package com.solvalio.pdfNotes.editors;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdf.print.ContextTextField;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.dialogs.ActionListPanel;
import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class BookmarkPropertiesDialog extends BaseDialog {
	private JPanel mainPanel = null;
	private JTabbedPane tabbedPane = null;
	private JPanel actionPanel = null;
	private ContextTextField titleField = null;
	private ActionListPanel actionsList = null;
	private JPanel appearancePanel = null;
	private ColorButton colorButton = null;
	private StyleToggleButton boldCheckBox = null;
	private StyleToggleButton italicCheckBox = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JCheckBox saveAsDefaultCheckBox;

	public BookmarkPropertiesDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public BookmarkPropertiesDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * Picks the constructor that matches the parent window's type; any other window, or null,
	 * gives a dialog with no owner. Packing here sizes it to the content built in the constructor.
	 */
	public static BookmarkPropertiesDialog create(Window parent) {
		BookmarkPropertiesDialog dialog;

		if (parent instanceof Frame) {
			dialog = new BookmarkPropertiesDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			dialog = new BookmarkPropertiesDialog((Dialog) parent);
		} else {
			dialog = new BookmarkPropertiesDialog((Frame) null);
		}

		dialog.pack();
		return dialog;
	}

	/**
	 * Runs from both constructors. Modality makes setVisible(true) block the caller until the
	 * dialog is disposed.
	 */
	private void initialize() {
		// Initialize properties
		setModal(true);
		setResizable(false);
		setTitle(Resources.instance.getString("BookmarkProperties"));

		// Build form layout
		this.setContentPane(buildContent());
		// Pressing Enter in the dialog triggers OK.
		this.getRootPane().setDefaultButton(getOkButton());
	}

	private JPanel buildContent() {
		if (mainPanel == null) {
			// The fill constraint lets the tabbed pane take the space above the button bar.
			mainPanel = new JPanel(new MigLayout("fill"));
			mainPanel.add(getTabbedPane(), "grow, wrap, span");
			mainPanel.add(buildButtonBar(), "growx");
		}

		return mainPanel;
	}

	/**
	 * Tab order matters: Action is index 0 and Appearance index 1, and the controller removes
	 * index 0 when several bookmarks are edited.
	 */
	public JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			tabbedPane.addTab(Resources.instance.getString("Action"), buildActionTab());
			tabbedPane.addTab(Resources.instance.getString("Appearance"), buildAppearanceTab());
		}

		return tabbedPane;
	}

	private JPanel buildActionTab() {
		if (actionPanel == null) {
			actionPanel = new JPanel(new MigLayout("fill"));
			// split keeps the label and title field on one row, with the field growing to the full
			// width.
			actionPanel.add(new JLabel(Resources.instance.getString("BookmarkTitle") + ":"), "split, gapright 10");
			actionPanel.add(getTitleField(), "growx, wrap");
			actionPanel.add(new JLabel(Resources.instance.getString("BookmarkActions")), "wrap");
			actionPanel.add(getActionsList(), "grow, wrap");
		}

		return actionPanel;
	}

	private JPanel buildAppearanceTab() {
		if (appearancePanel == null) {
			appearancePanel = new JPanel(new MigLayout());
			appearancePanel.add(new JLabel(Resources.instance.getString("TextColor") + ":"));
			appearancePanel.add(getColorButton(), "w 60, wrap");
			appearancePanel.add(new JLabel(Resources.instance.getString("TextStyle") + ":"));
			// Size group BI gives the bold and italic toggles the same size.
			appearancePanel.add(getBoldCheckBox(), "split, sg BI");
			appearancePanel.add(getItalicCheckBox(), "sg BI, wrap");
			appearancePanel.add(getSaveAsDefaultCheckBox());
		}

		return appearancePanel;
	}

	public ActionListPanel getActionsList() {
		if (actionsList == null) {
			actionsList = new ActionListPanel();
		}

		return actionsList;
	}

	private ButtonPanel buildButtonBar() {
		ButtonPanel buttonBar = ButtonPanel.create();
		buttonBar.addButton(getOkButton(), "tag ok");
		buttonBar.addButton(getCancelButton(), "tag cancel");

		return buttonBar;
	}

	public JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(Messages.instance.getString("OK"));
		}

		return okButton;
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Messages.instance.getString("Cancel"));
		}

		return cancelButton;
	}

	public ContextTextField getTitleField() {
		if (titleField == null) {
			titleField = new ContextTextField();
		}

		return titleField;
	}

	public StyleToggleButton getBoldCheckBox() {
		if (boldCheckBox == null) {
			// The HTML label pads the letter with non-breaking spaces on both sides; the font
			// keeps the default size but is bold.
			boldCheckBox = new StyleToggleButton("<html>&nbsp;" + Resources.instance.getString("BoldB") + "&nbsp;</html>");
			boldCheckBox.setFont(new Font("Lucida Bright", Font.BOLD, boldCheckBox.getFont().getSize()));
		}

		return boldCheckBox;
	}

	public StyleToggleButton getItalicCheckBox() {
		if (italicCheckBox == null) {
			italicCheckBox = new StyleToggleButton("<html>&nbsp;" + Resources.instance.getString("ItalicI") + "&nbsp;</html>");
			// A bold italic font makes the toggle's letter show the style it sets.
			italicCheckBox.setFont(new Font("Lucida Bright", Font.BOLD | Font.ITALIC, italicCheckBox.getFont().getSize()));
		}

		return italicCheckBox;
	}

	public ColorButton getColorButton() {
		if (colorButton == null) {
			colorButton = new ColorButton(false);
		}
		return colorButton;
	}

	public JCheckBox getSaveAsDefaultCheckBox() {
		if (saveAsDefaultCheckBox == null) {
			saveAsDefaultCheckBox = new JCheckBox(Resources.instance.getString("SaveAsDefault"));
		}
		return saveAsDefaultCheckBox;
	}
}
