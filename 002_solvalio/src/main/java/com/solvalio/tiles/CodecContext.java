/*
 * Bundles one codec's Jpeg2000Codec objects, its CodecHandle and its own EventManager, whose
 * handlers stay null until they are set.
 */
package com.solvalio.tiles;

/**
 * A codec made by OpenJpegApi: the decoder or the encoder, the state it works on (handle) and its
 * message handlers.
 */
public class CodecContext {
	boolean isDecoder;
	Jpeg2000Codec decoder;
	Jpeg2000Codec encoder;
	CodecHandle handle;
	EventManager events = new EventManager();
}
