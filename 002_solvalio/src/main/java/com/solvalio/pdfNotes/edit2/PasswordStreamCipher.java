/*
 * Offers two unrelated services: a character-shifting string encoder and AES stream wrappers.
 * encode and decode run a recursive pass over the message that keeps its progress in static
 * fields. Each symbol-table character is shifted by the row of the matching key character; encode
 * shifts backwards and decode forwards, so each undoes the other with the same key.
 * openEncryptedStream writes a random salt, then gzips and encrypts the rest, and
 * openDecryptedStream reads the salt back and reverses both layers, with deriveKey turning
 * password and salt into the key bytes.
 */
package com.solvalio.pdfNotes.edit2;

import com.solvalio.pdf.dialogs.PdfUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* PasswordStreamCipher encodes a string with a key string, and decodes an encoded message to get the original string.
 * It also wraps streams in AES encryption with a key derived from a password and a random salt.
 *
 * To encode:
 * 1. with your key and message call encode(String key, String message) to get an encoded message
 * 2. with your encoded message and the original key, call decode(String key, String encodedMessage) to get the original string
 *
 * Notes:  (1) only characters in the symbol table are changed; all other characters are copied unchanged.
 *         (2) a key character outside the symbol table leaves the message character unchanged.
 *         (3) the encoding state is static, so encode and decode must not run concurrently.
 *         (4) should not be used for encryption. This is just an obfuscation method.
 */

public class PasswordStreamCipher {
	// table of character pairs; column 0 holds the digits and upper-case letters, column 1 the symbols and lower-case letters
	// the row index of "a" is 10
	private static String[] symbolTable = { "0@", "1#", "2$", "3%", "4^", "5&", "6*", "7 = ", "8-", "9+", "Aa", "Bb", "Cc", "Dd", "Ee", "Ff", "Gg", "Hh", "Ii", "Jj", "Kk", "Ll", "Mm", "Nn", "Oo", "Pp", "Qq", "Rr", "Ss", "Tt", "Uu", "Vv", "Ww",
			"Xx", "Yy", "Zz" };

	// state shared by the recursive calls
	private static int charIndex;
	/**
	 * Index of the message character being processed; encodeStart resets it to 0.
	 */
	private static int position;
	/**
	 * Index of the current key character, running from 0 to l and then wrapping.
	 */
	private static int index;
	/**
	 * Processed prefix of the message, growing by one character each step.
	 */
	private static String output;
	private static String tail;
	/**
	 * result is output plus the unprocessed tail; on the last step the tail is empty, so the
	 * returned result equals output.
	 */
	private static String result;

	private static final String CIPHER_TRANSFORMATION = "AES/CFB8/PKCS5Padding"; //$NON-NLS-1$
	private static final String AES_ALGORITHM = "AES"; //$NON-NLS-1$
	private static final String PRNG_ALGORITHM = "SHA1PRNG"; //$NON-NLS-1$
	private static final String DIGEST_ALGORITHM = "SHA-512"; //$NON-NLS-1$
	/**
	 * Salt, key and IV are each 16 bytes; because IV_SIZE equals KEY_SIZE, the IV copies the whole
	 * derived key.
	 */
	private static final int SALT_SIZE = 16;
	private static final int KEY_SIZE = 16;
	private static final int IV_SIZE = 16;

	/* Helper method for the conversion of chars to strings */
	private static String charToString(char c) {
		return PdfUtil.asString(Character.valueOf(c));
	}

	/* returns a boolean indicating if the string corresponds to an entry in the symbol table */
	private static boolean isSymbolChar(String c) {
		// Scans all 36 rows without stopping early and is true if c matches either column of any
		// row.
		boolean a = false;

		// loop through the symbol table to compare against each character
		for (int i = 0; i < 36; i++) {
			if (PdfUtil.stringsEqual(symbolTable[i].substring(0, 1), c) || PdfUtil.stringsEqual(symbolTable[i].substring(1, 2), c))
				a = true;
		}
		return a;
	}

	/* this method recursively processes the message m one character at a time, using the key p
	 *
	 * A message character found in the symbol table is shifted by the row of the current key character
	 * (forwards in mode 0, backwards in mode 1, wrapping at 36) and keeps its column; any other message
	 * character is copied unchanged. The key position wraps back to 0 after index l.
	 */

	private static String encodeRecursive(String p, String m, int l, int mode) {
		// The shift stays 0 unless both the message character and the key character are in the
		// table.
		int n = 0;

		// a message character outside the symbol table is copied unchanged
		if (!isSymbolChar(charToString(m.charAt(position)))) {
			output = output + m.charAt(position);

		} else {
			// a message character in the symbol table is shifted by the row of the key character

			// a.) the key character is in the symbol table.
			if (isSymbolChar(charToString(p.charAt(index)))) {
				if (mode == 0)
					n = symbolIndex(charToString(p.charAt(index)));
				// Mode 1 shifts by 36 minus the key row, which is the backward shift written as a
				// forward one; a key in row 0 gives 36, which wrapIndex maps back to the same row.
				if (mode == 1)
					n = 36 - symbolIndex(charToString(p.charAt(index)));

			} else
				// b.) the key character is NOT in the symbol table: no shift.
				n = 0;

			// shift the row of the message character, keeping its column
			int symbolInt = symbolIndex(charToString(m.charAt(position)));
			// symbolIndex for the message character runs after the key lookups, so charIndex now
			// holds the message character's column and the output keeps that column. Example: key
			// B (row 11) and message c (row 12, column 1); encoding uses n = 25, 12 + 25 = 37
			// wraps to 1 and gives '#'; decoding '#' with n = 11 gives row 12, column 1, which is
			// 'c'.
			output = output + symbolTable[wrapIndex(symbolInt + n)].charAt(charIndex);
		}

		// the rest of the message is appended unchanged to form the current result
		tail = m.substring(position + 1, m.length());

		// On the last character the tail is empty, because substring(length, length) returns an
		// empty string.
		result = output + tail;

		// exit case for the recursion call
		// send the altered string up the recursive stack
		if (position == m.length() - 1)
			return result;

		// advance to the next message character and the next key character, wrapping the key
		position++;

		// The key position advances for every message character, including those copied unchanged,
		// and goes back to 0 after the last key index l.
		if (index == l)
			index = 0;
		else
			index++;
		// Recursion depth equals the message length, one stack frame per character.
		return encodeRecursive(p, m, l, mode);

	}

	/* return the encoded string corresponding to message m and key p */
	public static String encode(String p, String m) {
		// A null or empty message gives null before any static state is touched; encode uses mode
		// 1, the backward shift.
		if (PdfUtil.isNullOrEmpty(m))
			return null;
		return encodeStart(p, m, 1);
	}

	/* return the decoded string corresponding to encoded string m and original key p */
	public static String decode(String p, String m) {
		// decode relies on encodeStart for its null check and uses mode 0, the forward shift,
		// which undoes encode when given the same key.
		return encodeStart(p, m, 0);
	}

	/* returns the row of the symbol table that holds the string, or -1, and sets charIndex to its column
	   @param c the string to be tested */
	private static int symbolIndex(String c) {
		// Returns the first matching row, or -1 when none matches, in which case charIndex keeps
		// its earlier value; a match sets charIndex to 0 for the first column and 1 for the
		// second.
		int index = 0;

		int i;
		for (i = 0; i < 36; i++)
			if (PdfUtil.stringsEqual(symbolTable[i].substring(0, 1), c) || PdfUtil.stringsEqual(symbolTable[i].substring(1, 2), c)) {
				index = i;
				break;
			}
		if (i == 36)
			return -1;

		if (PdfUtil.stringsEqual(symbolTable[i].substring(0, 1), c))
			charIndex = 0;
		if (PdfUtil.stringsEqual(symbolTable[i].substring(1, 2), c))
			charIndex = 1;
		return index;
	}

	/* ensure the index (about to access symbol table) will retrieve a table entry
	   by wrapping the index to the *beginning* of the table, if the index currently exceeds the bounds */
	private static int wrapIndex(int index) {
		// Subtracting 36 once is enough, because a row plus a shift is at most 35 + 36 = 71.
		if (index > 35)
			return index - 36;
		return index;
	}

	/* this method returns null if a null string is passed in
	   else, return the processed (initial) recursive call */
	private static String encodeStart(String p, String m, int mode) {
		if (PdfUtil.isNullOrEmpty(m))
			return null;

		// l is the key's last index; the key must have at least one character whenever the message
		// holds a table character, since p.charAt(index) is read for it.
		int l = p.length() - 1;

		// initialize static vars
		position = 0;
		// The static state outlives each call, so it must be reset before every run.
		index = 0;
		tail = "";
		output = "";
		result = "";

		return encodeRecursive(p, m, l, mode);
	}

	/* reads the salt from the start of the stream, then decrypts and unzips the rest */
	public static InputStream openDecryptedStream(InputStream is, char[] password) throws StreamCipherException, IOException {
		InputStream bis = new BufferedInputStream(is);

		byte[] salt = new byte[SALT_SIZE];
		// The salt is the first SALT_SIZE bytes that openEncryptedStream wrote; this single read
		// must return all of them, or a StreamCipherException is thrown.
		if (bis.read(salt) != SALT_SIZE)
			throw new StreamCipherException("End of file reached before salt was read in.");

		Cipher cipher;
		try {
			byte[] keyBytes = deriveKey(password, salt);
			SecretKeySpec key = new SecretKeySpec(keyBytes, AES_ALGORITHM);

			// the IV is taken from the key bytes
			byte[] ivBytes = new byte[IV_SIZE];
			System.arraycopy(keyBytes, 0, ivBytes, 0, ivBytes.length);
			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);

			cipher.init(Cipher.DECRYPT_MODE, key, iv);
		} catch (Exception e) {
			throw new StreamCipherException(e);
		}
		// The layers mirror the writer's: bytes are decrypted, then gunzipped; GZIPInputStream
		// reads the gzip header in its constructor, so decrypted bytes that do not start with one
		// raise an IOException here.
		return new GZIPInputStream(new BufferedInputStream(new CipherInputStream(bis, cipher)));
	}

	/* writes a random salt to the stream, then zips and encrypts everything written afterwards */
	public static OutputStream openEncryptedStream(OutputStream os, char[] password) throws StreamCipherException, IOException {
		// The caller must close the returned stream; closing finishes the gzip trailer and the
		// cipher's final block, and flushes the buffered salt and data to os.
		OutputStream bos = new BufferedOutputStream(os);

		byte[] salt = new byte[SALT_SIZE];
		try {
			// A fresh random salt for each stream gives a different key every time, even for the
			// same password.
			SecureRandom.getInstance(PRNG_ALGORITHM).nextBytes(salt);
		} catch (NoSuchAlgorithmException e) {
			throw new StreamCipherException(e);
		}

		// The salt is written unencrypted ahead of the cipher data, where openDecryptedStream
		// expects to find it.
		bos.write(salt);

		Cipher cipher;
		try {
			byte[] keyBytes = deriveKey(password, salt);
			SecretKeySpec key = new SecretKeySpec(keyBytes, AES_ALGORITHM);

			// the IV is taken from the key bytes
			byte ivBytes[] = new byte[IV_SIZE];
			System.arraycopy(keyBytes, 0, ivBytes, 0, ivBytes.length);
			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		} catch (Exception e) {
			throw new StreamCipherException(e);
		}

		// Data written to the result is gzipped first and then encrypted.
		return new GZIPOutputStream(new CipherOutputStream(bos, cipher));
	}

	/* the key is the first KEY_SIZE bytes of the SHA-512 digest of the password chars followed by the salt */
	private static byte[] deriveKey(char[] password, byte[] salt) throws Exception {
		MessageDigest sha = MessageDigest.getInstance(DIGEST_ALGORITHM);

		// Each char becomes two bytes, high byte first, followed by the salt; for the password
		// "ab" and a 16-byte salt the buffer is 0x00 0x61 0x00 0x62 plus the salt, 20 bytes in
		// all.
		byte[] pwdSalt = new byte[password.length * 2 + salt.length];

		for (int i = 0; i < password.length; i++) {
			pwdSalt[i * 2] = (byte) (password[i] >> 8);
			pwdSalt[i * 2 + 1] = (byte) (password[i] & 0xff);
		}

		System.arraycopy(salt, 0, pwdSalt, password.length * 2, salt.length);
		sha.update(pwdSalt);

		byte[] aesKey = new byte[KEY_SIZE];
		// Only the first KEY_SIZE of the digest's 64 bytes are kept, which gives a 128-bit AES
		// key.
		System.arraycopy(sha.digest(), 0, aesKey, 0, aesKey.length);
		return aesKey;
	}
}
