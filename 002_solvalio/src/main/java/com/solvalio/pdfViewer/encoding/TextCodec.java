package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.font.CMap;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TextCodec handles encoding and decoding for text operations. Provide string encoding, and
 * decoding for main and font specific decoders.
 */
public class TextCodec implements Encoding {

	/* Maps character codes, see mapChar and getMappedChars
	 */
	protected GIDMap mapper;

	protected CharCodec primaryCodec, fontCodec;
	
	protected boolean fontEnabled = true;
	
	protected boolean embedded = false;
	
	protected StringCodec fontDict = null;
	
	/**
	 * Holds either bytes or chars from construction and fills in the other on first request, then
	 * caches it. Once cached, later calls return it whatever fontEncoding they pass.
	 */
	private class EncodedString implements CharCodes{
		private byte[] bytes = null;
		private char[] chars = null;
		
		public EncodedString(byte[] b){
			this.bytes = b;
		}
		
		public EncodedString(String s){
			this.chars = s.toCharArray();
		}

		@Override
		public byte[] getBytes(boolean fontEncoding) {
			// Only the first successful call's fontEncoding shapes the cached bytes. If
			// encodeString returns null, nothing is cached and the next call tries again.
			if (bytes == null){
				if (chars != null){
					//encode string into bytes
					bytes = encodeString(new String(chars), fontEncoding);
				} else {
					assert(false);
				}
			}
			
			return bytes;
		}

		@Override
		public char[] getChars(boolean fontEncoding) {
			// With fonts enabled, the result is the raw bytes widened one char per byte. With
			// fonts disabled, it is text decoded by the primary codec.
			if (fontEnabled){
				byte[] b = getBytes(fontEncoding);
				return b == null ? null : PDFString.bytesToChars(b);
			} else {
				return this.getDecodedChars(fontEncoding);
			}
		}

		@Override
		public char[]  getDecodedChars(boolean fontEncoding){
			if (chars == null){
				if (bytes != null){
					// decode bytes
					chars = decodeBytes(bytes, fontEncoding);
				} else {
					assert(false);
				}
			}
			
			return chars;
		}

		@Override
		public char[] getMappedChars(boolean fontEncoding) {
			char[] chars = getChars(fontEncoding);
			return chars == null ? null : mapper.mapChars(chars);
		}

		@Override
		public char[] getBestChars(boolean fallback) {
			char[] chars = getChars(false);
			if (fontEnabled && fontCodec != null){
				// Try the font dictionary codec with fallback first.
				char[] c = fontCodec.decodeChars(chars, true);
				if (c != null)
					return c;
				
				// Then the primary codec.
				c = primaryCodec.decodeChars(chars, true);
				if (c != null)
					return c;
			
				// Then the font dictionary codec without fallback.
				c = fontCodec.decodeChars(chars, false);
				if (c != null)
					return c;
			}
			
			return getDecodedChars(fallback);
		}

		@Override
		public char[] getCharsForFont(Font f) {
			char[] c;
			char[] chars = getChars(false);
			if (fontEnabled && fontCodec != null){
				c = fontCodec.encodeForFont(chars, f);
				if (c != null){
					return c;
				} else {
					// Try the font dictionary codec with fallback.
					c = fontCodec.decodeChars(chars, true);
					if (c != null)
						return c;
					
					// Then the primary codec, then the font dictionary codec without fallback.
					c = primaryCodec.decodeChars(chars, true);
					if (c != null)
						return c;
					
					c = fontCodec.decodeChars(chars, false);
					if (c != null)
						return c;	
				}
			}
			
			return getDecodedChars(false);
		}

		@Override
		public List<byte[]> splitBytes() {
			List<byte[]> byteCodes = new ArrayList<byte[]>();
			byte[] bytes = getBytes(false);
			for (int i = 0; i < bytes.length; i++){
				byte[] temp = new byte[1];
				temp[0] = bytes[i];
				byteCodes.add(temp);
			}
			
			return byteCodes;
		}

		@Override
		public List<String> splitToStrings() {
			byte[] bytes = getBytes(false);
			List<String> strings = new ArrayList<String>();
			// temp is reused, which works because each byte is decoded into a new String before
			// the next overwrite.
			byte[] temp = new byte[1];
			for (int i = 0; i < bytes.length; i++){
				temp[0] = bytes[i];
				strings.add(new String(decodeBytes(temp, false)));
			}
			
			return strings;
		}

		@Override
		public boolean containsReplacement() {
			char[] chars = getMappedChars(false);
			if (chars == null)
				return false;
			
			for (char c : chars){
				// U+FFFD is the Unicode replacement character, checked after mapping rather than
				// on the raw codes.
				if (c == '\ufffd')
					return true;
			}
			
			return false;
		}

		@Override
		public boolean[] getSpaceFlags() {
			byte[] bytes = getBytes(false);
			
			boolean[] flags = new boolean[bytes.length];
			for (int i = 0; i < flags.length; i++){
				// One flag per byte, comparing the raw code with ASCII space (0x20), not the
				// decoded char.
				flags[i] = bytes[i] == ' ';
			}
			
			return flags;
		}

		@Override
		public boolean isRoundTrip() {
			char[] chars = getDecodedChars(false);
			if (chars == null)
				return false;
			
			char[] encoded = primaryCodec.encodeChars(chars, false);
			if (encoded == null)
				return false;
			
			char[] decoded = primaryCodec.decodeChars(encoded, false);
			if (decoded == null)
				return false;
			
			if (Arrays.equals(chars, decoded))
				return true;
			else
				return false;
		}
	}

	/**
	 * Create TextCodec with optional encoding.
	 */
	public TextCodec(StringCodec dictDecoder, CMap encoding, boolean embedded){
		fontDict = dictDecoder;
		this.embedded = embedded;
		// The identity map is used when there is no font dictionary or the font is embedded.
		if (dictDecoder == null || embedded)
			mapper = new IdentityGIDMap();
		else
			mapper = new EmbeddedGIDMap(dictDecoder);

		// Precedence for the primary codec is CMap encoding, then font dictionary codec, then
		// pass-through. So primaryCodec is never null after this, while fontCodec is null without
		// a dictionary.
		if (encoding != null)
			primaryCodec = new CMapCodec(encoding);

		if (dictDecoder != null){
			fontCodec = new FontDictCodec(dictDecoder);
			if (primaryCodec == null)
				primaryCodec = fontCodec;
		}
		
		if (primaryCodec == null)
			primaryCodec = new PassThroughCodec();
	}
	
	private TextCodec (GIDMap mapper, CharCodec primaryCodec, CharCodec fontObject, boolean fontEnabled, boolean embedded, StringCodec dictDecoder){
		this.mapper = mapper;
		this.primaryCodec = primaryCodec;
		this.fontCodec = fontObject;
		this.fontEnabled = fontEnabled;
		this.embedded = embedded;
		this.fontDict = dictDecoder;
	}

	@Override
	public Encoding clone(){
		// The clone shares the mapper and codec objects but has its own fontEnabled, so
		// disableFonts on one does not affect the other.
		return new TextCodec (mapper, primaryCodec, fontCodec, fontEnabled, embedded, fontDict);
	}

	/**
	 * Always returns 0.
	 */
	@Override
	public int getByteCount() {
		return 0;
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean isSingleByte(boolean allowDisabled) {
		return false;
	}

	/**
	 * Denotes whether or not the font is embedded
	 */
	@Override
	public boolean isEmbedded() {
		return embedded;
	}
	
	public StringCodec getFontDict(){
		return fontDict;
	}
	
	public void disableFonts(){
		fontEnabled = false;
	}
	
	/**
	 * Convenience method to use main decoder on byte array.
	 * @param in the bytes to decode
	 * @param useFallback passed on to the main decoder
	 */
	public char[] decodeBytes(byte[] in, boolean useFallback){
		return primaryCodec.decodeChars(PDFString.bytesToChars(in), useFallback);
	}
	
	/**
	 * Convenience method to use main decoder on byte.
	 * @param in the byte to decode
	 * @param useFallback passed on to the main decoder
	 */
	public char[] decodeByte(byte in, boolean useFallback){
		return decodeBytes(new byte[]{in}, useFallback);
	}
	
	/**
	 * Return a CharCodes wrapper for the specified char array.
	 * @param in
	 */
	@Override
	public CharCodes wrapChars(char[] in){
		// Converts to bytes first, so the wrapper is byte-backed and decodes lazily, unlike
		// wrapString which stays char-backed.
		return wrapBytes(PDFString.stringToBytes(new String(in)));
	}

	/**
	 * Return a CharCodes wrapper for the specified byte array.
	 * @param in
	 */
	@Override
	public CharCodes wrapBytes(byte[] in){
		return new EncodedString(in);
	}
	
	/**
	 * Return a CharCodes wrapper for the specified string.
	 * @param in
	 */
	@Override
	public CharCodes wrapString(String in){
		return new EncodedString(in);
	}
	
	/**
	 * Only main decoder is used.
	 * @param in
	 * @param useFallback
	 */
	@Override
	public byte[] encodeString(String in, boolean useFallback){
		char[] chars = in.toCharArray();
		chars = primaryCodec.encodeChars(chars, useFallback);
		return chars == null ? null : PDFString.stringToBytes(new String(chars));
	}
	
	/**
	 * Return array of bytes for string, using the font dictionary codec when there is one.
	 * @param in
	 * @param useFallback
	 */
	@Override
	public byte[] encodeWithFallback(String in, boolean useFallback){
		if (fontCodec != null){
			char[] chars = in.toCharArray();
			chars = fontCodec.encodeChars(chars, useFallback);
			return chars == null ? null : PDFString.stringToBytes(new String(chars));
		} else {
			return encodeString(in, useFallback);
		}
	}

	@Override
	public char mapChar(char in){
		return mapper.mapChars(new char[]{in})[0];
	}
	
	@Override
	public String decodeToString(byte[] in, boolean useFallback){
		// With fonts disabled, the bytes are decoded with the platform default charset and the
		// codecs are bypassed.
		if (fontEnabled){
			char[] cs = PDFString.bytesToChars(in);
			cs = primaryCodec.decodeChars(cs, useFallback);
			return cs != null ? new String(cs) : null;
		} else {
			return new String(in);
		}
	}
	
	/**
	 * Return the primary decoder's cmap if it is a cmap codec, otherwise null.
	 */
	@Override
	public CMap getEncoding(){
		return primaryCodec instanceof CMapCodec ? ((CMapCodec)primaryCodec).getCMap() : null;
	}
	
}
