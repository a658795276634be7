package com.solvalio.pdf.print;

import java.awt.Component;
import java.util.List;

import javax.swing.JList;

import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdfViewer.font.FontBase;

public class FontListCellRenderer extends LabelRenderer {
	private FontBase fontInfo = null;

	public FontListCellRenderer(List<?> items, List<String> itemLabels, FontBase fontInfo) {
		super(items, itemLabels);
		this.fontInfo = fontInfo;
	}
	
	/**
	 * Rows take the typeface from fontInfo when set, at the size the base renderer already chose.
	 * Selected rows always get the fixed selection colours, whatever colours the list uses.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
		// Get the default rendered value.
		Component label = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// If FontInfo defined use it.
		if (fontInfo != null){
			label.setFont(ViewerSwingUtils.deriveDisplayFont(fontInfo, label.getFont().getSize2D(), label.getFont()));
		}
		
		if (isSelected) {
			label.setBackground(FormFieldEditor.selectionBlue);
			label.setForeground(FormFieldEditor.whiteColor);
		}
		
		return label;
	}
	
	/**
	 * Sets the font information used to render the dropdown options.
	 * 
	 * @param fontInfo the font information, or null to use the default font
	 */
	public void setFontInfo(FontBase fontInfo){
		this.fontInfo = fontInfo;
	}
}
