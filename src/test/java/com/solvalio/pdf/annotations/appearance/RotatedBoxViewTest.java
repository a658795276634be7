/*
 * Each test builds an editor for the six-letter text WWWWWW, using a TextAnnotationBase kit whose
 * document context turns the box by a rotation and shows it at a scale. It paints the editor off
 * screen into a margin, finds the box around the opaque pixels, and compares scale 2 with scale 1
 * for rotations 90, 180 and 270. At scale 2 the painted text must stay inside the pane. Its centre
 * and the caret at offset 3 must lie at twice their scale-1 positions, within a few pixels.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JEditorPane;

import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.swing.Edt;

import org.junit.jupiter.api.Test;

/**
 * The text of an annotation being edited, turned by its rotation and shown at the component's
 * scale.
 */
class RotatedBoxViewTest {

	/** A text box turned by rotation on an unturned page, shown at scale */
	private static XfaContext context(int rotation, double scale) {
		// The page is left unturned, so the box's own rotation is also the display rotation. The
		// component itself is not turned.
		return new XfaContext() {
			public int getRotation() { return rotation; }
			public int getPageRotationAngle() { return 0; }
			public int getDisplayRotation() { return rotation; }
			public int getComponentRotation() { return 0; }
			public double getComponentScale() { return scale; }
			public FontInfo getFontInfo() { return null; }
			public String getEncoding() { return null; }
		};
	}

	/** An editor of the text of a box 100 by 30 (unrotated), at the scale */
	private static JEditorPane editor(int rotation, double scale) {
		JEditorPane pane = new JEditorPane();
		// The kit must be installed first: the document cast to RichFontDocument on the next line
		// is the one it creates.
		pane.setEditorKit(new TextAnnotationBase(null, null));
		((RichFontDocument) pane.getDocument()).setContext(context(rotation, scale));
		pane.setBorder(null);
		pane.setOpaque(false);
		pane.setText("WWWWWW");
		int w = (int) (100 * scale), h = (int) (30 * scale);
		// A quarter turn swaps the sides. At rotation 90 and scale 2 the pane is 60 wide and 200
		// high; at 180 it stays 200 by 60.
		if (rotation % 180 == 0)
			pane.setSize(w, h);
		else
			pane.setSize(h, w);
		return pane;
	}

	/** The bounds of what the editor paints, in its own coordinates */
	private static Rectangle paintedBounds(JEditorPane pane) {
		// The 300-pixel margin on every side keeps paint that strays outside the pane. The
		// contains check can then see it and fail, rather than lose it to clipping.
		BufferedImage image = new BufferedImage(pane.getWidth() + 600, pane.getHeight() + 600, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.translate(300, 300);
		// The clip is widened to the whole image in the translated space, so the pane's own bounds
		// do not cut the paint.
		g.setClip(-300, -300, image.getWidth(), image.getHeight());
		pane.getUI().paint(g, pane);
		g.dispose();
		Rectangle bounds = null;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) >>> 24) > 128) {
					Rectangle pixel = new Rectangle(x - 300, y - 300, 1, 1);
					bounds = bounds == null ? pixel : bounds.union(pixel);
				}
		return bounds;
	}

	@Test
	void turnedTextAtTwiceTheScaleIsPaintedAndItsCaretPlacedAsAtScaleOneTwiceAsLarge() throws Exception {
		Edt.run(() -> {
			for (int rotation : new int[] { 90, 180, 270 }) {
				JEditorPane one = editor(rotation, 1), two = editor(rotation, 2);
				Rectangle text = paintedBounds(two);
				assertTrue(new Rectangle(two.getSize()).contains(text), rotation + ": " + text);
				Rectangle expected = paintedBounds(one);
				// The centre, not the corner, is compared, with 3 pixels of slack for rounding at
				// the two scales.
				assertEquals(2 * expected.getCenterX(), text.getCenterX(), 3, rotation + ": " + text);
				assertEquals(2 * expected.getCenterY(), text.getCenterY(), 3, rotation + ": " + text);

				// Offset 3 places the caret between the third and fourth W.
				Rectangle caret = two.modelToView(3);
				Rectangle caretAtOne = one.modelToView(3);
				assertEquals(2 * caretAtOne.x, caret.x, 2, rotation + ": " + caret);
				assertEquals(2 * caretAtOne.y, caret.y, 2, rotation + ": " + caret);
			}
		});
	}
}
