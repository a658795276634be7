/*
 * Orders handles by straight-line distance from a fixed integer origin, nearest first; equal
 * distances compare as 0.
 */
package com.solvalio.pdfNotes.measure;

import java.awt.geom.Point2D;
import java.util.Comparator;

public class DistanceComparator implements Comparator {

	private int originX;
	private int originY;
	
	public DistanceComparator(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
	}

	public int compare(Object o1, Object o2) {
		// Elements must be Handle instances; any other type throws ClassCastException.
		Handle hnd1 = (Handle)o1;
		Handle hnd2 = (Handle)o2;
		
		double distance1 = Point2D.distance(originX, originY, hnd1.x, hnd1.y);
		double distance2 = Point2D.distance(originX, originY, hnd2.x, hnd2.y);
		
		if (distance1 < distance2) {
			return -1;
		} else if (distance1 > distance2) {
			return 1;
		} else {
			return 0;
		}
	}
	
}
