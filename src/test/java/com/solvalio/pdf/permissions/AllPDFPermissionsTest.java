/*
 * Checks how AllPDFPermissions merges three sources of restriction into yes/no answers and into
 * Restrictions that name which source blocked an action. The three sources are password permission
 * flags, a certification (DocMDP) level and usage rights. Each test builds the object from a
 * PDFPermissions or LegacyPermissions (null for an unencrypted document), an int level where 0
 * means uncertified, and optional UsageRights. It then asks each question with a boolean that
 * decides whether an owner password may lift the password flags.
 */
package com.solvalio.pdf.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.encryption.LegacyPermissions;

class AllPDFPermissionsTest {
	/**
	 * Bit 4 of the PDF permission flags, counted from 1, hence 1 << 3; clearing it withholds
	 * modifying the contents.
	 */
	private static final int MODIFY_CONTENTS = 1 << 3;
	/**
	 * Bit 11, assembling the document; the flag tests below set or clear it to show which
	 * permission classes honour it.
	 */
	private static final int ASSEMBLE = 1 << 10;

	@Test
	void passwordWithoutTheModifyBitRefusesChangesUnlessTheOwnerPasswordWasGiven() {
		// No modify-contents flag among these, so changing the document is withheld while
		// annotations stay allowed.
		int flag = PDFPermissions.PRINT | PDFPermissions.EXTRACT_TEXT_GRAPHICS | PDFPermissions.MODIFY_ANNOTATIONS;
		AllPDFPermissions user = new AllPDFPermissions(new PDFPermissions(flag, false), 0, null);
		assertFalse(user.isChangeDocumentAllowed(true));
		assertTrue(user.isModifyAnnotsAllowed(true));
		// Only the password flags block the change here: level 0 and null usage rights add no
		// restriction of their own.
		Restrictions r = user.getChangeDocumentRestrictions(true);
		assertTrue(r.isRestrictedByPasswordPermissions());
		assertFalse(r.isRestrictedByDocMDPPermissions());
		assertFalse(r.isRestrictedByUsageRightsPermissions());

		AllPDFPermissions owner = new AllPDFPermissions(new PDFPermissions(flag, true), 0, null);
		assertTrue(owner.isChangeDocumentAllowed(true));
		// The boolean decides whether owner access counts; with false the owner object answers
		// from its flags alone, like a user.
		assertFalse(owner.isChangeDocumentAllowed(false), "the owner password lifts the flag only when asked to");
	}

	@Test
	void aDocumentWithoutSecurityAllowsEverything() {
		// Null permissions, level 0 and null rights together stand for a document with no security
		// of any kind.
		AllPDFPermissions all = new AllPDFPermissions(null, 0, null);
		assertTrue(all.isChangeDocumentAllowed(false));
		assertTrue(all.isAssembleDocumentAllowed(false));
		assertTrue(all.isCreateModifyFieldsAllowed(false));
		assertTrue(all.isPrintAllowed(false));
	}

	@Test
	void certificationLevelsAllowFillingThenAnnotationsButNeverChanges() {
		// Level 1 forbids even filling in fields, yet printing stays open.
		AllPDFPermissions level1 = new AllPDFPermissions(null, 1, null);
		assertFalse(level1.isFillFormFieldsAllowed(true));
		assertTrue(level1.isPrintAllowed(true), "certification does not restrict printing");

		AllPDFPermissions level2 = new AllPDFPermissions(null, 2, null);
		assertTrue(level2.isFillFormFieldsAllowed(true));
		assertFalse(level2.isModifyAnnotsAllowed(true));
		assertTrue(level2.getModifyAnnotsRestrictions(true).isRestrictedByDocMDPPermissions());
		assertFalse(level2.getModifyAnnotsRestrictions(true).isRestrictedByPasswordPermissions());

		// Every flag bit but the lowest two is set, with owner access, so only the level 3
		// certification can forbid anything here.
		AllPDFPermissions level3 = new AllPDFPermissions(new PDFPermissions(0xFFFFFFFC, true), 3, null);
		assertTrue(level3.isModifyAnnotsAllowed(true));
		assertFalse(level3.isChangeDocumentAllowed(true), "an owner password does not lift a certification");
		assertFalse(level3.isAssembleDocumentAllowed(true));
		assertFalse(level3.isCreateModifyFieldsAllowed(true));
	}

	@Test
	void assemblingFollowsBit11OnlyFromRevision3() {
		// Every bit set except modify contents, so whether assembling is allowed rests on bit 11
		// alone.
		int flag = 0xFFFFFFFC & ~MODIFY_CONTENTS;
		assertTrue(new AllPDFPermissions(new PDFPermissions(flag, false), 0, null).isAssembleDocumentAllowed(false));
		// With the very same flags LegacyPermissions refuses assembly, so bit 11 by itself does
		// not grant it there.
		assertFalse(new AllPDFPermissions(new LegacyPermissions(flag, false), 0, null).isAssembleDocumentAllowed(false));
		// Clearing bit 11 as well refuses assembly even under PDFPermissions.
		assertFalse(new AllPDFPermissions(new PDFPermissions(flag & ~ASSEMBLE, false), 0, null).isAssembleDocumentAllowed(false));
	}

	@Test
	void creatingFieldsNeedsTheAnnotationAndTheModifyBits() {
		// Annotation bit kept and modify contents cleared: creating fields needs both, so only
		// annotating passes.
		int flag = 0xFFFFFFFC & ~MODIFY_CONTENTS;
		AllPDFPermissions perms = new AllPDFPermissions(new PDFPermissions(flag, false), 0, null);
		assertTrue(perms.isModifyAnnotsAllowed(false));
		assertFalse(perms.isCreateModifyFieldsAllowed(false));
	}

	@Test
	void usageRightsRestrictWhatTheyDoNotGrant() {
		// Usage rights granting only the first of three rights; the assertions show it covers
		// annotations and not form filling.
		AllPDFPermissions.UsageRights rights = new AllPDFPermissions.UsageRights(true, false, false);
		AllPDFPermissions perms = new AllPDFPermissions(null, 0, rights);
		assertTrue(perms.isModifyAnnotsAllowed(true));
		assertFalse(perms.isFillFormFieldsAllowed(true), "the annotation right does not include filling in");
		assertFalse(perms.getUsageRightsPermissions().isFillFormFieldsAllowed());
		// Changing the document is not among the granted rights, so the rights restrict it; text
		// extraction lies outside what rights govern and stays allowed.
		assertFalse(perms.isChangeDocumentAllowed(true));
		assertTrue(perms.getChangeDocumentRestrictions(true).isRestrictedByUsageRightsPermissions());
		assertTrue(perms.isExtractTextGraphicsAllowed(true));
	}
}
