/*
 * Holds the visibility and placement of a print overlay and underlay as plain mutable fields with
 * no checks, so opacities outside 0 to 1, negative scales and any angle are stored as given.
 */
package com.solvalio.pdf.events;

/**
 * How a print job lays a second document over (or under) the printed one: whether each is
 * painted, the opacity of each, and where the overlay pages go (offset, rotation about the
 * page centre in degrees, scale).
 */
public class PrintListener {
	/**
	 * The defaults paint both layers fully opaque, with no offset, no rotation and a scale of 1,
	 * so an unconfigured instance changes nothing about where the overlay goes.
	 */
	private boolean underlayEnabled = true;
	private boolean overlayEnabled = true;
	private float underlayOpacity = 1.0f;
	private float overlayOpacity = 1.0f;
	private double overlayX = 0;
	private double overlayY = 0;
	private double overlayRotation = 0;
	private double overlayScale = 1.0;

	public boolean isUnderlayEnabled() {
		return underlayEnabled;
	}

	public void setUnderlayEnabled(boolean underlayEnabled) {
		this.underlayEnabled = underlayEnabled;
	}

	public boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	public void setOverlayEnabled(boolean overlayEnabled) {
		this.overlayEnabled = overlayEnabled;
	}

	public float getUnderlayOpacity() {
		return underlayOpacity;
	}

	public void setUnderlayOpacity(float underlayOpacity) {
		this.underlayOpacity = underlayOpacity;
	}

	public float getOverlayOpacity() {
		return overlayOpacity;
	}

	public void setOverlayOpacity(float overlayOpacity) {
		this.overlayOpacity = overlayOpacity;
	}

	public double getOverlayX() {
		return overlayX;
	}

	public double getOverlayY() {
		return overlayY;
	}

	/**
	 * Both parts of the offset change together; there is no setter for one alone.
	 */
	public void setOverlayOffset(double x, double y) {
		this.overlayX = x;
		this.overlayY = y;
	}

	public double getOverlayRotation() {
		return overlayRotation;
	}

	public void setOverlayRotation(double degrees) {
		this.overlayRotation = degrees;
	}

	public double getOverlayScale() {
		return overlayScale;
	}

	public void setOverlayScale(double overlayScale) {
		this.overlayScale = overlayScale;
	}
}
