/*
 * Hands each Action to whatever carries it out, through one callback.
 */
package com.solvalio.pdf.actions;

/**
 * Carries out the actions of links, bookmarks, form fields and scripts: the viewer that shows the
 * document.
 */
public interface IPDFActionHandler {
	public void handleAction(Action action);
}
