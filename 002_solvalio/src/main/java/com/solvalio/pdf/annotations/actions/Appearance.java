/*
 * Holds the four appearance objects as untyped fields. Only the normal appearance is set at
 * construction; rollover, down and the alternate form stay null until their setters run. Callers
 * must check whether each value is a form or a Hashtable, because nothing here checks the type.
 */
package com.solvalio.pdf.annotations.actions;

/**
 * The appearances of an annotation, as its /AP dictionary holds them: the normal (N), rollover
 * (R) and down (D) appearance. Each is either one form or, for annotations with states such as
 * check boxes, a Hashtable of forms by state name. An annotation with an /R or /D but no /N has
 * a null normal appearance.
 */
public class Appearance {
	private Object normal;
	private Object rollover;
	private Object down;

	/**
	 * The form a redaction shows over the area once applied (its overlay, /RO), kept beside the
	 * normal appearance.
	 */
	private Object alternateForm;

	/**
	 * A null normal appearance is accepted, as for an annotation that has only /R or /D.
	 */
	public Appearance(Object normal) {
		this.normal = normal;
	}

	/**
	 * The normal appearance: a form, or a Hashtable of forms by state name.
	 */
	public Object getNormal() {
		return normal;
	}

	/**
	 * The rollover appearance, or null when the annotation has none.
	 */
	public Object getRollover() {
		return rollover;
	}

	public void setRollover(Object rollover) {
		this.rollover = rollover;
	}

	/**
	 * The down appearance, or null when the annotation has none.
	 */
	public Object getDown() {
		return down;
	}

	public void setDown(Object down) {
		this.down = down;
	}

	public Object getAlternateForm() {
		return alternateForm;
	}

	public void setAlternateForm(Object alternateForm) {
		this.alternateForm = alternateForm;
	}
}
