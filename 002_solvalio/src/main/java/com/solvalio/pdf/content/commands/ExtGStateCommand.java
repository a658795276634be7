/*
 * Writes only the resource name and gs. The parameter list is kept for code that reads the state's
 * effects; changing the list does not change what is written.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

import java.util.Vector;

/**
 * Sets the graphics state parameters of a named ExtGState resource (gs). The entries that were
 * read from the dictionary are kept with it, in the dictionary's order.
 */
public class ExtGStateCommand extends ContentCommand {
	private String name;
	private Vector<GraphicsStateParameter> parameters;

	public ExtGStateCommand(String name, Vector<GraphicsStateParameter> parameters) {
		this.name = name;
		this.parameters = parameters;
	}

	public Vector<GraphicsStateParameter> getParameters() {
		return parameters;
	}

	public ExtGStateCommand copy() {
		// The copy gets its own list holding the same parameter objects: adding to or removing
		// from one list leaves the other alone, but the parameters themselves are shared.
		return new ExtGStateCommand(name, new Vector<GraphicsStateParameter>(parameters));
	}

	@Override
	public void write(ContentStream out) {
		out.appendName(name);
		out.appendOperator("gs");
	}
}
