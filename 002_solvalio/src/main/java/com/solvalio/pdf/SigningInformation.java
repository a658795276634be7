/*
 * Gathers what a signer needs: the constructor pulls the private key and certificate chain from a
 * key store and fails at once when either is missing, and setters add the optional format, texts,
 * dictionary entries, certification level and timestamp server. Defaults are a PKCS#7 signature,
 * no certification, DocMDP level 2 and no timestamp. The signing code reads everything back
 * through the getters.
 */
package com.solvalio.pdf;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Map;

/**
 * What a signature is made with and how it is encoded: the signer's private key and certificate
 * chain from a key store, the format, the optional reason, location and contact details, extra
 * entries for the signature dictionary, whether it certifies the document, and an optional
 * timestamp server.
 */
public class SigningInformation {

	/**
	 * A detached PKCS#7 signature (SubFilter adbe.pkcs7.detached).
	 */
	public static final int FORMAT_PKCS7 = 0;

	/**
	 * A detached CAdES signature as PAdES asks for (SubFilter ETSI.CAdES.detached).
	 */
	public static final int FORMAT_PADES = 1;

	private PrivateKey privateKey;
	private Certificate[] certificateChain;
	private int signatureFormat = FORMAT_PKCS7;
	private String reason;
	private String location;
	private String contactInformation;
	private Map customProperties;
	private boolean certifyingSignature;
	private int permissions = 2;
	private String timestampServer;

	/**
	 * Takes the private key and certificate chain stored under alias.
	 *
	 * @throws PDFException when alias holds no private key or no certificate
	 * @throws GeneralSecurityException when the key cannot be read with password
	 */
	public SigningInformation(KeyStore keyStore, String alias, String password) throws PDFException, GeneralSecurityException {
		// A null password is passed as a null char array, not an empty one; KeyStore.getKey
		// returns null for an absent alias, which the instanceof test below turns into a
		// PDFException.
		Key key = keyStore.getKey(alias, password != null ? password.toCharArray() : null);
		// Also rejects a secret key stored under the alias, which is a Key but not a PrivateKey.
		if (!(key instanceof PrivateKey)) {
			throw new PDFException("No private key is stored under " + alias + ".");
		}
		Certificate[] chain = keyStore.getCertificateChain(alias);
		// With no chain under the alias, the single certificate becomes a one-element chain, so
		// certificateChain always has at least one entry and getSignerCertificate can read index
		// 0.
		if (chain == null || chain.length == 0) {
			Certificate cert = keyStore.getCertificate(alias);
			if (cert == null) {
				throw new PDFException("No certificate is stored under " + alias + ".");
			}
			chain = new Certificate[] { cert };
		}
		privateKey = (PrivateKey) key;
		certificateChain = chain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * The signer's certificate first, then its issuers.
	 */
	public Certificate[] getCertificateChain() {
		// Returns the stored array itself, so a caller that changes its elements changes the chain
		// the signer uses.
		return certificateChain;
	}

	public Certificate getSignerCertificate() {
		return certificateChain[0];
	}

	/**
	 * FORMAT_PKCS7 (the default) or FORMAT_PADES.
	 */
	public int getSignatureFormat() {
		return signatureFormat;
	}

	public void setSignatureFormat(int signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	/**
	 * Extra text entries of the signature dictionary, by name; null when none were set.
	 */
	public Map getCustomProperties() {
		return customProperties;
	}

	/**
	 * The map is made on first use; Hashtable throws NullPointerException on a null key or value,
	 * and a repeated key replaces the earlier value.
	 */
	public void setCustomProperty(String key, String value) {
		if (customProperties == null) {
			customProperties = new Hashtable();
		}
		customProperties.put(key, value);
	}

	/**
	 * A certifying signature carries a DocMDP reference with getPermissions as the level of
	 * changes allowed after it.
	 */
	public boolean isCertifyingSignature() {
		return certifyingSignature;
	}

	public void setCertifyingSignature(boolean certifyingSignature) {
		this.certifyingSignature = certifyingSignature;
	}

	/**
	 * The DocMDP level: 1 no changes, 2 (the default) form filling and signing, 3 also
	 * annotations.
	 */
	public int getPermissions() {
		return permissions;
	}

	public void setPermissions(int permissions) {
		this.permissions = permissions;
	}

	/**
	 * The URL of an RFC 3161 timestamp server whose token is added to the signature; null for
	 * none.
	 */
	public String getTimestampServer() {
		return timestampServer;
	}

	public void setTimestampServer(String timestampServer) {
		this.timestampServer = timestampServer;
	}
}
