/*
 * Paints a two-part icon onto a Graphics2D using path coordinates written at ten times drawing
 * units. The first part is a gray shape along the bottom: a rounded bar between two open ring
 * halves. The second part is a shape bounded by a circular arc, filled above it. drawIcon saves
 * the caller's transform, scales by 0.1, fills both paths in order, then puts the saved transform
 * back, so the caller's transform is unchanged afterwards. The enabled flag only chooses between
 * the inherited colors.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class CloudIcon extends AbstractIcon {
	public CloudIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(final Graphics2D g2d, boolean enabled) {
		// The list works as a stack of saved transforms. Each push here must be matched by one pop
		// before returning, or the scale leaks into whatever the caller paints next.
		LinkedList<AffineTransform> aTs = new LinkedList<AffineTransform>();
		aTs.push(g2d.getTransform());
		// Scales every coordinate below by 0.1, so 9600 in path units lands at 960 drawing units.
		g2d.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));
		GeneralPath cloud = new GeneralPath();
		// Rounded bar from x 4800 to 8000 and y 8000 to 8640. Each end is a half circle of radius
		// 320, for example the one centered at (7680, 8320).
		cloud.moveTo(5120, 8000);
		cloud.lineTo(7680, 8000);
		cloud.curveTo(7856, 8000, 8000, 8144, 8000, 8320);
		cloud.curveTo(8000, 8496, 7856, 8640, 7680, 8640);
		cloud.lineTo(5120, 8640);
		cloud.curveTo(4944, 8640, 4800, 8496, 4800, 8320);
		cloud.curveTo(4800, 8144, 4944, 8000, 5120, 8000);
		cloud.closePath();
		// Left half: an outer arc of radius 1280 and an inner arc of radius 640, both centered at
		// (4480, 8320). Together they give a 640-wide band that stops at x 6228, 344 short of the
		// right half, which starts at 6572.
		cloud.moveTo(4480, 7040);
		cloud.lineTo(5120, 7040);
		cloud.curveTo(5592, 7040, 6006, 7298, 6228, 7680);
		cloud.lineTo(4480, 7680);
		cloud.curveTo(4127, 7680, 3840, 7967, 3840, 8320);
		cloud.curveTo(3840, 8672, 4127, 8960, 4480, 8960);
		cloud.lineTo(6228, 8960);
		cloud.curveTo(6006, 9342, 5592, 9600, 5120, 9600);
		cloud.lineTo(4480, 9600);
		cloud.curveTo(3775, 9600, 3200, 9025, 3200, 8320);
		cloud.curveTo(3200, 7615, 3775, 7040, 4480, 7040);
		cloud.closePath();
		// The right half mirrors the left around x 6400, with its arcs centered at (8320, 8320).
		cloud.moveTo(6572, 8960);
		cloud.curveTo(6794, 9342, 7208, 9600, 7680, 9600);
		cloud.lineTo(8320, 9600);
		cloud.curveTo(9025, 9600, 9600, 9025, 9600, 8320);
		cloud.curveTo(9600, 7615, 9025, 7040, 8320, 7040);
		cloud.lineTo(7680, 7040);
		cloud.curveTo(7208, 7040, 6794, 7298, 6572, 7680);
		cloud.lineTo(8320, 7680);
		cloud.curveTo(8673, 7680, 8960, 7968, 8960, 8320);
		cloud.curveTo(8960, 8672, 8672, 8960, 8320, 8960);
		cloud.lineTo(6572, 8960);
		cloud.closePath();
		
		// This shape is filled before the second one, so where the two overlap the second shape's
		// color shows.
		g2d.setPaint(enabled ? grayColor : disabledColor);
		g2d.fill(cloud);
		
		GeneralPath peopleIcon = new GeneralPath();
		// The outer boundary follows a circle of radius 4160 centered at (4800, 4800), spanning
		// 640 to 8960. At the lower right it leaves the arc near (8487, 6729) and turns inward
		// toward the bar below.
		peopleIcon.moveTo(4800, 640);
		peopleIcon.curveTo(7097, 640, 8960, 2502, 8960, 4800);
		peopleIcon.curveTo(8960, 5496, 8789, 6152, 8487, 6729);
		peopleIcon.curveTo(8432, 6723, 8376, 6720, 8320, 6720);
		peopleIcon.lineTo(7750, 6720);
		peopleIcon.curveTo(8111, 6168, 8320, 5508, 8320, 4800);
		peopleIcon.curveTo(8320, 4606, 8304, 4416, 8274, 4230);
		peopleIcon.curveTo(8240, 4194, 8206, 4171, 8179, 4179);
		peopleIcon.curveTo(8119, 4198, 8115, 4388, 8050, 4497);
		peopleIcon.curveTo(7997, 4586, 7878, 4596, 7859, 4622);
		peopleIcon.curveTo(7731, 4796, 8158, 4935, 7973, 5176);
		peopleIcon.curveTo(7893, 5279, 7652, 5512, 7587, 5813);
		peopleIcon.curveTo(7450, 6453, 7540, 6067, 7335, 6579);
		peopleIcon.curveTo(7321, 6613, 7303, 6690, 7283, 6770);
		peopleIcon.curveTo(6932, 6861, 6620, 7069, 6400, 7361);
		peopleIcon.curveTo(6332, 7271, 6255, 7188, 6170, 7114);
		peopleIcon.lineTo(6170, 7114);
		peopleIcon.curveTo(6169, 7107, 6167, 7099, 6166, 7091);
		peopleIcon.curveTo(6141, 6947, 5991, 6764, 6006, 6650);
		peopleIcon.curveTo(6029, 6472, 6044, 6415, 6047, 6212);
		peopleIcon.curveTo(6048, 6203, 5925, 5711, 5905, 5668);
		peopleIcon.curveTo(5814, 5474, 5665, 5387, 5455, 5459);
		peopleIcon.curveTo(5291, 5516, 5153, 5434, 5023, 5381);
		peopleIcon.curveTo(4765, 5276, 4644, 4938, 4590, 4661);
		peopleIcon.curveTo(4589, 4660, 4629, 4227, 4631, 4204);
		peopleIcon.curveTo(4639, 4089, 4692, 3981, 4754, 3893);
		peopleIcon.curveTo(5219, 3226, 5110, 3512, 5710, 3297);
		peopleIcon.curveTo(5810, 3261, 5956, 3255, 6010, 3274);
		peopleIcon.curveTo(6277, 3367, 6264, 3642, 6540, 3688);
		peopleIcon.curveTo(6571, 3694, 6714, 3606, 6747, 3612);
		peopleIcon.curveTo(6915, 3642, 7076, 3800, 7224, 3726);
		peopleIcon.curveTo(7312, 3681, 7358, 3514, 7279, 3454);
		peopleIcon.curveTo(7203, 3396, 7086, 3439, 7003, 3380);
		peopleIcon.curveTo(6880, 3292, 6778, 3415, 6675, 3297);
		peopleIcon.curveTo(6629, 3244, 6547, 3078, 6487, 2991);
		peopleIcon.curveTo(6422, 2898, 6227, 2936, 6258, 2978);
		peopleIcon.curveTo(6359, 3113, 6506, 3135, 6525, 3209);
		peopleIcon.curveTo(6546, 3291, 6336, 3398, 6392, 3251);
		peopleIcon.curveTo(6421, 3173, 6271, 3124, 6096, 3033);
		peopleIcon.curveTo(6005, 2986, 5915, 2862, 5777, 2928);
		peopleIcon.curveTo(5709, 2961, 5580, 3123, 5529, 3199);
		peopleIcon.curveTo(5441, 3331, 5241, 3295, 5107, 3230);
		peopleIcon.curveTo(4975, 3165, 4972, 2845, 5144, 2706);
		peopleIcon.curveTo(5309, 2572, 5444, 2654, 5604, 2608);
		peopleIcon.curveTo(5669, 2590, 5702, 2519, 5800, 2453);
		peopleIcon.curveTo(5916, 2375, 5729, 2252, 5791, 2126);
		peopleIcon.curveTo(5842, 2023, 6012, 2002, 6102, 1958);
		peopleIcon.curveTo(6186, 1916, 6281, 1846, 6374, 1901);
		peopleIcon.curveTo(6501, 1976, 6639, 1984, 6764, 2062);
		peopleIcon.curveTo(6923, 2160, 7046, 2222, 7193, 2218);
		peopleIcon.curveTo(6627, 1694, 5889, 1353, 5072, 1290);
		peopleIcon.curveTo(5192, 1400, 5339, 1595, 5290, 1706);
		peopleIcon.curveTo(5232, 1835, 5148, 1996, 4898, 2089);
		peopleIcon.curveTo(4713, 2158, 4470, 2160, 4284, 2241);
		peopleIcon.curveTo(4091, 2325, 3900, 2318, 3789, 2344);
		peopleIcon.curveTo(3615, 2384, 3798, 1773, 3747, 1704);
		peopleIcon.curveTo(3672, 1603, 3209, 1690, 3170, 1794);
		peopleIcon.curveTo(3077, 2039, 3294, 2246, 3284, 2294);
		peopleIcon.curveTo(3265, 2387, 3267, 2757, 3179, 2852);
		peopleIcon.curveTo(3045, 2997, 2704, 3128, 2659, 3134);
		peopleIcon.curveTo(2438, 3165, 2387, 3391, 2222, 3523);
		peopleIcon.curveTo(2152, 3578, 1802, 3946, 1746, 4060);
		peopleIcon.curveTo(1594, 4371, 1742, 4569, 1811, 4631);
		peopleIcon.curveTo(1930, 4738, 1979, 4749, 2112, 4791);
		peopleIcon.curveTo(2164, 4807, 2664, 5064, 2801, 5204);
		peopleIcon.curveTo(2939, 5347, 3008, 5495, 3147, 5579);
		peopleIcon.curveTo(3316, 5681, 3624, 5797, 3664, 5876);
		peopleIcon.curveTo(3849, 6234, 3786, 6737, 3258, 7093);
		peopleIcon.curveTo(3121, 7185, 2841, 7337, 2911, 7592);
		peopleIcon.curveTo(2931, 7666, 2934, 7733, 2949, 7794);
		peopleIcon.lineTo(2965, 7805);
		peopleIcon.lineTo(2965, 7804);
		peopleIcon.curveTo(2910, 7966, 2880, 8140, 2880, 8320);
		peopleIcon.curveTo(2880, 8380, 2883, 8438, 2890, 8496);
		peopleIcon.curveTo(1553, 7804, 640, 6409, 640, 4800);
		peopleIcon.curveTo(640, 2502, 2502, 640, 4800, 640);
		peopleIcon.closePath();
		// This subpath runs opposite to the outer outline, so under GeneralPath's default non-zero
		// winding rule it cuts an unpainted area near the circle's left edge.
		peopleIcon.moveTo(2621, 7564);
		peopleIcon.curveTo(2463, 7369, 2315, 7165, 2262, 7035);
		peopleIcon.curveTo(2188, 6852, 2168, 6520, 2079, 6418);
		peopleIcon.curveTo(1896, 6208, 1728, 6037, 1694, 5823);
		peopleIcon.curveTo(1663, 5627, 1550, 5342, 1530, 5187);
		peopleIcon.curveTo(1504, 4990, 1421, 4776, 1285, 4610);
		peopleIcon.curveTo(1282, 4673, 1280, 4736, 1280, 4800);
		peopleIcon.curveTo(1280, 5921, 1804, 6920, 2621, 7564);
		peopleIcon.closePath();

		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(peopleIcon);

		
		// Pops the transform saved before scaling, leaving the caller's transform as it was.
		g2d.setTransform(aTs.pop());
	}
	
}
