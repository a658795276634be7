/*
 * Holds bytes in deflated form together with their uncompressed length, and inflates them again on
 * output. Both constructors compress at once; getEncodedBytes hands out the compressed array and
 * writeTo streams the inflated bytes.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.dialogs.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressedStream extends com.solvalio.pdf.dialogs.CompressedStream {
	
	private int length;
	private byte[] data;
	
	public CompressedStream (byte[] b) throws IOException {
		// The length is the uncompressed size, taken before deflating.
		length = b.length;
		data = StreamUtil.deflate(b);
	}
	
	public CompressedStream (InputStream is) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		DeflaterOutputStream dos = new DeflaterOutputStream (baos);
		
		byte[] inf = new byte[1024];

		int cnt = is.read(inf);
		length = 0;
		// Each chunk is counted before it is deflated, so length ends as the total uncompressed
		// size.
		while (cnt > 0) {
			length += cnt;
			dos.write(inf, 0, cnt);
			cnt = is.read(inf);
		}

		// finish flushes the deflater's remaining output into baos; without it the array would be
		// incomplete.
		dos.finish();
		data = baos.toByteArray();
	}

	@Override
	public byte[] getEncodedBytes() {
		return data;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		StreamUtil.copy(new InflaterInputStream (new ByteArrayInputStream (getEncodedBytes())), os);
	}

}
