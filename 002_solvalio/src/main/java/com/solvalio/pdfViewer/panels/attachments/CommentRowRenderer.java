/*
 * Lays out each comment tree row as the delegate's cell, a check box showing whether the comment
 * is marked, and the comment's text wrapped to the tree's width as HTML, all in one reusable
 * panel. Because the panel is reused, every call adds the parts the row needs and removes the ones
 * it does not. CommentTree builds it around a CommentTreeRenderer. setViewer must come before
 * setCheckBoxesEnabled(true), as enabled check boxes ask the viewer's document for permission on
 * every row.
 */
package com.solvalio.pdfViewer.panels.attachments;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.annotations.FileAttachment;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders one comment tree row as a single panel: the delegate's component in a fixed-width first
 * column, an optional "Marked" check box, then the wrapped comment text. The same panel instance
 * is returned for every row.
 */
public class CommentRowRenderer extends JPanel implements TreeCellRenderer {
	/**
	 * Column widths follow the display scale factor; at a factor of 1.5 the content column is 486
	 * px and the check box column 75 px.
	 */
	public static final int contentColumnWidth = (int) (324 * JavaVersion.getScaleFactor());
	/**
	 * Half this width is the gap kept to the right of the check box, 25 px at scale 1.
	 */
	public static final int checkBoxColumnWidth = (int) (50 * JavaVersion.getScaleFactor());

	/**
	 * One box serves every row; its selected and enabled state is overwritten for each row
	 * rendered.
	 */
	public JCheckBox checkBox = null;
	/**
	 * delegate draws the first column and may be null, in which case nothing is added and only the
	 * check box state is updated; textRenderer draws the wrapped note text.
	 */
	protected TreeCellRenderer delegate, textRenderer;
	/**
	 * This box is never shown; it is only used to read a check box's preferred width.
	 */
	private JCheckBox sizingCheckBox = new JCheckBox();

	/**
	 * Remembered so that a later row without note text can remove the note added by an earlier
	 * row.
	 */
	protected Component noteComponent;

	/**
	 * Changed only through setCheckBoxesEnabled, which also rebuilds the columns to match.
	 */
	private boolean checkBoxesEnabled = false;
	
	private PDFViewerBean viewer;
	
	public CommentRowRenderer(TreeCellRenderer r) {
		checkBox = createCheckBox();
		checkBox.setOpaque(false);
		checkBox.setAlignmentY(TOP_ALIGNMENT);
		
		setBorder(new EmptyBorder(1,1,1,1));
		
		// Without check boxes there is a fixed content column, then one free column for the note
		// text.
		MigLayout layout = new MigLayout("ins 0 0 0 0", "[" + contentColumnWidth + "][]");
		setLayout(layout);
		
		
		delegate = r;
		// A renderer of its own for the note, so rendering the text does not reconfigure the
		// component the delegate returned for the first column.
		textRenderer = new CommentTreeRenderer();
		
		// With the no-op overrides below, these calls have no effect, so the panel keeps no font
		// or colors of its own.
		setFont(null);
		setBackground(null);
		setForeground(null);
	}

	@Override
	public void setBackground(Color bg) {
		// Intentionally ignored so the renderer stays transparent
	}
	
	@Override
	public void setFont(Font font) {
		
	}

	@Override
	public void setForeground(Color fg) {
		
	}

	private JCheckBox createCheckBox() {
		JCheckBox chkBox = new JCheckBox() {
			@Override
			public void setBackground(Color color) {
				
			}

			@Override
			public void setFont(Font font) {
				
			}
			@Override
			public void setForeground(Color fg) {

			}
		};
		// The anonymous overrides make these calls no-ops, so tree colors and fonts never reach
		// the check box.
		chkBox.setFont(null);
		chkBox.setBackground(null);
		chkBox.setForeground(null);
		
		return chkBox;
	}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		// The height of 0 keeps the check box from adding height to the row; the width comes from
		// the unshown sizing box.
		checkBox.setPreferredSize(new Dimension(sizingCheckBox.getPreferredSize().width, 0));
		// Copied on every call so that right-to-left trees lay the columns out mirrored.
		applyComponentOrientation(tree.getComponentOrientation());
		
		if (checkBoxesEnabled) {
			// Only annotation and group rows carry a marked state; for other rows the box keeps
			// the previous row's state, but it is not added to those rows below.
			if (((DefaultMutableTreeNode) value).getUserObject() instanceof BaseAnnotation) {
				// The most recent reply of type "Marked" decides the state; when there are no
				// replies (null), the box is cleared.
				Vector replies = ((BaseAnnotation) ((DefaultMutableTreeNode) value).getUserObject()).getRepliesOfType("Marked");
				if (replies != null && PdfUtil.stringsEqual("Marked", ((NoteAnnotation) replies.get(replies.size() - 1)).getState())) {
					checkBox.setSelected(true);
				} else {
					checkBox.setSelected(false);
				}
			} else  if (((DefaultMutableTreeNode) value).getUserObject() instanceof CommentGroup) {
				CommentGroup group = (CommentGroup) ((DefaultMutableTreeNode) value).getUserObject();
				// A group shows the marked state of the annotation it was built around.
				checkBox.setSelected(group.getAnnotation().isMarked());
			}
			
			// The box can be clicked only when the document allows modifying annotations;
			// setViewer must have been called before check boxes are enabled.
			checkBox.setEnabled(PermissionChecks.checkModifyAnnots(viewer.getDocument()));
		}
		
		if (delegate != null) {
			// The cast requires the delegate to return a JComponent, whose border is moved below.
			// Adding a component the panel already holds moves it to the end, so each call
			// rebuilds the order: first column, check box, note.
			JComponent comp = (JComponent) delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			// The delegate's border moves to the whole panel, so it surrounds the full row instead
			// of only the first column.
			setBorder(comp.getBorder());
			comp.setBorder(BorderFactory.createEmptyBorder());
			
			boolean isReply = false;
			// Every annotation of a thread, the first included, is threaded, so rows inside a
			// group node get neither a check box nor note text; the group row shows them instead.
			if (((DefaultMutableTreeNode) value).getUserObject() instanceof BaseAnnotation && ((BaseAnnotation) ((DefaultMutableTreeNode) value).getUserObject()).isThreaded()) {
					isReply = true;
			}
			
			if (((DefaultMutableTreeNode) value).getUserObject() instanceof CommentItem) {
				// Plain comment items span every column because they never get a check box or note
				// text.
				add(comp, "aligny center, span");
			} else {
				add(comp, "aligny center");
			}
			
			// Threaded annotations (replies) never get a check box.
			if (checkBoxesEnabled && (((DefaultMutableTreeNode) value).getUserObject() instanceof BaseAnnotation || ((DefaultMutableTreeNode) value).getUserObject() instanceof CommentGroup) && !isReply) {
				
				// The gap to its right is half the check box column, 25 px at scale 1 or 37 px at
				// 1.5.
				add(checkBox, "aligny center, pad -1, gapright " + checkBoxColumnWidth / 2);
			} else {
				// The panel is reused across rows, so a check box left over from the previous row
				// must be removed.
				remove(checkBox);
			}
			
			// Note text goes on unthreaded annotations and on group rows, whose text is that of
			// the annotation the group holds.
			if ((((DefaultMutableTreeNode) value).getUserObject() instanceof BaseAnnotation && !isReply) || ((DefaultMutableTreeNode) value).getUserObject() instanceof CommentGroup) {
				BaseAnnotation ann = null;
				if (((DefaultMutableTreeNode) value).getUserObject() instanceof BaseAnnotation) {
					ann = (BaseAnnotation) ((DefaultMutableTreeNode) value).getUserObject();
				} else if (((DefaultMutableTreeNode) value).getUserObject() instanceof CommentGroup) {
					ann = ((CommentGroup) ((DefaultMutableTreeNode) value).getUserObject()).getAnnotation();
				}
				String text = ""; //$NON-NLS-1$
				// File attachments show their pop-up text; every other annotation shows its
				// contents.
				if (ann instanceof FileAttachment) {
					text = ((FileAttachment) ann).getPopupText();
				} else {
					text = ann.getContents();
				}
				
				// Null text becomes empty, which skips wrapping but still adds an empty note
				// component.
				if(text == null) {
					text = ""; //$NON-NLS-1$
				}
				
				if (!PdfUtil.isEmpty((Object) text)) {
					// Wrap width is the tree width less both fixed columns and, with check boxes
					// on, the box width plus half a column. For example, an 800 px tree at scale 1
					// leaves 800 - 50 - 324 = 426 px.
					text = wrapText(text, new FontRenderContext(null, false, false), comp.getFont(), tree.getWidth() - checkBoxColumnWidth - contentColumnWidth - (checkBoxesEnabled ? sizingCheckBox.getPreferredSize().width + (checkBoxColumnWidth / 2): 0));
					// Each run of CR/LF characters becomes a single HTML break.
					text = text.replaceAll("[\\n\\r]+", "<br>");
				}
				
				// The text is wrapped in a new node so that textRenderer renders it as an ordinary
				// tree value.
				noteComponent = textRenderer.getTreeCellRendererComponent(tree, new DefaultMutableTreeNode(text), selected, expanded, leaf, row, hasFocus);
				// "top" keeps the note's first line level with the top of the row when the text
				// wraps onto several lines.
				add(noteComponent, "top");
				
			} else if (noteComponent != null) {
				// Removes the note text left over from a previous row.
				remove(noteComponent);
			}
		}
		
		// Turning opacity off lets the tree's own selection and background show through the whole
		// row.
		setOpaque(false);
		setBackground(new Color(0, 0, 0, 0));
		
		return this;
	}

	/**
	 * Forwards the event to the delegate renderer to compute the tooltip.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		// Only a delegate that is itself a component can give a tooltip; otherwise, or when it
		// gives none, the panel's own tooltip is used.
		if (delegate instanceof JComponent) {
			Point p = event.getPoint();
			// The point is shifted left by the check box width before the delegate sees it.
			p.translate(-checkBox.getWidth(), 0);
			// The new event has the delegate as its source, so the delegate reads the point as its
			// own.
			MouseEvent m = new MouseEvent((JComponent)delegate, event.getID(), event.getWhen(),
					event.getModifiers(), p.x, p.y, event.getClickCount(), event.isPopupTrigger());
			String text = ((JComponent)delegate).getToolTipText(m);
			if (text != null) {
				return text;
			}
		}
		return super.getToolTipText(event);
	}

	/**
	 * Rebuilds the layout. Enabling check boxes inserts a middle column exactly as wide as a check
	 * box.
	 */
	public void setCheckBoxesEnabled(boolean b) {
		// The new layout applies from the next row rendered; turning boxes on also needs setViewer
		// done first.
		checkBoxesEnabled = b;
		if (b) {
			MigLayout layout = new MigLayout("ins 0 0 0 0", "[" + contentColumnWidth + "][" + sizingCheckBox.getPreferredSize().width + "][]");
			setLayout(layout);
		} else {
			MigLayout layout = new MigLayout("ins 0 0 0 0", "[" + contentColumnWidth + "][]");
			setLayout(layout);
		}
	}
	
	public void setViewer(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	/**
	 * 
	 * Turns touch mode on or off for the delegate and text renderers
	 * @param on if true the touch mode is turned on. If not, it's turned off
	 */
	public void setHighlightMode(boolean on) {
		// Both renderers are switched together, so textRenderer must be a BookmarkRendererBase
		// whenever the delegate is.
		if (delegate instanceof BookmarkRendererBase) {
			((BookmarkRendererBase)delegate).setTouchMode(on);
			((BookmarkRendererBase)textRenderer).setTouchMode(on);
		}		
	}
	
	/**
	 * 
	 * Returns the delegate renderer's font for the given mode
	 * @param touch if true the touch-based font is returned.
	 * @return the font for the given mode, or null if the delegate has none
	 */
	public Font getFontFor(boolean touch) {
		// Any delegate that is not a BookmarkRendererBase gives null, so callers must handle
		// having no font.
		if (delegate instanceof BookmarkRendererBase) {
			return ((BookmarkRendererBase)delegate).fontFor(touch);
		} else {
			return null;
		}
	}	
	
	/**
	 * 
	 * Wraps text to fit within a certain box
	 * @param text the text to wrap
	 * @param frc the font render context used for calculating text size.
	 * @param font the font used for display
	 * @param wrappingWidth what width to fit it in (in pixels)
	 * @return the text as HTML, escaped, with line breaks inserted to make it fit within the
	 *         wrappingWidth given.
	 */
	public static String wrapText(String text, FontRenderContext frc, Font font, float wrappingWidth) {
		// A zero or negative width returns the text unwrapped, for example when the tree is
		// narrower than the fixed columns.
		if (wrappingWidth <= 0) {
			// Even unwrapped, the text is escaped, so both paths return the same kind of HTML
			// text.
			return BookmarkTreePanel.escapeHtml(text);
		}
		StringBuffer wrappedText = new StringBuffer();
		
		// The text must not be empty here; AttributedString rejects an attribute on zero-length
		// text.
		AttributedString labelAS= new AttributedString(text);
		labelAS.addAttribute(TextAttribute.FONT, font);
		LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(labelAS.getIterator(), frc);
		// A fresh AttributedString starts at index 0, which matches the indices used into text
		// below.
		int start = lineBreakMeasurer.getPosition();

		while (start < text.length()) {
			// nextOffset gives the end of the longest run from the current position that fits the
			// width, breaking between words where it can. With 35 characters and room for at most
			// 15 per line, lines end near 15, 30 and 35, joined by two <br> tags.
			int limit = lineBreakMeasurer.nextOffset(wrappingWidth);

			// Lines are joined with HTML breaks, so the first line has no leading break.
			if (wrappedText.length() == 0) {
				// Each line is escaped on its own after measuring, so widths are measured on the
				// raw characters, not on HTML entities.
				wrappedText.append(BookmarkTreePanel.escapeHtml(text.substring(start, limit)));
			} else {
				wrappedText.append("<br>" + BookmarkTreePanel.escapeHtml(text.substring(start, limit)));
			}

			start = limit;
			// nextOffset does not move the measurer, so its position must be set to the line's end
			// before the next pass, or every pass would measure the same line.
			lineBreakMeasurer.setPosition(start);
		}
		return wrappedText.toString();
	}

	/**
	 * 
	 * Gets the rectangle surrounding the included checkbox
	 * @return the rectangle surrounding the checkbox
	 */
	public Rectangle getCheckBoxBounds() {
		// The bounds are relative to this panel, from its most recent layout.
		return checkBox.getBounds();
	}
}
