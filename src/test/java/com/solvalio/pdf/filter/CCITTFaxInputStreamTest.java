package com.solvalio.pdf.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdfViewer.image.CcittFixtures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Fax data from the JDK's TIFF writer, decoded row by row; a 0 bit is black unless BlackIs1.
 */
class CCITTFaxInputStreamTest {
	private static final int WIDTH = 203;
	private static final int HEIGHT = 61;

	private static PdfDictionary parms(int k) {
		PdfDictionary parms = new PdfDictionary();
		parms.put("K", new PdfInteger(k));
		parms.put("Columns", new PdfInteger(WIDTH));
		parms.put("Rows", new PdfInteger(HEIGHT));
		return parms;
	}

	/** The bits of the image's pixels as PDF wants them: 1 for white, unless blackIs1. */
	private static String expected(BufferedImage img, boolean blackIs1) {
		StringBuilder bits = new StringBuilder();
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				boolean black = (img.getRGB(x, y) & 0xFFFFFF) == 0;
				bits.append(black == blackIs1 ? '1' : '0');
			}
			bits.append('\n');
		}
		return bits.toString();
	}

	/** The pixel bits of decoded rows, the padding of each row left out. */
	private static String pixels(byte[] rows) {
		int rowBytes = (WIDTH + 7) / 8;
		assertEquals(rowBytes * HEIGHT, rows.length, "decoded length");
		StringBuilder bits = new StringBuilder();
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++)
				bits.append((rows[y * rowBytes + (x >> 3)] >> (7 - (x & 7)) & 1) == 1 ? '1' : '0');
			bits.append('\n');
		}
		return bits.toString();
	}

	private static byte[] decode(byte[] data, PdfDictionary parms) throws Exception {
		return new CCITTFaxInputStream(new ByteArrayInputStream(data), parms).readAllBytes();
	}

	@Test
	void twoDimensionalGroup3RowsWithEndOfLineCodes() throws Exception {
		BufferedImage page = CcittFixtures.faxPage(WIDTH, HEIGHT);
		assertEquals(1, CcittFixtures.t4Options(page) & 1, "the fixture should be 2-D coded");

		byte[] out = decode(CcittFixtures.encode(page, "CCITT T.4"), parms(1));

		assertEquals(expected(page, false), pixels(out));
	}

	@Test
	void byteAlignedOneDimensionalRowsAndBlackIs1() throws Exception {
		BufferedImage page = CcittFixtures.faxPage(WIDTH, HEIGHT);
		PdfDictionary parms = parms(0);
		parms.put("EncodedByteAlign", new PdfBoolean(true));
		parms.put("BlackIs1", new PdfBoolean(true));

		byte[] out = decode(CcittFixtures.encode(page, "CCITT RLE"), parms);

		assertEquals(expected(page, true), pixels(out));
	}

	@Test
	void group4CheckerboardChangesAtEveryPixel() throws Exception {
		int w = 9;
		int h = 6;
		BufferedImage board = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				board.setRGB(x, y, ((x + y) & 1) == 0 ? 0xFF000000 : 0xFFFFFFFF);
		PdfDictionary parms = new PdfDictionary();
		parms.put("K", new PdfInteger(-1));
		parms.put("Columns", new PdfInteger(w));
		parms.put("Rows", new PdfInteger(h));

		byte[] out = decode(CcittFixtures.encode(board, "CCITT T.6"), parms);

		assertEquals(h * 2, out.length);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				assertEquals(((x + y) & 1) == 0 ? 0 : 1, (out[y * 2 + (x >> 3)] >> (7 - (x & 7))) & 1, "pixel " + x + "," + y);
	}

	@Test
	void group4DataWithoutRowsEndsAtTheEndOfBlock() throws Exception {
		BufferedImage page = CcittFixtures.faxPage(WIDTH, HEIGHT);
		byte[] strip = CcittFixtures.encode(page, "CCITT T.6");
		byte[] withEnd = new byte[strip.length + 3];
		System.arraycopy(strip, 0, withEnd, 0, strip.length);
		// EOFB, two end-of-line codes: 000000000001 000000000001, then fill
		withEnd[strip.length] = 0x00;
		withEnd[strip.length + 1] = 0x10;
		withEnd[strip.length + 2] = 0x01;
		PdfDictionary parms = parms(-1);
		parms.remove("Rows");

		byte[] out = decode(withEnd, parms);

		assertEquals(expected(page, false), pixels(out));
	}
}
