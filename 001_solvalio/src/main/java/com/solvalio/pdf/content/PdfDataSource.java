/*
 * Declares random access to a PDF's underlying bytes. It covers single-byte and buffered reads,
 * both at the current position and at absolute offsets, plus seeking, length, and copying all or a
 * range to an OutputStream. It also offers a forward search for several patterns at once, a
 * backward byte search, PdfInputStreams opened at an offset, and writes at a position or at the
 * current one.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.OutputStream;

public interface PdfDataSource {
    public int read() throws IOException;
    public int readByteAt(long off) throws IOException;
    public int readInto(byte[] buffer) throws IOException;
    public int readInto(byte[] buffer, int offset, int len) throws IOException;
    public int readAt(long off, byte[] buffer, int offset, int len) throws IOException;
    public void seek(long position) throws IOException;
    public long getPosition() throws IOException;

    public long length() throws IOException;

    public void writeTo(OutputStream out) throws IOException;
    public void writeRange(OutputStream outstream, long start, long end) throws IOException;
    public long findSequence(long begin, long end, byte[][] searchFor) throws IOException;
    public long findBytesBackward(long startPos, byte[] bytesToFind) throws IOException;

    public PdfInputStream openStream(long begin) throws PDFException;
    public PdfInputStream openStream(long begin, long end) throws PDFException;

    public void writeAt(byte[] cbuf, long pos) throws IOException;
    public void write(byte[] cbuf) throws IOException;
}
