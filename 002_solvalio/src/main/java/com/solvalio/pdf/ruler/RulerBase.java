/*
 * Base Swing component for page rulers that paint tick marks lined up with the current page view
 * and show a marker at the mouse pointer. paintComponent takes the units from the notes bean's
 * ruler settings and turns the page scale into pixels per unit. drawTicks then steps across the
 * clip range, using getTickSpacing for the interval and formatTickLabel and tickLength for each
 * tick. Subclasses supply the axis: where ticks go, the clip range, the page origin and the
 * component size. While the ruler is displayed, an application-wide mouse-motion listener keeps
 * mousePoint current and repaints so the marker follows the pointer. No ticks or marker are drawn
 * while there is no document or no ruler settings.
 */
package com.solvalio.pdf.ruler;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.OverlayPanel;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.RulerSettings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public abstract class RulerBase extends JComponent implements AWTEventListener{
	private PDFNotesBean notesBean;
	private Point mousePoint;

	/**
	 * Ruler thickness in pixels: 19 multiplied by the display scale factor. Full-length ticks and
	 * the mouse marker span all of it. These statics are shared by both rulers.
	 */
	static int size = (int)(19 * JavaVersion.getScaleFactor());
	static int labelGap = 3;
	private static int majorTickLength = (int)(6 * JavaVersion.getScaleFactor());
	private static int minorTickLength =(int)(2 * JavaVersion.getScaleFactor());
	private static int fractionDenominator = 32;
	private static int decimalFractionDenominator = 10;
	private static Object textAntialiasing = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	
	static {
		// The LCD sub-pixel hint is looked up reflectively. If the lookup throws for any reason,
		// the standard antialiasing value set above is kept.
		Class cls = RenderingHints.class;
		try {
			textAntialiasing = cls.getField("VALUE_TEXT_ANTIALIAS_LCD_HRGB").get(null);
		} catch (Throwable e) {
		}
	}

	public abstract void drawTick(Graphics g, int tickPos, int tickLength, String label);
	public abstract int getPageOrigin();
	public abstract double getClipStart(Graphics g);
	public abstract double getClipEnd(Graphics g);
	
	public abstract int getRulerBreadth();
	public abstract int getRulerLength();

	public abstract void drawMarker(Graphics graphics, Point mousePoint);

	public RulerBase(PDFNotesBean notesBean) {
		this.notesBean = notesBean;
		
		setBorder(BorderFactory.createLineBorder(Color.black));
	}
	
	

	@Override
	public void addNotify() {
		super.addNotify();
		// The listener is registered on the default toolkit, so it receives motion events from
		// every component in the application, not only from the ruler. removeNotify unregisters it
		// when the ruler leaves the display.
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}
	
	
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);

	}

	
	PageView getPageView() {
		// Clamps the bean's page number to the range 1 to the content pane's component count. For
		// example, 0 becomes 1, and 12 with ten components becomes 10.
		int pageIndex = notesBean.getPageNumber();
		
		if (pageIndex <= 0)
			pageIndex = 1;

		if (pageIndex > notesBean.getRootPane().getContentPane().getComponentCount())
			pageIndex = notesBean.getRootPane().getContentPane().getComponentCount();

		return (PageView) notesBean.getPageView(pageIndex);
	}



	@Override
	protected void paintComponent(Graphics g) {
		if (!isRulerActive())
			return;

		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasing);
		
		int measurementSystem = notesBean.getRulerSettings().getUnits();
		// Pixels per inch at the current scale
		double pixelsPerInch = 72 * getPageView().getScale();
		
		if (measurementSystem == RulerSettings.INCHES){
			//draw ticks in inches
			drawTicks(g, pixelsPerInch, 8);
		}else if (measurementSystem == RulerSettings.CENTIMETERS){
			//draw ticks in centimeters
			drawTicks(g, pixelsPerInch / 2.54, 10);
		}

		//Draw the mouse marker
		if (mousePoint != null){
			g.setColor(Color.gray);
			drawMarker(g, mousePoint);
		}
	}
	
	
	
	/**
	 * Chooses the length in units between labelled ticks from the zoom level, so ticks stay
	 * readable. In inches, zoom 1 gives 1 and zoom 3 gives 0.25. In centimetres, zoom 0.5 gives 5.
	 * Missing settings or other units give 1.
	 */
	private double getTickSpacing() {
		double zoomLevel = getPageView().getZoom();
		RulerSettings rs = notesBean.getRulerSettings();
		
		if (rs != null && rs.getUnits() == RulerSettings.INCHES) {
			if ( zoomLevel < 0.17) {
				return 8;
			}
				else if (zoomLevel < 0.3) {
					return 4;
			}
				else if (zoomLevel <= 2) {
					return 1;
			}
				else if (zoomLevel <= 5.5) {
					return 0.25;
			}
				else if ( zoomLevel <= 10) {
					return 0.125;
			}
				else if ( zoomLevel <= 40) {
					return 0.0625;
			} else {
				return 0.03125;
			}
		} else if (rs != null && rs.getUnits() == RulerSettings.CENTIMETERS) {
			if (zoomLevel <= 0.33) {
				return 10;
			}
				else if (zoomLevel < 0.85) {
					return 5;
			}
				else if (zoomLevel <= 5.5){
					return 1;
			}
				else if (zoomLevel <=8.5) {
					return 0.5;
			}
			return 0.1;
		}
		
		return 1;
	}



	public Dimension getPreferredSize() {
		if (!isRulerActive())
			return new Dimension (0, 0);
		
		return new Dimension(getRulerBreadth(), getRulerLength());
	}

	
	private void drawTicks(Graphics g, double pixelsPerUnit, int tickUnit) {
		// Fill background with white
		g.setColor (Color.white);
		g.fillRect((int)g.getClipBounds().getX(), (int)g.getClipBounds().getY(), (int)g.getClipBounds().getWidth(), (int)g.getClipBounds().getHeight());
		g.setColor (Color.black);

		//PTS between ticks
		double increment = getTickSpacing() * pixelsPerUnit / tickUnit;
		//Position of the first tick inside the clip
		double start = (getPageOrigin() - getClipStart(g)) % increment + getClipStart(g);
		//End of the clip
		double end = getClipEnd(g);
		//Index of the first tick relative to the page origin
		int tickCount = (int)Math.round((start - getPageOrigin()) / increment);
		
		//Draw tics
		for (double i = start; i < end; i += increment) {
			String label = formatTickLabel(tickCount, tickUnit);
			drawTick(g, (int)i, tickLength(tickCount, tickUnit), label);
			tickCount++;
		}
	}

	private String formatTickLabel(int tickNumber, int fullUnitTickCount) {
		String label = null;
		
		// if this is a first (units) tick, generate whole or fraction number
		if (tickNumber % fullUnitTickCount == 0) {
			double lengthUnits = tickNumber * getTickSpacing() / fullUnitTickCount;
			
			double fractionalPart = lengthUnits % 1;
			
			RulerSettings rs = notesBean.getRulerSettings();
			
			// Whole values are printed as integers. Otherwise only the fractional part is shown,
			// so 1.25 inches is labelled 1/4.
			if (fractionalPart == 0) {
				label = (int) lengthUnits + "";
			} else if (rs != null && rs.getUnits() == RulerSettings.INCHES) {
				label = formatFraction(fractionalPart, fractionDenominator) + "";
			} else {
				label = formatFraction(fractionalPart, decimalFractionDenominator) + "";
			}
		}
	
		return label;
	}
	
	private String formatFraction(double fractionValue, int denominator) {
		// The fraction is rounded to 32nds for inches or tenths for centimetres and then reduced.
		// For 0.25 in inches this gives 8/32, and gcd 8 makes it 1/4. For 0.5 cm it gives 5/10,
		// which becomes 1/2.
		int numerator = (int) Math.round(fractionValue * denominator);
		int greatestCommonDivisor = gcd(numerator, denominator);
		return numerator/greatestCommonDivisor + "/" + denominator/greatestCommonDivisor;
	}



	private int gcd(int m, int n) {
		// Euclid's algorithm. n must be nonzero, which holds because the only denominators passed
		// in are 32 and 10.
		int rem = m % n;
		if (rem == 0)
			return n;
		else
		return gcd(n, rem);// use Euclid’s algorithm
	}



	private int tickLength(int tickNumber, int fullUnitTickCount) {
		// the length of the tick depends on the number, scale and units
		// used in the ruler
		int reducedTickNumber = Math.abs(tickNumber % fullUnitTickCount);
		if (reducedTickNumber == 0) {
			return size;
		} else if (reducedTickNumber == fullUnitTickCount / 2) {
			return majorTickLength;
		} else {
			return minorTickLength;
		}
	}

	
	@Override
	public void eventDispatched(AWTEvent event) {
		
		// Guard check
		if (!isRulerActive())
			return;

		Object source = event.getSource();

		// Points from the annotation layer are used as they are. Points from other components are
		// shifted into OverlayPanel coordinates, and a null result, when no OverlayPanel is found,
		// clears the marker. The cast relies on the listener mask delivering only mouse-motion
		// events.
		if (source instanceof AnnotationLayer){
			setMousePoint(((MouseEvent)event).getPoint() );
		} else if (source instanceof Component) {
			setMousePoint(convertToPane((Component) source, ((MouseEvent)event).getPoint()));
		}

	}
	
	
	
	private void setMousePoint(Point point) {
		Point oldPoint = mousePoint;
		mousePoint = point;
		// Repaints only if there is a marker now or there was one before, which skips redundant
		// repaints while the pointer stays outside every overlay panel.
		if (mousePoint != null || oldPoint != null) {
			repaint();
		}
	}
	
	
	
	Point convertToPane(Component comp, Point point) {
		// If we reached the the top without finding a OverlayPanel, return null
		if (comp == null)
			return null;

		// If we found a OverlayPanel, return point with OverlayPanel as
		// origin
		if (comp instanceof OverlayPanel) {
			return point;
		}

		// Otherwise continue to traverse up the hierarchy
		point.x += comp.getX();
		point.y += comp.getY();

		return convertToPane(comp.getParent(), point);
	}

	
	
	boolean isRulerActive() {
		if (notesBean.getDocument() == null || notesBean.getRulerSettings() == null)
			return false;
		
		return true;
	}



	PDFNotesBean getNotesBean() {
		return notesBean;
	}
}
