/*
 * Checks the JPEG 2000 reader and encoder on a single 12 x 6 RGB test image. A JP2 file written
 * losslessly by the jai-imageio plugin and a raw codestream written through OpenJpegApi are each
 * decoded by J2kImageReader and compared on one row through readScanline. The encoder runs in the
 * order default params, createEncoder, setupEncoder, encodeHeader, encodeImage, encodeFinish, all
 * into one OutputSink over a byte stream.
 */
package com.solvalio.tiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

/**
 * JPEG 2000 streams read row by row through the project's reader, and written by its encoder.
 */
class J2kImageReaderTest {
	private static final int W = 12, H = 6;

	/** Red rising by 20 a column, green by 40 a row, blue 200. */
	private static BufferedImage picture() {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
		// Red reaches 220 at x = 11 and green 200 at y = 5, so every sample fits in 8 bits.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				image.setRGB(x, y, (x * 20) << 16 | (y * 40) << 8 | 200);
		return image;
	}

	private static J2kImageReader decoded(byte[] stream) throws Exception {
		// The constructor already recognises the stream type, since a PDF header throws there;
		// decode runs before any row is read.
		J2kImageReader reader = new J2kImageReader(new ByteBufferInput(ByteBuffer.wrap(stream)));
		reader.decode();
		return reader;
	}

	/** Row 4 from column 2 to 3: the values of each pixel, component after component. */
	private static void assertRowFour(J2kImageReader reader) {
		// One leading slot that stays untouched, then three components for each of two pixels.
		int[] line = new int[1 + 2 * 3];
		reader.readScanline(4, line, 1, 2, 3);
		// Column 2 gives red 40 and row 4 gives green 160; the 0 in front shows that writing
		// starts at offset 1.
		assertArrayEquals(new int[] { 0, 40, 160, 200, 60, 160, 200 }, line);
	}

	@Test
	void jp2FileIsReadLosslesslyRowByRow() throws Exception {
		ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
		// Lossless coding makes the decoded samples equal the source exactly, so the row can be
		// compared with assertArrayEquals.
		param.setLossless(true);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(jp2)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(picture(), null, null), param);
		}
		// A JP2 file begins with a box whose type field sits at byte offset 4.
		assertEquals(0x6a502020, ByteBuffer.wrap(jp2.toByteArray()).getInt(4), "a JP2 signature box");
		J2kImageReader reader = decoded(jp2.toByteArray());
		assertEquals(W, reader.getWidth());
		assertEquals(H, reader.getHeight());
		assertEquals(3, reader.getComponentCount());
		// The reader reports STATE_END once the whole stream is decoded.
		assertEquals(Jpeg2000Codec.STATE_END, reader.getState());
		assertRowFour(reader);
		// a row past the image leaves the line as it is
		int[] line = new int[3];
		// Rows run from 0 to H - 1, so row H is past the image.
		reader.readScanline(H, line, 0, 0, 0);
		assertArrayEquals(new int[3], line);
	}

	@Test
	void codestreamWrittenByTheEncoderReadsBack() throws Exception {
		J2kImage image = new J2kImage();
		// x1 and y1 are the right and bottom edges; x0 and y0 are not set here.
		image.x1 = W;
		image.y1 = H;
		image.numComps = 3;
		image.components = new J2kImage.Component[3];
		BufferedImage src = picture();
		for (int c = 0; c < 3; c++) {
			J2kImage.Component comp = image.components[c] = new J2kImage.Component();
			comp.width = comp.stride = W;
			comp.height = H;
			comp.precision = 8;
			// Band c of a TYPE_3BYTE_BGR raster is red, green, then blue, and getSamples copies
			// that band's 72 samples in row order.
			comp.samples = src.getRaster().getSamples(0, 0, W, H, c, (int[]) null);
		}
		EncodeParams params = new EncodeParams();
		OpenJpegApi.setDefaultEncodeParams(params);
		CodecContext codec = OpenJpegApi.createEncoder(OpenJpegApi.PROG_LRCP);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputSink sink = new OutputSink(out);
		assertTrue(OpenJpegApi.setupEncoder(codec, params, image));
		assertTrue(OpenJpegApi.encodeHeader(codec, sink));
		// The header's byte count marks where the first tile-part must begin.
		int header = out.size();
		assertTrue(OpenJpegApi.encodeImage(codec, image, sink));
		assertTrue(OpenJpegApi.encodeFinish(codec, sink));
		byte[] stream = out.toByteArray();
		// SOC first, the first tile-part (SOT) right after the header, EOC last
		assertEquals(0xff4f, (stream[0] & 0xff) << 8 | stream[1] & 0xff);
		assertEquals(0xff90, (stream[header] & 0xff) << 8 | stream[header + 1] & 0xff);
		assertEquals(0xffd9, (stream[stream.length - 2] & 0xff) << 8 | stream[stream.length - 1] & 0xff);
		assertRowFour(decoded(stream));
		// a decoder is no encoder
		assertEquals(false, OpenJpegApi.encodeHeader(OpenJpegApi.createDecoder(OpenJpegApi.PROG_LRCP), sink));
	}

	@Test
	void otherDataIsNoJpeg2000Stream() {
		J2kException e = assertThrows(J2kException.class,
				() -> new J2kImageReader(new ByteBufferInput(ByteBuffer.wrap("%PDF-1.4 not an image".getBytes()))));
		// The exact message text is checked.
		assertEquals("Unrecognized JPEG 2000 stream.", e.getMessage());
	}
}
