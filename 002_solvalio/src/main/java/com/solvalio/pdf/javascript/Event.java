/*
 * Holds one form event for a script run. jsConstructor copies the handler's property table into
 * typed fields, and Rhino exposes each jsGet_/jsSet_ pair as a script property. After the script
 * the caller reads rc and value back. Only value, change, selStart, selEnd and rc have setters
 * here; every other property keeps what the table gave it.
 */
package com.solvalio.pdf.javascript;

import java.util.Hashtable;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script's 'event' object. Built by the JavaScript handler from a table of properties
 * (type, name, target, value, change, ...); scripts read and set its properties, and the caller
 * reads rc and value back after the script has run.
 */
public class Event extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private String m_Type;
	private String m_Name;
	private Object m_Target;
	private String m_TargetName;
	private Object m_Source;
	private Object m_Value;
	/**
	 * Starts as an empty string rather than null, so a script that reads change when no keystroke
	 * was given sees "".
	 */
	private String m_Change = "";
	private Object m_ChangeEx;
	/**
	 * The numeric and flag fields start at zero or false and keep that value when the table leaves
	 * the key out or maps it to null.
	 */
	private Integer m_CommitKey = Integer.valueOf(0);
	private Boolean m_KeyDown = Boolean.FALSE;
	private Boolean m_Modifier = Boolean.FALSE;
	private Boolean m_Shift = Boolean.FALSE;
	private Integer m_SelStart = Integer.valueOf(0);
	private Integer m_SelEnd = Integer.valueOf(0);
	private Boolean m_WillCommit = Boolean.FALSE;
	private Boolean m_SilenceErrors = Boolean.FALSE;
	/**
	 * Starts true, so an event is accepted unless the script sets rc to false.
	 */
	private boolean m_Rc = true;

	public Event() {
	}

	/**
	 * Rhino constructor hook: takes the property table that the handler fills. Keys that are not
	 * in the table keep their defaults.
	 */
	@SuppressWarnings("unchecked")
	public void jsConstructor(Object props) {
		// Anything other than a Hashtable, including null, leaves every field at its default.
		if (!(props instanceof Hashtable)) {
			return;
		}
		// Values must have the types cast below. A commitKey given as a String, for example, makes
		// its cast throw ClassCastException, and the fields after it keep their defaults.
		Hashtable<String, Object> p = (Hashtable<String, Object>) props;
		m_Type = (String) p.get("type");
		m_Name = (String) p.get("name");
		m_Target = p.get("target");
		m_TargetName = (String) p.get("targetName");
		m_Source = p.get("source");
		m_Value = p.get("value");
		if (p.get("change") != null) {
			// Any object is accepted for change; toString turns an Integer 5 into "5".
			m_Change = p.get("change").toString();
		}
		m_ChangeEx = p.get("changeEx");
		if (p.get("commitKey") != null) {
			m_CommitKey = (Integer) p.get("commitKey");
		}
		if (p.get("keyDown") != null) {
			m_KeyDown = (Boolean) p.get("keyDown");
		}
		if (p.get("modifier") != null) {
			m_Modifier = (Boolean) p.get("modifier");
		}
		if (p.get("shift") != null) {
			m_Shift = (Boolean) p.get("shift");
		}
		if (p.get("selStart") != null) {
			m_SelStart = (Integer) p.get("selStart");
		}
		if (p.get("selEnd") != null) {
			m_SelEnd = (Integer) p.get("selEnd");
		}
		if (p.get("willCommit") != null) {
			m_WillCommit = (Boolean) p.get("willCommit");
		}
		if (p.get("silenceErrors") != null) {
			m_SilenceErrors = (Boolean) p.get("silenceErrors");
		}
	}

	@Override
	public String getClassName() {
		return "Event";
	}

	public String jsGet_type() {
		return m_Type;
	}

	public String jsGet_name() {
		return m_Name;
	}

	public Object jsGet_target() {
		return m_Target;
	}

	public String jsGet_targetName() {
		return m_TargetName;
	}

	public Object jsGet_source() {
		return m_Source;
	}

	public Object jsGet_value() {
		return m_Value;
	}

	/**
	 * Scripts set value to hand a formatted or calculated result back to the caller.
	 */
	public void jsSet_value(Object value) {
		m_Value = value;
	}

	public String jsGet_change() {
		return m_Change;
	}

	public void jsSet_change(String change) {
		m_Change = change;
	}

	public Object jsGet_changeEx() {
		return m_ChangeEx;
	}

	public Integer jsGet_commitKey() {
		return m_CommitKey;
	}

	public Boolean jsGet_keyDown() {
		return m_KeyDown;
	}

	public Boolean jsGet_modifier() {
		return m_Modifier;
	}

	public Boolean jsGet_shift() {
		return m_Shift;
	}

	public Integer jsGet_selStart() {
		return m_SelStart;
	}

	public void jsSet_selStart(Integer selStart) {
		m_SelStart = selStart;
	}

	public Integer jsGet_selEnd() {
		return m_SelEnd;
	}

	public void jsSet_selEnd(Integer selEnd) {
		m_SelEnd = selEnd;
	}

	public Boolean jsGet_willCommit() {
		return m_WillCommit;
	}

	public Boolean jsGet_silenceErrors() {
		return m_SilenceErrors;
	}

	/**
	 * The result code: a script sets it to false to refuse a keystroke, a validation or a
	 * calculated value.
	 */
	public Boolean jsGet_rc() {
		return Boolean.valueOf(m_Rc);
	}

	/**
	 * Stored as a primitive and boxed again by jsGet_rc, so a script always reads a Boolean.
	 */
	public void jsSet_rc(boolean rc) {
		m_Rc = rc;
	}
}
