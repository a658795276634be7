/*
 * Lists the document's layers as checkboxes in a scrolling side pane, one per Layer, with a
 * toolbar on top. Ticking a box sets its layer's visibility through actionPerformed.
 * setLayerSelected and updateLayer carry changes the other way, from a layer back onto its box,
 * and both find the box through the layerCheckBoxes map that addLayer fills. clearLayers empties
 * the panel and the map together, so the empty-pane text returns. On macOS a right-click that
 * opens the popup would also toggle the box, so a shared flag stops the checkbox models from
 * changing selection between that press and its release.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.OptionalContentLayer;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.PageFlowLayout;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.LayerPanel;
import com.solvalio.pdfViewer.panels.PanelToolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class LayerListPanel extends AbstractAttachmentPanel implements LayerPanel, ActionListener {
	private AttachmentToolbar toolbar;
	private JPanel checkBoxPanel;
	/**
	 * This maps each layer to its checkbox. setLayerSelected and updateLayer find the checkbox
	 * through this map.
	 */
	protected Hashtable<Layer, JCheckBox> layerCheckBoxes;
	public static final String LAYER_PROPERTY = "Layer";  
	private static final String LAYER_CHANGED_COMMAND = "layerchanged";  
	/**
	 * The flag is set on a macOS popup-trigger press and cleared on every release. While it is
	 * set, the checkbox model ignores setSelected, so the click that opens the menu does not
	 * toggle the layer.
	 */
	boolean suppressToggle = false;

	public LayerListPanel(PDFViewerBean viewer, SidePaneToolBar toggleManager, JPanel cardPanel) {
		super(viewer, toggleManager, cardPanel);
		// Created before the checkbox panel, because that panel's paint reads the map to decide
		// whether to draw the empty text.
		layerCheckBoxes = new Hashtable<Layer, JCheckBox>();

		this.setLayout(new BorderLayout());
		// A zero minimum size lets a surrounding layout that honours minimum sizes shrink the pane
		// fully.
		this.setMinimumSize(new Dimension(0, 0));  

		toolbar = new AttachmentToolbar();
		
		add(toolbar, BorderLayout.PAGE_START);

		JScrollPane chkboxJScrollPane = new JScrollPane();

		checkBoxPanel = new JPanel(){
		
			// The localized "NoLayers" text is drawn over the normal paint only while no checkbox
			// has been registered.
			public void paint(Graphics g) {
				super.paint(g);
				if (layerCheckBoxes.isEmpty()) {
					g.setColor(PdfUtil.emptyTextColor);
					g.drawString(Messages.LocalizedStrings.getString("NoLayers"), 5, g.getFontMetrics().getHeight());  
				}
			}
		};

		checkBoxPanel.setLayout(new PageFlowLayout(10,5,5));
		checkBoxPanel.setBackground(Color.white);
		chkboxJScrollPane.setViewportView(checkBoxPanel);
		this.add(chkboxJScrollPane, BorderLayout.CENTER);
	}
	
	public JPanel getCheckBoxPanel() {
		return checkBoxPanel;
	}

	@Override
	public PanelToolbar getToolbar() {
		return toolbar;
	}

	public JToggleButton getToggleButton(){
		return toggleManager.getLayersButton();
	}
	
	@Override
	protected String getTitle() {
		return LAYERS_PANE;
	}

	public void addLayer(Layer layer) {
		JCheckBox chk = new JCheckBox(layer.getName());

		// Each box gets its own model so that suppressToggle can block selection changes; the
		// default model would always apply them.
		chk.setModel(new JToggleButton.ToggleButtonModel(){
		
			// While suppressToggle is set, programmatic calls such as setLayerSelected are ignored
			// as well.
			public void setSelected(boolean selected) {
				if (!suppressToggle){
					super.setSelected(selected);
				}
			}
		});
		chk.setOpaque(false);
		// The initial state is taken from the layer. setSelected fires no action event, so this
		// does not call back into layer.setVisible.
		chk.setSelected(layer.isVisible());
		// The client property is how actionPerformed finds the layer again from the box that
		// fired.
		chk.putClientProperty(LAYER_PROPERTY, layer);
		chk.addActionListener(this);
		chk.setActionCommand(LAYER_CHANGED_COMMAND);

		// The layer must be an OptionalContentLayer, or this cast fails. A locked layer gets a
		// disabled checkbox.
		chk.setEnabled(!((OptionalContentLayer)layer).isLocked());
		
		chk.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					onPopupTrigger(e);
					// The flag is set after the popup opens and holds until the matching release
					// clears it, so one right-click opens the menu without flipping visibility.
					if (JavaVersion.isMacOS()){
						suppressToggle = true;
					}
				}
			}

			public void mouseReleased(MouseEvent e) {
				// The popup trigger is checked on both press and release, because platforms differ
				// on which event carries it.
				if (e.isPopupTrigger()) onPopupTrigger(e);
				suppressToggle = false;
			}
		});

		// Adding the same layer again replaces its entry. Only the newest box is then reached by
		// setLayerSelected and updateLayer, while the older box stays in the panel.
		layerCheckBoxes.put(layer, chk);

		getCheckBoxPanel().add(chk);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Strings are compared by identity here. This matches because addLayer sets this same
		// constant.
		if (e.getActionCommand() == LAYER_CHANGED_COMMAND) {
			if (e.getSource() instanceof JCheckBox) {
				JCheckBox chk = (JCheckBox) e.getSource();
				Layer layer = (Layer) chk.getClientProperty(LAYER_PROPERTY);
				if (layer != null){
					// Visibility follows the box's new state. A box without the property is
					// ignored.
					layer.setVisible(chk.isSelected());
				}
			}
		}
	}

	/**
	 * Hook for subclasses, called on a press or a release that is the popup trigger; here it does
	 * nothing.
	 */
	protected void onPopupTrigger(MouseEvent e) {
	}

	public void setLayerSelected(Layer optionalContentGroup, boolean newVisibility) {
		// The layer must already have been added. An unknown layer returns null from the map.
		JCheckBox chk = layerCheckBoxes.get(optionalContentGroup);
		chk.setSelected(newVisibility);
	}

	public void clearLayers() {
		getCheckBoxPanel().removeAll();
		// Both the panel and the map are emptied, so the "NoLayers" text shows again.
		layerCheckBoxes.clear();
	}

	public void updateLayer(Layer layer) {
		JCheckBox chk = layerCheckBoxes.get(layer);
		// enabled equal to locked means the checkbox is out of date. Nothing is redone unless the
		// name or the lock state changed.
		if (!chk.getText().equals(layer.getName()) || chk.isEnabled() == layer.isLocked()){
			chk.setText(layer.getName());
			chk.setEnabled(!layer.isLocked());
			
			// Revalidate because a new name can change the box's width and so the flow of the
			// boxes; repaint shows the new text and enabled state.
			getCheckBoxPanel().revalidate();
			getCheckBoxPanel().repaint();
		}
		
	}
}
