/*
 * Places previous and next arrow labels on the viewer's layered pane and turns presses on them
 * into viewer actions. A press fires the action once, and RepeatTimer keeps firing it until
 * release. refresh sizes and colours both labels from the current settings and is rerun after
 * settings changes and document loads. layoutButtons hides an arrow with no target and centres
 * both labels at the view's edges. A hidden label keeps its place in the pane but is given a 0 by
 * 0 size.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdfViewer.IconSettings;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.history.HistoryListener;
import com.solvalio.pdfViewer.icons.ArrowCircleIcon;
import com.solvalio.pdfViewer.icons.LeftArrowCircleIcon;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.Timer;

public class NavigationOverlay {
	/**
	 * These are read only when an instance is built, so they must be set before construction;
	 * later changes never reach an existing overlay's events.
	 */
	public static String previousCommand = null;
	public static String nextCommand = null;

	private PDFViewerBean viewer = null;
	private final JLabel previousButton = new JLabel();
	private final JLabel nextButton = new JLabel();
	private final ActionEvent previousEvent = new ActionEvent(previousButton, 0, previousCommand);
	private final ActionEvent nextEvent = new ActionEvent(nextButton, 0, nextCommand);
	/**
	 * computeIconSize returns this when neither touch page icons nor page navigation apply, and
	 * callers then hide both labels.
	 */
	private static final int NO_SIZE = -1;
	private RepeatTimer repeatTimer = null;

	public NavigationOverlay(PDFViewerBean viewer) {
		this.viewer = viewer;
		// The 500 here also sets the initial delay, and setDelay below changes only the gap
		// between ticks, so a held button fires after 500 ms and then every 100 ms.
		repeatTimer = new RepeatTimer(500, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// Fires whichever event the last press stored, so one timer serves both buttons.
				NavigationOverlay.this.viewer.actionPerformed(repeatTimer.pendingEvent);
			}
		});
		repeatTimer.setRepeats(true);
		repeatTimer.setDelay(100);

		PropertyChangeListener listener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				refresh();
			}
		};
		// Both settings feed computeIconSize, so a change can switch the labels between touch
		// size, navigation size and hidden.
		this.viewer
				.addPropertyChangeListener(ViewerSettings.getTouchEnabledKey().toString(), listener);
		this.viewer.addPropertyChangeListener(ViewerSettings.getPageNavigationKey().toString(),
				listener);

		previousButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				previousButton.setIcon(new LeftArrowCircleIcon(computeIconSize(), LeftArrowCircleIcon.DARK_BLUE));
				// Always do at least one single action
				NavigationOverlay.this.viewer.actionPerformed(previousEvent);
				// Repeat the action until the button is released
				repeatTimer.pendingEvent = previousEvent;
				// restart drops any tick still pending from the other button and waits the full
				// initial delay again.
				repeatTimer.restart();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				previousButton.setIcon(new LeftArrowCircleIcon(computeIconSize(), LeftArrowCircleIcon.LIGHT_BLUE));
				repeatTimer.stop();
			}
		});
		this.viewer.getRootPane().getLayeredPane().add(previousButton);

		nextButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				nextButton.setIcon(new ArrowCircleIcon(computeIconSize(),
						ArrowCircleIcon.DARK_BLUE));
				// Always do at least one single action
				NavigationOverlay.this.viewer.actionPerformed(nextEvent);
				// Repeat the action until the button is released
				repeatTimer.pendingEvent = nextEvent;
				repeatTimer.restart();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				nextButton.setIcon(new ArrowCircleIcon(computeIconSize(),
						ArrowCircleIcon.LIGHT_BLUE));
				repeatTimer.stop();
			}
		});
		this.viewer.getRootPane().getLayeredPane().add(nextButton);

		// Only afterDocumentSet acts: the labels stay 0 by 0 while there is no document, and this
		// shows them once one is set.
		this.viewer.addHistoryListener(new HistoryListener() {

			@Override
			public void previousDocument(PDFViewerBean pdfViewer) {
			}

			@Override
			public void nextDocument(PDFViewerBean pdfViewer) {
			}

			@Override
			public void locationChanged(PDFViewerBean pdfViewer, boolean layout) {
			}

			@Override
			public void beforeDocumentSet(PDFViewerBean pdfViewer) {
			}

			@Override
			public void afterDocumentSet(PDFViewerBean pdfViewer) {
				refresh();
			}
		});

		// A new page number can change which arrows have a target, so the hide rules are rechecked
		// on each value change.
		this.viewer.getToolbar().getjtfPage()
				.addPropertyChangeListener("value", new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						layoutButtons();
					}
				});
	}

	public void refresh() {
		// Get icon size if valid
		int size = computeIconSize();
		if (size == NO_SIZE || viewer.getDocument() == null) {
			previousButton.setSize(0, 0);
			nextButton.setSize(0, 0);
		} else {
			previousButton.setIcon(new LeftArrowCircleIcon(size, LeftArrowCircleIcon.LIGHT_BLUE));
			nextButton.setIcon(new ArrowCircleIcon(size,
					ArrowCircleIcon.LIGHT_BLUE));
			previousButton.setSize(previousButton.getPreferredSize());
			nextButton.setSize(nextButton.getPreferredSize());
			layoutButtons();
		}
	}

	private int computeIconSize() {
		if (ViewerSettings.isTouchEnabled(viewer) && IconSettings.useTouchPageIcons()) {
			// With a screen scale of 1.5 this gives 72 pixels, and the branch below gives 48;
			// touch wins when both settings apply.
			return (int) (48 * JavaVersion.getScreenScale());
		} else if (ViewerSettings.showsPageNavigation(viewer)) {
			return (int) (32 * JavaVersion.getScreenScale());
		}
		return NO_SIZE;
	}

	public void layoutButtons() {
		// Make sure the buttons are in the right place
		if (computeIconSize() != NO_SIZE && viewer.getDocument() != null) {
			// See if next or previous buttons should be visible
			if (shouldHidePrevious()) {
				// Sizes change only when a label crosses between hidden and shown, so a shown
				// label keeps the size refresh gave it.
				if (previousButton.getWidth() != 0)
					previousButton.setSize(0, 0);
			} else {
				if (previousButton.getWidth() == 0)
					previousButton.setSize(previousButton.getPreferredSize());
			}

			if (shouldHideNext()) {
				if (nextButton.getWidth() != 0)
					nextButton.setSize(0, 0);
			} else {
				if (nextButton.getWidth() == 0)
					nextButton.setSize(nextButton.getPreferredSize());
			}

			// Position the buttons
			Rectangle visibleRect = viewer.getScrollPane().getViewport().getViewRect();
			// Both labels sit 4 pixels inside the visible rectangle and are centred vertically.
			// With x 0, y 200, width 800, height 600 and 48-pixel labels, previous goes to (4,
			// 476) and next to (748, 476).
			previousButton.setLocation(visibleRect.x + 4, visibleRect.y
					+ (visibleRect.height - previousButton.getHeight()) / 2);
			nextButton.setLocation(visibleRect.x + visibleRect.width
					- nextButton.getWidth() - 4, visibleRect.y
					+ (visibleRect.height - nextButton.getHeight()) / 2);
		}
	}

	private boolean shouldHidePrevious() {
		// Previous is hidden on page 1 in single, continuous and cover modes, on pages 1 and 2 in
		// facing modes, and in any other mode.
		if (viewer.getPageMode() == PDFViewerBean.PAGEMODE_SINGLEPAGE
				|| viewer.getPageMode() == PDFViewerBean.PAGEMODE_CONTINUOUS
				|| viewer.getPageMode() == PDFViewerBean.PAGEMODE_COVER
				|| viewer.getPageMode() == PDFViewerBean.PAGEMODE_COVER_CONTINUOUS) {
			if (viewer.getPageNumber() == 1)
				return true;
			else
				return false;
		} else if (viewer.getPageMode() == PDFViewerBean.PAGEMODE_FACING
				|| viewer.getPageMode() == PDFViewerBean.PAGEMODE_FACING_CONTINUOUS) {
			if (viewer.getPageNumber() <= 2)
				return true;
			else
				return false;
		} else {
			return true;
		}

	}

	private boolean shouldHideNext() {
		if (viewer.getPageMode() == PDFViewerBean.PAGEMODE_SINGLEPAGE
				|| viewer.getPageMode() == PDFViewerBean.PAGEMODE_CONTINUOUS) {
			if (viewer.getPageNumber() == viewer.getDocument().getPageCount())
				return true;
			else
				return false;
		} else if (viewer.getPageMode() == PDFViewerBean.PAGEMODE_COVER
				|| viewer.getPageMode() == PDFViewerBean.PAGEMODE_COVER_CONTINUOUS) {
			// With 8 pages, next is hidden only on page 8; with 7 pages, it is hidden on page 6 or
			// 7.
			if (viewer.getDocument().getPageCount() % 2 == 0) {
				if (viewer.getPageNumber() == viewer.getDocument().getPageCount())
					return true;
				else
					return false;
			} else {
				if (viewer.getPageNumber() >= viewer.getDocument().getPageCount() - 1)
					return true;
				else
					return false;
			}
		} else if (viewer.getPageMode() == PDFViewerBean.PAGEMODE_FACING
				|| viewer.getPageMode() == PDFViewerBean.PAGEMODE_FACING_CONTINUOUS) {
			// The parity rule is the reverse of cover mode: 8 pages hides next on page 7 or 8, and
			// 7 pages hides it only on page 7.
			if (viewer.getDocument().getPageCount() % 2 == 0) {
				if (viewer.getPageNumber() >= viewer.getDocument().getPageCount() - 1)
					return true;
				else
					return false;
			} else {
				if (viewer.getPageNumber() == viewer.getDocument().getPageCount())
					return true;
				else
					return false;
			}
		} else {
			return true;
		}
	}

	// Timer that remembers the event to fire on each tick
	class RepeatTimer extends Timer {
		/**
		 * The press handlers write this just before restart, and each tick reads it.
		 */
		private ActionEvent pendingEvent;

		public RepeatTimer(int delay, ActionListener listener) {
			super(delay, listener);
		}
	}
}
