package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The icon of a note or a file attachment is filled with the annotation's color and outlined in
 * black.
 */
class NoteIconColorTest {

	/** The number of pixels of the drawn annotation that show its color, red */
	private static int redPixels(BaseAnnotation annotation) throws Exception {
		annotation.setBounds(0, 0, 24, 24);
		annotation.setColor(Color.RED);
		annotation.createAppearance();
		BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 24, 24);
		annotation.drawContent(g);
		g.dispose();
		int red = 0;
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 24; x++)
				if (new Color(image.getRGB(x, y)).equals(Color.RED))
					red++;
		return red;
	}

	@Test
	void everyIconIsFilledWithTheColor() throws Exception {
		for (String name : new String[] { "Help", "CrossHairs", "Key", "Insert", "Star" })
			assertTrue(redPixels(new NoteAnnotation("note", false, name, null)) > 20, name);
		FileAttachmentAnnotation graph = new FileAttachmentAnnotation(800, null);
		graph.setIconName("Graph");
		assertTrue(redPixels(graph) > 20, "Graph");
	}
}
