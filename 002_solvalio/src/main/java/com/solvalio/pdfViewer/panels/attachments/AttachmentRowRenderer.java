/*
 * Renders AttachmentRow values as labels for both JList and JTable cells. Each path first lets the
 * standard Swing renderer set colors and selection, then configureLabel sets the text, an icon
 * picked from the lowercased file-name ending, and a tooltip. The icons are built once per
 * renderer instance and shared by every cell it paints.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.annotations.appearance.CommentExporter;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.icons.AbstractIcon;
import com.solvalio.pdfViewer.icons.SpreadsheetIcon;
import com.solvalio.pdfViewer.icons.PageLetterIcon;
import com.solvalio.pdfNotes.icons.PictureIcon;
import com.solvalio.pdfViewer.icons.PlainTextIcon;
import com.solvalio.pdfViewer.icons.TextIcon;
import com.solvalio.pdfViewer.icons.ToolIcon;
import com.solvalio.pdfViewer.icons.Watermark;
import com.solvalio.pdfViewer.icons.WordIcon;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders attachment rows in lists and tables, with an icon chosen by file extension.
 */
public class AttachmentRowRenderer extends DefaultListCellRenderer implements TableCellRenderer {
	/**
	 * Each icon is sized at 16 scaled through FontSizeUtil, and the same instance is reused for
	 * every row.
	 */
	protected AbstractIcon docIcon = new WordIcon(FontSizeUtil.scale(16));
	protected AbstractIcon xlsIcon = new SpreadsheetIcon(FontSizeUtil.scale(16));
	protected AbstractIcon pdfIcon = new Watermark(FontSizeUtil.scale(16));
	protected AbstractIcon pptIcon = new PageLetterIcon(FontSizeUtil.scale(16));
	protected AbstractIcon textIcon = new PlainTextIcon(FontSizeUtil.scale(16));
	protected AbstractIcon imageIcon = new PictureIcon(FontSizeUtil.scale(16));
	protected AbstractIcon genericIcon = new ToolIcon(FontSizeUtil.scale(16));
	protected AbstractIcon xmlIcon = new TextIcon(FontSizeUtil.scale(16));
	
	/**
	 * The text is the name followed by getDetails(). The ending tests run on a lowercased copy, so
	 * "Report.PDF" becomes "report.pdf" and gets pdfIcon. The first matching branch wins, and any
	 * unmatched ending gets genericIcon.
	 */
	private JLabel configureLabel(JLabel label, AttachmentRow value) {
		String fileName = value.getName();
		if (fileName != null && fileName.length() > 0) {

			label.setText(fileName + value.getDetails());

			fileName = fileName.toLowerCase();
			if (fileName.endsWith(".doc") || fileName.endsWith(".docx") //$NON-NLS-1$ //$NON-NLS-2$
					|| fileName.endsWith(".dot") || fileName.endsWith(".dotx")) { //$NON-NLS-1$ //$NON-NLS-2$
				label.setIcon(docIcon);
			} else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx") //$NON-NLS-1$ //$NON-NLS-2$
					|| fileName.endsWith(".xlt") || fileName.endsWith(".xltx")) { //$NON-NLS-1$ //$NON-NLS-2$
				label.setIcon(xlsIcon);
			} else if (fileName.endsWith(".txt")) { //$NON-NLS-1$
				label.setIcon(textIcon);
			} else if (fileName.endsWith(".pdf")) { //$NON-NLS-1$
				label.setIcon(pdfIcon);
			} else if (fileName.endsWith(".pp") || fileName.endsWith(".ppt") //$NON-NLS-1$ //$NON-NLS-2$
					|| fileName.endsWith(".pptx")) { //$NON-NLS-1$
				label.setIcon(pptIcon);
			} else if (fileName.endsWith(".gif") //$NON-NLS-1$
					|| fileName.endsWith(".png") //$NON-NLS-1$
					|| fileName.endsWith(".jpg") //$NON-NLS-1$
					|| fileName.endsWith(".jpe") //$NON-NLS-1$
					|| fileName.endsWith(".jpeg") //$NON-NLS-1$
					|| fileName.endsWith(".bmp") //$NON-NLS-1$
					|| fileName.endsWith("tiff") //$NON-NLS-1$
					|| fileName.endsWith(".tif")) { //$NON-NLS-1$
				label.setIcon(imageIcon);
			} else if (fileName.endsWith(".xml")) { //$NON-NLS-1$
				label.setIcon(xmlIcon);
			} else {
				label.setIcon(genericIcon);
			}
		} else {
			// A null or empty name shows "<untitled>" plus the details; no icon is set here, so
			// the label keeps whatever icon the base renderer left.
			label.setText("<untitled>" + value.getDetails()); //$NON-NLS-1$
		}
		
		String tip = label.getText();
		
		// Text longer than 60 characters goes through CommentExporter.toHtmlWrapped and gets an
		// "<html>" prefix so Swing treats the tooltip as HTML; text of 60 characters or fewer is
		// used as is.
		if (tip != null && tip.length() > 60) {
			tip = CommentExporter.toHtmlWrapped(tip).toString();
			tip = "<html>" + tip;
			label.setToolTipText(tip);
		} else {
			label.setToolTipText(tip);
		}
		
		return label;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		// A fresh DefaultTableCellRenderer supplies the table colors and focus border, since this
		// class's own base renderer only handles lists. The value must be an AttachmentRow or the
		// cast throws.
		JLabel label = (JLabel) new DefaultTableCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		return configureLabel(label, (AttachmentRow) value);
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The list base renderer sets selection colors and font first; configureLabel then
		// overrides the text and icon.
		JLabel label = (JLabel) super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
		return configureLabel(label, (AttachmentRow) value);
	}
}
