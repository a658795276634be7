package com.solvalio.pdf.print;

import java.awt.Dialog;
import java.awt.Frame;

public class BaseDialog extends EscapeDialog {
	public BaseDialog(Frame f) { super(f); }
	public BaseDialog(Dialog f) { super(f); }
}
