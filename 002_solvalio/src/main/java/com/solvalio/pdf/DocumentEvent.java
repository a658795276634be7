/*
 * Value handed to IDocumentListener.documentChanged. All four fields are set once in the
 * constructor and have no setters, so every listener sees exactly what the sender passed.
 */
package com.solvalio.pdf;

/**
 * A change to a document: its kind (a number the listeners know), the index of the page it
 * happened on (-1 when no page), and the object changed (an annotation, a layer, a field...).
 */
public class DocumentEvent {
	private Object document;
	/**
	 * Only a number here; its meaning is agreed between senders and listeners.
	 */
	private int eventType;
	private int pageIndex;
	private Object object;

	public DocumentEvent(Object document, int eventType, int pageIndex, Object object) {
		this.document = document;
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.object = object;
	}

	/**
	 * The document that changed, or null when the sender did not say.
	 */
	public Object getDocument() {
		return document;
	}

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getObject() {
		return object;
	}
}
