package com.solvalio.pdf.javascript;

import com.solvalio.pdf.form.field.SignatureField2;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class SignatureInfo extends ScriptableObject {
	private SignatureField2 m_Field;

	@Override
	public String getClassName() {
		return "SignatureInfo";
	}

	
	/**
	 * JavaScript SignatureInfo constructor
	 * 
	 * @param f
	 *            Signature field object
	 */
	public void jsConstructor(Object f) {
		// The argument must be a SignatureField2.
		m_Field = (SignatureField2) f;
	}


	// getters

	/**
	 * Gets Date of signature
	 * 
	 * @return Date
	 */
	public Object jsGet_date() {
		Date d = m_Field.getSignDateTime();
		// A missing sign date gives null. Otherwise the Date is wrapped in this object's parent
		// scope.
		if (d != null) {
			return Context.javaToJS(d, this.getParentScope());
		} else {
			return null;
		}
	}

	
	/**
	 * Gets reason for signing
	 * 
	 * @return String
	 */
	public Object jsGet_reason() {
		return m_Field.getSignReason();
	}

}
