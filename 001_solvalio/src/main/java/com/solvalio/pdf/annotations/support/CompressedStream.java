/*
 * A PDF stream whose bytes are deflate-compressed when the object is built. getData and writeTo
 * return the compressed bytes, while getLength reports the uncompressed byte count.
 */
package com.solvalio.pdf.annotations.support;

import com.solvalio.pdf.io.FileSourceUtil;
import com.solvalio.pdf.objects.PDFStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class CompressedStream extends PDFStream {

	private byte[] data;
	private int length;

	/**
	 * The byte-array form leaves compression to FileSourceUtil.compress and records the original
	 * length before compressing.
	 */
	public CompressedStream (byte[] origData) throws IOException{
		super();
		length = origData.length;
		data = FileSourceUtil.compress(origData);
	}

	public CompressedStream (InputStream origData) throws IOException{
		super();
		ByteArrayOutputStream compressedData = new ByteArrayOutputStream();
		DeflaterOutputStream outStream = new DeflaterOutputStream(compressedData);
		byte[] buf = new byte[1024];
		int bytesRead = origData.read(buf);
		length = 0;
		// Reading stops at the first non-positive read result, which for InputStream means end of
		// stream. length then holds the total uncompressed byte count.
		while (bytesRead > 0) {
			length += bytesRead;
			outStream.write(buf, 0, bytesRead);
			bytesRead = origData.read(buf);
		}
		// finish completes the deflate output before toByteArray; without it the compressed data
		// would be incomplete.
		outStream.finish();
		data = compressedData.toByteArray();
	}

	@Override
	public byte[] getData() {
		return data;
	}
	
	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		outputStream.write(data);
	}

}
