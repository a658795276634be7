/*
 * Builds an object stream in memory. add appends each object's clear syntax to a body buffer, and
 * its number and body offset to a header buffer. finish joins the two buffers, compresses them and
 * sets N and First. finish must come after the last add, since only data added before it reaches
 * the stream.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * An object stream being written: objects are added one by one, and finish makes the stream's
 * data (the header of object numbers and offsets, then the objects) and dictionary. The objects
 * are written in clear; the stream as a whole is encrypted when it is written.
 */
public class PdfObjectStream extends PDFStream {
	private ByteArrayOutputStream header = new ByteArrayOutputStream();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	private PdfOutputWriter bodyWriter = new PdfOutputWriter(body);
	private int objectCount = 0;

	public PdfObjectStream() {
		put("Type", new PdfName("ObjStm"));
	}

	public int getObjectCount() {
		return objectCount;
	}

	public void add(PDFReference ref, PdfObject obj) throws IOException, PDFException {
		// Flushed first so that body.size() also counts the bytes still buffered in the writer;
		// without this the offset could fall short.
		bodyWriter.flush();
		// Offsets count from the start of the body: objects 5 and 6, with the first taking 11
		// bytes, give the header "5 0 6 11 ".
		String entry = ref.getObjectNumber() + " " + body.size() + " ";
		header.write(entry.getBytes("US-ASCII"));
		obj.write(bodyWriter, null, -1, 0);
		bodyWriter.write('\n');
		objectCount++;
	}

	/**
	 * Makes the stream's data, compressed with Flate, and its N and First entries.
	 */
	public void finish() throws IOException {
		bodyWriter.flush();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(bout);
		byte[] headerBytes = header.toByteArray();
		deflater.write(headerBytes);
		deflater.write(body.toByteArray());
		// close finishes the compressed data, and bout is complete only after it.
		deflater.close();
		setStreamData(bout.toByteArray(), "FlateDecode");
		put("N", new PdfInteger(objectCount));
		// First is the header's byte length, so a reader finds each object at First plus its
		// offset.
		put("First", new PdfInteger(headerBytes.length));
	}
}
