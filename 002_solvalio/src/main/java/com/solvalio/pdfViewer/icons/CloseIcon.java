/*
 * Fills one left-pointing chevron with rounded corners, in fillColor or, when forceEnabled is
 * false, disabledColor, and hands the Graphics2D back with its incoming transform.
 */
package com.solvalio.pdfViewer.icons;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

/**
 * Unlike the other icons here, the size passed in goes through FontSizeUtil.scaleSize before it is
 * stored.
 */
public class CloseIcon extends ResourceIcon{
	public CloseIcon(int size){
		this.size = FontSizeUtil.scaleSize(size);
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		// The LinkedList serves as a stack holding the caller's transform so the 0.1 scale below
		// can be undone at the end; a path point such as (7734,7937) lands at (773.4,793.7) in the
		// caller's units.
		transforms.push(g2d.getTransform());		
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0, 0));
		
		GeneralPath path = new GeneralPath();
		path.moveTo(	6251,	1273	);
		path.lineTo(	2631,	4894	);
		path.curveTo(	2506,	5018,	2506,	5222,	2631,	5346	);
		path.lineTo(	6251,	8967	);
		path.curveTo(	6376,	9091,	6579,	9091,	6704,	8967	);
		path.lineTo(	7609,	8062	);
		path.curveTo(	7734,	7937,	7734,	7734,	7609,	7609	);
		path.lineTo(	5120,	5120	);
		path.lineTo(	7609,	2631	);
		path.curveTo(	7734,	2506,	7734,	2303,	7609,	2178	);
		path.lineTo(	6704,	1273	);
		path.curveTo(	6579,	1149,	6376,	1149,	6251,	1273	);
		path.closePath();

		g2d.setPaint(forceEnabled? fillColor : disabledColor);
		g2d.fill(path);
		
		g2d.setTransform(transforms.pop());
	}
}
