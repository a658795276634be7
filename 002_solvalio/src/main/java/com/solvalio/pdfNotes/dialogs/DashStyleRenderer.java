/*
 * Paints each list cell as a preview of a line style rather than as text.
 * getListCellRendererComponent only records the cell's StrokeStyle, its selection flag and the
 * list's selection colours, then returns the same component, so paint draws every cell from that
 * shared state. paint draws a solid or dashed line when the style has a stroke, a row of arched
 * bulges for style 'C', and a rounded box otherwise. Line widths, dash lengths and bulge sizes are
 * multiplied by JavaVersion.getScaleFactor().
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import com.solvalio.pdf.dialogs.JavaVersion;

public class DashStyleRenderer extends DefaultListCellRenderer {
	private StrokeStyle strokeStyle = null;
	private boolean selected = false;
	private Color selectionBackground = Color.white;
	private Color selectionForeground = Color.black;
	/**
	 * Width of one cloud bulge before it is multiplied by the style's scale and the screen scale
	 * factor.
	 */
	private static final double DASH_UNIT = 7;
	/**
	 * Height of one cloud bulge. It also lowers the cloud baseline.
	 */
	private static final double CLOUD_UNIT = 4;
	
	@SuppressWarnings("rawtypes")
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Every list element must be a StrokeStyle, or the cast throws ClassCastException.
		strokeStyle = (StrokeStyle)value;
		selected = isSelected;
		
		selectionBackground = list.getSelectionBackground();
		selectionForeground = list.getSelectionForeground();
		
	    return this;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;
		
		// A selected cell has its whole clip filled and its preview drawn in the selection
		// foreground. An unselected cell draws in the graphics' current colour.
		if (selected) {
			Rectangle clip = g.getClipBounds();
			g.setColor(selectionBackground);
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
			g.setColor(selectionForeground);
		}
		
		if (strokeStyle != null) {
			if(strokeStyle.getStroke() != null) {
				BasicStroke stroke = strokeStyle.getStroke();
				
				// Dashed strokes are rebuilt so their pattern and width follow the scale factor.
				// With a factor of 2, {4,3,2,3} becomes {8,6,4,6}. A solid stroke has no dash
				// array and is used as built.
				if(stroke.getDashArray() != null) {
					float[] dashArray = new float[stroke.getDashArray().length];
					
					for(int i = 0; i < stroke.getDashArray().length; i++) {
						dashArray[i] = (float)(stroke.getDashArray()[i] * JavaVersion.getScaleFactor());
					}
					
					stroke = new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dashArray, 0);
				}
				
				g2.setStroke(stroke);
				// Integer middle of the cell: with a height of 16, (16-1)/2 = 7.
				g2.draw(new Line2D.Double(1, (getHeight()-1)/2, getWidth()-2, (getHeight()-1)/2));
			} else if (strokeStyle.getStyle() == 'C') {
				g2.setStroke(new BasicStroke((float) JavaVersion.getScaleFactor()));
				GeneralPath gp = new GeneralPath();
				// The baseline is lowered below the middle by 2 per scale step, so the arches
				// rising above it sit near the centre.
				gp.moveTo(1, (float)(getHeight() + CLOUD_UNIT * strokeStyle.getScale()) / 2);
				drawCurvePath(1, getWidth()-2, (getHeight() + CLOUD_UNIT * strokeStyle.getScale()) / 2, gp, strokeStyle.getScale());
				g2.draw(gp);				
			} else {
				g2.setStroke(new BasicStroke((float)JavaVersion.getScaleFactor()));
				g2.draw(new RoundRectangle2D.Double(2 * JavaVersion.getScaleFactor(), (getHeight()-5)/2, getWidth()-4 * JavaVersion.getScaleFactor(), getHeight(), 8, 8));
			}
		}
		
	}

	public Dimension getPreferredSize() {
		return new Dimension((int)(50 * JavaVersion.getScaleFactor()), (int)(16 * JavaVersion.getScaleFactor()));
	}
	
	/**
	 * Appends humps to gp from its current point up to c3x. Each bulge is scale × 7 × factor wide,
	 * rounded to a whole count and then stretched to fill the span. A span of 47 at scale 1 and
	 * factor 1 gives 47/7 ≈ 6.7, so 7 bulges of about 6.71 each. Both control points sit one bulge
	 * height above the baseline. A span under half a bulge rounds to 0 bulges and adds nothing.
	 */
	private void drawCurvePath(double c1x, double c3x, double y, GeneralPath gp, int scale) {
		// divide curve by desired number of bulges				
		double duration = c3x - c1x;

		
		double c1x2 = scale * DASH_UNIT * JavaVersion.getScaleFactor();
		double c1y2 = scale * CLOUD_UNIT * JavaVersion.getScaleFactor();
		
		double bulges = Math.round(duration / c1x2);
		double bulgeLen = duration / bulges;
		
		double xoffset = c1x; // for calculating next bulge
		double dy = 0; // how much to move control 2 point down
		
		for(int i = 0; i < bulges; i++) {
			
			xoffset += bulgeLen; // for calculate next bulge
			dy = c1y2;
			
			// set path to semicircular bulge
			gp.curveTo((float)gp.getCurrentPoint().getX(),(float)(gp.getCurrentPoint().getY() - dy), (float)xoffset, (float)(y - dy), (float)xoffset, (float)y);
		}

	}
	
	/**
	 * Builds the choices in a fixed order. First come one solid square-capped stroke and six
	 * dashed butt-capped strokes, all one factor unit wide. Then come two cloud styles of scale 1
	 * and 2 when cloud is set, and a stroke-less 'S' entry when borders is set.
	 */
	public static Vector<StrokeStyle> createStrokeStyles(boolean borders, boolean cloud) {
		Vector<StrokeStyle> strokeStyles = new Vector<StrokeStyle>();
		
		strokeStyles.add(new StrokeStyle(new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER), 'S'));
		strokeStyles.add(new StrokeStyle(new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 2, 2 }, 0), 'D'));
		strokeStyles.add(new StrokeStyle(new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3, 3 }, 0), 'D'));
		strokeStyles.add(new StrokeStyle(new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4, 4 }, 0), 'D'));
		strokeStyles.add(new StrokeStyle(new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4, 3, 2, 3 }, 0), 'D'));
		strokeStyles.add(new StrokeStyle(new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4, 3, 16, 3 }, 0), 'D'));
		strokeStyles.add(new StrokeStyle(new BasicStroke((float)JavaVersion.getScaleFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 8, 4, 4, 4 }, 0), 'D'));
		
		if(cloud) {
			strokeStyles.add(new StrokeStyle(1, 'C'));
			strokeStyles.add(new StrokeStyle(2, 'C'));
		}
		
		if(borders) {
			strokeStyles.add(new StrokeStyle(null, 'S'));
		}
		
		return strokeStyles;
	}
	
	/**
	 * paint checks the stroke first and reads the style letter only when the stroke is null.
	 */
	public static class StrokeStyle {
		private char style = 'S';
		private int scale = 0;
		private BasicStroke stroke = null;
		
		public StrokeStyle(BasicStroke stroke, char style) {
			this.stroke = stroke;
			this.style = style;
		}
		
		public StrokeStyle(int scale, char cloud) {
			this.scale = scale;
			this.style = cloud;
			
		}

		public BasicStroke getStroke() {
			return stroke;
		}

		public int getScale() {
			return scale;
		}
		
		public char getStyle() {
			return style;
		}
	}
}
