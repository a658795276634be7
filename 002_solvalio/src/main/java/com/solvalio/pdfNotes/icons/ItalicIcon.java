/*
 * Fills one closed outline, built from straight segments and quadratic curves, in the inherited
 * fillColor or disabledColor. Coordinates are shifted by (142.5, 14.39) and then scaled by 0.1, so
 * they end up offset by about (14.25, 1.44) in the caller's space. Each transform state is pushed
 * on a local list and popped in reverse to restore the caller's transform.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

/**
 * Italic icon
 *
 */
public class ItalicIcon extends AbstractIcon {

	public ItalicIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2.getTransform());
	
		g2.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));
	
		transforms.push(g2.getTransform());
		// The offset is applied inside the scaled space. A path point (688.09, 9036.2) becomes
		// (830.59, 9050.59) here and about (83.06, 905.06) for the caller.
		g2.transform(new AffineTransform(1f, 0f, 0f, 1f, 142.5f, 14.39f));

		GeneralPath i = new GeneralPath();
		i.moveTo(5547f, 1614f);
		i.lineTo(4677.2f, 4583f);
		i.quadTo(5564.3003f, 4571.4f, 5831.2f, 4513.42f);
		i.quadTo(6266.1f, 4426.44f, 6619.8003f, 4148.12f);
		i.quadTo(6973.5005f, 3864.02f, 7211.2f, 3365.32f);
		i.lineTo(7437.3003f, 3365.32f);
		i.lineTo(6538.6f, 6467.3203f);
		i.lineTo(6306.7f, 6467.3203f);
		i.quadTo(6364.68f, 6165.8203f, 6364.68f, 5986.0205f);
		i.quadTo(6364.68f, 5626.5205f, 6213.8804f, 5412.0205f);
		i.quadTo(6068.8804f, 5197.5205f, 5836.9805f, 5122.1206f);
		i.quadTo(5605.0806f, 5040.9404f, 4560.9805f, 5017.7207f);
		i.lineTo(3853.5806f, 7470.7207f);
		i.lineTo(3714.3806f, 7963.6206f);
		i.quadTo(3685.3906f, 8108.6206f, 3685.3906f, 8247.721f);
		i.quadTo(3685.3906f, 8450.621f, 3760.7705f, 8566.621f);
		i.quadTo(3841.9504f, 8682.621f, 4015.8706f, 8752.121f);
		i.quadTo(4189.8706f, 8815.901f, 4676.8706f, 8821.701f);
		i.lineTo(4613.091f, 9036.201f);
		i.lineTo(688.0908f, 9036.201f);
		i.lineTo(751.87085f, 8821.701f);
		i.quadTo(1320.0708f, 8821.701f, 1581.0708f, 8613.001f);
		i.quadTo(1841.9708f, 8398.501f, 2050.7708f, 7685.301f);
		i.lineTo(3453.7708f, 2871.3008f);
		i.quadTo(3674.7708f, 2111.3008f, 3685.7708f, 1897.3008f);
		i.quadTo(3674.7708f, 1694.3008f, 3500.7708f, 1555.3008f);
		i.quadTo(3326.7708f, 1410.3008f, 2787.7708f, 1387.3008f);
		i.lineTo(2845.7507f, 1172.8008f);
		i.lineTo(9270.751f, 1172.8008f);
		i.lineTo(8743.151f, 3248.8008f);
		i.lineTo(8528.651f, 3248.8008f);
		i.quadTo(8493.861f, 2599.401f, 8325.751f, 2286.3008f);
		i.quadTo(8157.551f, 1967.4008f, 7769.151f, 1793.4008f);
		i.quadTo(7386.4507f, 1613.7008f, 6540.151f, 1613.7008f);
		// This last point stops about 1.5 units short of the start (5547, 1614); closePath draws
		// the remaining short edge.
		i.lineTo(5548.651f, 1613.7008f);
		i.closePath();

		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(i);

		// The first pop restores the 0.1-only state and the second restores the caller's original
		// transform; both run because each state was pushed before a further transform.
		g2.setTransform(transforms.pop());
		g2.setTransform(transforms.pop());
	}
}
