/*
 * Declares a stamp annotation's icon name, image and rotation, run info, and an image rendered for
 * a zoom factor within a maximum width and height.
 */
package com.solvalio.pdf.annotations;

import java.awt.Image;
import java.util.Hashtable;

/**
 * A rubber stamp annotation (subtype /Stamp).
 */
public interface RubberStamp extends Annotation {

	public void setRunInfo(Hashtable<String, Object> info);

	public Image createImage(double zoomFactor, int maxWidth, int maxHeight);

	public String getIconName();

	public void setIconName(String iconName);

	public Image getImage();

	public void setImage(Image image);

	public int getRotation();

	public void setRotation(int rotation);
}
