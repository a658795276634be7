/*
 * Undoes the PDF predictor applied before compression and returns one decoded row per fillBuffer
 * call. The constructor reads Predictor, Columns, Colors and BitsPerComponent from the decode
 * dictionary and sizes two row buffers. readRawRow swaps those buffers so the row decoded last
 * becomes the prior row that the PNG Up, Average and Paeth filters read. A Predictor of 10 or more
 * selects PNG rows, each led by its own filter type byte. Other values take the TIFF path, where
 * only 2 changes the data.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfDictionary;

import java.io.IOException;
import java.io.InputStream;

public class PredictorInputStream extends DecodeFilterStream {
	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	/**
	 * Package-private, unlike the other parameters; the TIFF path uses it as the count of pixels
	 * in a row.
	 */
	int columns = 1;

	private int samplesPerRow;
	private int bytesPerPixel;
	private int rowBytes;
	private byte[] currentRow;
	private byte[] priorRow;

	public PredictorInputStream(InputStream inStream, PdfDictionary dictionary) throws PDFException {
		super(inStream);

		if (dictionary.get("Predictor") != null)
			predictor = PdfUtil.toInt(dictionary.get("Predictor"));
		if (dictionary.get("Columns") != null)
			columns = PdfUtil.toInt(dictionary.get("Columns"));
		if (dictionary.get("Colors") != null)
			colors = PdfUtil.toInt(dictionary.get("Colors"));
		if (dictionary.get("BitsPerComponent") != null)
			bitsPerComponent = PdfUtil.toInt(dictionary.get("BitsPerComponent"));

		// Zero or negative values are rejected here, before any of the sizing arithmetic below.
		if (columns < 1 || colors < 1 || bitsPerComponent < 1)
			throw new IllegalArgumentException("Invalid predictor parameters");

		// The products are taken in long so that an int overflow is caught before the buffers are
		// sized.
		long samples = (long) columns * colors;
		long pixelBits = (long) colors * bitsPerComponent;
		if (samples > Integer.MAX_VALUE || pixelBits > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Invalid predictor parameters");
		// Bits are rounded up to whole bytes. For example, 5 columns, 3 colors and 4 bits give 60
		// bits, and (60 + 7) >> 3 = 8 row bytes; the 12-bit pixel gives a bytesPerPixel of 2.
		long rowByteCount = (samples * bitsPerComponent + 7) >> 3;
		if (rowByteCount > Integer.MAX_VALUE - 8)
			throw new IllegalArgumentException("Invalid predictor parameters");

		samplesPerRow = (int) samples;
		bytesPerPixel = (int) ((pixelBits + 7) >> 3);
		rowBytes = (int) rowByteCount;

		currentRow = new byte[rowBytes];
		priorRow = new byte[rowBytes];
		buffer = new byte[rowBytes];
	}

	@Override
	protected int fillBuffer(byte[] buf) throws IOException {
		if (decodeNextRow()) {
			System.arraycopy(currentRow, 0, buf, 0, rowBytes);
			return rowBytes;
		}

		return 0;
	}

	private boolean decodeNextRow() throws IOException {
		if (predictor >= 10)
			return decodePngRow();
		return decodeTiffRow();
	}

	/**
	 * priorRow starts as all zeros, so the first row's Up, Average and Paeth filters see a zero
	 * row above. Returns false only when the source yields nothing; a short read still counts as a
	 * row.
	 */
	private boolean readRawRow() throws IOException {
		byte[] temp = priorRow;
		priorRow = currentRow;
		currentRow = temp;
		int total = 0;
		while (total < rowBytes) {
			int n = source.read(currentRow, total, rowBytes - total);
			if (n <= 0)
				break;
			total += n;
		}
		if (total <= 0)
			return false;
		return true;
	}

	private boolean decodePngRow() throws IOException {
		// The type byte is read before the row data. A -1 at end of stream becomes 9 and matches
		// no case.
		int pngFlavor = source.read();

		// The PNG filter type byte of the row, mapped onto the predictor values 10-14.
		pngFlavor += 10;

		if (!readRawRow())
			return false;

		// Case 10 (None) and any unknown type leave the row as read. The additions wrap modulo 256
		// through the byte casts.
		switch (pngFlavor) {
		case 11:
			unfilterPngSub();
			break;
		case 12:
			unfilterPngUp();
			break;
		case 13:
			unfilterPngAverage();
			break;
		case 14:
			unfilterPngPaeth();
			break;
		}

		return true;
	}

	/**
	 * The first bytesPerPixel bytes have no left neighbour and stay as stored.
	 */
	private void unfilterPngSub() {
		for (int i = bytesPerPixel; i < rowBytes; ++i)
			currentRow[i] = (byte) ((currentRow[i - bytesPerPixel] & 0xff) + (currentRow[i] & 0xff));
	}

	private void unfilterPngUp() {
		for (int i = 0; i < rowBytes; ++i)
			currentRow[i] = (byte) ((priorRow[i] & 0xff) + ((currentRow[i] & 0xff)));
	}

	private void unfilterPngAverage() {
		for (int i = 0; i < rowBytes; ++i) {
			int left = (i < bytesPerPixel) ? 0 : (currentRow[i - bytesPerPixel] & 0xff);
			currentRow[i] = (byte) (((left + (priorRow[i] & 0xff)) >> 1) + (currentRow[i] & 0xff));
		}
	}

	/**
	 * Ties prefer left, then above, then upper-left. For example, a=10, b=20 and c=15 give p=15
	 * and distances 5, 5 and 0, so c is added.
	 */
	private void unfilterPngPaeth() {
		for (int i = 0; i < rowBytes; ++i) {
			int rawA = (i < bytesPerPixel) ? 0 : (currentRow[i - bytesPerPixel] & 0xff);
			int rawB = priorRow[i] & 0xff;
			int rawC = (i < bytesPerPixel) ? 0 : (priorRow[i - bytesPerPixel] & 0xff);
			int paethPredictor = (rawA + rawB) - rawC;

			int paethDif_a = Math.abs(paethPredictor - rawA);
			int paethDif_b = Math.abs(paethPredictor - rawB);
			int paethDif_c = Math.abs(paethPredictor - rawC);

			if (paethDif_a <= paethDif_b && paethDif_a <= paethDif_c)
				currentRow[i] = (byte) (rawA + (currentRow[i] & 0xff));
			else if (paethDif_b <= paethDif_c)
				currentRow[i] = (byte) (rawB + (currentRow[i] & 0xff));
			else
				currentRow[i] = (byte) (rawC + (currentRow[i] & 0xff));
		}
	}

	private boolean decodeTiffRow() throws IOException {
		if (!readRawRow())
			return false;

		if (predictor != 2)
			return true;

		// For 8-bit samples each byte adds the same color of the previous pixel, colors bytes
		// back, wrapping through byte arithmetic.
		if (bitsPerComponent == 8) {
			for (int i = colors; i < rowBytes; i++) {
				this.currentRow[i] += this.currentRow[i - colors];
			}

			return true;
		}

		// Other depths work on bit offsets. prevPos trails nextPos by one pixel (colors *
		// bitsPerComponent bits), so each sample from column 1 onward adds the already decoded
		// sample before it.
		BitBuffer bb = new BitBuffer(currentRow);
		int prevPos = 0;
		int nextPos = colors * bitsPerComponent;
		for (int i = 1; i < columns; ++i) {
			for (int color = 0; color < colors; ++color) {
				int prev = bb.getBits(prevPos, bitsPerComponent);
				int val = bb.getBits(nextPos, bitsPerComponent) + prev;
				bb.setBits(nextPos, bitsPerComponent, val);
				prevPos += bitsPerComponent;
				nextPos += bitsPerComponent;
			}
		}

		return true;
	}
}
