/*
 * Encoding options held by a CodecHandle. Of these, Jpeg2000Codec.encode reads only
 * numResolutions, codeBlockWidth, codeBlockHeight, rateControlled and layerRates[0].
 */
package com.solvalio.tiles;

/**
 * How an image is encoded; OpenJpegApi.setDefaultEncodeParams gives the defaults.
 */
public class EncodeParams {
	int imageOffsetX;
	int imageOffsetY;
	int flags;
	int numResolutions;
	int codeBlockStyle;
	/**
	 * codeBlockWidth and codeBlockHeight go unchecked to the writer's setCodeBlockSize.
	 */
	int codeBlockWidth;
	int codeBlockHeight;
	int roiShift;
	int targetSize;
	int numLayers;
	int numComponents;
	char inputFormat;
	int targetLayer;
	int maxRate;
	/** The compression ratio of each layer; 0 for the first layer is lossless. */
	float[] layerRates = new float[100];
	int progressionOrder;
	int roiComponent;
	int mctMode;
	int precinctMode;
	/** Whether layerRates give the size of the result. */
	boolean rateControlled;
	int encodeMode;
	int bufferKind;
	byte[] encodedBuffer;
}
