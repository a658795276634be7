/*
 * Wraps a slice of the buffer, which starts at the buffer's current position, so reading never
 * moves the caller's position or limit.
 */
package com.solvalio.jpeg2000;

import com.solvalio.tiles.ByteBufferInput;

import java.nio.ByteBuffer;

/**
 * JPEG 2000 data held in memory (a JP2 file or a bare codestream), from the buffer's position to
 * its limit. It is read from a view of the buffer, so the buffer's position is left alone.
 */
public class ByteBufferSource extends ByteBufferInput {

	public ByteBufferSource(ByteBuffer buffer) {
		super(buffer.slice());
	}
}
