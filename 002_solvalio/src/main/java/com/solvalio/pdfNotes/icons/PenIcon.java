/*
 * Paints one closed outline of lines and quadratic curves through four nested transforms. Unlike
 * the other icons here, it extends ResourceIcon and runs the constructor's size through
 * FontSizeUtil.adjustSize. Each transform is pushed before the next is applied. All four are
 * popped at the end, which returns the Graphics2D to the caller's transform.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.icons.AbstractIcon;
import com.solvalio.pdfViewer.icons.ResourceIcon;

public class PenIcon extends ResourceIcon {

	public PenIcon(int size) {
		this.size = FontSizeUtil.adjustSize(size);
	}
	
	
	@Override
	public AbstractIcon withSize(int i) {
		// Changes this instance and returns it rather than a copy; unlike the constructor, the
		// size is not passed through FontSizeUtil.adjustSize.
		this.size = i; 
		cachedImage = null;
		return this;
	}
	
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> ll = new LinkedList<AffineTransform>();
	    ll.push(g2.getTransform());
	    
	    // Combined, the four transforms map a path point to x' ≈ 0.0785·x + 220 and y' ≈ 0.0815·y
	    // + 96, so the start point (4180, 7561) lands near (548, 712).
	    g2.transform(new AffineTransform(0.1f,0,0,0.1f,0,0));

	    ll.push(g2.getTransform());
	    
	    g2.transform(new AffineTransform(0.8,0,0,0.8,960,960));
	    
	    ll.push(g2.getTransform());
	    
	    g2.transform(new AffineTransform(1,0,0,1,1550,0));
	    
	    ll.push(g2.getTransform());
	    
	    g2.transform(new AffineTransform(0.981425f,0,0,1.01893f,0,0));
	    	    
	    GeneralPath path = new GeneralPath();
		path.moveTo(4180.455,7561.0464);
		path.lineTo(4128.068,7733.6157);
		path.lineTo(1548.771,7733.6157);
		path.lineTo(1613.4846,7561.0464);
		path.quadTo(2001.7659,7551.8013,2128.1113,7496.3325);
		path.quadTo(2331.4968,7419.293,2427.0264,7280.621);
		path.quadTo(2581.1062,7061.8276,2741.349,6504.0586);
		path.lineTo(3832.2346,2722.9385);
		path.quadTo(3970.9065,2251.454,3970.9065,2011.0895);
		path.quadTo(3970.9065,1890.9072,3910.8154,1807.7041);
		path.quadTo(3850.724,1724.501,3729.0012,1679.8177);
		path.quadTo(3607.278,1635.1346,3249.8127,1635.1346);
		path.lineTo(3305.2815,1465.6467);
		path.lineTo(5727.417,1465.6467);
		path.lineTo(5678.1113,1635.1346);
		path.quadTo(5382.2783,1632.053,5237.443,1699.8481);
		path.quadTo(5030.976,1792.296,4921.579,1963.3247);
		path.quadTo(4812.1826,2134.3533,4642.695,2722.9385);
		path.lineTo(3554.8909,6504.0586);
		path.quadTo(3406.974,7024.848,3406.974,7169.6836);
		path.quadTo(3406.974,7283.7026,3465.5247,7365.3647);
		path.quadTo(3524.075,7447.0273,3650.4204,7490.1694);
		path.quadTo(3776.7659,7533.312,4180.455,7561.0464);
		path.closePath();
		
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(path);
	    
		// The pops run in reverse push order, and only the last one, which restores the state
		// saved before the 0.1 scale, decides the final transform. Each pop needs a matching push,
		// because pop on an empty LinkedList throws NoSuchElementException.
		g2.setTransform(ll.pop());
		g2.setTransform(ll.pop());
		g2.setTransform(ll.pop());
		g2.setTransform(ll.pop());

			
	}

}
