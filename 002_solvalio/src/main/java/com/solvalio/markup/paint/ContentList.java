/*
 * Callback that is handed a graphic element together with an empty flag.
 */
package com.solvalio.markup.paint;

public interface ContentList {
	
	public void onObject(GraphicElement pgo, boolean empty);

}
