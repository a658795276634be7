package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureSettings;
import com.solvalio.pdf.SignatureValidity;

import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class CertificateChainValidator {
	public static Vector buildChain(X509Certificate signingCert, CertStore certs ) throws CertStoreException, PDFException {
		Vector chain = new Vector();
		chain.add( signingCert );
		
		Hashtable certsTable = indexCertificatesBySubject( certs );
		
		X509Certificate currentCert = signingCert;
		
		while( currentCert != null ) {
			X509Certificate issuerCert = null;
			
			// A self-signed certificate, or one with no issuer, ends the walk. This stops the loop
			// when a root is reached.
			if( currentCert.getIssuerX500Principal() == null ||
					currentCert.getIssuerX500Principal().equals( currentCert.getSubjectX500Principal() )) {  // search is over when we find a self-signed cert
				break;
			}
			
			// Lookup is by issuer name only, so if the store holds two certificates with one
			// subject, the last one indexed wins.
			issuerCert = (X509Certificate) certsTable.get( currentCert.getIssuerX500Principal() );
			if( issuerCert != null && !chain.contains( issuerCert ) ) {
				chain.add( issuerCert );
			} else {
				// A missing or already listed issuer ends the chain early. The chain returned may stop short of a
				// root, and it always holds at least the signing certificate.
				break;   // we've reached the end of the chain or we don't have the certificates to verify the next level.
			}
			
			currentCert = issuerCert;
		}
		
		return chain;
	}
	
	
	private static Hashtable indexCertificatesBySubject( CertStore certStore ) throws CertStoreException {
		Hashtable certsTable = new Hashtable();
		// Passing a null selector returns every certificate in the store.
		Collection tempCerts = certStore.getCertificates( null );
		
		if( tempCerts != null ) {
			Iterator certsIter = tempCerts.iterator();
			
			while( certsIter.hasNext() ) {
				X509Certificate cert = (X509Certificate) certsIter.next();
				certsTable.put( cert.getSubjectX500Principal(), cert );
			}
		}
		
		return certsTable;
	}


	/**
	 * Validate a cert chain
	 * 
	 * @param chain Certificates ordered from the signing certificate up to its issuers
	 * @param certs Certificate store whose revocation lists are checked
	 * @param crls Additional revocation lists, may be null
	 * @param sigValidity Receives the results of the validation
	 */
	public static void validateChain( Vector chain, CertStore certs, Vector crls, SignatureValidity sigValidity ) {
		Hashtable trustedCerts = SignatureSettings.getTrustedCertificates();
		boolean rootFoundInChain = false;
		
		// All checks start as passed and are only ever cleared, so any single failure in the chain
		// sticks. Trust starts as false and is only ever set.
		sigValidity.setValidExpiration( true );
		sigValidity.setValidCertificateChain( true );
		sigValidity.setValidRevocationList( true );
		sigValidity.setTrustedChain( false );
		
		// Check the certificate validity from the bottom up.
		for( int k = 0; k < chain.size(); k++ ) {
			X509Certificate cert = (X509Certificate) chain.get( k );
			
			try {
				cert.checkValidity();
			} catch( CertificateException cex ) {
				sigValidity.setValidExpiration( false );
			}

			// Verify the certificate.
			try {
				// Each certificate is verified against the next one's key. Only the last one, if
				// self-signed, is verified against its own key, and only then does it count as a
				// root.
				if( k + 1 < chain.size() ) {
					cert.verify( ((X509Certificate) chain.get( k + 1 )).getPublicKey() );
				} else {
					// Check if self signed.
					if( cert.getSubjectX500Principal().equals( cert.getIssuerX500Principal() ) ) {
						cert.verify( cert.getPublicKey() );
						rootFoundInChain = true;
					}
				}
			} catch( GeneralSecurityException gse ) {
				sigValidity.setValidCertificateChain( false );
				sigValidity.setException( gse, "Error Verifying Certificate." );
			}
			
			// Check the revocation lists.
			try {
				// Every CRL in the store is checked against every certificate. A single revocation
				// anywhere clears the flag.
				Collection revocationList = certs.getCRLs( null );
				if( revocationList != null && revocationList.size() > 0 ) {
					Iterator revocationListIter = revocationList.iterator();
					while( revocationListIter.hasNext() ) {
						CRL crl = (CRL) revocationListIter.next();
						if( crl.isRevoked( cert ) ) {
							sigValidity.setValidRevocationList( false );
						}
					}
				}
				
				if( crls != null ) {
					for( int i = 0; i < crls.size(); i++ ) {
						if( ((CRL) crls.get( i )).isRevoked( cert ) ) {
							sigValidity.setValidRevocationList( false );
						}
					}
				}
			} catch( CertStoreException e ) {
				sigValidity.setValidCertificateChain( false );
				sigValidity.setException( e, "Error Reading CRL for Signature." );
			}
			
			
			// check if a trusted certificate is in the chain
			X509Certificate trustCert = (X509Certificate) trustedCerts.get( SignatureSettings.getUniqueIdentifier( cert ) );
			// A trusted match needs the same identifier, serial number and signature bytes, so a
			// different certificate that only shares an identifier is not trusted.
			if( trustCert != null && trustCert.getSerialNumber().equals( cert.getSerialNumber() ) && Arrays.equals( trustCert.getSignature(), cert.getSignature() ) ) {
			    sigValidity.setTrustedChain( true );
			}
		}
			
		// The last certificate is re-checked only when no trust was found and the chain has no
		// self-signed root. If it matches, it repeats the in-loop check on the same certificate,
		// so the result cannot change. This throws on an empty chain.
		if( !sigValidity.isTrustedChain() && !rootFoundInChain ) {
			X509Certificate cert = (X509Certificate) chain.get( chain.size() - 1 );
			
			// check if the root certificate is trusted.
		    X509Certificate trustCert = (X509Certificate) trustedCerts.get( SignatureSettings.getUniqueIdentifier( cert ) );
			if( trustCert != null && trustCert.getSerialNumber().equals( cert.getSerialNumber() ) && Arrays.equals( trustCert.getSignature(), cert.getSignature() ) ) {
			    sigValidity.setTrustedChain( true );
			}
		}
	}
}
