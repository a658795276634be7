/*
 * Backs the script 'console' object with one text buffer. println echoes a line to standard output
 * and appends it, show prints the whole buffer again, and clear empties it.
 */
package com.solvalio.pdf.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script's 'console' object. Lines that scripts print are written to standard output and
 * kept until the console is cleared.
 */
public class Console extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private final StringBuilder m_Text = new StringBuilder();

	public Console() {
	}

	public void jsConstructor() {
	}

	@Override
	public String getClassName() {
		return "Console";
	}

	/**
	 * Each line ends with '\n' in the buffer, so after println("a") and println("b") getText gives
	 * "a\nb\n".
	 */
	public void jsFunction_println(String cMessage) {
		m_Text.append(cMessage).append('\n');
		System.out.println(cMessage);
	}

	public void jsFunction_clear() {
		m_Text.setLength(0);
	}

	public void jsFunction_show() {
		System.out.print(m_Text);
	}

	public void jsFunction_hide() {
	}

	/**
	 * The lines printed since the last clear.
	 */
	public String getText() {
		return m_Text.toString();
	}
}
