/*
 * Shows each list entry through a parallel label list: the value's position in items picks the
 * label at the same index in labels, and otherwise the value's own string is shown. setData
 * replaces both lists together, so the two stay paired.
 */
package com.solvalio.pdf.print;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import com.solvalio.pdf.dialogs.PdfUtil;

public class LabelRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 8023406407045527064L;
	List<String> labels;
	List<?> items;

	public LabelRenderer(List<?> items, List<String> labels) {
		this.items = items;
		this.labels = labels;
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
		String dispVal = PdfUtil.asString(value);
		if (items != null){
			int idx = items.indexOf(value);
			// The size check covers a labels list shorter than items. A null items list, or a
			// value not found in it, falls back to the value's own text.
			if (idx >= 0 && idx < labels.size()){
				dispVal = PdfUtil.asString((Object) labels.get(idx));
			} 
		}
		return super.getListCellRendererComponent(list, dispVal, index, isSelected, cellHasFocus);
	}

	public void setData(List<?> items, List<String> labels) {
		this.items = items;
		this.labels = labels;
	}

}
