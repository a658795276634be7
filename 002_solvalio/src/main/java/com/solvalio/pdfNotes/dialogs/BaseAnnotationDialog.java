/*
 * Builds a modal properties dialog for annotations from lazily created Swing components. Each
 * getter makes its component on the first call and returns that same instance afterwards, and
 * initialize pulls the whole tree together through getContentPanel. The tab at index 0 starts
 * empty and is filled through setAppearancePanel: create or showCommentTab put the comment panel
 * there, and the alias setters put a subclass panel there. Callers fill fields, the layer list and
 * the history tree through public getters and populateHistory, then show the dialog.
 * showMinimalLayout strips the dialog down to the Appearance tab and the tool options, and many
 * alias getters return the same few components under other names.
 */
package com.solvalio.pdfNotes.dialogs;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdf.print.ContextTextField;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.FocusTextArea;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfViewer.panels.attachments.ReplyStatusLabel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Properties dialog with three tabs: Appearance at index 0 (its panel is installed later), General
 * and StatusHistory. Extra options and OK/Cancel sit below the tabs.
 */
public class BaseAnnotationDialog extends BaseDialog {
	/**
	 * Root of the dialog. The tab pane fills the first row across both columns, and the options
	 * panel and button bar share the second row.
	 */
	private JPanel contentPanel;
	private JTabbedPane tabPane;

	/**
	 * Wraps noteCommentPanel and is what showCommentTab installs at tab index 0.
	 */
	private JPanel commentPanel;
	/**
	 * Holds the label, the hidden single-line field and the scrolling comment area, so hiding this
	 * one panel removes all comment UI at once.
	 */
	private JPanel noteCommentPanel;
	private JScrollPane commentScrollPane;
	/**
	 * Starts hidden. getDimensionField, getMeasurementField and getMeasurementArea all return this
	 * same field.
	 */
	private ContextTextField commentField;
	/**
	 * Target of the focus requests made when the dialog is shown. The getContentsArea,
	 * getContentsField and getCommentsField aliases return it too.
	 */
	private JTextArea commentArea;
	/**
	 * Only the modified value has a setter in this class; the creation date value label is filled
	 * through its public getter.
	 */
	private JLabel modifiedLabel;
	private JLabel modifiedValueLabel;
	private JLabel creationDateLabel;
	private JLabel creationDateValueLabel;

	private JPanel propertiesPanel;
	private ContextTextField authorField;
	private ContextTextField subjectField;
	private JCheckBox lockedCheckBox;
	/**
	 * Starts with no items; callers fill it through getLayerComboBox or getLayerCombo.
	 */
	private JComboBox layerComboBox;
	private JLabel layerLabel;
	/**
	 * Read by isSaveDefaultsChecked and hidden by showMinimalLayout. It is also returned by a long
	 * list of alias getters.
	 */
	private JCheckBox saveAsDefaultCheckBox;
	/**
	 * Built on the first request, and also returned under the getColorButton and getTransparency…
	 * alias names.
	 */
	private ColorButton colorChooser = null;
	private JSpinner opacitySpinner = null;

	/* Status tab */
	private JPanel historyPanel;
	private JScrollPane historyScrollPane;
	private JTree historyTree;

	/* Options on bottom */
	private JPanel optionsPanel;
	/**
	 * Protected so subclasses can reach them directly. Both start hidden, and within this class
	 * only showMinimalLayout shows them.
	 */
	protected JCheckBox toolSelectionCheckBox;
	protected JCheckBox showPropDialogCheckBox;

	/* Ok/Cancel buttons */
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * MigLayout insets: top 20, left 10, bottom default (n), right 10. The properties and history
	 * panels spell out the same string.
	 */
	protected static final String PANEL_INSETS_CONSTRAINTS = "ins 20 10 n 10"; //$NON-NLS-1$
	/**
	 * MigLayout component constraint that adds a gap of 10 above a component.
	 */
	protected static final String TOP_GAP_CONSTRAINTS = "gaptop 10"; //$NON-NLS-1$

	/**
	 * initialize runs after super, so the whole content tree exists before the constructor
	 * returns. Tab 0 stays empty until showCommentTab or setAppearancePanel fills it.
	 */
	public BaseAnnotationDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public BaseAnnotationDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * Picks the constructor by owner type. Any other Window, or null, gives a dialog with no
	 * owner. The comment panel is then placed in the Appearance tab.
	 */
	public static BaseAnnotationDialog create(Window parent) {
		BaseAnnotationDialog notePropertiesDialog;
		if (parent instanceof Frame) {
			notePropertiesDialog = new BaseAnnotationDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			notePropertiesDialog = new BaseAnnotationDialog((Dialog) parent);
		} else {
			// Casting null to Frame is what chooses between the two constructor overloads.
			notePropertiesDialog = new BaseAnnotationDialog((Frame) null);
		}
		// Runs after construction because the Appearance tab was added with a null component.
		notePropertiesDialog.showCommentTab();
		return notePropertiesDialog;
	}

	private void initialize() {
		// Because the dialog is modal, setVisible(true) blocks the caller until the dialog closes,
		// so field values can be read right after it returns.
		setModal(true);
		setContentPane(getContentPanel());
		// A literal title string, not looked up through Messages like the tab labels.
		setTitle("AnnotationProperties");
		setResizable(true);
		// Enter in the dialog presses OK.
		getRootPane().setDefaultButton(getOkButton());

		// Focus can only move into the comment area once the dialog is on screen, so it is
		// requested again here. A hidden comment area is skipped.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				if (getCommentArea().isVisible()) {
					getCommentArea().grabFocus();
				}
			}
		});
	}

	@Override
	public void setVisible(boolean b) {
		// Requested before super.setVisible, because for a modal dialog that call returns only
		// once the dialog closes. The listener in initialize retries after the window is actually
		// shown.
		if (getCommentArea().isVisible()) {
			getCommentArea().grabFocus();
		}
		super.setVisible(b);
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			// hidemode 2 gives hidden components zero size and zero gaps. The column constraints
			// push the options panel to the left and the button bar to the right.
			contentPanel = new JPanel(new MigLayout("fill, hidemode 2", "[]push[]")); //$NON-NLS-1$ //$NON-NLS-2$
			// grow plus span lets the tabs take all spare space, and wrap ends the first row so
			// the options and buttons sit below.
			contentPanel.add(getTabPane(), "grow, wrap, span"); //$NON-NLS-1$
			contentPanel.add(getOptionsPanel());
			// aligny bottom keeps the buttons on the lower edge when the options panel is taller.
			contentPanel.add(createButtonBar(), "aligny bottom"); //$NON-NLS-1$
		}
		return contentPanel;
	}

	protected JTabbedPane getTabPane() {
		if (tabPane == null) {
			tabPane = new JTabbedPane();
			// Tabs stay on one row and scroll instead of wrapping into several rows.
			tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			// Added with no component. setAppearancePanel fills this tab by index 0, so it must
			// stay the first tab added.
			tabPane.addTab(Messages.getString("Appearance"), null); //$NON-NLS-1$
			// The General label comes from LocalizedStrings; the other two labels come from
			// Messages.
			tabPane.addTab(LocalizedStrings.getString("General"), getPropertiesPanel()); //$NON-NLS-1$
			tabPane.addTab(Messages.getString("StatusHistory"), getHistoryPanel()); //$NON-NLS-1$
		}
		return tabPane;
	}

	protected JPanel getNoteCommentPanel() {
		if (noteCommentPanel == null) {
			// Left, bottom and right insets are zero so the panel lines up inside commentPanel's
			// own insets; the top inset stays at the default.
			noteCommentPanel = new JPanel(new MigLayout("fill, ins n 0 0 0")); //$NON-NLS-1$
			noteCommentPanel.add(new JLabel(Messages.getString("NoteComment") + ":"), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
			// hidemode 3 keeps the hidden field out of the layout, so it takes no row until made
			// visible.
			noteCommentPanel.add(getCommentField(), "hidemode 3, grow, wrap"); //$NON-NLS-1$
			// Only the scroll pane grows, so extra height goes to the comment area.
			noteCommentPanel.add(getCommentScrollPane(), "grow"); //$NON-NLS-1$
		}
		return noteCommentPanel;
	}

	public ContextTextField getCommentField() {
		if (commentField == null) {
			commentField = new ContextTextField();
			commentField.setVisible(false);
		}
		return commentField;
	}

	public JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel(new MigLayout());
			// Each checkbox carries hidemode 3, so a hidden box leaves no gap and the panel
			// shrinks to fit the visible ones.
			optionsPanel.add(getToolSelectionCheckBox(), "hidemode 3"); //$NON-NLS-1$
			optionsPanel.add(getShowPropDialogCheckBox(), "hidemode 3"); //$NON-NLS-1$
			optionsPanel.add(getLockedCheckBox(), "hidemode 3"); //$NON-NLS-1$
		}

		return optionsPanel;
	}

	private ButtonPanel createButtonBar() {
		ButtonPanel buttonBar = ButtonPanel.create();
		buttonBar.addButton(getOkButton(), "tag ok"); //$NON-NLS-1$
		buttonBar.addButton(getCancelButton(), "tag cancel"); //$NON-NLS-1$
		return buttonBar;
	}

	/**
	 * This class attaches no listener to either button; whoever obtains them through these getters
	 * decides what they do.
	 */
	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(LocalizedStrings.getString("Cancel"));
		}
		return cancelButton;
	}

	public JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(LocalizedStrings.getString("OK"));
		}
		return okButton;
	}

	/**
	 * Replaces whatever is at tab index 0, which is the Appearance tab only while the tab order in
	 * getTabPane is kept.
	 */
	protected void setAppearancePanel(JPanel panel) {
		// setComponentAt throws if the pane has no tab at index 0. showMinimalLayout removes only
		// General and StatusHistory, so index 0 stays valid.
		getTabPane().setComponentAt(0, panel);
	}

	protected void showCommentTab() {
		setAppearancePanel(getCommentPanel());
	}

	private JPanel getCommentPanel() {
		if (commentPanel == null) {
			// Top inset of 15, a little less than the 20 used by the General and history tabs.
			commentPanel = new JPanel(new MigLayout("fill, hidemode 2, ins 15 10 n 10")); //$NON-NLS-1$
			commentPanel.add(getNoteCommentPanel(), "span, grow, wrap"); //$NON-NLS-1$
		}
		return commentPanel;
	}

	/**
	 * Leaves only the Appearance tab and the tool option checkboxes. Hiding the save-as-default
	 * box matters to the controller, which saves defaults whenever that box is not visible.
	 */
	public void showMinimalLayout() {
		setCommentPanelVisible(false);
		// Removing tabs by component keeps Appearance at index 0, so setAppearancePanel still
		// targets it afterwards.
		getTabPane().remove(getPropertiesPanel());
		getTabPane().remove(getHistoryPanel());
		getSaveAsDefaultCheckBox().setVisible(false);
		getLockedCheckBox().setVisible(false);
		getToolSelectionCheckBox().setVisible(true);
		getShowPropDialogCheckBox().setVisible(true);
		// Once in the minimal layout, the user can no longer resize the dialog.
		setResizable(false);
	}

	public JCheckBox getSaveAsDefaultCheckBox() {
		if (saveAsDefaultCheckBox == null) {
			saveAsDefaultCheckBox = new JCheckBox(Messages.getString("SaveAsDefault")); //$NON-NLS-1$
		}
		return saveAsDefaultCheckBox;
	}

	public JCheckBox getShowPropDialogCheckBox() {
		if (showPropDialogCheckBox == null) {

			showPropDialogCheckBox = new JCheckBox(Messages.getString("ShowPropDialog")); //$NON-NLS-1$
			// Hidden until showMinimalLayout, so the full dialog shows only the locked checkbox
			// under the tabs.
			showPropDialogCheckBox.setVisible(false);
		}
		return showPropDialogCheckBox;
	}

	public JCheckBox getToolSelectionCheckBox() {
		if (toolSelectionCheckBox == null) {

			toolSelectionCheckBox = new JCheckBox(Messages.getString("ToolSelectionSticky")); //$NON-NLS-1$
			toolSelectionCheckBox.setVisible(false);
		}
		return toolSelectionCheckBox;
	}

	private JPanel getPropertiesPanel() {
		if (propertiesPanel == null) {
			// wrap with two columns puts each label and its field on one row, with labels
			// right-aligned. hidemode 1 keeps the space of hidden rows.
			propertiesPanel = new JPanel(new MigLayout("fillx, hidemode 1, wrap, ins 20 10 n 10", "[right]10[]")); //$NON-NLS-1$ //$NON-NLS-2$
			propertiesPanel.add(new JLabel(Messages.getString("Author") + ":")); //$NON-NLS-1$//$NON-NLS-2$
			propertiesPanel.add(getAuthorField(), "growx");
			propertiesPanel.add(new JLabel(Messages.getString("Subject") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
			propertiesPanel.add(getSubjectField(), "growx");
			// The layer label and combo are both reachable through public getters, so callers can
			// hide the row. Under hidemode 1 a hidden row keeps its space.
			propertiesPanel.add(getLayerLabel());
			propertiesPanel.add(getLayerComboBox());
			// gaptop 15 on both cells sets the two date rows apart from the editable fields above.
			propertiesPanel.add(getCreationDateLabel(), "gaptop 15");
			propertiesPanel.add(getCreationDateValueLabel(), "gaptop 15");
			propertiesPanel.add(getModifiedLabel());
			propertiesPanel.add(getModifiedValueLabel());
		}
		return propertiesPanel;
	}

	public JLabel getModifiedLabel() {
		if (modifiedLabel == null) {
			modifiedLabel = new JLabel(Messages.getString("Modified") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return modifiedLabel;
	}

	/**
	 * A null date clears the label instead of keeping the old text.
	 */
	public void setModifiedDate(Date d) {
		if (d != null) {
			// Uses the shared BaseAnnotation.DATE_FORMAT, so the date here looks the same as
			// elsewhere that format is used.
			getModifiedValueLabel().setText(BaseAnnotation.DATE_FORMAT.format(d));
		} else {
			getModifiedValueLabel().setText(""); //$NON-NLS-1$
		}
	}

	protected JLabel getModifiedValueLabel() {
		if (modifiedValueLabel == null) {
			modifiedValueLabel = new JLabel();
		}
		return modifiedValueLabel;
	}

	protected void setCommentPanelVisible(boolean visible) {
		// Hides the label, field and area together. With hidemode 2 in commentPanel, the hidden
		// panel takes no space.
		getNoteCommentPanel().setVisible(visible);
	}

	private JScrollPane getCommentScrollPane() {
		if (commentScrollPane == null) {
			commentScrollPane = new JScrollPane();
			commentScrollPane.setViewportView(getCommentArea());
		}
		return commentScrollPane;
	}

	public JTextArea getCommentArea() {
		if (commentArea == null) {
			commentArea = new FocusTextArea();
			// Three rows set the initial height of the comment area, which the scroll pane then
			// wraps.
			commentArea.setRows(3);
			JavaVersion.setupTextArea(commentArea, true, false, true);
		}
		return commentArea;
	}

	public ContextTextField getAuthorField() {
		if (authorField == null) {
			authorField = new ContextTextField();
			// Editability is read once, when the field is created. Later changes to the setting do
			// not reach an existing field.
			authorField.setEditable(AnnotationTools.isAuthorEditable());
		}
		return authorField;
	}

	public ContextTextField getSubjectField() {
		if (subjectField == null) {
			subjectField = new ContextTextField();
		}
		return subjectField;
	}

	private JPanel getHistoryPanel() {
		if (historyPanel == null) {
			historyPanel = new JPanel(new MigLayout("fill, ins 20 10 n 10")); //$NON-NLS-1$
			historyPanel.add(getHistoryScrollPane(), "grow"); //$NON-NLS-1$
		}
		return historyPanel;
	}

	private JScrollPane getHistoryScrollPane() {
		if (historyScrollPane == null) {
			historyScrollPane = new JScrollPane();
			historyScrollPane.setViewportView(getHistoryTree());
			// A tiny preferred size keeps a long history from enlarging the packed dialog. The
			// panel's grow constraint still fills the tab.
			historyScrollPane.setPreferredSize(new Dimension(10, 10));
		}
		return historyScrollPane;
	}

	/**
	 * Draws tree rows as text only. The default leaf and folder icons are removed after the
	 * superclass sets them.
	 */
	private class NoIconCellRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			// The superclass call sets the text, colors and default icon on this renderer, which
			// is itself the label that is returned.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// disable all
			// icons
			setIcon(null);
			return this;
		}
	}

	private JTree getHistoryTree() {
		if (historyTree == null) {
			// An empty Hashtable gives an empty tree until populateHistory installs a model.
			historyTree = new JTree(new Hashtable());
			// With the root hidden, each reply type appears as a top-level branch.
			historyTree.setRootVisible(false);
			historyTree.setCellRenderer(new NoIconCellRenderer());
			// Only one history row can be selected at a time.
			historyTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			// The left inset grows with UI scale: 5 * (scale - 1), cut to int. Scale 1 or less
			// gives 0, 1.5 gives 2, and 2 gives 5.
			historyTree
					.setBorder(BorderFactory.createEmptyBorder(0,
							(int) (5 * Math.max(0, JavaVersion.getScale() - 1)), 0, 0));
			// Row height 0 lets each row take its height from the renderer, so scaled fonts are
			// not clipped by a fixed height.
			if (JavaVersion.getScale() != 1.0) {
				historyTree.setRowHeight(0);
			}
		}
		return historyTree;
	}

	/**
	 * Builds one branch per reply type, with one leaf per reply. A null map, or a map with no
	 * keys, leaves the current tree model as it is.
	 */
	public void populateHistory(BaseAnnotation note) {
		// note must not be null. The result of getRepliesByType decides whether the tree changes
		// at all.
		Map<String, Vector<BaseAnnotation>> mapReplies = note.getRepliesByType();
		if (mapReplies == null) {
			return;
		}

		Iterator<String> keys = mapReplies.keySet().iterator();

		if (keys.hasNext()) {
			// This label is never drawn, because the root is hidden.
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("root"); //$NON-NLS-1$
			while (keys.hasNext()) {
				String type = keys.next();
				// Null type keys are skipped. Every other key must map to a non-null vector.
				if (type == null) {
					continue;
				}
				// For example, type "Custom" gives the row "Custom History", while "Review" is
				// replaced below by Messages.getString("ReviewHistory").
				DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(type + " History"); //$NON-NLS-1$

				// Only these three types get a localized label. Any other type shows its raw name
				// followed by " History".
				if (PdfUtil.isEqual(type, "Marked") || PdfUtil.isEqual(type, "Review") //$NON-NLS-1$ //$NON-NLS-2$
						|| PdfUtil.isEqual(type, "MigrationStatus")) { //$NON-NLS-1$
					treeNode = new DefaultMutableTreeNode(Messages.getString(type + "History")); //$NON-NLS-1$
				}

				root.add(treeNode);

				Vector replies = mapReplies.get(type);
				// Each element is cast to BaseAnnotation, so the vector must hold only
				// annotations.
				for (int i = 0; i < replies.size(); i++) {
					BaseAnnotation reply = (BaseAnnotation) replies.get(i);
					ReplyStatusLabel rstatus = new ReplyStatusLabel(reply);
					// The ReplyStatusLabel becomes the node's user object, so the tree shows its
					// toString text.
					treeNode.add(new DefaultMutableTreeNode(rstatus));
				}
			}
			// A fresh model replaces the old one, so calling this again does not add branches
			// twice. If every key is null, the tree shows nothing: the model holds only the hidden
			// root.
			getHistoryTree().setModel(new DefaultTreeModel(root));
		}
	}

	public JCheckBox getLockedCheckBox() {
		if (lockedCheckBox == null) {
			lockedCheckBox = new JCheckBox(Messages.getString("Locked")); //$NON-NLS-1$
		}
		return lockedCheckBox;
	}

	public JSpinner getOpacitySpinner() {
		if (opacitySpinner == null) {
			// Range 0 to 100 in steps of 5, starting at 0.
			opacitySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 5));
		}
		return opacitySpinner;
	}

	public ColorButton getColorChooser() {
		if (colorChooser == null) {
			colorChooser = new ColorButton(false);
		}
		return colorChooser;
	}

	public JComboBox getLayerComboBox() {
		if (layerComboBox == null) {
			// Starts empty; callers add the layer entries.
			layerComboBox = new JComboBox();
		}
		return layerComboBox;
	}

	public JLabel getLayerLabel() {
		if (layerLabel == null) {
			layerLabel = new JLabel(Messages.getString("Layer") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return layerLabel;
	}

	public JLabel getCreationDateLabel() {
		if (creationDateLabel == null) {
			creationDateLabel = new JLabel(Messages.getString("CreationDate") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return creationDateLabel;
	}

	public JLabel getCreationDateValueLabel() {
		if (creationDateValueLabel == null) {
			creationDateValueLabel = new JLabel();
		}
		return creationDateValueLabel;
	}

	/*
	 * The subclasses and controllers reach the members above under these names as well.
	 */
	protected void initContents() {
		// Same effect as showCommentTab: tab 0 gets the comment panel.
		showCommentTab();
	}

	protected void setMainPanel(JPanel panel) {
		// This setter and the next three all replace tab 0 through setAppearancePanel.
		setAppearancePanel(panel);
	}

	protected void setContentPanel(JPanel panel) {
		setAppearancePanel(panel);
	}

	protected void setContent(JPanel panel) {
		setAppearancePanel(panel);
	}

	protected void installContent(JPanel panel) {
		setAppearancePanel(panel);
	}

	protected JPanel getMainPanel() {
		// These four getters return noteCommentPanel, not the commentPanel that wraps it.
		return getNoteCommentPanel();
	}

	protected JPanel getContentsPanel() {
		return getNoteCommentPanel();
	}

	protected JPanel getContentArea() {
		return getNoteCommentPanel();
	}

	protected JPanel getCommentPane() {
		return getNoteCommentPanel();
	}

	protected JCheckBox getFooterPanel() {
		// Despite their names, these three return the save-as-default checkbox, not a panel.
		return getSaveAsDefaultCheckBox();
	}

	protected JCheckBox getBottomPanel() {
		return getSaveAsDefaultCheckBox();
	}

	protected JCheckBox getButtonPanel() {
		return getSaveAsDefaultCheckBox();
	}

	public ColorButton getColorButton() {
		return getColorChooser();
	}

	public JSpinner getTransparencySpinner() {
		return getOpacitySpinner();
	}

	public JSpinner getTransparencyField() {
		return getOpacitySpinner();
	}

	public JSpinner getTransparencyControl() {
		return getOpacitySpinner();
	}

	public ContextTextField getCreatorField() {
		return getAuthorField();
	}

	public JTextArea getContentsArea() {
		return getCommentArea();
	}

	public JTextArea getContentsField() {
		return getCommentArea();
	}

	public JTextArea getCommentsField() {
		return getCommentArea();
	}

	/**
	 * Both return the hidden single-line comment field.
	 */
	public ContextTextField getDimensionField() {
		return getCommentField();
	}

	public ContextTextField getMeasurementField() {
		return getCommentField();
	}

	public JComboBox getLayerCombo() {
		return getLayerComboBox();
	}

	public JCheckBox getStickyCheckBox() {
		return getToolSelectionCheckBox();
	}

	public JCheckBox getStickyToolCheckBox() {
		return getToolSelectionCheckBox();
	}

	public JCheckBox getPropDialogCheckBox() {
		return getShowPropDialogCheckBox();
	}

	public JCheckBox getShowDialogCheckBox() {
		return getShowPropDialogCheckBox();
	}

	public JCheckBox getPropsDialogCheck() {
		return getShowPropDialogCheckBox();
	}

	public JCheckBox getSetDefaultCheckBox() {
		return getSaveAsDefaultCheckBox();
	}

	public JCheckBox getSetAsDefaultCheckBox() {
		return getSaveAsDefaultCheckBox();
	}

	public JCheckBox getSaveDefaultsCheckBox() {
		return getSaveAsDefaultCheckBox();
	}

	public JCheckBox getRememberCheck() {
		return getSaveAsDefaultCheckBox();
	}

	public JCheckBox getDefaultCheckBox() {
		return getSaveAsDefaultCheckBox();
	}

	public JCheckBox getShowPropCheckBox() {
		return getShowPropDialogCheckBox();
	}

	public ContextTextField getMeasurementArea() {
		return getCommentField();
	}

	public boolean isSaveDefaultsChecked() {
		// True whenever the save-as-default box is ticked; its visibility is not checked.
		return getSaveAsDefaultCheckBox().isSelected();
	}

	public void prepareForDefaults() {
		// All three preparers apply the same minimal layout.
		showMinimalLayout();
	}

	public void prepareForNewAnnotation() {
		showMinimalLayout();
	}

	public void setToolDefaultsMode() {
		showMinimalLayout();
	}

	/**
	 * Hides or shows the tool option checkboxes below the tabs.
	 */
	public void setToolOptionsVisible(boolean visible) {
		// Hides the whole options panel, including the locked checkbox. hidemode 2 on the content
		// panel gives the hidden panel zero size.
		getOptionsPanel().setVisible(visible);
	}
}
