/*
 * Answers the script's identity properties from one Properties table handed to jsConstructor; each
 * getter looks up one fixed key.
 */
package com.solvalio.pdf.javascript;

import java.util.Properties;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script's 'identity' object, built from the identity properties that the host set on the
 * JavaScript settings (keys name, loginName, email, corporation).
 */
public class Identity extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so every getter returns null until a table is given.
	 */
	private Properties m_Props = new Properties();

	public Identity() {
	}

	public void jsConstructor(Object props) {
		// Any other argument, null included, keeps the current table.
		if (props instanceof Properties) {
			m_Props = (Properties) props;
		}
	}

	@Override
	public String getClassName() {
		return "Identity";
	}

	public String jsGet_name() {
		return m_Props.getProperty("name");
	}

	public String jsGet_loginName() {
		return m_Props.getProperty("loginName");
	}

	public String jsGet_email() {
		return m_Props.getProperty("email");
	}

	public String jsGet_corporation() {
		return m_Props.getProperty("corporation");
	}
}
