/*
 * Builds a non-floating toolbar of eleven align, distribute and resize buttons for annotations and
 * keeps their enabled state in step with the annotation selection of the current notes bean. A
 * selection listener on the bean's annotation manager calls updateButtonStates when a component is
 * selected and updateEnabledState when components are deselected. Each click carries an "Align" or
 * "Resize" action command and is passed to a new AnnotationContextMenuController. The getters
 * create the buttons lazily, and a list keeps them so they can be looked up by their localized
 * name.
 */
package com.solvalio.pdfNotes;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.IAnnotSelectionListener;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.util.AnnotationUtils;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdfNotes.contextmenus.handlers.AnnotationContextMenuController;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfNotes.icons.AlignBothIcon;
import com.solvalio.pdfNotes.icons.AlignBottomIcon;
import com.solvalio.pdfNotes.icons.AlignCenterIcon;
import com.solvalio.pdfNotes.icons.AlignHeightIcon;
import com.solvalio.pdfNotes.icons.AlignLeftIcon;
import com.solvalio.pdfNotes.icons.AlignMiddleIcon;
import com.solvalio.pdfNotes.icons.AlignRightIcon;
import com.solvalio.pdfNotes.icons.AlignTopIcon;
import com.solvalio.pdfNotes.icons.AlignWidthIcon;
import com.solvalio.pdfNotes.icons.DistributeIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class AnnotAlignmentToolbar  extends JToolBar{

	/**
	 * The bean whose annotation manager supplies the selection; setNotesBean swaps it.
	 */
	private PDFNotesBean notesBean;
	private JButton jbLeft = null;
	private JButton jbCenter = null;
	private JButton jbRight = null;
	
	private JButton jbTop = null;
	private JButton jbMiddle = null;
	private JButton jbBottom = null;
	
	private JButton jbDistrHoriz = null;
	private JButton jbDistrVert = null;
	
	private JButton jbWidth = null;
	private JButton jbHeight = null;
	private JButton jbBoth = null;
	
	/**
	 * Every button in the order it was added to the toolbar; getButtonByName searches it.
	 */
	private Vector<JButton> buttons = new Vector<JButton>();

	/**
	 * A new selection re-checks all buttons, while a deselection may disable them all.
	 */
	private IAnnotSelectionListener selectionListener = new IAnnotSelectionListener(){

		public void componentSelected(AnnotationComponent annotComp) {
			updateButtonStates();
		}

		public void componentsDeselected(Vector<AnnotationComponent> deselected) {
			updateEnabledState(deselected);
		}
	};
	
	/**
	 * One listener shared by all eleven buttons; the action command, not the source, decides
	 * whether the click is forwarded.
	 */
	private ActionListener buttonActionListener = new ActionListener(){

		public void actionPerformed(ActionEvent e) {
			onButtonAction(e);
		}
	};
	
	// The toolbar widget
	public AnnotAlignmentToolbar(PDFNotesBean bean){
		// The bean has to be set before setupButtons, which registers the selection listener on
		// this bean's annotation manager.
		this.notesBean = bean;
		setupButtons();
	}

	/**
	 * Moves the selection listener from the old bean's manager to the new one, so events from the
	 * old document stop updating these buttons. Requires the current bean to be non-null and its
	 * manager to be an AnnotationSelectionManager.
	 */
	void setNotesBean(PDFNotesBean notesBean) {
		((AnnotationSelectionManager) this.notesBean.getAnnotationManager()).removeSelectionListener(selectionListener);
		
		this.notesBean = notesBean;
		this.notesBean.getAnnotationManager().addSelectionListener(selectionListener);
		
		// Refreshes at once so the buttons follow the new bean's current selection instead of the
		// old one's.
		updateButtonStates();
	}

	/**
	 * Adds the buttons in toolbar order (horizontal align, vertical align, distribute, resize) and
	 * then wires the listeners; since each getter builds its button only once, the later calls
	 * return the instances already added.
	 */
	private void setupButtons(){
		// Add buttons
		addButton(getJbLeft());
		addButton(getJbCenter());
		addButton(getJbRight());
	
		addButton(getJbTop());
		addButton(getJbMiddle());
		addButton(getJbBottom());
		
		addButton(getJbDistrHoriz());
		addButton(getJbDistrVert());
		
		addButton(getJbWidth());
		addButton(getJbHeight());
		addButton(getJbBoth());
		
		// Listen for selections changes
		notesBean.getAnnotationManager().addSelectionListener(selectionListener);
	
		// The three align, three vertical and two distribute buttons send "Align", and the three
		// size buttons below send "Resize"; these are the two commands onButtonAction forwards.
		getJbLeft().addActionListener(buttonActionListener);
		getJbLeft().setActionCommand("Align"); 
		
		getJbCenter().addActionListener(buttonActionListener);
		getJbCenter().setActionCommand("Align"); 
		
		getJbRight().addActionListener(buttonActionListener);
		getJbRight().setActionCommand("Align"); 
		
		getJbTop().addActionListener(buttonActionListener);
		getJbTop().setActionCommand("Align"); 
		
		getJbMiddle().addActionListener(buttonActionListener);
		getJbMiddle().setActionCommand("Align"); 
		
		getJbBottom().addActionListener(buttonActionListener);
		getJbBottom().setActionCommand("Align"); 
		
		getJbDistrHoriz().addActionListener(buttonActionListener);
		getJbDistrHoriz().setActionCommand("Align"); 
		
		getJbDistrVert().addActionListener(buttonActionListener);
		getJbDistrVert().setActionCommand("Align"); 
		
		getJbWidth().addActionListener(buttonActionListener);
		getJbWidth().setActionCommand("Resize"); 
		
		getJbHeight().addActionListener(buttonActionListener);
		getJbHeight().setActionCommand("Resize"); 
		
		getJbBoth().addActionListener(buttonActionListener);
		getJbBoth().setActionCommand("Resize"); 
		
		// Stops the toolbar from being dragged out of its container.
		this.setFloatable(false);
	}

	private void onButtonAction(ActionEvent e) {
		// Other commands are ignored, and the controller is built from the current bean, so it
		// follows whichever bean setNotesBean installed last.
		if (e.getActionCommand() == "Align" || e.getActionCommand() == "Resize") {
			// A new annotation context menu controller acts on every click, so it holds no state
			// between clicks.
			new AnnotationContextMenuController(notesBean).actionPerformed(e);
		}
	}

	private void updateEnabledState(Vector<AnnotationComponent> deselected) {
		// Disables everything when at most one component stays selected, or when called with null,
		// which updateButtonStates uses to force this branch; otherwise the rest of the selection
		// is re-checked, e.g. deselecting one of three leaves two and re-evaluates the buttons.
		if (notesBean.getAnnotationManager().getSelectedComponents().size() <= 1 || deselected == null) {
			getJbLeft().setEnabled(false);
			getJbCenter().setEnabled(false);
			getJbRight().setEnabled(false);

			getJbTop().setEnabled(false);
			getJbMiddle().setEnabled(false);
			getJbBottom().setEnabled(false);
			
			getJbDistrHoriz().setEnabled(false);
			getJbDistrVert().setEnabled(false);
			
			getJbWidth().setEnabled(false);
			getJbHeight().setEnabled(false);
			getJbBoth().setEnabled(false);
		} else {
			updateButtonStates();
		}
	}

	private void updateButtonStates() {
		// Does nothing with one or no selected component and leaves the buttons as they were; the
		// disabling for that case comes through updateEnabledState.
		Vector<AnnotationComponent> comps = notesBean.getAnnotationManager().getSelectedComponents();

		if (comps.size() > 1) {
			// Every selected annotation must belong to the bean's document; the loop stops at the
			// first one that does not, and then all buttons are disabled.
			boolean allArePresentOnThisDocument = true;
			
			for (int i = 0; i < comps.size(); i++) {
				BaseAnnotation a2 = comps.get(i).getAnnotation();
				allArePresentOnThisDocument = AnnotationUtils.isInDocument(a2, notesBean.getDocument());
				if (allArePresentOnThisDocument == false)
					break;
			}

			if (allArePresentOnThisDocument == false) {
				updateEnabledState(null);
			} else {
				getJbLeft().setEnabled(true);
				getJbCenter().setEnabled(true);
				getJbRight().setEnabled(true);

				getJbTop().setEnabled(true);
				getJbMiddle().setEnabled(true);
				getJbBottom().setEnabled(true);

				// Distribution needs at least three components: with two selected the align and
				// resize buttons turn on but both distribute buttons stay off, and with three all
				// eleven are enabled.
				getJbDistrHoriz().setEnabled(comps.size() > 2);
				getJbDistrVert().setEnabled(comps.size() > 2);
				
				getJbWidth().setEnabled(true);
				getJbHeight().setEnabled(true);
				getJbBoth().setEnabled(true);
			}

			repaint();
		}
	}
	
	/**
	 * Matches the localized name set in each getter, so the text to pass depends on the active
	 * string resources; returns null when no button matches.
	 */
	public JButton getButtonByName(String name){
		for (int i = 0; i < buttons.size(); i++){
			if (PdfUtil.isEqual(buttons.get(i).getName(), name)){
				return buttons.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Keeps the list and the toolbar's children in the same order.
	 */
	private void addButton(JButton button) {
		buttons.add(button);
		add(button);
	}

	/**
	 * Each getter builds its button once, disabled and unfocusable with a 24-size icon, and then
	 * returns the cached instance; the same localized text serves as name and tooltip. Left and
	 * Right read it from Messages, the others from NotesStringResources.
	 */
	public JButton getJbLeft() {
		if (jbLeft == null) {
			jbLeft = new HoverButton();
			jbLeft.setName(Messages.INSTANCE.getString("Left"));
			jbLeft.setToolTipText(Messages.INSTANCE.getString("Left"));
			jbLeft.setIcon(new AlignLeftIcon(24));
			jbLeft.setEnabled(false);
			jbLeft.setFocusable(false);
		}
		return jbLeft;
	}
	
	public JButton getJbCenter() {
		if (jbCenter == null) {
			jbCenter = new HoverButton();
			
			jbCenter.setName(NotesStringResources.INSTANCE.getString("Center"));
			jbCenter.setToolTipText(NotesStringResources.INSTANCE.getString("Center"));
			jbCenter.setIcon(new AlignCenterIcon(24));
			jbCenter.setEnabled(false);
			jbCenter.setFocusable(false);
		}
		return jbCenter;
	}
	
	public JButton getJbRight() {
		if (jbRight == null) {
			jbRight = new HoverButton();
			jbRight.setName(Messages.INSTANCE.getString("Right"));
			jbRight.setToolTipText(Messages.INSTANCE.getString("Right"));
			jbRight.setIcon(new AlignRightIcon(24));
			jbRight.setEnabled(false);
			jbRight.setFocusable(false);
		}
		return jbRight;
	}
	
	public JButton getJbTop() {
		if (jbTop == null) {
			jbTop = new HoverButton();
			
			jbTop.setName(NotesStringResources.INSTANCE.getString("Top"));
			jbTop.setToolTipText(NotesStringResources.INSTANCE.getString("Top"));
			jbTop.setIcon(new AlignTopIcon(24));
			jbTop.setEnabled(false);
			jbTop.setFocusable(false);
		}
		return jbTop;
	}
	
	public JButton getJbMiddle() {
		if (jbMiddle == null) {
			jbMiddle = new HoverButton();
			
			jbMiddle.setName(NotesStringResources.INSTANCE.getString("Middle"));
			jbMiddle.setToolTipText(NotesStringResources.INSTANCE.getString("Middle"));
			jbMiddle.setIcon(new AlignMiddleIcon(24));
			jbMiddle.setEnabled(false);
			jbMiddle.setFocusable(false);
		}
		return jbMiddle;
	}
	
	public JButton getJbBottom() {
		if (jbBottom == null) {
			jbBottom = new HoverButton();
			
			jbBottom.setName(NotesStringResources.INSTANCE.getString("Bottom"));
			jbBottom.setToolTipText(NotesStringResources.INSTANCE.getString("Bottom"));
			jbBottom.setIcon(new AlignBottomIcon(24));
			jbBottom.setEnabled(false);
			jbBottom.setFocusable(false);
		}
		return jbBottom;
	}

	public JButton getJbDistrHoriz() {
		if (jbDistrHoriz == null) {
			jbDistrHoriz = new HoverButton();
			
			// The name joins two resource strings with " - ", so getButtonByName needs that exact
			// combined text.
			jbDistrHoriz.setName(NotesStringResources.INSTANCE.getString("Distribute") + " - " + NotesStringResources.INSTANCE.getString("Horizontally"));
			jbDistrHoriz.setToolTipText(NotesStringResources.INSTANCE.getString("Distribute") + " - " + NotesStringResources.INSTANCE.getString("Horizontally"));
			// The icon class is the same one the vertical button uses, with this flag false here
			// and true there.
			jbDistrHoriz.setIcon(new DistributeIcon(24, false));
			jbDistrHoriz.setEnabled(false);
			jbDistrHoriz.setFocusable(false);
		}
		return jbDistrHoriz;
	}

	public JButton getJbDistrVert() {
		if (jbDistrVert == null) {
			jbDistrVert = new HoverButton();
			
			jbDistrVert.setName(NotesStringResources.INSTANCE.getString("Distribute") + " - " + NotesStringResources.INSTANCE.getString("Vertically"));
			jbDistrVert.setToolTipText(NotesStringResources.INSTANCE.getString("Distribute") + " - " + NotesStringResources.INSTANCE.getString("Vertically"));
			jbDistrVert.setIcon(new DistributeIcon(24, true));
			jbDistrVert.setEnabled(false);
			jbDistrVert.setFocusable(false);
		}
		return jbDistrVert;
	}

	public JButton getJbWidth() {
		if (jbWidth == null) {
			jbWidth = new HoverButton();
			
			jbWidth.setName(NotesStringResources.INSTANCE.getString("AlignWidth"));
			jbWidth.setToolTipText(NotesStringResources.INSTANCE.getString("AlignWidth"));
			jbWidth.setIcon(new AlignWidthIcon(24));
			jbWidth.setEnabled(false);
			jbWidth.setFocusable(false);
		}
		return jbWidth;
	}

	public JButton getJbHeight() {
		if (jbHeight == null ) {
			jbHeight = new HoverButton();
			
			jbHeight.setName(NotesStringResources.INSTANCE.getString("AlignHeight"));
			jbHeight.setToolTipText(NotesStringResources.INSTANCE.getString("AlignHeight"));
			jbHeight.setIcon(new AlignHeightIcon(24));
			jbHeight.setEnabled(false);
			jbHeight.setFocusable(false);
		}
		return jbHeight;
	}
	
	public JButton getJbBoth() {
		if (jbBoth == null) {
			jbBoth = new HoverButton();
			
			jbBoth.setName(NotesStringResources.INSTANCE.getString("AlignBoth"));
			jbBoth.setToolTipText(NotesStringResources.INSTANCE.getString("AlignBoth"));
			jbBoth.setIcon(new AlignBothIcon(24));
			jbBoth.setEnabled(false);
			jbBoth.setFocusable(false);
		}
		return jbBoth;
	}
	
}
