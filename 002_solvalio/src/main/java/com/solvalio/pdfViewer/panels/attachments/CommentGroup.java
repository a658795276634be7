/*
 * Wraps one top-level annotation so a single tree node can stand for it and its replies together.
 * Equality is the identity of the wrapped annotation, so two groups built over the same annotation
 * object are equal and hash alike.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;

import java.util.List;
import java.util.Vector;

public class CommentGroup {
	private BaseAnnotation annotation;
	
	public CommentGroup(BaseAnnotation annotation){
		this.annotation = annotation;
	}
	
	/**
	 * Builds a new list on each call with the wrapped annotation first, then its replies in
	 * getReplies order.
	 */
	public List<BaseAnnotation> getAnnotations(){
		List<BaseAnnotation> annotations = new Vector<BaseAnnotation>();
		annotations.add(annotation);
		annotations.addAll(annotation.getReplies());
		
		return annotations;
	}

	@Override
	public boolean equals(Object obj){
		
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		CommentGroup other = (CommentGroup)obj;
		// Compares references, not annotation.equals; equal references always give equal
		// annotation.hashCode values, so hashCode stays consistent.
		if (annotation == other.annotation){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ((annotation == null) ? 0 : annotation.hashCode());
		return result;
	}

	public BaseAnnotation getAnnotation() {
		return annotation;
	}
}
