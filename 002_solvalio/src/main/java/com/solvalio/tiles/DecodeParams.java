/*
 * Decoding options held by a CodecHandle; of these, Jpeg2000Codec reads only reduce.
 */
package com.solvalio.tiles;

/**
 * How a stream is decoded; OpenJpegApi.setDefaultDecodeParams gives the defaults.
 */
public class DecodeParams {
	/** The number of the highest resolution levels left out: the image is 2^reduce times smaller. */
	int reduce;
	int layer;
	int format;
	int codecFormat;
	int flags;
}
