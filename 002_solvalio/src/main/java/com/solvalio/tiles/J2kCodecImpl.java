/*
 * Jpeg2000Codec that writes a bare codestream: writesFileFormat returns false, so encode asks the
 * writer for the codestream only. Its handles are plain CodecHandles.
 */
package com.solvalio.tiles;

/**
 * The codec of a bare JPEG 2000 codestream (.j2k): it starts with the SOC marker.
 */
public class J2kCodecImpl extends Jpeg2000Codec {

	public static CodecHandle createDecoderHandle() {
		return new CodecHandle(true);
	}

	public static CodecHandle createEncoderHandle() {
		return new CodecHandle(false);
	}

	@Override
	protected boolean writesFileFormat() {
		return false;
	}
}
