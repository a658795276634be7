/*
 * Mutable state of one decoding or encoding run; each Jpeg2000Codec step is given it, reads it and
 * moves it on.
 */
package com.solvalio.tiles;

/**
 * What a codec works on between the calls of OpenJpegApi: the parameters, the stream read or
 * written, the image and how far the work has gone (the state, one of the Jpeg2000Codec.STATE_
 * values).
 */
public class CodecHandle {
	final boolean decoding;

	/**
	 * Both parameter sets start filled, so reduce is 0 and sizeComponents works even when no setup
	 * call has replaced them.
	 */
	DecodeParams decodeParams = new DecodeParams();
	EncodeParams encodeParams = new EncodeParams();

	/** The whole stream read (decoding), or the stream made of the image (encoding). */
	byte[] data;
	J2kImage image;

	/** The area to decode, on the reference grid; all 0 for the whole image. */
	int areaX0, areaY0, areaX1, areaY1;

	int state = Jpeg2000Codec.STATE_NONE;
	/**
	 * -1 until a tile header is read; the only tile there is is 0.
	 */
	int currentTile = -1;
	int selectedTile = 0;

	/** The bytes of the encoded stream written out so far. */
	int written;

	CodecHandle(boolean decoding) {
		this.decoding = decoding;
	}
}
