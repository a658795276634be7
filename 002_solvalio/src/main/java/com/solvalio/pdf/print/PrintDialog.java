/*
 * Builds the Swing layout of a print dialog: a printer row, three tabs of settings, a
 * comments-and-forms selector, a page preview with navigation controls and a Print/Cancel bar.
 * Each constructor calls initLayout, which installs the panel from createMainPanel, and that call
 * walks the create and get methods that build each part. Nearly every widget lives in a field that
 * is created on its first request and returned unchanged afterwards, so the layout code and any
 * outside caller share one instance per widget. The class sets up widgets, button groups, default
 * selections and sizes but adds no listeners, so any reaction to input has to be attached through
 * the public getters.
 */
package com.solvalio.pdf.print;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.DuplexPageSequence;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.TileLayout;
import com.solvalio.pdfViewer.icons.ChevronBarIcon;
import com.solvalio.pdfViewer.icons.ChevronIcon;
import com.solvalio.pdfViewer.icons.CloseIcon;
import com.solvalio.pdfViewer.icons.LastPageIcon;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Behold the mighty Print Dialog.
 */
public class PrintDialog extends BaseDialog {

	/**
	 * Root panel built once by createMainPanel; its null check keeps a second call from adding
	 * every child again.
	 */
	private JPanel contentPanel;
	private JComboBox printerCombo;
	private JButton printButton;
	private JButton cancelButton;
	private JCheckBox autoRotateCheck;
	private JCheckBox shrinkCheck;
	private JCheckBox expandMarginsCheck;
	private JCheckBox centerInPageCheck;
	private JCheckBox reversePagesCheck;
	private JSpinner copiesSpinner;
	private JCheckBox collateCheck;
	private JPanel generalPanel;
	private JPanel advancedPanel;
	private JRadioButton portraitRadio;
	private JRadioButton landscapeRadio;
	private JRadioButton reverseLandscapeRadio;
	private ButtonGroup orientationGroup;
	private JRadioButton monochromeRadio;
	private JRadioButton colorRadio;
	private ButtonGroup colorModeGroup;
	private JRadioButton draftRadio;
	private JRadioButton normalRadio;
	private JRadioButton highRadio;
	private ButtonGroup qualityGroup;
	private JComboBox paperSizeCombo;
	private JComboBox trayCombo;
	private JPanel paperPanel;
	private JPanel previewPanel;
	private JButton previousPageButton;
	private JButton firstPageButton;
	private JButton lastPageButton;
	private JButton nextPageButton;
	private JFormattedTextField pageNumberField;
	private JLabel pageTotalLabel;
	private JLabel previewImageLabel;
	private JPanel previewImagePanel;
	private JPanel printerPanel;
	private JLabel paperLabel;
	private JLabel documentLabel;
	private JRadioButton allPagesRadio;
	private JRadioButton currentPageRadio;
	private JRadioButton pageRangeRadio;
	private JRadioButton currentViewRadio;
	private JRadioButton selectedPagesRadio;
	private ButtonGroup pageRangeGroup;
	private JComboBox subsetCombo;
	private JFormattedTextField pageRangeField;
	private PopupHelpLabel pageRangeHelp;
	private JCheckBox printToFileCheck;
	private JPanel buttonPanel;
	private JButton bottomNextButton;
	private JButton bottomPreviousButton;
	private JLabel pageIndicatorLabel;
	private JComboBox pagesPerSheetCombo;
	private JComboBox pageOrderCombo;
	private BookletSubsetSelector bookletSubsetSelector;
	private JPanel commentsPanel;
	private JComboBox printWhatCombo;
	/**
	 * Holds the Standard, Multiple and Booklet tabs inside the General tab. This is not the outer
	 * General/Paper/Advanced pane, which createMainPanel keeps only in a local variable.
	 */
	private JTabbedPane tabbedPane;
	/**
	 * The sides, pages-per-sheet and booklet panels are public nested types, so outside code can
	 * reach their own inner widgets through these instances.
	 */
	private SidesPanel sidesPanel;
	private MultiPagePanel pagesPerSheetPanel;
	private MultiPagePanel bookletPanel;
	private JComboBox bindingCombo;
	private JSpinner scaleSpinner;

	/**
	 * The owner frame goes to BaseDialog first, so the dialog exists before initLayout replaces
	 * its content pane.
	 */
	public PrintDialog(Frame parent) {
		super(parent);
		initLayout();
	}

	public PrintDialog(Dialog parent) {
		super(parent);
		initLayout();
	}

	/**
	 * Same as the other constructors but passes no owner to BaseDialog.
	 */
	public PrintDialog() {
		initLayout();
	}

	private void initLayout() {
		setContentPane(createMainPanel());
	}

	/**
	 * With flowy, components stack down a column and "wrap" starts a new column. The first column
	 * holds the printer panel and the outer tab pane, joined in one cell by split 2. The second
	 * holds the comments panel and the preview, again split 2, followed by the button bar at the
	 * bottom right.
	 */
	private JPanel createMainPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new MigLayout("flowy, fill")); //$NON-NLS-1$
			contentPanel.add(createPrinterPanel(), "aligny top, split 2, growx"); //$NON-NLS-1$

			// A local pane, separate from the tabbedPane field that createGeneralTab fills with
			// the inner tabs.
			JTabbedPane tpane = new JTabbedPane();
			tpane.add(createGeneralTab(), LocalizedStrings.instance.getString("General")); //$NON-NLS-1$
			tpane.add(createPaperTab(), LocalizedStrings.instance.getString("Paper")); //$NON-NLS-1$
			tpane.add(createAdvancedTab(), LocalizedStrings.instance.getString("Advanced")); //$NON-NLS-1$
			contentPanel.add(tpane, "wrap, grow"); //$NON-NLS-1$

			contentPanel.add(createCommentsPanel(), "split 2, growx"); //$NON-NLS-1$
			contentPanel.add(createPreviewPanel(), "aligny top, grow"); //$NON-NLS-1$
			// createButtonBar builds a new bar on every call; only the enclosing null check limits
			// it to one.
			contentPanel.add(createButtonBar(), "align right, aligny bottom"); //$NON-NLS-1$
		}

		return contentPanel;
	}

	/**
	 * Row one is the right-aligned label, then the printer combo spanning three cells and ending
	 * the row. On row two the copies spinner and collate check share one cell through split 2, and
	 * print-to-file takes the next cell.
	 */
	private JPanel createPrinterPanel() {
		if (printerPanel == null) {
			printerPanel = new JPanel(new MigLayout("fillx")); //$NON-NLS-1$

			printerPanel.add(new JLabel(LocalizedStrings.instance.getString("Printer") + ':'), "align right"); //$NON-NLS-1$
			printerPanel.add(getPrinterCombo(), "span 3, grow, wrap"); //$NON-NLS-1$

			printerPanel.add(new JLabel(LocalizedStrings.instance.getString("Copies") + ':'), "align right"); //$NON-NLS-1$
			printerPanel.add(getCopiesSpinner(), "split 2"); //$NON-NLS-1$
			printerPanel.add(getCollateCheck());
			printerPanel.add(getPrintToFileCheck());
		}

		return printerPanel;
	}

	/**
	 * A titled box with one label and the print-what combo, built once and cached.
	 */
	private JPanel createCommentsPanel() {
		if (commentsPanel == null) {
			commentsPanel = new JPanel(new MigLayout());
			commentsPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.instance.getString("CommentsAndForms")));
			commentsPanel.add(new JLabel(LocalizedStrings.instance.getString("Print") + ':'));
			commentsPanel.add(getPrintWhatCombo());
		}
		return commentsPanel;
	}

	/**
	 * hidemode 3 makes invisible children of this panel take up no space in the layout.
	 */
	private JPanel createPreviewPanel() {
		if (previewPanel == null) {
			previewPanel = new JPanel(new MigLayout("fill, insets 0, hidemode 3")); //$NON-NLS-1$
			previewPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.instance.getString("Preview"))); //$NON-NLS-1$

			// Width and height scale with JavaVersion.getScaleFactor, and the cast truncates. For
			// example a factor of 1.5 gives "w 600, h 510"; a factor of 1.25 gives 500 and 425.
			previewPanel.add(getPreviewImagePanel(), "w " + (int) (400 * JavaVersion.getScaleFactor()) + ", h " + (int)(340 * JavaVersion.getScaleFactor()) + ", grow, wrap"); //$NON-NLS-1$ //$NON-NLS-2$

			// The page indicator row and the navigation row below share size group 1, so both get
			// the same size and line up centered.
			previewPanel.add(createButtonPanel(), "sg 1, alignx center, wrap"); //$NON-NLS-1$

			// Navigation order from left to right: first, previous, page number field, page total,
			// next, last.
			JPanel pagePanel = new JPanel(new MigLayout("insets 0")); //$NON-NLS-1$
			pagePanel.add(getFirstPageButton());
			pagePanel.add(getPreviousPageButton());
			pagePanel.add(getPageNumberField());
			pagePanel.add(getPageTotalLabel());
			pagePanel.add(getNextPageButton());
			pagePanel.add(getLastPageButton());

			previewPanel.add(pagePanel, "sg 1, alignx center, wrap"); //$NON-NLS-1$

			// Two label pairs, Document and Paper, in a two-row grid. Their value labels start
			// empty.
			JPanel dpanel = new JPanel(new MigLayout("insets 0")); //$NON-NLS-1$
			dpanel.add(new JLabel(LocalizedStrings.instance.getString("Document")+ ':')); //$NON-NLS-1$
			dpanel.add(getDocumentLabel(), "wrap"); //$NON-NLS-1$

			dpanel.add(new JLabel(LocalizedStrings.instance.getString("Paper")+ ':')); //$NON-NLS-1$
			dpanel.add(getPaperLabel());

			previewPanel.add(dpanel);
		}

		return previewPanel;
	}

	/**
	 * Light gray frame with a 2-pixel black border. "align 50%" centers its single child, the
	 * preview label, as the frame grows.
	 */
	public JPanel getPreviewImagePanel() {
		if (previewImagePanel == null) {
			previewImagePanel = new JPanel(new MigLayout("align 50%, insets 0")); //$NON-NLS-1$
			previewImagePanel.setBorder(BorderFactory.createLineBorder(Color.black, 2));
			previewImagePanel.setBackground(Color.lightGray);
			previewImagePanel.add(getPreviewImageLabel());
		}
		return previewImagePanel;
	}

	/**
	 * Transparent, centered and bordered, and it starts hidden. It stays invisible until something
	 * calls setVisible(true) on it.
	 */
	public JLabel getPreviewImageLabel() {
		if (previewImageLabel == null) {
			previewImageLabel = new JLabel();
			previewImageLabel.setOpaque(false);
			previewImageLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			previewImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
			previewImageLabel.setVerticalAlignment(SwingConstants.CENTER);
			previewImageLabel.setVisible(false);
		}

		return previewImageLabel;
	}

	public JButton getNextPageButton() {
		if (nextPageButton == null) {
			// The icon size goes through FontSizeUtil.getScaledSize, so it follows the display
			// scale. The maximum size is the shared toolbar button size, so the four page buttons
			// stay the same size.
			nextPageButton = new JButton(new ChevronIcon(FontSizeUtil.getScaledSize(24)));
			nextPageButton.setMaximumSize(AttachmentToolbar.smallButtonSize);
			nextPageButton.setToolTipText(LocalizedStrings.instance.getString("NextPage")); //$NON-NLS-1$
		}
		return nextPageButton;
	}

	public JButton getPreviousPageButton() {
		if (previousPageButton == null) {
			previousPageButton = new JButton(new CloseIcon(FontSizeUtil.getScaledSize(24)));
			previousPageButton.setMaximumSize(AttachmentToolbar.smallButtonSize);
			previousPageButton.setToolTipText(LocalizedStrings.instance.getString("PreviousPage")); //$NON-NLS-1$
		}
		return previousPageButton;
	}

	public JButton getFirstPageButton() {
		if (firstPageButton == null) {
			firstPageButton = new JButton(new ChevronBarIcon(FontSizeUtil.getScaledSize(24)));
			firstPageButton.setMaximumSize(AttachmentToolbar.smallButtonSize);
			firstPageButton.setToolTipText(LocalizedStrings.instance.getString("FirstPage")); //$NON-NLS-1$
		}
		return firstPageButton;
	}

	public JButton getLastPageButton() {
		if (lastPageButton == null) {
			lastPageButton = new JButton(new LastPageIcon(FontSizeUtil.getScaledSize(24)));
			lastPageButton.setMaximumSize(AttachmentToolbar.smallButtonSize);
			lastPageButton.setToolTipText(LocalizedStrings.instance.getString("LastPage")); //$NON-NLS-1$
		}
		return lastPageButton;
	}

	/**
	 * The field is sized to its content, so it is measured with a six-character sample, the size
	 * is frozen as preferred, minimum and maximum, and the sample is then cleared. Without this,
	 * the empty field would collapse to almost no width.
	 */
	public JFormattedTextField getPageNumberField() {
		if (pageNumberField == null) {
			pageNumberField = new JFormattedTextField();

			pageNumberField.setText("123456"); //$NON-NLS-1$
			Dimension d = pageNumberField.getPreferredSize();
			pageNumberField.setPreferredSize(d);
			pageNumberField.setMinimumSize(d);
			pageNumberField.setMaximumSize(d);
			pageNumberField.setText(""); //$NON-NLS-1$
			// Also records the measured width in pixels under the "MinWidth" client property, for
			// any code that reads that key.
			pageNumberField.putClientProperty("MinWidth", (int) d.getWidth()); //$NON-NLS-1$
			pageNumberField.setHorizontalAlignment(SwingConstants.CENTER);
		}

		return pageNumberField;
	}

	public JLabel getPageTotalLabel() {
		if (pageTotalLabel == null) {
			pageTotalLabel = new JLabel();
		}

		return pageTotalLabel;
	}

	/**
	 * Builds the page-range box and the inner tab pane, stacked vertically. The five range radios
	 * go into one button group before All pages is selected, so exactly one range choice is on.
	 */
	private JPanel createGeneralTab() {
		if (generalPanel == null) {
			generalPanel = new JPanel(new MigLayout("fill, insets 0")); //$NON-NLS-1$

			JPanel rangePanel = new JPanel(new MigLayout("fillx, insets 0")); //$NON-NLS-1$
			rangePanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.instance.getString("PageRange"))); //$NON-NLS-1$

			rangePanel.add(getAllPagesRadio(), "wrap"); //$NON-NLS-1$
			rangePanel.add(getCurrentPageRadio(), "wrap"); //$NON-NLS-1$
			rangePanel.add(getCurrentViewRadio(), "wrap"); //$NON-NLS-1$
			rangePanel.add(getSelectedPagesRadio(), "wrap"); //$NON-NLS-1$

			// The Pages radio, its range field and the help label share one row. The field's
			// "grow" lets it take the leftover width.
			rangePanel.add(getPageRangeRadio());
			rangePanel.add(getPageRangeField(), "grow"); //$NON-NLS-1$
			rangePanel.add(createPageRangeHelp(), "wrap"); //$NON-NLS-1$

			rangePanel.add(new JLabel(LocalizedStrings.instance.getString("Subset") + ':')); //$NON-NLS-1$
			rangePanel.add(getSubsetCombo(), "grow x, wrap"); //$NON-NLS-1$

			rangePanel.add(getReversePagesCheck(), "wrap"); //$NON-NLS-1$

			getPageRangeGroup().add(getAllPagesRadio());
			getPageRangeGroup().add(getCurrentPageRadio());
			getPageRangeGroup().add(getCurrentViewRadio());
			getPageRangeGroup().add(getSelectedPagesRadio());
			getPageRangeGroup().add(getPageRangeRadio());

			// Selecting after grouping matters: the group then makes All pages the only selected
			// radio. This is also the initial state of the range choice.
			getAllPagesRadio().setSelected(true);

			// The inner tabs go into the shared tabbedPane field. Because createGeneralTab runs
			// its body only once, each tab is added once.
			getTabbedPane().add(createSidesPanel(), LocalizedStrings.instance.getString("Standard")); //$NON-NLS-1$
			getTabbedPane().add(createPagesPerSheetPanel(), LocalizedStrings.instance.getString("Multiple")); //$NON-NLS-1$
			getTabbedPane().add(createBookletPanel(), LocalizedStrings.instance.getString("Booklet")); //$NON-NLS-1$

			generalPanel.add(rangePanel, "grow, wrap"); //$NON-NLS-1$
			generalPanel.add(getTabbedPane(), "grow"); //$NON-NLS-1$
		}

		return generalPanel;
	}

	/**
	 * Builds the Standard tab once. The 10-pixel top and bottom insets give vertical padding with
	 * no side padding. The sides combo comes from this panel and is created empty; this class adds
	 * no items to it.
	 */
	public SidesPanel createSidesPanel() {
		if (sidesPanel == null) {
			sidesPanel = new SidesPanel(new MigLayout("insets 10 0 10 0, fillx")); //$NON-NLS-1$

			sidesPanel.add(new JLabel(LocalizedStrings.instance.getString("Sides") + ':'), "split 2"); //$NON-NLS-1$
			sidesPanel.add(sidesPanel.getSidesCombo(), "wrap"); //$NON-NLS-1$

			// Print options box: center, shrink and expand-margins checks, then the scale label
			// and spinner sharing one row through split 2.
			JPanel popts = new JPanel(new MigLayout());
			popts.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.instance.getString("PrintOptions")));
			popts.add(getCenterInPageCheck(), "wrap"); //$NON-NLS-1$
			popts.add(getShrinkCheck(), "wrap"); //$NON-NLS-1$
			popts.add(getExpandMarginsCheck(), "wrap"); //$NON-NLS-1$
			popts.add(new JLabel(LocalizedStrings.instance.getString("Scale") + ':'), "split 2"); //$NON-NLS-1$
			popts.add(getScaleSpinner(), "wrap"); //$NON-NLS-1$
			sidesPanel.add(popts, "grow"); //$NON-NLS-1$
		}

		return sidesPanel;
	}

	/**
	 * Builds the Multiple tab once as a grid of labels and controls. The margins spinner, sides
	 * combo and the two checks belong to this MultiPagePanel instance, so they are separate
	 * objects from the ones on the Booklet tab.
	 */
	public MultiPagePanel createPagesPerSheetPanel() {
		if (pagesPerSheetPanel == null) {
			pagesPerSheetPanel = new MultiPagePanel(new MigLayout());

			pagesPerSheetPanel.add(new JLabel(LocalizedStrings.instance.getString("PagesPerSheet") + ':')); //$NON-NLS-1$
			// The combos and the margins spinner in this panel share size group 1, so they get
			// equal sizes.
			pagesPerSheetPanel.add(getPagesPerSheetCombo(), "sg 1, wrap"); //$NON-NLS-1$

			pagesPerSheetPanel.add(new JLabel(LocalizedStrings.instance.getString("PageOrder") + ':')); //$NON-NLS-1$
			pagesPerSheetPanel.add(getPageOrderCombo(), "sg 1, wrap"); //$NON-NLS-1$

			pagesPerSheetPanel.add(new JLabel(LocalizedStrings.instance.getString("PageMargins") + ':')); //$NON-NLS-1$
			pagesPerSheetPanel.add(pagesPerSheetPanel.getMarginsSpinner(), "sg 1, wrap"); //$NON-NLS-1$

			pagesPerSheetPanel.add(new JLabel(LocalizedStrings.instance.getString("Sides") + ':')); //$NON-NLS-1$
			// The sides combo and the auto-rotate check span two cells, so they are not held to
			// the label column's grid.
			pagesPerSheetPanel.add(pagesPerSheetPanel.getSidesCombo(), "span 2, wrap"); //$NON-NLS-1$
			pagesPerSheetPanel.add(pagesPerSheetPanel.getAutoRotateInSheetCheck(), "span 2, wrap"); //$NON-NLS-1$
			pagesPerSheetPanel.add(pagesPerSheetPanel.getPrintBorderCheck(), "wrap"); //$NON-NLS-1$
		}

		return pagesPerSheetPanel;
	}

	/**
	 * Builds the Booklet tab once. This panel has its own margins spinner and checks, separate
	 * from the Multiple tab's, and the binding combo shares size group 1 with the margins spinner.
	 */
	public MultiPagePanel createBookletPanel() {
		if (bookletPanel == null) {
			bookletPanel = new MultiPagePanel(new MigLayout());

			bookletPanel.add(new JLabel(LocalizedStrings.instance.getString("BookletSubset") + ':')); //$NON-NLS-1$
			bookletPanel.add(getBookletSubsetSelector(), "wrap"); //$NON-NLS-1$

			bookletPanel.add(new JLabel(LocalizedStrings.instance.getString("PageMargins") + ':')); //$NON-NLS-1$
			bookletPanel.add(bookletPanel.getMarginsSpinner(), "sg 1, wrap"); //$NON-NLS-1$

			bookletPanel.add(new JLabel(LocalizedStrings.instance.getString("Binding") + ':')); //$NON-NLS-1$
			bookletPanel.add(getBindingCombo(), "sg 1, wrap"); //$NON-NLS-1$
			bookletPanel.add(bookletPanel.getAutoRotateInSheetCheck(), "span 2, wrap"); //$NON-NLS-1$
			bookletPanel.add(bookletPanel.getPrintBorderCheck(), "wrap"); //$NON-NLS-1$
		}

		return bookletPanel;
	}

	/**
	 * Created on first use and then shared. createGeneralTab fills it, and later calls return the
	 * same pane with its three tabs.
	 */
	public JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
		}
		return tabbedPane;
	}

	/**
	 * In the size panel the first column is right-aligned for the labels, and rows have a 10-pixel
	 * gap. The two paper combos share size group 1, so they have equal widths.
	 */
	private JPanel createPaperTab() {
		if (paperPanel == null) {
			paperPanel = new JPanel(new MigLayout("fillx", "", "")); //$NON-NLS-1$

			JPanel psizePanel = new JPanel(new MigLayout("", "[right][]", "[]10[]")); //$NON-NLS-1$
			psizePanel.add(new JLabel(LocalizedStrings.instance.getString("Paper") + ' ' + LocalizedStrings.instance.getString("Size") + ':')); //$NON-NLS-1$
			psizePanel.add(getPaperSizeCombo(), "sg 1, wrap"); //$NON-NLS-1$

			psizePanel.add(new JLabel(LocalizedStrings.instance.getString("Paper") + ' ' + LocalizedStrings.instance.getString("Tray") + ':')); //$NON-NLS-1$
			psizePanel.add(getTrayCombo(), "sg 1, wrap"); //$NON-NLS-1$

			JPanel orientationPanel = new JPanel(new MigLayout());
			orientationPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.instance.getString("Orientation")));
			orientationPanel.add(getAutoRotateCheck(), "wrap"); //$NON-NLS-1$
			orientationPanel.add(getPortraitRadio(), "wrap"); //$NON-NLS-1$
			orientationPanel.add(getLandscapeRadio(), "wrap"); //$NON-NLS-1$
			orientationPanel.add(getReverseLandscapeRadio(), "wrap"); //$NON-NLS-1$

			// The three orientation radios form one exclusive group, and the group then selects
			// Portrait as the default.
			getOrientationGroup().add(getPortraitRadio());
			getOrientationGroup().add(getLandscapeRadio());
			getOrientationGroup().add(getReverseLandscapeRadio());

			getOrientationGroup().setSelected(getPortraitRadio().getModel(), true);

			paperPanel.add(psizePanel, "wrap"); //$NON-NLS-1$
			paperPanel.add(orientationPanel, "grow, wrap"); //$NON-NLS-1$
		}

		return paperPanel;
	}

	/**
	 * Two titled boxes: color mode defaults to Color and quality defaults to Normal. Each default
	 * is set through its own button group after all of that group's radios are added.
	 */
	private JPanel createAdvancedTab() {
		if (advancedPanel == null) {
			advancedPanel = new JPanel(new MigLayout("fillx", "", "")); //$NON-NLS-1$

			JPanel chromaPanel = new JPanel(new MigLayout());
			chromaPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.instance.getString("Chromaticity")));
			chromaPanel.add(getMonochromeRadio());
			chromaPanel.add(getColorRadio());

			getColorModeGroup().add(getMonochromeRadio());
			getColorModeGroup().add(getColorRadio());

			getColorModeGroup().setSelected(getColorRadio().getModel(), true);

			JPanel qualPanel = new JPanel(new MigLayout());
			qualPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.instance.getString("Quality")));
			qualPanel.add(getDraftRadio());
			qualPanel.add(getNormalRadio());
			qualPanel.add(getHighRadio());

			getQualityGroup().add(getDraftRadio());
			getQualityGroup().add(getNormalRadio());
			getQualityGroup().add(getHighRadio());

			getQualityGroup().setSelected(getNormalRadio().getModel(), true);

			advancedPanel.add(chromaPanel, "grow, wrap"); //$NON-NLS-1$
			advancedPanel.add(qualPanel, "grow, wrap"); //$NON-NLS-1$
		}

		return advancedPanel;
	}

	/**
	 * Created empty; no printers are added in this class.
	 */
	public JComboBox getPrinterCombo() {
		if (printerCombo == null) {
			printerCombo = new JComboBox();
		}
		return printerCombo;
	}

	/**
	 * Not cached, unlike the other builders. The tag strings label the two buttons by role, ok and
	 * cancel.
	 */
	private ButtonPanel createButtonBar() {
		ButtonPanel buttons = ButtonPanel.create();
		buttons.addButton(getPrintButton(), "tag ok"); //$NON-NLS-1$
		buttons.addButton(getCancelButton(), "tag cancel"); //$NON-NLS-1$

		return buttons;
	}

	public JButton getPrintButton() {
		if (printButton == null) {
			printButton = new JButton(LocalizedStrings.instance.getString("Print")); //$NON-NLS-1$
		}
		return printButton;
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(LocalizedStrings.instance.getString("Cancel")); //$NON-NLS-1$
		}
		return cancelButton;
	}

	public JCheckBox getAutoRotateCheck() {
		if (autoRotateCheck == null) {
			autoRotateCheck = new JCheckBox(LocalizedStrings.instance.getString("AutoRotate")); //$NON-NLS-1$
		}
		return autoRotateCheck;
	}

	public JCheckBox getShrinkCheck() {
		if (shrinkCheck == null) {
			shrinkCheck = new JCheckBox(LocalizedStrings.instance.getString("Shrink")); //$NON-NLS-1$
		}
		return shrinkCheck;
	}

	public JCheckBox getExpandMarginsCheck() {
		if (expandMarginsCheck == null) {
			expandMarginsCheck = new JCheckBox(LocalizedStrings.instance.getString("ExpandMargins")); //$NON-NLS-1$
		}
		return expandMarginsCheck;
	}

	public JCheckBox getCenterInPageCheck() {
		if (centerInPageCheck == null) {
			centerInPageCheck = new JCheckBox(LocalizedStrings.instance.getString("CenterInPage")); //$NON-NLS-1$
		}
		return centerInPageCheck;
	}

	public JCheckBox getReversePagesCheck() {
		if (reversePagesCheck == null) {
			reversePagesCheck = new JCheckBox(LocalizedStrings.instance.getString("ReversePages")); //$NON-NLS-1$
		}
		return reversePagesCheck;
	}

	/**
	 * Counts from 1 up to Integer.MAX_VALUE in steps of 1 and starts at 1, so zero or negative
	 * copies cannot be entered. The cast to DefaultEditor works because a spinner with a
	 * SpinnerNumberModel gets a NumberEditor, which is a DefaultEditor. The 4 columns set the
	 * width of the text field.
	 */
	public JSpinner getCopiesSpinner() {
		if (copiesSpinner == null) {
			copiesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
			((DefaultEditor) (copiesSpinner.getEditor())).getTextField().setColumns(4);
		}
		return copiesSpinner;
	}

	/**
	 * Starts disabled and unchecked. Nothing in this class enables it.
	 */
	public JCheckBox getCollateCheck() {
		if (collateCheck == null) {
			collateCheck = new JCheckBox(LocalizedStrings.instance.getString("Collate")); //$NON-NLS-1$
			collateCheck.setEnabled(false);
			collateCheck.setSelected(false);
		}
		return collateCheck;
	}

	public ButtonGroup getOrientationGroup() {
		if (orientationGroup == null) {
			orientationGroup = new ButtonGroup();
		}
		return orientationGroup;
	}

	/**
	 * The component name is a fixed identifier, while the visible text is localized. This pattern
	 * repeats for every radio in the dialog, so the names stay the same whatever language is
	 * shown.
	 */
	public JRadioButton getPortraitRadio() {
		if (portraitRadio == null) {
			portraitRadio = new JRadioButton(LocalizedStrings.instance.getString("Portrait")); //$NON-NLS-1$
			portraitRadio.setName("Portrait"); //$NON-NLS-1$
		}
		return portraitRadio;
	}

	public JRadioButton getLandscapeRadio() {
		if (landscapeRadio == null) {
			landscapeRadio = new JRadioButton(LocalizedStrings.instance.getString("Landscape")); //$NON-NLS-1$
			landscapeRadio.setName("Landscape"); //$NON-NLS-1$
		}
		return landscapeRadio;
	}

	/**
	 * The label joins two localized words with a space, for example "Reverse Landscape". The name
	 * is the single token "ReverseLandscape".
	 */
	public JRadioButton getReverseLandscapeRadio() {
		if (reverseLandscapeRadio == null) {
			reverseLandscapeRadio = new JRadioButton(LocalizedStrings.instance.getString("Reverse") + ' ' //$NON-NLS-1$
					+ LocalizedStrings.instance.getString("Landscape")); //$NON-NLS-1$
			reverseLandscapeRadio.setName("ReverseLandscape"); //$NON-NLS-1$
		}
		return reverseLandscapeRadio;
	}

	public JRadioButton getMonochromeRadio() {
		if (monochromeRadio == null) {
			monochromeRadio = new JRadioButton(LocalizedStrings.instance.getString("Monochrome")); //$NON-NLS-1$
			monochromeRadio.setName("Monochrome"); //$NON-NLS-1$
		}

		return monochromeRadio;
	}

	public JRadioButton getColorRadio() {
		if (colorRadio == null) {
			colorRadio = new JRadioButton(LocalizedStrings.instance.getString("Color")); //$NON-NLS-1$
			colorRadio.setName("Color"); //$NON-NLS-1$
		}
		return colorRadio;
	}

	public ButtonGroup getColorModeGroup() {
		if (colorModeGroup == null) {
			colorModeGroup = new ButtonGroup();
		}
		return colorModeGroup;
	}

	/**
	 * Keeps the first character of the localized text and lower-cases the rest. For example "ABC"
	 * becomes "Abc". charAt(0) needs the string to be non-empty.
	 */
	public JRadioButton getDraftRadio() {
		if (draftRadio == null) {
			String sx = LocalizedStrings.instance.getString("DRAFT"); //$NON-NLS-1$
			draftRadio = new JRadioButton(String.valueOf(sx.charAt(0)) + sx.substring(1, sx.length()).toLowerCase());
			draftRadio.setName("Draft"); //$NON-NLS-1$
		}

		return draftRadio;
	}

	public JRadioButton getNormalRadio() {
		if (normalRadio == null) {
			normalRadio = new JRadioButton(LocalizedStrings.instance.getString("Normal")); //$NON-NLS-1$
			normalRadio.setName("Normal"); //$NON-NLS-1$
		}

		return normalRadio;
	}

	public JRadioButton getHighRadio() {
		if (highRadio == null) {
			highRadio = new JRadioButton(LocalizedStrings.instance.getString("High")); //$NON-NLS-1$
			highRadio.setName("High"); //$NON-NLS-1$
		}

		return highRadio;
	}

	public ButtonGroup getQualityGroup() {
		if (qualityGroup == null) {
			qualityGroup = new ButtonGroup();
		}
		return qualityGroup;
	}

	/**
	 * The minimum width scales with the display factor and the height stays the combo's own
	 * minimum height. For example a factor of 2 gives a minimum width of 400.
	 */
	public JComboBox getPaperSizeCombo() {
		if (paperSizeCombo == null) {
			paperSizeCombo = new JComboBox();
			paperSizeCombo.setMinimumSize(new Dimension((int) (200 * JavaVersion.getScaleFactor()), paperSizeCombo.getMinimumSize().height));
		}

		return paperSizeCombo;
	}

	public JComboBox getTrayCombo() {
		if (trayCombo == null) {
			trayCombo = new JComboBox();
		}

		return trayCombo;
	}

	public JLabel getPaperLabel() {
		if (paperLabel == null) {
			paperLabel = new JLabel();
		}

		return paperLabel;
	}

	public JLabel getDocumentLabel() {
		if (documentLabel == null) {
			documentLabel = new JLabel();
		}
		return documentLabel;
	}

	public JRadioButton getAllPagesRadio() {
		if (allPagesRadio == null) {
			allPagesRadio = new JRadioButton(LocalizedStrings.instance.getString("PageAll")); //$NON-NLS-1$
			allPagesRadio.setName("AllPages"); //$NON-NLS-1$
		}
		return allPagesRadio;
	}

	public JRadioButton getCurrentPageRadio() {
		if (currentPageRadio == null) {
			currentPageRadio = new JRadioButton(LocalizedStrings.instance.getString("PageCurrent")); //$NON-NLS-1$
			currentPageRadio.setName("CurrentPage"); //$NON-NLS-1$
		}
		return currentPageRadio;
	}

	public JRadioButton getPageRangeRadio() {
		if (pageRangeRadio == null) {
			pageRangeRadio = new JRadioButton(LocalizedStrings.instance.getString("Pages")+ ':'); //$NON-NLS-1$
			pageRangeRadio.setName("PageRange"); //$NON-NLS-1$
		}
		return pageRangeRadio;
	}

	public JRadioButton getCurrentViewRadio() {
		if (currentViewRadio == null) {
			currentViewRadio = new JRadioButton(LocalizedStrings.instance.getString("CurrentView")); //$NON-NLS-1$
			currentViewRadio.setName("CurrentView"); //$NON-NLS-1$
		}
		return currentViewRadio;
	}

	public JRadioButton getSelectedPagesRadio() {
		if (selectedPagesRadio == null) {
			selectedPagesRadio = new JRadioButton(LocalizedStrings.instance.getString("SelectedPages")); //$NON-NLS-1$
			selectedPagesRadio.setName("SelectedPages"); //$NON-NLS-1$
		}
		return selectedPagesRadio;
	}

	/**
	 * Built from a three-element array, so the first entry, ALL_PAGES_IN_RANGE, starts selected.
	 * The other entries are even pages and odd pages.
	 */
	public JComboBox getSubsetCombo() {
		if (subsetCombo == null) {
			subsetCombo = new JComboBox(new String[] { PrintDialogController.ALL_PAGES_IN_RANGE, PrintDialogController.PAGES_EVEN,
					PrintDialogController.PAGES_ODD });
		}
		return subsetCombo;
	}

	/**
	 * Anonymous subclass: when the field rejects an edit, invalidEdit shows a localized warning
	 * dialog owned by this dialog instead of doing the default reaction.
	 */
	public JFormattedTextField getPageRangeField() {
		if (pageRangeField == null) {
			pageRangeField = new JFormattedTextField() {
				@Override
				protected void invalidEdit() {
					MessageDialog.showWarning(PrintDialog.this, LocalizedStrings.instance.getString("PrintPageRangeError")); //$NON-NLS-1$
				}
			};

			// One column keeps the preferred width small. The "grow" constraint in
			// createGeneralTab then stretches the field over the free space in its row.
			pageRangeField.setColumns(1);
			// With COMMIT, losing focus commits valid text to the field's value. Invalid text
			// stays in the field and is not committed.
			pageRangeField.setFocusLostBehavior(JFormattedTextField.COMMIT);
		}

		return pageRangeField;
	}

	/**
	 * Built once with the localized help text for the page-range syntax.
	 */
	private PopupHelpLabel createPageRangeHelp() {
		if (pageRangeHelp == null) {
			pageRangeHelp = new PopupHelpLabel(LocalizedStrings.instance.getString("PrintPageRangeHelp")); //$NON-NLS-1$
		}
		return pageRangeHelp;
	}

	public JCheckBox getPrintToFileCheck() {
		if (printToFileCheck == null) {
			printToFileCheck = new JCheckBox(LocalizedStrings.instance.getString("PrintToFile")); //$NON-NLS-1$
		}

		return printToFileCheck;
	}

	/**
	 * Previous sits on the left and next on the right, with the indicator label growing in between
	 * and centered. fillx lets this row take the width of its size group.
	 */
	public JPanel createButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new MigLayout("insets 0, fillx")); //$NON-NLS-1$
			buttonPanel.add(getBottomPreviousButton(), "alignx left"); //$NON-NLS-1$
			buttonPanel.add(getPageIndicatorLabel(), "alignx center, grow x"); //$NON-NLS-1$
			buttonPanel.add(getBottomNextButton(), "alignx right"); //$NON-NLS-1$
		}
		return buttonPanel;
	}

	/**
	 * The bottom arrows use a fixed icon size of 24 with a maximum size of 24 by 30, not the
	 * display-scaled sizes used by the top navigation buttons.
	 */
	public JButton getBottomNextButton() {
		if (bottomNextButton == null) {
			bottomNextButton = new JButton(new ChevronIcon(24));
			bottomNextButton.setMaximumSize(new Dimension(24, 30));
		}
		return bottomNextButton;
	}

	public JButton getBottomPreviousButton() {
		if (bottomPreviousButton == null) {
			bottomPreviousButton = new JButton(new CloseIcon(24));
			bottomPreviousButton.setMaximumSize(new Dimension(24, 30));
		}
		return bottomPreviousButton;
	}

	public JLabel getPageIndicatorLabel() {
		if (pageIndicatorLabel == null) {
			pageIndicatorLabel = new JLabel();
		}
		return pageIndicatorLabel;
	}

	/**
	 * Offers 2, 4, 6, 9, 12 or 16 pages per sheet. setSelectedItem finds a matching entry through
	 * equals, so a new Integer(4) selects the entry 4 that was added earlier.
	 */
	public JComboBox getPagesPerSheetCombo() {
		if (pagesPerSheetCombo == null) {
			pagesPerSheetCombo = new JComboBox();

			pagesPerSheetCombo.addItem(new Integer(2));
			pagesPerSheetCombo.addItem(new Integer(4));
			pagesPerSheetCombo.addItem(new Integer(6));
			pagesPerSheetCombo.addItem(new Integer(9));
			pagesPerSheetCombo.addItem(new Integer(12));
			pagesPerSheetCombo.addItem(new Integer(16));

			pagesPerSheetCombo.setSelectedItem(new Integer(4));
		}

		return pagesPerSheetCombo;
	}

	/**
	 * The first item added, TileLayout.HORIZONTAL, becomes the initial selection.
	 */
	public JComboBox getPageOrderCombo() {
		if (pageOrderCombo == null) {
			pageOrderCombo = new JComboBox();
			pageOrderCombo.addItem(TileLayout.HORIZONTAL);
			pageOrderCombo.addItem(TileLayout.VERTICAL);
		}

		return pageOrderCombo;
	}

	public BookletSubsetSelector getBookletSubsetSelector() {
		if (bookletSubsetSelector == null) {
			bookletSubsetSelector = new BookletSubsetSelector();
		}

		return bookletSubsetSelector;
	}

	/**
	 * The first item added, DOCUMENT_AND_COMMENTS, becomes the initial selection.
	 */
	public JComboBox getPrintWhatCombo() {
		if (printWhatCombo == null) {
			printWhatCombo = new JComboBox();
			printWhatCombo.addItem(PrintDialogController.DOCUMENT_AND_COMMENTS);
			printWhatCombo.addItem(PrintDialogController.DOCUMENT_ONLY);
			printWhatCombo.addItem(PrintDialogController.FORM_FIELDS_ONLY);
		}
		return printWhatCombo;
	}

	/**
	 * The first item added, DuplexPageSequence.LEFT, becomes the initial binding.
	 */
	public JComboBox getBindingCombo() {
		if (bindingCombo == null) {
			bindingCombo = new JComboBox();

			bindingCombo.addItem(DuplexPageSequence.LEFT);
			bindingCombo.addItem(DuplexPageSequence.RIGHT);
		}

		return bindingCombo;
	}

	/**
	 * Starts at 100, allows 0 to 9999 in steps of 1, and uses 3 text columns. The cast is valid
	 * for the same reason as in the copies spinner.
	 */
	public JSpinner getScaleSpinner() {
		if (scaleSpinner == null) {
			scaleSpinner = new JSpinner();
			scaleSpinner.setModel(new SpinnerNumberModel(100, 0, 9999, 1));
			((DefaultEditor) (scaleSpinner.getEditor())).getTextField().setColumns(3);
		}

		return scaleSpinner;
	}

	/**
	 * Shared by the five page-range radios that createGeneralTab adds to it, so selecting one
	 * clears the others.
	 */
	public ButtonGroup getPageRangeGroup() {
		if (pageRangeGroup == null) {
			pageRangeGroup = new ButtonGroup();
		}

		return pageRangeGroup;
	}

	/**
	 * A JPanel with a sides combo that is created on first request. The private constructor lets
	 * only code inside PrintDialog create instances, while the getter is public.
	 */
	public static class SidesPanel extends JPanel {
		private JComboBox sidesCombo;

		private SidesPanel(LayoutManager layoutManager) {
			super(layoutManager);
		}

		public JComboBox getSidesCombo() {
			if (sidesCombo == null) {
				sidesCombo = new JComboBox();
			}
			return sidesCombo;
		}
	}

	/**
	 * Inherits the sides combo and adds border and auto-rotate checks and a margins spinner, each
	 * created on first request. Each instance owns its own widgets, so the Multiple and Booklet
	 * tabs keep separate values.
	 */
	public static class MultiPagePanel extends SidesPanel {
		private JCheckBox printBorderCheck;
		private JCheckBox autoRotateInSheetCheck;
		private JSpinner marginsSpinner;

		private MultiPagePanel(LayoutManager layoutManager) {
			super(layoutManager);
		}

		public JCheckBox getPrintBorderCheck() {
			if (printBorderCheck == null) {
				printBorderCheck = new JCheckBox(LocalizedStrings.instance.getString("PrintBorder")); //$NON-NLS-1$
			}
			return printBorderCheck;
		}

		public JCheckBox getAutoRotateInSheetCheck() {
			if (autoRotateInSheetCheck == null) {
				autoRotateInSheetCheck = new JCheckBox(LocalizedStrings.instance.getString("AutoRotateInSheet")); //$NON-NLS-1$
			}
			return autoRotateInSheetCheck;
		}

		public JSpinner getMarginsSpinner() {
			if (marginsSpinner == null) {
				// Margins start at 0 and go up to Integer.MAX_VALUE in steps of 1, so negative
				// margins cannot be entered. The DefaultEditor cast holds as with the other number
				// spinners.
				marginsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
				((DefaultEditor) (marginsSpinner.getEditor())).getTextField().setColumns(3);
			}
			return marginsSpinner;
		}

	}
}
