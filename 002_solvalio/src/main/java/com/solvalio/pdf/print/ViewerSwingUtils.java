package com.solvalio.pdf.print;

import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.text.FontLookup;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.UIManager;

public class ViewerSwingUtils {
	
	/**
	 * Applies only under a look and feel whose name contains "windows" that also defines a
	 * TextPane font. Otherwise the area keeps its current font.
	 */
	public static void applyTextPaneFont(JTextArea ed) {
		if (UIManager.getLookAndFeel().getName().toLowerCase().indexOf("windows") >=0 &&
				UIManager.getFont("TextPane.font") != null)
			ed.setFont(UIManager.getFont("TextPane.font"));
	}
	
	/**
	 * Style comes from fontInfo when given, else from defaultFont; size always comes from the
	 * argument. Standard Times, Helvetica and Courier fonts without a lookup match map to Serif,
	 * SansSerif and Monospaced.
	 */
	public static Font deriveDisplayFont(FontBase fontInfo, float size, Font defaultFont){
		int style = fontInfo != null ? fontInfo.getStyleFlags() : defaultFont.getStyle();
		Font displayFont = null;
		if (fontInfo != null && fontInfo.getName() != null) {
			String font = fontInfo.getName();
			// Strip a subset prefix such as "ABCDEF+"; it needs at least one character after the
			// '+'.
			if (font.length() > 7 && font.charAt(6) == '+')
				font = font.substring(7);
			displayFont = FontLookup.findFont(font);
		}
		
		// Fall back to the default font's name, or to a generic family
		// matching a standard base font.
		if (displayFont == null){
			String name = defaultFont.getName();
			
			if( fontInfo != null && fontInfo.isStandard() ) {
				if( fontInfo.getName().toLowerCase().contains("times") ) {
					name = "Serif";
				} else if( fontInfo.getName().toLowerCase().contains("helvetica") ) {
					name = "SansSerif";
				} else if( fontInfo.getName().toLowerCase().contains("courier") ) {
					name = "Monospaced";
				}
			}
			
			// Size 1 is temporary; the deriveFont call below sets the real style and size.
			displayFont = new Font(name, style, 1);
		}
		return displayFont.deriveFont(style, size);
	}

	/**
	 * Shows the message in the popup layer and removes it 2 seconds after it first becomes
	 * visible. The panel stays hidden until it is added, so componentShown starts the timer only
	 * then.
	 */
	public static void showOverlayMessage(final JRootPane rootPane, String message, Rectangle pageBounds) {
		final JPanel textPanel = new JPanel();
		textPanel.setBackground(new Color(48,48,48));
		textPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		JLabel label = new JLabel();
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setForeground(Color.WHITE);
		label.setText(message);
		textPanel.add(label);
		textPanel.setSize(textPanel.getPreferredSize());
		textPanel.setLocation((pageBounds.x + pageBounds.width - textPanel.getWidth())/2,
				(pageBounds.y + pageBounds.height - textPanel.getHeight())/2);
		textPanel.setVisible(false);
		textPanel.addComponentListener(new ComponentAdapter(){
			public void componentShown(ComponentEvent e) {
				// Runs once; the parent check skips removal if the panel is already gone.
				Timer timer = new Timer(2000, new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						Container parent = textPanel.getParent();
						if (parent != null){
							parent.remove(textPanel);
							rootPane.repaint();
						}
					}
				});
				timer.setRepeats(false);
				timer.start();
			}
		});
		rootPane.getLayeredPane().add(textPanel, JLayeredPane.POPUP_LAYER);
		textPanel.setVisible(true);
	}
	
	/**
	 * Increases/Resets the size of the 2 scroll bars (vertical/horizontal) that appear on the sides of the viewer
	 * @param viewer the viewer whose scroll bars are resized
	 * @param increase whether to enlarge the size by half
	 * @param size the base scroll bar thickness
	 */
	public static void resizeScrollBars(PDFViewerBean viewer, boolean increase, double size){
		// Resize vertical scroll bar
		Dimension newVerticalSize = new Dimension();
	    // Only the thickness changes; the length keeps its current value. Example: size 12 with
	    // increase gives 18, without gives 12.
	    newVerticalSize.setSize((increase ? (size * 1.5) : size), viewer.getScrollPane().getVerticalScrollBar().getPreferredSize().getHeight());
	    viewer.getScrollPane().getVerticalScrollBar().setPreferredSize(newVerticalSize); 
		
		// Resize horizontal scroll bar
	    Dimension newHorizontalSize = new Dimension();
	    newHorizontalSize.setSize(viewer.getScrollPane().getHorizontalScrollBar().getWidth(), (increase ? (size * 1.5) : size));
	    viewer.getScrollPane().getHorizontalScrollBar().setPreferredSize(newHorizontalSize);
	}
}
