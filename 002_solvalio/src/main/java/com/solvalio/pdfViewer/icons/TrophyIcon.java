/*
 * Paints a rectangular frame in the fill color, then a dark figure, a wavy band and a rounded bar
 * as one path in 0x303030, using disabledColor for both when bEnabled is false. A 0.1 scale maps
 * the grid into the caller's user space, and the caller's transform is restored at the end.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class TrophyIcon extends AbstractIcon {

	public TrophyIcon(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath p = new GeneralPath();
		p.moveTo(640.0000f, 1920.0000f);
		p.lineTo(9600.0000f, 1920.0000f);
		p.lineTo(9600.0000f, 8320.0000f);
		p.lineTo(640.0000f, 8320.0000f);
		p.closePath();
		// The inner rectangle runs opposite to the outer one, so the non-zero winding rule leaves
		// a hollow frame 640 units thick.
		p.moveTo(8960.0000f, 2560.0000f);
		p.lineTo(1280.0000f, 2560.0000f);
		p.lineTo(1280.0000f, 7680.0000f);
		p.lineTo(8960.0000f, 7680.0000f);
		p.closePath();
		g2d.setPaint(bEnabled ? fillColor:disabledColor);
		g2d.fill(p);

		// All four contours below share one path and one fill, so the direction of each contour
		// decides what is filled; holes come only from contours in this same path.
		p = new GeneralPath();
		p.moveTo(3190.9220f, 7253.1304f);
		p.curveTo(3127.2085f, 7225.4243f, 3063.5910f, 7169.2930f, 3043.6484f, 7099.2783f);
		p.curveTo(3025.6738f, 7036.1724f, 3044.0935f, 6958.0737f, 3081.7437f, 6905.6660f);
		p.curveTo(3105.7720f, 6872.2190f, 3187.5042f, 6848.1710f, 3187.5042f, 6848.1710f);
		p.curveTo(3158.1707f, 6730.8374f, 2730.4720f, 6072.2370f, 2422.7424f, 5758.6255f);
		p.curveTo(2100.0466f, 5429.7620f, 1314.9618f, 4954.9240f, 1314.9618f, 4954.9240f);
		p.curveTo(1314.9618f, 4954.9240f, 1755.1440f, 4396.9863f, 1859.7648f, 4059.3570f);
		p.curveTo(2055.0256f, 3429.2168f, 2134.8667f, 2880.6108f, 1976.4171f, 2072.9617f);
		p.lineTo(4567.2770f, 2072.9617f);
		p.curveTo(4366.0430f, 2908.6562f, 4544.5060f, 3425.0146f, 4731.3170f, 4059.3570f);
		p.curveTo(4827.9440f, 4387.4670f, 5212.7886f, 4954.9240f, 5212.7886f, 4954.9240f);
		p.curveTo(5212.7886f, 4954.9240f, 4471.1340f, 5445.3620f, 4160.0420f, 5758.6255f);
		p.curveTo(3839.7693f, 6081.1343f, 3382.1875f, 6739.6665f, 3340.1821f, 6848.1710f);
		p.curveTo(3340.1821f, 6848.1710f, 3423.0981f, 6877.7770f, 3447.3745f, 6913.0430f);
		p.curveTo(3483.3389f, 6965.2880f, 3503.3567f, 7041.0903f, 3485.4697f, 7102.9673f);
		p.curveTo(3465.4924f, 7172.0757f, 3401.3186f, 7226.1560f, 3338.1958f, 7253.1313f);
		p.curveTo(3292.6500f, 7272.5950f, 3236.3560f, 7272.8887f, 3190.9219f, 7253.1313f);
		p.closePath();
		// This contour runs opposite to the one above, so it opens a gap inside it; its outline
		// detours up a stem between x 3206 and 3374 and around a knob between y 4311 and 4960,
		// which therefore stay filled.
		p.moveTo(4560.5230f, 4825.7650f);
		p.curveTo(4224.4900f, 4181.8384f, 4186.7540f, 3858.8254f, 4098.6494f, 3348.4340f);
		p.curveTo(4050.0225f, 3066.7356f, 4064.6350f, 2490.0002f, 4064.6350f, 2490.0002f);
		p.lineTo(2451.2402f, 2490.0002f);
		p.curveTo(2451.2402f, 2490.0002f, 2483.7874f, 3065.7790f, 2441.7405f, 3348.4340f);
		p.curveTo(2365.9602f, 3857.8606f, 2345.0193f, 4202.8890f, 2008.9519f, 4825.7650f);
		p.curveTo(2410.6025f, 5010.8160f, 3111.7363f, 5808.1704f, 3206.3374f, 5921.6787f);
		p.lineTo(3206.3374f, 4960.6720f);
		p.curveTo(3206.3374f, 4950.0815f, 3058.1804f, 4906.0820f, 3019.8647f, 4840.4204f);
		p.curveTo(2959.3145f, 4736.6550f, 2935.4607f, 4582.5186f, 2990.6877f, 4475.4520f);
		p.curveTo(3044.0308f, 4372.0390f, 3174.5225f, 4311.0560f, 3285.5042f, 4311.0560f);
		p.curveTo(3396.4858f, 4311.0560f, 3525.7010f, 4372.7940f, 3580.3206f, 4475.4520f);
		p.curveTo(3636.7630f, 4581.5360f, 3619.3828f, 4736.0140f, 3560.2350f, 4840.4204f);
		p.curveTo(3522.7363f, 4906.6130f, 3373.7622f, 4946.1465f, 3373.7622f, 4960.6720f);
		p.lineTo(3373.7622f, 5921.6787f);
		p.curveTo(3494.6687f, 5815.3450f, 4147.9253f, 5022.1790f, 4560.5230f, 4825.7650f);
		p.closePath();
		// Wavy band to the right of the figure, from about x 3752 to 8508, not overlapping the
		// other contours.
		p.moveTo(5164.1016f, 6733.5693f);
		p.curveTo(4668.4355f, 6743.0996f, 3752.2878f, 7230.4595f, 3752.2878f, 7230.4595f);
		p.curveTo(3752.2878f, 7230.4595f, 4512.0664f, 6517.7290f, 4986.9700f, 6439.0870f);
		p.curveTo(5657.8203f, 6327.9970f, 6289.5654f, 6936.4263f, 6968.5044f, 6940.0293f);
		p.curveTo(7455.1973f, 6942.6123f, 8308.5000f, 6449.2630f, 8392.2580f, 6596.0264f);
		p.curveTo(8507.6800f, 6798.2730f, 7607.6830f, 7285.0693f, 7128.8887f, 7342.1997f);
		p.curveTo(6450.9580f, 7423.0913f, 5846.1810f, 6720.4536f, 5164.1016f, 6733.5684f);
		p.closePath();
		// Rounded bar between y 982 and 1749, above the frame whose outer edge starts at y 1920;
		// its curved ends reach about x 1825 and 4677.
		p.moveTo(2036.4171f, 1749.4896f);
		p.curveTo(1753.8263f, 1749.4896f, 1753.1122f, 982.22235f, 2036.4171f, 982.22235f);
		p.lineTo(4467.2770f, 982.22235f);
		p.curveTo(4746.2250f, 982.22235f, 4746.2270f, 1749.4896f, 4467.2770f, 1749.4896f);
		p.closePath();
		g2d.setPaint(bEnabled ? new Color(0x303030):disabledColor);
		g2d.fill(p);

		g2d.setTransform(transforms.pop());
	}

}
