/*
 * Fills an outline of three closed subpaths in a single call with fillColor or disabledColor. Four
 * nested transforms apply: a 0.1 scale, a 0.8 scale with a (960, 960) shift, a 1550 horizontal
 * shift and a slight non-uniform stretch. Each transform state is pushed on a local list, and the
 * four pops at the end return the Graphics2D to the caller's transform. The constructor and
 * withSize set the inherited size in different ways, so the final size depends on which one ran
 * last.
 */
package com.solvalio.pdfNotes.icons;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.icons.AbstractIcon;
import com.solvalio.pdfViewer.icons.ResourceIcon;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class ParagraphIcon extends ResourceIcon {

	public ParagraphIcon(int size) {
		// The constructor passes the size through FontSizeUtil.scaleSize, but withSize stores it
		// unscaled.
		this.size = FontSizeUtil.scaleSize(size);
	}

	@Override
	public AbstractIcon withSize(int size) {
		// Replaces size in place and clears the inherited cachedImage, then returns this same
		// instance rather than a new icon.
		this.size = size;
		cachedImage = null;
		return this;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		transforms.push(g2.getTransform());
		// Combined with the other transforms, a path point maps for the caller to x ≈ 0.078514·x +
		// 220 and y ≈ 0.081514·y + 96. For example, (747.9, 1465.6) lands near (278.7, 215.5).
		g2.transform(new AffineTransform(0.8, 0, 0, 0.8, 960, 960));

		transforms.push(g2.getTransform());
		g2.transform(new AffineTransform(1, 0, 0, 1, 1550, 0));

		transforms.push(g2.getTransform());
		// Narrows x slightly (0.981425) and stretches y slightly (1.01893). Because g2.transform
		// concatenates, this stretch applies to the path first and the 0.1 scale applies last.
		g2.transform(new AffineTransform(0.981425f, 0, 0, 1.01893f, 0, 0));

		GeneralPath pr = new GeneralPath();
		pr.moveTo(4760.1455f, 4408.5723f);
		pr.quadTo(5650.727f, 4618.1206f, 6011.274f, 4913.954f);
		pr.quadTo(6528.9824f, 5333.0513f, 6528.9824f, 6004.84f);
		pr.quadTo(6528.9824f, 6710.5254f, 5961.9683f, 7172.765f);
		pr.quadTo(5262.446f, 7733.6157f, 3931.1958f, 7733.6157f);
		pr.lineTo(747.90576f, 7733.6157f);
		pr.lineTo(747.90576f, 7561.0464f);
		pr.quadTo(1182.411f, 7561.0464f, 1336.4908f, 7480.925f);
		pr.quadTo(1490.5707f, 7400.803f, 1553.7434f, 7271.376f);
		pr.quadTo(1616.9163f, 7141.949f, 1616.9163f, 6633.4854f);
		pr.lineTo(1616.9163f, 2565.777f);
		pr.quadTo(1616.9163f, 2057.3135f, 1553.7434f, 1924.8048f);
		pr.quadTo(1490.5707f, 1792.296f, 1333.4093f, 1713.7153f);
		pr.quadTo(1176.2478f, 1635.1346f, 747.90576f, 1635.1346f);
		pr.lineTo(747.90576f, 1465.6467f);
		pr.lineTo(3752.4631f, 1465.6467f);
		pr.quadTo(4827.9404f, 1465.6467f, 5276.313f, 1656.7058f);
		pr.quadTo(5724.6855f, 1847.7648f, 5983.5396f, 2229.8828f);
		pr.quadTo(6242.3936f, 2612.001f, 6242.3936f, 3040.343f);
		pr.quadTo(6242.3936f, 3493.338f, 5914.2036f, 3847.7214f);
		pr.quadTo(5586.0137f, 4202.105f, 4760.1455f, 4408.5723f);
		pr.closePath();
		pr.moveTo(3077.5933f, 4285.308f);
		pr.quadTo(3733.9736f, 4285.308f, 4045.2148f, 4137.3916f);
		pr.quadTo(4356.456f, 3989.4749f, 4522.8623f, 3721.376f);
		pr.quadTo(4689.2686f, 3453.277f, 4689.2686f, 3037.2615f);
		pr.quadTo(4689.2686f, 2621.2458f, 4525.944f, 2354.6875f);
		pr.quadTo(4362.6196f, 2088.1294f, 4057.5413f, 1949.4575f);
		pr.quadTo(3752.4631f, 1810.7856f, 3077.5933f, 1816.9489f);
		pr.lineTo(3077.5933f, 4285.308f);
		pr.closePath();
		pr.moveTo(3077.5933f, 4645.855f);
		pr.lineTo(3077.5933f, 6655.0566f);
		pr.lineTo(3071.4302f, 6886.1763f);
		pr.quadTo(3071.4302f, 7135.7856f, 3199.3164f, 7263.6724f);
		pr.quadTo(3327.2026f, 7391.5586f, 3576.812f, 7391.5586f);
		pr.quadTo(3946.6038f, 7391.5586f, 4257.845f, 7226.693f);
		pr.quadTo(4569.0864f, 7061.8276f, 4735.4927f, 6750.586f);
		pr.quadTo(4901.899f, 6439.3447f, 4901.899f, 6054.145f);
		pr.quadTo(4901.899f, 5616.5586f, 4698.5137f, 5266.797f);
		pr.quadTo(4495.128f, 4917.0356f, 4139.2036f, 4778.364f);
		pr.quadTo(3783.279f, 4639.692f, 3077.5933f, 4645.855f);
		pr.closePath();
		
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(pr);

		// Pops run in reverse push order; only the last one, which returns the transform saved
		// before the 0.1 scale, decides the state left behind.
		g2.setTransform(transforms.pop());
		g2.setTransform(transforms.pop());
		g2.setTransform(transforms.pop());
		g2.setTransform(transforms.pop());
	}
}
