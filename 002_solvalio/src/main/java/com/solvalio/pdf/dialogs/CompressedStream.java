package com.solvalio.pdf.dialogs;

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

public abstract class CompressedStream {
	/**
	 * Saves the stream to a file.
	 * 
	 * @param file
	 *            The file in which to save the data.
	 * @return True.
	 */
	public boolean saveToFile(File file) throws PDFException {
		// Any failure, from opening the file or from writeTo, is rethrown as a PDFException with
		// the cause's message only; close errors are swallowed.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);

			writeTo(fos);
		} catch (Throwable t) {
			throw new PDFException("Error saving file: " + t.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable t) {
				}
			}
		}

		// Never returns false; failure is reported only by exception.
		return true;
	}

	/**
	 * Writes the stream out to the specified output stream.
	 * @param out The output stream.
	 * @throws IOException generated in output stream create.
	 */
	public abstract void writeTo(OutputStream out) throws IOException;
	
	public abstract int getLength() throws PDFException, IOException;
	
	/**
	 * Gets a inflated version of this stream.
	 * @return The inflated stream.
	 * @throws IOException 	Generated on byte[] read errors.
	 * @throws PDFException Thrown when the encoded bytes cannot be read. 
	 */
	public InputStream openInflatedStream () throws IOException, PDFException {
		// Assumes the encoded bytes are zlib/deflate data; other encodings fail when read.
		ByteArrayInputStream bais = new ByteArrayInputStream(getEncodedBytes());
		return new InflaterInputStream(bais);
	}
	
	public abstract byte[] getEncodedBytes() throws PDFException, IOException;
	
	/**
	 * Generates an MD5 checksum for the contents of the stream.
	 * 
	 * @return The checksum.
	 * @throws PDFException
	 *             Thrown when the MD5 CheckSum is not available.
	 * @throws IOException 	Generated on byte[] read errors.
	 */
	public byte[] md5Checksum() throws PDFException, IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// The digest covers the inflated content, not the encoded bytes. The stream is not
			// closed here.
			InputStream is = openInflatedStream();
			byte[] buffer = new byte[5120];
			int r = is.read(buffer);
			while (r != -1) {
				md.update(buffer, 0, r);
				r = is.read(buffer);
			}

			return md.digest();
		} catch (NoSuchAlgorithmException ex) {
			throw new PDFException("MD5 CheckSum not available.");
		}
	}
}
