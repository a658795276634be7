/*
 * Draws two layered shapes: the path from createLetterPath(), shifted right and slightly
 * stretched, then a wavy band below it in a fixed RGB colour. Transforms are kept on a LinkedList
 * stack, and three pushes are matched by three pops. That way the letter's shift and stretch never
 * reach the wave, and the caller gets its original transform back. With forceEnabled false, both
 * shapes use disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class WaveIcon extends AbstractIcon {
	public WaveIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());		
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0, 0));
		
		// The translation is concatenated after the 0.1 scale, so the 1550 shift acts in the fine
		// units and moves the letter 155 of the caller's units.
		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(1, 0, 0, 1, 1550, 0));
		
		transforms.push(g2d.getTransform());
		// The letter's x shrinks by about 1.9% and its y grows by about 1.9%. A letter point
		// (1000,1000) becomes (981.425,1018.93), then (2531.425,1018.93) after the shift, then
		// (253.1425,101.893) in the caller's units.
		AffineTransform at = new AffineTransform(0.981425f, 0, 0, 1.01893f, 0, 0);
		g2d.transform(at);
		
		g2d.setPaint(forceEnabled? fillColor : disabledColor);
		g2d.fill(createLetterPath());
		// Two pops drop the stretch and then the shift, leaving the 0.1-scaled transform for the
		// wave. Popping only once would shift the wave by 1550 as well.
		g2d.setTransform(transforms.pop());
		g2d.setTransform(transforms.pop());
		
		//wave
		GeneralPath wave = new GeneralPath();
		// The upper edge runs left to right, with crests near y 8401 at x about 3275, 5799 and
		// 8351 and troughs near y 9034. It ends in a curl out to (9561,9527), and the lower edge
		// returns about 490 to 520 units lower.
		wave.moveTo((float) 677.273, (float) 8400.83);
		wave.curveTo((float) 811.29, (float) 8290.818, (float) 891.596, (float) 8395.747, (float) 1126.703, (float) 8573.534);
		wave.curveTo((float) 1361.809, (float) 8751.322, (float) 1738.105, (float) 9033.873, (float) 1972.23, (float) 9034.118);
		wave.curveTo((float) 2207.586, (float) 9034.365, (float) 2413.33, (float) 8846.8545, (float) 2621.394, (float) 8716.464);
		wave.curveTo((float) 2829.458, (float) 8586.073, (float) 3039.841, (float) 8399.236, (float) 3275.191, (float) 8400.83);
		wave.curveTo((float) 3502.835, (float) 8402.371, (float) 3702.187, (float) 8588.799, (float) 3901.54, (float) 8718.201);
		wave.curveTo((float) 4100.893, (float) 8847.604, (float) 4300.247, (float) 9033.546, (float) 4527.896, (float) 9034.119);
		wave.curveTo((float) 4758.343, (float) 9034.699, (float) 4960.866, (float) 8847.953, (float) 5163.388, (float) 8717.863);
		wave.curveTo((float) 5365.911, (float) 8587.772, (float) 5568.434, (float) 8400.769, (float) 5798.8823, (float) 8400.831);
		wave.curveTo((float) 6029.0264, (float) 8400.893, (float) 6231.205, (float) 8587.385, (float) 6433.3833, (float) 8717.189);
		wave.curveTo((float) 6635.5625, (float) 8846.993, (float) 6837.74, (float) 9033.677, (float) 7067.8843, (float) 9034.12);
		wave.curveTo((float) 7300.221, (float) 9034.569, (float) 7506.349, (float) 8830.279, (float) 7711.743, (float) 8691.448);
		wave.curveTo((float) 7917.137, (float) 8552.617, (float) 8121.7974, (float) 8365.68, (float) 8351.198, (float) 8400.831);
		wave.curveTo((float) 8616.062, (float) 8441.417, (float) 8876.515, (float) 8643.003, (float) 9148.661, (float) 8831.832);
		wave.curveTo((float) 9420.807, (float) 9020.662, (float) 9792.271, (float) 9407.708, (float) 9561.713, (float) 9526.998);
		wave.curveTo((float) 9404.327, (float) 9608.429, (float) 9366.503, (float) 9524.892, (float) 9148.661, (float) 9358.092);
		wave.curveTo((float) 8930.819, (float) 9191.292, (float) 8573.79, (float) 8922.937, (float) 8355.057, (float) 8920.552);
		wave.curveTo((float) 8123.927, (float) 8918.032, (float) 7917.7056, (float) 9098.308, (float) 7711.4805, (float) 9222.294);
		wave.curveTo((float) 7505.2554, (float) 9346.28, (float) 7299.0273, (float) 9527.543, (float) 7067.8833, (float) 9526.998);
		wave.curveTo((float) 6839.5474, (float) 9526.46, (float) 6636.4653, (float) 9346.457, (float) 6433.3823, (float) 9223.372);
		wave.curveTo((float) 6230.3003, (float) 9100.287, (float) 6027.2173, (float) 8920.553, (float) 5798.8804, (float) 8920.553);
		wave.curveTo((float) 5570.5435, (float) 8920.553, (float) 5367.4614, (float) 9100.530, (float) 5164.3794, (float) 9223.738);
		wave.curveTo((float) 4961.2974, (float) 9346.945, (float) 4758.2153, (float) 9526.948, (float) 4529.8784, (float) 9526.998);
		wave.curveTo((float) 4301.284, (float) 9527.048, (float) 4097.9136, (float) 9347.131, (float) 3894.5425, (float) 9223.942);
		wave.curveTo((float) 3691.1714, (float) 9100.754, (float) 3487.8015, (float) 8920.726, (float) 3259.2065, (float) 8920.553);
		wave.curveTo((float) 3029.7185, (float) 8920.380, (float) 2826.3975, (float) 9116.642, (float) 2621.3916, (float) 9248.034);
		wave.curveTo((float) 2416.3857, (float) 9379.427, (float) 2209.6946, (float) 9559.517, (float) 1982.7485, (float) 9526.999);
		wave.curveTo((float) 1705.5286, (float) 9487.269, (float) 1419.8286, (float) 9292.099, (float) 1126.7185, (float) 9106.259);
		// This last curve ends at (677.2915, 8400.829), a hair off the start point, and closePath
		// adds the tiny joining segment.
		wave.curveTo((float) 833.6185, (float) 8920.419, (float) 467.7895, (float) 8572.799, (float) 677.2915, (float) 8400.829);
	    wave.closePath();

		// A new Color is built from the packed RGB value on every call, unlike fillColor and
		// disabledColor used elsewhere.
		g2d.setPaint(forceEnabled? new Color(0xA0BF56) : disabledColor);
		g2d.fill(wave);
		
		// The third pop restores the caller's transform saved at the top.
		g2d.setTransform(transforms.pop());
	}
}
