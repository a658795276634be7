/*
 * Paints two outlines of lines and quadratic curves in a unit space that drawIcon scales by 0.1.
 * p1 is filled with fillColor and p2 with a fixed colour, and both switch to disabledColor when
 * the icon is disabled. The caller's transform is saved on a one-entry stack before scaling and
 * restored after both fills. p2 reaches 9921 units, about 992 after scaling, while p1 stays within
 * 7476.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class TextIcon extends AbstractIcon {

	public TextIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> ll = new LinkedList<AffineTransform>();
		ll.push(g2.getTransform());
		
		// Maps every path unit to a tenth of a caller unit; for example, p2's x = 9553 becomes
		// about 955.
		g2.transform(new AffineTransform(0.1f,0,0,0.1f,0,0));
		
		GeneralPath p1 = new GeneralPath();
	    p1.moveTo(1816.000000, 315.100000);
	    p1.lineTo(7476.000000, 315.100000);
	    p1.lineTo(6941.600000, 2209.100000);
	    p1.lineTo(6754.800300, 2209.100000);
	    p1.quadTo(6765.180000, 2058.600000, 6765.180000, 1944.500100);
	    p1.quadTo(6765.180000, 1404.900100, 6448.680000, 1109.200200);
	    p1.quadTo(6131.680000, 808.100200, 5379.680000, 766.600200);
	    p1.lineTo(3812.680200, 6063.600000);
	    p1.quadTo(3682.980200, 6504.600000, 3682.980200, 6717.300300);
	    p1.quadTo(3682.980200, 6914.400400, 3843.780300, 7033.800300);
	    p1.quadTo(4004.580300, 7147.900400, 4497.480500, 7158.300300);
	    p1.lineTo(4451.480500, 7350.300300);
	    p1.lineTo(959.480470, 7350.300300);
	    p1.lineTo(1021.740500, 7158.300300);
	    p1.quadTo(1556.140500, 7158.300300, 1799.940400, 6961.200000);
	    p1.quadTo(2043.740500, 6758.900400, 2246.140400, 6063.700000);
	    p1.lineTo(3813.140400, 766.700200);
	    p1.quadTo(3003.840300, 792.640200, 2459.140400, 1119.500200);
	    p1.quadTo(1914.440400, 1446.300300, 1463.040400, 2208.500200);
	    p1.lineTo(1260.740400, 2208.500200);
	    // The last point sits a fraction off the start (1816, 315.1), and closePath still adds the
	    // short edge back to it, so the outline is sealed.
	    p1.lineTo(1815.840300, 314.500240);
	    p1.closePath();
	    
	    g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(p1);
		
		
		GeneralPath p2 = new GeneralPath();
	    p2.moveTo(4524.000000, 3299.000000);
	    p2.lineTo(9553.000000, 3299.000000);
	    p2.lineTo(9011.000000, 5057.000000);
	    p2.lineTo(8825.500000, 5057.000000);
	    p2.quadTo(8918.270000, 4671.300000, 8918.270000, 4368.500000);
	    p2.quadTo(8918.270000, 4012.100000, 8698.569000, 3831.400000);
	    p2.quadTo(8532.569000, 3694.700000, 7844.069300, 3694.700000);
	    p2.lineTo(7321.569300, 3694.700000);
	    p2.lineTo(6012.569300, 8255.700000);
	    p2.quadTo(5763.569300, 9115.101000, 5763.569300, 9315.700000);
	    p2.quadTo(5763.569300, 9501.200000, 5919.769500, 9623.300000);
	    p2.quadTo(6075.969700, 9740.500000, 6471.569300, 9740.500000);
	    p2.lineTo(6696.169400, 9740.500000);
	    p2.lineTo(6637.579600, 9921.200000);
	    p2.lineTo(3756.579600, 9921.200000);
	    p2.lineTo(3810.289600, 9740.500000);
	    p2.lineTo(3937.289600, 9740.500000);
	    p2.quadTo(4318.189500, 9740.500000, 4523.189500, 9618.400000);
	    p2.quadTo(4664.789600, 9535.391000, 4777.089400, 9320.500000);
	    p2.quadTo(4894.289600, 9100.800000, 5099.389000, 8397.600000);
	    p2.lineTo(6471.389000, 3695.599600);
	    p2.lineTo(6075.889000, 3695.599600);
	    p2.quadTo(5504.589400, 3695.599600, 5152.989300, 3842.099600);
	    p2.quadTo(4806.289000, 3988.599600, 4591.489300, 4266.899400);
	    p2.quadTo(4376.689500, 4545.199000, 4239.889000, 5057.899400);
	    p2.lineTo(4059.189200, 5057.899400);
	    // Ends about one unit from the start (4524, 3299), and closePath draws the remaining edge
	    // to seal the outline.
	    p2.lineTo(4523.089400, 3299.899600);
	    p2.closePath();
	    
	    // p2 is filled after p1, so wherever the outlines overlap its colour covers p1's.
	    // Color(0xEDC87E) is read as opaque RGB.
	    g2.setPaint(enabled ? new Color(0xEDC87E): disabledColor);
		g2.fill(p2);

		// Pops the transform saved on entry, undoing the 0.1 scale so it does not carry over to
		// later drawing on the same Graphics2D.
		g2.setTransform(ll.pop());
	}

}
