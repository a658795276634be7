package com.solvalio.pdf.print;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.actions.ActionComponent;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.actions.CommitListener;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.SoundWidget;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.selection.PageText;
import com.solvalio.pdf.shape.group.SearchableText;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.dialogs.AnnotationFocusPolicy;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.ClientProps;
import com.solvalio.pdfViewer.IPDFPageView;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.panels.sidebar.ThumbnailsPanel;
import com.solvalio.pdfViewer.tiles.Tile;
import com.solvalio.pdfViewer.tiles.TileManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Swing view of one PDF page. Paints either from cached tiles, when a TileManager is set, or
 * straight from the page, then overlays the text selection and optional colour inversion.
 */
public class PageView extends PdfConstants implements IPDFPageView {
	protected IPDFPage page;
	private TextSelection textSelection;
	private boolean componentsVisible = true;
	private boolean invertColors = false;

	private Vector<Tile> tiles;
	protected TileManager tileManager;
	private final PDFViewerBean viewer;
	private Rectangle tileBounds = new Rectangle();
	private long lastTileBuildTime = 0;

	private boolean annotationsLoaded = false;

	/**
	 * The layer (optional content group) this view was given to show, see acceptsLayer; null
	 * while it shows the page as the document's layers say.
	 */
	private Layer layer;
	
	public static Color xorColor = Color.black;
	public static Color selectionColor = Color.white;

	public PageView(IPDFPage page, PDFViewerBean viewer, boolean isComponentsVisible, TileManager tileManager) {

		this.page = page;
		this.tileManager = tileManager;
		this.viewer = viewer;

		setBorder(new LineBorder(Color.black, 1));
		setPageBounds(new Rectangle(0, 0, (int) this.page.getDisplayWidth(), (int) this.page.getDisplayHeight()));
		setFocusCycleRoot(true);
		setFocusTraversalPolicy(new AnnotationFocusPolicy((this)));
		setRotation(Math.toRadians(page.getPageRotation()));
		

	}

	public void rotatePage(int angle) {
		setPageBounds(new Rectangle(0, 0, (int) page.getDisplayWidth(), (int) page.getDisplayHeight()));
		setRotation(Math.toRadians(page.getPageRotation() + angle));
		revalidate();
	}

	@Override
	public final void paintComponent(Graphics g) {
		loadAnnotations();
		
		if (tileManager!= null) {
			if (shouldUseCache()) {
				paintTiled(g);
			}
		} else {
			paintPageDirect(g);
		}
	}

	/**
	 * Whether the page is painted from the tiles of the tile manager, when there is one. A view
	 * that draws its page itself on every paint (PageRenderPanel) says no, and then nothing of the
	 * page is painted here.
	 */
	protected boolean shouldUseCache() {
		return true;
	}

	private void paintTiled(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Inset by one pixel on every side so the 1 px LineBorder set in the constructor is not
		// painted over.
		Graphics2D g2 = (Graphics2D) g.create(1, 1, getWidth() - 2, getHeight() - 2);

		// A highlight blends with the page under it, which the graphics of a screen can't do: with
		// highlights to paint, the tiles and the highlights are painted into an image of the clip
		// first, and the image then.
		Vector<BaseAnnotation> highlights = getHighlights();
		Rectangle area = g2.getClipBounds();
		BufferedImage image = null;
		Graphics2D tg = g2;
		if (highlights.size() > 0 && area != null && !area.isEmpty()) {
			image = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
			tg = image.createGraphics();
			tg.setColor(Color.white);
			tg.fillRect(0, 0, area.width, area.height);
			tg.translate(-area.x, -area.y);
			tg.clip(area);
		}

		// paint tiles
		synchronized (tileManager.getLock()) {
			paintVisibleTiles(tg);
		}

		if (image != null) {
			paintHighlights(tg, highlights);
			tg.dispose();
			g2.drawImage(image, area.x, area.y, null);
		}

		// Paint the selection box
		if (hasSelection() || invertColors) {
			g2.transform(getPageTransform());
			g2.setClip(g2.getClip());
		}
		
		if (hasSelection()){
			g2.setXORMode(xorColor);
			g2.setColor(selectionColor);
			g2.fill(getSelectionShape());
		}

		// XOR with white while painting black flips every pixel in the clip, inverting what the
		// tiles and selection left.
		if (invertColors) {
			g2.setXORMode(Color.white);
			g2.setColor(Color.black);
			Rectangle clip = g2.getClipBounds();
			g2.fillRect(clip.x, clip.y, clip.width, clip.height);
		}
	}
	
	/**
	 * Whether the page view paints the annotation, under its component rather than by it: a
	 * highlight, whose multiply blend keeps the text under it readable (as TextMarkupComponent
	 * leaves it to the page view, on Java 7 or later).
	 */
	public static boolean isPaintedByPage(Annotation annotation) {
		return JavaVersion.isJava7OrLater() && PdfUtil.isEqual(annotation.getSubtype(), "Highlight"); //$NON-NLS-1$
	}

	/**
	 * The annotations of the shown components that the page view paints (isPaintedByPage).
	 */
	private Vector<BaseAnnotation> getHighlights() {
		Vector<BaseAnnotation> highlights = new Vector<BaseAnnotation>();
		for (Component c : getComponents()) {
			if (c.isVisible() && c instanceof SelectableAnnotationComponent
					&& isPaintedByPage(((SelectableAnnotationComponent) c).getAnnotation()))
				highlights.add(((SelectableAnnotationComponent) c).getAnnotation());
		}
		return highlights;
	}

	/**
	 * Paints the highlights over the page painted on g (inside the border), each in its blend. As
	 * PDFPageImpl paints annotations, they are placed from the top left corner of the media box, y
	 * going down.
	 */
	private void paintHighlights(Graphics2D g, Vector<BaseAnnotation> highlights) {
		Rectangle2D cropBox = ((PDFPage) page).getCropBox();
		for (BaseAnnotation highlight : highlights) {
			Graphics2D hg = (Graphics2D) g.create();
			hg.transform(getPageTransform());
			hg.translate(-cropBox.getX() + highlight.getRectangle().getX(),
					cropBox.getMaxY() - ((PDFPage) page).getMediaBox().getMaxY() + highlight.getRectangle().getY());
			highlight.paint(hg);
			hg.dispose();
		}
	}

	private Shape getSelectionShape() {
		assert(hasSelection());
		return getTextSelection().getViewSelectionShape();
	}

	private void paintPageDirect(Graphics g) {

		Graphics2D g2 = (Graphics2D) g.create(1, 1, getWidth() - 2, getHeight() - 2);
		AffineTransform transform = g2.getTransform();
		g2.transform(getPageTransform());

		page.paintPage(g2);

		if (hasSelection()) {
			// The saved transform is re-applied before the page transform, so the selection lines
			// up even if paintPage left g2 transformed.
			g2.setTransform(transform);
			g2.transform(getPageTransform());
			g2.setXORMode(xorColor);
			g2.setColor(selectionColor);
			g2.fill(getSelectionShape());
		}

		if (invertColors) {
			g2.setXORMode(Color.white);
			g2.setColor(Color.black);
			// Inversion covers only the page's display rectangle, not the whole component.
			g2.fill(new Rectangle2D.Double(page.getDisplayX(), page.getDisplayY(),
					page.getDisplayWidth(), page.getDisplayHeight()));
		}
	}

	private void paintVisibleTiles(Graphics2D g2) {

		Tile[] tiles = tileManager.getTiles();
		Rectangle clip = g2.getClipBounds();
		Rectangle b = new Rectangle(); // minimized allocation
		Vector tileList = getTiles();

		// paint the tiles of earlier layouts still held for this page, scaled to the current
		// display scale, under those of the current layout. Tiles that don't intersect the clip
		// are skipped.

		for (int i = 0; i < tiles.length; i++) {
			Tile tile = tiles[i];

			if (tile == null)
				continue;

			int tileID = tile.getImageId();

			if (tile.getPageView() == this && tileID != -1 && !tileList.contains(tile)) {
				// Tiles may have been rendered at an older scale, so their bounds are stretched to
				// the current one. A tile built at 1.0 and shown at 1.5 with x=256 covers x=384.
				double scale = getZoom() / tile.getScale();
				if (scale != 1) {
					b.setBounds((int) (tile.getBounds().x * scale), (int) (tile.getBounds().y * scale),
							(int) (tile.getBounds().width * scale), (int) (tile.getBounds().height * scale));
				} else {
					b.setBounds(tile.getBounds());
				}

				if (b.intersects(clip)) {
					tileManager.paintTile(g2, tileID, scale, tile.getBounds().x, tile.getBounds().y);
				}
			}
		}

		// now paint the tiles of the current layout over them, and make sure all the viewable
		// tiles are loaded
		for (int i = 0; i < tileList.size(); i++) {
			Tile tile = (Tile) tileList.get(i);

			if (tile.getBounds().intersects(clip)) {
				if (tile.getImageId() != -1) {
					tileManager.paintTile(g2, tile.getImageId(), getZoom() / tile.getScale(), tile.getBounds().x, tile.getBounds().y);
				}
				if (tile.getImageId() == -1 || tile.isDirty()) {
					tileManager.renderTile(tile, this);
				} else {
					tileManager.markUsed(tile);
				}
			}
		}
	}

	@Override
	public void setRotation(double rotation) {
		// Tile bounds and images depend on rotation, so the layout and the images rendered at the
		// old rotation are dropped before the new rotation applies.
		invalidateTiles();
		if (tileManager != null) {
			tileManager.removeTiles(this);
		}
		super.setRotation(rotation);
	}

	public void setScale(double displayScale) {
		if (tileManager != null && tileManager.isActive()) {
			// Invalidating and resetting under the manager's lock keeps paintTiled, which holds
			// the same lock, from drawing tiles of the old scale mid-reset.
			synchronized (tileManager.getLock()) {
				invalidateTiles();
				tileManager.reset();
			}
		}

		super.setZoom(displayScale);
	}

	public synchronized void invalidateTiles() {
		tiles = null;
	}

	/**
	 * Gets the tile layout for this PageView, possibly regenerating if the
	 * display size should have changed.
	 */
	private synchronized Vector<Tile> getTiles() {
		
		int width = getWidth();
		int height = getHeight();

		// If the tiles are null or other conditions were met, we need to
		// generate the look-up table.
		if (tiles == null || tileBounds.width != width || tileBounds.height != height) {

			// If the layout is rebuilt again within a second, tell the tile
			// manager to remove this page's tiles.
			if ((System.currentTimeMillis() - lastTileBuildTime) < 1000) { // 1 second
				tileManager.removeTiles(this);
			}

			lastTileBuildTime = System.currentTimeMillis();
			tileBounds = getBounds();
			tiles = new Vector<Tile>();

			// Partial tiles at the right and bottom edges are kept. If TILE_WIDTH were 256, a
			// width of 600 would give 3 columns, and the last would be 600 - 512 = 88 wide.
			int numXTiles = (int) Math.ceil((double) width / TileManager.TILE_WIDTH);
			int numYTiles = (int) Math.ceil((double) height / TileManager.TILE_HEIGHT);

			for (int y = 0; y < numYTiles; y++) {
				for (int x = 0; x < numXTiles; x++) {
					int tx = x * TileManager.TILE_WIDTH;
					int ty = y * TileManager.TILE_HEIGHT;

					int tw = Math.min(TileManager.TILE_WIDTH, width - tx);
					int th = Math.min(TileManager.TILE_HEIGHT, height - ty);
					Rectangle bounds = new Rectangle(tx, ty, tw, th);

					Tile tile = new Tile(this, bounds, getZoom());
					tiles.add(tile);
				}
			}
		}

		return tiles;
	}

	public synchronized void refreshTiles() {
		if (tileManager == null)
			return;
		
		synchronized (tileManager.getLock()) {
			Tile[] tiles = tileManager.getTiles();

			for (int i = 0; i < tiles.length; i++) {
				Tile tile = tiles[i];

				if (tile == null)
					continue;

				// Tiles of this page that are in the current layout are re-rendered. Any left over
				// from an earlier layout are cleared from the manager.
				if (tile.getPageView() == this) {
					if (this.tiles != null && this.tiles.contains(tile)) {
						tile.setDirty(true);
						tileManager.renderTile(tile, this);
					} else {
						// clear it, we're no longer using it.
						// somehow we have a tile that's not in our set
						tileManager.clearTile(tile);
					}
				}
			}
		}
	}

	public synchronized void refreshTilesIn(Rectangle r) {
		if (tileManager == null)
			return;
		
		synchronized (tileManager.getLock()) {
			Tile[] tiles = tileManager.getTiles();

			for (int i = 0; i < tiles.length; i++) {
				Tile tile = tiles[i];

				if (tile == null) {
					continue;
				}

				if (tile.getPageView() == this) {
					// Only tiles of the current layout that touch r are re-rendered. Stale tiles
					// are cleared whether or not they touch r.
					if (this.tiles != null && this.tiles.contains(tile)) {
						if (tile.getBounds().intersects(r)) {
							tile.setDirty(true);
							tileManager.renderTile(tile, this);
						}
					} else {
						// clear it, we're no longer using it.
						// somehow we have a tile that's not in our set
						tileManager.clearTile(tile);
					}
				}
			}
		}
	}

	public void removeFieldComponents() {
		Component components[] = this.getComponents();
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				Component component = components[i];
				if (component instanceof FormFieldEditor) {
					this.remove(component);
				}
			}
		}
	}

	/**
	 * Form field editors, redaction components and action, widget and sound components stay. Every
	 * other child is removed.
	 */
	public void removeAnnotationComponents() {
		Component components[] = this.getComponents();
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				Component component = components[i];
				if (component instanceof FormFieldEditor || (component instanceof AnnotationComponent
						&& ((AnnotationComponent) component).getAnnotation() instanceof Redaction)) {
					continue;
				}

				if (component instanceof ActionComponent || component instanceof WidgetComponent
						|| component instanceof SoundWidget) {
					continue;
				}

				this.remove(component);
			}
		}
	}

	/**
	 * Checks the visibility of the annotation components
	 * 
	 * @return Boolean indicating if the components are visible
	 */
	public boolean isComponentsVisible() {
		return componentsVisible;
	}

	/**
	 * Change the visibility of the annotation components
	 * 
	 * @param componentsVisible
	 *            True to show, false to hide
	 */
	public void setComponentsVisible(boolean componentsVisible) {
		this.componentsVisible = componentsVisible;

		Component components[] = this.getComponents();
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				Component component = components[i];

				// These component types keep their own visibility and are not affected by this
				// switch.
				if (component instanceof FormFieldEditor || component instanceof ActionComponent
						|| component instanceof WidgetComponent || component instanceof SoundWidget
						|| component instanceof CropMarkerPanel || component instanceof CommitListener) {
					continue;
				}
				
				component.setVisible(componentsVisible);
			}
		}
	}

	public void focusPage() {

		grabFocus();

	}

	/**
	 * Add annotations to the page
	 * 
	 * @param annotations
	 *            Vector of annotations to add to the page
	 * @param viewer
	 *            Annotation's viewer
	 * @param makeVisible
	 *            If components are made visible
	 */

	public final synchronized void addAnnotations(Vector<Annotation> annotations, PDFViewerBean viewer,
			boolean makeVisible) {
		if (annotations == null) {
			return;
		}

		// Replies without a StateModel and annotations that already have a component are filtered
		// out, so calling this twice adds nothing twice. A PDFException in the reply check is
		// printed and the annotation is still kept.
		Vector toAdd = new Vector();

		for (int i = 0; i < annotations.size(); i++) {
			BaseAnnotation annotation = (BaseAnnotation) annotations.get(i);

			try {
				// if annotation is an In-reply-to annotation and does not have
				// a StateModel: ignore
				if (annotation.hasInReplyTo() && !annotation.isIRTGroup()) {
					if (annotation.getDictionary().getValue("StateModel") == null) {
						continue;
					}
				}
			} catch (PDFException e) {
				e.printStackTrace();
			}

			// if annotation already has a component: ignore
			if (annotation.getComponent() != null) {
				continue;
			}

			toAdd.add(annotation);
		}

		if (toAdd.size() > 0) {
			createAnnotationComponents(toAdd, viewer, makeVisible);
		}
	}
	
	protected boolean canAddAnnotations() {
		return true;
	}

	/**
	 * Create the component for each annotation on the page as a child of the
	 * current panel.
	 */
	public final void createAnnotationComponents(Vector<Annotation> annotations, PDFViewerBean viewer,
			boolean makeVisible) {
		// Nothing is created for a null or empty list, or when a subclass's canAddAnnotations
		// returns false.
		if (annotations == null || annotations.size() <= 0 || !canAddAnnotations()) {
			return;
		}

		Point2D.Double zero = new Point2D.Double(page.getDisplayX(), page.getDisplayY());
		
		if (viewer != null) {
			// Without a viewer the annotations keep the order they were given in.
			annotations = AnnotationFocusPolicy.arrangeAnnotations(annotations, viewer.getAcroForm(),
					page.getTabbingOrder(), page.getPageRotation());
		} // order the annotations by the page's tabbing order

		for (int i = 0; i < annotations.size(); i++) {

			BaseAnnotation annotation = (BaseAnnotation) annotations.get(i);
			try {
				// if annotation is an In-reply-to annotation and does not have
				// a StateModel: ignore
				if (annotation.hasInReplyTo() && !annotation.isIRTGroup()) {
					if (annotation.getDictionary().getValue("StateModel") == null) {
						continue;
					}
				}
			} catch (PDFException e) {
				e.printStackTrace();
			}

			// create component
			SelectableAnnotationComponent component = createComponent(annotation, zero, viewer);

			if (component != null) {
				// if comments are enabled
				component.setPopupEnabled(isCommentsEnabled());

				// The component is attached to the annotation before visibility is updated and
				// before it is added to this page.
				annotation.setComponent(component);
				annotation.updateComponentVisibility(makeVisible);
				
				addChild(component, 0);

				if (component instanceof FormFieldEditor) {
					if (viewer != null) {
						((FormFieldEditor) component).setHighlighted(viewer.isFieldsHighlight());
					}
				} else if (component instanceof ActionComponent) {
					final PDFDocumentImpl document = (PDFDocumentImpl) getPage().getIDocument();
					// The document's JavaScript flag is set later on the event dispatch thread,
					// and only when it is not already set.
					if (!document.containsJavaScript() && component.getAnnotation().hasJavaScript()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								document.setHasJavaScript(true);
							}
						});
					}
				}
			}
		} // create for each annotation on page done
	}

	/**
	 * Create the component representing an annotation.
	 * 
	 * @param annotation
	 *            Annotation to create a component for
	 * @param pageOrigin
	 *            Page origin point
	 * @param viewer
	 *            Annotation's viewer
	 * @return SelectableAnnotationComponent representing the specified
	 *         annotation
	 */
	protected SelectableAnnotationComponent createComponent(BaseAnnotation annotation, Point2D pageOrigin,
			PDFViewerBean viewer) {
		return (SelectableAnnotationComponent) annotation.createComponent(pageOrigin, viewer);
	}

	/**
	 * Determine if comments are enabled for annotations on this page
	 * 
	 * @return Boolean indicating if comments are enabled
	 */
	protected boolean isCommentsEnabled() {
		return true;
	}

	/**
	 * Get the underlying page of this display page
	 * 
	 * @return The IPDFPage
	 */
	public IPDFPage getPage() {
		return page;
	}
	
	/**
	 * Get the rotation of this page
	 * 
	 * @return The page rotation
	 */
	public int getPageRotation() {
		return page.getPageRotation();
	}

	/**
	 * Set the current text selection for this page
	 * 
	 * @param textSelection
	 *            The selection
	 */
	@Override
	public void setTextSelection(TextSelection textSelection) {
		this.textSelection = textSelection;
	}

	@Override
	public TextSelection clearTextSelection() {
		TextSelection ts = textSelection;
		textSelection = null;
		
		if (ts != null) {
			// The old selection is painted with XOR, so its area is repainted at once. The bounds
			// are mapped to component space and grown by 10 px on each side so no highlighted edge
			// survives.
			Rectangle rcRepaint = getPageTransform().createTransformedShape(ts.getViewSelectionShape().getBounds()).getBounds();
			rcRepaint.grow(10,  10);
			paintImmediately(rcRepaint);
		}
		
		return ts;
		
	}

	/**
	 * Get current text selection for this page
	 * 
	 * @return The current text selection
	 */
	@Override
	public TextSelection getTextSelection() {
		return textSelection;
	}
	
	public TextSelection getSelection() {
		return getTextSelection();
	}

	/**
	 * Get the text bounded by the given cursor position and return a new
	 * TextSelection containing it.
	 * 
	 * @param dp1
	 *            the start point
	 * @param dp2
	 *            the end point
	 * @return a new TextSelection bounded within the requested points
	 * @throws PDFException
	 *             throws if an error occurs
	 */
	@Override
	public TextSelection selectTextWithCursors(Point2D dp1, Point2D dp2) throws PDFException {
		textSelection = page.getTextWithCursors(dp1, dp2);
		return textSelection;
	}

	/**
	 * Get the text that intersects with a given area and return a new
	 * TextSelection containing it.
	 * 
	 * @param selectRect
	 *            The area to select within
	 * @return a new TextSelection that intersects with the given area
	 * @throws PDFException
	 *             throws if an error occurs
	 */
	@Override
	public TextSelection selectTextInArea(Rectangle2D selectRect) throws PDFException {
		textSelection = ((PDFPage) page).getTextInArea(selectRect);
		return textSelection;

	}

	public AffineTransform getPageTransform() {

		// paintPage draws the page before its rotation, so the whole rotation of the view (the
		// page's own, as the constructor sets it, plus any rotatePage angle) turns it here.
		return PdfUtil
				.buildTransform(getRotation(), getScale(),
						PdfUtil.getPageWidth(page), PdfUtil
								.getPageHeight(page)).transform;
	}

	@Override
	public void setInvertColorsMode(boolean b) {
		invertColors = b;

		if (viewer != null) {
			ThumbnailsPanel thumbPanel = (ThumbnailsPanel) viewer.getThumbnailPanel();
			thumbPanel.updatePage(page.getPageIndex());

			LoupeTool pageViewUpdater = ClientProps.getLoupeTool(viewer);
			if (pageViewUpdater != null) {
				pageViewUpdater.updatePage(this);
			}

			AnnotationController annotationController = ClientProps.getPanAndZoomTool(viewer);
			if (annotationController != null) {
				annotationController.invert(this);
			}
		}
		repaint();
	}

	@Override
	public boolean isInvertColorsMode() {

		return invertColors;
	}

	/**
	 * From page space (points, y down, the top left corner of the crop box at the origin) to the
	 * pixels of this component, past its border, as paintComponent paints the page.
	 */
	public AffineTransform getDeviceTransform() {
		Insets insets = getInsets();
		AffineTransform at = AffineTransform.getTranslateInstance(insets.left, insets.top);
		at.concatenate(getPageTransform());
		return at;
	}

	/**
	 * From the pixels of this component back to page space: the inverse of getDeviceTransform.
	 */
	public AffineTransform getViewTransform() {
		try {
			return getDeviceTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			// A zoom of 0 leaves no page to map back to; the identity is used, as PdfConstants
			// does for its inverse.
			return new AffineTransform();
		}
	}

	public AffineTransform getDisplayTransform() {
		double yOffset = ((PDFPage) getPage()).getMediaBox().getHeight() + ((PDFPage) getPage()).getMediaBox().getY();
		// Flips the y axis about the media box top: y' = (height + y0) - y. With a media box of
		// y0=0 and height 792, y=0 maps to 792.
		AffineTransform yFlip = new AffineTransform(1, 0, 0, -1, 0, yOffset);
		yFlip.concatenate(getViewTransform());
		
		return yFlip;
	}

	public AffineTransform getBaseTransform() {
		AffineTransform at = new AffineTransform(getDeviceTransform());
		double yOffset = ((PDFPage) getPage()).getMediaBox().getHeight() + ((PDFPage) getPage()).getMediaBox().getY();
		AffineTransform yFlip = new AffineTransform(1, 0, 0, -1, 0, yOffset);
		at.concatenate(yFlip);

		return at;
	}

	@Override
	public PDFViewerBean getViewerBean() {
		return viewer;
	}

	public boolean isTileVisible(Tile tile) {
		Rectangle viewRect = getViewerBean().getScrollPane().getViewport().getViewRect();
		Rectangle b = getBounds();
		// Tile bounds are relative to this page, so they are shifted by the page's position before
		// testing against the viewport.
		return viewRect.intersects(tile.getBounds().x + b.x, tile.getBounds().y + b.y, tile.getBounds().width,
				tile.getBounds().height);
	}

	public void releaseTiles() {
		if (tileManager != null) {
			tileManager.releaseTiles(this);
		}
	}

	private boolean hasSelection() {
		return textSelection != null;
	}

	/**
	 * Returns a SearchableText from (the contents of) this PageView.
	 */
	public SearchableText getPageContent() throws PDFException {
		return ((PDFPage) page).getSearchableText();
	}

	public PageText getPageInfo() throws PDFException {
		return ((PDFPage) page).getPageText();
	}

	public void setTileZoom(double factor) {
		Vector tileList = this.getTiles();
		for (int i = 0; i < tileList.size(); i++) {
			Tile tile = (Tile) tileList.get(i);
			tile.setZoom(factor);
		}
	}

	public void repaintRegion(Rectangle rect) {
		RepaintManager rm = RepaintManager.currentManager(this);
		// The rect is offset by this page's position and widened by 1 so the right and bottom
		// edges are included.
		rm.addDirtyRegion(getViewerBean().getRootPane(), rect.x + getX(), rect.y + getY(), rect.width + 1, rect.height + 1);
	}

	/**
	 * If annotation components have not already been created, create them now.
	 * This is called when the page is painted. This will only take effect on
	 * the first call for the page.
	 */
	public synchronized void loadAnnotations() {
		if (annotationsLoaded) {
			return;
		}
		
		// The flag is set before loading, so a failed load is never retried and concurrent calls
		// create components only once.
		annotationsLoaded = true;
		
		try {
			final Vector annotations = page.getAnnotations();
			// Components are created on the event dispatch thread. From any other thread the work
			// is queued with invokeLater.
			if (SwingUtilities.isEventDispatchThread())
				createAnnotationComponents(annotations, viewer, this.viewer != null ? this.viewer.isCommentComponentsVisible() : true);
			else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						createAnnotationComponents(annotations, viewer, PageView.this.viewer != null ? PageView.this.viewer.isCommentComponentsVisible() : true);
					}
				});
			}
		} catch (PDFException e1) {
			DebugLog.log(e1);
		} catch (Exception ex) {
			DebugLog.log(ex);
		}
	}

	/**
	 * Brings the annotation components in line with the page's annotations after one was removed
	 * or added: the component of an annotation the page no longer has is taken away, and an
	 * annotation without a component gets one.
	 */
	public synchronized void refreshAnnotations() {
		try {
			Vector annotations = page.getAnnotations();
			Component components[] = this.getComponents();
			for (int i = 0; i < components.length; i++) {
				Component component = components[i];
				if (component instanceof AnnotationComponent
						&& !annotations.contains(((AnnotationComponent) component).getAnnotation())) {
					this.remove(component);
				}
			}
			addAnnotations(annotations, viewer, viewer != null ? viewer.isCommentComponentsVisible() : true);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	public boolean areAnnotationsLoaded() {
		return annotationsLoaded;
	}

	/**
	 * Sets up a view that draws the whole page itself, annotations included (PageRenderPanel):
	 * no annotation components are made for its page.
	 */
	protected void setupView() {
		annotationsLoaded = true;
	}

	/**
	 * The layer this view was given to show, or null.
	 */
	public Layer getLayer() {
		return layer;
	}

	/**
	 * Gives this view the layer to show (that of another view of the same page); returns whether
	 * the view takes it.
	 */
	public boolean acceptsLayer(Layer layer) {
		this.layer = layer;
		return true;
	}

	public void setTileManager(TileManager tileManager) {
		this.tileManager = tileManager;
	}
}
