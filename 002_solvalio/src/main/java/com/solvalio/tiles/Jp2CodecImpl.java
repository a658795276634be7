/*
 * Jpeg2000Codec whose encoder wraps the codestream in JP2 boxes; createHandle makes a decoder's or
 * an encoder's handle from a single flag.
 */
package com.solvalio.tiles;

/**
 * The codec of a JP2 file: the codestream wrapped in the boxes of the JP2 file format.
 */
public class Jp2CodecImpl extends Jpeg2000Codec {

	/**
	 * @param decoding
	 *            true for a decoder's handle, false for an encoder's
	 */
	public static CodecHandle createHandle(boolean decoding) {
		return new CodecHandle(decoding);
	}

	@Override
	protected boolean writesFileFormat() {
		return true;
	}
}
