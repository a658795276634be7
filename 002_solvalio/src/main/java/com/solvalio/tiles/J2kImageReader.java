/*
 * Decodes a JPEG 2000 stream from a SeekableInput through OpenJpegApi and serves it as interleaved
 * scanlines. The constructor sniffs the first bytes to pick a decoder, sets it up and reads the
 * header into a J2kImage. It also precomputes per-component sign offsets and whether every
 * component is at full resolution. decode() reads the tile header and codestream on the same codec
 * and input, and readScanline then copies samples out of image.components.
 */
package com.solvalio.tiles;

import java.io.IOException;

public class J2kImageReader {
	public int getComponentCount() {
		return image.numComps;
	}

	public int getState() {
		return codec.decoder.getState(codec.handle);
	}

	public int getTileIndex() {
		return currentTileIndex;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void decode() throws J2kException, IOException {
		// All-zero bounds are passed as the decode area. Because of the short-circuit below,
		// readCodestream is skipped when readTileHeader fails.
		if (!OpenJpegApi.setDecodeArea(codec, image, 0, 0, 0, 0)) {
			throw new J2kException("ERROR . opj_decompress: failed to set the decoded area\n");
		}

		if (!OpenJpegApi.readTileHeader(codec, input, image)
				|| !OpenJpegApi.readCodestream(codec, input)) {
			throw new J2kException(
					"ERROR . opj_decompress: failed to decode image!\n");
		}
	}

	private int componentOffsets[];
	private boolean uniformComponents;

	/**
	 * Fills line from offset with one value per component per pixel, interleaved, for columns
	 * start through the clamped end of row position.
	 */
	public void readScanline(int position, int[] line, int offset, int start,
			int end) {

		// Rows at or past the image height leave line untouched.
		if (position >= height)
			return;

		int dataIndex, rowchunks;
		dataIndex = offset;
		int e = 0;

		// end is inclusive and is clamped to width - 1, while start is used as given.
		if (end < width)
			e = end;
		else
			e = width - 1;

		if (uniformComponents) {
			// Full-resolution components share one index: row position times width, plus the
			// column.
			int d = position * width + start;
			for (int i = start; i <= e; i++) {
				for (int c = 0; c < image.numComps; c++) {
					if (image.components[c].precision > 8) {
						// Above 8 bits the sign offset is added, the value is clipped to 0..65535
						// and the high byte is kept. A signed 12-bit sample of -100 gives -100 +
						// 2048 = 1948, and 1948 >> 8 = 7.
						int value = image.components[c].samples[d] + componentOffsets[c];
						// clip
						value = (value > 65535) ? 65535 : (value < 0) ? 0
								: value;
						// compress to a byte per pixel
						line[dataIndex++] = value >> 8;
					} else {
						// Samples of 8 bits or fewer get no offset and are only clipped to 0..255.
						int value = image.components[c].samples[d];
						// clip
						value = (value > 255) ? 255 : (value < 0) ? 0 : value;
						line[dataIndex++] = value;
					}
				}
				d++;
			}
			return;
		}

		// Subsampled path. It fills columns start through e, so line needs room for
		// (e - start + 1) * numComps values past offset.
		int[] compRowSkip = new int[image.numComps];
		int[] d = new int[image.numComps];
		for (int c = 0; c < image.numComps; c++) {
			// Each component starts at its sample row (position / dy times stride) and at column
			// start / dx, and compRowSkip counts the output columns left before that sample is
			// used up. With dx = 2 and start = 3, the index moves one sample right and compRowSkip
			// is 2 - 1 = 1, so column 4 reads the next sample.
			rowchunks = position / image.components[c].dy;
			d[c] = rowchunks * image.components[c].stride;
			d[c] += (start / image.components[c].dx);
			compRowSkip[c] = image.components[c].dx - (start % image.components[c].dx);
		}

		for (int i = start; i <= e; i++) {
			for (int c = 0; c < image.numComps; c++) {
				if (image.components[c].precision > 8) {
					int value = image.components[c].samples[d[c]] + componentOffsets[c];
					// clip
					value = (value > 65535) ? 65535 : (value < 0) ? 0 : value;
					// compress to a byte per pixel
					line[dataIndex++] = value >> 8;
				} else {
					int value = image.components[c].samples[d[c]];
					// clip
					value = (value > 255) ? 255 : (value < 0) ? 0 : value;
					line[dataIndex++] = value;
				}
				compRowSkip[c]--;
				if (compRowSkip[c] == 0) {
					compRowSkip[c] = image.components[c].dx;
					d[c]++;
				}
			}
		}
	}

	public J2kImageReader(SeekableInput input) throws IOException,
			J2kException {

		DecodeParams decodeParams = new DecodeParams();
		OpenJpegApi.setDefaultDecodeParams(decodeParams);
		decodeParams.flags |= 2;

		// Choose the codec.
		int codecFormat = detectFormat(input);

		// FORMAT_CODESTREAM selects createDecoder value 2 (Jp2CodecImpl) and FORMAT_J2K selects
		// value 0 (J2kCodecImpl). An unrecognized stream, which detectFormat reports as -1,
		// throws.
		switch (codecFormat) {
		case FORMAT_CODESTREAM:
			codec = OpenJpegApi.createDecoder(OpenJpegApi.PROG_RPCL);
			break;
		case FORMAT_J2K:
			codec = OpenJpegApi.createDecoder(OpenJpegApi.PROG_LRCP);
			break;
		case FORMAT_JP2:
			codec = OpenJpegApi.createDecoder(OpenJpegApi.PROG_RLCP);
			break;
		default:
			throw new J2kException("Unrecognized JPEG 2000 stream.");
		}

		if (!OpenJpegApi.setupDecoder(codec, decodeParams)) {
			throw new J2kException(
					"ERROR . opj_compress: failed to setup the decoder");
		}

		J2kImage[] imagehandle = new J2kImage[1];
		// readHeader hands the image back through this one-element array.
		if (!OpenJpegApi.readHeader(input, codec, imagehandle)) {
			throw new J2kException(
					"ERROR . opj_decompress: failed to read the header");
		}
		image = imagehandle[0];

		// Only the first component's precision is checked against the 16-bit limit.
		if (image.components[0].precision > 16) {
			throw new J2kException("Unsupported image bittage: "
					+ image.components[0].precision);
		}

		currentTileIndex = OpenJpegApi.getCurrentTile(codec);

		// uniformComponents holds only when component 0 has dx and dy of 1 and every other
		// component matches it; it selects the single-index path in readScanline.
		uniformComponents = true;
		if ((image.components[0].dx == 1) && (image.components[0].dy == 1)) {
			for (int i = 1; i < image.numComps; i++) {
				if ((image.components[i].dx != image.components[0].dx)
						|| (image.components[i].dy != image.components[0].dy)) {
					uniformComponents = false;
					break;
				}
			}
		} else {
			uniformComponents = false;
		}

		componentOffsets = new int[image.numComps];
		for (int i = 0; i < image.numComps; i++) {
			// Signed components get half their range as the offset, so precision 12 gives 1 << 11
			// = 2048.
			componentOffsets[i] = ((image.components[i].signed) != 0) ? (1 << (image.components[i].precision - 1))
					: 0;
		}

		this.input = input;
		width = image.x1 - image.x0;
		height = image.y1 - image.y0;

	}

	private CodecContext codec;
	private SeekableInput input;
	private J2kImage image;
	private int width;
	private int height;
	private int currentTileIndex = -1;

	private static final byte[] JP2_SIGNATURE = { 0x0, 0x0, 0x0, 0xc, 0x6a, 0x50, 0x20, 0x20, 0xd, 0xa, (byte) 0x87, 0xa };
	private static final byte[] J2K_NEWLINE_MARKER = { 0xd, 0xa, (byte) 0x87, 0xa };
	private static final byte[] J2K_SOC_MARKER = { (byte) 0xff, 0x4f,
			(byte) 0xff, 0x51 };

	private static final int FORMAT_CODESTREAM = 1;
	private static final int FORMAT_J2K = 2;
	private static final int FORMAT_JP2 = 3;

	/**
	 * Detect format of the first chunk of a stream, looking for "magic bytes"
	 * 
	 * @return the format as an int value, or -1 if not recognized
	 * @throws IOException
	 */
	private static int detectFormat(SeekableInput input) throws IOException {
		byte[] buffer = new byte[12];
		input.read(buffer);
		// Up to 12 bytes are sniffed, and any bytes not read stay zero. Rewinding to 0 lets
		// readHeader start from the first byte.
		input.seek(0);

		if ((compareBytes(buffer, JP2_SIGNATURE, JP2_SIGNATURE.length) == 0)
				|| (compareBytes(buffer, J2K_NEWLINE_MARKER,
						J2K_NEWLINE_MARKER.length) == 0)) {
			return FORMAT_CODESTREAM;
		}

		if (compareBytes(buffer, J2K_SOC_MARKER, J2K_SOC_MARKER.length) == 0) {
			return FORMAT_J2K;
		}
		return -1;
	}

	/**
	 * Compares the first count bytes as signed values; callers only test for 0, which means all of
	 * them are equal.
	 */
	private static int compareBytes(byte[] bytes1, byte[] bytes2, int count) {
		for (int i = 0; i < count; i++) {
			int b1 = bytes1[i];
			int b2 = bytes2[i];
			if (b1 != b2) {
				return (b1 < b2) ? -1 : 1;
			}
		}
		return 0;
	}
}
