package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.content.PdfInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream to track the current stream offset.
 */
public class CountingPushbackInputStream extends PdfInputStream {
	/**
	 * At most one byte is held back; -1 means none is held, which matches the end-of-stream value
	 * from read.
	 */
	private InputStream source;
	private int pushedBack = -1;
	private long position = 0;
	
	/**
	 * Creates the input stream.
	 * @param source input stream to wrap
	 */
	public CountingPushbackInputStream(InputStream source) {
		this.source = source;
	}
	
	@Override
	public int read() throws IOException {
		
		// Counted before the end-of-stream check, so reading at the end still moves the position
		// by one.
		++position;
		if (pushedBack != -1){
			int tmp = pushedBack;
			pushedBack = -1;
			return tmp;
		}
		
		return source.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int lenRead = 0;

		if (len == 0) return 0;
		
		if (pushedBack != -1){
			b[off] = (byte) pushedBack;
			pushedBack = -1;
			
			lenRead = 1;
			if (len > 1) {
				int more = source.read(b, off+1, len-1);
				// the peeked byte still counts when the source is exhausted
				if (more > 0)
					lenRead += more;
			}
			
			position += lenRead;
			
			return lenRead;
		}
		
		lenRead = source.read(b, off, len);
		// At end of stream lenRead is -1, which lowers position by one.
		position += lenRead;
		return lenRead;
	}

	@Override
	public int peek() throws IOException {
		if (pushedBack != -1){
			return pushedBack;
		}
		pushedBack = source.read();
		return pushedBack;
	}

	/**
	 * Discards the peeked byte, counting it as read.
	 */
	public void unread(){
		if (pushedBack != -1)
			++position;
		
		pushedBack = -1;
	}

	/**
	 * @return Returns the position.
	 */
	@Override
	public long getPosition() {
		return position;
	}

	/**
	 * read bytes from the underlying stream to fully fill b. Returns the number
	 * of bytes read, which is less than the array length if end of stream was
	 * encountered.
	 * 
	 * @param b
	 *            the byte array to read data into
	 * @return the number of bytes read
	 * @throws IOException
	 */
	public int readFully(byte[] b) throws IOException {
		int len = b.length;
		int curLen = 0;
		int lenRead = 0;
		
		while(curLen < len){
			lenRead = read(b, curLen, len-curLen);
			// Stops at end of stream; a count below b.length means the data ran out.
			if (lenRead < 0) return curLen;

			curLen += lenRead;
		}
		
		return curLen;
	}
}
