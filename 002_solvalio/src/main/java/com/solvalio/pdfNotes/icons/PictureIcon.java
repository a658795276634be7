/*
 * Draws a framed landscape as a vector icon, optionally followed by a translucent drop shadow. The
 * layers are filled in order: a sun disc, water and mountain shapes, then a sky with a round
 * cut-out, then a frame ring, so later fills cover earlier ones. drawIcon scales the incoming
 * Graphics2D by a further 0.1, so every coordinate here is in tenths, and it restores the incoming
 * transform before returning.
 */
package com.solvalio.pdfNotes.icons;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdfViewer.icons.AnnotationIcon;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class PictureIcon extends AnnotationIcon {
	/**
	 * Stays false unless the two-argument constructor sets it, and even when true the shadow also
	 * needs shadow support and debug mode 0.
	 */
	private boolean withShadow = false;

	public PictureIcon(int iconSize) {
		size = iconSize;
	}
	
	public PictureIcon(int iconSize, boolean withShadow) {
		size = iconSize;
		this.withShadow = withShadow;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		// Holds saved transforms. paintShadow pushes and pops its own entry on this same list, so
		// the bottom entry is still the caller's transform when the final pop runs.
		LinkedList<AffineTransform> transformStack = new LinkedList<AffineTransform>();
		transformStack.push(g2d.getTransform());
		// Shrinks everything by ten, so a coordinate of 10240 here lands at 1024 in the incoming
		// space.
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		g2d.setPaint(enabled ? new Color(0xedc87e) : disabledColor); //the sun
		// The box starts near (3187, 2557) with a 2600 diameter, which centres the disc near
		// (4487, 3857) with radius 1300. That is slightly larger than the 1280-radius hole cut
		// into the background below, so the disc's edge sits under the background.
		g2d.fill(new Ellipse2D.Double(3187.459960937500000, 2556.610107421875000, 2600, 2600));
		
		GeneralPath path = new GeneralPath();
		path.moveTo(5048.000000000000000, 6149.000000000000000);
		path.curveTo(3676.000000000000000, 5601.000000000000000, 3179.000000000000000, 4764.000000000000000, 1600, 6080.000000000000000);
		path.lineTo(1600, 6697.000000000000000);
		path.lineTo(1715.000000000000000, 6741.000000000000000);
		path.curveTo(3009.000000000000000, 7239.000000000000000, 4015.000000000000000, 6983.000000000000000, 5048.000000000000000, 6149.000000000000000);
		path.closePath();
		g2d.setPaint(enabled ? new Color(0x6ec7aa) : disabledColor); //water
		g2d.fill(path);

		// The paint is not changed before this fill, so the mountain takes the water colour, or
		// disabledColor.
		GeneralPath path1_1 = new GeneralPath(); 
		path1_1.moveTo(1600, 7040.000000000000000);
		path1_1.curveTo(5760.000000000000000, 8640.000000000000000, 6720.000000000000000, 2560.000000000000000, 8640.000000000000000, 5440.000000000000000);
		path1_1.lineTo(8640.000000000000000, 8000.000000000000000);
		path1_1.lineTo(1600, 8000.000000000000000);
		path1_1.lineTo(1600, 7040.000000000000000);
		path1_1.closePath();

		g2d.fill(path1_1); //mountain
		
		// The sky covers 1600..8640 across, from 2240 down to a curved skyline. Its second subpath
		// is a circle of radius 1280 about (4480, 3840) wound the opposite way, so GeneralPath's
		// default non-zero rule cuts it out and the sun shows through.
		GeneralPath path1 = new GeneralPath();
		path1.moveTo(1600, 2240.000000000000000);
		path1.lineTo(8640, 2240.000000000000000);
		path1.lineTo(8640.000000000000000, 4908.000000000000000);
		path1.curveTo(8362.000000000000000, 4585.000000000000000, 8007.000000000000000, 4324.000000000000000, 7563.000000000000000, 4334.000000000000000);
		path1.curveTo(7082, 4345.000000000000000, 6659, 4675.000000000000000, 6317, 4981.000000000000000);
		path1.curveTo(5979.000000000000000, 5284.000000000000000, 5665.000000000000000, 5610.000000000000000, 5327.000000000000000, 5912.000000000000000);
		path1.curveTo(5083.000000000000000, 5824.000000000000000, 4845.000000000000000, 5716.000000000000000, 4599.000000000000000, 5592.000000000000000);
		path1.curveTo(4206, 5393.000000000000000, 3797, 5154.000000000000000, 3358.000000000000000, 5081.000000000000000);
		path1.curveTo(2693.000000000000000, 4972, 2109, 5279, 1600, 5670.000000000000000);
		path1.lineTo(1600, 2240.000000000000000);
		path1.closePath();
		path1.moveTo(4480, 2560.000000000000000);
		path1.curveTo(3773, 2560.000000000000000, 3200, 3133, 3200, 3840.000000000000000);
		path1.curveTo(3200, 4547.000000000000000, 3773, 5120.000000000000000, 4480, 5120.000000000000000);
		path1.curveTo(5187, 5120, 5760, 4547, 5760, 3840.000000000000000);
		path1.curveTo(5760, 3133, 5187, 2560, 4480, 2560.000000000000000);
		path1.closePath();

		g2d.setPaint(enabled ? new Color(0x2584e5) : disabledColor); //background
		g2d.fill(path1);
		
		// The outer rectangle (640..9600 by 1280..8960) and the inner one (1280..8960 by
		// 1920..8320) run in opposite directions, leaving a 640-unit ring. The inner edge sits 320
		// units outside the picture area (1600..8640 by 2240..8000), leaving an empty margin.
		GeneralPath path2 = new GeneralPath();
		path2.moveTo(640, 1280);
		path2.lineTo(9600, 1280.000000000000000);
		path2.lineTo(9600, 8960.000000000000000);
		path2.lineTo(640, 8960.000000000000000);
		path2.closePath();
		path2.moveTo(1280, 1920.000000000000000);
		path2.lineTo(1280, 8320.000000000000000);
		path2.lineTo(8960, 8320.000000000000000);
		path2.lineTo(8960, 1920.000000000000000);
		path2.closePath();
		g2d.setPaint(enabled ? foregroundColor : disabledColor); 
		g2d.fill(path2);

		if (withShadow && JavaVersion.isShadowSupported() && DebugLog.getMode() == 0) {
			paintShadow(g2d, transformStack);
		}
		
		// Undoes the 0.1 scale so whoever paints next sees the caller's transform.
		g2d.setTransform(transformStack.pop());
	}

	/**
	 * Paints a soft shadow along the right and lower edges of the frame (640..9600 by 1280..8960
	 * in the 10240-unit space), as if lit from the upper left, and gives back the transform it
	 * found.
	 */
	private void paintShadow(Graphics2D g2d, LinkedList<AffineTransform> transformStack) {
		// Saves the 0.1-scaled transform so the translate below does not leak back into drawIcon.
		transformStack.push(g2d.getTransform());
		g2d.translate(160, 160);
		// The strip is 160 units wide along the frame's right edge (9600..9760) and bottom edge
		// (8960..9120). After the shift it covers 9760..9920 across and 9120..9280 down, just
		// outside the frame.
		GeneralPath shadow = new GeneralPath();
		shadow.moveTo(9600, 1280);
		shadow.lineTo(9600, 8960);
		shadow.lineTo(640, 8960);
		shadow.lineTo(640, 9120);
		shadow.lineTo(9760, 9120);
		shadow.lineTo(9760, 1280);
		shadow.closePath();
		// Black at alpha 0x50, which is 80 of 255 or about 31 percent opaque.
		g2d.setPaint(new Color(0, 0, 0, 0x50));
		g2d.fill(shadow);
		g2d.setTransform(transformStack.pop());
	}
}
