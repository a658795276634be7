package com.solvalio.pdf;

/**
 * Hears of changes to a layer.
 */
public interface LayerListener {
	/**
	 * The layer was shown (visible true) or hidden.
	 */
	public void stateChanged(Layer layer, boolean visible);

	/**
	 * The layer's name, default state or lock changed.
	 */
	public void propertyChanged(Layer layer);
}
