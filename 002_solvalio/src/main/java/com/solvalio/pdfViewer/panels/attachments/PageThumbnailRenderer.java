/*
 * Paints page thumbnails in a JList by stamping one shared cell. getListCellRendererComponent
 * loads the OutlineItem, selection and page label into the cell and sizes it into columns. paint
 * then draws the label box, frame and thumbnail, and drops the item. invertedPages, fed by
 * updateInvertedState, decides per page whether a thumbnail paints inverted, and units decides how
 * the tooltip states page size.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.UnitUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.pages.PDFPage;
import com.solvalio.util.DebugLog;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class PageThumbnailRenderer implements ListCellRenderer {
	/**
	 * LABEL_HEIGHT is the y offset of the thumbnail top; LABEL_PADDING is the horizontal margin
	 * around the label box.
	 */
	private static final int LABEL_HEIGHT = 15;
	private static final int LABEL_PADDING = 8;

	/**
	 * Pages mapped to TRUE paint inverted; a page absent from the map paints normally.
	 */
	private Hashtable<IPDFPage, Boolean> invertedPages = new Hashtable<IPDFPage, Boolean>();
	private JList list = null;
	private String units = defaultUnits;
	
	private static String defaultUnits;
	static {
		// This runs at class initialisation, before any instance copies the value into units. An
		// English default locale gives inches; any other gives centimeters.
		if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			defaultUnits = "Inches";
		} else {
			defaultUnits = "Centimeters";
		}
	}

	private class PageThumbnailCell extends JComponent {
		private OutlineItem thumbnail;

		private boolean selected;

		private String pageLabel;
		
		private Color selectionBackground;
		private Color selectionForeground;
		
		@Override
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			FontMetrics fontMetrics = g.getFontMetrics();
			
			// The thumbnail is centred, so a 200-pixel cell with a 120-pixel thumbnail gives x =
			// 40.
			int x = (getWidth() - thumbnail.getThumbWidth()) / 2;
			
			// The label may use the cell width less both paddings and one pixel: 183 pixels for a
			// 200-pixel cell.
			String truncatedText = truncateLabel(fontMetrics, pageLabel, getWidth() - 2 * LABEL_PADDING - 1);

			int labelWidth = fontMetrics.stringWidth(truncatedText);
			int labelHeight = fontMetrics.getHeight();
			
			int labelX = x + (thumbnail.getThumbWidth() - labelWidth) / 2;
			int labelY = LABEL_HEIGHT + thumbnail.getThumbHeight() + 5;
			int padding = LABEL_PADDING;

			// Dimmed items draw everything that follows, thumbnail included, at 30% opacity.
			if (thumbnail.isDimmed()) {
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .3f));
			}
			
			// Selected cells fill the label box and draw a 2-pixel frame around the thumbnail in
			// the list's selection colors.
			if (selected) {
				g2d.setColor(selectionBackground);
				g2d.setStroke(new BasicStroke(2));
				g2d.fillRect(labelX - padding, labelY - 1, labelWidth + 2
						* padding - 1, labelHeight + 2);
				g2d.drawRect(x - 2, 13, thumbnail.getThumbWidth() + 4, thumbnail
						.getThumbHeight() + 4);
				
				padding++;
				g2d.setColor(selectionForeground);
				g2d.drawString(truncatedText, labelX, labelY + fontMetrics.getAscent());
			} else {
				g2d.setColor(Color.black);
				g2d.setStroke(new BasicStroke(1));
				g2d.drawRect(labelX - padding, labelY - 1, labelWidth + 2
						* padding - 1, labelHeight + 2);
				g2d.drawRect(x - 1, 14, thumbnail.getThumbWidth() + 1, thumbnail
						.getThumbHeight() + 1);
				g2d.drawString(truncatedText, labelX, labelY + fontMetrics.getAscent());
			}

			thumbnail.paintThumbnail(g2d, x, LABEL_HEIGHT, Color.lightGray,
					PdfUtil.toBoolean(invertedPages.get(thumbnail.getPage()), false));
			// Because the item is cleared here, each paint needs getListCellRendererComponent to
			// set it again first.
			thumbnail = null;
			super.paint(g2d);
		}

		/**
		 * 
		 * Replaces the truncated portion with an ellipsis
		 * @param fontMetrics the fontMetrics with which to measure
		 * @param text the string to truncate
		 * @param clipWidth how much space we have in pixels
		 * @return a truncated string
		 */
		private String truncateLabel(FontMetrics fontMetrics, String text, int clipWidth) {
			// Characters come off the end one at a time until the text plus "..." fits. If even
			// "..." is too wide, the loop stops at empty text and returns "...".
			if (fontMetrics.stringWidth(text) > clipWidth) {
				String truncatedText = text + "...";
				while (fontMetrics.stringWidth(truncatedText) > clipWidth && text.length() > 0) {
					text = text.substring(0, text.length() - 1);
					truncatedText = text + "...";
				}

				return truncatedText;
			} else {
				return text;
			}
		}

		/**
		 * Layout and repaint requests are dropped, since the list only stamps this shared cell
		 * through its renderer pane.
		 */
		@Override
		public void validate() {
		}

		@Override
		public void invalidate() {
		}

		@Override
		public void repaint() {
		}

		@Override
		public void revalidate() {
		}

		@Override
		public void repaint(long tm, int x, int y, int width, int height) {
		}

		@Override
		public void repaint(Rectangle r) {
		}
		
		@Override
		public String getToolTipText(MouseEvent event) {
			// Font metrics come from the list's Graphics, and the label geometry is recomputed as
			// in paint. This relies on thumbnail having just been set for the hovered cell.
			Graphics g = PageThumbnailRenderer.this.list.getGraphics();
			FontMetrics fontMetrics = g.getFontMetrics();
			
			int x = (getWidth() - thumbnail.getThumbWidth()) / 2;
			
			String truncatedText = truncateLabel(fontMetrics, pageLabel, getWidth() - 2 * LABEL_PADDING - 1);

			int labelWidth = fontMetrics.stringWidth(truncatedText);
			int labelHeight = fontMetrics.getHeight();
			
			int labelX = x + (thumbnail.getThumbWidth() - labelWidth) / 2;
			int labelY = LABEL_HEIGHT + thumbnail.getThumbHeight() + 5;
			int padding = LABEL_PADDING;
			
			Rectangle2D text = null;
			if (selected) {
				text = new Rectangle2D.Double(labelX - padding, labelY - 1, labelWidth + 2 * padding - 1, labelHeight + 2);
			} else {
				text = new Rectangle2D.Double(labelX - padding, labelY - 1, labelWidth + 2 * padding - 1, labelHeight + 2);
			}
			
			if (text.contains(event.getPoint())) {
				PDFPage page = ((PDFPage) cell.thumbnail.getPage());
				int pageIndex = page.getPageIndex();
				int pageCount = page
						.getIDocument().getPageCount();

				// The label is escaped because the tooltip is HTML, and the index is shown
				// 1-based. For example, label iv at index 3 of 10 pages gives "iv (4 of 10)" with
				// the localized word.
				String tooltip = escapeHtml(pageLabel) + " (" + (pageIndex + 1) + " " + Messages.LocalizedStrings.getString("of") + " " + pageCount + ")";
				
				String size = describePageSize(pageIndex, page);
				
				return "<html>" + tooltip + "<br>" + size + "</html>";
			}
			return null;
		}

		/**
		 * & is replaced first so the entities added afterwards are not escaped again.
		 */
		private String escapeHtml(String text) {
			if (text == null) {
				return "";
			}
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		/**
		 * The display size is divided by the unit scale and formatted with two decimals for
		 * inches, one for centimeters and none otherwise. A rotation of 90 or 270 swaps the sides.
		 */
		private String describePageSize(int pageIndex, IPDFPage page) {
			double scale = UnitUtil.getUnitScale(units);
			String measurementType = UnitUtil.getUnitAbbreviation(units);
			NumberFormat nf = new DecimalFormat("#0");
			if (PdfUtil.stringsEqual(units, "Inches")) {
				nf = new DecimalFormat("#0.00");
			} else if (PdfUtil.stringsEqual(units, "Centimeters")) {
				nf = new DecimalFormat("#0.0");
			} else if (PdfUtil.stringsEqual(units, "Millimeters")) {
				nf = new DecimalFormat("#0");
			}
			double width = page.getDisplayWidth() / scale;
			double height = page.getDisplayHeight() / scale;
			
			if (page.getPageRotation() % 180 != 0) {
				double temp = width;
				width = height;
				height = temp;
			}
			
			return nf.format(width) + " x " + nf.format(height) + " " + measurementType;
		}
	}

	private PageThumbnailCell cell = new PageThumbnailCell();

	public PageThumbnailRenderer(JList list) {
		this.list = list;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		OutlineItem thumb = (OutlineItem) value;
		cell.thumbnail = thumb;
		cell.selected = isSelected;
		if (isSelected) {
			cell.selectionBackground = list.getSelectionBackground();
			cell.selectionForeground = list.getSelectionForeground();
		}
		// If the page label can't be read, the failure is logged and the 1-based index is shown.
		try {
			cell.pageLabel = ((PDFPage) thumb.getPage()).getPageLabel();
		} catch (Throwable t) {
			DebugLog.log(t);
			cell.pageLabel = Integer.toString(index + 1);
		}

		// The visible width less 20 is split into columns of 1.5 thumbnail widths, never narrower
		// than the preferred width. With 520 visible and 100-wide thumbnails, 500 / 150 gives 3
		// columns of 166 pixels; zero columns count as one.
		double width = this.list.getVisibleRect().getWidth() - 20;

		int columns = (int) Math.floor(width / (1.5 * thumb.getThumbWidth()));
		double resultingWidth = Math.max(width / Math.max(columns, 1), thumb
				.getPreferredSize().getWidth());

		Dimension d = new Dimension((int) resultingWidth, (int) thumb
				.getPreferredSize().getHeight());
		cell.setPreferredSize(d);
		cell.setSize(d);

		return cell;
	}

	public void clearThumbnail() {
		cell.thumbnail = null;
	}

	/**
	 * Entries are keyed by the page the view displays; turning inversion off removes the entry
	 * rather than storing FALSE.
	 */
	public void updateInvertedState(PageView pv) {
		if (pv.isInvertColorsMode()) {
			invertedPages.put(pv.getDisplayedPage(), Boolean.TRUE);
		} else {
			invertedPages.remove(pv.getDisplayedPage());
		}
	}

	public void clearInvertedStates() {
		invertedPages.clear();
	}

	/**
	 * Unit names other than Inches, Centimeters or Millimeters still scale through UnitUtil but
	 * format without decimals.
	 */
	public void setUnits(String units) {
		this.units = units;
	}
	
	public String getUnits() {
		return units;
	}
}
