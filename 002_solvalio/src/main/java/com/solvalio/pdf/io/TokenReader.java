/*
 * Adds to the peekable byte stream a list of pending tokens, which other code reaches through
 * getPending and fills or empties itself.
 */
package com.solvalio.pdf.io;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * A stream of PDF tokens: the stream read with one byte of look-ahead, and the tokens read ahead
 * and given back by the parser.
 */
public class TokenReader extends PeekableInputStream {
	final LinkedList pending = new LinkedList();

	public TokenReader(InputStream in) {
		super(in);
	}

	public LinkedList getPending() {
		return pending;
	}
}
