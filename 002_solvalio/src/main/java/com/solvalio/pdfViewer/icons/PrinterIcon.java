/*
 * Paints a printer: a gray rounded body with a slot and a small pill cut out, a white sheet with
 * four bars, and a gray frame over the sheet. With preflight set, the printer is shrunk and
 * shifted, and a magnifier is added at the lower right. Each magnifier shape is first stroked in
 * the background color so it stands apart from the printer. Transforms go on a local stack so the
 * caller's transform is restored at the end.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.PdfUtil;

public class PrinterIcon extends AbstractIcon {

	/**
	 * Chooses the variant. It is set only through the constructor and also changes the describe
	 * text.
	 */
	boolean preflight = false;
	
	public PrinterIcon(int size) {
		this.size = size;
	}
	
	public PrinterIcon(int size, boolean preflight) {
		this.size = size;
		this.preflight = preflight;
	}
	
	@Override
	public String describe(){
		// Appends a suffix so the preflight variant gets a different description from the plain
		// one of the same size.
		return super.describe() + (preflight ? "Preflight" : "");
	}

	@Override
	protected void drawIcon(final Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> aTs = new LinkedList<AffineTransform>();
		aTs.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));

		// The preflight branch pushes three times and pops three times, while the plain branch
		// pushes and pops once.
		if (preflight) {
			aTs.push(g2d.getTransform());
			// Shrinks the printer to 85% and moves it. For example, the body's right edge 9600
			// maps to 0.85*9600 - 640 = 7520, and its bottom 8960 maps to 9536.
			g2d.transform(new AffineTransform(0.85f, 0f, 0f, 0.85f, -640f, 1920f));
		}
		
		GeneralPath body = new GeneralPath();
		body.moveTo(1920, 4480);
		body.lineTo(8320, 4480);
		body.curveTo(9025, 4480, 9600, 5055, 9600, 5760);
		body.lineTo(9600, 7680);
		body.curveTo(9600, 8385, 9025, 8960, 8320, 8960);
		body.lineTo(1920, 8960);
		body.curveTo(1215, 8960, 640, 8385, 640, 7680);
		body.lineTo(640, 5760);
		body.curveTo(640, 5055, 1215, 4480, 1920, 4480);
		body.closePath();
		// The slot and the pill below are traced opposite to the outer rounded rectangle, so
		// non-zero winding leaves them unpainted.
		body.moveTo(2240, 7040);
		body.curveTo(2064, 7040, 1920, 7184, 1920, 7360);
		body.lineTo(1920, 8000);
		body.curveTo(1920, 8176, 2064, 8320, 2240, 8320);
		body.lineTo(8000, 8320);
		body.curveTo(8176, 8320, 8320, 8176, 8320, 8000);
		body.lineTo(8320, 7360);
		body.curveTo(8320, 7184, 8176, 7040, 8000, 7040);
		body.lineTo(2240, 7040);
		body.closePath();
		body.moveTo(2240, 5120);
		body.curveTo(2064, 5120, 1920, 5264, 1920, 5440);
		body.lineTo(1920, 5440);
		body.curveTo(1920, 5616, 2064, 5760, 2240, 5760);
		body.lineTo(2880, 5760);
		body.curveTo(3056, 5760, 3200, 5616, 3200, 5440);
		body.lineTo(3200, 5440);
		body.curveTo(3200, 5264, 3056, 5120, 2880, 5120);
		body.lineTo(2240, 5120);
		body.closePath();
		
		g2d.setPaint(enabled ? grayColor : disabledColor);
		g2d.fill(body);

		GeneralPath sheet = new GeneralPath();
		sheet.moveTo(2560, 640);
		sheet.lineTo(7680, 640);
		sheet.lineTo(7680, 4160);
		sheet.lineTo(2560, 4160);
		sheet.closePath();
		
		// The white sheet is painted before the bars and the frame so that both draw on top of it.
		g2d.setPaint(enabled ? Color.WHITE : disabledColor);
		g2d.fill(sheet);

		// Four bars, each 2560 wide and 320 tall, at a 640 pitch from y 1600 to 3520.
		GeneralPath lines = new GeneralPath();
		lines.moveTo(3840, 3520);
		lines.lineTo(6400, 3520);
		lines.lineTo(6400, 3840);
		lines.lineTo(3840, 3840);
		lines.lineTo(3840, 3520);
		lines.closePath();
		lines.moveTo(3840, 1600);
		lines.lineTo(6400, 1600);
		lines.lineTo(6400, 1920);
		lines.lineTo(3840, 1920);
		lines.lineTo(3840, 1600);
		lines.closePath();
		lines.moveTo(3840, 2240);
		lines.lineTo(6400, 2240);
		lines.lineTo(6400, 2560);
		lines.lineTo(3840, 2560);
		lines.lineTo(3840, 2240);
		lines.closePath();
		lines.moveTo(3840, 2880);
		lines.lineTo(6400, 2880);
		lines.lineTo(6400, 3200);
		lines.lineTo(3840, 3200);
		lines.lineTo(3840, 2880);
		lines.closePath();
		
		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(lines);
		
		// A U-shaped frame 640 thick covers the sheet's top and sides and is open at the bottom,
		// where the sheet meets the body.
		GeneralPath border = new GeneralPath();
		border.moveTo(2560, 640);
		border.lineTo(7680, 640);
		border.lineTo(7680, 4160);
		border.lineTo(7040, 4160);
		border.lineTo(7040, 1280);
		border.lineTo(3200, 1280);
		border.lineTo(3200, 4160);
		border.lineTo(2560, 4160);
		border.closePath();
		
		g2d.setPaint(enabled ? grayColor : disabledColor);
		g2d.fill(border);

		if (preflight){
			// Drops the printer's shrink and offset before setting up the magnifier's own 85%
			// scale, shifted right by 1920.
			g2d.setTransform(aTs.pop());
			
			aTs.push(g2d.getTransform());
			g2d.transform(new AffineTransform(0.85, 0, 0, 0.85, 1920, 0));
			
			GeneralPath circle = new GeneralPath();
			circle.moveTo(5986, 6814);
			circle.lineTo(6814, 5986);
			circle.curveTo(6938, 5862, 7142, 5862, 7266, 5986);
			circle.lineTo(9694, 8414);
			circle.curveTo(9818, 8538, 9818, 8742, 9694, 8866);
			circle.lineTo(8866, 9694);
			circle.curveTo(8742, 9818, 8538, 9818, 8414, 9694);
			circle.lineTo(5986, 7266);
			circle.curveTo(5862, 7142, 5862, 6938, 5986, 6814);
			circle.closePath();
			
			// Stroking 640 wide in the background color before filling leaves a 320-unit halo
			// outside the shape. White is used instead when PdfUtil.colorsMatch reports the
			// background as black.
			g2d.setPaint(PdfUtil.colorsMatch(g2d.getBackground(), Color.BLACK) ? Color.white : g2d.getBackground());
			g2d.setStroke(new BasicStroke(640f));
			g2d.draw(circle);
			
			g2d.setPaint(enabled ? new Color(15583358) : disabledColor);
			g2d.fill(circle);
			
			// Ring centered at (3526, 3526) with outer radius 3194 and inner radius 2555, plus a
			// short tab reaching toward the diagonal bar.
			GeneralPath handle = new GeneralPath();
			handle.moveTo(6082, 5442);
			handle.lineTo(6494, 5854);
			handle.lineTo(5854, 6494);
			handle.lineTo(5442, 6082);
			handle.curveTo(4908, 6483, 4245, 6720, 3526, 6720);
			handle.curveTo(1762, 6720, 332, 5290, 332, 3526);
			handle.curveTo(332, 1762, 1762, 332, 3526, 332);
			handle.curveTo(5290, 332, 6720, 1762, 6720, 3526);
			handle.curveTo(6720, 4245, 6483, 4908, 6082, 5442);
			handle.closePath();
			handle.moveTo(3526, 971);
			handle.curveTo(2115, 971, 971, 2115, 971, 3526);
			handle.curveTo(971, 4937, 2115, 6081, 3526, 6081);
			handle.curveTo(4937, 6081, 6081, 4937, 6081, 3526);
			handle.curveTo(6081, 2115, 4937, 971, 3526, 971);
			handle.closePath();
			
			g2d.setPaint(PdfUtil.colorsMatch(g2d.getBackground(), Color.BLACK) ? Color.white : g2d.getBackground());
			g2d.setStroke(new BasicStroke(640f));
			g2d.draw(handle);
			
			g2d.setPaint(enabled ? grayColor : disabledColor);
			g2d.fill(handle);
			
			g2d.setTransform(aTs.pop());
		}
		
		// Restores the transform saved at entry, which undoes the 0.1 scale.
		g2d.setTransform(aTs.pop());
	}
}
