/*
 * Holds, for one action on a document, three independent flags telling which permission sources
 * forbid it. The values are fixed when the object is made and only read afterwards, so any
 * combination, including none, can be represented.
 */
package com.solvalio.pdf.permissions;

/**
 * Which of the three sources of a document's permissions keep one action from being done: the
 * permissions of its password security, the certification signature's DocMDP level, and its
 * usage rights.
 */
public class Restrictions {
	private final boolean byPassword;
	private final boolean byDocMDP;
	private final boolean byUsageRights;

	public Restrictions(boolean byPassword, boolean byDocMDP, boolean byUsageRights) {
		this.byPassword = byPassword;
		this.byDocMDP = byDocMDP;
		this.byUsageRights = byUsageRights;
	}

	public boolean isRestrictedByPasswordPermissions() {
		return byPassword;
	}

	public boolean isRestrictedByDocMDPPermissions() {
		return byDocMDP;
	}

	public boolean isRestrictedByUsageRightsPermissions() {
		return byUsageRights;
	}
}
