/*
 * Builds the text-selection popup once, on the first getPopupMenu call. It mixes entries inherited
 * from TextSelectionContextMenu (copy, open link, the three tool switches and their separators)
 * with markup, text-edit, redaction, link, table, web-search, note and pencil entries defined
 * here. Each entry is created lazily and cached, so a getter returns the component that sits in
 * the menu. The inherited active flag is checked on every show request, and while it is false the
 * popup does not appear.
 */
package com.solvalio.pdfNotes.contextmenus;

import com.solvalio.pdf.annotations.markup.TextMarkupTypes;
import com.solvalio.pdf.util.PdfStrings;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.print.PopupCursorListener;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.editors.NamedMenuItem;
import com.solvalio.pdfViewer.icons.SearchIcon;
import com.solvalio.pdfViewer.contextmenus.TextSelectionContextMenu;
import com.solvalio.pdfViewer.icons.LinkIcon;
import com.solvalio.pdfViewer.icons.PasteIcon;
import com.solvalio.pdfViewer.icons.NoteIcon;
import com.solvalio.pdfViewer.icons.UnderlineIcon;
import com.solvalio.pdfViewer.icons.ReplaceTextIcon;
import com.solvalio.pdfViewer.icons.CrossoutIcon;
import com.solvalio.pdfViewer.icons.HighlightIcon;
import com.solvalio.pdfViewer.icons.SquigglyIcon;
import com.solvalio.pdfViewer.icons.RedactIcon;
import com.solvalio.pdfViewer.icons.InsertTextIcon;
import com.solvalio.pdfViewer.icons.InkIcon;
import com.solvalio.pdfViewer.icons.TableIcon;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class TextSelectionContextMenuNotes extends TextSelectionContextMenu {
	/**
	 * Each of these is null until first requested; getPopupMenu requests every one of them, so
	 * after its first call none is null.
	 */
	private JMenuItem highlightMenuItem, underlineMenuItem, crossoutMenuItem, squigglyMenuItem, replaceTextMenuItem, stickyNoteMenuItem,
		pencilMenuItem, redactMenuItem, searchGoogleMenuItem, insertMenuItem, createLinkMenuItem, extractCsvMenuItem, copyTableMenuItem, pasteMenuItem;
	/**
	 * getPopupMenu requests each of these separators too; the paste separator has no field here.
	 */
	private JSeparator insertSeparator, csvSeparator, pencilSeparator, searchSeparator;
	
	public JPopupMenu getPopupMenu(){
		if (popupMenu == null){
			popupMenu = new JPopupMenu() {
				// the menu is only shown while it is active
				public void show(Component invoker, int x, int y){
					// Read at each show call; the flag lives in the superclass, and setting it
					// does not hide a menu that is already open.
					if (TextSelectionContextMenuNotes.this.active){
						super.show(invoker, x, y);
					}	
				}
			};
			// The same conditional cursor listener as the other context menus, decided once when
			// the popup is built.
			if (JavaVersion.needsPopupListener()){
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}
			
			// Display order, top to bottom: clipboard, text markup and editing, links, table
			// extraction, web search, note and pencil, then the three inherited tool entries.
			// Copy, the copy separator, open link, the link separator and the tool entries come
			// from inherited getters.
			popupMenu.add(getCopyMenuItem());
			popupMenu.add(getPasteMenuItem());
			popupMenu.add(getCopySeparator());
			popupMenu.add(getHighlightMenuItem());
			popupMenu.add(getUnderlineMenuItem());
			popupMenu.add(getCrossoutMenuItem());
			popupMenu.add(getSquigglyMenuItem());
			popupMenu.add(getReplaceTextMenuItem());
			popupMenu.add(getInsertMenuItem());
			popupMenu.add(getRedactMenuItem());
			popupMenu.add(getInsertSeparator());
			popupMenu.add(getCreateLinkMenuItem());
			popupMenu.add(getOpenLinkMenuItem());
			popupMenu.add(getLinkSeparator());
			popupMenu.add(getExtractCsvMenuItem());
			popupMenu.add(getCopyTableMenuItem());
			popupMenu.add(getCsvSeparator());
			popupMenu.add(getSearchGoogleMenuItem());
			popupMenu.add(getSearchSeparator());
			popupMenu.add(getStickyNoteMenuItem());
			popupMenu.add(getPencilMenuItem());
			popupMenu.add(getPencilSeparator());
			popupMenu.add(getHandToolMenuItem());
			popupMenu.add(getTextSelMenuItem());
			popupMenu.add(getZoomToolMenuItem());
		}
		return popupMenu;
	}

	public JMenuItem getHighlightMenuItem(){
		if (highlightMenuItem == null){
			// The label is the TextMarkupTypes.HIGHLIGHT value itself rather than a string-table
			// lookup; the other three markup entries follow the same pattern.
			highlightMenuItem = new NamedMenuItem(TextMarkupTypes.HIGHLIGHT, new HighlightIcon(FontSizeUtil.scale(16)));
		}
		return highlightMenuItem;
	}
	
	public JMenuItem getUnderlineMenuItem(){
		if (underlineMenuItem == null){
			underlineMenuItem = new NamedMenuItem(TextMarkupTypes.UNDERLINE, new UnderlineIcon(FontSizeUtil.scale(16)));
		}
		return underlineMenuItem;
	}
	
	public JMenuItem getCrossoutMenuItem(){
		if (crossoutMenuItem == null){
			// The crossout entry is tied to the STRIKEOUT markup type.
			crossoutMenuItem = new NamedMenuItem(TextMarkupTypes.STRIKEOUT, new CrossoutIcon(FontSizeUtil.scale(16)));
		}
		return crossoutMenuItem;
	}
	
	public JMenuItem getSquigglyMenuItem(){
		if (squigglyMenuItem == null){
			squigglyMenuItem = new NamedMenuItem(TextMarkupTypes.SQUIGGLY, new SquigglyIcon(FontSizeUtil.scale(16)));
		}
		return squigglyMenuItem;	
	}
	
	public JMenuItem getReplaceTextMenuItem(){
		if (replaceTextMenuItem == null){
			// The replace and insert entries take their labels from different string tables,
			// NoteStrings and PdfStrings.
			replaceTextMenuItem = new NamedMenuItem(NoteStrings.instance.getString("ReplaceText"), new ReplaceTextIcon(FontSizeUtil.scale(16)));
		}
		return replaceTextMenuItem;
	}
	
	public JMenuItem getInsertMenuItem(){
		if (insertMenuItem == null){
			insertMenuItem = new NamedMenuItem(PdfStrings.instance.getString("InsertText"), new InsertTextIcon(FontSizeUtil.scale(16)));
		}
		return insertMenuItem;
	}
	
	public JMenuItem getRedactMenuItem(){
		if (redactMenuItem == null){
			redactMenuItem = new NamedMenuItem(NoteStrings.instance.getString("MarkForRedaction"), new RedactIcon(FontSizeUtil.scale(16)));
		}
		return redactMenuItem;
	}
	
	public JMenuItem getCreateLinkMenuItem(){
		if (createLinkMenuItem == null){
			createLinkMenuItem = new NamedMenuItem(NoteStrings.instance.getString("Createlink"), new LinkIcon(FontSizeUtil.scale(16)));
		}
		return createLinkMenuItem;
	}
	
	public JMenuItem getExtractCsvMenuItem(){
		if (extractCsvMenuItem == null){
			// Both table entries use TableIcon with the same arguments, so they show the same
			// icon.
			extractCsvMenuItem = new NamedMenuItem(NoteStrings.instance.getString("ExtractCsv"), new TableIcon(FontSizeUtil.scale(16), 1));
		}
		return extractCsvMenuItem;
	}
	
	public JMenuItem getCopyTableMenuItem(){
		if (copyTableMenuItem == null){
			copyTableMenuItem = new NamedMenuItem(NoteStrings.instance.getString("CopyTable"), new TableIcon(FontSizeUtil.scale(16), 1));
		}
		return copyTableMenuItem;
	}
	
	public JSeparator getInsertSeparator(){
		if (insertSeparator == null){
			insertSeparator = new JPopupMenu.Separator();
		}
		return insertSeparator;
	}
	
	public JSeparator getCsvSeparator(){
		if (csvSeparator == null){
			csvSeparator = new JPopupMenu.Separator();
		}
		return csvSeparator;
	}
	
	/**
	 * The sticky note and pencil entries here are NamedMenuItem instances, while the page-view
	 * menu builds its equivalents as plain JMenuItem.
	 */
	public JMenuItem getStickyNoteMenuItem(){
		if (stickyNoteMenuItem == null){
			stickyNoteMenuItem = new NamedMenuItem(PdfStrings.instance.getString("StickyNote"), new NoteIcon(FontSizeUtil.scale(16)));
		}
		return stickyNoteMenuItem;
	}
	
	public JMenuItem getPencilMenuItem(){
		if (pencilMenuItem == null){
			pencilMenuItem =  new NamedMenuItem(PdfStrings.instance.getString("Pencil"), new InkIcon(FontSizeUtil.scale(16)));
		}
		return pencilMenuItem;
	}
	
	public JSeparator getPencilSeparator() {
		if (pencilSeparator == null) {
			pencilSeparator = new JPopupMenu.Separator();
		}
		return pencilSeparator;
	}
	
	public JMenuItem getPasteMenuItem(){
		if (pasteMenuItem == null){
			pasteMenuItem = new NamedMenuItem(PdfStrings.instance.getString("Paste"), new PasteIcon(FontSizeUtil.scale(16)));
			// The platform menu modifier plus V, matching the Paste accelerator in the other
			// menus.
			pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		return pasteMenuItem;
	}
	
	public JSeparator getPasteSeparator() {
		return new JPopupMenu.Separator();
	}
	
	public JMenuItem getSearchGoogleMenuItem(){
		if (searchGoogleMenuItem == null){
			// The label comes from the SearchGoogle key; in the menu this entry sits between the
			// table group and the note group, with a separator on each side.
			searchGoogleMenuItem = new NamedMenuItem(NoteStrings.instance.getString("SearchGoogle"), new SearchIcon(FontSizeUtil.scale(16)));
		}
		return searchGoogleMenuItem;
	}
	
	public JSeparator getSearchSeparator() {
		if (searchSeparator == null) {
			searchSeparator = new JPopupMenu.Separator();
		}
		return searchSeparator;
	}
}
