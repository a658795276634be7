/*
 * Serves a PDF's bytes from a file opened read-only, delegating reads, seeks, writes and copies to
 * one RandomAccessStore. Every stream returned by openStream wraps that same store, so streams and
 * direct calls share it. The two searches scan byte by byte using readByte. findSequence seeks
 * first, and it holds the store's monitor so that its seek and sequential reads are not
 * interleaved with other code locking the same store. close releases the store, and finalize also
 * closes it if it is still referenced.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.source.PDFContent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data source built from a file.
 */
public class PdfFileSource implements PDFContent {

    /**
     * Backing store for the source (random access file).
     */
    private RandomAccessStore srcData;

    /**
     * Creates a new data source from a physical file. The file is opened read only.
     * 
     * @param inFile physical file on disk.
     * @throws IOException if an error occurs opening the file.
     */
    public PdfFileSource(File inFile) throws IOException {
        srcData = new RandomAccessStore(inFile, "r");
    }

    /**
     * Reads a single byte from the source.
     * 
     * @return the byte read, or -1 at end of file.
     * @throws IOException if an error occurs reading the file.
     */
    @Override
    public int read() throws IOException {
        return srcData.read();
    }

    /**
     * Reads the source starting at the current position into the input buffer.
     * 
     * @param cbuf input buffer.
     * @return the number of bytes read.
     * @throws IOException if an error occurs.
     */
    @Override
    public int readInto(byte[] cbuf) throws IOException {
        // Passes the current position explicitly to the store's positional read rather than using
        // a sequential read.
        return srcData.read(srcData.getPosition(), cbuf);
    }

    /**
     * Reads the source starting at the current position, filling the input buffer.
     * 
     * @param cbuf input buffer.
     * @param off offset within the buffer.
     * @param len amount of data to read.
     * @return the number of bytes read.
     * @throws IOException if an error occurs.
     */
    @Override
    public int readInto(byte[] cbuf, int off, int len) throws IOException {
        return srcData.read(srcData.getPosition(), cbuf, off, len);
    }

    /**
     * Reads from the source into the specified buffer starting at the given location.
     *
     * @param position position in the source at which to begin reading.
     * @param cbuf     input buffer.
     * @param off      offset within the buffer.
     * @param len      amount of data to read.
     * @return the number of bytes read.
     * @throws IOException if an error occurs.
     */
    @Override
    public int readAt(long position, byte[] cbuf, int off, int len) throws IOException {
        return srcData.read(position, cbuf, off, len);
    }

    @Override
    public int readByteAt(long off) throws IOException {
        return srcData.read(off);
    }

    /**
     * Returns the length of the source.
     * 
     * @return the length of the source in bytes.
     * @throws IOException if an error occurs.
     */
    @Override
    public long length() throws IOException {
        return srcData.length();
    }

    /**
     * Seeks the source to the specified position.
     *
     * @param position new position in the source.
     * @throws IOException if an error occurs.
     */
    @Override
    public void seek(long position) throws IOException {
        srcData.seek(position);
    }

    /**
     * Returns the position in the source.
     * 
     * @return the position of the next read operation.
     * @throws IOException if an error occurs.
     */
    @Override
    public long getPosition() throws IOException {
        return srcData.getPosition();
    }

    @Override
    public void writeAt(byte[] cbuf, long pos) throws IOException {
        srcData.write(cbuf, pos);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Copies from offset 0 up to the store's current length, which covers the whole file.
        srcData.writeTo(out, 0, srcData.length());
    }

    @Override
    public void writeRange(OutputStream outstream, long start, long end) throws IOException {
        srcData.writeTo(outstream, start, end);
    }
    
    @Override
    public void write(byte[] cbuf) throws IOException {
        srcData.write(cbuf);
    }

    /**
     * Searches multiple strings simultaneously, starting at position <code>begin</code>
     * in the input. Returns when one of the strings is matched.
     * 
     * @param begin position to begin searching.
     * @param end end of the search range; -1 specifies there is no limit.
     * @param searchFor array of strings to search for.
     * @return the position the first matched string if any; -1 if none of the strings are found.
     * @throws IOException if an input error occurs.
     */
    @Override
    public long findSequence(long begin, long end, byte[][] searchFor) throws IOException {
        // Length is taken once, before locking, and bounds both the initial check and the scan
        // loop.
        long documentLength = srcData.length();

        if (begin >= documentLength) {
            return -1;
        }

        /**
         * Matched positions, per pattern
         */
        int[] matchPos = new int[searchFor.length];

        synchronized (srcData) {
            srcData.seek(begin);
            byte ch = srcData.readByte();

            while (true) {
                for (int i = 0; i < searchFor.length; i++) {
                    // On a mismatch, a pattern restarts at 1 if the current byte equals its first
                    // byte, and otherwise at 0.
                    if (ch == searchFor[i][matchPos[i]]) {
                        ++matchPos[i];

                        if (matchPos[i] == searchFor[i].length) {
                            /**
                             * Match! Return the start position of the matched string
                             */
                            return (begin - searchFor[i].length) + 1;
                        }
                    } else {
                        /**
                         * Look for a match in case the previous character had some of the current
                         */
                        if (ch == searchFor[i][0]) {
                            matchPos[i] = 1;
                        } else {
                            matchPos[i] = 0;
                        }
                    }
                }

                ++begin;
                // End is inclusive: with end 20 the byte at 20 is still examined, and -1 disables
                // the limit so only the document length stops the scan.
                if (begin >= documentLength || (end >= 0 && begin > end)) {
                    return -1;
                }
                ch = srcData.readByte();
            }
        }
    }

    /**
     * Walks backward from startPos, matching bytesToFind from its last byte toward its first, and
     * returns the position of the first byte of the match. For example, searching for "ab" in
     * "xab" from 2 matches 'b' at 2 and 'a' at 1, and returns 1. When a mismatching byte equals
     * the pattern's last byte, matching resumes at the second-to-last index. The method returns -1
     * once it moves past position 0. The pattern must be non-empty.
     */
    public long findBytesBackward(long startPos, byte[] bytesToFind) throws IOException {
        int i = bytesToFind.length - 1;
        byte ch = srcData.readByte(startPos);
        do {
            if (ch == bytesToFind[i]) {
                if (--i < 0) {
                    return startPos;
                }
            } else if (ch == bytesToFind[bytesToFind.length - 1]) {
                i = bytesToFind.length - 2;
            } else {
                i = bytesToFind.length - 1;
            }
            startPos--;
            if (startPos < 0) {
                return -1L;
            }
            ch = srcData.readByte(startPos);
        } while (true);
    }

    /**
     * Returns a PDF input stream starting at the specified position.
     * 
     * @param position position to begin reading from.
     * @return a PDF input stream to read from the source.
     * @throws PDFException if the stream is not created properly.
     */
    @Override
    public PdfInputStream openStream(long position) throws PDFException {
        // The new stream wraps the same store instance, not a separate file handle.
        return new RandomAccessInputStream(srcData, position);
    }

    /**
     * Returns a PDF input stream starting at the specified position.
     *
     * @param begin position to begin reading from.
     * @param end   position to stop reading from
     * @return a PDF input stream to read from the source.
     * @throws PDFException if the stream is not created properly.
     */
    @Override
    public PdfInputStream openStream(long begin, long end) throws PDFException {
        return new RandomAccessInputStream(srcData, begin, end);
    }

    @Override
    public void close() throws IOException {
        srcData.close();
    }

    @Override
    protected void finalize() {
        // Any IOException from closing is swallowed, and the field is always cleared afterwards.
        try {
            if (srcData != null) {
                srcData.close();
            }
        } catch (IOException e) {
        } finally {
            srcData = null;
        }
    }
}
