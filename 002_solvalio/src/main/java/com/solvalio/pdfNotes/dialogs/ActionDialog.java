/*
 * Builds a modal Swing dialog that picks an event and an action and holds one editor panel per
 * action kind: go to page, remote document, hide/show, reset form, web link, open file,
 * JavaScript, submit form, named action and layer visibility. Each component is built lazily by
 * its getter on first call and cached in a field, so later calls return the same instance. A panel
 * getter also builds, lays out and groups its children. Construction goes through create, which
 * picks a constructor by parent type. initLayout then assembles the content pane, whose card panel
 * holds only the blank card at that point. The public getters let calling code fill lists and
 * combos, read selections and attach listeners, since no listeners are registered here.
 */
package com.solvalio.pdfNotes.dialogs;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdf.print.ContextTextField;
import com.solvalio.pdf.print.PopupHelpLabel;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdfNotes.editors.FocusTextArea;
import com.solvalio.pdfNotes.resources.Resources;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Every field starts null and is filled by its getter, so code should use the getter rather than
 * the field. Reading a field before its getter has run yields null.
 */
public class ActionDialog extends BaseDialog {
	private JPanel mainPanel = null;
	private JButton okButton = null;
	private JComboBox eventCombo = null;
	private JComboBox actionCombo = null;
	private JLabel eventLabel = null;
	private JLabel actionLabel = null;

	private JPanel cardPanel = null;
	private JPanel goToPagePanel = null;
	private JFormattedTextField pageNumberField = null;
	private JFormattedTextField percentField = null;
	private JComboBox zoomCombo = null;
	private JButton setVisuallyButton = null;

	private JRadioButton pageRadio = null;
	private JRadioButton destinationRadio = null;
	private JComboBox destinationCombo = null;
	private JPanel goToRemotePanel = null;
	private JFormattedTextField remotePageField = null;

	private JButton remoteBrowseButton = null;
	private ContextTextField remoteFileField = null;
	private JRadioButton newWindowRadio = null;
	private JRadioButton existingWindowRadio = null;
	private JRadioButton remotePageRadio = null;
	private JRadioButton remoteDestinationRadio = null;
	private JComboBox remoteDestinationCombo = null;
	private JPanel hideShowPanel = null;
	private JRadioButton hideRadio = null;

	private JRadioButton showRadio = null;

	private JList hideShowList = null;
	private JScrollPane hideShowScroll = null;
	private JPanel resetFormPanel = null;
	private JCheckBox resetAllFieldsCheckBox = null;
	private JList resetFieldList = null;
	private JScrollPane resetFieldScroll = null;
	private JPanel webLinkPanel = null;
	private ContextTextField urlField = null;
	private JPanel blankPanel = null;
	private JPanel openFilePanel = null;
	private JButton openBrowseButton = null;
	private ContextTextField openFileField = null;
	private JRadioButton openNewWindowRadio = null;
	private JRadioButton openExistingWindowRadio = null;
	private JButton cancelButton = null;

	private JPanel javaScriptPanel = null;
	private JScrollPane javaScriptScroll = null;
	private JTextArea javaScriptArea = null;
	private JPanel submitFormPanel = null;
	private JPanel namedActionPanel = null;
	private JScrollPane namedActionScroll = null;
	private JList namedActionList = null;
	private JTextField submitUrlField = null;
	/**
	 * Backing field of getSubmitHelpText, not of getLinkHelpText.
	 */
	private PopupHelpLabel linkHelpText = null;
	private JRadioButton fdfRadio = null;
	private JRadioButton htmlRadio = null;
	private JRadioButton xfdfRadio = null;
	private JRadioButton pdfRadio = null;
	private JCheckBox submitAllFieldsCheckBox = null;
	private JScrollPane submitFieldScroll = null;
	private JList submitFieldList = null;
	private JRadioButton includeRadio = null;
	private JRadioButton excludeRadio = null;
	private JCheckBox sendEmptyFieldsCheckBox = null;
	private JPanel submitFieldsPanel = null;
	private JPanel submitOptionsPanel = null;
	private JRadioButton layerHideRadio = null;
	private JRadioButton layerShowRadio = null;
	private JRadioButton layerToggleRadio = null;
	private JList layerList = null;
	private JScrollPane layerListScroll = null;
	/**
	 * Shared group for the show, hide and toggle layer radios, exposed through getButtonGroup so
	 * callers can read the chosen layer action. The other radio groups here are local variables.
	 */
	private ButtonGroup buttonGroup = null;
	private JPanel setLayerPanel = null;
	private JRadioButton useCurrentVisibilityRadio = null;
	private JRadioButton otherVisibilityRadio = null;
	/**
	 * Backing field of getLinkHelpText, the help label shown on the web-link panel.
	 */
	private PopupHelpLabel linkHelpTextUnused = null;
	/**
	 * Placeholder item put into both destination combos. It is the localized text wrapped in angle
	 * brackets and is computed once when the class loads.
	 */
	public static final String NO_DESTINATIONS = "<" + LocalizedStrings.bundle.getString("NoDestinations") + ">";

	/**
	 * Private, so instances come from create. The dialog is made modal before initLayout builds
	 * the content.
	 */
	private ActionDialog(Dialog parent) {
		super(parent);
		setModal(true);
		initLayout();
	}

	private ActionDialog(Frame parent) {
		super(parent);
		setModal(true);
		initLayout();
	}

	/**
	 * Chooses the constructor by the runtime type of the parent. Frame is tested first, then
	 * Dialog. Any other Window, or null, falls through to the Frame constructor with a null owner.
	 * The (Frame) cast on null only selects that overload. For example, passing a JDialog takes
	 * the second branch, and passing null fails both instanceof tests and yields a dialog with no
	 * owner.
	 */
	public static ActionDialog create(Window parent) {
		ActionDialog laDialog;

		if (parent instanceof Frame)
			laDialog = new ActionDialog((Frame) parent);
		else if (parent instanceof Dialog)
			laDialog = new ActionDialog((Dialog) parent);
		else
			laDialog = new ActionDialog((Frame) null);

		return laDialog;
	}

	/**
	 * Fixes the size behaviour, sets the title and installs the content pane built by
	 * getContentPanel. It then makes OK the default button, so Enter activates it. getOkButton
	 * returns the same cached button that the button bar holds.
	 */
	private void initLayout() {
		setModal(true);
		setResizable(false);
		setTitle(Resources.bundle.getString("Action"));
		setContentPane(getContentPanel());
		getRootPane().setDefaultButton(getOkButton());
	}

	/**
	 * Rows are event, then action, then the card panel, then the buttons. The event label, event
	 * combo and action label start hidden. With hidemode 3 a hidden component takes no space, so
	 * the event row collapses until a caller shows those components. The action combo stays
	 * visible. The size groups sg 1 and sg 2 give the two combos, and the two labels, equal
	 * widths.
	 */
	public JPanel getContentPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel(new MigLayout());
			mainPanel.add(getEventLabel(), "hidemode 3, split, sg 2, center");
			mainPanel.add(getEventCombo(), "hidemode 3, center, sg 1, wrap");
			mainPanel.add(getActionLabel(), "hidemode 3, split, sg 2, center");
			mainPanel.add(getActionCombo(), "center, sg 1, wrap");
			mainPanel.add(getCardPanel(), "wrap");
			mainPanel.add(createButtonBar(), "span, growx");

		}

		return mainPanel;
	}

	/**
	 * Builds a new bar on each call. getContentPanel calls it only once, inside its null check.
	 * The OK and Cancel buttons get the tag ok and tag cancel constraints.
	 */
	private ButtonPanel createButtonBar() {
		ButtonPanel loButtonBar = ButtonPanel.create();

		loButtonBar.addButton(getOkButton(), "tag ok");
		loButtonBar.addButton(getCancelButton(), "tag cancel");

		return loButtonBar;
	}

	public JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(LocalizedStrings.bundle.getString("OK"));
		}
		return okButton;
	}

	/**
	 * Starts empty and hidden. A caller must fill it and make it and its label visible.
	 */
	public JComboBox getEventCombo() {
		if (eventCombo == null) {
			eventCombo = new JComboBox();
			eventCombo.setVisible(false);
		}
		return eventCombo;
	}

	public JLabel getEventLabel() {
		if (eventLabel == null) {
			eventLabel = new JLabel(Resources.bundle.getString("Event") + ":");
			eventLabel.setVisible(false);
		}
		return eventLabel;
	}

	public JLabel getActionLabel() {
		if (actionLabel == null) {
			actionLabel = new JLabel(Resources.bundle.getString("Action") + ":");
			actionLabel.setVisible(false);
		}
		return actionLabel;
	}

	public JComboBox getActionCombo() {
		if (actionCombo == null) {
			actionCombo = new JComboBox();
		}
		return actionCombo;
	}

	/**
	 * Cards are keyed by component name. The blank panel is registered under its own name, and
	 * CardLayout shows the first card added, so the panel starts blank. The other panel getters
	 * set a name on their panel, so a caller that adds them the same way can switch to them by
	 * that name.
	 */
	public JPanel getCardPanel() {
		if (cardPanel == null) {
			cardPanel = new JPanel(new CardLayout());
			cardPanel.add(getBlankPanel(), getBlankPanel().getName());
			cardPanel.setBorder(BorderFactory.createEtchedBorder());
		}
		return cardPanel;
	}

	/**
	 * Columns are radio, right-aligned label, a 10-pixel gap and then field. The skip constraints
	 * keep the zoom and percent labels under the page-number label. sg txt puts the page and
	 * percent fields in one size group. The ButtonGroup is a local variable, but each radio's
	 * model keeps a reference to it, so the two radios stay mutually exclusive. Page is selected
	 * by default.
	 */
	public JPanel getGoToPagePanel() {
		if (goToPagePanel == null) {
			goToPagePanel = new JPanel(new MigLayout("", "[][right]10[]", ""));
			goToPagePanel.add(getPageRadio());
			goToPagePanel.add(new JLabel(Resources.bundle.getString("PageNumber") + ":"));
			goToPagePanel.add(getPageNumberField(), "sg txt, wrap");
			goToPagePanel.add(new JLabel(Resources.bundle.getString("Zoom") + ":"), "skip");
			goToPagePanel.add(getZoomCombo(), "wrap");
			goToPagePanel.add(new JLabel(Resources.bundle.getString("Percent") + ":"), "skip");
			goToPagePanel.add(getPercentField(), "sg txt, wrap");
			goToPagePanel.add(getSetVisuallyButton(),
					"skip, split 3, span 3, gapy 10, center, wrap 20");
			goToPagePanel.add(getDestinationRadio());
			goToPagePanel.add(getDestinationCombo(),
					"split 3, span 3, center, wrap");
			goToPagePanel.setName("jpGoToPage");
			ButtonGroup loButtonGroup = new ButtonGroup();
			loButtonGroup.add(getPageRadio());
			loButtonGroup.add(getDestinationRadio());
		}
		return goToPagePanel;
	}

	/**
	 * Accepts integers through the locale's integer format. It shows 1 and is five columns wide.
	 */
	public JFormattedTextField getPageNumberField() {
		if (pageNumberField == null) {
			pageNumberField = new JFormattedTextField(
					NumberFormat.getIntegerInstance());
			pageNumberField.setColumns(5);
			pageNumberField.setText("1");
		}
		return pageNumberField;
	}

	/**
	 * No column count is set. It gets its width from sharing the sg txt size group with the
	 * page-number field.
	 */
	public JFormattedTextField getPercentField() {
		if (percentField == null) {
			percentField = new JFormattedTextField(
					NumberFormat.getIntegerInstance());
			percentField.setText("0");
		}
		return percentField;
	}

	public JComboBox getZoomCombo() {
		if (zoomCombo == null) {
			zoomCombo = new JComboBox();
		}
		return zoomCombo;
	}

	public JButton getSetVisuallyButton() {
		if (setVisuallyButton == null) {
			setVisuallyButton = new JButton(Resources.bundle.getString("SetVisually"));
		}
		return setVisuallyButton;
	}

	/**
	 * Selected by default, so the go-to-page panel starts on the page-number choice.
	 */
	public JRadioButton getPageRadio() {
		if (pageRadio == null) {
			pageRadio = new JRadioButton(LocalizedStrings.bundle.getString("Page"));
			pageRadio.setSelected(true);
		}
		return pageRadio;
	}

	public JRadioButton getDestinationRadio() {
		if (destinationRadio == null) {
			destinationRadio = new JRadioButton(LocalizedStrings.bundle.getString("Destination"));
		}
		return destinationRadio;
	}

	/**
	 * Holds only the placeholder at first. The maximum width is twice the preferred width measured
	 * with that placeholder: a preferred width of 120 gives a maximum of 240. The combo stays
	 * disabled until a caller enables it.
	 */
	public JComboBox getDestinationCombo() {
		if (destinationCombo == null) {
			destinationCombo = new JComboBox();
			destinationCombo.addItem(NO_DESTINATIONS);
			destinationCombo
					.setMaximumSize(new Dimension(destinationCombo
							.getPreferredSize().width * 2, destinationCombo
							.getPreferredSize().height));
			destinationCombo.setEnabled(false);
		}
		return destinationCombo;
	}

	/**
	 * Row 1 is the document field, which grows and spans two columns, plus a browse button. Row 2
	 * is the window choice. The page and destination choices sit in an inner panel whose own
	 * columns align them apart from the outer grid. There are two separate groups: new versus
	 * existing window, and page versus destination.
	 */
	public JPanel getGoToRemotePanel() {
		if (goToRemotePanel == null) {
			goToRemotePanel = new JPanel(new MigLayout("fillx", "[right][][][]"));
			goToRemotePanel.add(new JLabel(LocalizedStrings.bundle.getString("Document") + ":"));
			goToRemotePanel.add(getRemoteFileField(), "growx, span 2");
			goToRemotePanel.add(getRemoteBrowseButton(), "wrap");
			goToRemotePanel.add(new JLabel(Resources.bundle.getString("OpenIn") + ":"),
					"skip, split, span");
			goToRemotePanel.add(getNewWindowRadio());
			goToRemotePanel.add(getExistingWindowRadio(), "wrap 25");
			JPanel loRemotePanel = new JPanel(new MigLayout("", "[][grow]"));
			loRemotePanel.add(getRemotePageRadio());
			loRemotePanel.add(getRemotePageField(), "wrap");
			loRemotePanel.add(getRemoteDestinationRadio());
			loRemotePanel.add(getRemoteDestinationCombo());
			goToRemotePanel.add(loRemotePanel, "align left, span");
			ButtonGroup loButtonGroup = new ButtonGroup();
			loButtonGroup.add(getNewWindowRadio());
			loButtonGroup.add(getExistingWindowRadio());
			ButtonGroup loRemoteGroup = new ButtonGroup();
			loRemoteGroup.add(getRemotePageRadio());
			loRemoteGroup.add(getRemoteDestinationRadio());
			goToRemotePanel.setName("jpGotoPageRemote");
		}
		return goToRemotePanel;
	}

	public JRadioButton getNewWindowRadio() {
		if (newWindowRadio == null) {
			newWindowRadio = new JRadioButton(Resources.bundle.getString("NewWindow"));
			newWindowRadio.setSelected(true);
		}
		return newWindowRadio;
	}

	public JRadioButton getExistingWindowRadio() {
		if (existingWindowRadio == null) {
			existingWindowRadio = new JRadioButton(Resources.bundle.getString("ExistingWindow"));
		}
		return existingWindowRadio;
	}

	public JFormattedTextField getRemotePageField() {
		if (remotePageField == null) {
			remotePageField = new JFormattedTextField(
					NumberFormat.getIntegerInstance());
			remotePageField.setColumns(5);
			remotePageField.setText("1");
		}
		return remotePageField;
	}

	public JButton getRemoteBrowseButton() {
		if (remoteBrowseButton == null) {
			remoteBrowseButton = new JButton("...");
		}
		return remoteBrowseButton;
	}

	public ContextTextField getRemoteFileField() {
		if (remoteFileField == null) {
			remoteFileField = new ContextTextField();
		}
		return remoteFileField;
	}

	/**
	 * Selected by default, and its partner radio starts disabled, so page number is the only
	 * choice offered at first.
	 */
	public JRadioButton getRemotePageRadio() {
		if (remotePageRadio == null) {
			remotePageRadio = new JRadioButton(Resources.bundle.getString("PageNumber") + ":");
			remotePageRadio.setSelected(true);
		}
		return remotePageRadio;
	}

	/**
	 * Starts disabled, so the destination option cannot be picked until a caller enables it.
	 */
	public JRadioButton getRemoteDestinationRadio() {
		if (remoteDestinationRadio == null) {
			remoteDestinationRadio = new JRadioButton(LocalizedStrings.bundle.getString("Destination")
					+ ":");
			remoteDestinationRadio.setEnabled(false);
		}
		return remoteDestinationRadio;
	}

	/**
	 * The maximum width is 1.8 times the preferred width, truncated to int. A preferred width of
	 * 100 gives 180, and 105 gives 189 after dropping the fraction.
	 */
	public JComboBox getRemoteDestinationCombo() {
		if (remoteDestinationCombo == null) {
			remoteDestinationCombo = new JComboBox();
			remoteDestinationCombo.addItem(NO_DESTINATIONS);
			remoteDestinationCombo
					.setMaximumSize(new Dimension(
							(int) (remoteDestinationCombo.getPreferredSize().width * 1.8),
							remoteDestinationCombo.getPreferredSize().height));
			remoteDestinationCombo.setEnabled(false);
		}
		return remoteDestinationCombo;
	}

	/**
	 * Flowy layout stacks the radios (placed in one split cell) above the list, and the list grows
	 * to fill the panel. Show is placed first, but hide is the one selected by default.
	 */
	public JPanel getHideShowPanel() {
		if (hideShowPanel == null) {
			hideShowPanel = new JPanel(new MigLayout("fill, flowy"));
			hideShowPanel.add(getShowRadio(), "split");
			hideShowPanel.add(getHideRadio(), "wrap");
			hideShowPanel.add(getHideShowScroll(), "grow");
			ButtonGroup loButtonGroup = new ButtonGroup();
			loButtonGroup.add(getShowRadio());
			loButtonGroup.add(getHideRadio());
			hideShowPanel.setName("jpHideShow");
		}
		return hideShowPanel;
	}

	public JRadioButton getHideRadio() {
		if (hideRadio == null) {
			hideRadio = new JRadioButton(LocalizedStrings.bundle.getString("Hide"));
			hideRadio.setSelected(true);
		}
		return hideRadio;
	}

	public JRadioButton getShowRadio() {
		if (showRadio == null) {
			showRadio = new JRadioButton(LocalizedStrings.bundle.getString("Show"));
		}
		return showRadio;
	}

	/**
	 * Multiple-interval selection lets several targets be chosen at once, including non-adjacent
	 * ones.
	 */
	public JList getHideShowList() {
		if (hideShowList == null) {
			hideShowList = new JList();
			hideShowList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		return hideShowList;
	}

	private JScrollPane getHideShowScroll() {
		if (hideShowScroll == null) {
			hideShowScroll = new JScrollPane();
			hideShowScroll.setViewportView(getHideShowList());
		}
		return hideShowScroll;
	}

	/**
	 * Places the all-fields check box above a growing scrollable list of fields.
	 */
	public JPanel getResetFormPanel() {
		if (resetFormPanel == null) {
			resetFormPanel = new JPanel(new MigLayout("fill, flowy"));
			resetFormPanel.add(getResetAllFieldsCheckBox(), "wrap");
			resetFormPanel.add(getResetFieldScroll(), "grow");
			resetFormPanel.setName("jpResetForm");
		}
		return resetFormPanel;
	}

	/**
	 * Checked by default. It pairs with the field list, which starts disabled. Nothing here
	 * toggles one from the other.
	 */
	public JCheckBox getResetAllFieldsCheckBox() {
		if (resetAllFieldsCheckBox == null) {
			resetAllFieldsCheckBox = new JCheckBox(Resources.bundle.getString("AllFields"));
			resetAllFieldsCheckBox.setSelected(true);
		}
		return resetAllFieldsCheckBox;
	}

	/**
	 * Disabled at creation to match the checked all-fields box. It accepts several non-adjacent
	 * selections once a caller enables it.
	 */
	public JList getResetFieldList() {
		if (resetFieldList == null) {
			resetFieldList = new JList();
			resetFieldList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			resetFieldList.setEnabled(false);
		}
		return resetFieldList;
	}

	private JScrollPane getResetFieldScroll() {
		if (resetFieldScroll == null) {
			resetFieldScroll = new JScrollPane();
			resetFieldScroll.setViewportView(getResetFieldList());
		}
		return resetFieldScroll;
	}

	/**
	 * One split row holds the label, a URL field that takes the free width, and the help label
	 * centred vertically.
	 */
	public JPanel getWebLinkPanel() {
		if (webLinkPanel == null) {
			webLinkPanel = new JPanel(new MigLayout("fillx"));
			webLinkPanel.add(new JLabel(Resources.bundle.getString("URL") + ":"), "split 3");
			webLinkPanel.add(getUrlField(), "growx");
			webLinkPanel.add(getLinkHelpText(), "aligny center, wrap");
			webLinkPanel.setName("jpWebLink");
		}
		return webLinkPanel;
	}

	public ContextTextField getUrlField() {
		if (urlField == null) {
			urlField = new ContextTextField();
		}
		return urlField;
	}

	/**
	 * Empty card, registered first in the card panel and so shown by default.
	 */
	public JPanel getBlankPanel() {
		if (blankPanel == null) {
			blankPanel = new JPanel();
			blankPanel.setName("jpBlank");
		}
		return blankPanel;
	}

	/**
	 * The local variable buttonGroup shadows the field of the same name. These two window radios
	 * therefore form their own group and leave the shared layer group untouched.
	 */
	public JPanel getOpenFilePanel() {
		if (openFilePanel == null) {
			openFilePanel = new JPanel(new MigLayout("fillx"));
			openFilePanel.setName("jpOpenFile");
			openFilePanel.add(new JLabel(LocalizedStrings.bundle.getString("File") + ":"));
			openFilePanel.add(getOpenFileField(), "growx");
			openFilePanel.add(getOpenBrowseButton(), "wrap");
			openFilePanel.add(new JLabel(Resources.bundle.getString("OpenIn") + ":"));
			openFilePanel.add(getOpenNewWindowRadio(), "split, span");
			openFilePanel.add(getOpenExistingWindowRadio());
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(getOpenNewWindowRadio());
			buttonGroup.add(getOpenExistingWindowRadio());
		}
		return openFilePanel;
	}

	/**
	 * Selected by default, so opening in a new window is the starting choice.
	 */
	public JRadioButton getOpenNewWindowRadio() {
		if (openNewWindowRadio == null) {
			openNewWindowRadio = new JRadioButton(Resources.bundle.getString("NewWindow"));
			openNewWindowRadio.setSelected(true);
		}
		return openNewWindowRadio;
	}

	public JRadioButton getOpenExistingWindowRadio() {
		if (openExistingWindowRadio == null) {
			openExistingWindowRadio = new JRadioButton(Resources.bundle.getString("ExistingWindow"));
		}
		return openExistingWindowRadio;
	}

	public JButton getOpenBrowseButton() {
		if (openBrowseButton == null) {
			openBrowseButton = new JButton("...");
		}
		return openBrowseButton;
	}

	public ContextTextField getOpenFileField() {
		if (openFileField == null) {
			openFileField = new ContextTextField();
		}
		return openFileField;
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(LocalizedStrings.bundle.getString("Cancel"));
		}
		return cancelButton;
	}

	/**
	 * Builds a help label from a localized heading followed by fixed example lines, separated by
	 * newline characters. It is a separate instance from getSubmitHelpText because a Swing
	 * component can have only one parent, and both panels show a help label.
	 */
	public PopupHelpLabel getLinkHelpText() {
		if (linkHelpTextUnused == null) {
			linkHelpTextUnused = new PopupHelpLabel(Resources.bundle.getString("LinkExamples")
					+ ":\n" + "https:\\\\www.company.example" + "\n"
					+ "ftp:\\\\ftp.site.com" + "\n"
					+ "file:c:\\docs\\temp.txt" + "\n" + "mailto:someone@mail.example");
		}
		return linkHelpTextUnused;
	}

	public JPanel getJavaScriptPanel() {
		if (javaScriptPanel == null) {
			javaScriptPanel = new JPanel(new MigLayout("fill, flowy"));
			javaScriptPanel.add(getJavaScriptScroll(), "grow");
			javaScriptPanel.setName("jpJavaScript");
		}
		return javaScriptPanel;
	}

	/**
	 * Wraps the JavaScript area so long scripts scroll inside the fixed-size, non-resizable
	 * dialog.
	 */
	private JScrollPane getJavaScriptScroll() {
		if (javaScriptScroll == null) {
			javaScriptScroll = new JScrollPane();
			javaScriptScroll.setViewportView(getJavaScriptArea());
		}
		return javaScriptScroll;
	}

	/**
	 * Built as a FocusTextArea but typed as JTextArea. Five rows sets its preferred height.
	 */
	public JTextArea getJavaScriptArea() {
		if (javaScriptArea == null) {
			javaScriptArea = new FocusTextArea();
			javaScriptArea.setRows(5);
		}
		return javaScriptArea;
	}

	/**
	 * The URL row is a three-part split like the web-link panel. Below it, the format radios and
	 * the field options sit side by side in one split cell, and the options panel takes the spare
	 * room.
	 */
	public JPanel getSubmitFormPanel() {
		if (submitFormPanel == null) {
			submitFormPanel = new JPanel(new MigLayout("fill"));
			submitFormPanel.add(new JLabel(Resources.bundle.getString("URL") + ":"), "split 3");
			submitFormPanel.add(getSubmitUrlField(), "growx");
			submitFormPanel.add(getSubmitHelpText(), "wrap");
			submitFormPanel.add(getSubmitFieldsPanel(), "split, aligny center");
			submitFormPanel.add(getSubmitOptionsPanel(), "grow");
			submitFormPanel.setName("jpSubmitForm");
		}
		return submitFormPanel;
	}

	public JTextField getSubmitUrlField() {
		if (submitUrlField == null) {
			submitUrlField = new JTextField();
		}
		return submitUrlField;
	}

	/**
	 * Same text as getLinkHelpText, but backed by the field linkHelpText and built as a separate
	 * label.
	 */
	public PopupHelpLabel getSubmitHelpText() {
		if (linkHelpText == null) {
			linkHelpText = new PopupHelpLabel(Resources.bundle.getString("LinkExamples") + ":"
					+ "\n" + "https:\\\\www.company.example" + "\n"
					+ "ftp:\\\\ftp.site.com" + "\n"
					+ "file:c:\\docs\\temp.txt" + "\n" + "mailto:someone@mail.example");
		}
		return linkHelpText;
	}

	/**
	 * Stacks the four format radios one per row. Their grouping order differs from their layout
	 * order, which has no effect on exclusivity.
	 */
	private JPanel getSubmitFieldsPanel() {
		if (submitFieldsPanel == null) {
			submitFieldsPanel = new JPanel(new MigLayout());
			submitFieldsPanel.add(getFdfRadio(), "wrap");
			submitFieldsPanel.add(getXfdfRadio(), "wrap");
			submitFieldsPanel.add(getPdfRadio(), "wrap");
			submitFieldsPanel.add(getHtmlRadio(), "wrap");
			ButtonGroup loButtonGroup = new ButtonGroup();
			loButtonGroup.add(getFdfRadio());
			loButtonGroup.add(getHtmlRadio());
			loButtonGroup.add(getXfdfRadio());
			loButtonGroup.add(getPdfRadio());
		}

		return submitFieldsPanel;
	}

	/**
	 * Selected by default, so FDF is the starting submit format.
	 */
	public JRadioButton getFdfRadio() {
		if (fdfRadio == null) {
			fdfRadio = new JRadioButton("FDF");
			fdfRadio.setSelected(true);
		}
		return fdfRadio;
	}

	public JRadioButton getHtmlRadio() {
		if (htmlRadio == null) {
			htmlRadio = new JRadioButton("HTML");
		}
		return htmlRadio;
	}

	public JRadioButton getXfdfRadio() {
		if (xfdfRadio == null) {
			xfdfRadio = new JRadioButton("XFDF");
		}
		return xfdfRadio;
	}

	public JRadioButton getPdfRadio() {
		if (pdfRadio == null) {
			pdfRadio = new JRadioButton("PDF");
		}
		return pdfRadio;
	}

	/**
	 * Titled border around the field options. Flowy places the all-fields box, the two radios and
	 * the empty-fields box in one vertical split cell. w n:10 sets a 10-pixel minimum width so the
	 * list can shrink without forcing the dialog wider. Include and exclude form one group.
	 */
	private JPanel getSubmitOptionsPanel() {
		if (submitOptionsPanel == null) {
			submitOptionsPanel = new JPanel(new MigLayout("fill, flowy"));
			submitOptionsPanel
					.setBorder(BorderFactory.createTitledBorder(Resources.bundle.getString("Fields")));
			submitOptionsPanel.add(getSubmitAllFieldsCheckBox(),
					"split, gapbottom 20");
			submitOptionsPanel.add(getIncludeRadio(), "gapleft 3");
			submitOptionsPanel.add(getExcludeRadio(), "gapleft 3");
			submitOptionsPanel.add(getSendEmptyFieldsCheckBox(),
					"wrap, gapright 5");
			submitOptionsPanel.add(getSubmitFieldScroll(), "w n:10, grow");

			ButtonGroup loButtonGroup = new ButtonGroup();
			loButtonGroup.add(getIncludeRadio());
			loButtonGroup.add(getExcludeRadio());
		}
		return submitOptionsPanel;
	}

	public JCheckBox getSubmitAllFieldsCheckBox() {
		if (submitAllFieldsCheckBox == null) {
			submitAllFieldsCheckBox = new JCheckBox(Resources.bundle.getString("AllFields"));
			submitAllFieldsCheckBox.setSelected(true);
		}
		return submitAllFieldsCheckBox;
	}

	/**
	 * Selected but disabled at creation. Together with the disabled exclude radio, empty-fields
	 * box and field list, this keeps the options inert while all fields is checked, until a caller
	 * enables them.
	 */
	public JRadioButton getIncludeRadio() {
		if (includeRadio == null) {
			includeRadio = new JRadioButton(Resources.bundle.getString("Include"));
			includeRadio.setSelected(true);
			includeRadio.setEnabled(false);
		}
		return includeRadio;
	}

	public JRadioButton getExcludeRadio() {
		if (excludeRadio == null) {
			excludeRadio = new JRadioButton(Resources.bundle.getString("Exclude"));
			excludeRadio.setEnabled(false);
		}
		return excludeRadio;
	}

	public JCheckBox getSendEmptyFieldsCheckBox() {
		if (sendEmptyFieldsCheckBox == null) {
			sendEmptyFieldsCheckBox = new JCheckBox(Resources.bundle.getString("SendEmptyFields"));
			sendEmptyFieldsCheckBox.setEnabled(false);
		}
		return sendEmptyFieldsCheckBox;
	}

	/**
	 * Multiple-interval selection, and disabled at creation to match the checked all-fields box.
	 */
	public JList getSubmitFieldList() {
		if (submitFieldList == null) {
			submitFieldList = new JList();
			submitFieldList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			submitFieldList.setEnabled(false);
		}
		return submitFieldList;
	}

	private JScrollPane getSubmitFieldScroll() {
		if (submitFieldScroll == null) {
			submitFieldScroll = new JScrollPane();
			submitFieldScroll.setViewportView(getSubmitFieldList());
		}
		return submitFieldScroll;
	}

	public JRadioButton getUseCurrentVisibilityRadio() {
		if (useCurrentVisibilityRadio == null) {
			useCurrentVisibilityRadio = new JRadioButton(
					Resources.bundle.getString("UseCurrentVisibility"));
		}
		return useCurrentVisibilityRadio;
	}

	public JRadioButton getOtherVisibilityRadio() {
		if (otherVisibilityRadio == null) {
			otherVisibilityRadio = new JRadioButton(Resources.bundle.getString("OtherVisibility"));
		}
		return otherVisibilityRadio;
	}

	/**
	 * Uses two groups. A local group holds current versus other visibility, with current selected.
	 * The shared getButtonGroup holds show, hide and toggle, with show selected. skip 1 leaves the
	 * first cell empty above the radio column. split 3 with flowy stacks the three action radios
	 * in one cell, and the layer list grows beside them. The null check keeps the radios from
	 * being added to the shared group twice.
	 */
	public JPanel getSetLayerPanel() {
		if (setLayerPanel == null) {
			setLayerPanel = new JPanel(new MigLayout("fill, flowx"));
			ButtonGroup loGroup = new ButtonGroup();
			loGroup.add(getUseCurrentVisibilityRadio());
			loGroup.add(getOtherVisibilityRadio());
			getUseCurrentVisibilityRadio().setSelected(true);

			getButtonGroup().add(getLayerShowRadio());
			getButtonGroup().add(getLayerHideRadio());
			getButtonGroup().add(getLayerToggleRadio());
			getLayerShowRadio().setSelected(true);

			setLayerPanel.add(getUseCurrentVisibilityRadio(),
					"skip 1, split 2, span 2, align left");
			setLayerPanel.add(getOtherVisibilityRadio(), "wrap");

			setLayerPanel.add(getLayerShowRadio(), "split 3, flowy");
			setLayerPanel.add(getLayerHideRadio());
			setLayerPanel.add(getLayerToggleRadio());
			setLayerPanel.add(getLayerListScroll(), "grow");
			setLayerPanel.setName("jpSetLayerVisibility");
		}
		return setLayerPanel;
	}

	/**
	 * Holds a single growing list of named actions.
	 */
	public JPanel getNamedActionPanel() {
		if (namedActionPanel == null) {
			namedActionPanel = new JPanel(new MigLayout("fill, flowy"));
			namedActionPanel.add(getNamedActionScroll(), "grow");
			namedActionPanel.setName("jpNamedAction");
		}
		return namedActionPanel;
	}

	/**
	 * Single selection, so at most one named action is chosen.
	 */
	public JList getNamedActionList() {
		if (namedActionList == null) {
			namedActionList = new JList();
			namedActionList
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		return namedActionList;
	}

	private JScrollPane getNamedActionScroll() {
		if (namedActionScroll == null) {
			namedActionScroll = new JScrollPane();
			namedActionScroll.setViewportView(getNamedActionList());
		}
		return namedActionScroll;
	}

	/**
	 * The action command holds the SetOCGState constant as a decimal string. Integer.parseInt on
	 * the action command of getButtonGroup().getSelection() turns the chosen radio back into that
	 * constant. Show and toggle do the same with their own constants.
	 */
	public JRadioButton getLayerHideRadio() {
		if (layerHideRadio == null) {
			layerHideRadio = new JRadioButton(LocalizedStrings.bundle.getString("Hide"));
			layerHideRadio.setActionCommand(Integer
					.toString(SetOCGState.OCG_ACTION_OFF));
		}
		return layerHideRadio;
	}

	public JRadioButton getLayerShowRadio() {
		if (layerShowRadio == null) {
			layerShowRadio = new JRadioButton(LocalizedStrings.bundle.getString("Show"));
			layerShowRadio.setActionCommand(Integer
					.toString(SetOCGState.OCG_ACTION_ON));
		}
		return layerShowRadio;
	}

	public JRadioButton getLayerToggleRadio() {
		if (layerToggleRadio == null) {
			layerToggleRadio = new JRadioButton(LocalizedStrings.bundle.getString("Toggle"));
			layerToggleRadio.setActionCommand(Integer
					.toString(SetOCGState.OCG_ACTION_TOGGLE));
		}
		return layerToggleRadio;
	}

	private JScrollPane getLayerListScroll() {
		if (layerListScroll == null) {
			layerListScroll = new JScrollPane();
			layerListScroll.setViewportView(getLayerList());
		}
		return layerListScroll;
	}

	/**
	 * Multiple-interval selection, so one layer action can apply to several layers.
	 */
	public JList getLayerList() {
		if (layerList == null) {
			layerList = new JList();
			layerList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		return layerList;
	}

	/**
	 * Lazily created group shared by the three layer-action radios. It is filled only when
	 * getSetLayerPanel runs, and is empty before that.
	 */
	public ButtonGroup getButtonGroup() {
		if (buttonGroup == null) {
			buttonGroup = new ButtonGroup();
		}
		return buttonGroup;
	}
}
