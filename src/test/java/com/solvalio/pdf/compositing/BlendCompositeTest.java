/*
 * Paints a source colour over a backdrop through the composite that BlendModes.getComposite
 * returns for a blend mode name and opacity, then reads one pixel back. Known modes give a
 * BlendComposite, while Normal and unknown names fall back to an AlphaComposite.
 */
package com.solvalio.pdf.compositing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.graphics.BlendModes;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Painting with a PDF blend mode onto an image.
 */
public class BlendCompositeTest {

	/**
	 * Both fills cover the whole 4×4 ARGB image, so pixel (1,1) holds the blended result.
	 */
	private static int paint(String mode, float alpha, Color backdrop, Color source) {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(backdrop);
		g.fillRect(0, 0, 4, 4);
		g.setComposite(BlendModes.getComposite(mode, alpha));
		g.setColor(source);
		g.fillRect(0, 0, 4, 4);
		g.dispose();
		return image.getRGB(1, 1);
	}

	@Test
	public void multiplyDarkensTheBackdrop() {
		// red over 50% gray: (128 * 255 / 255, 0, 0)
		assertEquals(0xff800000, paint("Multiply", 1f, new Color(128, 128, 128), Color.red));
		assertTrue(BlendModes.getComposite("Multiply", 1f) instanceof BlendComposite);
		// The mode name is accepted with or without its leading slash.
		assertTrue(((BlendComposite) BlendModes.getComposite("/Multiply", 1f)).getBlendMode() instanceof MultiplyBlendMode);
	}

	/**
	 * Screen of red (255,0,0) and blue (0,0,255) gives (255,0,255); at 0.5 opacity the blue
	 * channel reaches about 128, hence 0x80.
	 */
	@Test
	public void halfOpaqueScreenMixesWithTheBackdrop() {
		// screen of blue on red is magenta; at half opacity halfway between red and magenta
		assertEquals(0xffff0080, paint("Screen", 0.5f, Color.red, Color.blue));
	}

	@Test
	public void normalAndUnknownModesPaintSourceOver() {
		assertTrue(BlendModes.getComposite("Normal", 1f) instanceof AlphaComposite);
		assertTrue(BlendModes.getComposite("NoSuchMode", 1f) instanceof AlphaComposite);
		// Source-over with an opaque source leaves pure blue.
		assertEquals(0xff0000ff, paint("NoSuchMode", 1f, Color.red, Color.blue));
	}
}
