/*
 * Renders each row of the comments tree as an HTML label, choosing text, colour and icon from the
 * type of the node's user object: note strings, annotations, comment items or item nodes, page
 * numbers and groups. Colours are embedded as hex strings in font tags, and selected rows switch
 * to the selection foreground. For annotations, the icon is picked from the concrete annotation
 * class and its intent or subtype. Its size depends on whether the font is at the touch size. One
 * component instance is reconfigured and returned for every row, so each branch must leave text
 * and icon as that row needs them.
 */
package com.solvalio.pdfViewer.panels.sidebar;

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
import com.solvalio.pdf.annotations.text.CloudSquare;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.IconSettings;
import com.solvalio.pdfViewer.icons.AnnotationIcon;
import com.solvalio.pdfViewer.icons.CalloutIcon;
import com.solvalio.pdfViewer.icons.CaretIcon;
import com.solvalio.pdfViewer.icons.CircleIcon;
import com.solvalio.pdfViewer.icons.CloudSquareIcon;
import com.solvalio.pdfViewer.icons.DimensionLineIcon;
import com.solvalio.pdfViewer.icons.FileAttachmentIcon;
import com.solvalio.pdfViewer.icons.FreeTextIcon;
import com.solvalio.pdfViewer.icons.GroupIcon;
import com.solvalio.pdfViewer.icons.HighlightIcon;
import com.solvalio.pdfViewer.icons.InkIcon;
import com.solvalio.pdfViewer.icons.LineArrowIcon;
import com.solvalio.pdfViewer.icons.LineIcon;
import com.solvalio.pdfViewer.icons.CloudPolygonIcon;
import com.solvalio.pdfViewer.icons.PolygonDimensionIcon;
import com.solvalio.pdfViewer.icons.PolygonIcon;
import com.solvalio.pdfViewer.icons.PolylineDimensionIcon;
import com.solvalio.pdfViewer.icons.PolylineIcon;
import com.solvalio.pdfViewer.icons.RedactionIcon;
import com.solvalio.pdfViewer.icons.ReplaceCaretIcon;
import com.solvalio.pdfViewer.icons.RubberStampIcon;
import com.solvalio.pdfViewer.icons.SoundIcon;
import com.solvalio.pdfViewer.icons.SquareIcon;
import com.solvalio.pdfViewer.icons.SquigglyIcon;
import com.solvalio.pdfViewer.icons.StrikeOutIcon;
import com.solvalio.pdfViewer.icons.TextIcon;
import com.solvalio.pdfViewer.icons.TypewriterIcon;
import com.solvalio.pdfViewer.icons.UnderlineIcon;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.font.FontRenderContext;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

public class CommentTreeCellRenderer extends BaseTreeCellRenderer {

	/**
	 * Hex colour strings for the font tags, read from the look and feel once when the class loads;
	 * a later look-and-feel change does not update them.
	 */
	private static final String FOREGROUND_HEX;
	private static final String SELECTED_HEX;
	private static final String INACTIVE_HEX;
	private static final String ANNOTATION_HEX;

	static {
		FOREGROUND_HEX = toHex(UIManager.getColor("Tree.foreground")); //$NON-NLS-1$
		SELECTED_HEX = toHex(UIManager.getColor("Tree.selectionForeground")); //$NON-NLS-1$
		INACTIVE_HEX = toHex(UIManager.getColor("textInactiveText")); //$NON-NLS-1$
		// Fixed blue for non-empty note text; toHex turns (0, 100, 230) into #0064e6.
		ANNOTATION_HEX = toHex(new Color(0, 100, 230));
	}

	public CommentTreeCellRenderer() {
		super();

		// Text is positioned at the top relative to the icon, so the first line of a multi-line
		// row lines up with the icon.
		this.setVerticalTextPosition(SwingConstants.TOP);
		this.setAlignmentY(0.0f);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		// Every node must be a DefaultMutableTreeNode; any other node class fails this cast with a
		// ClassCastException.
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
		String hexForeground = sel ? SELECTED_HEX : FOREGROUND_HEX;

		if (userObject instanceof String) {
			// An empty note string shows the localized placeholder in the inactive text colour
			// instead of a blank row.
			if (PdfUtil.isEmpty(userObject)) {
				String message = Messages.bundle.getMessage("NoNote"); //$NON-NLS-1$
				super.getTreeCellRendererComponent(tree,
						"<html><font Color=" + (sel ? SELECTED_HEX : INACTIVE_HEX) + ">" + message + "</font></html>", sel, expanded, leaf, row, //$NON-NLS-1$ //$NON-NLS-2$ 
						hasFocus);
			} else {
				// Note text is escaped so characters such as < or & in a note appear literally
				// instead of being read as HTML by the label.
				String text = escapeHtml(userObject.toString());
				super.getTreeCellRendererComponent(tree,
						"<html><font Color=" + (sel ? SELECTED_HEX : ANNOTATION_HEX) + ">" + text + "</font></html>", sel, expanded, leaf, row, hasFocus); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} 
			
			// Note rows carry no icon; clearing it drops any icon left on this shared component.
			this.setIcon(null);
		} else if (userObject instanceof BaseAnnotation) {
			BaseAnnotation annot = (BaseAnnotation) userObject;
			AnnotationIcon annotIcon = null;
			// The icon size uses the touch setting when the font is exactly TOUCH_FONT_SIZE and
			// the standard setting otherwise, passed through FontSizeUtil.unscale.
			int size = FontSizeUtil.unscale(getFont().getSize2D() == TOUCH_FONT_SIZE ? IconSettings.getCommentsPanelTouchIconSize()
					: IconSettings.getCommentsPanelStandardIconSize());

			Color c = annot.getColor();
			if (annot instanceof ShapeAnnotation) {
				if (annot instanceof Circle) {
					annotIcon = new CircleIcon(size, c);
				} else if (annot instanceof Line) {
					// Arrow intent is tested before dimension intent, so a line reporting both
					// gets the arrow icon; dimension icons take no annotation colour.
					if (((Line) annot).isIntentArrow()) {
						annotIcon = new LineArrowIcon(size, c);
					} else if (((Line) annot).isIntentDimension()) {
						annotIcon = new DimensionLineIcon(size);
					} else {
						annotIcon = new LineIcon(size, c);
					}
				} else if (annot instanceof Square) {
					annotIcon = new SquareIcon(size, c);

					// A cloudy square first gets the plain square icon, which this check then
					// replaces with the uncoloured cloud icon.
					if (annot instanceof CloudSquare && ((CloudSquare)annot).isCloud()) {
						annotIcon = new CloudSquareIcon(size);
					}
				} else if (annot instanceof Ink) {
					annotIcon = new InkIcon(size, c, false);
				} else if (annot instanceof Polygon) {
					if (((Polygon) annot).isIntentDimension()) {
						annotIcon = new PolygonDimensionIcon(size);
					} else if (((Polygon) annot).getIntent() != null && ((Polygon) annot).getIntent().equals("PolygonCloud")) { //$NON-NLS-1$
						annotIcon = new CloudPolygonIcon(size, c);
					} else {
						annotIcon = new PolygonIcon(size, c);
					}
				} else if (annot instanceof Polyline) {
					if (((Polyline) annot).isIntentDimension()) {
						annotIcon = new PolylineDimensionIcon(size);
					} else {
						annotIcon = new PolylineIcon(size, c);
					}
				} else if (annot instanceof FreeText) {
					// Callout is tested before the typewriter intent, so a callout always gets the
					// callout icon whatever its intent.
					if (annot instanceof Callout) {
						annotIcon = new CalloutIcon(size);
					} else if (((FreeText) annot).isIntentTypeWriter()) {
						annotIcon = new TypewriterIcon(size);
					} else {
						annotIcon = new FreeTextIcon(size);
					}
				} else if (annot instanceof Redaction) {
					annotIcon = new RedactionIcon(size);
				}

			} else if (annot instanceof Text) {
				annotIcon = new TextIcon(size);
			} else if (annot instanceof Caret) {
				// Only an intent of exactly Replace gets the replace caret; any other intent gets
				// the plain caret.
				if (!PdfUtil.isEmpty(((Caret) annot).getIntent()) && ((Caret) annot).getIntent().equals("Replace")) { //$NON-NLS-1$
					annotIcon = new ReplaceCaretIcon(size);
				} else {
					annotIcon = new CaretIcon(size);
				}
			} else if (annot instanceof Sound) {
				annotIcon = new SoundIcon(size);
			} else if (annot instanceof RubberStamp) {
				annotIcon = new RubberStampIcon(size);
			} else if (annot instanceof TextMarkup) {
				TextMarkup txtMarkup = (TextMarkup)annot;
				// Text markup icons depend on the subtype string; a subtype other than these four
				// leaves the icon null.
				if (PdfUtil.equal(txtMarkup.getSubtype(), "Highlight")) { //$NON-NLS-1$
					annotIcon = new HighlightIcon(size);
				} else if (PdfUtil.equal(txtMarkup.getSubtype(), "Underline")) { //$NON-NLS-1$
					annotIcon = new UnderlineIcon(size);
				} else if (PdfUtil.equal(txtMarkup.getSubtype(), "StrikeOut")) { //$NON-NLS-1$
					annotIcon = new StrikeOutIcon(size);
				} else if (PdfUtil.equal(txtMarkup.getSubtype(), "Squiggly")) { //$NON-NLS-1$
					annotIcon = new SquigglyIcon(size);
				}
			} else if (annot instanceof FileAttachment) {
				annotIcon = new FileAttachmentIcon(size);
			}

			// build creator, date and subject string
			String commentString = ""; //$NON-NLS-1$
			// With creator, date and subject all set, the line reads creator - date - subject. The
			// creator's trailing separator is added before it is known whether a date follows.
			if (!PdfUtil.isEmpty(annot.getCreator())) {
				commentString = annot.getCreator() + " - "; //$NON-NLS-1$
			}
			if (annot.getModifiedDate() != null) {
				commentString += BaseAnnotation.DATE_FORMAT.format(annot.getModifiedDate());
			}

			String subject = annot.getSubject();
			if (!PdfUtil.isEmpty(subject)) {
				commentString += (" - " + subject); //$NON-NLS-1$
			}
			
			// The row reserves extra lines. The raw text is wrapped to TextWrapper.WIDTH minus
			// MARGIN, and the pieces between br tags are counted. Text that fits on one line still
			// adds one br, and text wrapping into two lines adds two.
			int numNewLinesToAdd = 0;
			if (!PdfUtil.isEmpty(commentString)) {
				// Measurement uses an identity transform with no antialiasing or fractional
				// metrics, independent of the screen's graphics.
				FontRenderContext frc = new FontRenderContext(null, false, false);
				String wrappedComment = TextWrapper.wrap(commentString, frc, getFont(), TextWrapper.WIDTH - TextWrapper.MARGIN);
				String modArr[] = wrappedComment.split("<br>");	 //$NON-NLS-1$
				numNewLinesToAdd = modArr.length; 
			}
									
			// Escaping happens after measuring, so the wrap above worked on the unescaped string,
			// and entities do not change the line count.
			String fullString = "<html><font Color=" + hexForeground + ">" + escapeHtml(commentString);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			
			for (int i = 0; i < numNewLinesToAdd; i++) {
				fullString += "<br>";	 //$NON-NLS-1$
			}
					
			super.getTreeCellRendererComponent(tree, fullString + "</font></html>", sel, expanded, leaf, row, hasFocus); //$NON-NLS-1$
			this.setIcon(annotIcon);
			// Unknown annotation types keep a null icon and are reported on standard output only
			// when debug logging is on.
			if (annotIcon == null && DebugLog.isDebug()) {
				System.out.println("Missing Icon for " + annot.getTypeName()); //$NON-NLS-1$
			}
		} else if (userObject instanceof ItemNode || userObject instanceof CommentItem) {
			// CommentItem labels are escaped because their text includes note contents, while
			// ItemNode text is inserted unescaped and so may carry its own markup.
			String label = userObject instanceof CommentItem ? escapeHtml(userObject.toString()) : userObject.toString();
			super.getTreeCellRendererComponent(tree, "<html><font Color=" + hexForeground + ">" + label, sel, expanded, leaf, row, hasFocus); //$NON-NLS-1$ //$NON-NLS-2$
			this.setIcon(null);
		} else if (userObject instanceof Integer) {

			// Passing value rather than userObject still prints the page number, since
			// DefaultMutableTreeNode.toString returns its user object's string.
			super.getTreeCellRendererComponent(tree,
					"<html><font Color=" + hexForeground + ">" + Messages.bundle.getMessage("Page") + " " + value, sel, expanded, leaf, row, hasFocus); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// When super left an image icon, it is rescaled to the display scale and, at the touch
			// font size, by the ratio of the two icon sizes. Unscaled sizes of 32 and 16 would
			// give a factor of 2.0; the *1.0 keeps that division fractional.
			if (this.getIcon() instanceof ImageIcon) {
				double scaleFactor = 1;
				if(this.getFont().getSize2D() == TOUCH_FONT_SIZE){// touch font size: scale the icon up as well
					scaleFactor = FontSizeUtil.unscale(IconSettings.getCommentsPanelTouchIconSize()) *1.0 / FontSizeUtil.unscale(IconSettings.getCommentsPanelStandardIconSize());
				}
				this.setIcon(new ImageIcon(((ImageIcon) this.getIcon()).getImage().getScaledInstance((int)(FontSizeUtil.scale(this.getIcon().getIconWidth())*scaleFactor), (int)(FontSizeUtil.scale(this.getIcon().getIconHeight())*scaleFactor), Image.SCALE_SMOOTH)));
			}
		} else if (userObject instanceof GroupNode) {
			// Group rows show only the localized Group label, without HTML, with a group icon
			// sized like the annotation icons.
			super.getTreeCellRendererComponent(tree, Messages.bundle.getMessage("Group"), sel, expanded, leaf, row, hasFocus); //$NON-NLS-1$
			int size = FontSizeUtil.unscale(getFont().getSize2D() == TOUCH_FONT_SIZE ? IconSettings.getCommentsPanelTouchIconSize()
					: IconSettings.getCommentsPanelStandardIconSize());
			this.setIcon(new GroupIcon(size));
		}
		return this;
	}

	/**
	 * Replaces &, <, > and the double quote with entities and copies every other character; a<b &
	 * c becomes a&lt;b &amp; c, and null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds #rrggbb in lower case, padding each channel to two digits, so red 10 gives 0a; a null
	 * colour gives null.
	 */
	private static String toHex(Color c) {
		if (c != null) {
			String rHex = Integer.toHexString(c.getRed());
			String gHex = Integer.toHexString(c.getGreen());
			String bHex = Integer.toHexString(c.getBlue());
			return "#" + (rHex.length() == 1 ? ("0" + rHex) : rHex) + (gHex.length() == 1 ? ("0" + gHex) : gHex) //$NON-NLS-1$ //$NON-NLS-2$
					+ (bHex.length() == 1 ? ("0" + bHex) : bHex); //$NON-NLS-1$
		}
		return null;
	}
}
