/*
 * Extends InputStream with a non-consuming peek and a position query, which the lexer and object
 * parser use for one-byte lookahead.
 */
package com.solvalio.pdf.content;

import java.io.IOException;
import java.io.InputStream;

public abstract class PdfInputStream extends InputStream {

	/**
	 * Returns the next character in the stream without removing
	 * the character from the input.
	 * 
	 * @return the next input character.
	 * @throws IOException if an error occurs reading data.
	 */
    public abstract int peek() throws IOException;
    
    public abstract long getPosition();

}
