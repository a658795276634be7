/*
 * Converts between a font's raw byte codes and text. Bytes become one char per byte through
 * PDFString.bytesToChars, and primaryTransform.encode turns those into text; text goes back to
 * bytes through primaryTransform.decode and then PDFString.stringToBytes. charMapper is separate
 * from that chain and maps codes through the FontEncoding table, or leaves them unchanged. The
 * inner EncodedText starts from either bytes or text and fills in the other side on first use,
 * caching it. Every wrapper reads the codec's transformEnabled flag, so disableTransform switches
 * getTextChars and decode to the untransformed path for all wrappers made by this codec.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.text.FontSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Default text codec
 */
public class DefaultTextCodec implements FontEncoder {
	/**
	 * An EncodingMapper when an encoding is given and simple is false; otherwise an
	 * IdentityMapping.
	 */
	protected CharMapper charMapper;
	/**
	 * Never null after the public constructor. Each byte-to-text and text-to-byte conversion goes
	 * through it.
	 */
	protected CharTransform primaryTransform;
	/**
	 * Set only when an encoding is given. getPreferredChars and getDefaultChars try it before
	 * primaryTransform.
	 */
	protected CharTransform secondaryTransform;
	/**
	 * Only disableTransform clears it, and nothing sets it back.
	 */
	protected boolean transformEnabled = true;
	protected boolean simple = false;
	protected FontEncoding encoding = null;

	/**
	 * Creates a new default text codec.
	 *
	 * @param encoding the font encoding
	 * @param transform a transform
	 * @param simple when true, characters are not mapped through the encoding
	 */
	public DefaultTextCodec (FontEncoding encoding, FontSource transform, boolean simple) {
		this.encoding = encoding;
		this.simple = simple;

		// With simple true, chars are not looked up in the encoding table, even when an encoding
		// exists.
		if (encoding != null && !simple) {
			charMapper = new EncodingMapper (encoding);
		} else {
			charMapper = new IdentityMapping ();
		}

		// A FontSource takes priority as the primary transform.
		if (transform != null) {
			primaryTransform = new ConverterEncoding (transform);
		}

		if (encoding != null) {
			secondaryTransform = new EncodingTransform (encoding);
			// With an encoding and no FontSource, primary and secondary are the same
			// EncodingTransform instance.
			if (primaryTransform == null) {
				primaryTransform = secondaryTransform;
			}
		}

		// With neither a FontSource nor an encoding, this makes sure primaryTransform is still
		// non-null.
		if (primaryTransform == null) {
			primaryTransform = new PassThroughEncoding ();
		}
	}

	/**
	 * Used by clone. It reuses the given mapper and transform objects instead of building new
	 * ones.
	 */
	private DefaultTextCodec (CharMapper charMapper, CharTransform transform, CharTransform secondaryTransform, boolean enableTransform, boolean simple, FontEncoding encoding) {
		this.charMapper = charMapper;
		primaryTransform = transform;
		this.secondaryTransform = secondaryTransform;
		transformEnabled = enableTransform;
		this.simple = simple;
		this.encoding = encoding;
	}

	public FontEncoder clone () {
		// The clone keeps transformEnabled, so a clone of a disabled codec stays disabled. It
		// shares the same FontEncoding object.
		return new DefaultTextCodec (charMapper, primaryTransform, secondaryTransform, transformEnabled, simple, encoding);
	}

	public int getByteWidth () {
		return 0;
	}

	public boolean canEncode (boolean fallback) {
		return false;
	}

	public boolean isSimple () {
		return simple;
	}

	public FontEncoding getEncoding () {
		return encoding;
	}

	public void disableTransform () {
		transformEnabled = false;
	}

	public char[] toChars (byte[] b, boolean fallback) {
		char[] c = PDFString.bytesToChars(b);
		// The fallback flag is passed straight to the transform.
		return primaryTransform.encode (c, fallback);
	}

	public char[] toChars (byte b, boolean fallback) {
		// A single byte is wrapped in a one-element array, so it gets the same conversion as a
		// byte array.
		return toChars (new byte[] {b}, fallback);
	}




	/**
	 * Exactly one of bytes or chars is set by its constructor. The other is derived on demand and
	 * then cached.
	 */
	private class EncodedText implements CodecValue {
		private byte[] bytes;
		private char[] chars;

		public EncodedText (byte[] bytes) {
			this.bytes = bytes;
		}

		public EncodedText (String text) {
			chars = text.toCharArray ();
		}

		public byte[] getBytes (boolean fallback) {
			if (bytes == null) {
				if (chars != null) {
					// If encode returns null, bytes stays null, so the next call tries again,
					// possibly with a different fallback.
					bytes = encode (new String (chars), fallback);
				} else {
					assert (false);
				}
			}
			return bytes;
		}

		/**
		 * When transforms are enabled, returns the encoded bytes as characters;
		 * otherwise the same as {@link #getChars(boolean)}.
		 */
		public char[] getTextChars (boolean fallback) {
			// When transforms are enabled, this returns the byte form as raw code chars rather
			// than the decoded text.
			if (transformEnabled) {
				byte[] b = getBytes (fallback);
				return b == null ? null : PDFString.bytesToChars(b);
			} else {
				return getChars (fallback);
			}
		}

		public char[] getChars (boolean fallback) {
			if (chars == null) {
				if (bytes != null) {
					// The result is cached, so the fallback flag of the first call that gets
					// non-null chars decides the value that later calls see.
					chars = toChars (bytes, fallback);
				} else {
					assert (false);
				}
			}

			return chars;
		}

		public char[] getMappedChars (boolean fallback) {
			char[] c = getTextChars (fallback);
			// Transforms the encoding-side chars through charMapper, for example table lookups
			// when an EncodingMapper is in use.
			return c == null ? null : charMapper.mapChars (c);
		}

		/**
		 * Text is turned back into codes with decode and then into text again with encode, both
		 * with fallback true. The result is true only when the final array equals the starting
		 * text. A null at any step gives false.
		 */
		public boolean isRoundTrip () {
			char[] c = getChars (true);
			if (c == null) {
				return false;
			}

			char[] c2 = primaryTransform.decode (c, true);
			if (c2 == null) {
				return false;
			}

			c2 = primaryTransform.encode (c2, true);
			if (c2 == null) {
				return false;
			}

			return Arrays.equals (c, c2) ? true : false;
		}

		/**
		 * Each byte is converted to text on its own, so the list has one string per byte.
		 */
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

		/**
		 * The fallback parameter only affects the last getChars call. The transform attempts
		 * always use fixed flags.
		 */
		public char[] getPreferredChars (boolean fallback) {
			char[] c = getTextChars (false);

			if (transformEnabled && secondaryTransform != null) {
				// try secondary transform first
				char[] b = secondaryTransform.encode (c, true);
				if (b != null) {
					return b;
				}

				// try primary transform next
				b = primaryTransform.encode (c, true);
				if (b != null) {
					return b;
				}

				// try secondary transform without fallback
				b = secondaryTransform.encode (c, false);
				if (b != null) {
					return b;
				}
			}

			return getChars (fallback);
		}

		/**
		 * Like getPreferredChars, but it first tries the one-argument secondary encode, and the
		 * last step uses getChars(false).
		 */
		public char[] getDefaultChars () {
			char[] c = getTextChars (false);

			if (transformEnabled && secondaryTransform != null) {
				// try secondary encoding first
				char[] b = secondaryTransform.encode (c);
				if (b != null) {
					return b;
				}

				// try secondary again but this time with fallback
				b = secondaryTransform.encode (c, true);
				if (b != null) {
					return b;
				}

				// try primary transform next
				b = primaryTransform.encode (c, true);
				if (b != null) {
					return b;
				}

				// try secondary transform without fallback
				b = secondaryTransform.encode (c, false);
				if (b != null) {
					return b;
				}
			}

			return getChars (false);
		}


		/**
		 * One single-byte array is added per code byte, in order.
		 */
		public List<byte[]> getByteArrays () {
			List<byte[]> list = new ArrayList<byte[]> ();
			byte[] b = getBytes (false);
			for (int ix = 0; ix < b.length; ++ix) {
				list.add (new byte[] {b[ix]});
			}

			return list;
		}

		/**
		 * U+FFFD is the char that FontEncoding's glyph-name constructor stores for codes with no
		 * name.
		 */
		public boolean hasReplacementChar () {
			for (char c : getMappedChars(false)) {
				if (c == 0xfffd) {
					return true;
				}
			}

			return false;
		}

		public boolean[] getSpaceFlags () {
			// 0x20 (32) is treated as the space character code.
			byte spaceChar = (byte) 32;
			byte[] b = getBytes (false);
			// There is one flag per byte, not per decoded char.
			boolean[] spaceFlags = new boolean[b.length];
			for (int ix = 0; ix < spaceFlags.length; ++ix) {
				spaceFlags[ix] = (b[ix] == spaceChar);
			}
			return spaceFlags;
		}
	}

	public CodecValue wrapChars (char[] chars) {
		// The chars are turned into bytes directly with stringToBytes, skipping the transforms.
		// The wrapper therefore starts on the byte side.
		return wrapBytes (PDFString.stringToBytes(new String (chars)));
	}

	public CodecValue wrapBytes (byte[] bytes) {
		return new EncodedText (bytes);
	}

	public CodecValue wrapString (String text) {
		return new EncodedText (text);
	}

	/**
	 * Text becomes codes through primaryTransform.decode. The result is null when that transform
	 * gives null.
	 */
	public byte[] encode (String text, boolean fallback) {
		char[] c = text.toCharArray ();
		c = primaryTransform.decode (c, fallback);
		return c == null ? null : PDFString.stringToBytes(new String (c));
	}

	public byte[] encodeSecondary (String text, boolean fallback) {
		// Without a secondary transform this gives the same result as encode.
		if (secondaryTransform != null) {
			char[] c = text.toCharArray ();
			c = secondaryTransform.decode (c, fallback);
			return c == null ? null : PDFString.stringToBytes(new String (c));
		} else {
			return encode (text, fallback);
		}
	}

	public char mapChar (char c) {
		// Wraps the single char in an array and returns the first mapped char.
		return charMapper.mapChars (new char[] {c})[0];
	}

	public String decode (byte[] bytes, boolean fallback) {
		// With transforms disabled, the result is the bytes as chars, one per byte.
		if (transformEnabled) {
			char[] c = PDFString.bytesToChars(bytes);
			c = primaryTransform.encode (c, fallback);
			return c != null ? new String (c) : null;
		} else {
			return new String (PDFString.bytesToChars(bytes));
		}
	}

}
