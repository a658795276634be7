/*
 * Paints a two-part vector icon into a cached ARGB image and then draws that image, redrawing the
 * cache only when the enabled state or the tint changes. paintIcon picks the tint: defaultColor,
 * or the colour an IconColorProvider component supplies. It stores the tint in cachedColor and
 * then calls drawIcon, which fills one shape with that tint and a second, hollowed shape with
 * foregroundColor. The cache is built at JavaVersion.getScaleFactor() times the icon size and
 * shrunk back when drawn.
 */
package com.solvalio.pdfNotes.icons;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdfNotes.gui.IconColorProvider;
import com.solvalio.pdfViewer.icons.AnnotationIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

public class ToolIcon extends AnnotationIcon {

	/**
	 * Sets only the inherited size, which paintIcon uses to map 1024 drawing units onto the icon.
	 */
	public ToolIcon(int iconWidth) {
		size = iconWidth;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A null component counts as enabled.
		boolean enabled = (c == null) ? true : c.isEnabled();
		Color color = defaultColor;
		if (c instanceof IconColorProvider){
			color = ((IconColorProvider)c).getIconColor();
		}
		
		// Rebuilds on the first paint, when the enabled state changes, or when the tint is a
		// different Color object. The check is by reference, so an equal colour in a new instance
		// also forces a redraw.
		if (cachedImage == null || lastEnabled != enabled || color != cachedColor) {
			// Must be stored before drawIcon runs, because drawIcon fills its tinted shape from
			// cachedColor.
			cachedColor = color;
			// Dimensions are truncated to whole pixels: a factor of 1.5 and a width of 25 give
			// 37.5, which becomes 37.
			cachedImage = new BufferedImage((int) (JavaVersion.getScaleFactor() * getIconWidth()),
					(int) (JavaVersion.getScaleFactor() * getIconHeight()), BufferedImage.TYPE_INT_ARGB);
			// Maps 1024 units to size device pixels. With size 24 and factor 2, scale is 48/1024 =
			// 0.046875, and drawIcon's extra 0.1 makes its 10240-unit coordinates span 48 pixels.
			double scale = (JavaVersion.getScaleFactor() * size) / 1024f;
			
			Graphics2D g2d = cachedImage.createGraphics();
			// Smooths the curved outlines, which would otherwise show stair steps at small sizes.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.scale(scale, scale);
			drawIcon(g2d, enabled);
			// Releases only the drawing context; the image stays as the cache.
			g2d.dispose();
		}

		// Remembered for the next paint's cache check.
		lastEnabled = enabled;

		// On a scaled display the oversized image is drawn through a transform that shrinks it by
		// the same factor, so it fills the icon's logical size at full device resolution. A factor
		// of 1 or less draws the image pixel for pixel at x, y.
		if (JavaVersion.getScaleFactor() > 1) {
			Graphics2D g2d = (Graphics2D) g;
			AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
			tx.scale(1.0 / JavaVersion.getScaleFactor(), 1.0 / JavaVersion.getScaleFactor());
			g2d.drawImage(cachedImage, tx, null);
		} else {
			g.drawImage(cachedImage, x, y, null);
		}
	}
	
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		// Saves the incoming transform so the 0.1 scale below can be undone at the end.
		LinkedList<AffineTransform> transformStack = new LinkedList<AffineTransform>();
		transformStack.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
	
		// This shape lies on the right, roughly 7124..10110 across and 3200..8804 down. It is the
		// only part drawn in the tint chosen in paintIcon, or disabledColor when disabled.
		GeneralPath path3 = new GeneralPath();
		path3.moveTo(8954.073, 8021.194);
		path3.curveTo(8904.9, 7755.914, 8903.813, 7483.94, 8880.0, 7215.194);
		path3.curveTo(8859.234, 6980.8457, 8853.522, 6744.816, 8820.0, 6511.95);
		path3.curveTo(8793.073, 6324.8984, 8769.372, 6134.7617, 8706.903, 5956.4053);
		path3.curveTo(8650.52, 5795.421, 8473.807, 5500.86, 8473.807, 5500.86);
		path3.lineTo(8942.567, 5032.099);
		path3.curveTo(8343.211, 4421.4, 7723.8545, 3810.7, 7124.498, 3200.0002);
		path3.curveTo(7124.498, 3200.0002, 7330.4, 3191.6672, 7432.8433, 3200.0002);
		path3.curveTo(7787.126, 3228.818, 8156.3237, 3237.4375, 8485.183, 3372.338);
		path3.curveTo(8859.239, 3525.7788, 9209.048, 3768.835, 9475.002, 4073.352);
		path3.curveTo(9714.617, 4347.7104, 9873.443, 4693.9526, 9980.827, 5042.0283);
		path3.curveTo(10079.246, 5361.0454, 10078.947, 5703.403, 10097.992, 6036.713);
		path3.curveTo(10115.385, 6341.113, 10110.913, 6646.908, 10095.158, 6951.3975);
		path3.curveTo(10080.673, 7231.3467, 10051.046, 7510.7007, 10010.957, 7788.143);
		path3.curveTo(9980.677, 7997.7007, 9966.119, 8213.581, 9893.046, 8412.306);
		path3.curveTo(9859.821, 8502.661, 9818.659, 8595.705, 9750.037, 8663.226);
		path3.curveTo(9680.576, 8731.572, 9591.096, 8808.113, 9493.74, 8803.855);
		path3.curveTo(9336.311, 8796.971, 9193.338, 8668.627, 9100.727, 8541.134);
		path3.curveTo(8994.894, 8395.44, 8986.892, 8198.253, 8954.071, 8021.1934);
		path3.closePath();

		g2d.setPaint(enabled ? cachedColor : disabledColor);
		g2d.fill(path3);
		
		// Three subpaths: an outer outline and two inner outlines. The inner outlines wind
		// opposite to the outer one, so the default non-zero rule leaves them as holes and the
		// shape is drawn as a hollow body.
		GeneralPath path2 = new GeneralPath();
		path2.moveTo(648.4744, 6122.7773);
		path2.curveTo(563.4077, 6018.86, 468.17465, 5893.1035, 399.37643, 5765.15);
		path2.curveTo(337.89368, 5650.8022, 273.32037, 5531.804, 255.52972, 5403.1997);
		path2.curveTo(238.25453, 5278.322, 253.3152, 5146.1494, 294.54865, 5027.0156);
		path2.curveTo(331.37363, 4920.619, 345.93408, 4882.0166, 474.84033, 4741.3916);
		path2.lineTo(1663.2225, 3533.589);
		path2.curveTo(1663.2225, 3533.589, 1377.4175, 3296.3809, 1272.9178, 3145.6113);
		path2.curveTo(1157.3352, 2978.8516, 1050.0377, 2791.7964, 1022.61316, 2590.7588);
		path2.curveTo(997.1105, 2403.8103, 1036.2251, 2205.5164, 1108.6711, 2031.2988);
		path2.curveTo(1176.2766, 1868.7219, 1290.9025, 1723.4958, 1422.2291, 1606.2139);
		path2.curveTo(1645.7808, 1406.5701, 1925.3069, 1274.1279, 2201.3438, 1157.3517);
		path2.curveTo(2597.148, 989.9082, 3022.5156, 900.6832, 3441.2253, 803.8302);
		path2.curveTo(3809.7354, 718.589, 4558.2427, 604.17096, 4558.2427, 604.17096);
		path2.lineTo(9029.827, 4970.4795);
		path2.lineTo(4773.099, 9093.334);
		path2.curveTo(4717.74, 9146.952, 4591.894, 9216.905, 4488.446, 9247.732);
		path2.curveTo(4389.756, 9277.141, 4282.781, 9285.527, 4180.5537, 9273.106);
		path2.curveTo(4078.7073, 9260.732, 3980.5244, 9221.039, 3888.7856, 9175.106);
		path2.curveTo(3803.9314, 9132.62, 3715.9282, 9064.871, 3654.526, 9013.335);
		path2.curveTo(2575.3171, 8107.5273, 1540.9554, 7213.0317, 648.4744, 6122.7773);
		path2.closePath();
		// First hole, with corners near (8360, 4996), (4594, 1284) and (2385, 3473), curving round
		// the lower left back to its start.
		path2.moveTo(8360.0, 4996.4526);
		path2.lineTo(4594.211, 1283.7604);
		path2.lineTo(2385.092, 3472.8794);
		path2.curveTo(2385.092, 3472.8794, 2685.3076, 3596.869, 2839.739, 3646.5676);
		path2.curveTo(3080.8132, 3724.1494, 3324.6394, 3798.2769, 3574.3862, 3840.2563);
		path2.curveTo(4082.9402, 3925.7378, 4699.948, 3993.7786, 5117.0693, 3956.6072);
		path2.curveTo(5233.6465, 3915.8894, 5235.7305, 3819.456, 5317.433, 3789.9133);
		path2.curveTo(5418.619, 3753.3254, 5539.5195, 3752.0256, 5640.226, 3789.9133);
		path2.curveTo(5714.5205, 3817.8643, 5778.456, 3878.8188, 5819.307, 3946.8784);
		path2.curveTo(5858.762, 4012.6116, 5872.2476, 4094.1506, 5871.754, 4170.8145);
		path2.curveTo(5871.272, 4245.669, 5857.067, 4325.099, 5817.735, 4388.7896);
		path2.curveTo(5776.8345, 4455.0195, 5713.25, 4513.5674, 5640.2256, 4540.5244);
		path2.curveTo(5545.5405, 4575.478, 5433.501, 4571.475, 5337.4326, 4540.5244);
		path2.curveTo(5242.0464, 4509.7935, 5192.2124, 4373.487, 5093.333, 4365.0215);
		path2.curveTo(4867.633, 4385.5938, 4030.1536, 4322.381, 3507.605, 4231.1245);
		path2.curveTo(3159.9468, 4170.4106, 2820.2385, 4067.214, 2484.853, 3957.356);
		path2.curveTo(2334.6504, 3908.1558, 2043.0397, 3785.2092, 2043.0397, 3785.2092);
		path2.curveTo(2043.0397, 3785.2092, 908.1217, 4892.4463, 868.0709, 4941.2485);
		path2.curveTo(773.07623, 5057.0005, 724.78455, 5144.6323, 713.66693, 5263.104);
		path2.curveTo(702.4926, 5382.179, 755.00226, 5501.627, 805.96326, 5609.8247);
		path2.curveTo(860.10095, 5724.767, 959.0011, 5837.5757, 1027.4911, 5920.0005);
		path2.curveTo(1922.5137, 6997.1196, 2822.3135, 7772.997, 3812.9194, 8595.142);
		path2.curveTo(3903.2148, 8670.081, 3988.2358, 8762.1045, 4099.3735, 8799.757);
		path2.curveTo(4195.7427, 8832.406, 4306.644, 8837.875, 4404.4556, 8809.843);
		path2.curveTo(4509.645, 8779.695, 4627.279, 8680.717, 4676.997, 8626.855);
		path2.closePath();
		// Second hole, a small region near the upper left spanning roughly 1485..4104 across and
		// 1127..3201 down.
		path2.moveTo(3140.172, 1334.7063);
		path2.curveTo(2824.3164, 1420.8873, 2498.5444, 1493.137, 2207.8708, 1643.8049);
		path2.curveTo(1983.397, 1760.1589, 1739.5566, 1885.1665, 1597.7928, 2094.5222);
		path2.curveTo(1514.5452, 2217.4617, 1467.1145, 2378.0461, 1485.0366, 2525.4338);
		path2.curveTo(1504.6213, 2686.4941, 1615.1632, 2827.176, 1717.5117, 2953.0679);
		path2.curveTo(1798.0043, 3052.0762, 2009.4236, 3200.7017, 2009.4236, 3200.7017);
		path2.lineTo(4103.9688, 1126.6667);
		path2.curveTo(3963.2505, 1147.0687, 3457.246, 1248.1927, 3140.1719, 1334.7063);
		path2.closePath();
		// The body uses foregroundColor rather than the tint, so only path3 follows the
		// IconColorProvider colour.
		g2d.setPaint(enabled ? foregroundColor : disabledColor);
		g2d.fill(path2);

		// Restores the transform saved on entry, leaving the caller's Graphics2D as it was.
		g2d.setTransform(transformStack.pop());
	
	}

}
