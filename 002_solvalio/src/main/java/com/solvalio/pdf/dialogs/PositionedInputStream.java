package com.solvalio.pdf.dialogs;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>InputStream</code> with a sense of position.
 */
public abstract class PositionedInputStream extends InputStream {

	/**
	 * Returns the next byte without consuming it, or -1 at the end.
	 */
	public abstract int peek() throws IOException;
	public abstract long getPosition();
}
