/*
 * Paints a two-part vector glyph whose first part takes the color of a ColorButton, caching the
 * result in an offscreen ARGB image. paintIcon picks the color and rebuilds the image when the
 * enabled state or color changes, then calls drawIcon to fill the paths. drawIcon works in a
 * 10240-unit space that its 0.1 scale shrinks to the 1024 units paintIcon scales to the icon size.
 * The color reaches drawIcon only through the inherited fillColor field, so paintIcon must set
 * that field before drawing.
 */
package com.solvalio.pdfNotes.icons;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfViewer.icons.AbstractIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class ShapeIcon extends AbstractIcon {
	/**
	 * Create an icon with the specified size.  The icon is square and the size
	 * is used for width and height.
	 * 
	 * @param iSize width and height of the icon
	 */
	public ShapeIcon(int iSize) {
		size = iSize;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		// A null component counts as enabled, so the icon can be painted without a host component.
		boolean bEnabled = (component == null) ? true : component.isEnabled();
	
		// Default used when the component is not a ColorButton; the packed-RGB constructor makes
		// it fully opaque.
		Color cColor = new Color(5079736);
		
		// A ColorButton overrides the default with whatever color it currently holds.
		if (component instanceof ColorButton) {
			cColor = ((ColorButton)component).getColor();
		}
		
		// The image is rebuilt when none exists, the enabled state changed, or cColor is not the
		// same Color instance as fillColor. The comparison is by object identity, not by RGB
		// value.
		if (cachedImage == null || lastEnabled != bEnabled || cColor != fillColor) {
			// This must happen before drawIcon, which reads the color from this field rather than
			// from a parameter.
			this.fillColor = cColor;
			cachedImage = new BufferedImage(getIconWidth() * ((JavaVersion.isHighDpi()) ? 2 : 1), getIconHeight() * ((JavaVersion.isHighDpi()) ? 2 : 1), BufferedImage.TYPE_INT_ARGB); 
			// Example without high DPI: size 24 gives 24/1024 = 0.0234375, so path coordinate
			// 10240 maps to 10240*0.1*0.0234375 = 24 pixels.
			double iScale = (double)((JavaVersion.isHighDpi()) ? 2 : 1) * size / 1024;
			
			Graphics2D g2d = cachedImage.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.scale(iScale, iScale); // Scale from the 1024-unit design space to the icon size
			drawIcon(g2d, bEnabled);	
			g2d.dispose();
		}
		
		// Updated after the check so the next call compares against the state this image was drawn
		// for.
		lastEnabled = bEnabled;

		// The doubled image is halved around the translated origin, so x and y stay in logical
		// units.
		if (JavaVersion.isHighDpi()) {
			Graphics2D g2d = (Graphics2D) graphics;
			AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
			tx.scale(0.5, 0.5);
			g2d.drawImage(cachedImage, tx, null);
		} else {
			graphics.drawImage(cachedImage, x, y, null);
		}
	}

	/**
	 * Draw the icon.
	 * 
	 * @param g2d graphics context into which to draw the icon paths
	 */
	@SuppressWarnings("unused")
	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		java.util.LinkedList<java.awt.geom.AffineTransform> xforms = new java.util.LinkedList<java.awt.geom.AffineTransform>();
		// Saves the caller's transform so the final pop undoes the 0.1 scale applied next.
		xforms.push(g2d.getTransform());
		{
			java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform();
			// Shrinks path coordinates by ten, so points up to about 10240 fit the 1024-unit space
			// set by paintIcon.
			t.concatenate(new java.awt.geom.AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
			g2d.transform(t);
		}
		{
			// The first path is one closed outline painted in fillColor when enabled and
			// disabledColor when disabled, so a disabled icon loses the button's color.
			java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
			path.moveTo(8954.073, 8021.194);
			path.curveTo(8904.9, 7755.914, 8903.813, 7483.94, 8880.0, 7215.194);
			path.curveTo(8859.234, 6980.8457, 8853.522, 6744.816, 8820.0, 6511.95);
			path.curveTo(8793.073, 6324.8984, 8769.372, 6134.7617, 8706.903, 5956.4053);
			path.curveTo(8650.52, 5795.421, 8473.807, 5500.86, 8473.807, 5500.86);
			path.lineTo(8942.567, 5032.099);
			path.curveTo(8343.211, 4421.4, 7723.8545, 3810.7, 7124.498, 3200.0002);
			path.curveTo(7124.498, 3200.0002, 7330.4, 3191.6672, 7432.8433, 3200.0002);
			path.curveTo(7787.126, 3228.818, 8156.3237, 3237.4375, 8485.183, 3372.338);
			path.curveTo(8859.239, 3525.7788, 9209.048, 3768.835, 9475.002, 4073.352);
			path.curveTo(9714.617, 4347.7104, 9873.443, 4693.9526, 9980.827, 5042.0283);
			path.curveTo(10079.246, 5361.0454, 10078.947, 5703.403, 10097.992, 6036.713);
			path.curveTo(10115.385, 6341.113, 10110.913, 6646.908, 10095.158, 6951.3975);
			path.curveTo(10080.673, 7231.3467, 10051.046, 7510.7007, 10010.957, 7788.143);
			path.curveTo(9980.677, 7997.7007, 9966.119, 8213.581, 9893.046, 8412.306);
			path.curveTo(9859.821, 8502.661, 9818.659, 8595.705, 9750.037, 8663.226);
			path.curveTo(9680.576, 8731.572, 9591.096, 8808.113, 9493.74, 8803.855);
			path.curveTo(9336.311, 8796.971, 9193.338, 8668.627, 9100.727, 8541.134);
			path.curveTo(8994.894, 8395.44, 8986.892, 8198.253, 8954.071, 8021.1934);
			path.closePath();
			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(path);
		}
		{
			// Three subpaths, each begun by moveTo, are filled together in one gray pass. Because
			// this fill comes after the first path, gray covers any area where the two paths
			// overlap.
			java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
			path.moveTo(648.4744, 6122.7773);
			path.curveTo(563.4077, 6018.86, 468.17465, 5893.1035, 399.37643, 5765.15);
			path.curveTo(337.89368, 5650.8022, 273.32037, 5531.804, 255.52972, 5403.1997);
			path.curveTo(238.25453, 5278.322, 253.3152, 5146.1494, 294.54865, 5027.0156);
			path.curveTo(331.37363, 4920.619, 345.93408, 4882.0166, 474.84033, 4741.3916);
			path.lineTo(1663.2225, 3533.589);
			path.curveTo(1663.2225, 3533.589, 1377.4175, 3296.3809, 1272.9178, 3145.6113);
			path.curveTo(1157.3352, 2978.8516, 1050.0377, 2791.7964, 1022.61316, 2590.7588);
			path.curveTo(997.1105, 2403.8103, 1036.2251, 2205.5164, 1108.6711, 2031.2988);
			path.curveTo(1176.2766, 1868.7219, 1290.9025, 1723.4958, 1422.2291, 1606.2139);
			path.curveTo(1645.7808, 1406.5701, 1925.3069, 1274.1279, 2201.3438, 1157.3517);
			path.curveTo(2597.148, 989.9082, 3022.5156, 900.6832, 3441.2253, 803.8302);
			path.curveTo(3809.7354, 718.589, 4558.2427, 604.17096, 4558.2427, 604.17096);
			path.lineTo(9029.827, 4970.4795);
			path.lineTo(4773.099, 9093.334);
			path.curveTo(4717.74, 9146.952, 4591.894, 9216.905, 4488.446, 9247.732);
			path.curveTo(4389.756, 9277.141, 4282.781, 9285.527, 4180.5537, 9273.106);
			path.curveTo(4078.7073, 9260.732, 3980.5244, 9221.039, 3888.7856, 9175.106);
			path.curveTo(3803.9314, 9132.62, 3715.9282, 9064.871, 3654.526, 9013.335);
			path.curveTo(2575.3171, 8107.5273, 1540.9554, 7213.0317, 648.4744, 6122.7773);
			path.closePath();
			// The second subpath ends with closePath, which joins its last point near 4677,8627
			// back to 8360,4996.
			path.moveTo(8360.0, 4996.4526);
			path.lineTo(4594.211, 1283.7604);
			path.lineTo(2385.092, 3472.8794);
			path.curveTo(2385.092, 3472.8794, 2685.3076, 3596.869, 2839.739, 3646.5676);
			path.curveTo(3080.8132, 3724.1494, 3324.6394, 3798.2769, 3574.3862, 3840.2563);
			path.curveTo(4082.9402, 3925.7378, 4699.948, 3993.7786, 5117.0693, 3956.6072);
			path.curveTo(5233.6465, 3915.8894, 5235.7305, 3819.456, 5317.433, 3789.9133);
			path.curveTo(5418.619, 3753.3254, 5539.5195, 3752.0256, 5640.226, 3789.9133);
			path.curveTo(5714.5205, 3817.8643, 5778.456, 3878.8188, 5819.307, 3946.8784);
			path.curveTo(5858.762, 4012.6116, 5872.2476, 4094.1506, 5871.754, 4170.8145);
			path.curveTo(5871.272, 4245.669, 5857.067, 4325.099, 5817.735, 4388.7896);
			path.curveTo(5776.8345, 4455.0195, 5713.25, 4513.5674, 5640.2256, 4540.5244);
			path.curveTo(5545.5405, 4575.478, 5433.501, 4571.475, 5337.4326, 4540.5244);
			path.curveTo(5242.0464, 4509.7935, 5192.2124, 4373.487, 5093.333, 4365.0215);
			path.curveTo(4867.633, 4385.5938, 4030.1536, 4322.381, 3507.605, 4231.1245);
			path.curveTo(3159.9468, 4170.4106, 2820.2385, 4067.214, 2484.853, 3957.356);
			path.curveTo(2334.6504, 3908.1558, 2043.0397, 3785.2092, 2043.0397, 3785.2092);
			path.curveTo(2043.0397, 3785.2092, 908.1217, 4892.4463, 868.0709, 4941.2485);
			path.curveTo(773.07623, 5057.0005, 724.78455, 5144.6323, 713.66693, 5263.104);
			path.curveTo(702.4926, 5382.179, 755.00226, 5501.627, 805.96326, 5609.8247);
			path.curveTo(860.10095, 5724.767, 959.0011, 5837.5757, 1027.4911, 5920.0005);
			path.curveTo(1922.5137, 6997.1196, 2822.3135, 7772.997, 3812.9194, 8595.142);
			path.curveTo(3903.2148, 8670.081, 3988.2358, 8762.1045, 4099.3735, 8799.757);
			path.curveTo(4195.7427, 8832.406, 4306.644, 8837.875, 4404.4556, 8809.843);
			path.curveTo(4509.645, 8779.695, 4627.279, 8680.717, 4676.997, 8626.855);
			path.closePath();
			path.moveTo(3140.172, 1334.7063);
			path.curveTo(2824.3164, 1420.8873, 2498.5444, 1493.137, 2207.8708, 1643.8049);
			path.curveTo(1983.397, 1760.1589, 1739.5566, 1885.1665, 1597.7928, 2094.5222);
			path.curveTo(1514.5452, 2217.4617, 1467.1145, 2378.0461, 1485.0366, 2525.4338);
			path.curveTo(1504.6213, 2686.4941, 1615.1632, 2827.176, 1717.5117, 2953.0679);
			path.curveTo(1798.0043, 3052.0762, 2009.4236, 3200.7017, 2009.4236, 3200.7017);
			path.lineTo(4103.9688, 1126.6667);
			path.curveTo(3963.2505, 1147.0687, 3457.246, 1248.1927, 3140.1719, 1334.7063);
			path.closePath();
			// Gray when enabled, disabledColor otherwise, so both paths share one color in the
			// disabled state.
			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(path);
		}
		// Restores the entry transform, leaving the context as the caller passed it.
		g2d.setTransform(xforms.pop());

	}

}
