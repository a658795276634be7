package com.solvalio.pdf.comment.tree;

import com.solvalio.pdf.annotations.Callout;
import com.solvalio.pdf.annotations.Caret;
import com.solvalio.pdf.annotations.Circle;
import com.solvalio.pdf.annotations.FileAttachment;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.annotations.TextMarkup;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.IconSettings;
import com.solvalio.pdfViewer.icons.AcceptedIcon;
import com.solvalio.pdfViewer.icons.AnnotationIcon;
import com.solvalio.pdfViewer.icons.CalloutIcon;
import com.solvalio.pdfViewer.icons.CancelledIcon;
import com.solvalio.pdfViewer.icons.CaretIcon;
import com.solvalio.pdfViewer.icons.CircleIcon;
import com.solvalio.pdfViewer.icons.CloudSquareIcon;
import com.solvalio.pdfViewer.icons.CompletedIcon;
import com.solvalio.pdfViewer.icons.DimensionLineIcon;
import com.solvalio.pdfViewer.icons.FileAttachmentIcon;
import com.solvalio.pdfViewer.icons.FreeTextIcon;
import com.solvalio.pdfViewer.icons.GroupIcon;
import com.solvalio.pdfViewer.icons.HighlightIcon;
import com.solvalio.pdfViewer.icons.InkIcon;
import com.solvalio.pdfViewer.icons.LineArrowIcon;
import com.solvalio.pdfViewer.icons.LineIcon;
import com.solvalio.pdfViewer.icons.NoteIcon;
import com.solvalio.pdfViewer.icons.CloudPolygonIcon;
import com.solvalio.pdfViewer.icons.PolygonDimensionIcon;
import com.solvalio.pdfViewer.icons.PolygonIcon;
import com.solvalio.pdfViewer.icons.PolylineDimensionIcon;
import com.solvalio.pdfViewer.icons.PolylineIcon;
import com.solvalio.pdfViewer.icons.RedactionIcon;
import com.solvalio.pdfViewer.icons.RejectedIcon;
import com.solvalio.pdfViewer.icons.ReplaceCaretIcon;
import com.solvalio.pdfViewer.icons.RubberStampIcon;
import com.solvalio.pdfViewer.icons.SoundIcon;
import com.solvalio.pdfViewer.icons.SquareIcon;
import com.solvalio.pdfViewer.icons.SquigglyIcon;
import com.solvalio.pdfViewer.icons.StampIcon;
import com.solvalio.pdfViewer.icons.StrikeOutIcon;
import com.solvalio.pdfViewer.icons.TextIcon;
import com.solvalio.pdfViewer.icons.TypewriterIcon;
import com.solvalio.pdfViewer.icons.UnderlineIcon;
import com.solvalio.pdfViewer.panels.sidebar.CommentItem;
import com.solvalio.pdfViewer.panels.attachments.CommentGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders comment tree rows. Page-number nodes are drawn by a group header, annotation, group and
 * comment item nodes by a comment panel, and all other nodes by this label. The component is a
 * reusable stamp, so validation, repaint and most property-change notifications are suppressed
 * below.
 */
public class CommentTreeCellRenderer extends JLabel implements TreeCellRenderer {

	/**
	 * Updated on every getTreeCellRendererComponent call; getFont and configureCommentRenderer
	 * read it.
	 */
	private JTree tree;

	/** Is the value currently selected. */
	protected boolean selected;

	/** True if has focus. */
	protected boolean hasFocus;

	/** True if draws focus border around icon as well. */
	private boolean drawsFocusBorderAroundIcon;

	/** If true, a dashed line is drawn as the focus indicator. */
	private boolean drawDashedFocusIndicator;

	/**
	 * Background color the dashed focus color was last computed from.
	 */
	private Color dashedFocusSourceColor;

	/**
	 * Color used to draw the dashed focus border.
	 */
	private Color dashedFocusColor;

	/** Icon used to show non-leaf nodes that aren't expanded. */
	protected transient Icon closedIcon;

	/** Icon used to show leaf nodes. */
	protected transient Icon leafIcon;

	/** Icon used to show non-leaf nodes that are expanded. */
	protected transient Icon openIcon;

	/** Color to use for the foreground for selected nodes. */
	protected Color selectionForeground;

	/** Color to use for the foreground for non-selected nodes. */
	protected Color textForeground;

	/** Color to use for the background when a node is selected. */
	protected Color selectionBackground;

	/** Color to use for the background when the node isn't selected. */
	protected Color textBackground;

	/** Color to use for the selection border */
	protected Color selectionBorderColor;

	/** Is this drawn with the DropLocation? */
	private boolean dropTargetCell;

	/**
	 * If true the background is filled.
	 */
	private boolean fillBackground = true;

	private GroupRenderer groupRenderer;
	private CommentEditorPanel commentRenderer;

	/**
	 * Base size passed through FontSizeUtil.scale for the review icons.
	 */
	private int iconSize = 16;

	/**
	 * Keys are review state strings as returned by ReviewAnnotation.getReviewState.
	 */
	private Hashtable<String, Icon> reviewIcons = new Hashtable<String, Icon>();

	public CommentTreeCellRenderer() {
		setLeafIcon(UIManager.getIcon("Tree.leafIcon"));
		setClosedIcon(UIManager.getIcon("Tree.closedIcon"));
		setOpenIcon(UIManager.getIcon("Tree.openIcon"));

		setSelectionForeground(UIManager.getColor("Tree.selectionForeground"));
		setTextForeground(UIManager.getColor("Tree.textForeground"));
		setSelectionBackground(UIManager.getColor("Tree.selectionBackground"));
		setTextBackground(UIManager.getColor("Tree.textBackground"));
		setSelectionBorderColor(UIManager.getColor("Tree.selectionBorderColor"));
		// getBoolean yields false for keys the look and feel does not define.
		drawsFocusBorderAroundIcon = UIManager.getBoolean("Tree.drawsFocusBorderAroundIcon");
		drawDashedFocusIndicator = UIManager.getBoolean("Tree.drawDashedFocusIndicator");
		fillBackground = UIManager.getBoolean("Tree.rendererFillBackground");

		// Margins are optional; without them no border is set.
		Insets margins = UIManager.getInsets("Tree.rendererMargins");
		if (margins != null) {
			setBorder(new EmptyBorder(margins.top, margins.left, margins.bottom, margins.right));
		}

		setName("Tree.cellRenderer");

		// Both sub-renderers are built once and reused for every row. Each configure pass must
		// therefore set every property the row depends on, or values from the previously rendered
		// row show through.
		groupRenderer = new GroupRenderer();
		commentRenderer = new CommentEditorPanel();

		initReviewIcons();
	}

	CommentEditorPanel getCommentRenderer() {
		return commentRenderer;
	}

	GroupRenderer getGroupRenderer() {
		return groupRenderer;
	}

	/**
	 * Returns the default icon, for the current laf, that is used to represent
	 * non-leaf nodes that are expanded.
	 */
	public Icon getDefaultOpenIcon() {
		return UIManager.getIcon("Tree.openIcon");
	}

	/**
	 * Returns the default icon, for the current laf, that is used to represent
	 * non-leaf nodes that are not expanded.
	 */
	public Icon getDefaultClosedIcon() {
		return UIManager.getIcon("Tree.closedIcon");
	}

	/**
	 * Returns the default icon, for the current laf, that is used to represent
	 * leaf nodes.
	 */
	public Icon getDefaultLeafIcon() {
		return UIManager.getIcon("Tree.leafIcon");
	}

	/**
	 * Sets the icon used to represent non-leaf nodes that are expanded.
	 */
	public void setOpenIcon(Icon newIcon) {
		openIcon = newIcon;
	}

	/**
	 * Returns the icon used to represent non-leaf nodes that are expanded.
	 */
	public Icon getOpenIcon() {
		return openIcon;
	}

	/**
	 * Sets the icon used to represent non-leaf nodes that are not expanded.
	 */
	public void setClosedIcon(Icon newIcon) {
		closedIcon = newIcon;
	}

	/**
	 * Returns the icon used to represent non-leaf nodes that are not expanded.
	 */
	public Icon getClosedIcon() {
		return closedIcon;
	}

	/**
	 * Sets the icon used to represent leaf nodes.
	 */
	public void setLeafIcon(Icon newIcon) {
		leafIcon = newIcon;
	}

	/**
	 * Returns the icon used to represent leaf nodes.
	 */
	public Icon getLeafIcon() {
		return leafIcon;
	}

	/**
	 * Sets the color the text is drawn with when the node is selected.
	 */
	public void setSelectionForeground(Color color) {
		selectionForeground = color;
	}

	/**
	 * Returns the color the text is drawn with when the node is selected.
	 */
	public Color getSelectionForeground() {
		return selectionForeground;
	}

	/**
	 * Sets the color the text is drawn with when the node isn't selected.
	 */
	public void setTextForeground(Color color) {
		textForeground = color;
	}

	/**
	 * Returns the color the text is drawn with when the node isn't selected.
	 */
	public Color getTextForeground() {
		return textForeground;
	}

	/**
	 * Sets the color to use for the background if node is selected.
	 */
	public void setSelectionBackground(Color color) {
		selectionBackground = color;
	}

	/**
	 * Returns the color to use for the background if node is selected.
	 */
	public Color getSelectionBackground() {
		return selectionBackground;
	}

	/**
	 * Sets the background color to be used for non selected nodes.
	 */
	public void setTextBackground(Color color) {
		textBackground = color;
	}

	/**
	 * Returns the background color to be used for non selected nodes.
	 */
	public Color getTextBackground() {
		return textBackground;
	}

	/**
	 * Sets the color to use for the border.
	 */
	public void setSelectionBorderColor(Color color) {
		selectionBorderColor = color;
	}

	/**
	 * Returns the color the border is drawn.
	 */
	public Color getSelectionBorderColor() {
		return selectionBorderColor;
	}

	/**
	 * Subclassed to map <code>FontUIResource</code>s to null. If
	 * <code>font</code> is null, or a <code>FontUIResource</code>, this
	 * has the effect of letting the font of the JTree show through. If
	 * <code>font</code> is non-null, and not a <code>FontUIResource</code>,
	 * the font becomes <code>font</code>.
	 */
	public void setFont(Font font) {
		// Mapping the look-and-feel font to null lets getFont fall back to the tree's font.
		if (font instanceof FontUIResource)
			font = null;
		super.setFont(font);
	}

	/**
	 * Gets the font of this component.
	 * 
	 * @return this component's font; if a font has not been set for this
	 *         component, the font of the tree is returned
	 * @see Component#getFont
	 * @see #setFont
	 */
	public Font getFont() {
		Font font = super.getFont();

		if (font == null && tree != null) {
			// Strive to return a non-null value, otherwise the html support
			// will typically pick up the wrong font in certain situations.
			font = tree.getFont();
		}
		return font;
	}

	/**
	 * Subclassed to map <code>ColorUIResource</code>s to null. If
	 * <code>color</code> is null, or a <code>ColorUIResource</code>, this has
	 * the effect of letting the background color of the JTree show through. If
	 * <code>color</code> is non-null, and not a
	 * <code>ColorUIResource</code>, the background becomes
	 * <code>color</code>.
	 */
	public void setBackground(Color color) {
		// Mapping the look-and-feel color to null lets the tree's background show through.
		if (color instanceof ColorUIResource)
			color = null;
		super.setBackground(color);
	}

	/**
	 * Configures the renderer based on the passed in components. Page nodes
	 * are rendered with the group renderer, annotation nodes with the comment
	 * renderer and all other nodes with this label, whose text is set from
	 * messaging the tree with <code>convertValueToText</code> and whose
	 * foreground color is set based on the selection.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		// Computed for every node but used only by the plain-label branch.
		String stringValue = tree.convertValueToText(value, sel, expanded, leaf, row, hasFocus);

		this.tree = tree;
		this.hasFocus = hasFocus;

		// Every node handed to this renderer must be a DefaultMutableTreeNode, or the cast throws
		// ClassCastException.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// An Integer user object is treated as a page number and drawn as a group header. With
		// three children, the count label reads "(3)".
		if (node.getUserObject() instanceof Integer) {
			groupRenderer.getTitleLabel().setText(Messages.INSTANCE.getString("PageCommentTree") + " " + ((Integer) node.getUserObject()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			groupRenderer.getCountLabel().setText("(" + Integer.toString(node.getChildCount()) + ")");//$NON-NLS-1$ //$NON-NLS-2$
			groupRenderer.setExpanded(expanded);
			return groupRenderer;
		} else if (node.getUserObject() instanceof BaseAnnotation || node.getUserObject() instanceof CommentGroup
				|| node.getUserObject() instanceof CommentItem) {
			// Focus alone is enough to draw a comment row as selected.
			configureCommentRenderer(commentRenderer, node, (sel || hasFocus), expanded);

			return commentRenderer;
		} else {
			setText(stringValue);
			// If the tree font is a FontUIResource, setFont stores null and getFont falls back to
			// the tree's font.
			setFont(tree.getFont());

			Icon icon = null;
			dropTargetCell = false;

			Color fg = null;
			JTree.DropLocation dropLocation = tree.getDropLocation();
			// A child index of -1 means the drop lands on this row's node itself rather than
			// between its children.
			if (dropLocation != null && dropLocation.getChildIndex() == -1 && tree.getRowForPath(dropLocation.getPath()) == row) {

				Color col = UIManager.getColor("Tree.dropCellForeground");//$NON-NLS-1$
				fg = (col != null) ? col : getSelectionForeground();

				dropTargetCell = true;
			} else if (sel) {
				fg = getSelectionForeground();
			} else {
				fg = getTextForeground();
			}

			setForeground(fg);

			icon = null;
			if (leaf) {
				icon = getLeafIcon();
			} else if (expanded) {
				icon = getOpenIcon();
			} else {
				icon = getClosedIcon();
			}

			// When enabled, the label carries no icon, so getIconAreaWidth returns 0 and the
			// background fills from the leading edge. Only the disabled state shows the computed
			// icon.
			if (!tree.isEnabled()) {
				setEnabled(false);
				LookAndFeel laf = UIManager.getLookAndFeel();
				// The look and feel may return null, for example for a null icon; the undimmed
				// icon is then kept.
				Icon disabledIcon = laf.getDisabledIcon(tree, icon);
				if (disabledIcon != null)
					icon = disabledIcon;
				setDisabledIcon(icon);
			} else {
				setEnabled(true);
				setIcon(null);
			}

			setComponentOrientation(tree.getComponentOrientation());

			// paint reads this flag, so it must be set before the component is returned.
			selected = sel;

			return this;
		}
	}

	/**
	 * Configure renderer component corresponding to selected node
	 * 
	 * @param g
	 * @param node
	 * @param selected
	 * @param expanded
	 */
	private void configureCommentRenderer(CommentEditorPanel g, DefaultMutableTreeNode node, boolean selected, boolean expanded) {

		g.setRowSelected(selected);

		BaseAnnotation annot = null;
		// Stays empty when subjects are hidden, so the title may hold only the author or the date.
		String subject = ""; //$NON-NLS-1$
		if (node.getUserObject() instanceof BaseAnnotation) {
			annot = (BaseAnnotation) node.getUserObject();
			// The tree must be a CommentTree; every option lookup in this method casts to it.
			if (((CommentTree) tree).isShowSubject()) {
				subject = annot.getSubject();
				if (PdfUtil.isEmpty(subject))
					subject = annot.getDefaultSubject();
			}
		} else if (node.getUserObject() instanceof CommentGroup) {
			// A group row is drawn from its primary annotation, with the fixed group noun as its
			// subject.
			annot = ((CommentGroup) node.getUserObject()).getAnnotation();
			if (((CommentTree) tree).isShowSubject()) {
				subject = Messages.INSTANCE.getString("GroupNoun"); //$NON-NLS-1$
			}
		} else if (node.getUserObject() instanceof CommentItem) {
			annot = ((CommentItem) node.getUserObject()).getAnnotation();
			if (((CommentTree) tree).isShowSubject()) {
				subject = annot.getSubject();
				if (PdfUtil.isEmpty(subject))
					subject = annot.getDefaultSubject();
			}
		}

		// configure childnode
		if (annot != null) {
			// A child of a group node ignores the tree's display options. Only the group's primary
			// annotation gets a connector, and the review status, checkmark and contents indicator
			// are always hidden.
			if (node.getParent() != null && ((DefaultMutableTreeNode) node.getParent()).getUserObject() instanceof CommentGroup) {

				// only the group's primary annotation shows the connector
				if (annot == ((CommentGroup) ((DefaultMutableTreeNode) node.getParent()).getUserObject()).getAnnotation()) {
					g.getConnector().setVisible(true);
					g.updateConnector();
				} else
					g.getConnector().setVisible(false);
				g.getReviewStatusLabel().setVisible(false);
				g.getCheckmarkBox().setVisible(false);
				g.getContentsIndicator().setVisible(false);
				g.setLocked(annot.isLocked() || annot.isReadOnly());
			} else {
				// configure based on option settings
				g.getConnector().setVisible(((CommentTree) tree).isShowConnector());
				g.getReviewStatusLabel().setVisible(((CommentTree) tree).isShowReview());
				g.getCheckmarkBox().setVisible(((CommentTree) tree).isShowCheckBox());
				g.getContentsIndicator().setVisible(!PdfUtil.isEmpty(annot.getContents()));
				g.setLocked(annot.isLocked() || annot.isReadOnly());
			}
			g.getTypeIconLabel().setIcon(createIcon(node.getUserObject()));
			g.getReviewStatusLabel().setIcon(getReviewIcon(annot));
			// A null checkmark status renders as unchecked.
			g.getCheckmarkBox().setSelected(annot.getCheckmarkStatus() != null ? annot.getCheckmarkStatus().isMarked() : false);

			if (((CommentTree) tree).isShowAuthor()) {
				// For example, subject "Note" and creator "Reviewer" give "Note - Reviewer". An
				// empty subject gives just "Reviewer", and a null creator adds nothing after the
				// separator.
				if (!PdfUtil.isEmpty(subject))
					subject += " - "; //$NON-NLS-1$
				subject = subject + PdfUtil.emptyIfNull(annot.getCreator());
			}
			g.getTitleLabel().setText(subject);
			// A null creation date leaves the date label with null text.
			g.getDateLabel().setText(annot.getCreationDate() != null ? BaseAnnotation.DATE_FORMAT.format(annot.getCreationDate()) : null);

			// When both subject and author are empty and dates are shown, the date moves into the
			// title and the separate date label is hidden.
			if (PdfUtil.isEmpty(g.getTitleLabel().getText()) && ((CommentTree) tree).isShowModified()) {
				g.getTitleLabel().setText(g.getDateLabel().getText());
				g.getDateLabel().setVisible(false);
			} else if (((CommentTree) tree).isShowModified()) {
				g.getDateLabel().setVisible(true);
			}

			g.getContentsArea().setText(annot.getContents());
			g.setIndent(getIndent(node));

			// The expand button appears only for nodes that have children.
			if (node.children().hasMoreElements()) {
				g.getExpandButton().setVisible(true);
				g.setExpanded(expanded);
			} else
				g.getExpandButton().setVisible(false);
		}
	}

	/**
	 * Return indentation for a node
	 * 
	 * @param node
	 * @return the indentation in pixels
	 */
	public static int getIndent(DefaultMutableTreeNode node) {
		// Each tree level deeper adds 30 pixels to a 3-pixel base: level 2 gives 3, level 3 gives
		// 33, level 4 gives 63. Levels below 2 give negative values, for example level 1 gives
		// -27.
		return 3 + 30 * (node.getLevel() - 2);
	}

	/**
	 * Creates the icon but which type of icon depends upon the type of object
	 * passed.
	 * 
	 * @param treeObj
	 * @return the icon, or null if the object has none
	 */
	private Icon createIcon(Object treeObj) {
		Icon icon = null;
		// The touch icon size is used only when the comment renderer's font size equals
		// CommentTree.baseFontSize; every other size uses the standard icon size.
		int sizeInPixels = FontSizeUtil.toPixels(getCommentRenderer().getFont().getSize2D() == CommentTree.baseFontSize ? IconSettings
				.getCommentsPanelTouchIconSize() : IconSettings.getCommentsPanelStandardIconSize());

		if (treeObj instanceof CommentGroup) {
			// Group nodes get the group icon regardless of their primary annotation's type.
			return new GroupIcon(sizeInPixels);
		} else if (treeObj instanceof BaseAnnotation) {
			icon = createAnnotationIcon((BaseAnnotation) treeObj, sizeInPixels);
		} else if (treeObj instanceof CommentItem)
			icon = createAnnotationIcon(((CommentItem) treeObj).getAnnotation(), sizeInPixels);

		return icon;

	}

	/**
	 * Order matters. ShapeAnnotation subtypes are tested first, Callout is tested before the
	 * typewriter intent, and any type not matched here yields null, so the row shows no type icon.
	 */
	private Icon createAnnotationIcon(BaseAnnotation annot, int sizeInPixels) {
		Color annotColor = annot.getColor();
		// Check for different annotation types
		AnnotationIcon icon = null;

		if (annot instanceof ShapeAnnotation) {
			if (annot instanceof Circle) {
				icon = new CircleIcon(sizeInPixels, annotColor);
			} else if (annot instanceof Line) {
				if (((Line) annot).isIntentArrow()) {
					icon = new LineArrowIcon(sizeInPixels, annotColor);
				} else if (((Line) annot).isIntentDimension()) {
					icon = new DimensionLineIcon(sizeInPixels);
				} else {
					icon = new LineIcon(sizeInPixels, annotColor);
				}
			} else if (annot instanceof Square) {
				icon = new SquareIcon(sizeInPixels, annotColor);
				// A cloudy SquareDimension replaces the plain square icon chosen just above.
				if (annot instanceof SquareAnnotation) {
					if (((SquareAnnotation) annot).hasCloudBorder()) {
						icon = new CloudSquareIcon(sizeInPixels);
					}
				}
			} else if (annot instanceof Ink) {
				icon = new InkIcon(sizeInPixels, annotColor, false);
			} else if (annot instanceof Polygon) {
				if (((Polygon) annot).isIntentDimension()) {
					icon = new PolygonDimensionIcon(sizeInPixels);
				} else if (((Polygon) annot).getIntent() != null && ((Polygon) annot).getIntent().equals("PolygonCloud")) {
					icon = new CloudPolygonIcon(sizeInPixels, annotColor);
				} else {
					icon = new PolygonIcon(sizeInPixels, annotColor);
				}
			} else if (annot instanceof Polyline) {
				if (((Polyline) annot).isIntentDimension()) {
					icon = new PolylineDimensionIcon(sizeInPixels);
				} else {
					icon = new PolylineIcon(sizeInPixels, annotColor);
				}
			} else if (annot instanceof FreeText) {
				if (annot instanceof Callout) {
					icon = new CalloutIcon(sizeInPixels);
				} else if (((FreeText) annot).isIntentTypeWriter()) {
					icon = new TypewriterIcon(sizeInPixels);
				} else {
					icon = new FreeTextIcon(sizeInPixels);
				}
			} else if (annot instanceof Redaction) {
				icon = new RedactionIcon(sizeInPixels);
			}
		} else if (annot instanceof Text) {
			icon = PdfUtil.areEqual(((NoteAnnotation) annot).getIconName(), "Note") ? new NoteIcon(sizeInPixels) : new TextIcon(sizeInPixels);
		} else if (annot instanceof Caret) {
			if (!PdfUtil.isEmpty(((Caret) annot).getIntent()) && ((Caret) annot).getIntent().equals("Replace")) {
				icon = new ReplaceCaretIcon(sizeInPixels);
			} else {
				icon = new CaretIcon(sizeInPixels);
			}
		} else if (annot instanceof Sound) {
			icon = new SoundIcon(sizeInPixels);
		} else if (annot instanceof RubberStamp) {
			// Assumes every RubberStamp is also a RubberStampAnnotation; any other implementation
			// throws ClassCastException here.
			if (((RubberStampAnnotation) annot).getImage() != null) {
				icon = new StampIcon(sizeInPixels, true);
			} else {
				icon = new RubberStampIcon(sizeInPixels);
			}
		} else if (annot instanceof TextMarkup) {
			TextMarkup textmarkup = (TextMarkup) annot;
			// Subtype names must match exactly. Any other subtype leaves the icon null.
			if (PdfUtil.areEqual(textmarkup.getSubtype(), "Highlight")) {
				icon = new HighlightIcon(sizeInPixels);
			} else if (PdfUtil.areEqual(textmarkup.getSubtype(), "Underline")) {
				icon = new UnderlineIcon(sizeInPixels);
			} else if (PdfUtil.areEqual(textmarkup.getSubtype(), "StrikeOut")) {
				icon = new StrikeOutIcon(sizeInPixels);
			} else if (PdfUtil.areEqual(textmarkup.getSubtype(), "Squiggly")) {
				icon = new SquigglyIcon(sizeInPixels);
			}
		} else if (annot instanceof FileAttachment) {
			icon = new FileAttachmentIcon(sizeInPixels);
		}
		return icon;
	}

	/**
	 * Return the icon corresponding to the review status
	 * 
	 * @param annot
	 * @return ReviewIcon if review state annot exists else null
	 */
	private Icon getReviewIcon(BaseAnnotation annot) {
		BaseAnnotation stateAnnot = annot.getStateAnnotation("Review"); //$NON-NLS-1$
		if (stateAnnot != null && stateAnnot instanceof NoteAnnotation) {
			String status = ((NoteAnnotation) stateAnnot).getState();
			if (!PdfUtil.isEmpty(status)) {
				// Returns null for any review state that is not one of the four keys built in
				// initReviewIcons.
				return reviewIcons.get(status);
			}
		}
		return null;
	}

	/**
	 * Rebuilds the review icons so they use the new size.
	 */
	protected void setIconSize(int iconSize) {
		this.iconSize = iconSize;
		initReviewIcons();
	}

	private void initReviewIcons() {
		// Cleared first so the map holds exactly the four review states.
		reviewIcons.clear();
		reviewIcons.put("Accepted", new AcceptedIcon(FontSizeUtil.scale(iconSize)));
		reviewIcons.put("Rejected", new RejectedIcon(FontSizeUtil.scale(iconSize)));
		reviewIcons.put("Cancelled", new CancelledIcon(FontSizeUtil.scale(iconSize), false));
		reviewIcons.put("Completed", new CompletedIcon(FontSizeUtil.scale(iconSize)));
	}

	/**
	 * Paints the value. The background is filled based on selected.
	 */
	public void paint(Graphics g) {
		Color bColor;
		// -1 marks the icon offset as not yet computed; the focus code below reuses any value
		// computed for the fill.
		int imageOffset = -1;

		if (dropTargetCell) {
			// Falls back to the selection background when the look and feel defines no drop color.
			bColor = UIManager.getColor("Tree.dropCellBackground");//$NON-NLS-1$
			if (bColor == null) {
				bColor = getSelectionBackground();
			}
		} else if (selected) {
			bColor = getSelectionBackground();
		} else {
			bColor = getTextBackground();

			// May still be null, because setBackground maps ColorUIResource values to null.
			if (bColor == null) {
				bColor = getBackground();
			}
		}
		// UIManager.getBoolean returns false for a missing key, so without
		// "Tree.rendererFillBackground" no background is filled, despite the field's true
		// initializer.
		if (bColor != null && fillBackground) {
			imageOffset = getIconAreaWidth();

			g.setColor(bColor);
			if (getComponentOrientation().isLeftToRight()) {
				// Left to right, the fill starts after the icon area; right to left, it starts at
				// 0 and stops short of the icon on the right.
				g.fillRect(imageOffset, 0, getWidth() - imageOffset, getHeight());
			} else {
				g.fillRect(0, 0, getWidth() - imageOffset, getHeight());
			}
		}

		if (hasFocus) {
			if (drawsFocusBorderAroundIcon) {
				// Starting at 0 makes the focus border enclose the icon as well.
				imageOffset = 0;
			} else if (imageOffset == -1) {
				imageOffset = getIconAreaWidth();
			}
			if (getComponentOrientation().isLeftToRight()) {
				drawFocusBorder(g, imageOffset, 0, getWidth() - imageOffset, getHeight(), bColor);
			} else {
				drawFocusBorder(g, 0, 0, getWidth() - imageOffset, getHeight(), bColor);
			}
		}
		super.paint(g);
	}

	private void drawFocusBorder(Graphics g, int x, int y, int w, int h, Color background) {
		Color sbc = getSelectionBorderColor();

		// A solid border is drawn when the row is selected or when the dashed style is off.
		if (sbc != null && (selected || !drawDashedFocusIndicator)) {
			g.setColor(sbc);
			// drawRect covers width + 1 by height + 1 pixels, so 1 is subtracted to stay inside
			// the cell.
			g.drawRect(x, y, w - 1, h - 1);
		}

		// Skipped when there is no background color to invert.
		if (drawDashedFocusIndicator && background != null) {
			// Draw the dashed border around the cell in the inverse of the
			// background color.

			if (dashedFocusSourceColor != background) {
				// Color passed in is different then the cached one,
				// need to recalculate.
				dashedFocusSourceColor = background;
				// ~ flips every bit of the ARGB value, alpha included, but the single-int Color
				// constructor treats the result as opaque RGB. Opaque white 0xFFFFFFFF gives
				// 0x00000000, drawn as opaque black; 0xFF336699 gives 0x00CC9966, drawn as opaque
				// 0xCC9966. The cache above compares by reference, so an equal but distinct Color
				// instance still triggers a recompute.
				dashedFocusColor = new Color(~(background.getRGB()));
			}
			g.setColor(dashedFocusColor);
			BasicGraphicsUtils.drawDashedRect(g, x, y, w, h);
		}
	}

	/**
	 * Returns the amount of space the renderer wants for the icon and text.
	 */
	private int getIconAreaWidth() {
		Icon icon = getIcon();

		if (icon != null && getText() != null) {
			// Width reserved for the icon plus one pixel less than the icon-text gap. For example,
			// a 16-pixel icon with a gap of 4 gives 19. With no icon or null text the whole width
			// is treated as text area.
			return (icon.getIconWidth() + Math.max(0, getIconTextGap() - 1));
		}
		return 0;
	}

	/**
	 * Overrides <code>JComponent.getPreferredSize</code> to return slightly
	 * wider preferred size value.
	 */
	public Dimension getPreferredSize() {
		Dimension retDimension = super.getPreferredSize();

		// Three extra pixels of width, kept whenever the superclass returns a size.
		if (retDimension != null)
			retDimension = new Dimension(retDimension.width + 3, retDimension.height);
		return retDimension;
	}

	/**
	 * Overrides <code>JComponent.validate</code> to make this a no-op.
	 */
	public void validate() {
	}

	/**
	 * Overrides <code>JComponent.invalidate</code> to make this a no-op.
	 */
	public void invalidate() {
	}

	/**
	 * Overrides <code>JComponent.revalidate</code> to make this a no-op.
	 */
	public void revalidate() {
	}

	/**
	 * Overrides <code>JComponent.repaint</code> to make this a no-op.
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
	}

	/**
	 * Overrides <code>JComponent.repaint</code> to make this a no-op.
	 */
	public void repaint(Rectangle r) {
	}

	/**
	 * Overrides <code>JComponent.repaint</code> to make this a no-op.
	 */
	public void repaint() {
	}

	/**
	 * Overrides <code>JComponent.firePropertyChange</code> to make this a no-op
	 * unless the property is one of the following: "text", "font", or
	 * "foreground".
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// Strings get interned...
		if (propertyName == "text" || ((propertyName == "font" || propertyName == "foreground") && oldValue != newValue && getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey) != null)) {

			// Reached for "text" on every change. "font" and "foreground" pass only when the value
			// actually changed and the label holds an HTML view under BasicHTML.propertyKey, so
			// that view gets rebuilt. Every other property is dropped. The == tests rely on the
			// property names being interned literals.
			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, char oldValue, char newValue) {
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, short oldValue, short newValue) {
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, int oldValue, int newValue) {
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, long oldValue, long newValue) {
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, float oldValue, float newValue) {
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, double oldValue, double newValue) {
	}

	/**
	 * Overridden as a no-op.
	 */
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
	}
}
