/*
 * Converts between a font's byte strings, its per-code chars and text chars. The constructor picks
 * a primary CharTransform, an optional fallback transform and a CharMapper from the CidSystemInfo.
 * The EncodingDescriptor turns bytes into codes and back, and the transform turns codes into text
 * and back. EncodedTextImpl wraps one value and derives and caches the other forms on request.
 * Strict flags make a failed step return null instead of a substitute.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdfViewer.text.CidSystemInfo;
import com.solvalio.pdfViewer.text.EncodingDescriptor;
import com.solvalio.pdfViewer.text.FontDescriptor;
import com.solvalio.pdfViewer.text.FontSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompositeEncoding implements FontEncoder {
	private CharTransform encoding;
	private EncodingDescriptor descriptor;
	private CharMapper charMapper;
	private String primaryKey;
	private String secondaryKey;
	private CharTransform fallbackEncoding;

	private CompositeEncoding(EncodingDescriptor descriptor, CharMapper unicode2Symbol, CharTransform encoding,
			CharTransform fallbackEncoding, String secondaryKey, String primaryKey) {
		this.descriptor = descriptor;
		this.charMapper = unicode2Symbol;
		this.encoding = encoding;
		this.fallbackEncoding = fallbackEncoding;
		this.secondaryKey = secondaryKey;
		this.primaryKey = primaryKey;
	}

	public CompositeEncoding(CidSystemInfo cidSystemInfo, CharMapper mapper, boolean makeUnicode, FontDescriptor fontDescriptor) {
		// For example, registry "Adobe" and ordering "Japan1" give "Adobe-Japan1"; null parts
		// appear as the text "null".
		primaryKey = cidSystemInfo.registry + "-" + cidSystemInfo.ordering; //$NON-NLS-1$
		secondaryKey = cidSystemInfo.secondaryRegistry + "-" + cidSystemInfo.secondaryOrdering; //$NON-NLS-1$

		// Charset encoding transforms
		EncodingDescriptor descriptor = cidSystemInfo.descriptor;
		FontSource unicodeEncoding = cidSystemInfo.unicodeSource;
		FontSource enc = cidSystemInfo.encodingSource;

		this.descriptor = descriptor;
		// When an encoding source exists it becomes primary, unless a unicode source also exists
		// and the ordering is one of the four listed; those orderings use the unicode source as
		// both primary and fallback.
		if (enc != null) {
			if (unicodeEncoding != null && (cidSystemInfo.ordering.equals("GB1") || cidSystemInfo.ordering.equals("CNS1") ||
					cidSystemInfo.ordering.equals("Japan1") || cidSystemInfo.ordering.equals("Korea1")))
			{
				encoding = new ConverterEncoding(unicodeEncoding);
				fallbackEncoding = encoding;
			} else
				encoding = new ConverterEncoding(enc);
		} else if (unicodeEncoding != null) {
			encoding = new ConverterEncoding(unicodeEncoding);
			fallbackEncoding = encoding;
		} else if (mapper instanceof ShiftMapping) {
			// With neither source, a ShiftMapping mapper gets a ShiftTransform as both transforms.
			encoding = new ShiftTransform();
			fallbackEncoding = encoding;
		} else {
			// Otherwise chars pass through unchanged and there is no fallback.
			encoding = new PassThroughEncoding();
		}

		// Reached only after the encoding source became primary, so the unicode source still
		// serves as the fallback.
		if (fallbackEncoding == null && unicodeEncoding != null){
			fallbackEncoding = new ConverterEncoding(unicodeEncoding);
		}

		

		// With makeUnicode the mapper is built over the fallback if there is one, else over the
		// primary; otherwise the given mapper is kept, or an identity mapping when it is null.
		if (makeUnicode) {
			if (fallbackEncoding != null){
				charMapper =new  TransformMapper(fallbackEncoding);
			}else
				charMapper = new TransformMapper(encoding);
		} else if (mapper == null) {
			charMapper = new IdentityMapping();
		} else {
			charMapper = mapper;
		}

	}

	@Override
	public FontEncoder clone() {
		return new CompositeEncoding(descriptor, charMapper, encoding, fallbackEncoding, secondaryKey, primaryKey);
	}

	/**
	 * Strict mode accepts only a MultiByteEncoding mapper; lenient mode also accepts
	 * IdentityMapping.
	 */
	@Override
	public boolean canEncode(boolean bStrict) {

		if (bStrict) {
			return charMapper instanceof MultiByteEncoding;
		} else {
			return (charMapper instanceof MultiByteEncoding || charMapper instanceof IdentityMapping);
		}
	}

	@Override
	public boolean isSimple() {
		return false;
	}

	public String getSecondaryKey() {
		return secondaryKey;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public boolean isEmbedded() {
		return descriptor.isEmbedded();
	}

	public boolean isSymbolic() {
		return descriptor.isSymbolic();
	}

	public boolean isFixedPitch() {
		return descriptor.isFixedPitch();
	}

	@Override
	public int getByteWidth() {
		return descriptor.getByteWidth();
	}

	/**
	 * Returns the first candidate code from the transform that lookupCode accepts; e.g. candidates
	 * {0x10, 0x20} with only 0x20 known give 0x20. No candidates give null; no accepted candidate
	 * gives null when strict and code 0 otherwise.
	 */
	private Character toCharacter(char ch, boolean bStrict) {
		char[] cids = encoding.decodeChar(ch, bStrict);

		if (cids == null) {
			return null;
		}

		Character mapping = null;
		Character defaultMapping = null;

		for (int i = 0; i < cids.length; i++) {
			char cid = cids[i];

			if (descriptor.lookupCode(cid, true) != null) {
				mapping = new Character(cid);
				break;
			}
		}

		if (mapping == null) {
			if (bStrict) {
				return null;
			}
			mapping = new Character((char) 0);
		}

		return mapping;
	}

	/**
	 * All or nothing: one code per input char, and any null from toCharacter makes the whole
	 * result null.
	 */
	private char[] toChars(char[] chars, boolean bStrict) {
		char[] mappingArray = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			Character mapping = toCharacter(chars[i], bStrict);
			if (mapping == null) {
				return null;
			}
			mappingArray[i] = mapping;
		}
		return mappingArray;
	}

	@Override
	public CodecValue wrapChars(char[] chars) {
		return new EncodedTextImpl(chars, null);
	}

	@Override
	public CodecValue wrapBytes(byte[] bytes) {
		return new EncodedTextImpl(bytes);
	}

	@Override
	public CodecValue wrapString(String str) {
		return new EncodedTextImpl(str);
	}


	/**
	 * Holds bytes, text (encodedChars) or codes (decodedChars) and derives the rest on demand,
	 * caching only non-null results; a cached value is returned whatever bStrict a later call
	 * passes.
	 */
	private class EncodedTextImpl implements CodecValue {
		private byte[] bytes;
		private char[] encodedChars;
		private char[] decodedChars;

		public EncodedTextImpl(byte[] bytes) {
			this.bytes = bytes;
		}

		public EncodedTextImpl(String val) {
			encodedChars = val.toCharArray();
		}

		private EncodedTextImpl(char[] chars, Void val) {
			decodedChars = chars;
		}

		@Override
		public byte[] getBytes(boolean bStrict) {
			// Bytes come from codes via the descriptor; when codes cannot be derived, nothing is
			// cached and null is returned.
			if (bytes == null) {
				char[] chars = getChars(bStrict);
				if (chars != null) {
					bytes = descriptor.encodeChars(chars, bStrict);
				}
			}
			return bytes;
		}

		@Override
		public char[] getChars(boolean bStrict) {
			if (decodedChars == null) {
				// Codes come from bytes when held, else from the text char by char.
				if (bytes != null) {
					decodedChars = descriptor.decodeBytes(bytes);
				} else if (encodedChars != null) {
					decodedChars = toChars(encodedChars, bStrict);
				}
			}

			return decodedChars;
		}

		@Override
		public List<byte[]> splitBytes() {
			byte [] bytes = getBytes(false);
			List<byte []> byteList  = descriptor.splitCodes(bytes);
			return byteList;
		}

		@Override
		public char[] getEncodedChars(boolean bStrict) {
			if (encodedChars == null) {
				char[] chars = getChars(bStrict);
				if (chars != null) {
					encodedChars = encoding.encode(chars, bStrict);
				}
			}
			return encodedChars;

		}

		@Override
		public char[] getMappedChars(boolean bStrict) {
			char[] chars = getChars(bStrict);
			if (chars != null) {
				// Not cached; the mapper runs on every call.
				return charMapper.mapChars(chars);
			}

			return null;
		}

		@Override
		public boolean isRoundTrip() {

			// Text to codes to text, all strict, must give the same chars; with
			// PassThroughEncoding this is always false, as its strict calls return null.
			char[] encodedChars = getEncodedChars(true);
			if (encodedChars == null) {
				return false;
			}

			// Decode them and make sure we still get chars
			char[] decodedChars = toChars(encodedChars, true);
			if (decodedChars == null) {
				return false;
			}

			// Encode again
			char[] reEncodedChars = encoding.encode(decodedChars, true);
			if (reEncodedChars == null) {
				return false;
			}

			// Make sure we got the same chars when we reEncoded
			if (Arrays.equals(encodedChars, reEncodedChars)) {
				return true;
			}

			return false;
		}

		/**
		 * Encodes each code alone and leniently, giving one string per code in order.
		 */
		@Override
		public List<String> splitStrings() {
			List<String> encodedStrings = new ArrayList<String>();
			char[] chars = getChars(false);

			char [] ch = new char[1];
			for (int j = 0; j < chars.length; j++) {
				ch[0] = chars[j];
				char[] encOrig = encoding.encode(ch, false);
				encodedStrings.add(new String(encOrig));
			}
			return encodedStrings;
		}

		@Override
		public char[] getPreferredChars(boolean strict) {

			char [] chars = getChars(false);
			// The order is fallback strict, primary strict, fallback lenient, then primary
			// lenient; the codes themselves are always derived leniently.
			if(fallbackEncoding != null){
				char[] charTables = fallbackEncoding.encode(chars, true);

				if (charTables != null)
					return charTables;

				charTables = getEncodedChars(true);
				if (charTables != null) {
					return charTables;
				}

				charTables = fallbackEncoding.encode(chars, false);
				if(charTables != null)
					return charTables;

			}
			return getEncodedChars(false);
		}

		@Override
		public char[] getFallbackChars() {
			char [] chars = getChars(false);
			if(fallbackEncoding != null){
				// Tries the fallback's one-argument encode first; a ConverterEncoding fallback
				// never returns null there, so the later steps matter only for other transforms.
				char[] charTables = fallbackEncoding.encode(chars);
				if(charTables != null)
					return charTables;

				charTables = fallbackEncoding.encode(chars, true);
				if(charTables != null)
					return charTables;

				charTables = getEncodedChars(true);
				if(charTables != null)
					return charTables;

				charTables = fallbackEncoding.encode(chars, false);
				if(charTables != null)
					return charTables;
			}

			return getEncodedChars(false);
		}
		
		@Override
		public boolean containsNul(){
			// Lenient codes hold 0 for text chars with no accepted code, so this also catches
			// those losses.
			for(char ch: getChars(false)){
				if(ch == 0)
					return true;
			}
			
			return false;
		}

		@Override
		public boolean[] getSpaceFlags(){
			List<byte []> byteList = splitBytes();
			boolean [] spaceInfo = new boolean [byteList.size()];
			for(int i = 0; i < spaceInfo.length; i++){
				byte [] bytes = byteList.get(i);
				// True only for a one-byte code 0x20; e.g. codes [0x20] and [0x00, 0x20] give true
				// and false.
				spaceInfo[i] = bytes.length == 1 && bytes[0] == 0x20;
			}

			return spaceInfo;
		}
	}

	@Override
	public byte [] encode(String str, boolean strict){
		// Text becomes codes, then bytes via the descriptor; null whenever toChars fails.
		char [] chars = str.toCharArray();
		char [] charTables = toChars(chars, strict);
		return charTables != null?descriptor.encodeChars(charTables, strict):null;
	}

	@Override
	public byte[] encodeSecondary(String str, boolean strict) {
		// Takes the same path as encode; the secondary key plays no part.
		return encode(str, strict);
	}

	@Override
	public char mapChar(char ch) {
		return charMapper.mapChars(new char []{ch})[0];
	}

	@Override
	public String decode(byte[] byteArr, boolean bStrict) {
		// Bytes become codes via the descriptor, then text via the primary transform; a strict
		// failure yields null.
		char [] charArr = descriptor.decodeBytes(byteArr);
		charArr = encoding.encode(charArr, bStrict);
		return charArr != null?new String(charArr):null;
	}
}
