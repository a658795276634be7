/*
 * Classifies bytes as whitespace, delimiter or regular through a 256-entry table. It also provides
 * two equivalent scanners, one over PdfDataSource and one over InputStream. These skip whitespace
 * and %-comments and return the next significant byte, EOF, or EOF_MARKER_FOUND when a comment
 * begins with %%EOF. The object parser uses the table to decide where names and keywords end.
 */
package com.solvalio.pdf.content;

import java.io.IOException;
import java.io.InputStream;

/**
 * A table-driven lexical analyser for PDF. Classifies input characters and
 * skips whitespace and comments in the data source.
 */
public class PdfLexer {
    public static final int EOF = -1;
    public static final String EOF_MARKER = "%%EOF";
    public static final int EOF_MARKER_FOUND = -2;

    private static final int WHITESPACE = 1;
    private static final int DELIMITER = 2;

    public static int[] CHAR_TYPES;

    /**
     * Returns whether the character is whitespace.
     *
     * @param c character to classify.
     * @return <code>true</code> if the character is whitespace.
     */
    public static boolean isWhitespace(char c) {
        // The char overload checks the range first, since char values above 255 would index past
        // the table; the byte overloads mask to 0..255 instead.
        return (c < CHAR_TYPES.length && CHAR_TYPES[c] == WHITESPACE);
    }

    public static boolean isWhitespace(byte b) {
        return (CHAR_TYPES[b & 0xFF] == WHITESPACE);
    }
    
    public static boolean isWhitespaceOrDelimiter(byte b) {
        // Regular characters keep the default 0, so any non-zero entry means whitespace or
        // delimiter.
        return (CHAR_TYPES[b & 0xFF] != 0);
    }

    static {
        // Entries not set below stay 0, which marks a regular character that can be part of a
        // name, number or keyword.
        CHAR_TYPES = new int[256]; // Assumes ASCII or Latin-1 encoding set
        CHAR_TYPES[0x00] = WHITESPACE; // NULL
        CHAR_TYPES[0x09] = WHITESPACE; // Tab
        CHAR_TYPES[0x0A] = WHITESPACE; // Line feed
        CHAR_TYPES[0x0D] = WHITESPACE; // Carriage return
        CHAR_TYPES[0x0C] = WHITESPACE; // Form feed
        CHAR_TYPES[0x20] = WHITESPACE; // Space

        // Delimiters
        // ( ) < > [ ] { } / %
        CHAR_TYPES[0x25] = DELIMITER; // %
        CHAR_TYPES[0x28] = DELIMITER; // (
        CHAR_TYPES[0x29] = DELIMITER; // )
        CHAR_TYPES[0x2F] = DELIMITER; // /
        CHAR_TYPES[0x3C] = DELIMITER; // <
        CHAR_TYPES[0x3E] = DELIMITER; // >
        CHAR_TYPES[0x5B] = DELIMITER; // [
        CHAR_TYPES[0x5D] = DELIMITER; // ]
        CHAR_TYPES[0x7B] = DELIMITER; // {
        CHAR_TYPES[0x7D] = DELIMITER; // }
    }

    /**
     * Skips whitespace and comments and returns the next character.
     *
     * @param source source of characters.
     * @return the next character, EOF at end of input, or EOF_MARKER_FOUND
     * when a %%EOF comment is reached.
     * @throws IOException if reading fails.
     */
    public static int nextToken(PdfDataSource source) throws IOException {
        int c;
        while ((c = source.read()) != EOF) {
            if (c == '%') {
                // Scan to newline, watching for the end-of-file marker
                int i = 1;
                do {
                    c = source.read();
                    if (i != -1 && EOF_MARKER.charAt(i) == c) {
                        if (++i == EOF_MARKER.length()) {
                            return EOF_MARKER_FOUND;
                        }
                    } else {
                        // Once a byte mismatches, the index stays -1, so the marker is recognised
                        // only at the very start of a comment.
                        i = -1;
                    }
                } while (c != '\r' && c != '\n' && c != EOF);

                // A comment ending at CR or LF falls back to the outer loop, which consumes any
                // following whitespace.
                if (c == EOF) {
                    return EOF;
                }
            } else {
                // Read only returns -1 or 0..255 here, and -1 ends the loop, so the table index is
                // always in range; delimiters are returned like any other significant byte.
                if (CHAR_TYPES[c] != WHITESPACE) {
                    return c;
                }
            }
        }

        return EOF;
    }

    /**
     * Same scan as the PdfDataSource overload, for callers holding a plain InputStream such as a
     * PdfInputStream.
     */
    public static int nextToken(InputStream source) throws IOException {
        int c;
        while ((c = source.read()) != EOF) {
            if (c == '%') {
                // Scan to newline, watching for the end-of-file marker
                int i = 1;
                do {
                    c = source.read();
                    if (i != -1 && EOF_MARKER.charAt(i) == c) {
                        if (++i == EOF_MARKER.length()) {
                            return EOF_MARKER_FOUND;
                        }
                    } else {
                        i = -1;
                    }
                } while (c != '\r' && c != '\n' && c != EOF);

                if (c == EOF) {
                    return EOF;
                }
            } else {
                if (CHAR_TYPES[c] != WHITESPACE) {
                    return c;
                }
            }
        }

        return EOF;
    }
}
