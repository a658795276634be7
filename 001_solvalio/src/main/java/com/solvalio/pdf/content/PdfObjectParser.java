package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfStreamSource;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Parses PDF objects from a stream.
 */
public class PdfObjectParser {

    /**
     * Parses an indirect object ("n g obj" followed by the object) from the stream.
     *
     * @param source data source.
     * @param docLoader document containing the object being parsed.
     * @return the object parsed, or null if the object header is not found.
     * @throws PDFException if an error occurs.
     */
    public static PdfObject parseIndirectObject(PdfInputStream source, XRefDocumentLoader docLoader) throws PDFException {
        LinkedList buffer = new LinkedList();
        if (readToken(source, buffer) instanceof PdfInteger && readToken(source, buffer) instanceof PdfInteger && readToken(source, buffer).isKeyword("obj")) {
            return parseObject(source, docLoader);
        } else {
            return null;
        }
    }

    /**
     * Parses a PDF object from the stream. The result may also be a keyword.
     *
     * @param source document source.
     * @param docLoader document containing the object being parsed.
     * @return the object parsed.
     * @exception PDFException if an error occurs.
     */
    public static PdfObject parseObject(PdfInputStream source, XRefDocumentLoader docLoader) throws PDFException {
        return parseObjectOwned(source, new LinkedList(), docLoader);
    }

    /**
     * Parses a direct PDF object from the stream. The result may also be a keyword.
     *
     * @param source data source
     * @param buffer buffer of stored tokens.
     * @return the object parsed.
     * @exception PDFException if an error occurs.
     */
    public static PdfObject parseDirect(PdfInputStream source, LinkedList buffer) throws PDFException {
        return parseObjectOwned(source, buffer, null);
    }

    /**
     * Parses a PDF object from the stream. The result may also be a keyword.
     *
     * @param source data source.
     * @param buffer buffer of stored tokens.
     * @param docLoader document containing the object being parsed.
     * @return the object parsed.
     * @exception PDFException if an error occurs.
     */
    private static PdfObject parseObjectOwned(PdfInputStream source, LinkedList buffer, XRefDocumentLoader docLoader) throws PDFException {
        PdfObject token = readToken(source, buffer);
        if (token instanceof PdfInteger) {
            PdfObject thisToken = readToken(source, buffer);
            if (thisToken instanceof PdfInteger) {
                PdfObject nextToken = readToken(source, buffer);
                if (nextToken.isKeyword("R")) {
                    return new PDFReference(docLoader, token.intValue(), thisToken.intValue());
                } else {
                    buffer.add(thisToken);
                    buffer.add(nextToken);
                    return token;
                }
            } else {
                buffer.add(thisToken);
                return token;
            }
        } else if (token.isKeyword("<<")) {
            token = parseDictionary(source, buffer, docLoader);
            PdfObject nextToken = readToken(source, buffer);
            if (nextToken.isKeyword("stream")) {
                PdfStreamSource streamSrc = new PdfStreamSource(docLoader.getSource(), source.getPosition());
                token = new PDFStream((PdfDictionary) token, streamSrc);
            } else {
                buffer.add(nextToken);
            }
        } else if (token.isKeyword("[")) {
            token = parseArray(source, buffer, docLoader);
        }
        return token;
    }

    /**
     * Parses a PDF array.
     *
     * @param source data source.
     * @param buffer buffer of stored tokens.
     * @param docLoader document containing the object being parsed.
     * @return the array parsed.
     * @exception PDFException if an error occurs.
     */
    private static PdfArray parseArray(PdfInputStream source, LinkedList buffer, XRefDocumentLoader docLoader) throws PDFException {
        PdfArray pdfarray = new PdfArray();
        PdfObject token;
        do {
            token = parseObjectOwned(source, buffer, docLoader);
            if (token instanceof PdfEof) {
                throw new PDFException("Unexpected end of file reading dictionary.");
            }
            if (token instanceof PdfKeyword) {
                return pdfarray;
            }
            pdfarray.add(token);
        } while (true);
    }

    /**
     * Parses a PDF dictionary.
     *
     * @param source data source.
     * @param buffer buffer of stored tokens.
     * @param docLoader document containing the object being parsed.
     * @return the dictionary parsed.
     * @exception PDFException if an error occurs.
     */
    private static PdfDictionary parseDictionary(PdfInputStream source, LinkedList buffer, XRefDocumentLoader docLoader) throws PDFException {
        Vector vector = new Vector();
        PdfObject token;
        do {
            token = parseObjectOwned(source, buffer, docLoader);

            if (token instanceof PdfEof) {
                throw new PDFException("Unexpected end of file reading dictionary.");
            }

            if (token instanceof PdfKeyword) {
                PdfDictionary dictionary = new PdfDictionary();

                // If there are no elements in the vector, return an empty dictionary.
                if (vector.size() > 0) {
                    int j = 0;
                    PdfObject obj;
                    for (; j + 1 < vector.size() && (obj = (PdfObject) vector.get(j++)) instanceof PdfName; ) {
                        dictionary.put(obj.toString(), (PdfObject) vector.get(j++));
                    }
                }

                return dictionary;
            }

            vector.add(token);
        } while (true);
    }

    /**
     * Parses the fractional part of a fixed-point number, after a '.' is encountered.
     *
     * @param source data source.
     * @param num integer part accumulated so far.
     * @param negative <code>true</code> if the number is negative.
     * @return the number parsed.
     * @exception IOException if an error occurs.
     */
    private static PdfReal parseRealFraction(PdfInputStream source, int num, boolean negative) throws IOException {
        double result = num;
        double divisor = 0.1;
        int nextChar;
        while (PdfUtil.isDigit((char) (nextChar = source.peek()))) {
            source.read();
            result += divisor * (nextChar - 48);
            divisor *= 0.1;
        }

        return new PdfReal(negative ? -result : result);
    }

    /**
     * Parses a name starting with the specified token.
     *
     * @param ch first character / token already read.
     * @param source data source.
     * @return the name parsed.
     * @exception IOException if an error occurs.
     * @exception PDFException if an error occurs.
     */
    private static PdfName parseName(int ch, PdfInputStream source) throws IOException, PDFException {
        int nextChar;
        StringBuffer s = new StringBuffer();
        while ((nextChar = source.peek()) != -1 && PdfLexer.CHAR_TYPES[nextChar] == 0) {
            source.read();
            if (nextChar == '#') {
                // #xx escape: two hex digits give one character
                int firstDigit = source.peek();
                if (PdfUtil.isHexDigit(firstDigit)) {
                    int val = PdfUtil.hexValue(firstDigit);
                    source.read();
                    val <<= 4;
                    int secondDigit = source.read();
                    if (PdfUtil.isHexDigit(secondDigit)) {
                        nextChar = val + PdfUtil.hexValue(secondDigit);
                    } else {
                        s.append('#');
                        s.append((char) firstDigit);
                        nextChar = secondDigit;
                    }
                }
            }
            s.append((char) nextChar);
        }

        return new PdfName(s.toString());
    }

    /**
     * Parses a literal string.
     *
     * @param ch first character / token already read.
     * @param source data source.
     * @return the string parsed.
     * @exception IOException if an error occurs.
     * @exception PDFException if an error occurs.
     */
    private static PDFString parseLiteralString(int ch, PdfInputStream source) throws IOException, PDFException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int ch2;
        boolean finished = false;

        // String is delimited by balanced parentheses
        int depth = 1;

        do {
            switch (ch = source.read()) {
                case -1:
                    // End of file, but string not terminated!
                    throw new PDFException("Unterminated string");

                case '(':
                    // Balanced paren
                    ++depth;
                    bout.write(ch);
                    break;

                case ')':
                    // End of string
                    if (--depth == 0) {
                        finished = true;
                    } else {
                        bout.write(ch);
                    }
                    break;

                case '\\':
                    // Escape
                    switch (ch2 = source.read()) {
                        case -1:
                            // End of file, but string not terminated!
                            throw new PDFException("Unterminated string");

                        case '\r':
                            // Single carriage return
                            // If next char is a newline, eat that too
                            if (source.peek() == '\n') {
                                source.read(); // consume peeked newline
                            }
                        case '\n':
                            // Line escaped with LF
                            // Skip the line (ie do not write anything)
                            break;

                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            int val = ch2 - '0';
                            // octal escape, up to three octal digits
                            int nextCh = source.peek();
                            if (nextCh >= '0' && nextCh <= '7') {
                                source.read();
                                val <<= 3;
                                val += nextCh - '0';

                                // consume a 3rd octal digit
                                if ((nextCh = source.peek()) >= '0' && nextCh <= '7') {
                                    source.read();
                                    val <<= 3;
                                    val += nextCh - '0';
                                }
                            }
                            bout.write(ch2 = (char) val);
                            break;

                        case '(':
                            bout.write(ch2);
                            break;

                        case 'n':
                            bout.write('\n');
                            break;

                        case 'r':
                            bout.write('\r');
                            break;

                        case 't':
                            bout.write('\t');
                            break;

                        case 'b':
                            bout.write('\b');
                            break;

                        case 'f':
                            bout.write('\f');
                            break;

                        case '\\':
                            bout.write(ch2);
                            break;

                        case ')':
                            bout.write(ch2);
                            break;

                        default:
                            // unsupported escape: keep the character, drop the backslash
                            bout.write(ch2);
                            break;
                    }
                    break;

                default:
                    bout.write(ch);
            }
        } while (!finished);

        return new PDFString(bout.toByteArray());
    }

    /**
     * Parses a hexadecimal string. Throws an exception if an illegal hex character is encountered.
     *
     * @param ch first character / token already read.
     * @param source data source.
     * @return the string parsed.
     * @exception IOException if an error occurs.
     * @exception PDFException if an error occurs.
     */
    private static PDFString parseHexString(int ch, PdfInputStream source) throws IOException, PDFException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        // Read bytes until close delimeter
        int val = 0;
        int digits = 0;

        while (ch != '>') {
            switch (ch) {
                case -1:
                    // EOF before string terminated
                    throw new PDFException("Unterminated hex string");

                case ' ':
                case '\t':
                case '\r':
                case '\n':
                case '\f':
                case '\u0000':
                    // White space - skip
                    break;

                default:
                    val <<= 4;
                    if (PdfUtil.isHexDigit(ch)) {
                        val += PdfUtil.hexValue(ch);
                    } else {
                        throw new PDFException("Illegal character " + ch + " in hex string.");
                    }
                    if (++digits == 2) {
                        bout.write(val);
                        val = 0;
                        digits = 0;
                    }
                    break;
            }

            ch = source.read();
        }

        if (digits == 1) {
            bout.write(val << 4);
        }

        // flagged as a hex string
        return new PDFString(bout.toByteArray(), 1);
    }

    /**
     * Parses a keyword; true, false and null give their own objects.
     *
     * @param ch first character / token already read.
     * @param source data source.
     * @return the token parsed.
     * @exception IOException if an error occurs.
     * @exception PDFException if an error occurs.
     */
    private static PdfObject parseKeyword(int ch, PdfInputStream source) throws IOException, PDFException {
        // Treat the remaining characters as the name of an operator or keyword
        StringBuffer name = new StringBuffer();
        name.append((char) ch);

        for (int nextChar = source.peek(); nextChar != -1 && PdfLexer.CHAR_TYPES[nextChar] == 0; nextChar = source.peek()) {
            source.read();
            name.append((char) nextChar);
        }

        String s = name.toString();
        if (s.startsWith("true")) {
            return new PdfBoolean(true);
        }
        if (s.startsWith("false")) {
            return new PdfBoolean(false);
        }

        if (s.startsWith("null")) {
            return new PDFNull();
        }

        return new PdfKeyword(s);
    }

    /**
     * Parses a numeric value.
     *
     * @param firstChar character read by the main parse method.
     * @param source data source.
     * @return the number parsed.
     * @exception IOException if an error occurs.
     */
    private static PdfObject parseNumber(int firstChar, PdfInputStream source) throws IOException {
        // Read Integer or Real number
        int num = 0;
        boolean negative = false;

        if (firstChar == '-') {
            negative = true;
        } else {
            if (firstChar == '.') {
                return parseRealFraction(source, 0, negative);
            }
            num = firstChar - '0';
        }

        int nextChar;
        while (PdfUtil.isDigit(nextChar = source.peek())) {
            source.read();
            num = (num * 10) + (nextChar - '0');
        }

        if (nextChar == '.') {
            source.read(); // consume the .
            return parseRealFraction(source, num, negative);
        }

        return new PdfInteger(negative ? -num : num);
    }

    /**
     * Reads a single token from the stream, or takes the first stored token from the buffer.
     *
     * @param source input stream.
     * @param buffer buffer of stored tokens.
     * @return the token read.
     * @throws PDFException if an error occurs.
     */
    public static PdfObject readToken(PdfInputStream source, LinkedList buffer) throws PDFException {
        if (buffer != null && buffer.size() > 0) {
            return (PdfObject) buffer.removeFirst();
        }
        try {
            int firstChar = PdfLexer.nextToken(source);

            if (firstChar == PdfLexer.EOF) {
                return new PdfEof(false);
            }
            if (firstChar == PdfLexer.EOF_MARKER_FOUND) {
                return new PdfEof(true);
            }

            if ((firstChar >= '0' && firstChar <= '9') || firstChar == '-' || firstChar == '.') {
                return parseNumber(firstChar, source);
            }

            if (firstChar == '(') {
                return parseLiteralString(firstChar, source);
            }

            if (firstChar == '/') {
                return parseName(firstChar, source);
            }

            if (firstChar == '[') {
                return new PdfKeyword("[");
            }

            if (firstChar == ']') {
                return new PdfKeyword("]");
            }

            if (firstChar == '<') {
                // Handle '<' or '<<'
                firstChar = source.read();

                if (firstChar == '<') {
                    return new PdfKeyword("<<");
                }

                return parseHexString(firstChar, source);
            }

            if (firstChar == '>') {
                int i = source.read();

                if (i == '>') {
                    return new PdfKeyword(">>");
                }

                throw new PDFException("Illegal character '>'");
            }

            if (firstChar == ')') {
                throw new PDFException("Illegal character '" + firstChar + "'");
            }

            return parseKeyword(firstChar, source);
        } catch (IOException e) {
            e.printStackTrace();
        }

        throw new PDFException("Error reading file.");

    }

}
