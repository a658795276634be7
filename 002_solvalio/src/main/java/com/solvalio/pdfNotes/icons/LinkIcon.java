/*
 * Paints one closed outline of lines and cubic curves, spanning about 1276 to 8803 units, in a
 * space that drawIcon scales by 0.1, filled with fillColor when enabled or disabledColor
 * otherwise.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class LinkIcon extends AbstractIcon {

	public LinkIcon(int size) {
		this.size = size;
	}
	
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> ll = new LinkedList<AffineTransform>();
		// The caller's transform is saved here and put back at the end, so the 0.1 scale applied
		// next does not carry over to later drawing on the same Graphics2D.
		ll.push(g2.getTransform());
		
		g2.transform(new AffineTransform(0.1f,0,0,0.1f,0,0));
		
		GeneralPath path = new GeneralPath();
		path.moveTo(6532,1463);
		path.lineTo(8679,3609);
		path.curveTo(8803,3734,8803,3937,8679,4062);
		path.lineTo(6532,6208);
		path.curveTo(6408,6333,6256,6396,6080,6396);
		path.lineTo(4921,6396);
		path.curveTo(4779,6396,4707,6223,4808,6122);
		path.lineTo(6455,4476);
		path.lineTo(3200,4476);
		path.curveTo(2848,4476,2560,4764,2560,5115);
		path.lineTo(2560,6398);
		path.curveTo(2560,6749,2848,7038,3200,7038);
		path.lineTo(4160,7040);
		path.curveTo(4336,7040,4480,7184,4480,7360);
		path.lineTo(4480,7996);
		path.curveTo(4480,8172,4336,8315,4160,8315);
		path.lineTo(3200,8318);
		path.curveTo(2141,8318,1280,7456,1280,6398);
		path.lineTo(1280,5115);
		path.curveTo(1280,4057,2142,3195,3200,3195);
		path.curveTo(4285,3195,5370,3196,6455,3196);
		path.lineTo(4808,1549);
		path.curveTo(4707,1448,4779,1276,4921,1276);
		path.lineTo(6080,1276);
		path.curveTo(6256,1276,6408,1338,6532,1463);
		// The last curve already ends at the start point (6532,1463), so closePath closes the
		// outline without adding a visible edge.
		path.closePath();
		
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(path);
		
		g2.setTransform(ll.pop());
	}

}
