/*
 * Stores a soft mask and the group transform at parse time. Each draw gives the graphics context
 * either nothing, for SMask /None, or a function that builds the mask for a requested area and
 * transform.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdf.graphics.SoftMask;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.util.DebugLog;

import java.awt.geom.AffineTransform;

/**
 * The SMask entry of an ExtGState: the soft mask of later painting, or none.
 */
public class SoftMaskOperator extends Operator {
	private SoftMask mask;
	private AffineTransform groupTransform;

	/**
	 * @param mask the mask, or null for SMask /None
	 * @param groupTransform the transform (to device space) current when the mask was set; the
	 *            mask's group is painted in it
	 */
	public SoftMaskOperator(SoftMask mask, AffineTransform groupTransform) {
		this.mask = mask;
		// The transform is copied so later changes do not move the mask; null means identity.
		this.groupTransform = groupTransform != null ? new AffineTransform(groupTransform) : new AffineTransform();
	}

	public void draw(GraphicsContext gc) {
		if (mask == null)
			gc.setSoftMask(null, null);
		else
			gc.setSoftMask((area, groupToDevice) -> mask.getMask(area, groupToDevice, (title, message, page) -> DebugLog.warn(title + ": " + message), 0),
					groupTransform);
	}
}
