package com.solvalio.descriptor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node describing a PDF object: its type, attributes such as the key it is stored under, and
 * its value as text.
 */
public class PDFNode {
	private final String type;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private String value;

	public PDFNode(String type) {
		this.type = type;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setValue(String value) {
		this.value = value;
	}
}
