/*
 * Reads a byte range that spans a list of byte arrays as one continuous stream, with peek,
 * mark/reset and skip. locate turns absolute offsets into a chunk index and an offset within that
 * chunk. seekChunk then sets the current array and a limit: the array's length, or the end offset
 * in the end chunk. Read, peek and skip all work on currentChunk, position and limit, and read and
 * skip move to the next chunk when position reaches limit. peek sets a flag that skipPeeked uses
 * to consume that byte, and any read clears it.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.util.Vector;

public class ChunkedInputStream extends PositionedInputStream {

	private Vector<byte[]> chunks;
	/**
	 * position and limit index into currentBytes; endLength is the exclusive end within endChunk.
	 */
	private int startChunk, startOffset, endChunk, endLength, markChunk, markOffset, currentChunk, position, limit;
	private byte[] currentBytes;
	private boolean peeked = false;
	
	/**
	 * The end offset is exclusive and is located the same way as the start offset.
	 */
	public ChunkedInputStream(Vector<byte[]> chunkedBytes, long startOffset, long endOffset, int finalChunkSize) throws PDFException
    {
       chunks = chunkedBytes;
        
       ChunkLocation startLoc = locate(chunkedBytes, startOffset);
       ChunkLocation endLoc = locate(chunkedBytes, endOffset);
        
       startChunk = startLoc.chunk;
       this.startOffset = startLoc.offset;
       endChunk = endLoc.chunk;
       endLength = endLoc.offset;
        
       markChunk = startChunk;
       markOffset = this.startOffset;
        
       seekChunk(startChunk, this.startOffset);
    }
	
	/**
	 * Reads to the end of the last chunk, of which only the first finalChunkSize bytes count.
	 */
	public ChunkedInputStream(Vector<byte[]> chunkedBytes, long startOffset, int finalChunkSize) throws PDFException {
		chunks = chunkedBytes;
		
		ChunkLocation startLoc = locate(chunkedBytes, startOffset);
		
		startChunk = startLoc.chunk;
		this.startOffset = startLoc.offset;
		endChunk = chunkedBytes.size() - 1;
		endLength = finalChunkSize;
		
		markChunk = startChunk;
		markOffset = this.startOffset;
		
		seekChunk(startChunk, this.startOffset);
	}
	
	/**
	 * Subtracts chunk lengths until the offset falls inside a chunk: with chunks of 100, 100 and
	 * 50 bytes, offset 230 becomes chunk 2, offset 30. An offset at or beyond the total length
	 * throws.
	 */
	private ChunkLocation locate(Vector<byte[]> chunkedBytes, long offset) throws PDFException {

		ChunkLocation loc = new ChunkLocation();
		
		byte[] bytes = chunks.get(0);
		
		while (offset >= bytes.length) {
			offset -= bytes.length;
			loc.chunk++;
			if (loc.chunk >= chunkedBytes.size())
				throw new PDFException("Start of stream is past available content."); //$NON-NLS-1$
			
			bytes = chunkedBytes.get(loc.chunk);
		}
		loc.offset = (int) offset;
		return loc;

	}
	
	private static class ChunkLocation {
		public int chunk;
		public int offset;
	}
	
	@Override
	public int read() throws IOException {
		peeked = false;
		if (position < limit)
			return currentBytes[position++] & 0xff;

		// Empty chunks are passed over until one has a byte or the end chunk is used up.
		while (currentChunk < endChunk) {
			seekChunk(currentChunk + 1, 0);
			if (position < limit)
				return currentBytes[position++] & 0xff;
		}
		return -1;
	}
	
	@Override
	public int read(byte b[], int off, int len) throws IOException {
		peeked = false;
		// Returns -1 only when nothing is left; a request longer than what remains returns the
		// shorter count and leaves the stream at its end.
		if (currentChunk >= endChunk && position >= limit)
			return -1;
		
		int remainingRequest = len;
		int lenToCopy;
		while (true) {
			lenToCopy = Math.min(limit - position, remainingRequest);
			System.arraycopy(currentBytes, position, b, off, lenToCopy);
			off += lenToCopy;
			remainingRequest -= lenToCopy;
			if (remainingRequest <= 0) break;
			
			if (currentChunk >= endChunk) {
				seekChunk(currentChunk, limit);
				return len - remainingRequest;
			}
			seekChunk(currentChunk + 1, 0);
		}
			
		// Inside the loop position is not advanced; the last chunk copied from is the one left
		// current, so its position moves by the bytes taken from it.
		position += lenToCopy;
		return len;

	}
	
	/**
	 * Peek at the next byte without advancing the stream.
	 */
	@Override
	public int peek() {
		peeked = true;

		if (position < limit) 
			return currentBytes[position] & 0xff;
		
		// At a chunk boundary, the byte peeked at is the first byte of the next chunk that has one.
		for (int i = currentChunk + 1; i <= endChunk; i++)
			if ((i == endChunk ? endLength : chunks.get(i).length) > 0)
				return chunks.get(i)[0] & 0xff;
		
		return -1;
	}
	
	/**
	 * Consumes the byte last returned by peek. In the next-chunk case that byte sits at offset 0 of
	 * the next chunk that has one, so the position there becomes 1.
	 */
	public void skipPeeked() {
		if (peeked) {
			if (position < limit)
				++position;
			else if (currentChunk < endChunk) {
				seekChunk(currentChunk + 1, 0);
				skipPeeked();
			}
			peeked = false;
		}
	}
	
	/**
	 * Return the position in the byte stream.
	 */
	@Override
	public long getPosition() {
		// Adds the full lengths of earlier chunks, so the result counts from the start of chunk 0,
		// not from the start offset: position 30 in chunk 1 after a 100-byte chunk gives 130.
		long pos = 0;
		for (int i = 0; i < currentChunk; i++)
			pos += chunks.get(i).length;
		
		return position + pos;
	}
	
	@Override
	public boolean markSupported() { return true; }
	
	@Override
	public synchronized void mark(int readAheadLimit) {
		// readAheadLimit is not used; reset returns to this chunk and offset however far reading
		// went. Before any mark, reset goes back to the start offset.
		markChunk = currentChunk;
		markOffset = position;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		seekChunk(markChunk, markOffset);
	}
	
	private void seekChunk(int chunkNumber, int offset) {
		
		currentChunk = chunkNumber;
		position = offset;
		
		currentBytes = chunks.get(currentChunk);
		// Only the end chunk is cut short, to endLength.
		if (currentChunk == endChunk)
			limit = endLength;
		else
			limit = currentBytes.length;
	}

	@Override
	public long skip(long len) throws IOException {
		// Returns -1 when already at the end; otherwise the number of bytes skipped, which is less
		// than len when the end comes first.
		if (currentChunk >= endChunk && position >= limit)
			return -1;

		long remainingToSkip = len;
		while (remainingToSkip > 0) {
			// nothing left in the end chunk
			if (currentChunk >= endChunk && position >= limit)
				break;

			if (limit - position < remainingToSkip) {
				remainingToSkip -= limit - position;
	
				if (currentChunk < endChunk)
					seekChunk(currentChunk + 1, 0);
				else {
					seekChunk(currentChunk, limit);
					return len - remainingToSkip;
				}
				
			} else {
				position += remainingToSkip;
				return len;
			}
		}

		return len - remainingToSkip;
	}

}
