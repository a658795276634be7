package com.solvalio.pdf.annotations.actions;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.form.field.ChoiceFieldBase;
import com.solvalio.pdf.form.field.FieldChangeListener;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.print.FontListCellRenderer;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListBoxWidget extends FormFieldEditor implements ListSelectionListener, FieldChangeListener {
	private static final long serialVersionUID = -5873598170746352191L;
	private JList list;

	/**
	 * ListBoxWidget Constructor
	 * 
	 * @param pWidget
	 *            , Pdf Form Widget
	 * @param slug
	 *            , point representing the page slug
	 * @param actionHandler
	 *            , IPDFActionHandler
	 */
	public ListBoxWidget(FormWidget pWidget, Point2D slug, IPDFActionHandler actionHandler) {
		super(pWidget, slug, actionHandler);
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvalio.pdf.annotations.actions.FormFieldEditor#createEditorComponent()
	 */
	@Override
	public JComponent createEditorComponent() {
		// The widget's field must be a ListBoxField. The model holds export values, and the
		// renderer maps them to display text.
		ListBoxField blb = (ListBoxField) getWidget().getField();
		DefaultListModel model = new DefaultListModel();
		fillModel(blb, model);
		JList ls = new SelectionList(model);

		ls.setCellRenderer(new FontListCellRenderer(blb.getExportOptions(), blb.getDisplayOptions(), getWidget().getAppearanceFont()));

		ls.addFocusListener(this);
		// Traversal keys are disabled so Tab reaches keyPressed, which moves focus itself.
		ls.setFocusTraversalKeysEnabled(false);
		ls.addKeyListener(this);
		ls.getSelectionModel().addListSelectionListener(this);
		
		// Multi-select fields keep JList's default multiple-interval mode.
		if (!blb.isMultiSelect())
			ls.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane JSpane = new JScrollPane();
		JSpane.setViewportView(ls);
		JSpane.setCursor(Cursor.getDefaultCursor());
		
		// list must be set before other methods run; getValue, getEditor and optionsChanged all
		// use it.
		list = ls;

		// Field changes arrive later through optionsChanged and flagsChanged.
		blb.addListener(this);
		
		return JSpane;

	}

	/**
	 * Fills the list model with the field's export options.
	 * 
	 * @param lb
	 * @param model
	 */
	private void fillModel(ListBoxField lb, DefaultListModel model) {
		// Cleared first so a refresh does not duplicate entries; null options leave the model
		// empty.
		model.clear();
		Vector<String> options;
		
		options = lb.getExportOptions();
		
		if (options == null)
			return;
		
		
		for (int i = 0; i < options.size(); i++)
			model.addElement(options.get(i));
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvalio.pdf.annotations.actions.FormFieldEditor#getEditor()
	 */
	@Override
	public JComponent getEditor() {
		JComponent lb = super.getEditor();

		// The appearance font size is scaled by zoom, e.g. 10 at scale 1.5 gives 15. A size of
		// zero or less keeps the list's current font.
		float editorFontSize = (float) (getWidget().getAppearanceFont().getSize() * getScale());
		
		if (editorFontSize > 0)
			list.setFont(list.getFont().deriveFont(editorFontSize));

		return lb;
	}

	/**
	 * Returns the JList.
	 * 
	 * @return the JList component that this widget manages.
	 */
	public JList getList() {
		return list;
	}

	/**
	 * Sets the value of the ListBoxField to reflect which items are currently
	 * selected by the editor.
	 * 
	 * @exception PDFException
	 */
	@Override
	public void setActive(boolean pTextLeft) throws PDFException {
		((ListBoxField) getWidget().getField()).setValues((Vector<String>)getValue());
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvalio.pdf.annotations.actions.FormFieldEditor#getValue()
	 */
	@Override
	public Object getValue() {

		return ((ListBoxField)getWidget().getField()).getExportValuesAt(list.getSelectedIndices());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.solvalio.pdf.annotations.actions.FormFieldEditor#focusLost(java.awt
	 * .event.FocusEvent)
	 */
	@Override
	public void focusLost(FocusEvent pFe) {
		// don't do anything if this is a temporary focus - we'll get
		// permanent focus in a minute
		if (!pFe.isTemporary() && (list == null || pFe.getSource() == list)
				&& pFe.getOppositeComponent() != getEditor()) {

			// Runs only on a permanent focus loss from the list to something other than the
			// editor. The order is: end edit, commit, blur actions, then the change notice. A
			// failed commit is printed, and blur actions still run.
			endEdit();
			try {
				getAnnotationHandler().commitEditor(this);
				
			} catch (PDFException e) {
				e.printStackTrace();
			}
			runBlurActions();
			if (getFormField() != null)
				getFormField().fireFocus(1);

		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvalio.pdf.annotations.actions.FormFieldEditor#keyPressed(java
	 * .awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent pEvent) {

		// Both Tab forms are consumed so the list does not act on them. Shift+Tab moves focus
		// backward from the editor, and plain Tab moves forward.
		if (pEvent.getKeyCode() == KeyEvent.VK_TAB && pEvent.isShiftDown()) {
			pEvent.consume();
			getEditor().transferFocusBackward();
		} else if (pEvent.getKeyCode() == KeyEvent.VK_TAB) {
			pEvent.consume();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}

	}

	
	/* (non-Javadoc)
	 * @see com.solvalio.pdf.annotations.actions.FormFieldEditor#activateEditor()
	 */
	@Override
	public void activateEditor() {
		ListBoxField blb = (ListBoxField) getWidget().getField();
		
		// Shows the field's stored values as the selection and scrolls the first selected row into
		// view.
		getList().setSelectedIndices(blb.getSelectedIndices(blb.getValues()));		
		list.ensureIndexIsVisible(list.getSelectedIndex());

	}
	
	/* (non-Javadoc)
	 * @see com.solvalio.pdf.annotations.actions.FormFieldEditor#beginEdit(boolean)
	 */
	@Override
	public void beginEdit(boolean pDoubleClicked) {
		super.beginEdit(pDoubleClicked);
		
		if (list != null)
			list.requestFocus();
	}

	

	// Handles selection changes once the selection has settled
	@Override
	public void valueChanged(ListSelectionEvent lse) {
		// Intermediate events while a selection is being dragged are ignored. The lead selection
		// index is taken as the chosen row.
		if (!lse.getValueIsAdjusting()) {
			String selText =((ChoiceFieldBase) getWidget().getField()).getDisplayOptionAt(((ListSelectionModel) lse.getSource()).getLeadSelectionIndex());
			String exportVal =((ChoiceFieldBase) getWidget().getField()).getExportValue(selText);

			// The previous value is reported only when exactly one value was selected; otherwise
			// it is empty.
			String oldText = ""; //$NON-NLS-1$
			Vector<String> lastVal = ((ListBoxField) getWidget().getField()).getValues();
			if (lastVal != null && lastVal.size() == 1)
				oldText = lastVal.get(0).toString();

			runKeystrokeActions(selText, exportVal, oldText, -1);

			// With commit-on-selection-change, the field takes the choice and the editor is
			// committed at once; failures are only printed.
			if (((ChoiceFieldBase) getWidget().getField()).isCommitOnSelChange())
				try {
					((ListBoxField) getWidget().getField()).selectDisplayOption(selText);
					getAnnotationHandler().commitEditor(this);
				} catch (PDFException e) {
					e.printStackTrace();
				}
		}
	}
	
	@Override
	public void optionsChanged() {
		// Refills the existing model in place, so the editor must already have been created.
		fillModel((ListBoxField) getWidget().getField(), (DefaultListModel)list.getModel());
		refreshRenderer();
	}
	
	
	@Override
	public void flagsChanged () {
		// Does nothing until an editor exists.
		if (!hasNoEditor()) {
			if (((ListBoxField) getWidget().getField()).isMultiSelect())
				list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			else 
				list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			((FontListCellRenderer)list.getCellRenderer()).setFontInfo(getWidget().getAppearanceFont());
				
				
		}
	}
	
	private void refreshRenderer() {
		ListBoxField blb = (ListBoxField) getWidget().getField();
		((FontListCellRenderer)list.getCellRenderer()).setData(blb.getExportOptions(), blb.getDisplayOptions());
	}

	private class SelectionList extends JList implements CommitListener { 
		public SelectionList(DefaultListModel pModel) {
			super (pModel);
		}

		@Override
		public void commitEdit() {			
			// Commit failures of any kind are logged and never reach the caller.
			endEdit();

			try {
				getAnnotationHandler().commitEditor(ListBoxWidget.this);
			} catch (Throwable t) {

				// Failsafe if commit does not succeed.
				DebugLog.logException(t);
			} 

		}
	}

	


}
