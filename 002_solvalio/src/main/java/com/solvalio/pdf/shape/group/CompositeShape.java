/*
 * Holds a group of positioned text shapes as one shape, keeping members mostly in ascending
 * left-edge order and tracking two rectangles that are only ever enlarged. Merging a single shape
 * scans for an overlapping member, replaces the first one that merges and then folds neighbours
 * into the result through subtract; a shape that overlaps nothing is inserted by left edge. Two
 * groups are combined by walking both member lists in step. Subtraction consumes members from one
 * end until a subtract returns null. Most operations return the sole remaining member instead of
 * the group once only one is left.
 */
package com.solvalio.pdf.shape.group;

import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class CompositeShape extends AbstractShape implements PositionedText {

	/**
	 * Members in ascending getLeft order, except that append adds at the end without checking the
	 * order.
	 */
	protected List<PositionedText> shapes = new LinkedList<PositionedText>();
	/**
	 * Neither rectangle shrinks when members are removed or split; both are only enlarged with
	 * Rectangle2D.add.
	 */
	protected Rectangle2D bounds; // union of the shapes' outer bounds
	protected Rectangle2D extent; // union of the shapes' bounds

	/**
	 * Swaps the inputs so line1 has the smaller left edge, then flattens any input that is itself
	 * a group. Example: left edges 40 and 10 are swapped, so the 10 shape is copied first and the
	 * 40 shape is sorted in after it.
	 */
	public CompositeShape(PositionedText line1, PositionedText line2) {
		if (line1 == null || line2 == null) throw new IllegalArgumentException();
		if (line2.getLeft() < line1.getLeft()) {
			PositionedText tmp = line1; line1 = line2; line2 = tmp;
		}
		// A group line1 contributes its members, already sorted, so the list starts in order.
		if (line1 instanceof CompositeShape)
			shapes.addAll(((CompositeShape)line1).shapes);
		else
			shapes.add(line1);
		// Each of line2's members goes before the first member whose left edge is equal or
		// greater, so ties land ahead of line1's pieces.
		if (line2 instanceof CompositeShape)
			addAllSorted(shapes, ((CompositeShape)line2).shapes);
		else
			addSorted(shapes, line2);
		// Cloned so that later add calls do not change line1's own rectangle objects.
		bounds = (Rectangle2D)line1.getOuterBounds().clone();
		extent = (Rectangle2D)line1.getBounds().clone();
		bounds.add(line2.getOuterBounds());
		extent.add(line2.getBounds());
	}

	/**
	 * Takes the caller's order as given and does not re-sort; the list needs at least one shape,
	 * or bounds and extent stay null.
	 */
	CompositeShape(List<PositionedText> sortedShapes) {
		for (PositionedText s : sortedShapes) {
			shapes.add(s);
			// The first shape seeds both rectangles with clones; later shapes only enlarge them.
			if (bounds == null) {
				bounds = (Rectangle2D)s.getOuterBounds().clone();
				extent = (Rectangle2D)s.getBounds().clone();
			} else {
				bounds.add(s.getOuterBounds());
				extent.add(s.getBounds());
			}
		}
	}

	@Override
	public double getLeft() {
		return extent.getMinX();
	}

	@Override
	public double getBottom() {
		return extent.getMaxX();
	}

	@Override
	public double getRight() {
		return extent.getMinY();
	}

	@Override
	public double getTop() {
		return extent.getMaxY();
	}

	@Override
	public double getBaseline() {
		return 0;
	}

	// Inserts a shape ordered by its left edge
	protected void insertSorted(PositionedText shape) {
		ListIterator<PositionedText> iter = shapes.listIterator();
		
		while (iter.hasNext()) {
			PositionedText s = iter.next();
			if (shape.getLeft() < s.getLeft()) {
				iter.previous();
				break;
			}
		}
		iter.add(shape);
		
		bounds.add(shape.getOuterBounds());
		extent.add(shape.getBounds());
	}

	/**
	 * Calls shape.mergedWith(s) on each overlapping member; the first non-null result replaces
	 * that member and is reconciled with its neighbours. Returns null when something overlaps but
	 * nothing merges, this group when nothing overlaps and the shape is inserted, or the lone
	 * member after simplification. A group argument goes to mergeComposites with the roles
	 * swapped.
	 */
	public PositionedText addShape(PositionedText shape) {
		if (shape instanceof CompositeShape)
			return ((CompositeShape)shape).mergeComposites(this);
		// Cleared on any overlap, so a shape that overlaps but cannot merge is not inserted next
		// to the member it overlaps.
		boolean addSorted = true;
		
		ListIterator<PositionedText> iter = shapes.listIterator();
		while (iter.hasNext()) {
			PositionedText s = iter.next();
			if (ShapeUtil.overlaps(s, shape)) {
				addSorted = false;
				PositionedText m = shape.mergedWith(s);
				if (m != null) {
					iter.remove();
					insertMerging(m);
					return simplify();
				}
			}
		}
		if (!addSorted) return null;
		
		insertSorted(shape);
		return this;
	}

	/**
	 * Same procedure as addShape, but each member is the receiver: s.mergedWith(shape).
	 */
	@Override
	public PositionedText mergedWith(PositionedText shape) {
		if (shape instanceof CompositeShape)
			return mergeComposites((CompositeShape)shape);
		
		boolean addSorted = true;
		
		ListIterator<PositionedText> iter = shapes.listIterator();
		while (iter.hasNext()) {
			PositionedText s = iter.next();
			if (ShapeUtil.overlaps(s, shape)) {
				addSorted = false;
				PositionedText m = s.mergedWith(shape);
				if (m != null) {
					iter.remove();
					insertMerging(m);
					return simplify();
				}
			}
		}
		if (!addSorted) return null;
		
		insertSorted(shape);
		return this;
	}

	/**
	 * Walks both sorted lists in step with a and b as the current members. Members that do not
	 * merge are parked in us or them; when both buffers hold something they are wrapped together
	 * as a ShapePair, each side collapsed to one shape or a new group. The loop ends when one side
	 * has no current member, and the unread members of both lists are then sorted into the result.
	 */
	private PositionedText mergeComposites(CompositeShape other) {
		List<PositionedText> composite = new LinkedList<PositionedText>();
		List<PositionedText> us = new LinkedList<PositionedText>();
		List<PositionedText> them = new LinkedList<PositionedText>();
		
		ListIterator<PositionedText> u = shapes.listIterator();
		ListIterator<PositionedText> t = other.shapes.listIterator();
		
		// With assertions off, an empty member list would make next() throw
		// NoSuchElementException.
		assert u.hasNext() && t.hasNext();
		
		PositionedText a = u.next();
		PositionedText b = t.next();
		
		boolean merged = false;
		
		while (a != null && b != null) {
			if (ShapeUtil.overlaps(a, b)) {
				PositionedText m = a.mergedWith(b);
				if (m != null) {
					merged = true;
					
					// Parked members are flushed ahead of the merged shape: both sides as one
					// ShapePair, or a single side's members one by one.
					if (!them.isEmpty() && !us.isEmpty()) {
						PositionedText t_ = null;
						PositionedText u_ = null;
						
						if (them.size() > 1)
							t_ = new CompositeShape(them);
						else
							t_ = them.get(0);
						them.clear();
						
						if (us.size() > 1)
							u_ = new CompositeShape(us);
						else
							u_ = us.get(0);
						us.clear();
						
						addSorted(composite, new ShapePair(u_ ,t_));
					} else if (!them.isEmpty()) {
						addAllSorted(composite, them);
						them.clear();
					} else if (!us.isEmpty()) {
						addAllSorted(composite, us);
						us.clear();
					}
						
					addSorted(composite, m);
					// The merge consumed both inputs, so both slots are refilled below.
					a = b = null;
				} else {
					// Overlapping but unmergeable: the member with the smaller getBottom value is
					// parked; the other stays for the next comparison.
					if (a.getBottom() < b.getBottom()) {
						us.add(a);
						a = null;
					} else {
						them.add(b);
						b = null;
					}
				}
			} else {
				// No overlap: the member with the smaller left edge is parked; on equal edges b is
				// parked.
				if (a.getLeft() < b.getLeft()) {
					us.add(a);
					a = null;
				} else {
					them.add(b);
					b = null;
				}
				
				if (!them.isEmpty() && !us.isEmpty()) {
					PositionedText t_ = null;
					PositionedText u_ = null;
					
					if (them.size() > 1)
						t_ = new CompositeShape(them);
					else
						t_ = them.get(0);
					them.clear();
					
					if (us.size() > 1)
						u_ = new CompositeShape(us);
					else
						u_ = us.get(0);
					us.clear();
					
					addSorted(composite, new ShapePair(u_ ,t_));
				} else if (!them.isEmpty()) {
					addAllSorted(composite, them);
					them.clear();
				} else if (!us.isEmpty()) {
					addAllSorted(composite, us);
					us.clear();
				}
			}
			// Only a consumed slot is refilled; it stays null once its list is exhausted, which
			// ends the loop.
			if (a == null && u.hasNext())
				a = u.next();
			if (b == null && t.hasNext())
				b = t.next();
		}
		
		assert a != null || !u.hasNext();
		assert b != null || !t.hasNext();
		assert a == null || b == null;
		
		// Nothing merged: neither group's list has been modified, and the caller gets null.
		if (!merged) return null;
		
		// The unconsumed current member is parked so the final flush includes it.
		if (a != null)
			us.add(a);
		else if (b != null)
			them.add(b);
		
		if (!them.isEmpty() && !us.isEmpty()) {
			PositionedText t_ = null;
			PositionedText u_ = null;
			
			if (them.size() > 1)
				t_ = new CompositeShape(them);
			else
				t_ = them.get(0);
			them.clear();
			
			if (us.size() > 1)
				u_ = new CompositeShape(us);
			else
				u_ = us.get(0);
			us.clear();
			
			addSorted(composite, new ShapePair(u_ ,t_));
		} else if (!them.isEmpty()) {
			addAllSorted(composite, them);
			them.clear();
		} else if (!us.isEmpty()) {
			addAllSorted(composite, us);
			us.clear();
		}
		
		// Each iterator continues from where the loop left it, adding only the members not yet
		// read.
		addAllSorted(composite, u);
		addAllSorted(composite, t);
	
		// A one-member result is returned unwrapped.
		if (composite.size() == 1)
			return composite.get(0);
		return new CompositeShape(composite);
	}

	/**
	 * Lets the members cut into other from left to right: other.subtract(first) starts a running
	 * remainder, and each later member is subtracted from it until one returns null. The consumed
	 * members are replaced by that remainder in place. If the leftmost member yields null, the
	 * group is unchanged and null is returned.
	 */
	public PositionedText subtractFrom(PositionedText other) {
		if (other instanceof CompositeShape)
			return ((CompositeShape)other).intersectComposites(this);

		ListIterator<PositionedText> iter = shapes.listIterator();

		// Start with the leftmost shape
		PositionedText broken = other.subtract(iter.next());
		if (broken == null) return null;
		
		PositionedText ret = broken;
		iter.remove();
		
		while (iter.hasNext()) {
			broken = ret.subtract(iter.next());
			if (broken == null) {
				// Step back so the failing member stays and the remainder goes before it.
				iter.previous();
				break;
			}
			iter.remove();
			ret = broken;
		}
		
		iter.add(ret);
		
		bounds.add(ret.getOuterBounds());
		extent.add(ret.getBounds());
	
		return simplify();
	}

	/**
	 * Mirror of subtractFrom from the right end: the last member subtracts other, then each
	 * earlier member subtracts the running remainder until one returns null. If the rightmost
	 * member yields null, the group is unchanged and null is returned.
	 */
	@Override
	public PositionedText subtract(PositionedText other) {
		if (other instanceof CompositeShape)
			return intersectComposites((CompositeShape)other);

		ListIterator<PositionedText> iter = shapes.listIterator(shapes.size());
		
		// Always split the furthest (i.e., rightmost) shape first
		PositionedText broken = iter.previous().subtract(other);
		if (broken == null) return null;
		
		PositionedText ret = broken;
		iter.remove();
		
		while (iter.hasPrevious()) {
			broken = iter.previous().subtract(ret);
			if (broken == null) {
				iter.next(); // use next() to correct position for add()
				break;
			}
			iter.remove();
			ret = broken;
		}
		
		iter.add(ret);
		
		bounds.add(ret.getOuterBounds());
		extent.add(ret.getBounds());
		
		return simplify();
	}
	
	/**
	 * Callers return this value so a group left with one member is replaced by it; the group
	 * object is still mutated.
	 */
	private PositionedText simplify() {
		if (shapes.size() == 1)
			return shapes.get(0);
		return this;	
	}


	/**
	 * Subtracts other's first member from this group's last, then extends the remainder leftward
	 * through this group and rightward through other, each side stopping at the first null. The
	 * remainder replaces this group's consumed members, and other's remaining members follow it in
	 * their own order without re-sorting. Consumed members are also removed from other's list.
	 */
	private PositionedText intersectComposites(CompositeShape other) {
		
		ListIterator<PositionedText> us = shapes.listIterator(shapes.size());
		ListIterator<PositionedText> them = other.shapes.listIterator();

		// Always split the furthest (i.e., rightmost) shape first
		PositionedText u = us.previous();
		PositionedText other_u = them.next();
		PositionedText broken = u.subtract(other_u);
		if (broken == null) return null;
		
		them.remove();
		us.remove();
		
		PositionedText ret = broken;
		
		while (us.hasPrevious()) {
			broken = us.previous().subtract(ret);
			if (broken == null) {
				us.next(); // use next() to correct position for add()
				break;
			}
			us.remove();
			ret = broken;
		}
		while (them.hasNext()) {
			broken = ret.subtract(them.next());
			if (broken == null) {
				them.previous();
				break;
			}
			them.remove();
			ret = broken;
		}
		
		us.add(ret);
		
		bounds.add(ret.getOuterBounds());
		extent.add(ret.getBounds());
		
		while (them.hasNext()) {
			other_u = them.next();
			us.add(other_u);
			bounds.add(other_u.getOuterBounds());
			extent.add(other_u.getBounds());
		}
	
		return simplify();
	}

	@Override
	public double getAscent() {
		return 0;
	}

	/**
	 * clipTo, intersectWith and splitAt route to addShape; clipWith, unionWith and joinWith route
	 * to subtractFrom.
	 */
	@Override
	public PositionedText clipTo(TextLine other) {
		return addShape(other);
	}

	@Override
	public PositionedText clipWith(TextLine other) {
		return subtractFrom(other);
	}

	@Override
	public PositionedText intersectWith(Curve other) {
		return addShape(other);
	}

	@Override
	public PositionedText unionWith(Curve other) {
		return subtractFrom(other);
	}

	@Override
	public PositionedText splitAt(Path other) {
		return addShape(other);
	}

	@Override
	public PositionedText joinWith(Path other) {
		return subtractFrom(other);
	}

	/**
	 * expandTo and shrinkTo return null for a group whatever the input.
	 */
	@Override
	public PositionedText expandTo(PositionedText boundary2, Rectangle2D other) {
		return null;
	}

	@Override
	public PositionedText shrinkTo(PositionedText boundary2, Rectangle2D other) {
		return null;
	}

	@Override
	public List<? extends Item> getShapes() {
		// The raw cast returns the live member list, not a copy, so callers see later changes.
		return (List<? extends Item>) (List) shapes;
	}

	@Override
	public Rectangle2D getOuterBounds() {
		return bounds;
	}

	@Override
	public void appendTo(StringBuffer buf, Item prev,
			boolean/* unused */verbose) {
		// A group writes only a separator, not its members' text.
		buf.append(SEPARATOR);
	}

	@Override
	public void appendTo(StringBuffer buf, Item prev, Format format) {
		buf.append(format.getSeparator());
	}

	/**
	 * Adds at the end without sorting, so the shape's left edge should not be less than the last
	 * member's; bounds must already be set.
	 */
	public void append(PositionedText shape) {
		shapes.add(shape);
		bounds.add(shape.getOuterBounds());
		extent.add(shape.getBounds());
	}

	@Override
	public Rectangle2D getBounds() {
		return extent;
	}

	/**
	 * Returns 0 when the gap is zero or negative, otherwise the gap in whole line heights,
	 * truncated. Example: gap 25 with line height 12 gives 2.
	 */
	@Override
	public int compareVertical(PositionedText other) {
		double gap = getRight() - other.getTop();
		if (gap <= 0) return 0;  // overlaps
		return (int)(gap/getLineHeight());
	}

	@Override
	public int compareHorizontal(PositionedText other) {
		double gap = other.getLeft() - getBottom();
		if (gap <= 0) return 0; // overlaps
		return (int)(gap/getLineHeight());
	}

	@Override
	protected boolean isComposite() {
		return true;
	}

	/**
	 * Skips members with a smaller left edge, then subtracts following members from the shape,
	 * then lets preceding members subtract the shape, replacing each consumed member with the
	 * remainder until a subtract returns null.
	 */
	private void insertMerging(PositionedText shape) {
		bounds.add(shape.getOuterBounds());
		extent.add(shape.getBounds());
		// skip any that are to the left of 'shape'
		ListIterator<PositionedText> iter = shapes.listIterator();
		while (iter.hasNext()) {
			PositionedText other = iter.next();
			if (shape.getLeft() <= other.getLeft()) {
				iter.previous();
				break;
			}
		}
		// merge with any other shapes it overlaps
		while (iter.hasNext()) {
			PositionedText other = iter.next();
			PositionedText remainder = shape.subtract(other);
			if (remainder != null) {
				iter.remove();
				shape = remainder;
			} else {
				// Step back so the member that stopped the merge is kept after the shape.
				iter.previous();
				break;
			}
		}
		while (iter.hasPrevious()) {
			PositionedText other = iter.previous();
			PositionedText remainder = other.subtract(shape);
			if (remainder != null) {
				iter.remove();
				shape = remainder;

			} else {
				// next() undoes the last previous() so iter.add lands after the kept member.
				iter.next();
				break;
			}
		}
		iter.add(shape);
	}
	
	private void addSorted(List<PositionedText> composite, PositionedText shape) {
		ListIterator<PositionedText> us = composite.listIterator();
		
		double left = shape.getLeft();
		
		while (us.hasNext()) {
			PositionedText other_u = us.next();
			if (left <= other_u.getLeft()) {
				us.previous();
				break;
			}
		}
		us.add(shape);
	}
	
	private void addAllSorted(List<PositionedText> composite, ListIterator<PositionedText> them) {
		ListIterator<PositionedText> us = composite.listIterator();
		while (them.hasNext()) {
			PositionedText shape = them.next();
			double left = shape.getLeft();
			
			while (us.hasNext()) {
				PositionedText other_u = us.next();
				if (left <= other_u.getLeft()) {
					us.previous();
					break;
				}
			}
			us.add(shape);
		}
	}

	private void addAllSorted(List<PositionedText> composite, List<PositionedText> them) {
		addAllSorted(composite, them.listIterator());
	}

	@Override
	public void accept(ShapeVisitor visitor) {
		visitor.visit(this);
	}

}
