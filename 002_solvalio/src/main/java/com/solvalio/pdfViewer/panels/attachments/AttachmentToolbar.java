/*
 * Builds a bordered panel toolbar with two non-floating horizontal toolbars: a center one for
 * panel actions and an east one holding the close button, plus an optional title label on the
 * west. The sub-toolbars and the close button are created lazily by their getters and cached, so
 * the constructor and callers share the same instances. getButtons reads the buttons back from
 * both toolbars for the PanelToolbar contract.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdfViewer.icons.CloseIcon;
import com.solvalio.pdfViewer.panels.PanelToolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class AttachmentToolbar extends JPanel implements PanelToolbar {
	private JToolBar centerToolbar;
	private JToolBar eastToolbar;
	private HoverButton closeButton;
	
	/**
	 * The padding is 4 pixels times the scale factor, truncated. At a factor of 1.5 it is 6, so
	 * smallButtonSize becomes scale(16) + 6 in both dimensions.
	 */
	public final static int iconPadding = (int) (4 * JavaVersion.getScaleFactor());
	public final static Dimension smallButtonSize = new Dimension(FontSizeUtil.scale(16) + iconPadding, FontSizeUtil.scale(16) + iconPadding);
	public final static Dimension largeButtonSize = new Dimension(FontSizeUtil.scale(24) + iconPadding, FontSizeUtil.scale(24) + iconPadding);
	
	public AttachmentToolbar() {
		setLayout(new BorderLayout());
		// The matte border draws only the top, left and right edges. Java version 4 with the Metal
		// look and feel gets a gray edge; all other cases get light gray.
		if (JavaVersion.getVersion() == 4 && UIManager.getLookAndFeel().getName().equals("Metal")) {
			setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Color.gray));
		} else {
			setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Color.lightGray));
		}
		add(getCenterToolbar(), BorderLayout.CENTER);
		add(getEastToolbar(), BorderLayout.EAST);
		
		getEastToolbar().add(getCloseButton());
	}

	/**
	 * A toolbar that shows the title of its panel to the left of the panel actions.
	 */
	public AttachmentToolbar(String title) {
		// this() runs first so the center and east toolbars are in place before the title is added
		// to the west slot.
		this();
		JLabel titleLabel = new JLabel(title);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, iconPadding, 0, iconPadding));
		add(titleLabel, BorderLayout.WEST);
	}
	
	public JToolBar getCenterToolbar() {
		if (centerToolbar == null) {
			centerToolbar = new JToolBar();
			centerToolbar.setFloatable(false);
			centerToolbar.setLayout(new BoxLayout(centerToolbar, BoxLayout.X_AXIS));
		}
		return centerToolbar;
	}
	
	public JToolBar getEastToolbar() {
		if (eastToolbar == null) {
			eastToolbar = new JToolBar();
			eastToolbar.setFloatable(false);
			eastToolbar.setLayout(new BoxLayout(eastToolbar, BoxLayout.X_AXIS));
		}
		return eastToolbar;
	}
	
	@Override
	public JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new HoverButton(smallButtonSize);
			closeButton.setToolTipText(Messages.LocalizedStrings.getString("Close"));
			closeButton.setIcon(new CloseIcon(FontSizeUtil.scale(16)));
		}
		return closeButton;
	}
	
	/**
	 * Returns the buttons of the center toolbar followed by those of the east toolbar.
	 * @return The buttons on the toolbars.
	 */
	@Override
	public List<Component> getButtons() {
		List<Component> comps = new ArrayList<Component>();
		JToolBar centerToolbar = getCenterToolbar();
		// Only AbstractButton components are collected, so separators or labels in either toolbar
		// are skipped. Center buttons precede east buttons, which include the close button.
		for (int p = 0; p < centerToolbar.getComponentCount(); p++) {
			Component c = centerToolbar.getComponent(p);
			if (c instanceof AbstractButton) {
				comps.add(c);
			}
		}
		
		JToolBar tb = getEastToolbar();
		for (int p = 0; p < tb.getComponentCount(); p++) {
			Component c = tb.getComponent(p);
			if (c instanceof AbstractButton) {
				comps.add(c);
			}
		}
		
		return comps;
	}
}
