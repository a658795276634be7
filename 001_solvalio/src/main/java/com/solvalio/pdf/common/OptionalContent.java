/*
 * Wraps an optional content group dictionary as a layer. The reference, name, default state and
 * lock go to the parent, and the dictionary is kept to answer usage questions. Each of the three
 * usage getters reads one entry of the Usage subdictionary through readUsage. readUsage falls back
 * to WHEN_VISIBLE whenever that entry is missing, malformed or unreadable.
 */
package com.solvalio.pdf.common;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.OptionalContentLayer;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

/**
 * A layer read from an optional content group dictionary (OCG) of a document, with the usage
 * the group asks for when it is viewed, printed or exported.
 */
public class OptionalContent extends OptionalContentLayer {
	/**
	 * When the content of the group is shown: always, never, or when the layer is visible.
	 */
	public enum Usage {
		ALWAYS, NEVER, WHEN_VISIBLE
	}

	private PdfDictionary dictionary;

	public OptionalContent(PdfDictionary dictionary, String name, int defaultState, boolean locked) {
		// A direct dictionary has no reference; getObject then hands out the dictionary itself.
		super(dictionary.getReference(), name, defaultState, locked);
		this.dictionary = dictionary;
	}

	/**
	 * The object that stands for the group in an /OC entry: its reference, or the dictionary
	 * itself when it is a direct object.
	 */
	public PdfObject getObject() {
		if (dictionary.getReference() != null)
			return dictionary.getReference();
		return dictionary;
	}

	public Usage getViewUsage() {
		return readUsage("View");
	}

	public Usage getPrintUsage() {
		return readUsage("Print");
	}

	public Usage getExportUsage() {
		return readUsage("Export");
	}

	/**
	 * Reads /Usage /type /typeState: ON gives ALWAYS, OFF gives NEVER; without a state the
	 * layer's visibility decides.
	 */
	private Usage readUsage(String type) {
		try {
			PdfObject usage = dictionary.get("Usage");
			if (usage instanceof PdfDictionary) {
				PdfObject entry = ((PdfDictionary) usage).get(type);
				if (entry instanceof PdfDictionary) {
					// The key is the type plus State, e.g. View gives ViewState and Print gives
					// PrintState.
					PdfObject state = ((PdfDictionary) entry).get(type + "State");
					// A name other than ON or OFF also ends at WHEN_VISIBLE.
					if (state instanceof PdfName) {
						if (state.isName("ON"))
							return Usage.ALWAYS;
						if (state.isName("OFF"))
							return Usage.NEVER;
					}
				}
			}
		} catch (PDFException e) {
			// an unreadable usage entry leaves the choice to the layer's visibility
		}
		return Usage.WHEN_VISIBLE;
	}
}
