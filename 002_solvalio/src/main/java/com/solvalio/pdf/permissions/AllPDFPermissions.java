/*
 * Combines three independent checks — the password permission bits, the certification level and
 * the usage rights — and allows an action only when all three do. Each action method asks small
 * helpers per source. passwordGrants settles the password side at once when there is no encryption
 * or an owner override applies; otherwise the helpers test bits. The docMDP helpers compare the
 * level, and usageRights is consulted directly. Changing the document and changing annotations go
 * through Restrictions objects, so callers can also learn which sources refuse. The overrides
 * without an argument pass ownerOverrides as false.
 */
package com.solvalio.pdf.permissions;

import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.encryption.LegacyPermissions;

/**
 * All that a document allows, from its three sources: the permissions of its password security
 * (the P entry, see {@link PDFPermissions}), the DocMDP level of a certification signature, and
 * the usage rights of a usage rights signature. An action is allowed when each source allows it.
 * <p>
 * The methods that take <code>ownerOverrides</code> let an entered owner password grant all
 * that the password permissions would refuse; it does not lift what a signature restricts. The
 * members inherited from PDFPermissions tell the password security's flag.
 */
public class AllPDFPermissions extends PDFPermissions {
	/**
	 * Bits of the P entry beside those of PDFPermissions, numbered from 1: bit 4 modify the
	 * contents, bit 11 assemble the document (revision 3 and later).
	 */
	private static final int MODIFY_CONTENTS = 1 << 3;
	private static final int ASSEMBLE_DOCUMENT = 1 << 10;

	/**
	 * Null means unencrypted. Every password helper calls passwordGrants first, which returns true
	 * for null, so passwordBit and the calls on passwordPermissions are reached only when it is
	 * set.
	 */
	private final PDFPermissions passwordPermissions;
	private final int docMDPLevel;
	private final UsageRights usageRights;

	/**
	 * The rights a usage rights signature grants (the transform parameters of its /UR3 entry):
	 * a document that has them may only be changed within them, or the signature breaks. They
	 * never allow changing the contents of pages or their order; printing and copying text are
	 * not theirs to restrict.
	 */
	public static class UsageRights extends PDFPermissions {
		private final boolean createModifyFields;

		/**
		 * @param annotations whether annotations may be created, changed and deleted (/Annots)
		 * @param fillFormFields whether form fields may be filled in and signed (/Form /FillIn)
		 * @param createModifyFields whether form fields may be added and deleted (/Form /Add)
		 */
		public UsageRights(boolean annotations, boolean fillFormFields, boolean createModifyFields) {
			// Print and text extraction are always set because usage rights do not restrict them;
			// the other two bits follow the arguments. The owner-password flag is false.
			super(PRINT | EXTRACT_TEXT_GRAPHICS | (annotations ? MODIFY_ANNOTATIONS : 0) | (fillFormFields ? FILL_FORM_FIELDS : 0), false);
			this.createModifyFields = createModifyFields;
		}

		/**
		 * Filling in follows its own right alone; the annotation right does not include it.
		 */
		@Override
		public boolean isFillFormFieldsAllowed() {
			return isSet(FILL_FORM_FIELDS);
		}

		boolean isModifyAnnotsAllowed() {
			return isSet(MODIFY_ANNOTATIONS);
		}

		boolean isCreateModifyFieldsAllowed() {
			return createModifyFields;
		}
	}

	/**
	 * @param passwordPermissions the permissions of the password security, null when the
	 *            document is not encrypted (everything allowed)
	 * @param docMDPLevel the /P value of the certification signature's DocMDP transform: 1 no
	 *            changes, 2 filling in forms and signing, 3 also annotations; 0 when the
	 *            document is not certified
	 * @param usageRights the usage rights, null when the document has none
	 */
	public AllPDFPermissions(PDFPermissions passwordPermissions, int docMDPLevel, UsageRights usageRights) {
		// The inherited flag is the password security's P value, or that of a default
		// PDFPermissions when the document is unencrypted. The owner flag requires a password
		// security.
		super(passwordPermissions == null ? new PDFPermissions().getPermFlag() : passwordPermissions.getPermFlag(),
				passwordPermissions != null && passwordPermissions.ownerPasswordEntered());
		this.passwordPermissions = passwordPermissions;
		this.docMDPLevel = docMDPLevel;
		this.usageRights = usageRights;
	}

	/**
	 * The usage rights of the document, null when it has none.
	 */
	public UsageRights getUsageRightsPermissions() {
		return usageRights;
	}

	// ---- password permissions

	private boolean passwordGrants(boolean ownerOverrides) {
		// True when there is no password security, or when the caller permits an override and the
		// owner password was entered.
		return passwordPermissions == null || (ownerOverrides && passwordPermissions.ownerPasswordEntered());
	}

	private boolean passwordBit(int bit) {
		return (passwordPermissions.getPermFlag() & bit) != 0;
	}

	private boolean passwordAllowsChange(boolean ownerOverrides) {
		return passwordGrants(ownerOverrides) || passwordBit(MODIFY_CONTENTS);
	}

	private boolean passwordAllowsAnnots(boolean ownerOverrides) {
		return passwordGrants(ownerOverrides) || passwordBit(MODIFY_ANNOTATIONS);
	}

	/**
	 * Bit 11 allows assembling even when bit 4 is clear; revision 2 has no bit 11, so there bit 4
	 * alone decides.
	 */
	private boolean passwordAllowsAssemble(boolean ownerOverrides) {
		if (passwordGrants(ownerOverrides) || passwordBit(MODIFY_CONTENTS))
			return true;
		// Example: a P value with bit 11 set and bit 4 clear allows assembling, unless
		// passwordPermissions is a LegacyPermissions.
		return !(passwordPermissions instanceof LegacyPermissions) && passwordBit(ASSEMBLE_DOCUMENT);
	}

	/**
	 * Creating or changing form fields needs bit 6 together with bit 4.
	 */
	private boolean passwordAllowsFields(boolean ownerOverrides) {
		// Example: bit 6 set with bit 4 clear allows annotations but not field changes.
		return passwordGrants(ownerOverrides) || (passwordBit(MODIFY_ANNOTATIONS) && passwordBit(MODIFY_CONTENTS));
	}

	// ---- certification (DocMDP)

	private boolean docMDPAllowsChange() {
		// Any certification forbids general changes; only level 0, an uncertified document, allows
		// them.
		return docMDPLevel == 0;
	}

	private boolean docMDPAllowsFill() {
		// Level 1 forbids filling in. Any level of 2 or more allows it, and any level of 3 or more
		// also allows annotations.
		return docMDPLevel == 0 || docMDPLevel >= 2;
	}

	private boolean docMDPAllowsAnnots() {
		return docMDPLevel == 0 || docMDPLevel >= 3;
	}

	// ---- the actions

	public boolean isPrintAllowed(boolean ownerOverrides) {
		// Only the password security can refuse printing; certification and usage rights are not
		// consulted. The same holds for extraction below.
		return passwordGrants(ownerOverrides) || passwordPermissions.isPrintAllowed();
	}

	@Override
	public boolean isPrintAllowed() {
		return isPrintAllowed(false);
	}

	public boolean isExtractTextGraphicsAllowed(boolean ownerOverrides) {
		return passwordGrants(ownerOverrides) || passwordPermissions.isExtractTextGraphicsAllowed();
	}

	@Override
	public boolean isExtractTextGraphicsAllowed() {
		return isExtractTextGraphicsAllowed(false);
	}

	/**
	 * Changing the document: its page contents, and anything not covered by the other actions.
	 */
	public boolean isChangeDocumentAllowed(boolean ownerOverrides) {
		Restrictions r = getChangeDocumentRestrictions(ownerOverrides);
		return !r.isRestrictedByPasswordPermissions() && !r.isRestrictedByDocMDPPermissions()
				&& !r.isRestrictedByUsageRightsPermissions();
	}

	public Restrictions getChangeDocumentRestrictions(boolean ownerOverrides) {
		// Any usage rights at all block general changes, whatever rights they grant.
		return new Restrictions(!passwordAllowsChange(ownerOverrides), !docMDPAllowsChange(), usageRights != null);
	}

	/**
	 * Inserting, deleting and turning pages.
	 */
	public boolean isAssembleDocumentAllowed(boolean ownerOverrides) {
		// Assembling also needs an uncertified document without usage rights, on top of the
		// password check.
		return passwordAllowsAssemble(ownerOverrides) && docMDPAllowsChange() && usageRights == null;
	}

	/**
	 * Adding, changing and deleting annotations.
	 */
	public boolean isModifyAnnotsAllowed(boolean ownerOverrides) {
		Restrictions r = getModifyAnnotsRestrictions(ownerOverrides);
		return !r.isRestrictedByPasswordPermissions() && !r.isRestrictedByDocMDPPermissions()
				&& !r.isRestrictedByUsageRightsPermissions();
	}

	public Restrictions getModifyAnnotsRestrictions(boolean ownerOverrides) {
		// Usage rights restrict annotations only when they lack the annotation right; without
		// usage rights this source never restricts.
		return new Restrictions(!passwordAllowsAnnots(ownerOverrides), !docMDPAllowsAnnots(),
				usageRights != null && !usageRights.isModifyAnnotsAllowed());
	}

	/**
	 * Filling in form fields and signing signature fields.
	 */
	@Override
	public boolean isFillFormFieldsAllowed(boolean ownerOverrides) {
		// Example: no encryption, certification level 3 and no usage rights give true; level 1
		// gives false whatever the password allows.
		boolean password = passwordGrants(ownerOverrides) || passwordPermissions.isFillFormFieldsAllowed();
		return password && docMDPAllowsFill() && (usageRights == null || usageRights.isFillFormFieldsAllowed());
	}

	@Override
	public boolean isFillFormFieldsAllowed() {
		return isFillFormFieldsAllowed(false);
	}

	/**
	 * Adding, changing and deleting form fields, signature fields among them.
	 */
	public boolean isCreateModifyFieldsAllowed(boolean ownerOverrides) {
		// Needs level 0, because docMDPAllowsChange is true only there, and, when there are usage
		// rights, their field creation right.
		return passwordAllowsFields(ownerOverrides) && docMDPAllowsChange()
				&& (usageRights == null || usageRights.isCreateModifyFieldsAllowed());
	}
}
