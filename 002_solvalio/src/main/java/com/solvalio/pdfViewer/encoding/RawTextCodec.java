/*
 * A codec that treats bytes as text directly. decode and wrapped bytes turn each byte into one
 * char with no transform, and the wrapped values report their preferred and default chars as those
 * plain chars. It copies the source codec's mapper, transforms, simple flag and encoding into its
 * own fields, which getEncoding, isSimple, clone and the wrapper's getMappedChars and isRoundTrip
 * use. The superclass part is rebuilt from the same encoding with no FontSource. As a result, the
 * inherited encode and toChars that RawEncodedText relies on go through EncodingTransform when an
 * encoding exists and through PassThroughEncoding when it does not.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdf.objects.PDFString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Raw text codec.
 */
public class RawTextCodec extends DefaultTextCodec {
	/**
	 * Copies of the source codec's settings, kept apart from the inherited fields that the
	 * superclass constructor built again.
	 */
	private CharMapper charMapper2;
	private CharTransform primaryTransform2;
	private CharTransform secondaryTransform2;
	private boolean simple2 = false;
	private FontEncoding encoding2 = null;

	/**
	 * Instances a new raw text coded using settings in <code>codec</code> object. 
	 * 
	 * @param codec text codec having settings
	 */
	public RawTextCodec (DefaultTextCodec codec) {
		// Passing a null FontSource means any FontSource-based transform of the source codec only
		// reaches this codec through primaryTransform2.
		super (codec.encoding, null, codec.simple);
		charMapper2 = codec.charMapper;
		primaryTransform2 = codec.primaryTransform; 
		secondaryTransform2 = codec.secondaryTransform;
		simple2 = codec.simple;
		encoding2 = codec.encoding;
	}

	private RawTextCodec (CharMapper charMapper, CharTransform primaryTransform, CharTransform secondaryTransform, boolean simple, FontEncoding encoding) {
		super (encoding, null, simple);
		charMapper2 = charMapper;
		primaryTransform2 = primaryTransform; 
		secondaryTransform2 = secondaryTransform;
		simple2 = simple;
		encoding2 = encoding;
	}

	@Override
	public FontEncoder clone () {
		// The clone copies only these saved settings. Its superclass part is built again from
		// encoding2 and simple2.
		return new RawTextCodec (charMapper2, primaryTransform2, secondaryTransform2, simple2, encoding2);
	}

	@Override
	public boolean isSimple() {
		return simple2;
	}

	@Override
	public FontEncoding getEncoding() {
		return encoding2;
	}

	@Override
	public CodecValue wrapBytes (byte[] bytes) {
		// The bytes are turned into a String first, so a RawEncodedText always starts from chars.
		return new RawEncodedText (new String (PDFString.bytesToChars(bytes)));
	}

	@Override
	public CodecValue wrapString (String text) {
		return new RawEncodedText (text);
	}

	@Override
	public String decode (byte[] bytes, boolean fallback) {
		return new String (PDFString.bytesToChars(bytes));
	}

	private class RawEncodedText implements CodecValue {
		private byte[] bytes;
		private char[] chars;

		public RawEncodedText (String text) {
			chars = text.toCharArray ();
		}

		public byte[] getBytes (boolean fallback) {
			if (bytes == null) {
				if (chars != null) {
					// This uses the inherited encode, that is the superclass primaryTransform
					// rather than primaryTransform2.
					bytes = encode (new String (chars), fallback);
				} else {
					assert (false);
				}
			}
			return bytes;
		}

		/**
		 * Same as {@link #getChars(boolean)}.
		 */
		public char[] getTextChars (boolean fallback) {
			// Transforms are never applied here, whatever the transformEnabled flag says.
			return getChars (fallback);
		}

		public char[] getChars (boolean fallback) {
			if (chars == null) {
				if (bytes != null) {
					chars = toChars (bytes, fallback);
				} else {
					assert (false);
				}
			}

			return chars;
		}

		public char[] getMappedChars (boolean fallback) {
			char[] c = getChars (fallback);
			// Maps through the source codec's mapper, not through the inherited charMapper.
			return c == null ? null : charMapper2.mapChars (c);
		}

		public boolean isRoundTrip () {
			char[] c = getChars (true);
			if (c == null) {
				return false;
			}
			// The round-trip check uses the copied primaryTransform2, which can differ from the
			// transform that getBytes uses.
			char[] c2 = primaryTransform2.decode (c, true);
			if (c2 == null) {
				return false;
			}
			c2 = primaryTransform2.encode (c2, true);
			if (c2 == null) {
				return false;
			}
			return Arrays.equals (c, c2) ? true : false;
		}

		public List<String> getCharStrings () {
			byte[] bytes = getBytes (false);
			List<String> list = new ArrayList<String> ();
			byte[] b = new byte[1];
			for (int ix = 0; ix < bytes.length; ++ix) {
				b[0] = bytes[ix];
				list.add (new String (toChars (b, false)));
			}
			return list;
		}

		public char[] getPreferredChars (boolean fallback) {
			return getChars (fallback);
		}

		public char[] getDefaultChars () {
			return getChars (false);
		}

		public List<byte[]> getByteArrays () {
			List<byte[]> list = new ArrayList<byte[]> ();
			byte[] b = getBytes (false);
			for (int ix = 0; ix < b.length; ++ix) {
				list.add (new byte[] {b[ix]});
			}
			return list;
		}

		public boolean hasReplacementChar () {
			// Always false, without looking at the chars.
			return false;
		}

		public boolean[] getSpaceFlags () {
			char[] c = getTextChars (false);
			// All flags are false, and the array length is the char count, not the byte count.
			boolean[] spaceFlags = new boolean[c.length];
			return spaceFlags;
		}
	}
}
