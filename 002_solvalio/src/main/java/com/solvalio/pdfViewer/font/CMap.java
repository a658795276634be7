/*
 * Parses a CMap program from a stream into two lookup tables. The first is a CodeMap from
 * character codes to Unicode strings, used by decodeBytes and decodeChars. The second is a CharMap
 * from single characters back to codes, used by encode and encodeChar. parse reads objects in
 * sequence and hands each bfchar, bfrange, cidchar or cidrange block to its own parser, which
 * fills shared TreeMaps. Both tables are built when endcmap or the end of input is reached. Only
 * destinations one character long enter the reverse table, and several codes that map to the same
 * character are merged into one MultiCharMapping.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.io.TokenReader;
import com.solvalio.pdf.parser.ObjectParser;
import com.solvalio.pdf.font.local.CMapData;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.util.DebugLog;

import java.io.InputStream;
import java.util.TreeMap;

public class CMap extends CMapBase {
    /**
     * Null until parse finishes; getCMap, the decode methods and the encode methods all
     * dereference these tables.
     */
    private CodeMap codeMap;
    private CharMap charMap;
    private final boolean vertical;

    public CMap(PDFStream stream, boolean asVertical) throws PDFException {
        super(stream.getDecodedStream(null));
        vertical = asVertical;
    }

    public CMap(InputStream is, boolean asVertical) throws PDFException {
        super(is);
        vertical = asVertical;
    }

    public boolean getVertical() {
        return vertical;
    }

    public CMapData getCMap() {
        return codeMap.getTable();
    }

    @Override
    protected void parse(InputStream is, boolean strict) throws PDFException {
        TreeMap<Long, CodeMapping> mappings = new TreeMap<Long, CodeMapping>();
        TreeMap<Character, CharMapping> revMappings = new TreeMap<Character, CharMapping>();

        TokenReader tr = new TokenReader(is);

        PdfObject token = ObjectParser.nextObject(tr);

        // Only an empty stream is rejected; running out of input later just ends parsing with
        // whatever was collected.
        if (token instanceof PDFNull)
            throw new PDFException("ToUnicode stream is invalid"); //$NON-NLS-1$

        // Any token not matched below is read and discarded, so blocks such as codespace ranges
        // add nothing to the tables.
        while (!(token instanceof PDFNull)) {
            if (token.isKeyword("endcmap")) { //$NON-NLS-1$
                // Returning at endcmap leaves any trailing tokens in the stream unread.
                codeMap = new CodeMap(mappings);
                charMap = new CharMap(revMappings);
                return;
            } else if (token.isName("CMapName")) { //$NON-NLS-1$
                // CMapName is kept only when the next object is a name; any other object there is
                // consumed and dropped.
                PdfObject obj = ObjectParser.nextObject(tr);

                if (obj instanceof PdfName)
                    cmapName = ((PdfName) obj).getName();
            } else if (token.isKeyword("beginbfrange")) //$NON-NLS-1$
                parseBfRange(tr, mappings, revMappings);
            else if (token.isKeyword("beginbfchar")) //$NON-NLS-1$
                parseBfChar(tr, mappings, revMappings);
            else if (token.isKeyword("begincidchar")) //$NON-NLS-1$
                parseCidChar(tr, mappings, revMappings);
            else if (token.isKeyword("begincidrange")) //$NON-NLS-1$
                parseCidRange(tr, mappings, revMappings);

            token = ObjectParser.nextObject(tr);
        }

        codeMap = new CodeMap(mappings);
        charMap = new CharMap(revMappings);
    }

    /**
     * Bytes are folded big-endian into one code, so {0x00, 0x41} gives 0x41 = 65; past eight bytes
     * the earliest bytes shift out of the long.
     */
    public String decodeBytes(byte[] bytes, boolean safe) {
        // Codes longer than four bytes are unexpected; log it but decode anyway.
        if (bytes.length > 4) {
            DebugLog.log(new RuntimeException("Byte code sequences should not be longer than 4")); //$NON-NLS-1$
        }
        long charCode = 0;

        for (int i = 0; i < bytes.length; ++i) {
            charCode <<= 8;
            charCode |= (bytes[i] & 0xFF);
        }

        String codeStr = codeMap.lookup(charCode);

        // With safe set, an unmapped code gives null; otherwise the code itself comes back as one
        // char, cut to its low 16 bits.
        if (codeStr == null)
            if (safe)
                return null;
            else
                return String.valueOf((char) charCode);
        else
            return codeStr;
    }

    /**
     * Unlike decodeBytes, each char is looked up as a code on its own; in safe mode one unmapped
     * char makes the whole result null.
     */
    public String decodeChars(char[] chars, boolean safe) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < chars.length; ++i) {
            String codeStr = codeMap.lookup(chars[i]);

            if (codeStr == null)
                if (safe)
                    return null;
                else
                    sb.append(String.valueOf(chars[i]));
            else
                sb.append(codeStr);

        }

        return sb.toString();
    }

    /**
     * Each entry is a start code, an end code, then either one destination string, stored as a
     * CodeRangeMapping, or an array of strings with one per code. Every code in the range gets its
     * own key pointing at the shared mapping object, so a range from 0x20 to 0x7E adds 95 keys.
     */
    private void parseBfRange(TokenReader tr, TreeMap<Long, CodeMapping> codeMappings, TreeMap<Character, CharMapping> revMappings) throws PDFException {
        PdfObject value = ObjectParser.nextToken(tr);

        while (!(value instanceof PDFNull)) {
            if (value.isKeyword("endbfrange")) //$NON-NLS-1$
                return;
            if (value instanceof PDFString) {
                PDFString start = (PDFString) value;
                value = ObjectParser.nextToken(tr);

                if (!(value instanceof PDFString))
                    throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$

                PDFString end = (PDFString) value;
                long startInt = toCode(start);
                long endInt = toCode(end);
                value = ObjectParser.nextToken(tr);
                if (value instanceof PDFString) {
                    char arr[] = toChars((PDFString) value);
                    CodeRangeMapping codeRange = new CodeRangeMapping(startInt, endInt, arr);
                    for (long i = startInt; i <= endInt; ++i) {
                        codeMappings.put(i, codeRange);
                    }
                    // The reverse range covers startChar to startChar plus the span; <20> <22>
                    // <0041> yields a CharRange for 'A' to 'C' starting at code 0x20.
                    if (arr.length == 1) {
                        char startChar = arr[0];
                        addRange(new CharRange(startChar, (char) (startChar + (endInt - startInt)), startInt), revMappings);
                    }
                } else if (value.isKeyword("[")) { //$NON-NLS-1$
                    // The array is sized to the range, and one string is read per code; any
                    // non-string element among those throws.
                    String arr[] = new String[(int) (endInt - startInt + 1)];

                    for (int i = (int) startInt; i <= endInt; ++i) {
                        value = ObjectParser.nextToken(tr);

                        if (!(value instanceof PDFString)) {
                            throw new PDFException("Invalid CMAP mapping."); //$NON-NLS-1$
                        }

                        char chars[] = toChars((PDFString) value);
                        arr[(int) (i - startInt)] = new String(chars);
                    }

                    StringRangeMapping stringRange = new StringRangeMapping(startInt, endInt, arr);
                    for (long i = startInt; i <= endInt; ++i) {
                        codeMappings.put(i, stringRange);
                    }

                    // We should also add chars for any 1-length entries
                    for (long i = startInt; i <= endInt; ++i) {
                        if (arr[(int) (i - startInt)].length() == 1) {
                            char ch = arr[(int) (i - startInt)].charAt(0);
                            addMapping(ch, new CharCodeMapping(ch, i), revMappings);
                        }
                    }

                    // skip forward until we reach the end of the array.
                    do {
                        value = ObjectParser.nextToken(tr);
                    } while (!(value instanceof PDFNull) && !value.isKeyword("]")); //$NON-NLS-1$
                } else {
                    throw new PDFException("Invalid CMAP mapping."); //$NON-NLS-1$
                }
            }
            // Tokens that do not start an entry are skipped here.
            value = ObjectParser.nextToken(tr);
        }
    }

    /**
     * Same entry layout as bfrange, but the destination must be a number, which is stored as a
     * single char.
     */
    private void parseCidRange(TokenReader tr, TreeMap<Long, CodeMapping> codeMappings, TreeMap<Character, CharMapping> revMappings) throws PDFException {
        PdfObject value = ObjectParser.nextToken(tr);

        while (!(value instanceof PDFNull)) {
            if (value.isKeyword("endcidrange")) //$NON-NLS-1$
                return;
            if (value instanceof PDFString) {
                PDFString start = (PDFString) value;
                value = ObjectParser.nextToken(tr);
                if (!(value instanceof PDFString)) {
                    throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
                }
                PDFString end = (PDFString) value;
                final long startInt = toCode(start);
                final long endInt = toCode(end);
                value = ObjectParser.nextObject(tr);
                if (!(value instanceof PdfNumber)) {
                    throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
                }
                PdfNumber charCode = (PdfNumber) value;

                // The number is narrowed to char, and because the destination is always one char,
                // every cidrange entry also goes into the reverse table.
                final char[] arr = new char[] { (char) charCode.intValue() };
                CodeRangeMapping codeRange = new CodeRangeMapping(startInt, endInt, arr);
                for (long i = startInt; i <= endInt; ++i) {
                    codeMappings.put(i, codeRange);
                }

                char startChar = arr[0];
                addRange(new CharRange(startChar, (char) (startChar + (endInt - startInt)), startInt), revMappings);
            }
            value = ObjectParser.nextToken(tr);
        }
    }

    /**
     * Each entry is a code string followed by a destination string; only one-char destinations get
     * a reverse mapping.
     */
    private void parseBfChar(TokenReader tr, TreeMap<Long, CodeMapping> codeMappings, TreeMap<Character, CharMapping> revMappings) throws PDFException {
        PdfObject value = ObjectParser.nextToken(tr);
        while (!(value instanceof PDFNull)) {
            if(value.isKeyword("endbfchar")) //$NON-NLS-1$
                return;
            if (value instanceof PDFString) {
                long code = toCode((PDFString) value);
                value = ObjectParser.nextToken(tr);
                if (!(value instanceof PDFString))
                    throw new PDFException("Invalid CMAP mapping."); //$NON-NLS-1$

                char arr[] = toChars((PDFString) value);
                codeMappings.put(code, new StringMapping(code, new String(arr)));
                if (arr.length == 1) {
                    addMapping(arr[0], new CharCodeMapping(arr[0], code), revMappings);
                }
            }
            value = ObjectParser.nextToken(tr);
        }
    }

    /**
     * Handled exactly like bfchar: the destination here must also be a string.
     */
    private void parseCidChar(TokenReader tr, TreeMap<Long, CodeMapping> codeMappings, TreeMap<Character, CharMapping> revMappings) throws PDFException {
        PdfObject value = ObjectParser.nextToken(tr);
        while (!(value instanceof PDFNull)) {
            if(value.isKeyword("endcidchar")) //$NON-NLS-1$
                return;
            if (value instanceof PDFString) {
                long code = toCode((PDFString) value);
                value = ObjectParser.nextToken(tr);
                if (!(value instanceof PDFString))
                    throw new PDFException("Invalid CMAP mapping."); //$NON-NLS-1$

                char arr[] = toChars((PDFString) value);
                codeMappings.put(code, new StringMapping(code, new String(arr)));
                if (arr.length == 1)
                    addMapping(arr[0], new CharCodeMapping(arr[0], code), revMappings);
            }
            value = ObjectParser.nextToken(tr);
        }
    }

    /**
     * The first code for a character is stored as given. A second code for the same character
     * turns the entry into a MultiCharMapping seeded with the earlier code, and the new code is
     * then added. For example, codes 0x03 and 0x41 both mapping to 'A' end up in one
     * MultiCharMapping.
     */
    private void addMapping(char mapping, CharMapping code, TreeMap<Character, CharMapping> revMappings) throws PDFException {
        CharMapping currentMapping = revMappings.get(mapping);
        if (currentMapping == null) {
            // This mapping doesn't already exist
            revMappings.put(mapping, code);
        } else {
            // The mapping already exists. Turn it into a MultiCharMapping if
            // needed and add the code to it.
            if (!(currentMapping instanceof MultiCharMapping)) {
                // getCharCode on the old mapping recovers its code for this character, whether it
                // is a single mapping or a CharRange.
                currentMapping = new MultiCharMapping(mapping, currentMapping.getCharCode(mapping));
                revMappings.put(mapping, currentMapping);
            }
            ((MultiCharMapping) currentMapping).addCode(code.getCharCode(mapping));
        }
    }
    
    private void addRange(CharRange range, TreeMap<Character, CharMapping> revMappings) throws PDFException {
        char startChar = range.getStart();
        char endChar = range.getEnd();
        
        // An int counter keeps the loop finite when endChar is 0xFFFF, where a char counter would
        // wrap to 0.
        for (int i = startChar; i <= endChar; ++i) {
            addMapping((char)i, range, revMappings);
        }
    }

    /**
     * Each character of text is replaced by its code narrowed to char. An unmapped character makes
     * a strict call return null for the whole string, and a non-strict call puts a space in its
     * place.
     */
    public char[] encode(String text, boolean strict) {
        char[] codes = new char[text.length()];
        for (int i = 0; i < text.length(); ++i) {
            long code = charMap.getCharCode(text.charAt(i));
            
            if (code != -1) { 
                codes[i] = (char)code; 
            } else {
                if (strict) {
                    return null;
                }
                codes[i] = ' ';
            }
        }
        
        return codes;
    }
    
    public char[] encodeChar(char c, boolean strict) {
        char[] ret = charMap.getChars(c);

        // When unmapped, a non-strict call returns one zero char, and a strict call returns null.
        if (ret == null && !strict) {
            ret = new char[1];
        }
        
        return ret;
    }
}
