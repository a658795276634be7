package com.solvalio.graphics;

import com.solvalio.pdf.PDFException;

import java.awt.GradientPaint;

/**
 * The resources of a page that a content stream being written paints with: gradient patterns
 * and graphics states for alphas and blend modes, each given under a resource name.
 */
public interface PaintResourceRegistry {

	/**
	 * The name of a pattern painting the gradient; a gradient already entered keeps its name.
	 */
	public String getGradientPatternName(GradientPaint paint) throws PDFException;

	/**
	 * The name of a graphics state with these alphas (ca, CA) and blend mode (BM, or none when
	 * null).
	 */
	public String getGroupName(double fillAlpha, double strokeAlpha, String blendMode) throws PDFException;
}
