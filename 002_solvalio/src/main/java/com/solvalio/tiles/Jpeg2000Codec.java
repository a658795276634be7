/*
 * Runs the decoding and encoding steps that OpenJpegApi drives through Java Image I/O, treating
 * the image as a single tile. readHeader copies the whole input into handle.data, and each later
 * step opens a fresh ImageReader over those bytes, so nothing stays open between calls. Encoding
 * builds the complete stream in memory at once and hands it out in three slices: the bytes before
 * the first SOT marker, the tile data up to the last two bytes, then those two bytes. Each step
 * checks handle.state and moves it on when it succeeds; a failure sets STATE_ERROR, which the
 * steps that need a given state then refuse.
 */
package com.solvalio.tiles;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * The decoder and encoder behind OpenJpegApi. The coding itself is done by the JPEG 2000 reader and
 * writer of Java Image I/O (jai-imageio-jpeg2000), which take the image whole: so the image is one
 * tile, tile 0, that covers it. Its work is kept in the CodecHandle that each call is given.
 * <p>
 * Tile samples given as bytes (readTileBytes, writeTileBytes) are component after component, row
 * by row, one byte a sample up to 8 bits, else two (high byte first).
 */
public abstract class Jpeg2000Codec {
	/**
	 * A successful run moves through NONE, MAIN_HEADER, TILE, DATA and END in that order, and
	 * readTileLayout and readTileBytes compare with < STATE_DATA, so the order of these values
	 * matters.
	 */
	static final int STATE_NONE = 0;
	/** The main header is read (decoding) or the image is given (encoding). */
	static final int STATE_MAIN_HEADER = 4;
	/** The tile is ready to be decoded, or the main header is written. */
	static final int STATE_TILE = 16;
	/** The image is decoded, or its tiles are written. */
	static final int STATE_DATA = 32;
	/** The end of the codestream is reached (written). */
	static final int STATE_END = 256;
	/**
	 * Set by fail; it is larger than every other state, so a < STATE_DATA test is false for it.
	 */
	static final int STATE_ERROR = 32768;

	private static final String FORMAT = "jpeg2000"; //$NON-NLS-1$

	/**
	 * Whether the encoder writes a JP2 file rather than a bare codestream.
	 */
	protected abstract boolean writesFileFormat();

	// ---- decoding

	void setup(CodecHandle handle, DecodeParams params) {
		// Only reduce is read from these parameters. It must be set before readHeader for the
		// component sizes that readHeader reports to match the decoded ones.
		handle.decodeParams = params;
	}

	/**
	 * Reads the stream and its main header: the size and the components of the image, into
	 * image[0]. Nothing is decoded yet.
	 */
	boolean readHeader(SeekableInput input, CodecHandle handle, J2kImage[] image, EventManager events) throws IOException {
		// Always reads from offset 0, whatever the input's position, and stops at the first read
		// that returns 0 or -1.
		input.seek(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		// The whole stream stays in memory, and openReader builds every reader from these bytes,
		// so the input is not read again.
		handle.data = bytes.toByteArray();

		ImageReader reader = openReader(handle, events);
		if (reader == null)
			return false;
		try {
			int width = reader.getWidth(0);
			int height = reader.getHeight(0);
			// The first image type's SampleModel gives the number of bands and the bits of each;
			// an empty iterator throws NoSuchElementException, which the catch turns into a
			// reported failure.
			SampleModel model = reader.getImageTypes(0).next().getSampleModel();

			// x0 and y0 stay 0, so the area is the full width by height until setDecodeArea
			// narrows it.
			J2kImage img = new J2kImage();
			img.x1 = width;
			img.y1 = height;
			img.numComps = model.getNumBands();
			img.components = new J2kImage.Component[img.numComps];
			for (int c = 0; c < img.numComps; c++) {
				img.components[c] = new J2kImage.Component();
				img.components[c].precision = model.getSampleSize(c);
			}
			// Gives an estimate from the area and reduce, for example 101 wide with reduce 2 gives
			// (101 + 3) / 4 = 26; decode later replaces it with the raster's real size.
			sizeComponents(handle, img);
			handle.image = img;
			handle.state = STATE_MAIN_HEADER;
			image[0] = img;
			return true;
		} catch (IOException | RuntimeException e) {
			return fail(handle, events, "Failed to read the main header: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			// Disposed on success too, because decode opens a new reader of its own.
			reader.dispose();
		}
	}

	/**
	 * Sets the area of the reference grid that is decoded; all 0 for the whole image. The image
	 * takes the area as its own.
	 */
	boolean setDecodeArea(CodecHandle handle, J2kImage image, int startX, int startY, int endX, int endY, EventManager events) {
		// Valid only between readHeader and readTileHeader. The state is left as it is, so this
		// can be called again, but the bounds are then checked against the area the previous call
		// set.
		if (handle.state != STATE_MAIN_HEADER)
			return fail(handle, events, "The decode area must be set right after the main header is read."); //$NON-NLS-1$
		// All zeros resets the handle to the whole image and leaves image's own area as it is.
		if (startX == 0 && startY == 0 && endX == 0 && endY == 0) {
			handle.areaX0 = handle.areaY0 = handle.areaX1 = handle.areaY1 = 0;
			return true;
		}
		// End coordinates are exclusive and the area must not be empty: on a 100 by 80 image, (10,
		// 20, 60, 80) is accepted and (10, 20, 10, 80) is refused.
		if (startX < 0 || startY < 0 || endX > image.x1 || endY > image.y1 || startX >= endX || startY >= endY)
			return fail(handle, events, "The decode area (" + startX + ", " + startY + ", " + endX + ", " + endY //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ ") is not inside the image."); //$NON-NLS-1$
		// The handle keeps the area as decode's source region, and the image takes it so that
		// readTileLayout and sizeComponents see the cropped size, for example 50 by 60 for (10,
		// 20, 60, 80).
		handle.areaX0 = image.x0 = startX;
		handle.areaY0 = image.y0 = startY;
		handle.areaX1 = image.x1 = endX;
		handle.areaY1 = image.y1 = endY;
		sizeComponents(handle, image);
		return true;
	}

	/**
	 * Moves on to the tile to decode: the image is one tile, so this succeeds once.
	 */
	boolean readTileHeader(CodecHandle handle, SeekableInput input, J2kImage image, EventManager events) throws IOException {
		// Reads nothing from input: it records image and moves to STATE_TILE, which readCodestream
		// requires. A second call fails because the state is no longer MAIN_HEADER.
		if (handle.state != STATE_MAIN_HEADER)
			return fail(handle, events, "No tile header follows: the stream is read up to state " + handle.state + "."); //$NON-NLS-1$ //$NON-NLS-2$
		handle.image = image;
		handle.currentTile = 0;
		handle.state = STATE_TILE;
		return true;
	}

	/**
	 * Where the next tile is, in the order of the arrays: its index, its origin, the number of
	 * tiles across and down, its size, and whether there is a tile left to decode.
	 */
	boolean readTileLayout(CodecHandle handle, int[] tileIndex, int[] offsetX, int[] offsetY, int[] numTilesX, int[] numTilesY, int[] tileWidth,
			int[] tileHeight, boolean[] flag, SeekableInput input, EventManager events) throws IOException {
		// Checks no state, only that readHeader has set handle.image.
		if (handle.image == null)
			return fail(handle, events, "The main header is not read."); //$NON-NLS-1$
		tileIndex[0] = 0;
		// The single tile is the whole current area: its origin is (x0, y0), its size is x1 - x0
		// by y1 - y0, and there is one tile across and one down.
		offsetX[0] = handle.image.x0;
		offsetY[0] = handle.image.y0;
		numTilesX[0] = 1;
		numTilesY[0] = 1;
		tileWidth[0] = handle.image.x1 - handle.image.x0;
		tileHeight[0] = handle.image.y1 - handle.image.y0;
		// True only while the state is below STATE_DATA, that is, before the image has been
		// decoded; STATE_END and STATE_ERROR are above it as well.
		flag[0] = handle.state < STATE_DATA;
		return true;
	}

	/**
	 * Decodes the tile of that index (the image is tile 0) and writes its samples into buffer.
	 */
	boolean readTileBytes(CodecHandle handle, int numTiles, byte[] buffer, int length, SeekableInput input, EventManager events) throws IOException {
		// numTiles is used as the tile index here, and only index 0 exists.
		if (numTiles != 0)
			return fail(handle, events, "Tile " + numTiles + " does not exist: the image is one tile."); //$NON-NLS-1$ //$NON-NLS-2$
		// Decodes on demand when nothing has been decoded yet; otherwise the samples from the
		// earlier decode are reused.
		if (handle.state < STATE_DATA && !decode(handle, handle.image, events))
			return false;
		int pos = 0;
		for (J2kImage.Component comp : handle.image.components) {
			// Samples of more than 8 bits take two bytes, high byte first: 0x0ABC gives 0x0A and
			// then 0xBC, since the byte cast keeps only the low 8 bits.
			int size = comp.precision > 8 ? 2 : 1;
			// The space is checked per component before its bytes are written, so a short buffer
			// can fail part way with earlier components already copied. A 4 by 2 image of three
			// 8-bit components needs 24 bytes; with 12-bit components it needs 48.
			if (pos + comp.samples.length * size > length)
				return fail(handle, events, "The buffer of " + length + " bytes is too small for the tile."); //$NON-NLS-1$ //$NON-NLS-2$
			for (int sample : comp.samples) {
				if (size == 2)
					buffer[pos++] = (byte) (sample >> 8);
				buffer[pos++] = (byte) sample;
			}
		}
		return true;
	}

	/**
	 * Decodes one tile into image: the image is tile 0.
	 */
	boolean decodeTile(CodecHandle handle, SeekableInput input, J2kImage image, EventManager events, int tileIndex) throws IOException {
		// Unlike readCodestream, this needs no particular state and decodes again on every call.
		if (tileIndex != 0)
			return fail(handle, events, "Tile " + tileIndex + " does not exist: the image is one tile."); //$NON-NLS-1$ //$NON-NLS-2$
		handle.currentTile = 0;
		return decode(handle, image, events);
	}

	/**
	 * Chooses the tile the next decoding works on: there is only tile 0.
	 */
	void selectTile(CodecHandle handle, int tileIndex, EventManager events) {
		// A wrong index only reports a warning and changes neither the state nor selectedTile.
		if (tileIndex != 0)
			events.warningHandler.report("Tile " + tileIndex + " does not exist: the image is one tile.", events.warningData); //$NON-NLS-1$ //$NON-NLS-2$
		else
			handle.selectedTile = tileIndex;
	}

	/**
	 * Decodes the rest of the codestream: the tile readTileHeader moved on to, into the image.
	 */
	boolean readCodestream(CodecHandle handle, SeekableInput input, EventManager events) throws IOException {
		if (handle.state != STATE_TILE)
			return fail(handle, events, "No tile is ready to be decoded."); //$NON-NLS-1$
		// decode sets STATE_DATA, which is then moved on to STATE_END because the whole codestream
		// has been used.
		if (!decode(handle, handle.image, events))
			return false;
		handle.state = STATE_END;
		return true;
	}

	/**
	 * -1 until readTileHeader or decodeTile has run.
	 */
	int currentTile(CodecHandle handle) {
		return handle.currentTile;
	}

	int getState(CodecHandle handle) {
		return handle.state;
	}

	/**
	 * The size of the components: the image area, 2^reduce times smaller.
	 */
	private static void sizeComponents(CodecHandle handle, J2kImage image) {
		// Rounds up, as the reader's subsampling does: a width of 7 with reduce 1 gives 4.
		int factor = 1 << handle.decodeParams.reduce;
		for (J2kImage.Component comp : image.components) {
			comp.width = (image.x1 - image.x0 + factor - 1) / factor;
			comp.height = (image.y1 - image.y0 + factor - 1) / factor;
			// Rows are packed with no padding, so the stride equals the width.
			comp.stride = comp.width;
		}
	}

	private boolean decode(CodecHandle handle, J2kImage image, EventManager events) {
		ImageReader reader = openReader(handle, events);
		if (reader == null)
			return false;
		try {
			ImageReadParam param = reader.getDefaultReadParam();
			// areaX1 is positive only after a non-zero setDecodeArea, which requires endX > startX
			// >= 0.
			if (handle.areaX1 > 0)
				param.setSourceRegion(new Rectangle(handle.areaX0, handle.areaY0, handle.areaX1 - handle.areaX0, handle.areaY1 - handle.areaY0));
			int factor = 1 << handle.decodeParams.reduce;
			// reduce becomes plain subsampling: with reduce 2, every 4th pixel of every 4th row is
			// read, starting at the area's top-left corner.
			if (factor > 1)
				param.setSourceSubsampling(factor, factor, 0, 0);
			Raster raster = reader.read(0, param).getRaster();
			for (int c = 0; c < image.numComps; c++) {
				J2kImage.Component comp = image.components[c];
				// The raster's real size, not the estimate from sizeComponents, becomes the
				// component size.
				comp.width = comp.stride = raster.getWidth();
				comp.height = raster.getHeight();
				// Band c of the raster becomes component c; getSamples with a null array allocates
				// a new one of width * height ints.
				comp.samples = raster.getSamples(0, 0, comp.width, comp.height, c, (int[]) null);
			}
			handle.state = STATE_DATA;
			return true;
		} catch (IOException | RuntimeException e) {
			// IOExceptions and runtime errors from the reader both become a reported failure
			// rather than an exception for the caller.
			return fail(handle, events, "Failed to decode the image: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Uses the first registered "jpeg2000" reader and gives it a new stream over handle.data on
	 * every call; the caller must dispose the reader.
	 */
	private static ImageReader openReader(CodecHandle handle, EventManager events) {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(FORMAT);
		if (!readers.hasNext()) {
			fail(handle, events, "No JPEG 2000 reader is installed."); //$NON-NLS-1$
			return null;
		}
		ImageReader reader = readers.next();
		try {
			ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(handle.data));
			reader.setInput(in);
			return reader;
		} catch (IOException e) {
			// Disposed here because the caller never receives the reader when null is returned.
			reader.dispose();
			fail(handle, events, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns false so that callers can write return fail(...). The error handler is called
	 * without a null check, so it must be set.
	 */
	private static boolean fail(CodecHandle handle, EventManager events, String message) {
		handle.state = STATE_ERROR;
		events.errorHandler.report(message, events.errorData);
		return false;
	}

	// ---- encoding

	void configure(CodecHandle handle, EncodeParams params, J2kImage image, EventManager events) {
		// Resets the output so that a handle can be used again for a new image; events is not
		// used.
		handle.encodeParams = params;
		handle.image = image;
		handle.data = null;
		handle.written = 0;
		handle.state = STATE_MAIN_HEADER;
	}

	/**
	 * Encodes the image and writes the stream up to its first tile (the main header, and the
	 * boxes before the codestream in a JP2 file).
	 */
	boolean encodeHeader(CodecHandle handle, OutputSink output, EventManager events) throws IOException {
		if (handle.state != STATE_MAIN_HEADER)
			return fail(handle, events, "The encoder has no image to write."); //$NON-NLS-1$
		// The whole image is encoded here, before any tile is written, and the bytes wait in
		// handle.data for the later steps.
		if (!encode(handle, events))
			return false;
		// For example, if the first SOT starts at offset 120, bytes 0 to 119 are written now and
		// written becomes 120.
		int end = firstTile(handle.data);
		output.write(handle.data, 0, end);
		handle.written = end;
		handle.state = STATE_TILE;
		return true;
	}

	/**
	 * Encodes image and writes its tiles, all but the end of the codestream.
	 */
	boolean encodeImage(CodecHandle handle, OutputSink output, J2kImage image, EventManager events) throws IOException {
		if (handle.state != STATE_TILE)
			return fail(handle, events, "The main header is not written."); //$NON-NLS-1$
		// The same image object reuses the bytes encodeHeader made. A different image is encoded
		// anew, and writing resumes at its first SOT so that no header bytes go out twice.
		if (image != handle.image) {
			handle.image = image;
			if (!encode(handle, events))
				return false;
			// the main header is out already
			handle.written = firstTile(handle.data);
		}
		return writeTiles(handle, output);
	}

	/**
	 * Takes the samples of tile totalTileCount (the image is tile 0) from encodedData and writes
	 * the tile.
	 */
	boolean writeTileBytes(CodecHandle handle, int totalTileCount, byte[] encodedData, int numBytes, OutputSink output, EventManager events)
			throws IOException {
		if (handle.state != STATE_TILE)
			return fail(handle, events, "The main header is not written."); //$NON-NLS-1$
		if (totalTileCount != 0)
			return fail(handle, events, "Tile " + totalTileCount + " does not exist: the image is one tile."); //$NON-NLS-1$ //$NON-NLS-2$
		// Reads bytes in the layout readTileBytes writes: width * height samples per component,
		// two bytes high first above 8 bits, so 0x0A, 0xBC gives 2748. The configured image's
		// components must already have width, height and precision.
		int pos = 0;
		for (J2kImage.Component comp : handle.image.components) {
			int size = comp.precision > 8 ? 2 : 1;
			int count = comp.width * comp.height;
			if (pos + count * size > numBytes)
				return fail(handle, events, "The tile needs more than " + numBytes + " bytes."); //$NON-NLS-1$ //$NON-NLS-2$
			comp.samples = new int[count];
			comp.stride = comp.width;
			for (int i = 0; i < count; i++) {
				// & 0xff reads the byte as unsigned, so 0xBC gives 188 rather than -68.
				int value = encodedData[pos++] & 0xff;
				if (size == 2)
					value = value << 8 | encodedData[pos++] & 0xff;
				comp.samples[i] = value;
			}
		}
		// Every call encodes the image again from the new samples. Calling this after encodeImage,
		// or a second time, fails because the state is then STATE_DATA.
		if (!encode(handle, events))
			return false;
		// the main header is out already
		handle.written = firstTile(handle.data);
		return writeTiles(handle, output);
	}

	/**
	 * Writes what is left: the end of the codestream.
	 */
	boolean encodeFinish(CodecHandle handle, OutputSink output, EventManager events) throws IOException {
		if (handle.state != STATE_DATA)
			return fail(handle, events, "The tiles are not written."); //$NON-NLS-1$
		// Writes from written to the end, which is the two bytes writeTiles held back, then
		// flushes the sink.
		output.write(handle.data, handle.written, handle.data.length - handle.written);
		output.flush();
		handle.written = handle.data.length;
		handle.state = STATE_END;
		return true;
	}

	private static boolean writeTiles(CodecHandle handle, OutputSink output) throws IOException {
		// the codestream ends with the EOC marker, two bytes
		int end = handle.data.length - 2;
		// For a 1000-byte stream with written at 120, this writes 878 bytes, offsets 120 to 997.
		output.write(handle.data, handle.written, end - handle.written);
		handle.written = end;
		handle.state = STATE_DATA;
		return true;
	}

	/**
	 * The offset of the first SOT marker (0xFF90, the start of a tile-part), after the main header.
	 */
	private static int firstTile(byte[] data) {
		for (int i = 0; i + 1 < data.length; i++) {
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0x90)
				return i;
		}
		// When no SOT is found, everything but the last two bytes counts as header, so writeTiles
		// then writes nothing.
		return data.length - 2;
	}

	/**
	 * Encodes the handle's image with its parameters into handle.data.
	 */
	private boolean encode(CodecHandle handle, EventManager events) {
		J2kImage image = handle.image;
		EncodeParams params = handle.encodeParams;
		// The image is built as a gray or sRGB BufferedImage, and those fit only 1 or 3 bands.
		if (image.numComps != 1 && image.numComps != 3)
			return fail(handle, events, "Only images of 1 or 3 components can be encoded, not " + image.numComps + "."); //$NON-NLS-1$ //$NON-NLS-2$
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(FORMAT);
		if (!writers.hasNext())
			return fail(handle, events, "No JPEG 2000 writer is installed."); //$NON-NLS-1$
		ImageWriter writer = writers.next();
		try {
			J2kImage.Component first = image.components[0];
			// Every component is encoded with the first one's precision and size; above 8 bits the
			// samples are stored as unsigned shorts, otherwise as bytes.
			boolean wide = first.precision > 8;
			int[] bits = new int[image.numComps];
			for (int c = 0; c < bits.length; c++)
				bits[c] = first.precision;
			ColorSpace cs = ColorSpace.getInstance(image.numComps == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
			ComponentColorModel model = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE,
					wide ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE);
			// The raster takes the first component's size, so every component needs at least width
			// * height samples for setSamples.
			WritableRaster raster = model.createCompatibleWritableRaster(first.width, first.height);
			for (int c = 0; c < image.numComps; c++)
				raster.setSamples(0, 0, first.width, first.height, c, image.components[c].samples);
			BufferedImage buffered = new BufferedImage(model, raster, false, null);

			J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
			// J2kCodecImpl writes the bare codestream; Jp2CodecImpl writes the JP2 boxes around
			// it.
			param.setWriteCodeStreamOnly(!writesFileFormat());
			// numResolutions counts the full-size level, so 6 resolutions give 5 decomposition
			// levels, and 0 or 1 give none.
			param.setNumDecompositionLevels(Math.max(0, params.numResolutions - 1));
			param.setCodeBlockSize(new int[] { params.codeBlockWidth, params.codeBlockHeight });
			// Lossy only with rate control on and a positive first rate; otherwise, including a
			// first rate of 0, the encoding is lossless.
			if (params.rateControlled && params.layerRates[0] > 0) {
				// a layer rate is a compression ratio: the bits of a pixel over the ratio
				param.setLossless(false);
				// For example, 3 components of 8 bits at a ratio of 20 give 24 / 20 = 1.2 bits per
				// pixel.
				param.setEncodingRate(first.precision * image.numComps / params.layerRates[0]);
			} else {
				param.setLossless(true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The output stream is closed before toByteArray, so all its bytes have reached the
			// byte array.
			try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
				writer.setOutput(out);
				writer.write(null, new IIOImage(buffered, null, null), param);
			}
			handle.data = bytes.toByteArray();
			return true;
		} catch (IOException | RuntimeException e) {
			return fail(handle, events, "Failed to encode the image: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			writer.dispose();
		}
	}
}
