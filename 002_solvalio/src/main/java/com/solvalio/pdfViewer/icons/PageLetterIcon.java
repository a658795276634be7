/*
 * Paints a page with a folded corner and a letter on it, each under its own stack of transforms.
 * The page is defined near (4890..5530, 4508..5348), and the three pushed transforms move it to
 * about (193..833, 92..932). Two pops then return to the plain 0.1 scale, onto which the letter's
 * own non-uniform scale is pushed.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

/**
 *	Page icon with a folded corner and a white letter drawn on an orange page.
 */
public class PageLetterIcon extends AbstractIcon {
	public PageLetterIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean isEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		
		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0f, 0f));
		
		
		transforms.push(g2d.getTransform());	
		g2d.transform(new AffineTransform(1f, 0, 0, 1f,-214.4f, 273f));
		
		transforms.push(g2d.getTransform());
		// Combined with the two transforms above, x maps to x - 4697.44 and y to y - 4415.7, so
		// the corner (4890, 4508) lands at (192.56, 92.3).
		g2d.transform(new AffineTransform(10f, 0f, 0f, 10f, -46760f,-44430f));
		
		// page with dog ear
		{
			GeneralPath gp = new GeneralPath();
			gp.moveTo(4890f,4928f);
			gp.lineTo(4890f,4508f);
			gp.lineTo(5335.4f,4508f);
			gp.lineTo(5432.71f,4605.68f);
			gp.lineTo(5530.02f,4703.3604f);
			gp.lineTo(5530.02f,5347.9604f);
			gp.lineTo(4890.02f,5347.9604f);
			gp.lineTo(4890.02f,4927.9604f);
			gp.closePath();
			
			// Light base fill of the whole page, which later shows through the fold.
			g2d.setPaint(new Color(0xfff3e0));
			g2d.fill(gp);
			
			gp = new GeneralPath();
			gp.moveTo(4890f,4928f);
			gp.lineTo(4890f,4508f);
			gp.lineTo(5337.6f,4508f);
			gp.lineTo(5530f,4702.5f);
			gp.lineTo(5530f,5348f);
			gp.lineTo(4890f,5348f);
			gp.closePath();
			
			// Fold triangle, wound opposite to the page outline, so the non-zero winding rule
			// leaves it unfilled in the orange layer and the light base stays visible.
			gp.moveTo(5500f,4726.7f);
			gp.lineTo(5310f,4533.4004f);
			gp.lineTo(5310f,4726.7f);
			gp.closePath();
			g2d.setPaint(new Color(0xff6d00));
			g2d.fill(gp);
		}
		// Two pops undo the offset and the 10x scale, returning to the 0.1 scale set first.
		g2d.setTransform(transforms.pop());
		g2d.setTransform(transforms.pop());
		
		transforms.push(g2d.getTransform());	
		// Maps the letter into the page: x goes to 0.1 * (1.787x - 2588), so the letter's span
		// 3641.5..4984 lands near 392..632.
		g2d.transform(new AffineTransform(1.787f, .0f, .0f, 1.605f, -2588f, -1515f));
		
		// letter
		{
			GeneralPath gp = new GeneralPath();
			gp.moveTo(4984f,4208f);
			gp.curveTo(4984f,4311.8f,4966.71f,4407.9f,4932.12f,4496.4f);
			gp.curveTo(4897.5303f,4583.88f,4860f,4659.6997f,4791.8203f,4723.8f);
			gp.curveTo(4723.66f,4787.8896f,4666.4204f,4837.6997f,4564.62f,4873.3f);
			gp.curveTo(4462.92f,4908.9f,4344.92f,4926.71f,4210.62f,4926.71f);
			gp.lineTo(4019.9202f,4926.71f);
			gp.lineTo(4019.9202f,5567.61f);
			gp.lineTo(3641.5203f,5567.61f);
			gp.lineTo(3641.5203f,3573.6099f);
			gp.lineTo(4225.9204f,3573.6099f);
			gp.curveTo(4355.1206f,3573.6099f,4469.0205f,3587.8499f,4567.72f,3616.3298f);
			gp.curveTo(4667.41f,3643.7998f,4709.3203f,3684.4897f,4776.4204f,3738.43f);
			gp.curveTo(4844.5806f,3792.3398f,4895.9204f,3858.93f,4930.5205f,3938.3298f);
			gp.curveTo(4966.1206f,4016.66f,4983.9307f,4106.73f,4983.9307f,4208.4297f);
			gp.closePath();
			
			// Inner bowl, traced opposite to the outer contour so it is cut out of the white fill.
			gp.moveTo(4631.8f,4233.94f);
			gp.curveTo(4631.8f,4181.04f,4623.153f,4133.2397f,4605.86f,4090.54f);
			gp.curveTo(4589.58f,4046.8f,4564.15f,4009.67f,4529.57f,3979.1401f);
			gp.curveTo(4496.0f,3948.62f,4453.28f,3925.2302f,4401.3696f,3908.9502f);
			gp.curveTo(4349.4897f,3892.6702f,4287.9697f,3884.5403f,4216.7695f,3884.5403f);
			gp.lineTo(4019.9695f,3884.5403f);
			gp.lineTo(4019.9695f,4615.4404f);
			gp.lineTo(4228.9697f,4615.4404f);
			gp.curveTo(4294.07f,4615.4404f,4351.57f,4606.7935f,4401.3696f,4589.5005f);
			gp.curveTo(4451.2197f,4571.1904f,4492.9194f,4545.2505f,4526.4697f,4511.6807f);
			gp.curveTo(4561.0596f,4478.111f,4586.9995f,4437.9307f,4604.2896f,4391.1807f);
			gp.curveTo(4622.5996f,4344.3906f,4631.76f,4292.0005f,4631.76f,4233.9805f);
			gp.closePath();
			
			g2d.setPaint(Color.WHITE);
			g2d.fill(gp);
		}
		// These two pops restore the transform the caller passed in.
		g2d.setTransform(transforms.pop());
		g2d.setTransform(transforms.pop());
	}
}
