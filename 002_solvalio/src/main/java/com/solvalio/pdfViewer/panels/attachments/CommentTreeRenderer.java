/*
 * Renders the comment tree's nodes by the type of each node's user object: note strings,
 * annotations, reply-status labels or comment items, page numbers given as Integer, and comment
 * groups. Most cases build an HTML label coloured from the look-and-feel tree colours, pass it to
 * the base renderer, then set an icon: annotations get one chosen by class, subtype or intent,
 * groups get a group icon, and note and status rows get none. An annotation's label is padded with
 * one empty line per line that CommentRowRenderer.wrapText produces for the same text and width,
 * so the row's height follows the wrapped text.
 */
package com.solvalio.pdfViewer.panels.attachments;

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
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.IconSettings;
import com.solvalio.pdfViewer.icons.SlashIcon;
import com.solvalio.pdfViewer.icons.CircleIcon;
import com.solvalio.pdfViewer.icons.InkIcon;
import com.solvalio.pdfViewer.icons.FolderIcon;
import com.solvalio.pdfViewer.icons.SpeakerIcon;
import com.solvalio.pdfViewer.icons.LockIcon;
import com.solvalio.pdfViewer.icons.TypewriterIcon;
import com.solvalio.pdfViewer.icons.CloudPolygonIcon;
import com.solvalio.pdfViewer.icons.FreeTextIcon;
import com.solvalio.pdfViewer.icons.GroupIcon;
import com.solvalio.pdfViewer.icons.DimensionPolylineIcon;
import com.solvalio.pdfViewer.icons.RedactionIcon;
import com.solvalio.pdfViewer.icons.UnderlineIcon;
import com.solvalio.pdfViewer.icons.ArrowIcon;
import com.solvalio.pdfViewer.icons.AreaGridIcon;
import com.solvalio.pdfViewer.icons.TextBarIcon;
import com.solvalio.pdfViewer.icons.LetterCaretIcon;
import com.solvalio.pdfViewer.icons.DiagonalArrowIcon;
import com.solvalio.pdfViewer.icons.DimensionLineIcon;
import com.solvalio.pdfViewer.icons.SquareFrameIcon;
import com.solvalio.pdfViewer.icons.DashedSquareIcon;
import com.solvalio.pdfViewer.icons.OctagonIcon;
import com.solvalio.pdfViewer.icons.PolylineIcon;
import com.solvalio.pdfViewer.icons.CalloutIcon;
import com.solvalio.pdfViewer.icons.WaveIcon;
import com.solvalio.pdfViewer.icons.FrameIcon;
import com.solvalio.pdfViewer.icons.FileAttachmentIcon;
import com.solvalio.pdfViewer.icons.AbstractIcon;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Component;
import java.awt.font.FontRenderContext;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

@SuppressWarnings("serial")
public class CommentTreeRenderer extends BookmarkRendererBase {
	/**
	 * These colours are resolved once when the class loads, so a later look-and-feel change does
	 * not update them.
	 */
	private static final String foregroundColor = toHexColor(UIManager.getColor("Tree.foreground")); 
	private static final String selectedColor = toHexColor(UIManager.getColor("Tree.selectionForeground")); 
	private static final String inactiveColor = toHexColor(UIManager.getColor("textInactiveText")); 
	/**
	 * Fixed blue for note text, the same under every look and feel.
	 */
	private static final String infoColor = toHexColor(new Color(0, 100, 230)); 

	/**
	 * Top alignment keeps the first line of a multi-line label level with the icon.
	 */
	public CommentTreeRenderer(){
        setVerticalTextPosition(JLabel.TOP);
        setAlignmentY(TOP_ALIGNMENT);
	}
	
	/**
	 * Assumes every tree value is a DefaultMutableTreeNode; a user object of any other type falls
	 * through all branches and the component is returned unchanged.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		// Get the custom object's string representation to display
		Object obj = node.getUserObject();
		
		// Set text for custom nodes
		String text;
		String foreground;

		// The default colour for every branch; the note branch replaces it with the inactive or
		// info colour.
		foreground = isSelected? selectedColor: foregroundColor;
		
		if (obj instanceof String){
			// An empty note shows a localized placeholder in the inactive colour instead of
			// nothing.
			if (PdfUtil.isEmpty(obj)){
				text = Messages.LocalizedStrings.getString("NoNote");  
				foreground = isSelected? selectedColor: inactiveColor;

				text = "<html><font Color=" + foreground + ">" + text + "</font></html>"; 
			} else {
				// The note comes from CommentRowRenderer as HTML already: escaped, its lines joined
				// by <br>.
				text = obj.toString();
				foreground = isSelected? selectedColor: infoColor;
				
				text = "<html><font Color=" + foreground + ">" + text + "</font></html>"; 
			}
			// The null icon is set after the base call, so a note row has no icon whatever the
			// base renderer set.
			AbstractIcon icon = null;
			
			super.getTreeCellRendererComponent(tree, text, isSelected, expanded, leaf, row, hasFocus);

			setIcon(icon);
			
		} else if (obj instanceof BaseAnnotation){
			BaseAnnotation ba = (BaseAnnotation)obj;
			AbstractIcon icon = null;
			// The touch icon size is used when the font is exactly TOUCH_FONT_SIZE, otherwise the
			// standard size, and either is then scaled.
			int size = FontSizeUtil.scaleIconSize(getFont().getSize2D() == TOUCH_FONT_SIZE?IconSettings.getCommentsPanelTouchIconSize():IconSettings.getCommentsPanelStandardIconSize());
			Color iconColor = ba.getColor();
			
			// Checks run from specific to general inside each branch; an annotation that matches
			// none keeps a null icon, which is logged below when debugging.
			if (ba instanceof ShapeAnnotation){
				if (ba instanceof Circle){
					icon = new CircleIcon(size, iconColor);
				} else if (ba instanceof Line){
					// Arrow intent wins over dimension intent; the dimension icons take no colour.
					if (((Line)ba).isIntentArrow()){
						icon = new DiagonalArrowIcon(size, iconColor);
					} else if (((Line)ba).isIntentDimension()){
						icon = new DimensionLineIcon(size);
					} else {
						icon = new SlashIcon(size, iconColor);
					}
				} else if (ba instanceof Square){
					// Every Square gets a coloured frame first, which a SquareAnnotation marked as
					// a dimension replaces with an uncoloured dashed square.
					icon = new SquareFrameIcon(size, iconColor);
					if (ba instanceof SquareAnnotation){
						SquareAnnotation sa = (SquareAnnotation)ba;
						if (sa.isDimension()){
							icon = new DashedSquareIcon(size);
						}
					}
				} else if (ba instanceof Ink){
					icon = new InkIcon(size, iconColor, false);
				} else if (ba instanceof Polygon){
					if (((Polygon)ba).isIntentDimension()){
						icon = new AreaGridIcon(size);
					} else {
						// The null check comes first because the intent may be unset.
						if (((Polygon)ba).getIntent() != null && ((Polygon)ba).getIntent().equals("PolygonCloud")){
							icon = new CloudPolygonIcon(size, iconColor);
						} else {
							icon = new OctagonIcon(size, iconColor);
						}
					}
				} else if (ba instanceof Polyline){
					if (((Polyline)ba).isIntentDimension()){
						icon = new DimensionPolylineIcon(size);
					} else {
						icon = new PolylineIcon(size, iconColor);
					}
				} else if (ba instanceof FreeText){
					// A FreeText that is also a Callout gets the callout icon; any other FreeText
					// chooses by typewriter intent.
					if (ba instanceof Callout){
						icon = new CalloutIcon(size);
					} else {
						if (((FreeText)ba).isIntentTypeWriter()){
							icon = new TypewriterIcon(size);
						} else {
							icon = new FreeTextIcon(size);
						}
					}
				} else if (ba instanceof Redaction){
					icon = new RedactionIcon(size);
				}
			} else if (ba instanceof Text){
				icon = new FrameIcon(size);
			} else if (ba instanceof Caret){
				// Only a Caret whose intent is exactly "Replace" gets the arrow; an empty or other
				// intent gets the caret icon.
				if (!PdfUtil.isEmpty(((Caret) ba).getIntent()) && ((Caret)ba).getIntent().equals("Replace")){ 
					icon = new ArrowIcon(size);
				} else {
					icon = new LetterCaretIcon(size);
				}
			} else if (ba instanceof Sound){
				icon = new SpeakerIcon(size);
			} else if (ba instanceof RubberStamp){
				icon = new LockIcon(size);
			} else if (ba instanceof TextMarkup){
				TextMarkup tma = (TextMarkup)ba;
				
				// Text markup is told apart by subtype string; a subtype other than these four
				// leaves the icon null.
				if (PdfUtil.areEqual(tma.getSubtype(), "Highlight")){
					icon = new FolderIcon(size);
				} else if (PdfUtil.areEqual(tma.getSubtype(), "Underline")){
					icon = new UnderlineIcon(size);
				} else if (PdfUtil.areEqual(tma.getSubtype(), "StrikeOut")){
					icon = new TextBarIcon(size);
				} else if (PdfUtil.areEqual(tma.getSubtype(), "Squiggly")){
					icon = new WaveIcon(size);
				}
			} else if (ba instanceof FileAttachment){
				icon = new FileAttachmentIcon(size);
			}
			// Joins creator, formatted modified date and subject with " - ", e.g. creator "Ann", a
			// date D and subject "Fix" give "Ann - D - Fix".
			String annotText = "";
			if (!PdfUtil.isEmpty(ba.getCreator())){
				annotText += ba.getCreator() + " - ";
			}
			if (ba.getModifiedDate() != null){
				annotText += BaseAnnotation.DATE_FORMAT.format(ba.getModifiedDate());
			}
			String subject = ba.getSubject();
			if (!PdfUtil.isEmpty(subject)){
				annotText += " - " + subject;
			}
			
			// A context with no transform, antialiasing or fractional metrics, used only to
			// measure text for wrapping.
			FontRenderContext frc = new FontRenderContext(null, false, false);
			// Wraps to the width left in the content column after the check-box column, so the
			// count matches the row renderer's layout.
			String fullString = CommentRowRenderer.wrapText(annotText, frc, getFont(), CommentRowRenderer.contentColumnWidth - CommentRowRenderer.checkBoxColumnWidth);
			
			// A result wrapped to "a<br>b<br>c" gives 3, so three "<br>" are appended below the
			// single-line text that is actually shown.
			int newlinecount = fullString.split("<br>").length;
			
			// Creator and subject are escaped because they are placed inside HTML markup.
			annotText = "<html><font Color=" + foreground + ">" + BookmarkTreePanel.escapeHtml(annotText);
			
			for (int i = 0; i < newlinecount; i++){
				annotText += "<br>";
			}

			annotText += "</font></html>"; 
			
			// The icon is set after the base call so the chosen icon is the one that ends up on
			// the label.
			super.getTreeCellRendererComponent(tree, annotText, isSelected, expanded, leaf, row, hasFocus);
			setIcon(icon);
			
			// Names the annotation's default subject so unmatched types can be found in debug
			// output.
			if (icon == null && DebugLog.isDebugEnabled()){
				System.out.println("Missing Icon for " + ba.getDefaultSubject());
			}
		} else if (obj instanceof ReplyStatusLabel || obj instanceof CommentItem){
			text = BookmarkTreePanel.escapeHtml(obj.toString());
			text = "<html><font Color=" + foreground + ">" + text; 
			super.getTreeCellRendererComponent(tree, text, isSelected, expanded, leaf, row, hasFocus);
			setIcon(null);
		} else if (obj instanceof Integer){
			// Uses the node itself, whose toString gives its Integer user object, so page 3 reads
			// as the localized "Page" followed by 3.
			text = "<html><font Color=" + foreground + ">" + Messages.LocalizedStrings.getString("Page") + " " + value;

			super.getTreeCellRendererComponent(tree, text, isSelected, expanded, leaf, row, hasFocus);
		} else if (obj instanceof CommentGroup){
			// The group label is plain text without HTML; its icon is sized the same way as
			// annotation icons.
			text = Messages.LocalizedStrings.getString("Group");  
			super.getTreeCellRendererComponent(tree, text, isSelected, expanded, leaf, row, hasFocus);
			// set icon
			int size = FontSizeUtil.scaleIconSize(getFont().getSize2D() == TOUCH_FONT_SIZE?IconSettings.getCommentsPanelTouchIconSize():IconSettings.getCommentsPanelStandardIconSize());
			setIcon(new GroupIcon(size));
		}
		
		// The same component is reconfigured and returned for every cell, as Swing renderers
		// expect.
		return this;
	}

	/**
	 * Formats each channel as two lowercase hex digits, padding single digits with a zero; (0,
	 * 100, 230) gives "#0064e6", and a null colour gives null.
	 */
	private static String toHexColor(Color color){
		if (color != null){
			String red = Integer.toHexString(color.getRed());
			String green = Integer.toHexString(color.getGreen());
			String blue = Integer.toHexString(color.getBlue());
			return "#" + (red.length() == 1?"0"+red:red) + (green.length() == 1?"0"+green:green) + (blue.length() == 1?"0"+blue:blue); 
		}
		return null;
	}
}
