package com.solvalio.pdf.print;

import com.solvalio.pdf.viewer.ToolGlassPane;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * 
 * This class listens for popup menus to become visible / invisible and restores the cursor to default when appropriate.
 */

public class PopupCursorListener implements PopupMenuListener {

	/**
	 * Target and cursor are saved when the popup opens and restored when it closes; the field is
	 * reset to null afterwards, so a second close does nothing.
	 */
	private Component target = null;
	private Cursor savedCursor = null;
	private boolean hideGlassPane = false;
	
	@Override
	public void popupMenuCanceled(PopupMenuEvent arg0) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
		if (target != null) {
			target.setCursor(savedCursor);
			
			// Hide the glass pane if we made it visible
			if (hideGlassPane) {
				target.setVisible(false);
				hideGlassPane = false;
			}
			
			target = null;
			savedCursor = null;
		}
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
		if (arg0.getSource() instanceof JPopupMenu) {
			Component invoker = ((JPopupMenu) arg0.getSource()).getInvoker();
			

			// If we invoked on an annotation then we should apply the change
			// to the annotation layer
			if (invoker instanceof ToolGlassPane) {
				target = invoker;
				savedCursor = target.getCursor();
				target.setCursor(Cursor.getDefaultCursor());
			// Otherwise, set the glass pane's cursor to the default cursor
			} else {
				// With no root pane, nothing is changed and nothing is restored later.
				JRootPane rootPane = SwingUtilities.getRootPane(invoker);
				if (rootPane != null) {
					
					// For this root pane type the content pane gets the cursor and the glass pane
					// is left alone.
					if (rootPane instanceof ViewerRootPane) {
						target = rootPane.getContentPane();
					} else {
						target = rootPane.getGlassPane();
						// Made non-opaque so showing the glass pane does not hide the window
						// underneath.
						if (target instanceof JComponent)
							((JComponent)target).setOpaque(false);
						
						/**
						 * the glass pane has become visible
						 */
						target.setVisible(true);

						/**
						 * we set a flag to hide it after being done
						 */
						hideGlassPane = true;
					}
					
					savedCursor = target.getCursor();
					target.setCursor(Cursor.getDefaultCursor());
				}
			}
		}
	}

}
