package com.solvalio.pdf.print;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfViewer.icons.ResizableIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * Menu item that draws a rubber stamp scaled to HEIGHT. It doubles as a resizable icon of the same
 * stamp.
 */
public class RubberStampMenuItem extends JMenuItem implements ResizableIcon {

	/**
	 * At screen scale 2 this gives a maximum width of 350 and a height of 60.
	 */
	private static final int MAX_WIDTH = (int) (175 * JavaVersion.getScreenScale());
	private static final int HEIGHT = (int) (30 * JavaVersion.getScreenScale());
	
	private RubberStampAnnotation stamp;
	protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
	private double aspectRatio;
	private GregorianCalendar now = new GregorianCalendar();

	public RubberStampMenuItem(RubberStamp stamp, Hashtable<String, Object> properties) {
		this.stamp = (RubberStampAnnotation) stamp;
		this.properties = properties;

		// Despite its name this holds the width the stamp has at HEIGHT: a 200 by 50 stamp at
		// height 30 gives 120, and the width is then capped at MAX_WIDTH.
		aspectRatio = HEIGHT * this.stamp.getRectangle().getWidth() / this.stamp.getRectangle().getHeight();
		this.stamp.setBounds(0, 0, Math.min(MAX_WIDTH, aspectRatio), HEIGHT);
		
		// Adds the look-and-feel text offset to the width and 2 px to the height, matching the 1
		// px downward shift in paintComponent.
		setPreferredSize(new Dimension((int) this.stamp.getRectangle().getWidth() + getTextOffset(), (int) this.stamp.getRectangle().getHeight() + 2));

	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The translation is applied to a copy so it does not reach the caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(getTextOffset(), 1);
		paintStamp(g2);
	}
	
	private void paintStamp(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// With no properties the stamp is drawn as it is, without refreshing its dynamic fields.
		if (properties != null) {
			// Author and date the stamp was last built with
			String author = (String) properties.get("Author");
			GregorianCalendar dynamicDate = (GregorianCalendar) properties.get("Calendar");
			// Placeholder values for the dynamic stamp fields
			properties.put("$pagelabel", "pagelabel");
			properties.put("$bookmark", "bookmark");
			properties.put("PageNumber", "pagenumber");
			properties.put("Filename", "filename");
			properties.put("Filepath", "filepath");
			properties.put("PageCount", "pagecount");
			
			// Rebuild the stamp when the default author or the current hour or minute
			// differs from what the stamp was built with.
			now.setTimeInMillis(System.currentTimeMillis());
			// Only stamps without an image are rebuilt, at most when the default author or the
			// hour or minute changes. The "Calendar" entry must then hold a GregorianCalendar.
			if (stamp.getImage() == null
					&& (!PdfUtil.stringsEqual(author, AnnotationTools.getDefaultAuthor())
							|| now.get(Calendar.HOUR_OF_DAY) != dynamicDate.get(Calendar.HOUR_OF_DAY) || now.get(Calendar.MINUTE) != dynamicDate
								.get(Calendar.MINUTE))) {
				// update the properties and build a new stamp from them
				properties.put("Author", AnnotationTools.getDefaultAuthor());
				// The stored calendar is updated in place so the next paint compares against this
				// time.
				dynamicDate.setTimeInMillis(System.currentTimeMillis());
				// On failure or a null result the previous stamp is kept.
				try {
					RubberStampAnnotation updated = createUpdatedStamp();
					if (updated != null) {
						updated.setBounds(0, 0, Math.min(MAX_WIDTH, aspectRatio), HEIGHT);
						stamp = updated;
					}
				} catch (Exception e) {
				}
			}
		}

		paintExtras(g2);
		stamp.paint(g2);
	}

	protected void paintExtras(Graphics2D g2) {

	}

	private int getTextOffset() {
		// Text offset reserved by the look and feel for menu items
		Object value = UIManager.get("MenuItem.minimumTextOffset");
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 * Subclass hook. Returning null keeps the current stamp, so the base class only updates the
	 * properties.
	 */
	protected RubberStampAnnotation createUpdatedStamp() throws PDFException, IOException {
		return null;
	}
	
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// The stamp is drawn at the icon's x and y position.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		paintStamp(g2);
	}
	
	

	@Override
	public int getIconWidth() {
		// Matches the width given to the stamp's bounds.
		return (int) Math.min(MAX_WIDTH, aspectRatio);
	}

	@Override
	public int getIconHeight() {
		return HEIGHT;
	}

	/**
	 * The icon size is fixed by MAX_WIDTH and HEIGHT, so requests are ignored. (ResizableIcon's
	 * setSize(Dimension) is the menu item's own Component.setSize, so this one overrides nothing.)
	 */
	public void setIconSize(Dimension size) {
		
	}

}
