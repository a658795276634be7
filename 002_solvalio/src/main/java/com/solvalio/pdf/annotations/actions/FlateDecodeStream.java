/*
 * Wraps a PDF stream and exposes it as flate-compressed bytes, decoding lazily and caching the
 * result. The constructor takes a known decoded size from the stream's Params dictionary.
 * Otherwise getLength works the size out by inflating the bytes from getEncodedBytes, which may
 * itself set the size when it falls back to deflating the raw data. writeTo copies the stream's
 * raw data unchanged.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.StreamUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Compressed stream backed by a FlateDecode PDF stream.
 */
public class FlateDecodeStream extends com.solvalio.pdf.dialogs.CompressedStream {

    /**
     * Underlying PDF stream
     */
    private PDFStream stream;
    private int decodedSize;
    private byte[] decodedData;

    /**
     * 
     * @param stream
     *            the PDF stream whose value is FlateEncoded
     * @throws PDFException
     *             if the stream's parameters cannot be read
     */
    public FlateDecodeStream(PDFStream stream) throws PDFException {
	this.stream = stream;

	// -1 marks the decoded size as unknown until Params supplies it or getLength computes it.
	decodedSize = -1;
	if (stream != null) {
	    PdfDictionary parms = (PdfDictionary) stream.getValue("Params");
	    if (parms != null) {
		if (parms.getValue("Size") != null)
		    decodedSize = PdfUtil.toInt(parms.getValue("Size"));
	    }
	}
    }

    /*
     * (non-Javadoc)
     * @see com.solvalio.pdf.dialogs.CompressedStream#getLength()
     */
    @Override
    public int getLength() throws PDFException, IOException {

	if (decodedSize == -1) {
	    byte[] data = getEncodedBytes();
	    // Checked again because getEncodedBytes sets decodedSize in its fallback path, which makes
	    // inflating unnecessary.
	    if (decodedSize == -1) {
		InflaterInputStream inf = new InflaterInputStream(new ByteArrayInputStream(data));
		byte[] buf = new byte[1024];
		int size = 0;
		// Inflates 1024 bytes at a time only to count them; the output is discarded.
		for (int l = inf.read(buf); l != -1; l = inf.read(buf)) {
		    size += l;
		}
		decodedSize = size;
	    }
	}

	return decodedSize;
    }

    /*
     * (non-Javadoc)
     * @see com.solvalio.pdf.dialogs.CompressedStream#getEncodedBytes()
     */
    @Override
    public byte[] getEncodedBytes() throws PDFException, IOException {

	if (decodedData == null) {
	    if (stream == null)
		return null;

	    try {
		decodedData = stream.decodeUpTo("FlateDecode");
	    } catch (PDFException pe) {
		 // If decodeUpTo fails, the raw bytes are deflated here so callers still get flate data,
		 // and their length becomes the decoded size.
		 byte[] b = stream.getRawData();
		 decodedData = StreamUtil.deflate(b);
		 decodedSize = b.length;
	    }
	}
	return decodedData;
    }

    /*
     * (non-Javadoc)
     * @see com.solvalio.pdf.dialogs.CompressedStream#writeTo(java.io.OutputStream)
     */
    @Override
    public void writeTo(OutputStream os) throws IOException {

	try {
	    os.write(stream.getRawData());
	} catch (PDFException pe) {
	    throw new IOException(pe.getMessage());
	}
    }

    /**
     * Returns the underlying PDF stream
     * 
     * @return the underlying PDF stream
     */
    public PDFStream getStream() {
	return stream;
    }
}
