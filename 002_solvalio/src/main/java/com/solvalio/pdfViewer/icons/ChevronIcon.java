/*
 * Draws a right-pointing chevron with rounded corners as one filled path, in the fill colour when
 * enabled and the disabled colour otherwise. The size is passed through FontSizeUtil.scaleSize
 * before it is stored.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.FontSizeUtil;

public class ChevronIcon extends ResourceIcon {
	public ChevronIcon(int sz){
		size = FontSizeUtil.scaleSize(sz);
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> states = new LinkedList<AffineTransform>();
		states.push(g2d.getTransform());
		
		// The path is written at ten times the drawing scale, so this 0.1 scale maps its tip point
		// (7609, 4894) to (760.9, 489.4) in the incoming space.
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
		
		GeneralPath path = new GeneralPath();
		path.moveTo(3989, 1273);
		path.lineTo(7609, 4894);
		path.curveTo(7734, 5018, 7734, 5222, 7609, 5346);
		path.lineTo(3989, 8967);
		path.curveTo(3864, 9091, 3661, 9091, 3536, 8967);
		path.lineTo(2631, 8062);
		path.curveTo(2506, 7937, 2506, 7734, 2631, 7609);
		path.lineTo(5120, 5120);
		path.lineTo(2631, 2631);
		path.curveTo(2506, 2506, 2506, 2303, 2631, 2178);
		path.lineTo(3536, 1273);
		path.curveTo(3661, 1149, 3864, 1149, 3989, 1273);
		path.closePath();
		
		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(path);
		g2d.setTransform(states.pop()); // Eliminating the Scale transformation
	}

}
