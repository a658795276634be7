/*
 * Reads a byte array as an InputStream limited to a settable half-open window [start, end); each
 * read returns the next byte as 0 to 255, or -1 at the window's end.
 */
package com.solvalio.pdf.encoding;

import java.io.InputStream;

public class ByteRangeInputStream extends InputStream{

	private int readPosition;
	private int endPosition;
	private byte[] data;
	
	public ByteRangeInputStream (byte[] data){
		this.data = data;
		this.readPosition  = 0;
		this.endPosition = data.length;
	}
	
	
	public void setRange(int start, int end){
		this.endPosition = end;
		this.readPosition = start;
	}
	
	@Override
	public int read() {
		if( readPosition < endPosition ){
			byte b = this.data[readPosition];
			readPosition++;
			return 0xFF & b;
		}
		return -1;
	}

}
