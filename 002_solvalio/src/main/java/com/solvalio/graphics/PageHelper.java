package com.solvalio.graphics;

import com.solvalio.markup.paint.ContentState;

/**
 * What the editor's graphic elements take from a page that the page keeps to its package.
 */
public class PageHelper {

	/**
	 * The content state the elements built from the page's content share.
	 */
	public static ContentState getContentState(PdfPage page) {
		return page.getContentState();
	}
}
