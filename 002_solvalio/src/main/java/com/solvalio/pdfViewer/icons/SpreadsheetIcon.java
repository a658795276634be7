/*
 * Fills a pale page, a dark green outline with a folded corner, and a white cross mark, all in
 * fixed colours. Three transforms are pushed onto a LinkedList and popped again to map the paths'
 * absolute coordinates into the icon. The last two pops return g2 to the caller's transform.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class SpreadsheetIcon extends AbstractIcon {

	public 
	SpreadsheetIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void 
	drawIcon(Graphics2D g2, boolean enabled) {
		// Every push in drawIcon is matched by a pop, so g2 ends with the caller's transform.
		LinkedList<AffineTransform> stack = new LinkedList<AffineTransform>(); 
		stack.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f,0f,0f,0.1f,0f,0f));

		stack.push(g2.getTransform());
		// Offset for the page outline and fold only.
		g2.transform(new AffineTransform(1f,0f,0f,1f,-214.4f,273.0f));
		
		stack.push(g2.getTransform());
		// A 10x scale with a large negative offset maps the path's absolute coordinates, around
		// 4890..5530, into the icon area.
		g2.transform(new AffineTransform(10f,0f,0f,10f,-46760f,-44430f));
		
		// With all three transforms applied, (4890, 4508) maps to (10*4890-46760-214.4)*0.1 =
		// 192.6 across and (10*4508-44430+273)*0.1 = 92.3 down, and (5530, 5348) maps to 832.6 by
		// 932.3.
		GeneralPath gp = new GeneralPath();
		gp.moveTo(4890.0f,4928.0f);
		gp.lineTo(4890.0f,4508.0f);
		gp.lineTo(5335.4f,4508.0f);
		gp.lineTo(5432.71f,4605.68f);
		gp.lineTo(5530.02f,4703.3604f);
		gp.lineTo(5530.02f,5347.9604f);
		gp.lineTo(4890.02f,5347.9604f);
		gp.lineTo(4890.02f,4927.9604f);
		gp.closePath();
		
		// These fills use fixed colors and ignore the enabled flag, so the icon looks the same
		// when disabled.
		g2.setPaint(new Color(0xE8F5E9));
		g2.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(4890,4928);
		gp.lineTo(4890,4508);
		gp.lineTo(5337.6f,4508);
		gp.lineTo(5530,4702.5f);
		gp.lineTo(5530,5348);
		gp.lineTo(4890,5348);
		gp.closePath();
		// This second subpath cuts out the fold corner from the page outline.
		gp.moveTo(5500,4726.7f);
		// This triangle winds the opposite way to the outline, which makes it a hole under
		// GeneralPath's default non-zero rule.
		gp.lineTo(5310,4533.4004f);
		gp.lineTo(5310,4726.7f);
		gp.closePath();
		
		// The dark fill covers almost the same outline as the pale one, so the pale colour shows
		// only through the fold cut-out.
		g2.setPaint(new Color(0x388E3C));
		g2.fill(gp);

		// Two pops return to the 0.1-scaled transform before the mark gets its own mapping.
		g2.setTransform(stack.pop());
		g2.setTransform(stack.pop());

		stack.push(g2.getTransform());
		// A separate non-uniform mapping puts the mark's absolute coordinates, around 2930..3226,
		// over the page.
		g2.transform(new AffineTransform(10.81f,0f,0f,11f,-28150f,-41360f));
		
		// Under this mapping (2929.9, 4142.2) lands at about (352, 420) and (3226, 4433) at about
		// (672, 740), which puts the cross inside the page.
		gp = new GeneralPath();
		gp.moveTo(3226.0f,4433.0f);
		gp.lineTo(3139.28f,4433.0f);
		gp.lineTo(3076.58f,4337.3f);
		gp.lineTo(3012.71f,4433.0f);
		gp.lineTo(2929.9f,4433.0f);
		gp.lineTo(3033.0f,4286.5f);
		gp.lineTo(2932.0f,4142.2f);
		gp.lineTo(3018.52f,4142.2f);
		gp.lineTo(3079.07f,4232.8203f);
		gp.lineTo(3141.37f,4142.2f);
		gp.lineTo(3224.3801f,4142.2f);
		gp.lineTo(3122.78f,4283.6f);
		gp.lineTo(3225.8801f,4433.0f);
		gp.closePath();
		
		g2.setPaint(Color.WHITE);
		g2.fill(gp);

		g2.setTransform(stack.pop());
		g2.setTransform(stack.pop());
	}

}
