/*
 * Keeps, next to the properties that scripts add, a set of variable names marked persistent.
 * setPersistent adds or removes a name, and isPersistent lets Java code ask about one. Only names
 * are kept here, not values.
 */
package com.solvalio.pdf.javascript;

import java.util.HashSet;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script's 'global' object, shared by every document: scripts put their own properties on
 * it. Names given to setPersistent are remembered as persistent for the session.
 */
public class Global extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private final HashSet<String> m_Persistent = new HashSet<String>();

	public Global() {
	}

	public void jsConstructor() {
	}

	@Override
	public String getClassName() {
		return "Global";
	}

	/**
	 * Marking a name twice has no further effect, and unmarking a name that was never marked does
	 * nothing.
	 */
	public void jsFunction_setPersistent(String cVariable, boolean bPersist) {
		if (bPersist) {
			m_Persistent.add(cVariable);
		} else {
			m_Persistent.remove(cVariable);
		}
	}

	public boolean isPersistent(String cVariable) {
		return m_Persistent.contains(cVariable);
	}
}
