/*
 * Collects the results of one signature check: the checker sets each flag as a step completes and
 * adds messages, and readers combine the flags through isAllValid, isNotValid and getSmallIcon
 * into valid, invalid or undecided. All flags start false, so an untested or half-filled object
 * counts as neither valid nor invalid. reset lets one instance be reused for a fresh check, and
 * setException keeps the first failure so a later one cannot hide its cause.
 */
package com.solvalio.pdf;

import com.solvalio.pdfNotes.icons.CheckIcon;
import com.solvalio.pdfViewer.icons.CancelIcon;
import com.solvalio.pdfViewer.icons.WarningIcon;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

/**
 * The outcome of checking one signature: whether it was checked at all, whether the signature
 * object and the digest over the signed byte ranges hold, what the certificate chain checks
 * gave, and the exception that stopped the check, if any.
 */
public class SignatureValidity {
	private boolean tested;
	private boolean validSignatureObject;
	private boolean validSignatureHash;
	private boolean contentAppended;
	private boolean validExpiration;
	private boolean validCertificateChain;
	private boolean validRevocationList;
	private boolean trustedChain;
	private boolean tsTrustedChain;
	private Throwable exception;
	private String exceptionMessage;
	/**
	 * A Vector, whose methods are synchronized; reset clears this same list rather than replacing
	 * it, so a list held from getValidationMessages empties too.
	 */
	private List<String> validationMessages = new Vector<String>();

	/**
	 * Clears every result, before a new check.
	 */
	public void reset() {
		tested = false;
		validSignatureObject = false;
		validSignatureHash = false;
		contentAppended = false;
		validExpiration = false;
		validCertificateChain = false;
		validRevocationList = false;
		trustedChain = false;
		tsTrustedChain = false;
		exception = null;
		exceptionMessage = null;
		validationMessages.clear();
	}

	/**
	 * Valid: checked, the signature and its digest hold, and the chain is sound, unexpired,
	 * unrevoked and trusted.
	 */
	public boolean isAllValid() {
		// contentAppended and tsTrustedChain take no part here or in isNotValid.
		return tested && exception == null && validSignatureObject && validSignatureHash && validCertificateChain && validExpiration
				&& validRevocationList && trustedChain;
	}

	/**
	 * Not valid: checked, and the signature, its digest or the chain failed, or the check threw.
	 * A sound signature whose signer is only untrusted or expired is neither valid nor invalid.
	 */
	public boolean isNotValid() {
		// Example: tested, with object, hash, chain and revocation all true but trustedChain
		// false, is neither valid nor invalid, so getSmallIcon shows the warning icon.
		return tested && (exception != null || !validSignatureObject || !validSignatureHash || !validCertificateChain || !validRevocationList);
	}

	public Icon getSmallIcon() {
		// The two tests never both hold, since isAllValid needs every flag that isNotValid tests;
		// an untested result fails both and gets the warning icon. A new icon is made on each
		// call.
		if (isAllValid()) {
			return new CheckIcon(16, true);
		} else if (isNotValid()) {
			return new CancelIcon(16);
		}
		return new WarningIcon(16);
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	public boolean isValidSignatureObject() {
		return validSignatureObject;
	}

	public void setValidSignatureObject(boolean validSignatureObject) {
		this.validSignatureObject = validSignatureObject;
	}

	public boolean isValidSignatureHash() {
		return validSignatureHash;
	}

	public void setValidSignatureHash(boolean validSignatureHash) {
		this.validSignatureHash = validSignatureHash;
	}

	/**
	 * True when the file goes on past the signed byte ranges: content added after signing.
	 */
	public boolean isContentAppended() {
		return contentAppended;
	}

	public void setContentAppended(boolean contentAppended) {
		this.contentAppended = contentAppended;
	}

	public boolean isValidExpiration() {
		return validExpiration;
	}

	public void setValidExpiration(boolean validExpiration) {
		this.validExpiration = validExpiration;
	}

	public boolean isValidCertificateChain() {
		return validCertificateChain;
	}

	public void setValidCertificateChain(boolean validCertificateChain) {
		this.validCertificateChain = validCertificateChain;
	}

	public boolean isValidRevocationList() {
		return validRevocationList;
	}

	public void setValidRevocationList(boolean validRevocationList) {
		this.validRevocationList = validRevocationList;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}

	public void setTrustedChain(boolean trustedChain) {
		this.trustedChain = trustedChain;
	}

	/**
	 * Whether the chain of the timestamp authority's certificate is trusted.
	 */
	public boolean isTSTrustedChain() {
		return tsTrustedChain;
	}

	public void setTSTrustedChain(boolean tsTrustedChain) {
		this.tsTrustedChain = tsTrustedChain;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * The message given with the exception, followed by the exception's own message.
	 */
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	/**
	 * Records what stopped the check; the first exception recorded is kept.
	 */
	public void setException(Throwable exception, String message) {
		// Once an exception is stored, later calls are ignored; a call with a null exception
		// stores only the message and leaves later calls free to overwrite it.
		if (this.exception != null) {
			return;
		}
		this.exception = exception;
		if (exception != null && exception.getMessage() != null) {
			// E.g. the message "Certificate chain check failed." and an exception message
			// "expired" give "Certificate chain check failed. expired".
			exceptionMessage = message + " " + exception.getMessage();
		} else {
			exceptionMessage = message;
		}
	}

	public List<String> getValidationMessages() {
		return validationMessages;
	}

	public void addValidationMessage(String message) {
		validationMessages.add(message);
	}
}
