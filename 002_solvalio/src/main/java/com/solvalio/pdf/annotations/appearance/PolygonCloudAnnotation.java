/*
 * Polygon annotation whose border is drawn as clouds; getSource hands out fresh clouds that carry
 * this one's creator.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.font.DocumentContext;

/**
 * A polygon drawn with a cloudy border (subtype /Polygon, intent /PolygonCloud). A new cloud
 * carries the border effect style C with intensity 2.
 */
public class PolygonCloudAnnotation extends PolygonAnnotation {

	public PolygonCloudAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, "PolygonCloud", documentContext);
		// The style is set in the constructor, so every new cloud, including those from getSource,
		// starts cloudy.
		setBorderEffect("C", 2);
	}

	/**
	 * A new cloud with the creator and style of this one.
	 */
	@Override
	public BaseAnnotation getSource() {
		// The new cloud has page height 0 and takes over only what copyCreatorTo carries.
		PolygonCloudAnnotation cloud = new PolygonCloudAnnotation(0d, documentContext);
		copyCreatorTo(cloud);
		return cloud;
	}

	@Override
	public String getDefaultSubject() {
		return Messages.LocalizedStrings.getString("Cloud"); //$NON-NLS-1$
	}
}
