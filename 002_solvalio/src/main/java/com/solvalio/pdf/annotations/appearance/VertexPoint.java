/*
 * A Point2D storing its own coordinates that flags its owning Vertices as modified whenever
 * setLocation moves it, so moving one point counts as changing the list.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.annotations.Vertices;

import java.awt.geom.Point2D;

public class VertexPoint extends Point2D{
	private Vertices vertices;
	
	private double x;
	private double y;
	
	public VertexPoint(Vertices vert, double px, double py){
		x = px;
		y = py;
		
		vertices = vert;
	}
	
	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	/**
	 * Moves the point and marks its vertices as modified.
	 */
	@Override
	public void setLocation(double tx, double ty) {
		x = tx;
		y = ty;
		
		vertices.setModified(true);
	}

}
