/*
 * Draws appearance forms with AppearanceForm onto a white 100 x 100 image and reads back pixel
 * colours to check placement, scaling, rotation, clipping and edits. Two helpers build streams:
 * form writes raw content bytes into a PDFStream, and squareAppearance writes operators into a
 * ContentStream. draw paints the background, clips to the image, moves to the rectangle's corner
 * and calls AppearanceForm.draw. The later tests show the form keeps its read commands until
 * setDirty(true), and writes commands it has handed out back into the stream through toStream.
 */
package com.solvalio.pdfViewer.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Appearance streams (form XObjects) made here, drawn into annotation rectangles on a 100 x 100
 * white image whose y grows downwards, as annotation rectangles are held. The form is drawn at the
 * graphics' origin, so the graphics is first moved to the rectangle's corner, as a page does for
 * each annotation.
 */
public class AppearanceFormTest {
	/**
	 * Packed ARGB values as getRGB returns them. A pixel of a new ARGB image that was never
	 * painted reads 0 instead.
	 */
	private static final int WHITE = 0xffffffff;
	private static final int RED = 0xffff0000;
	private static final int BLUE = 0xff0000ff;

	/**
	 * Turns doubles into a PDF array of reals, used here for /BBox and /Matrix.
	 */
	private static PdfArray numbers(double... values) {
		PdfArray a = new PdfArray();
		for (double v : values) {
			a.add(new PdfReal(v));
		}
		return a;
	}

	private static PDFStream form(String content, double... bbox) {
		PDFStream s = new PDFStream();
		s.put("Type", new PdfName("XObject"));
		s.put("Subtype", new PdfName("Form"));
		s.put("BBox", numbers(bbox));
		// ISO-8859-1 maps each char to one byte, so the content string is stored byte for byte.
		s.setData(content.getBytes(StandardCharsets.ISO_8859_1));
		return s;
	}

	private static BufferedImage draw(AppearanceForm form, Rectangle2D rect) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 100);
		// The clip is set before the translate, so it stays in image coordinates.
		g.setClip(0, 0, 100, 100);
		g.translate(rect.getX(), rect.getY());
		form.draw(new GraphicsWrapper(g), rect);
		g.dispose();
		return img;
	}

	/**
	 * A blue box whose lower left quarter is red, as built for a square annotation.
	 */
	private static ContentStream squareAppearance() {
		ContentStream content = new ContentStream();
		content.put("Type", new PdfName("XObject"));
		content.put("Subtype", new PdfName("Form"));
		content.put("BBox", numbers(0, 0, 50, 25));
		content.writeOperator("rg", new float[] { 0, 0, 1 });
		// Fills the whole 50 x 25 box blue, then fills the 25 x 12.5 part at the origin red. With
		// y growing up, that part is the lower left.
		content.writeOperator("re", new double[] { 0, 0, 50, 25 });
		content.appendOperator("f");
		content.writeOperator("rg", new float[] { 1, 0, 0 });
		content.writeOperator("re", new double[] { 0, 0, 25, 12.5 });
		content.appendOperator("f");
		return content;
	}

	@Nested
	class Placement {
		@Test
		public void squareAppearanceFillsTheAnnotationRectangleUprightAndScaled() throws Exception {
			// the 50 x 25 box is drawn into 40 x 20 at (10, 20); its bottom (PDF y up) is at the
			// rectangle's bottom edge (y 40 on the image)
			BufferedImage img = draw(new AppearanceForm(squareAppearance(), null, null), new Rectangle2D.Double(10, 20, 40, 20));
			// The scale is 40/50 = 0.8 across and 20/25 = 0.8 down, so the red quarter covers
			// image x 10 to 30 and y 30 to 40. (15, 37) is red, (15, 23) and (35, 37) are blue,
			// and points just outside the rectangle stay white.
			assertEquals(RED, img.getRGB(15, 37));
			assertEquals(BLUE, img.getRGB(15, 23));
			assertEquals(BLUE, img.getRGB(35, 37));
			assertEquals(WHITE, img.getRGB(8, 30));
			assertEquals(WHITE, img.getRGB(52, 30));
			assertEquals(WHITE, img.getRGB(30, 18));
			assertEquals(WHITE, img.getRGB(30, 42));
		}

		@Test
		public void theFormIsDrawnAtTheOriginOfTheGraphics() throws Exception {
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			new AppearanceForm(squareAppearance(), null, null).draw(new GraphicsWrapper(g), new Rectangle2D.Double(10, 20, 40, 20));
			g.dispose();
			// the 40 x 20 box stands at (0, 0), not at the rectangle's corner
			assertEquals(RED, img.getRGB(5, 17));
			assertEquals(BLUE, img.getRGB(5, 3));
			// (45, 30) lies outside the 40 x 20 box drawn at the origin and was never painted, so
			// it reads 0, not white.
			assertEquals(0, img.getRGB(45, 30));
		}

		@Test
		public void formMatrixTurnsTheBoxAndItsBoundsFillTheRectangle() throws Exception {
			ContentStream content = squareAppearance();
			// 90 degrees counter-clockwise: the box's bounds become 25 wide and 50 high
			content.put("Matrix", numbers(0, 1, -1, 0, 0, 0));
			AppearanceForm form = new AppearanceForm(content, null, null);
			// The matrix maps (x, y) to (-y, x), so the 50 x 25 box spans x from -25 to 0 and y
			// from 0 to 50.
			assertEquals(new Rectangle2D.Double(-25, 0, 25, 50), form.getBounds());

			BufferedImage img = draw(form, new Rectangle2D.Double(10, 10, 20, 40));
			// the red quarter turns to the lower right
			assertEquals(RED, img.getRGB(25, 45));
			// The 20 x 40 rectangle is the turned 25 x 50 bounds at a scale of 0.8. The red
			// quarter lands at image x 20 to 30 and y 30 to 50, with blue left of it and above it.
			assertEquals(BLUE, img.getRGB(15, 45));
			assertEquals(BLUE, img.getRGB(25, 15));
			assertEquals(WHITE, img.getRGB(32, 30));
		}
	}

	@Nested
	class Content {
		@Test
		public void paintingOutsideTheBoundingBoxIsClipped() throws Exception {
			PDFStream stream = form("1 0 0 rg -10 -10 30 30 re f", 0, 0, 10, 10);
			BufferedImage img = draw(new AppearanceForm(stream, null, null), new Rectangle2D.Double(40, 40, 20, 20));
			// The 10 x 10 box into a 20 x 20 rectangle is a scale of 2. The 30 x 30 square from
			// -10 is cut to the box, so only image x and y 40 to 60 turn red, and (30, 50) and
			// (50, 65) stay white.
			assertEquals(RED, img.getRGB(50, 50));
			assertEquals(WHITE, img.getRGB(30, 50));
			assertEquals(WHITE, img.getRGB(50, 65));
		}

		@Test
		public void aNestedFormAddedAfterReadingIsFoundOnceTheFormIsDirty() throws Exception {
			PDFStream inner = form("1 0 0 rg 0 0 10 10 re f", 0, 0, 10, 10);
			PDFStream outer = form("/X1 Do", 0, 0, 10, 10);
			PdfDictionary resources = new PdfDictionary();
			outer.put("Resources", resources);
			AppearanceForm form = new AppearanceForm(outer, null, null);
			Rectangle2D rect = new Rectangle2D.Double(40, 40, 20, 20);
			// The resources dictionary is empty when the form is built, so /X1 names nothing and
			// the first draw leaves the pixel white.
			assertEquals(WHITE, draw(form, rect).getRGB(50, 50));

			PdfDictionary xobjects = new PdfDictionary();
			xobjects.put("X1", inner);
			resources.put("XObject", xobjects);
			// read with the resources of the time it was made until told otherwise
			assertEquals(WHITE, draw(form, rect).getRGB(50, 50));
			form.setDirty(true);
			// After setDirty the content is read again with the XObject now present, and the red
			// inner form shows.
			assertEquals(RED, draw(form, rect).getRGB(50, 50));
		}
			@Test
		public void commandsTakenFromTheFormArePaintedWithTheirChanges() throws Exception {
			AppearanceForm form = new AppearanceForm(squareAppearance(), null, null);
			List<ContentCommand> commands = form.getCommands();
			// two colours and two filled rectangles
			assertEquals(2, commands.stream().filter(c -> c instanceof PathCommand).count());
			Rectangle2D rect = new Rectangle2D.Double(10, 20, 40, 20);
			assertEquals(RED, draw(form, rect).getRGB(15, 37));

			// without the red quarter's fill, the blue box shows there
			commands.remove(commands.size() - 1);
			assertEquals(BLUE, draw(form, rect).getRGB(15, 37));
			// getCommands gives back the very list the form paints from, so removing the last
			// command changed the picture without setDirty.
			assertTrue(form.getCommands() == commands);

			// a changed stream is read again
			form.setDirty(true);
			assertEquals(RED, draw(form, rect).getRGB(15, 37));
			// setDirty drops the edited list and rereads the unchanged stream, which restores both
			// fills.
			assertEquals(2, form.getCommands().stream().filter(c -> c instanceof PathCommand).count());
		}
	}

	@Nested
	class Commands {
		@Test
		public void someCommandsArePaintedInTheGraphicsOwnSpace() throws Exception {
			AppearanceForm form = new AppearanceForm(squareAppearance(), null, null);
			List<ContentCommand> commands = form.getCommands();
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.translate(10, 10);

			// the blue box only, at its size, past the form's box and without its matrix
			form.paintCommands(new GraphicsWrapper(g), commands.subList(0, commands.size() - 2));
			g.dispose();
			// Drawn through the translate by 10 and with no scaling, the 50 x 25 box covers image
			// x 10 to 60 and y 10 to 35. So (58, 33) is blue and (62, 12) is untouched.
			assertEquals(BLUE, img.getRGB(12, 12));
			assertEquals(BLUE, img.getRGB(58, 33));
			assertEquals(0, img.getRGB(62, 12));
		}

		@Test
		public void takenCommandsAreWrittenBackIntoTheStream() throws Exception {
			PDFStream stream = form("1 0 0 rg 0 0 10 10 re f", 0, 0, 10, 10);
			AppearanceForm form = new AppearanceForm(stream, null, null);
			// untouched until the commands are taken
			assertTrue(form.toStream() == stream);
			assertEquals("1 0 0 rg 0 0 10 10 re f", new String(stream.getDecodedData(), StandardCharsets.ISO_8859_1));

			List<ContentCommand> commands = form.getCommands();
			commands.remove(commands.size() - 1);
			assertTrue(form.toStream() == stream);
			// After the last command is removed, toStream rewrites the data from what remains, so
			// only the colour operator and a newline are left.
			assertEquals("1 0 0 rg\n", new String(stream.getDecodedData(), StandardCharsets.ISO_8859_1));
		}
	}
}
