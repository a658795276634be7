package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;

import java.awt.geom.Point2D;

/**
 * Selectable component for plain annotations; it listens to its own mouse events after its content
 * is initialised.
 */
public class BaseAnnotationComponent extends SelectableAnnotationComponent {
	/**
	 * Size of the resize handles drawn around the component.
	 */
	protected static final int HANDLE_SIZE = 5;

	/**
	 * Whether the measurement text of a dimension annotation is shown (and drawn into its
	 * appearance); the measuring tools start with it on.
	 */
	private boolean showMeasurement = true;
	
	public BaseAnnotationComponent(BaseAnnotation annotation, Point2D pageToScale, IPDFActionHandler aHandler) {
		super(annotation, pageToScale, aHandler);	
		initComponent();
		addMouseListener(this);
	}

	public boolean getShowMeasurement() {
		return showMeasurement;
	}

	public void setShowMeasurement(boolean b) {
		showMeasurement = b;
	}
}
