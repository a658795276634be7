/*
 * A plain holder with public fields and no checks; whoever adds the image fills them in.
 */
package com.solvalio.graphics.dither;

import com.solvalio.pdf.objects.PDFReference;

/**
 * An image added to a page's document: the name it has in the page's resources, its size in
 * pixels, and the reference of its image XObject.
 */
public class ImageInfo {
	public String name;
	public int width;
	public int height;
	public PDFReference reference;
}
