/*
 * Holds one menu entry that scripts set and read through jsGet_/jsSet_ pairs; entries nest through
 * oSubMenu into a tree of any depth.
 */
package com.solvalio.pdf.javascript;

/**
 * An item of a menu that a script shows with app.popUpMenu or app.popUpMenuEx: its text, the
 * text returned when it is chosen, whether it is checked and enabled, and its submenu. A text
 * of "-" is a separator.
 */
public class MenuItem {
	private String cName;
	/**
	 * Stays null until set, and jsGet_cReturn then falls back to the name. An item "Copy" with no
	 * cReturn returns "Copy"; after cReturn is set to "c" it returns "c".
	 */
	private String cReturn;
	/**
	 * New items start unchecked and enabled.
	 */
	private boolean bMarked = false;
	private boolean bEnabled = true;
	private MenuItem[] oSubMenu;

	public MenuItem(String cName) {
		this.cName = cName;
	}

	public String jsGet_cName() {
		return cName;
	}

	public void jsSet_cName(String cName) {
		this.cName = cName;
	}

	/**
	 * @return the text returned when the item is chosen: the one set, else the item's text
	 */
	public String jsGet_cReturn() {
		return cReturn != null ? cReturn : cName;
	}

	public void jsSet_cReturn(String cReturn) {
		this.cReturn = cReturn;
	}

	public boolean jsGet_bMarked() {
		return bMarked;
	}

	public void jsSet_bMarked(boolean bMarked) {
		this.bMarked = bMarked;
	}

	public boolean jsGet_bEnabled() {
		return bEnabled;
	}

	public void jsSet_bEnabled(boolean bEnabled) {
		this.bEnabled = bEnabled;
	}

	/**
	 * @return the submenu, or null for a plain item
	 */
	public MenuItem[] jsGet_oSubMenu() {
		return oSubMenu;
	}

	public void jsSet_oSubMenu(MenuItem[] oSubMenu) {
		this.oSubMenu = oSubMenu;
	}
}
