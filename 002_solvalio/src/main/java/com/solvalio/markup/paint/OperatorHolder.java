/*
 * Declares a content list that also hands out, through getEditors, the list of graphic elements
 * attached to it.
 */
package com.solvalio.markup.paint;

import java.util.List;

/**
 * A parent that keeps the elements linked to it: an element that gives way to another (a text
 * turned into a path) is replaced there by the new one.
 */
public interface OperatorHolder extends ContentList {

	public List<GraphicElement> getEditors();
}
