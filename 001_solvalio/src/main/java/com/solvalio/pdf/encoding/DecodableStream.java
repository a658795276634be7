package com.solvalio.pdf.encoding;

import com.solvalio.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.InflaterInputStream;

/**
 * Gives access to a stream's encoded bytes, plus helpers that save the stream, inflate it and hash
 * it.
 */
public abstract  class DecodableStream {
	
	/**
	 * returns the encoded bytes of the stream
	 */
	abstract public byte[] getEncodedBytes() throws PDFException, IOException;
	
	/**
	 * returns the length, in bytes, of the stream
	 */
	abstract public int getLength() throws PDFException, IOException;
	
	abstract public void writeTo(OutputStream stream) throws IOException;

	/**
	 * Saves the content of the stream to specified file.
	 * Any error during writing is rethrown as a PDFException.
	 * @param file
	 * @return true when the file was written.
	 */
	public boolean saveToFile(File file) throws PDFException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			writeTo(fos);
		} catch (Throwable t) {
			// Any Throwable, including errors, becomes a PDFException carrying only the message.
			throw new PDFException("Error saving file: " + t.getMessage());
		} finally {
			try {
				// A failure while closing is ignored and does not change the result.
				if (fos!=null) fos.close();
			} catch (Throwable t1) {}
		}
		// Never returns false; failure is reported only by the exception.
		return true;
	}

	/**
	 * Assumes the encoded bytes are zlib (Flate) data. The caller must close the returned stream.
	 */
	public InputStream openInflatedStream() throws IOException, PDFException{
		InputStream in = new ByteArrayInputStream(getEncodedBytes());
		return new InflaterInputStream( in );
	}
	
	public byte[] computeMd5() throws PDFException, IOException {
		MessageDigest md5;
		byte[] md5sum;

		try {
			md5 = MessageDigest.getInstance("MD5");
			// The digest covers the inflated content, so the same content under different
			// compression gives the same sum.
			InputStream in = openInflatedStream();
	
			// MessageDigest allows for data to be passed in piecemeal,
			// so the inflated data is read and processed in 5K chunks.
			byte[] b = new byte[5*1024]; 
			int len  = in.read(b);
	
			while (len != -1) {
				md5.update(b, 0, len);
				len  = in.read(b);
			}
			md5sum = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new PDFException("MD5 CheckSum not available.");
		}
			
		return md5sum;
	}
	
}
