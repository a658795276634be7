/*
 * Renders each list row as a localized trigger name, a dash and the row's value, taking the
 * trigger for row i from the triggerTypes list. The actions and triggerTypes lists are kept
 * parallel: insertItem, replaceItem and remove change both at the same index, and do nothing when
 * either list is null. The lists are held by reference, so the caller's lists see every change.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TriggerCellRenderer extends DefaultListCellRenderer {
	/**
	 * Entry i is the trigger type of action i; the renderer reads it by row index.
	 */
	private List triggerTypes = null;
	private List actions = null;

	public TriggerCellRenderer(List actions, List triggerTypes) {
		super();
		this.actions = actions;
		this.triggerTypes = triggerTypes;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Rows beyond triggerTypes, or any row when either list is missing, keep the superclass's
		// default text.
		if (actions != null && triggerTypes != null && index >= 0 && index < triggerTypes.size()) {
			// The value comes from the JList model, not from the actions list; only the prefix
			// depends on triggerTypes.
			setText(getTriggerLabel(PdfUtil.asString(triggerTypes.get(index))) + " - " + value);
		}

		return this;
	}

	/**
	 * The index goes straight to both lists, so each list's own range rules apply.
	 */
	public void insertItem(Object item, String type, int index) {
		if (actions != null && triggerTypes != null) {
			actions.add(index, item);
			triggerTypes.add(index, type);
		}
	}

	public void replaceItem(Object item, String type, int index) {
		if (actions != null && triggerTypes != null) {
			actions.set(index, item);
			triggerTypes.set(index, type);
		}
	}

	public void remove(int index) {
		if (actions != null && triggerTypes != null) {
			actions.remove(index);
			triggerTypes.remove(index);
		}
	}

	/**
	 * Page open and the OpenAction key share the Open string, and page and document close share
	 * Close, both taken from Messages.LocalizedStrings; the other labels come from
	 * Resources.Messages.
	 */
	private String getTriggerLabel(String trigger) {
		if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.MOUSE_DOWN)) {
			return Resources.Messages.getString("MouseDown");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.MOUSE_ENTERED)) {
			return Resources.Messages.getString("MouseEntered");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.MOUSE_EXITED)) {
			return Resources.Messages.getString("MouseExited");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.BLUR)) {
			return Resources.Messages.getString("MouseBlur");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.FOCUS)) {
			return Resources.Messages.getString("MouseFocus");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.PAGE_OPEN)
				|| PdfUtil.isEqual((Object) trigger, (Object) "OpenAction")) {
			return Messages.LocalizedStrings.getString("Open");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.PAGE_CLOSE)
				|| PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.DOC_CLOSE)) {
			return Messages.LocalizedStrings.getString("Close");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.DOC_WILL_SAVE)) {
			return Resources.Messages.getString("BeforeSave");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.DOC_DID_SAVE)) {
			return Resources.Messages.getString("AfterSave");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.DOC_WILL_PRINT)) {
			return Resources.Messages.getString("BeforePrint");
		} else if (PdfUtil.isEqual((Object) trigger, (Object) TriggerActions.DOC_DID_PRINT)) {
			return Resources.Messages.getString("AfterPrint");
		}

		// Any trigger not matched above gets the MouseUp label.
		return Resources.Messages.getString("MouseUp");

	}
}
