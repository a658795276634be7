/*
 * Shows a list of PDF actions with Add, Edit and Remove buttons, and keeps the list model, the
 * shared triggerNames vector and the TriggerCellRenderer in step so that each action stays paired
 * with its trigger name. load must run with a non-null parent window before the buttons do
 * anything, because it installs the DefaultListModel and the renderer that the other methods cast
 * to. Add and Edit open an ActionDialogController; a result of 0 inserts or replaces the action in
 * the list. A result of 3 is passed to the registered ActionChangeListeners instead. When triggers
 * are tracked, insertionIndex keeps actions grouped by trigger in a fixed order for each
 * triggerType.
 */
package com.solvalio.pdfNotes.dialogs;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.editors.TriggerCellRenderer;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class ActionListPanel extends JPanel implements ActionListener,
		MouseListener {
	private Window parentWindow;
	protected IPDFDocument document;
	protected boolean initialized = false;
	private PDFViewerBean viewer;
	private final String editCommand = "Edit";
	private final String addCommand = "Add";
	private final String removeCommand = "Remove";
	private JScrollPane scrollPane = null;
	private JList list = null;
	private JButton editButton = null;
	private JButton addButton = null;
	private JButton removeButton = null;
	/**
	 * Stays null when load gets a null trigger, and every trigger-aware branch checks for null.
	 * Its positions match list model indexes, which is why editAction reads
	 * triggerNames.get(index) for the selected row.
	 */
	private Vector<String> triggerNames = null;
	
	/**
	 * Stays -1 until load receives a non-null trigger. The value 2 caps the list at six actions,
	 * and insertionIndex uses this field to choose its ordering rules.
	 */
	private int triggerType = -1;
	
	public interface ActionChangeListener {
		public void actionChanged (Action action, String trigger);
	}
	
	/**
	 * Listeners are told when a dialog returns 3. They are not told about inserts, replacements or
	 * removals.
	 */
	private List<ActionChangeListener> listeners = new Vector<ActionChangeListener>();
	
	public ActionListPanel() {
		// Builds the components eagerly through the lazy getters, so the list and buttons exist
		// before load is called.
		layoutComponents();
	}

	/**
	 * Does nothing when parent is null: no model is installed and initialized stays false. Each
	 * action is paired with the same trigger, so every entry loaded together shares one trigger
	 * name.
	 */
	public void load(Window parent, PDFViewerBean viewer, List<Action> actions,
			IPDFDocument document, String trigger, int triggerType) {
		this.document = document;
		this.viewer = viewer;
		Vector<Action> a = new Vector<Action>();
		if (trigger != null) {
			triggerNames = new Vector<String>();
			this.triggerType = triggerType;
		}
		
		if (parent != null) {
			parentWindow = parent;
			// A fresh model replaces any earlier contents. The renderer gets its own copy of the
			// actions in vector a and the same triggerNames vector.
			DefaultListModel model = new DefaultListModel();
			if (actions != null) {
				for (int i = 0; i < actions.size(); i++) {
					model.addElement(actions.get(i));
					a.add(actions.get(i));
					if (triggerNames != null) {
						triggerNames.add(trigger);
					}
				}
			}
			getList().setModel(model);
			getList().setCellRenderer(new TriggerCellRenderer(a, triggerNames));
			// Selecting the first row is what enables Edit and Remove; an empty list leaves both
			// as they were.
			if (model.size() > 0) {
				getList().setSelectedIndex(0);
				getEditButton().setEnabled(true);
				getRemoveButton().setEnabled(true);
			}
			initialized = true;
		}
	}
	
	/**
	 * Requires an earlier load with a parent, because the cast to DefaultListModel fails on the
	 * plain model a new JList starts with. New rows go at the end, at triggerNames.size(), and not
	 * at their trigger group's position.
	 */
	public void addActions (List<Action> actions, String trigger) {
		DefaultListModel model = (DefaultListModel) getList().getModel();
		
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				model.addElement(actions.get(i));
				if (triggerNames != null) {
					((TriggerCellRenderer)getList().getCellRenderer()).insertItem(actions.get(i), trigger, triggerNames.size());
				}
			}
		}
		if (model.size() > 0) {
			getList().setSelectedIndex(0);
			getEditButton().setEnabled(true);
			getRemoveButton().setEnabled(true);
		}
		
		// With triggerType 2, for example, five actions plus one added gives size 6, so Add is
		// disabled.
		if (triggerType == 2) {
			getAddButton().setEnabled(model.size() != 6);
		}
		
	}

	protected void layoutComponents() {
		setLayout(new MigLayout("fill, insets 0 0 0 0"));

		// The minimum width of 250 is multiplied by the screen scale, so a scale of 2 gives 500.
		// The "sg buttons" size group makes all three buttons the same size.
		add(getScrollPane(),
				"w n:" + (int)(250 * JavaVersion.getScreenScale()) + ", h n:200, grow, wrap");
		add(getAddButton(), "split, center, sg buttons");
		add(getEditButton(), "split, sg buttons");
		add(getRemoveButton(), "sg buttons, wrap");
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getList());
		}
		return scrollPane;
	}

	public JList getList() {
		if (list == null) {
			list = new JList();
			list.addMouseListener(this);
			// Single selection matters because edit and remove work on the one index from
			// getSelectedIndex.
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		return list;
	}

	protected JButton getEditButton() {
		if (editButton == null) {
			editButton = new JButton(
					Resources.Messages.getString("Edit"));
			editButton
					.setToolTipText(Resources.Messages.getString(
							"EditAction"));
			editButton.setActionCommand(editCommand);
			editButton.addActionListener(this);
			// Edit and Remove start disabled until a selection exists; Add starts enabled.
			editButton.setEnabled(false);
		}
		return editButton;
	}

	protected JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton(
					Resources.Messages.getString("Add"));
			addButton.setToolTipText(Resources.Messages.getString(
					"AddAction"));
			addButton.setActionCommand(addCommand);
			addButton.addActionListener(this);
		}
		return addButton;
	}

	protected JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton(
					Resources.Messages.getString(
							"Remove"));
			removeButton.setToolTipText(Resources.Messages
					.getString("RemoveAction"));
			removeButton.setActionCommand(removeCommand);
			removeButton.addActionListener(this);
			removeButton.setEnabled(false);
		}
		return removeButton;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Ignores clicks until load has installed the model and renderer that the handlers cast
		// to.
		if (!initialized)
			return;

		// Compares by reference. This works because each button's action command is the same final
		// String field compared here.
		if (e.getActionCommand() == addCommand) {
			addAction();
		} else if (e.getActionCommand() == editCommand) {
			editAction();
		} else if (e.getActionCommand() == removeCommand) {
			removeAction();
		}
	}

	protected void addAction() {
		ActionDialogController ad = new ActionDialogController();
		// The dialog starts from the viewer's current location, with zoom mode forced to 4, as a
		// default go-to-page action.
		GotoPageAction gpa = viewer.getCurrentLocation();
		gpa.setZoomMode(4);

		int i = ad.showDialog(parentWindow, gpa, document, null, triggerType, viewer, true,
				triggerNames);
		if (i == 0) {
			insertItem(ad, ad.getAction());
		} else if (i == 3) {
			for (ActionChangeListener listener : listeners) {
				listener.actionChanged(null, ad.getTriggerType());
			}
		}
	}

	/**
	 * Without triggers the action is appended at the end. With triggers the renderer is updated at
	 * the same index before the model, so both stay aligned.
	 */
	protected void insertItem(ActionDialogController ad, Object a) {
		DefaultListModel model = (DefaultListModel) getList().getModel();
		int index = model.getSize();
		
		if (triggerNames != null) {
			index = insertionIndex(ad.getTriggerType());
			((TriggerCellRenderer)getList().getCellRenderer()).insertItem(a, ad.getTriggerType(), index);
		}
		model.add(index, a);

		getList().setSelectedValue(a, true);
		getEditButton().setEnabled(true);
		getRemoveButton().setEnabled(true);
		
		if (triggerType == 2) {
			getAddButton().setEnabled(model.size() != 6);
		}
	}

	/**
	 * Returns silently when nothing is selected. The remove button's enabled state is passed on to
	 * the dialog as its flag, where addAction always passes true.
	 */
	protected void editAction() {
		int index = getList().getSelectedIndex();
		if (index != -1) {
			Action a = (Action) getList().getSelectedValue();
			ActionDialogController ad = new ActionDialogController();
			int i;
			String k = null;
			if (triggerNames != null){
				k = triggerNames.get(index).toString();
				i = ad.showDialog(parentWindow, a, document,  k, triggerType, viewer, getRemoveButton().isEnabled(),
						triggerNames);
			} else {
				i = ad.showDialog(parentWindow, a, document, null, triggerType, viewer, getRemoveButton().isEnabled(),
						triggerNames);
			}
			if (i == 0) {
				replaceItem(ad, ad.getAction(), index);
			} else if (i == 3) {
				for (ActionChangeListener listener : listeners) {
					listener.actionChanged(a, ad.getTriggerType());
				}
			}
		}
		
	}

	/**
	 * The new action first overwrites the old row. If the dialog changed the trigger, the row is
	 * moved: it is removed from both model and renderer, then reinserted at the new trigger's
	 * group position. An unchanged trigger only updates the renderer in place.
	 */
	protected void replaceItem(ActionDialogController ad, Object a, int index) {
		DefaultListModel model = (DefaultListModel) getList().getModel();
		model.setElementAt(a, index);
		
		if (triggerNames != null) {
			String currentTrigger = triggerNames.get(index);
			if (!PdfUtil.areEqual((Object) currentTrigger, (Object) ad.getTriggerType())){
				model.remove(index);
				((TriggerCellRenderer)getList().getCellRenderer()).remove(index);
				index = insertionIndex(ad.getTriggerType());
				model.add(index, ad.getAction());
				
				((TriggerCellRenderer)getList().getCellRenderer()).insertItem(a,  ad.getTriggerType(), index);
			} else {
				((TriggerCellRenderer)getList().getCellRenderer()).replaceItem(ad.getAction(), ad.getTriggerType(), index);
			}
		}
		// Selects the row at its new position, which differs from the original index when the
		// trigger changed.
		getList().setSelectedIndex(index);
	}

	protected void removeAction() {
		int index = getList().getSelectedIndex();
		if (index != -1) {
			DefaultListModel model = (DefaultListModel) getList().getModel();
			model.remove(index);
			if (triggerNames != null) {
				((TriggerCellRenderer)getList().getCellRenderer()).remove(index);
			}
			
			// Keeps a selection near the removed row. Removing index 2 of 3 leaves 2 rows and
			// selects index 1. Removing index 0 of 3 selects the new row 0. Removing the only row
			// disables Edit and Remove.
			if (model.size() > index) {
				getList().setSelectedIndex(index);
			} else {
				if (index > 0) {
					getList().setSelectedIndex(index - 1);
				} else if (model.size() == 0) {
					getEditButton().setEnabled(false);
					getRemoveButton().setEnabled(false);

				}
			}
			if (triggerType == 2) {
				getAddButton().setEnabled(model.size() != 6);
			}
		}
	}

	/**
	 * When show is false, Remove is always disabled and Edit stays usable only if remove is true
	 * and the list is not empty. When show is true, Add also respects the six-item cap from
	 * canAddMore.
	 */
	public void updateButtons(boolean show, boolean remove) {
		getAddButton().setEnabled(show && canAddMore());
		if (!show) {			
			getEditButton().setEnabled(remove? getListModel().getSize() > 0: false);
			getRemoveButton().setEnabled(false);
		}
		else {
			getEditButton().setEnabled(getListModel().getSize() > 0);
			getRemoveButton().setEnabled(getListModel().getSize() > 0);
		}
	}
	
	private boolean canAddMore() {
		if (triggerType == 2) {
			return getList().getModel().getSize() != 6;
		}
		
		return true;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		updateButtons(enabled, false);
	}

	public ListModel getListModel() {
		return getList().getModel();
	}

	public Vector<String> getTriggerNames() {
		return triggerNames;
	}
	
	/**
	 * Returns the list position at which an action for the given trigger is
	 * inserted, keeping actions grouped by trigger.
	 */
	private int insertionIndex (String trigger) {
		int min = 0;
		// An existing group wins: with MOUSE_UP at 0 and 1, a new MOUSE_UP goes to 2.
		if (triggerNames.contains(trigger)) {
			min = triggerNames.lastIndexOf(trigger) + 1;
		} else if (triggerNames.size() == 0) {
			return 0;
		} else {
			if (triggerType == 0) {
				if (PdfUtil.areEqual((Object) TriggerActions.MOUSE_UP, (Object) trigger)) {
					return 0;
				} else if (PdfUtil.areEqual((Object) TriggerActions.MOUSE_DOWN, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_UP) + 1, min);
				} else if (PdfUtil.areEqual((Object) TriggerActions.MOUSE_ENTERED, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_DOWN) + 1, min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_UP) + 1, min);
				} else if (PdfUtil.areEqual((Object) TriggerActions.MOUSE_EXITED, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_ENTERED), min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_DOWN) + 1, min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_UP) + 1, min);
				}  else if (PdfUtil.areEqual((Object) TriggerActions.BLUR, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_EXITED), min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_ENTERED), min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_DOWN) + 1, min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.MOUSE_UP) + 1, min);
				} else {
					// A trigger not named in the ordering goes to the end of the list.
					min = triggerNames.size();
				}
			} else if (triggerType == 1){
				if (PdfUtil.areEqual((Object) TriggerActions.PAGE_OPEN, (Object) trigger)) {
					return 0;
				}
				
				min = triggerNames.size();
			} else {
				if (PdfUtil.areEqual((Object) "OpenAction", (Object) trigger)) {
					return 0;
				} else if (PdfUtil.areEqual((Object) TriggerActions.DOC_CLOSE, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf("OpenAction") + 1, min);
				} else if (PdfUtil.areEqual((Object) TriggerActions.DOC_WILL_SAVE, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.DOC_CLOSE) + 1, min);
					min = Math.max(triggerNames.lastIndexOf("OpenAction") + 1, min);
				} else if (PdfUtil.areEqual((Object) TriggerActions.DOC_DID_SAVE, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.DOC_WILL_SAVE), min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.DOC_CLOSE) + 1, min);
					min = Math.max(triggerNames.lastIndexOf("OpenAction") + 1, min);
				} else if (PdfUtil.areEqual((Object) TriggerActions.DOC_WILL_PRINT, (Object) trigger)) {
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.DOC_DID_SAVE), min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.DOC_WILL_SAVE), min);
					min = Math.max(triggerNames.lastIndexOf(TriggerActions.DOC_CLOSE) + 1, min);
					min = Math.max(triggerNames.lastIndexOf("OpenAction") + 1, min);
				} else {
					min = triggerNames.size();
				}
			}
		}
		return min;
		
	}
	
	@Override
	public void mouseClicked(MouseEvent event) {
		// A double-click with the left button acts like Edit, but only while the Edit button is
		// enabled, so disabled or hidden panels ignore it.
		if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) > 0) {
			if (event.getClickCount() == 2) {
				if (getEditButton().isEnabled()) {
					editAction();
				}
			}
		}
		
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}
	
	public void addListener (ActionChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener (ActionChangeListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Disables and hides all three buttons, which also blocks double-click editing through the
	 * disabled Edit button.
	 */
	public void hideButtons () {
		getAddButton().setEnabled(false);
		getAddButton().setVisible(false);
		getEditButton().setEnabled(false);
		getEditButton().setVisible(false);
		getRemoveButton().setEnabled(false);
		getRemoveButton().setVisible(false);
	}
}
