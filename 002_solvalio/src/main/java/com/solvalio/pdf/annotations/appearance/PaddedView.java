/*
 * Text flow view whose minimum span on either axis is its preferred span plus one.
 */
package com.solvalio.pdf.annotations.appearance;

import javax.swing.text.Element;

public class PaddedView extends TextFlowView {

	public PaddedView(Element inElem) {
		super(inElem);
	}

	
	@Override
	public float getMinimumSpan(int axis) {
		return super.getPreferredSpan(axis) + 1.0f;
	}

}
