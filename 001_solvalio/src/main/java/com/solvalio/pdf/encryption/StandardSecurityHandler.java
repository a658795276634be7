package com.solvalio.pdf.encryption;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.crypto.DigestAccumulator;
import com.solvalio.licensing.Rc4Cipher;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.LocaleStrings;

import java.security.SecureRandom;
import java.util.Arrays;

public class StandardSecurityHandler implements EncryptionHandler {

	/**
	 * Cipher used to encrypt/decrypt stream content (but not strings)
	 */
	private Cipher streamCipher;

	/**
	 * Crypt filter used to encrypt/decrypt strings within the document. This may be the same
	 * as streamCipher
	 */
	private Cipher stringCipher;

	private byte[] fileId;

	/**
	 * Encryption dictionary
	 */
	private PdfDictionary encryptDictionary;

	/**
	 * Filter in the encryption dictionary. Must be /Standard
	 */
	private static final String FILTER_KEY = "Filter"; //$NON-NLS-1$
	private static final PdfName STANDARD_FILTER = new PdfName("Standard"); //$NON-NLS-1$

	/**
	 * Version of the encryption algorithm.
	 */
	private static final String VERSION_KEY = "V"; //$NON-NLS-1$
	private static final PdfInteger VERSION_2 = new PdfInteger(2);
	private static final PdfInteger VERSION_4 = new PdfInteger(4);

	/**
	 * Revision used by the security handler.
	 */
	private static final String REVISION_KEY = "R"; //$NON-NLS-1$
	private static final PdfInteger REVISION_3 = new PdfInteger(3);
	private static final PdfInteger REVISION_4 = new PdfInteger(4);

	private static final String ENCRYPT_METADATA_KEY = "EncryptMetadata"; //$NON-NLS-1$

	/**
	 * Owner Key in the encryption dictionary
	 */
	private static final String OWNER_KEY = "O"; //$NON-NLS-1$

	/**
	 * User key in the encryption dictionary
	 */
	private static final String USER_KEY = "U"; //$NON-NLS-1$

	/**
	 * Permissions value in the encryption dictionary
	 */
	private static final String PERMISSIONS_KEY = "P"; //$NON-NLS-1$

	/**
	 * Length of the encryption key.
	 */
	private static final String LENGTH_KEY = "Length"; //$NON-NLS-1$
	private static final PdfInteger KEY_BITS_128 = new PdfInteger(128);

	// Interesting keys for crypt filters
	private static final String CRYPT_FILTERS_KEY = "CF"; //$NON-NLS-1$
	private static final String CRYPT_FILTER_METHOD_KEY = "CFM"; //$NON-NLS-1$
	private static final String STREAM_FILTER_KEY = "StmF"; //$NON-NLS-1$
	private static final String STRING_FILTER_KEY = "StrF"; //$NON-NLS-1$

	/**
	 * Flags indicating whether owner authentication was used
	 */
	private boolean ownerAuthenticated;

	/**
	 * Password padding from the PDF specification
	 */

	private final byte passwordPadding[] = { (byte) 0x28, (byte) 0xBF,
			(byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A,
			(byte) 0x41, (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56,
			(byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08, (byte) 0x2E,
			(byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68,
			(byte) 0x3E, (byte) 0x80, (byte) 0x2F, (byte) 0x0C, (byte) 0xA9,
			(byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A };

	public StandardSecurityHandler(PdfDictionary aEncryptDictionary, IPassword pswd, byte[] fileId) throws PDFException {
		this.fileId = fileId;
		ownerAuthenticated = false;
		encryptDictionary = aEncryptDictionary;

		PdfObject filter = aEncryptDictionary.get(FILTER_KEY);
		if (filter.isName(STANDARD_FILTER.getName())) {
			authenticate(pswd);
		} else {
			throw new PDFException("Unsupported encryption filter: " + filter.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Builds an encryption dictionary from a permissions object
	 * 
	 * @param ownerPswd Owner password
	 * @param userPswd User password
	 * @param permissions Permissions object used to set the permissions flag
	 * @param fileID File identifier
	 * @param encryptionMode Encryption mode: 0 for RC4 128 bit, 1 for AES 128 bit
	 */
	public StandardSecurityHandler(String ownerPswd, String userPswd,
			PDFPermissions permissions, byte[] fileID, int encryptionMode) {
		this.encryptDictionary = new EncryptDictionary();
		this.ownerAuthenticated = true;
		this.fileId = fileID;

		if (permissions == null) {
			permissions = new PDFPermissions();
		}

		// The two lowest bits of the permissions flag are cleared, bits 7-8
		// and the reserved bits 13-32 are set to 1
		int permFlag = permissions.getPermFlag();
		permFlag &= ~3;
		permFlag |= 0xfffff0c0;

		encryptDictionary.put(PERMISSIONS_KEY, new PdfInteger(permFlag));

		if (encryptionMode == 0) {
			encryptDictionary.put(VERSION_KEY, VERSION_2);
			encryptDictionary.put(REVISION_KEY, REVISION_3);
		} else {
			encryptDictionary.put(VERSION_KEY, VERSION_4);
			encryptDictionary.put(REVISION_KEY, REVISION_4);
		}
		encryptDictionary.put(FILTER_KEY, STANDARD_FILTER);
		encryptDictionary.put(LENGTH_KEY, KEY_BITS_128);

		byte encKey[] = buildEncryptionKey(ownerPswd, userPswd, permFlag,
				fileID);
		if (encryptionMode == 1) {
			streamCipher = new AESCipher(128, encKey);
			stringCipher = new AESCipher(128, encKey);

			PdfName cryptFilterMethod = new PdfName("StdCF"); //$NON-NLS-1$
			encryptDictionary.put(STREAM_FILTER_KEY, cryptFilterMethod);
			encryptDictionary.put(STRING_FILTER_KEY, cryptFilterMethod);

			// Create stream crypt filter
			PdfDictionary streamFilterDictionary = new PdfDictionary();
			streamFilterDictionary.put("Length", new PdfInteger(128)); //$NON-NLS-1$
			streamFilterDictionary.put("AuthEvent", new PdfName("DocOpen")); //$NON-NLS-1$ //$NON-NLS-2$
			streamFilterDictionary.put(CRYPT_FILTER_METHOD_KEY, new PdfName(
					"AESV2")); //$NON-NLS-1$

			PdfDictionary cryptFilterDictionary = new PdfDictionary();
			cryptFilterDictionary.put("StdCF", //$NON-NLS-1$
					streamFilterDictionary);
			encryptDictionary.put(CRYPT_FILTERS_KEY, cryptFilterDictionary);
		} else {
			streamCipher = new RC4Cipher(128, encKey);
			stringCipher = streamCipher;
		}
	}

	private byte[] buildEncryptionKey(String ownerPswd, String userPswd,
			int permissions, byte[] fileID) {
		
		// A null owner password is the user password. A null password falls back to the bare
		// padding array, which is the same as padding an empty password to 32 bytes.
		byte encOwnerPswd[] = passwordPadding;
		if (ownerPswd == null) {
			ownerPswd = userPswd;
		}
		if (ownerPswd != null) {
			encOwnerPswd = padPassword(ownerPswd.getBytes(), passwordPadding);
		}
		
		byte encUserPswd[] = passwordPadding;
		if (userPswd != null) {
			encUserPswd = padPassword(userPswd.getBytes(), passwordPadding);
		}

		DigestAccumulator digest = new DigestAccumulator();
		digest.append(encOwnerPswd);
		byte[] key = digest.digest();
		// The owner digest is rehashed 50 times over its first 16 bytes, giving the fixed 128-bit
		// key length this constructor always writes.
		key = hashRepeatedly(key, 16, 50);

		// Now we take the user key and encrypt it using the Owner key
		byte[] tmpKey = new byte[encUserPswd.length];
		Rc4Cipher cipherEngine = new Rc4Cipher(key, 0, 16);
		cipherEngine.crypt(encUserPswd, tmpKey);

		// Now we create the final Owner key - the encrypted user key is
		// encrypted 19 more times, each time with the Owner key XORed with
		// the iteration number
		byte[] ownerKey = encryptIterated(tmpKey, key, 16, 19);

		// The owner entry must be stored before the user key is derived, because the user key
		// digest includes these owner bytes.
		encryptDictionary.put(OWNER_KEY, new PDFString(ownerKey, PDFString.LITERAL));

		// Now we compute the user key - it is based on the created owner key
		DigestAccumulator userKeyDigest = new DigestAccumulator();
		userKeyDigest.append(encUserPswd);
		userKeyDigest.append(ownerKey);
		// Permissions go into the digest as four little-endian bytes. Example: 0xFFFFF0C4 becomes
		// C4 F0 FF FF.
		userKeyDigest.appendByte((byte) (permissions & 0xFF));
		userKeyDigest.appendByte((byte) ((permissions >> 8) & 0xFF));
		userKeyDigest.appendByte((byte) ((permissions >> 16) & 0xFF));
		userKeyDigest.appendByte((byte) (permissions >> 24));
		userKeyDigest.append(fileID);

		tmpKey = userKeyDigest.digest();
		byte[] encKey = hashRepeatedly(tmpKey, 16, 50);

		DigestAccumulator userKeyDigest2 = new DigestAccumulator();
		userKeyDigest2.append(passwordPadding);
		userKeyDigest2.append(fileID);
		Rc4Cipher cipherEngine2 = new Rc4Cipher(encKey,
				0, 16);
		byte[] cipherText2 = new byte[16];
		cipherEngine2.crypt(userKeyDigest2.digest(), cipherText2);

		byte[] userKey = encryptIterated(cipherText2, encKey, 16, 19);

		// The last 16 bytes of the user entry are arbitrary padding
		byte[] strKey = new byte[32];
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(strKey);

		System.arraycopy(userKey, 0, strKey, 0, 16);

		encryptDictionary.put(USER_KEY, new PDFString(strKey, PDFString.LITERAL));

		return encKey;
	}

	/**
	 * Pads a password to a string of length 32
	 * 
	 * @param passwd Password to pad
	 * @param padding Bytes used to fill up the password
	 * @return Padded password
	 */
	private byte[] padPassword(byte[] passwd, byte padding[]) {
		// The result is always exactly 32 bytes. Longer input is cut to its first 32 bytes, and
		// shorter input is filled from the start of padding. Example: a 5-byte password takes
		// padding bytes 0 to 26.
		byte[] encNote = new byte[32];

		if (passwd.length >= 32) {
			System.arraycopy(passwd, 0, encNote, 0, 32);
		} else { // See if user password padding must be used and append if
			// necessary
			System.arraycopy(passwd, 0, encNote, 0, passwd.length);
			System.arraycopy(padding, 0, encNote, passwd.length, (32 - passwd.length));
		}
		return encNote;
	}

	/**
	 * Indicates whether the empty password fails to authenticate as the user password
	 * @return True if the empty password is not accepted as user password, false otherwise
	 * @throws PDFException if the encryption dictionary cannot be read
	 */
	public boolean hasEmptyUserPassword() throws PDFException {
		// The padding array is used as the empty password: padding it again leaves it unchanged.
		if (validateUserPassword(passwordPadding) == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Indicates whether a password is required to set an arbitrary permissions object
	 * for the document
	 * @return True if the empty password is not accepted as owner password, false otherwise
	 * @throws PDFException if the encryption dictionary cannot be read
	 */
	public boolean needsPermissionsPassword() throws PDFException {
		if(checkOwnerPassword(passwordPadding) == null) {
			return true;
		} 
		
		return false;
	}

	/**
	 * Returns the current permissions object for the document
	 * 
	 * @return PDFPermissions object encapsulating the document permissions flag
	 * @throws PDFException
	 */
	public PDFPermissions getPermissions() throws PDFException {
		PDFPermissions permissions = null;
		if (getRevision() >= 3) {
			permissions = new PDFPermissions(getPermissionFlags(), ownerAuthenticated);
		} else {
			permissions = new LegacyPermissions(getPermissionFlags(), ownerAuthenticated);
		}

		return permissions;
	}

	/**
	 * Returns the permissions flag for the current document
	 * 
	 * @return Permissions flag
	 * @throws PDFException If an error occurs while reading the permissions flag
	 */
	public int getPermissionFlags() throws PDFException {
		return PdfUtil.toInt(encryptDictionary.get(PERMISSIONS_KEY));
	}

	/**
	 * Returns the encryption revision number used by the document
	 * @return Revision number
	 * @throws PDFException If an error occurs while reading the revision number
	 */
	public int getRevision() throws PDFException {
		return PdfUtil.toInt(encryptDictionary.get(REVISION_KEY));
	}

	private void authenticate(IPassword pswd) throws PDFException {
		// The empty password is tried first, so documents with no user password open without
		// asking, and the owner is then not marked authenticated.
		byte[] encryptionKey = validateUserPassword(passwordPadding);

		if (encryptionKey == null) {
			if (pswd == null) {
				throw new PDFPermissionException(LocaleStrings.getString("DocumentProtected")); //$NON-NLS-1$
			}
			
			String[] passwords = pswd.getPasswords();
			if (passwords != null) {
				// The loop stops at the first password that yields a key. Each password is tried
				// as owner first, so ownerAuthenticated reflects the password that succeeded.
				// Empty entries are skipped because the empty password was already tried.
				for (int i = 0; i < passwords.length && encryptionKey == null; i++) {
					if (passwords[i] != null && passwords[i].length() > 0) {
						String userPswd = passwords[i];
						encryptionKey = checkOwnerPassword(userPswd.getBytes());
						ownerAuthenticated = encryptionKey != null;
						if (encryptionKey == null) {
							encryptionKey = validateUserPassword(userPswd.getBytes());
						}
					}
				}
			}

			if (encryptionKey == null) {
				throw new PDFException(LocaleStrings.getString("InvalidPassword")); //$NON-NLS-1$
			}
		}

		// A missing Length reads as 0 and defaults to 40 bits, matching the 5-byte default used
		// when the key is derived.
		int keyLength = PdfUtil.toInt(encryptDictionary.get(LENGTH_KEY));
		if (keyLength == 0) {
			keyLength = 40;
		}

		int version = PdfUtil.toInt(encryptDictionary.get(VERSION_KEY));
		switch (version) {
		case 1: // Fall through
		case 2:
			useRc4Cipher(keyLength, encryptionKey);
			break;
		case 4:
			useCryptFilters(keyLength, encryptionKey);
			break;
		default:
			throw new PDFException("Unknown encryption algorithm: " + version); //$NON-NLS-1$
		}
	}

	public final boolean isOwnerAuthenticated() {
		return ownerAuthenticated;
	}

	public void checkPermissionsPassword(String pswd) throws PDFException {
		if (needsPermissionsPassword()) {
			if (pswd == null) {
				throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
			}
			
			byte encryptionKey[] = checkOwnerPassword(pswd.getBytes());
			if (encryptionKey == null) {
				throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
			}
		}
	}

	public boolean tryPermissionsPassword(String pswd) throws PDFException {
		if (needsPermissionsPassword()) {
			if (pswd == null) {
				throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
			}

			byte encryptionKey[] = checkOwnerPassword(pswd.getBytes());
			ownerAuthenticated = (encryptionKey != null);

			return ownerAuthenticated;
		}

		return true;
	}

	private byte[] checkOwnerPassword(byte[] pswd) throws PDFException {
		// Length is stored in bits, and the cipher key length is in bytes. Example: 128 becomes
		// 16, and a missing value becomes 5 bytes (40 bits).
		int keyLength = PdfUtil.toInt(encryptDictionary.get(LENGTH_KEY))/8;
		if (keyLength == 0) {
			keyLength = 5;
		}
		
		byte encNote[] = padPassword(pswd, passwordPadding);
		DigestAccumulator digestObj = new DigestAccumulator();
		digestObj.append(encNote, 0, 32);
		encNote = digestObj.digest();

		int revision = PdfUtil.toInt(encryptDictionary.get(REVISION_KEY));
		// For revision 3 and above the digest is repeated 50 times
		if (revision >= 3) {
			encNote = hashRepeatedly(encNote, keyLength, 50);
		}

		byte[] tmpEncryptKey;
		byte ownerByte[] = ((PDFString) encryptDictionary.get(OWNER_KEY)).getBytes();
		switch (revision) {
		case 2:
			Rc4Cipher cipherEngine = new Rc4Cipher(encNote, 0, keyLength);
			tmpEncryptKey = new byte[ownerByte.length];
			cipherEngine.crypt(ownerByte, tmpEncryptKey);
			tmpEncryptKey = validateUserKeyRev2(tmpEncryptKey);
			break;
		default: {
			// Compute the user byte array
			byte userBuf[] = ownerByte.clone();
			// This undoes the iterated owner encryption in reverse order, from XOR 19 down to 0,
			// recovering the padded user password. That password is then checked as a user
			// password.
			for (int i = 19; i >= 0; i--) {
				byte newKey[] = new byte[encNote.length];
				for (int j = 0; j < encNote.length; j++) {
					// Without parentheses, & binds tighter than ^, so this masks the byte to
					// 0..255 first and then XORs in the iteration number.
					newKey[j] = (byte) ((int) encNote[j] & 0x00FF ^ i);
				}
				cipherEngine = new Rc4Cipher(newKey, 0, keyLength);
				cipherEngine.crypt(userBuf, userBuf);
			}
			tmpEncryptKey = validateUserKeyRev3(userBuf);
			break;
			}
		}

		return tmpEncryptKey;
	}

	public int getKeyLength() throws PDFException {
		int len = PdfUtil.toInt(encryptDictionary.get(LENGTH_KEY));
		if (len == 0) {
			len = 40; // Default to 40 bits
		}

		return len;
	}

	/**
	 * Has an empty body; calling it changes nothing.
	 */
	public void onEncryptionSet(StandardSecurityHandler securityHandler, int mode, int keyLength) {
		
	}

	/**
	 * Each round hashes only the first keyLength bytes of the previous digest, so keyLength must
	 * not exceed the digest size.
	 */
	private byte[] hashRepeatedly(byte[] data, int keyLength, int numIters) {
		byte[] hValue = data;
		for (int i = 0; i < numIters; i++) {
			DigestAccumulator digest = new DigestAccumulator();
			digest.append(hValue, 0, keyLength);
			hValue = digest.digest();
		}
		return hValue;
	}

	private byte[] encryptIterated(byte[] data, byte key[], int keyLength,
			int numIters) {

		byte[] tmpData = new byte[data.length];
		System.arraycopy(data, 0, tmpData, 0, data.length);

		// The XOR values run from 1 to numIters. The unencrypted round with key XOR 0 is done by
		// the caller beforehand, so together these make the full chain.
		for (int i = 1; i <= numIters; i++) {
			byte newKey[] = new byte[key.length];
			for (int j = 0; j < key.length; j++) {
				newKey[j] = (byte) (key[j] & 0xff ^ i);
			}
			Rc4Cipher cipherEngine = new Rc4Cipher(newKey, 0, keyLength);
			cipherEngine.crypt(tmpData, tmpData);
		}

		return tmpData;
	}

	private byte[] validateUserPassword(byte[] pswd) throws PDFException {
		if (PdfUtil.toInt(encryptDictionary.get(REVISION_KEY)) >= 3) {
			return validateUserKeyRev3(pswd);
		}
		return validateUserKeyRev2(pswd);
	}

	private byte[] validateUserKeyRev2(byte[] pswd) throws PDFException {
		DigestAccumulator digestObj = new DigestAccumulator();
		byte[] encUser = padPassword(pswd, passwordPadding);
		digestObj.append(encUser, 0, 32);

		// Get Owner Key
		byte[] encOwner = ((PDFString) encryptDictionary.get(OWNER_KEY)).getBytes();
		encOwner = padPassword(encOwner, passwordPadding);
		digestObj.append(encOwner);

		// Get Permissions; convert into 4 byte little endian array
		int perms = PdfUtil.toInt(encryptDictionary.get(PERMISSIONS_KEY));
		for (int i = 0; i < 4; i++) {
			digestObj.appendByte((byte) perms);
			perms = perms >>> 8;
		}

		// Append file id
		if (fileId != null) {
			digestObj.append(fileId);
		}

		byte[] digest = digestObj.digest();

		byte[] pswdKey = ((PDFString) encryptDictionary.get(USER_KEY)).getBytes();
		// Decrypt the key so it can be compared
		Rc4Cipher cipherEngine = new Rc4Cipher(digest, 0, 5);
		byte[] cipherText = new byte[pswdKey.length];
		cipherEngine.crypt(pswdKey, cipherText);
		pswdKey = cipherText;

		// Compare the decrypted user key and the padding to see if they match
		if (Arrays.equals(pswdKey, passwordPadding)) {
			return digest;
		}

		return null;
	}

	private byte[] validateUserKeyRev3(byte[] pswd) throws PDFException {
		pswd = padPassword(pswd, passwordPadding);

		DigestAccumulator digest = new DigestAccumulator();
		digest.append(pswd, 0, 32);

		byte[] ownerKey = ((PDFString) encryptDictionary.get(OWNER_KEY)).getBytes();
		ownerKey = padPassword(ownerKey, passwordPadding);
		digest.append(ownerKey);

		int permFlags = PdfUtil.toInt(encryptDictionary.get(PERMISSIONS_KEY));
		digest.appendByte((byte) (permFlags & 0xFF));
		digest.appendByte((byte) ((permFlags >> 8) & 0xFF));
		digest.appendByte((byte) ((permFlags >> 16) & 0xFF));
		digest.appendByte((byte) ((permFlags >> 24)));

		if (fileId != null) {
			digest.append(fileId);
		}

		// When metadata is left unencrypted, four 0xFF bytes join the digest. Omitting them would
		// derive a different key and reject valid passwords.
		boolean encryptMetaData = true;
		PdfBoolean encMD = (PdfBoolean) encryptDictionary.get(ENCRYPT_METADATA_KEY);
		if (encMD != null) {
			encryptMetaData = encMD.booleanValue();
		}
		if (!encryptMetaData) {
			digest.appendByte((byte) 0xff);
			digest.appendByte((byte) 0xff);
			digest.appendByte((byte) 0xff);
			digest.appendByte((byte) 0xff);
		}

		byte[] digestArr = digest.digest();

		int keyLength = PdfUtil.toInt(encryptDictionary.get(LENGTH_KEY))/8;
		// set the default length to 40.
		if (keyLength == 0) {
			keyLength = 5;
		}

		digestArr = hashRepeatedly(digestArr, keyLength, 50);
		byte[] pswdKey = new byte[keyLength];
		System.arraycopy(digestArr, 0, pswdKey, 0, keyLength);

		// Also Get the key that will be used to generate the user password
		DigestAccumulator userKeyDigest = new DigestAccumulator();
		userKeyDigest.append(passwordPadding);
		if (fileId != null) {
			userKeyDigest.append(fileId);
		}

		Rc4Cipher cipherEngine = new Rc4Cipher(pswdKey, 0,
				keyLength);
		byte[] cipherText = new byte[16];
		cipherEngine.crypt(userKeyDigest.digest(), cipherText);

		byte[] tmpUserKey = encryptIterated(cipherText, pswdKey, keyLength, 19);

		// Only the first 16 bytes of the stored user key are compared
		byte[] storedUserKey = ((PDFString) encryptDictionary.get(USER_KEY)).getBytes();
		byte[] storedUserKeyPrefix = new byte[16];
		// This throws if the stored user entry is shorter than 16 bytes.
		System.arraycopy(storedUserKey, 0, storedUserKeyPrefix, 0, 16);

		if (Arrays.equals(tmpUserKey, storedUserKeyPrefix)) {
			return pswdKey;
		} else {
			return null;
		}
	}

	public Cipher getStreamCipher() {
		return streamCipher;
	}

	public Cipher getStringCipher() {
		return stringCipher;
	}

	private void useRc4Cipher(int keyBits, byte[] encKey) {
		streamCipher = new RC4Cipher(keyBits, encKey);
		stringCipher = streamCipher;
	}

	private void useCryptFilters(int keyBits, byte[] encKey)
			throws PDFException {
		PdfDictionary cryptFilterDict = (PdfDictionary) encryptDictionary
				.get(CRYPT_FILTERS_KEY);
		if (cryptFilterDict == null) {
			throw new PDFException("Missing CF dictionary."); //$NON-NLS-1$
		}

		streamCipher = createCipherForFilter(STREAM_FILTER_KEY, cryptFilterDict,
				encKey);
		stringCipher = createCipherForFilter(STRING_FILTER_KEY, cryptFilterDict,
				encKey);
	}

	private Cipher createCipherForFilter(String filterKey, PdfDictionary cfDict,
			byte[] encKey) throws PDFException {
		PdfName cryptFilterMethod = (PdfName) encryptDictionary.get(filterKey);
		if (cryptFilterMethod == null
				|| cryptFilterMethod.getName().equalsIgnoreCase("Identity")) { //$NON-NLS-1$
			// A missing filter name or Identity leaves that content unencrypted.
			return new IdentityCipher(); // Identity Crypt Filter
		}

		// Must be a standard crypt filter
		PdfDictionary streamFilterDict = (PdfDictionary) cfDict.get(cryptFilterMethod.getName());
		if (streamFilterDict == null) {
			throw new PDFException("Missing filter dictionary: " + cryptFilterMethod.getName()); //$NON-NLS-1$
		}

		int keyLen = PdfUtil.toInt(streamFilterDict.get("Length")); //$NON-NLS-1$
		// A value of 16 is taken as a byte count and mapped to 128 bits. A missing value also
		// becomes 128.
		if (keyLen == 0 || keyLen == 16) {
			keyLen = 128;
		}

		PdfName method = (PdfName) streamFilterDict.get(CRYPT_FILTER_METHOD_KEY);
		if (method == null || method.isName("None")) { //$NON-NLS-1$
			return new IdentityCipher();
		} else if (method.isName("V2")) { //$NON-NLS-1$
			return new RC4Cipher(keyLen, encKey);
		} else if (method.isName("AESV2")) { //$NON-NLS-1$
			return new AESCipher(keyLen, encKey);
		} else {
			throw new PDFException("Unrecognized encryption method: " + method.getName()); //$NON-NLS-1$
		}
	}

	public PdfDictionary getEncryptDictionary() {
		return encryptDictionary;
	}
}
