package com.solvalio.graphics;

/**
 * Rendering settings passed along when images are drawn.
 */
public class RenderSettings implements Cloneable {
	
	public static final int MODE_DEFAULT = 0;
	
	public static final int MODE_1 = 1;
	
	public static final int MODE_2 = 2;
	
	private int mode = MODE_DEFAULT;
	/**
	 * The default alpha of 0.8 is used unless it is set. Mode constructors leave it unchanged.
	 */
	private float alpha = 0.8f;
	
	public RenderSettings() {
	}
	
	/**
	 * Create settings with mode.
	 * 
	 * @param mode see MODE_* values.
	 */
	public RenderSettings(int mode) {
		setMode(mode);
	}
	
	/**
	 * Create settings with specified mode and alpha.
	 * 
	 * @param mode see MODE_* values.
	 * @param alpha the alpha value, clamped to the range 0.1 to 1.
	 * 
	 * @see {@link #setMode(int)} and {@link #setAlpha(float)}
	 */
	public RenderSettings(int mode, float alpha) {
		setMode(mode);
		setAlpha(alpha);
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Sets the mode.
	 * 
	 * @param mode see MODE_* values.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	/**
	 * 
	 * @param alpha the alpha value, clamped to the range 0.1 to 1.
	 */
	public void setAlpha(float alpha) {
		// Out-of-range values are clamped, not rejected, so 0 becomes 0.1 and 2.5 becomes 1.
		this.alpha = Math.min(1, Math.max(alpha, 0.1f));
	}
	
	public Object clone() {
		RenderSettings clon = new RenderSettings();
		clon.mode = this.mode;
		clon.alpha = this.alpha;
		
		return clon;
	}
 
}
