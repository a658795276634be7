/*
 * Builds encoded data in memory and checks that PDFStream.getDecodedData gives back the original
 * bytes. The data is deflated with java.util.zip, PNG-row-filtered or TIFF-differenced by hand, or
 * hex-encoded. The stream and parms helpers set Filter and DecodeParms on a PDFStream, so every
 * case takes the same decode path as a stream read from a document. Two cases cover failure:
 * damaged deflate data must raise PDFException, while deflate data cut short must yield the prefix
 * inflated so far.
 */
package com.solvalio.pdf.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;

/**
 * Flate and LZW data with predictors, decoded as a document's stream is: through
 * PDFStream.getDecodedData.
 */
class PredictorStreamTest {

	/**
	 * DecodeParms is entered only when given, so a null leaves the stream with no parameters, as
	 * the plain Flate cases need.
	 */
	static PDFStream stream(byte[] encoded, String filter, PdfDictionary decodeParms) {
		PDFStream stream = new PDFStream();
		stream.setStreamData(encoded, filter);
		if (decodeParms != null)
			stream.put("DecodeParms", decodeParms);
		return stream;
	}

	/**
	 * Predictor 15 is the PNG predictor with a filter type chosen per row and 2 is the TIFF
	 * predictor. Columns counts samples per row, not bytes.
	 */
	static PdfDictionary parms(int predictor, int columns, int colors, int bitsPerComponent) {
		PdfDictionary parms = new PdfDictionary();
		parms.put("Predictor", new PdfInteger(predictor));
		parms.put("Columns", new PdfInteger(columns));
		parms.put("Colors", new PdfInteger(colors));
		parms.put("BitsPerComponent", new PdfInteger(bitsPerComponent));
		return parms;
	}

	/**
	 * deflate can yield more than one buffer's worth, so the loop runs until finished() rather
	 * than calling deflate once.
	 */
	static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Returns whichever of a, b and c lies closest to a + b - c, with ties going to a, then b.
	 * Example: a=10, b=20, c=15 gives p=15, pa=5, pb=5, pc=0, so c is returned.
	 */
	static int paeth(int a, int b, int c) {
		int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
		return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
	}

	/** PNG row filtering as the PNG specification defines it; row y uses filter type y % 5. */
	static byte[] pngFilter(byte[] pixels, int rowBytes, int bpp) {
		// Integer division drops a trailing partial row. Each output row is one byte longer
		// because it starts with its filter type byte.
		int rows = pixels.length / rowBytes;
		byte[] out = new byte[rows * (rowBytes + 1)];
		for (int y = 0, o = 0; y < rows; y++) {
			int type = y % 5;
			out[o++] = (byte) type;
			for (int i = 0; i < rowBytes; i++) {
				int x = pixels[y * rowBytes + i] & 0xff;
				// a is the same component one pixel to the left and b the byte above; both are 0
				// at the left edge or on the first row, as is c, the byte above-left.
				int a = i >= bpp ? pixels[y * rowBytes + i - bpp] & 0xff : 0;
				int b = y > 0 ? pixels[(y - 1) * rowBytes + i] & 0xff : 0;
				int c = y > 0 && i >= bpp ? pixels[(y - 1) * rowBytes + i - bpp] & 0xff : 0;
				// Average takes the floor of the unsigned sum over two. The cast to byte keeps the
				// difference modulo 256, which the decoder undoes by adding.
				int pred = type == 0 ? 0 : type == 1 ? a : type == 2 ? b : type == 3 ? (a + b) / 2 : paeth(a, b, c);
				out[o++] = (byte) (x - pred);
			}
		}
		return out;
	}

	@Test
	void flateWithPngPredictorUndoesEachRowFilter() throws PDFException {
		// 40 x 30 RGB pixels (gradients, then noise), the rows cycling through the PNG filters
		// None, Sub, Up, Average and Paeth, deflated: FlateDecode with /Predictor 15.
		int w = 40, h = 30;
		byte[] pixels = new byte[w * h * 3];
		// The fixed seed keeps the noise half the same on every run, and the first half holds
		// gradients, so each filter type sees both kinds of row.
		Random r = new Random(5);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) (i < pixels.length / 2 ? i * 7 / 5 + i / 120 : r.nextInt(256));

		// The filter is given 3 bytes per pixel (rowBytes w*3, bpp 3), matching Colors 3 at 8
		// bits, so the decoder derives the same row length and left-neighbour distance.
		PDFStream stream = stream(deflate(pngFilter(pixels, w * 3, 3)), "FlateDecode", parms(15, w, 3, 8));
		assertArrayEquals(pixels, stream.getDecodedData());
	}

	@Test
	void tiffPredictorAddsEachSampleToTheOneAPixelBefore() throws PDFException {
		// Two rows of 4 RGB pixels at 8 bits, differenced per component, then deflated.
		byte[] rows = new byte[24];
		Random r = new Random(7);
		r.nextBytes(rows);
		byte[] diff = rows.clone();
		// Offset 12 is one row of 4 RGB pixels. Bytes 0 to 2 of each row stay as they are, and
		// every later byte becomes itself minus the byte 3 before it in the original rows.
		for (int row = 0; row < 2; row++)
			for (int i = 11; i >= 3; i--)
				diff[row * 12 + i] = (byte) (rows[row * 12 + i] - rows[row * 12 + i - 3]);
		assertArrayEquals(rows, stream(deflate(diff), "FlateDecode", parms(2, 4, 3, 8)).getDecodedData());

		// 4-bit gray: six samples 3 9 15 0 7 7 packed two to a byte; the differences wrap
		// modulo 16.
		int[] samples = { 3, 9, 15, 0, 7, 7 };
		byte[] packed = new byte[3];
		for (int i = 0; i < 6; i++) {
			// The first sample is stored as is and the rest as differences masked to 4 bits: 3, 6,
			// 6, 1 (0 - 15 = -15 & 0xF), 7, 0. This packs to 0x36 0x61 0x70, and the decoder adds
			// the differences back modulo 16.
			int d = (i == 0 ? samples[0] : samples[i] - samples[i - 1]) & 0xF;
			// Even samples go into the high nibble and odd ones into the low, two samples per
			// byte.
			packed[i / 2] |= (byte) (i % 2 == 0 ? d << 4 : d);
		}
		assertArrayEquals(new byte[] { 0x39, (byte) 0xF0, 0x77 },
				stream(deflate(packed), "FlateDecode", parms(2, 6, 1, 4)).getDecodedData());
	}

	@Test
	void filtersChainInOrder() throws PDFException {
		// ASCIIHex over Flate: the hex text is undone first, then the deflated bytes.
		byte[] text = "chained filters, chained filters, chained filters".getBytes();
		StringBuilder hex = new StringBuilder();
		// Each byte is written as two lowercase hex digits and a space, and the closing '>' marks
		// the end of ASCIIHex data.
		for (byte b : deflate(text))
			hex.append(String.format("%02x ", b & 0xff));
		// No filter is given here, because the Filter array put afterwards lists both filters in
		// the order they are undone.
		PDFStream stream = stream(hex.append('>').toString().getBytes(), null, null);
		com.solvalio.pdf.objects.PdfArray filters = new com.solvalio.pdf.objects.PdfArray();
		filters.add(new com.solvalio.pdf.objects.PdfName("AHx"));
		filters.add(new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		stream.put("Filter", filters);
		assertArrayEquals(text, stream.getDecodedData());
	}

	@Test
	void damagedFlateDataFailsWithAPdfException() {
		// The first two bytes are the zlib header, so index 2 is the first byte of deflate data.
		byte[] bad = deflate(new byte[100]);
		bad[2] = (byte) 0xFF; // the first block header: an invalid block type
		bad[3] = (byte) 0xFF;
		PDFStream stream = stream(bad, "FlateDecode", null);
		assertThrows(PDFException.class, stream::getDecodedData);
	}

	@Test
	void flateDataCutShortGivesWhatWasInflated() throws PDFException {
		byte[] text = new byte[5000];
		new Random(9).nextBytes(text);
		byte[] full = deflate(text);
		// Random input barely compresses, so half of the deflated bytes still inflates to a
		// nonempty part that falls short of the whole.
		byte[] cut = new byte[full.length / 2];
		System.arraycopy(full, 0, cut, 0, cut.length);
		byte[] decoded = stream(cut, "FlateDecode", null).getDecodedData();
		assertEquals(true, decoded.length > 0 && decoded.length < text.length);
		byte[] prefix = new byte[decoded.length];
		System.arraycopy(text, 0, prefix, 0, prefix.length);
		assertArrayEquals(prefix, decoded);
	}
}
