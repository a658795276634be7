/*
 * Builds the viewer's main toolbar from lazily created controls: each getter makes its control on
 * first call and returns the same instance afterwards, the constructor calls them all in display
 * order, and the caller later fetches the same controls through the getters to add listeners and
 * fill the page field and magnification list. Buttons come from two small factories that fall back
 * to a text label when no icon is given, and such buttons are marked so the viewer's icon resizing
 * leaves them alone.
 */
package com.solvalio.pdfViewer;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.icons.ArrowCircleIcon;
import com.solvalio.pdfViewer.icons.ChevronBarIcon;
import com.solvalio.pdfViewer.icons.ChevronIcon;
import com.solvalio.pdfViewer.icons.CloseIcon;
import com.solvalio.pdfViewer.icons.GlassesIcon;
import com.solvalio.pdfViewer.icons.LastPageIcon;
import com.solvalio.pdfViewer.icons.LeftArrowCircleIcon;
import com.solvalio.pdfViewer.icons.OpenIcon;
import com.solvalio.pdfViewer.icons.PrinterIcon;
import com.solvalio.pdfViewer.icons.RotateIcon;
import com.solvalio.pdfViewer.icons.SearchIcon;
import com.solvalio.pdfViewer.icons.ZoomCursorIcon;
import com.solvalio.pdfViewer.icons.ZoomIcon;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The viewer's main toolbar: open, print and search; paging with the page number field and the
 * page count; previous and next view; magnification with its list of percentages, actual size and
 * the fits; rotation; the zoom-to-rectangle, loupe and pan-and-zoom tools. PDFViewerBean fills the
 * magnification list and wires each control to its commands.
 */
public class PDFToolbar extends JToolBar {
	/**
	 * Each field stays null until its getter first runs, so other code should go through the
	 * getters, not the fields.
	 */
	private JButton jbOpen;
	private JButton jbPrint;
	private JButton jbSearch;
	private JButton jbPageFirst;
	private JButton jbPageUp;
	private JFormattedTextField jtfPage;
	private JLabel jlTotalPages;
	private JButton jbPageDown;
	private JButton jbPageLast;
	private JButton jbPreviousView;
	private JButton jbNextView;
	private JButton jbMagLess;
	private JComboBox<String> jcbMagnify;
	private JButton jbMagMore;
	private JButton jbActualSize;
	private JButton jbFitToPage;
	private JButton jbFitToWidth;
	private JButton jbRotateCCW;
	private JButton jbRotateCW;
	private JToggleButton jbMagRect;
	private JToggleButton jbLoupe;
	private JToggleButton jbPanAndZoom;

	/**
	 * The order of the add calls is the left-to-right order on screen; separators split it into
	 * file, paging, history, zoom, rotation and tool groups. The toolbar cannot be dragged off.
	 */
	public PDFToolbar() {
		setFloatable(false);
		add(getjbOpen());
		add(getjbPrint());
		add(getjbSearch());
		addSeparator();
		add(getjbPageFirst());
		add(getjbPageUp());
		add(getjtfPage());
		add(getjlTotalPages());
		add(getjbPageDown());
		add(getjbPageLast());
		addSeparator();
		add(getjbPreviousView());
		add(getjbNextView());
		addSeparator();
		add(getjbMagLess());
		add(getjcbMagnify());
		add(getjbMagMore());
		add(getJbActualSize());
		add(getJbFitToPage());
		add(getJbFitToWidth());
		addSeparator();
		add(getjbRotateCCW());
		add(getjbRotateCW());
		addSeparator();
		add(getJbMagRect());
		add(getjbLoupe());
		add(getjbPanAndZoom());
	}

	/**
	 * A button showing the icon, or the text where it has none, with the text as its tooltip.
	 */
	private static JButton createButton(Icon icon, String key) {
		// The message key gives both the label of an icon-less button and the tooltip of every
		// button.
		String text = Messages.getString(key);
		JButton button = icon != null ? new JButton(icon) : new JButton(text);
		button.setToolTipText(text);
		// Not focusable, so a click on the button leaves keyboard focus where it was.
		button.setFocusable(false);
		if (icon == null) {
			// The viewer sizes its toolbar buttons to the icon size; a text button keeps the size
			// of its text.
			button.putClientProperty(FontSizeUtil.DO_NOT_RESIZE_KEY, Boolean.TRUE);
		}
		return button;
	}

	/**
	 * Same rules as createButton, for the buttons that keep a pressed state.
	 */
	private static JToggleButton createToggleButton(Icon icon, String key) {
		String text = Messages.getString(key);
		JToggleButton button = icon != null ? new JToggleButton(icon) : new JToggleButton(text);
		button.setToolTipText(text);
		button.setFocusable(false);
		if (icon == null) {
			button.putClientProperty(FontSizeUtil.DO_NOT_RESIZE_KEY, Boolean.TRUE);
		}
		return button;
	}

	/**
	 * Asks FontSizeUtil for the icon size that matches a base of 16, so the getters that use it
	 * share one scaled size.
	 */
	private static int iconSize() {
		return FontSizeUtil.getIconSize(16);
	}

	public JButton getjbOpen() {
		if (jbOpen == null)
			jbOpen = createButton(new OpenIcon(iconSize()), "Open");
		return jbOpen;
	}

	public JButton getjbPrint() {
		if (jbPrint == null)
			jbPrint = createButton(new PrinterIcon(iconSize()), "Print");
		return jbPrint;
	}

	/**
	 * Built with a fixed 16 rather than iconSize(), as are the paging buttons below.
	 */
	public JButton getjbSearch() {
		if (jbSearch == null)
			jbSearch = createButton(new SearchIcon(16), "Search");
		return jbSearch;
	}

	public JButton getjbPageFirst() {
		if (jbPageFirst == null)
			jbPageFirst = createButton(new ChevronBarIcon(16), "FirstPage");
		return jbPageFirst;
	}

	public JButton getjbPageUp() {
		// Uses the same LeftArrowCircleIcon class as the previous-view button, but at the fixed
		// size.
		if (jbPageUp == null)
			jbPageUp = createButton(new LeftArrowCircleIcon(16, LeftArrowCircleIcon.DARK_BLUE), "PreviousPage");
		return jbPageUp;
	}

	/**
	 * The page number field; the viewer sets its formatter, which shows page labels.
	 */
	public JFormattedTextField getjtfPage() {
		if (jtfPage == null) {
			jtfPage = new JFormattedTextField();
			jtfPage.setColumns(4);
			jtfPage.setHorizontalAlignment(JFormattedTextField.CENTER);
			// Minimum and maximum are pinned to the four-column preferred size, so the toolbar
			// layout neither stretches nor squeezes the field.
			jtfPage.setMinimumSize(jtfPage.getPreferredSize());
			jtfPage.setMaximumSize(jtfPage.getPreferredSize());
			// The viewer keeps the field at least this wide as it resizes it to the page label.
			jtfPage.putClientProperty("MinWidth", jtfPage.getPreferredSize().width); //$NON-NLS-1$
			jtfPage.setToolTipText(Messages.getString("Page"));
		}
		return jtfPage;
	}

	/**
	 * The page count beside the page number field; the viewer sets its text.
	 */
	public JLabel getjlTotalPages() {
		// Starts empty, and nothing in this class sets its text.
		if (jlTotalPages == null)
			jlTotalPages = new JLabel();
		return jlTotalPages;
	}

	public JButton getjbPageDown() {
		if (jbPageDown == null)
			jbPageDown = createButton(new ChevronIcon(16), "NextPage");
		return jbPageDown;
	}

	public JButton getjbPageLast() {
		if (jbPageLast == null)
			jbPageLast = createButton(new LastPageIcon(16), "LastPage");
		return jbPageLast;
	}

	public JButton getjbPreviousView() {
		if (jbPreviousView == null)
			jbPreviousView = createButton(new LeftArrowCircleIcon(iconSize(), LeftArrowCircleIcon.DARK_BLUE), "PreviousView");
		return jbPreviousView;
	}

	public JButton getjbNextView() {
		if (jbNextView == null)
			jbNextView = createButton(new ArrowCircleIcon(iconSize(), ArrowCircleIcon.DARK_BLUE), "NextView");
		return jbNextView;
	}

	/**
	 * The two zoom buttons share ZoomIcon and differ only in its flag: false here, true for zoom
	 * in.
	 */
	public JButton getjbMagLess() {
		if (jbMagLess == null)
			jbMagLess = createButton(new ZoomIcon(iconSize(), false), "ZoomOut");
		return jbMagLess;
	}

	/**
	 * The magnification in percent: the viewer's list of steps, and any value typed in.
	 */
	public JComboBox<String> getjcbMagnify() {
		if (jcbMagnify == null) {
			jcbMagnify = new JComboBox<String>();
			// Editable, so a percentage can be typed in besides the listed ones.
			jcbMagnify.setEditable(true);
			jcbMagnify.setToolTipText(Messages.getString("Magnification"));
			// A fixed width of 80 with the combo's own preferred height, set as preferred, minimum
			// and maximum so the toolbar cannot resize it.
			Dimension size = new Dimension(80, jcbMagnify.getPreferredSize().height);
			jcbMagnify.setPreferredSize(size);
			jcbMagnify.setMinimumSize(size);
			jcbMagnify.setMaximumSize(size);
		}
		return jcbMagnify;
	}

	public JButton getjbMagMore() {
		if (jbMagMore == null)
			jbMagMore = createButton(new ZoomIcon(iconSize(), true), "ZoomIn");
		return jbMagMore;
	}

	public JButton getJbActualSize() {
		if (jbActualSize == null)
			jbActualSize = createButton(null, "ActualSize");
		return jbActualSize;
	}

	public JButton getJbFitToPage() {
		if (jbFitToPage == null)
			jbFitToPage = createButton(null, "ZoomFitPage");
		return jbFitToPage;
	}

	public JButton getJbFitToWidth() {
		if (jbFitToWidth == null)
			jbFitToWidth = createButton(null, "ZoomFitWidth");
		return jbFitToWidth;
	}

	/**
	 * The rotate buttons share RotateIcon and differ only in its flag.
	 */
	public JButton getjbRotateCCW() {
		if (jbRotateCCW == null)
			jbRotateCCW = createButton(new RotateIcon(iconSize(), false), "RotateCounterclockwise");
		return jbRotateCCW;
	}

	public JButton getjbRotateCW() {
		if (jbRotateCW == null)
			jbRotateCW = createButton(new RotateIcon(iconSize(), true), "RotateClockwise");
		return jbRotateCW;
	}

	public JToggleButton getJbMagRect() {
		if (jbMagRect == null)
			jbMagRect = createToggleButton(new ZoomCursorIcon(iconSize(), true), "ZoomTool");
		return jbMagRect;
	}

	public JToggleButton getjbLoupe() {
		if (jbLoupe == null)
			jbLoupe = createToggleButton(new GlassesIcon(iconSize()), "Loupe");
		return jbLoupe;
	}

	public JToggleButton getjbPanAndZoom() {
		// Also text-only, like the fit and actual-size buttons.
		if (jbPanAndZoom == null)
			jbPanAndZoom = createToggleButton(null, "PanAndZoomTool");
		return jbPanAndZoom;
	}
}
