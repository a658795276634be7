/*
 * Base for nested page components. Each one keeps its bounds in page units and derives pixels
 * through an affine transform made of its rotation and of zoom times the screen scale. setZoom and
 * setRotation rebuild that transform, resize the component and mark it dirty. The next paint then
 * lays out each PdfConstants child, passing on zoom and rotation and placing the child by mapping
 * its page bounds through this transform. pageBounds must be set before any zoom or rotation
 * change, because both read it.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

import com.solvalio.pdf.dialogs.PdfUtil;

public abstract class PdfConstants extends JComponent {
	/**
	 * Pixels per page unit at zoom 1, which is the screen dpi divided by 72.
	 */
	public static double baseScale;
	/** The text padding above and below the lines of a text field, in border insets: the inset itself */
	public static final double VERTICAL_PADDING_FACTOR = 1;
	protected double zoom = 1;
	protected double rotation = 0;
	/**
	 * The static block has already set baseScale when an instance runs this line, so the starting
	 * transform is a plain screen-scale one.
	 */
	protected AffineTransform transform = AffineTransform.getScaleInstance(baseScale, baseScale);
	protected Rectangle2D pageBounds;
	/**
	 * Created on the first addTransformListener call; until then nothing is notified.
	 */
	private Vector<TransformListener> transformListeners;
	/**
	 * Set by zoom and rotation changes; cleared by updateChildren before children are laid out
	 * again.
	 */
	private boolean dirty = false;

	static {
		// Default to 96 dpi when the screen resolution cannot be read
		baseScale = 96.0 / 72.0;
		// For example, a 144 dpi screen gives 2.0. If reading the resolution throws, as it does in
		// a headless environment, the 96 dpi default stays in place.
		try {
			baseScale = Toolkit.getDefaultToolkit().getScreenResolution()/72.0;
		} catch( Throwable t ) {
		}
	}

	/**
	 * Subclasses that report a bounded zoom are capped at 1. Listeners first see the old zoom and
	 * transform, then the new ones, after the size has been updated.
	 */
	public void setZoom( double zoom ) {
		if( !isZoomUnbounded() && zoom > 1 )
			zoom = 1;

		fireBeforeTransform();
		this.zoom = zoom;
		updateTransform();
		dirty = true;
		updatePreferredSize();
		fireAfterTransform();
	}

	/**
	 * Only children that are PdfConstants are laid out; other components keep their positions.
	 */
	protected void updateChildren() {
		dirty = false;
		for( int index = 0; index < getComponentCount(); index++ ) {
			Component childComponent = getComponent( index );
			if( childComponent instanceof PdfConstants ) {
				PdfConstants child = (PdfConstants) childComponent;
				layoutChild( child );
			}
		}
	}

	@Override
	public void paint( Graphics g ) {
		// Child layout waits until paint, so several zoom or rotation changes cause only one pass.
		if( dirty ) {
			updateChildren();
		}

		super.paint( g );
	}

	/**
	 * The child's location is the top-left of its page bounds mapped through this transform. For
	 * example, at zoom 1 and 96 dpi the scale is 4/3, so page point (72, 36) gives location (96,
	 * 48).
	 */
	protected void layoutChild( PdfConstants child ) {
		child.setZoom( zoom );
		child.setRotation( rotation );
		Shape rotatedBounds = transform.createTransformedShape( child.getPageBounds() );
		Rectangle b = rotatedBounds.getBounds();
		child.setLocation( b.x, b.y );
	}

	/**
	 * Layout runs before add so the repaint region uses the child's new position and size.
	 */
	public void addChild( PdfConstants child, int index ) {
		layoutChild( child );
		add( child, index );
		this.repaint( child.getX(), child.getY(), child.getWidth(), child.getHeight() );
	}

	/**
	 * Returns a copy, so callers can change it without moving the component.
	 */
	protected Rectangle2D getPageBounds() {
		return (Rectangle2D) pageBounds.clone();
	}

	/**
	 * Copies the values into a rectangle of its own, so the caller's rectangle is never shared.
	 */
	protected void setPageBounds( Rectangle2D pageBounds ) {
		this.pageBounds = new Rectangle2D.Double();
		this.pageBounds.setRect( pageBounds );
	}
	
	/**
	 * A nested component is placed with its parent's transform; a top-level one uses its own.
	 */
	protected void updateBounds() {
		if( getParent() instanceof PdfConstants ) {
			PdfConstants parent = (PdfConstants) getParent();
			setBounds( parent.transform.createTransformedShape( pageBounds ).getBounds() );
		}
		else {
			setBounds( transform.createTransformedShape( pageBounds ).getBounds() );
		}
	}

	/**
	 * A width or height of -1 keeps the current size. Page bounds come from dividing pixels by
	 * zoom times baseScale; for example, zoom 1.5 at 96 dpi is scale 2, so x 200 becomes 100.
	 */
	public void setBoundsScaled( int x, int y, int width, int height, double zoom ) {
		setBounds( x, y, width == -1 ? getWidth() : width, height == -1 ? getHeight() : height );
		zoom *= baseScale;
		pageBounds.setRect( x / zoom, y / zoom, width == -1 ? pageBounds.getWidth() : width / zoom, height == -1 ? pageBounds.getHeight() : height / zoom );
	}

	/**
	 * Moves in pixels and then moves the page bounds by the same amount in page units. Because
	 * deltaTransform ignores translation, only scale and rotation convert the delta; at scale 2,
	 * dx 10 becomes 5. Without a PdfConstants parent, or when the inverse is the identity, the
	 * pixel delta is used unchanged.
	 */
	protected void moveBy( int dx, int dy ) {
		int newX = getX() + dx;
		int newY = getY() + dy;

		setLocation( newX, newY );
		
		AffineTransform inverse = null;
		if( getParent() != null && getParent() instanceof PdfConstants ) {
			PdfConstants parent = (PdfConstants) getParent();
			inverse = parent.getInverseTransform();
		}
		
		if( inverse != null && !inverse.isIdentity() ) {
			Point2D dxy = inverse.deltaTransform( new Point2D.Double( dx, dy ), null );
			pageBounds.setRect( pageBounds.getX() + dxy.getX(), pageBounds.getY() + dxy.getY(), pageBounds.getWidth(), pageBounds.getHeight() );
		}
		else {
			pageBounds.setRect( pageBounds.getX() + dx, pageBounds.getY() + dy, pageBounds.getWidth(), pageBounds.getHeight() );
		}
	}

	/**
	 * A non-invertible transform, as at zoom 0, gives the identity.
	 */
	public AffineTransform getInverseTransform() {
		try {
			return transform.createInverse();
		} catch( NoninvertibleTransformException e ) {
			return new AffineTransform();
		}
	}

	/**
	 * Both the preferred size and the actual size become the bounding box of the transformed page
	 * plus the border insets.
	 */
	private void updatePreferredSize() {
		Insets insets = getInsets();
		int borderSpaceHorizontal = insets.left + insets.right;
		int borderSpaceVertical = insets.top + insets.bottom;

		Rectangle b = transform.createTransformedShape( pageBounds ).getBounds();
		Dimension newSize = new Dimension( ( int ) b.getWidth() + borderSpaceHorizontal, ( int ) b.getHeight() + borderSpaceVertical );
		setPreferredSize( newSize );
		setSize( newSize );
	}
	
	/**
	 * Angles are in radians. Unlike setZoom, this method notifies no listeners.
	 */
	public void setRotation( double rotation ) {
		if( canRotate() ) {
			this.rotation = rotation;
			updateTransform();
			dirty = true;
			updatePreferredSize();
		}
	}

	public double getRotation() {
		return rotation;
	}
	
	public double getZoom() {
		return zoom;
	}
	
	/**
	 * Overridden by subclasses to cap zoom at 1 in setZoom.
	 */
	protected boolean isZoomUnbounded() {
		return true;
	}

	protected boolean canRotate() {
		return true;
	}
	
	public AffineTransform getTransform() {
		return transform;
	}
	
	/**
	 * Rotate, then scale, then any translate steps, which are therefore in page units. Turning the
	 * page size back by the rotation shows which axis went negative. For a quarter turn (π/2), (w,
	 * h) becomes (h, −w), so the page is shifted by −h. It then covers x from 0 to h·s and y from
	 * 0 to w·s.
	 */
	protected void updateTransform() {
		transform = AffineTransform.getRotateInstance( rotation );
		transform.scale( zoom * baseScale, zoom * baseScale );
		// Shift back into positive space when the rotation flips an axis
		Point2D dwh = new Point2D.Double( pageBounds.getWidth(), pageBounds.getHeight() );
		AffineTransform.getRotateInstance( -rotation ).transform( dwh, dwh );
		if( dwh.getX() < 0.0 ) {
			transform.translate( -pageBounds.getWidth(), 0.0 );
		}
		if( dwh.getY() < 0.0 ) {
			transform.translate( 0.0, -pageBounds.getHeight() );
		}
	}
	
	public AffineTransform getPageTransform() {
		// From page units to the pixels of this component: the turn, then the zoom (getScale),
		// as its callers take it (they paint and measure in pixels through it).
		AffineTransform at = AffineTransform.getScaleInstance( getScale(), getScale() );
		at.concatenate( PdfUtil.getRotation( -rotation , pageBounds ).transform );
		return at;
	}

	/**
	 * For example, zoom 2 at 96 dpi gives about 2.667 pixels per page unit.
	 */
	public double getScale() {
		return zoom * baseScale;
	}

	public void addTransformListener( TransformListener listener ) {
		if( transformListeners == null )
			transformListeners = new Vector<TransformListener>();
		transformListeners.add( listener );
	}

	public void removeTransformListener( TransformListener listener ) {
		if( transformListeners != null )
			transformListeners.remove( listener );
	}

	/**
	 * Called before the zoom field and transform are replaced, so listeners receive the old
	 * values.
	 */
	private void fireBeforeTransform() {
		if( transformListeners == null )
			return;
		
		for( int index = 0; index < transformListeners.size(); index++ ) {
			transformListeners.get( index ).transformChanging( zoom, transform );
		}
	}

	private void fireAfterTransform() {
		if( transformListeners == null )
			return;

		for( int index = 0; index < transformListeners.size(); index++ ) {
			transformListeners.get( index ).transformChanged( zoom, transform );
		}
	}

	public PDFViewerBean getViewerBean() {
		return getPageContainer().getViewerBean();
	}

	/**
	 * Walks up the ancestors to the nearest PageView and returns null if there is none.
	 */
	protected PageView getPageContainer() {
		Container parent = getParent();
		while( parent != null && !(parent instanceof PageView) )
			parent = parent.getParent();

		return (PageView)parent;
	}

	/**
	 * Returns null when the component sits inside no PageView.
	 */
	public IPDFPage getPage() {
		PageView pageView = getPageContainer();
		if( pageView != null )
			return pageView.getPage();
		else
			return null;
	}

}
