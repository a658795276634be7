/*
 * A cross-reference row for an object stored inside an object stream; it locates the object by the
 * stream's object number and its index in that stream.
 */
package com.solvalio.dither;

/**
 * A row for an object stored inside an object stream: it names the stream's object number and
 * the object's index in that stream instead of a file offset. Such rows exist only in
 * cross-reference streams, and objects in a stream always have generation 0.
 */
public class ObjStreamXRefEntry extends XRefEntry {

	private int streamObjectNumber;
	private int indexInStream;

	public ObjStreamXRefEntry(int objectNumber, int streamObjectNumber, int indexInStream) {
		// Generation 0 and offset 0, since the object lies inside a stream and not at a place of
		// its own in the file.
		super(objectNumber, 0, 0);
		this.streamObjectNumber = streamObjectNumber;
		this.indexInStream = indexInStream;
	}

	public int getStreamObjectNumber() {
		return streamObjectNumber;
	}

	public int getIndexInStream() {
		return indexInStream;
	}
}
