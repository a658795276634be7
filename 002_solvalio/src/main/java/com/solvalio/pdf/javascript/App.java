/*
 * Implements the app object that Rhino scripts call for alerts, text prompts, beeps, popup menus
 * and opening files. Dialogs depend on JavaScriptSettings.isAllowPopups: alert falls back to
 * standard output when pop-ups are off, while response fails. Popup menus and openDoc need a Doc
 * stored as "doc" in the top-level scope, from which they get the viewer bean; without it they do
 * nothing or return null. Script menu descriptions are turned into a MenuItem tree by getMenuItem,
 * and ModalPopup then renders that tree as a Swing menu inside a modal dialog that blocks until
 * the menu closes.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class App extends ScriptableObject {

	public void jsConstructor() {
	}

	public final String getClassName() {
		return "App";
	}

	public static Object jsFunction_alert(Context cx, Scriptable scope, Object[] args, Function funObj)
			throws JSAlertException {

		// Accepts either positional arguments (message, icon, type, title) or one object whose
		// cMsg, nIcon, nType and cTitle properties getAlertArgs puts into that same order.
		args = args.length > 0 && args[0] instanceof NativeObject ? getAlertArgs((NativeObject) args[0]) : args;

		String message = args.length > 0 && args[0] != null ? args[0].toString() : "";
		int type = 0;
		if (args.length > 2 && args[2] != null) {
			try {
				// Parsing goes through Double so that script numbers such as "2.0" become 2; text
				// that is not a number keeps the default 0.
				type = Double.valueOf(args[2].toString()).intValue();
			} catch (NumberFormatException e) {
				// ignore and use the default
			}
		}

		// With pop-ups disabled, only type 0 is accepted; the message is printed and the call
		// returns 1.
		if (!JavaScriptSettings.isAllowPopups()) {
			if (type != 0)
				throw new JSAlertException("'type' parameter " + type + " is not supported in App.alert.");

			System.out.println("Alert:" + message);
			return new Integer(1);
		}

		// Translates the script type into a JOptionPane message type: 1 is warning, 2 error and 3
		// information, and anything else, including 0, becomes -1, the value of
		// JOptionPane.PLAIN_MESSAGE.
		switch (type) {
		case 1:
			type = JOptionPane.WARNING_MESSAGE;
			break;
		case 2:
			type = JOptionPane.ERROR_MESSAGE;
			break;
		case 3:
			type = JOptionPane.INFORMATION_MESSAGE;
			break;
		default:
			type = -1;
			break;
		}

		int iconType = 0;
		if (args.length > 1 && args[1] != null) {
			try {
				iconType = Double.valueOf(args[1].toString()).intValue();
			} catch (NumberFormatException e) {
				// ignore and use the default
			}
		}

		// Icon values outside 0..3 fall back to 0, so 7 and -2 both become 0.
		if (iconType < 0 || iconType > 3)
			iconType = 0;

		String title = " ";
		if (args.length > 3 && args[3] != null)
			title = args[3].toString();

		int ret = MessageDialog.showConfirm(null, message, type, 0, title, iconType);
		// Turns the dialog result into the number returned to the script. OK gives 1 when the icon
		// value is 2 and 4 otherwise; a result that is neither OK nor cancel gives 3 unless the
		// icon value is 2; everything else gives 2. For example, icon 0 with OK returns 4.
		if (ret == JOptionPane.OK_OPTION) {
			if (iconType == 2 || iconType == -1) {
				return new Integer(1);
			}
			return new Integer(4);
		} else if (ret != JOptionPane.CANCEL_OPTION && iconType != 2) {
			return new Integer(3);
		} else {
			return new Integer(2);
		}

	}

	private static Object[] getAlertArgs(NativeObject nativeObj) {
		Vector v = new Vector();
		// The order of these adds fixes the positional meaning that jsFunction_alert reads: index
		// 0 message, 1 icon, 2 type, 3 title.
		v.add(nativeObj.get("cMsg"));
		v.add(nativeObj.get("nIcon"));
		v.add(nativeObj.get("nType"));
		v.add(nativeObj.get("cTitle"));

		return v.toArray();
	}

	public static void jsFunction_beep(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Toolkit.getDefaultToolkit().beep();
	}

	public static Object jsFunction_response(Context cx, Scriptable scope, Object[] args, Function funObj)
			throws JSAlertException {

		// Unlike alert, response has no console fallback and throws when pop-ups are disabled.
		if (!JavaScriptSettings.isAllowPopups()) {
			throw new JSAlertException(
					"App.response is not supported. " + "Change your JavaScriptSettings to allow pop-ups.");
		}

		String cQuestion = "";
		String cTitle = " ";
		String cDefault = "";
		boolean bPassword = false;
		String cLabel = "";

		if (args.length > 0 && args[0] != null)
			cQuestion = args[0].toString();

		if (args.length > 1 && args[1] != null) {
			cTitle = args[1].toString();
		}

		if (args.length > 2 && args[2] != null)
			cDefault = args[2].toString();

		if (args.length > 3 && args[3] != null) {
			// Boolean.valueOf accepts only "true", in any letter case, so any other value,
			// including "1", leaves bPassword false.
			bPassword = Boolean.valueOf(args[3].toString()).booleanValue();
		}

		if (args.length > 4 && args[4] != null) {
			cLabel = args[4].toString();
		}

		// The label goes on its own line below the question, and whatever promptInput returns is
		// handed back to the script unchanged.
		return MessageDialog.promptInput(null, cQuestion + "\n" + cLabel, cDefault, 30, bPassword, cTitle);
	}

	public static void jsFunction_setTimeOut(Context cx, Scriptable scope, Object[] args, Function funObj) {

		// not implemented...
	}

	public static void jsFunction_trustedFunction() {
	}

	public static String jsFunction_popUpMenuEx(Context cx, Scriptable scope, Object[] args, Function funObj) {

		// Without a Doc in the top-level scope there is no viewer to anchor the dialog, so nothing
		// is shown and null is returned.
		PDFViewerBean bean = getViewerBean(scope);

		if (bean != null) {
			ModalPopup popup = new ModalPopup();
			MenuItem[] items = new MenuItem[args.length];
			for (int i = 0; i < items.length; i++) {
				items[i] = getMenuItem(args[i]);
			}

			popup.show(items, bean);
			// The same value that show returned; it stays null when the menu closes without a leaf
			// being chosen.
			return popup.ret;
		} else {
			return null;
		}
	}

	public static String jsFunction_popUpMenu(Context cx, Scriptable scope, Object[] args, Function funObj) {

		PDFViewerBean bean = getViewerBean(scope);

		if (bean != null) {

			ModalPopup popup = new ModalPopup();
			MenuItem[] items = new MenuItem[args.length];
			for (int i = 0; i < args.length; i++) {
				items[i] = getMenuItem(args[i]);
			}

			return popup.show(items, bean);

		} else {
			return null;
		}
	}

	/**
	 * Builds one menu node from a script value. A string is a plain item. An object supplies
	 * cName, cReturn, bMarked, bEnabled and oSubMenu, with the first four cast directly to String
	 * or Boolean. In an array such as ["File", "Open", "Save"], the first element becomes the item
	 * and the rest its submenu. Any other value yields null.
	 */
	private static MenuItem getMenuItem(Object object) {
		if (object instanceof String) {
			return new MenuItem((String) object);
		} else if (object instanceof NativeObject) {

			String cName = (String) ((NativeObject) object).get("cName");
			String cReturn = (String) ((NativeObject) object).get("cReturn");
			Boolean bMarked = (Boolean) ((NativeObject) object).get("bMarked");
			Boolean bEnabled = (Boolean) ((NativeObject) object).get("bEnabled");
			Object oSubMenu = ((NativeObject) object).get("oSubMenu");

			MenuItem item = new MenuItem(cName);
			if (cReturn != null)
				item.jsSet_cReturn(cReturn);
			if (bMarked != null)
				item.jsSet_bMarked(bMarked);
			if (bEnabled != null)
				item.jsSet_bEnabled(bEnabled);

			if (oSubMenu != null) {
				// A single object becomes a one-entry submenu, while an array is converted element
				// by element through this same method, so nesting recurses to any depth.
				if (oSubMenu instanceof NativeObject) {
					item.jsSet_oSubMenu(new MenuItem[] { getMenuItem(oSubMenu) });
				} else if (oSubMenu instanceof NativeArray) {
					int num = (int) ((NativeArray) oSubMenu).getLength();
					MenuItem[] subItems = new MenuItem[num];
					for (int i = 0; i < subItems.length; i++) {
						subItems[i] = getMenuItem(((NativeArray) oSubMenu).get(i));
					}

					item.jsSet_oSubMenu(subItems);
					return item;
				}
			}
			return item;
		} else if (object instanceof NativeArray) {

			NativeArray array = (NativeArray) object;

			MenuItem item = getMenuItem(array.get(0));

			MenuItem[] subItems = new MenuItem[(int) (array.getLength() - 1)];
			for (int i = 1; i < array.getLength(); i++) {
				subItems[i - 1] = getMenuItem(array.get(i));
			}

			item.jsSet_oSubMenu(subItems);
			return item;
		}

		return null;
	}

	public static void jsFunction_openDoc(Context cx, Scriptable scope, Object[] args, Function funObj)
			throws PDFException {

		PDFViewerBean bean = getViewerBean(scope);

		if (bean != null) {
			// The first argument is taken as a file path, so at least one argument is required.
			bean.getWindowHandler().openDoc(new FilePDFSource(args[0].toString()));
		}
	}

	private static Doc getDoc(Scriptable scope) {
		// The document wrapper is found under the property name "doc" on the top-level scope, so
		// it must be registered there before menus or openDoc can work.
		Scriptable topScope = getTopLevelScope(scope);
		Object obj = topScope.get("doc", topScope);

		if (obj instanceof Doc) {
			return (Doc) obj;
		} else {
			return null;
		}
	}

	private static PDFViewerBean getViewerBean(Scriptable scope) {
		Doc doc = getDoc(scope);

		if (doc != null) {
			return doc.getViewerBean();
		} else {
			return null;
		}
	}

	/**
	 * Shows a JPopupMenu from inside an undecorated modal JDialog, so show blocks the caller until
	 * the menu closes; the chosen leaf's return value is kept in ret.
	 */
	static class ModalPopup implements ActionListener {
		JDialog popup;

		String ret;

		private ModalPopup() {
		}

		public String show(MenuItem[] items, PDFViewerBean bean) {
			Window frame = SwingUtilities.windowForComponent(bean);
			popup = new JDialog(frame);
			popup.setUndecorated(true);
			popup.setModal(true);
			final JPopupMenu menu = new JPopupMenu();
			menu.addPopupMenuListener(new PopupMenuListener() {

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				// Closing or cancelling the menu disposes the dialog, which ends the modal wait in
				// show.
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					popup.dispose();
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
					popup.dispose();
				}
			});

			final JPanel panel = new JPanel();
			// The menu can only be shown once the panel belongs to a displayed window, so showing
			// it is deferred to ancestorAdded, which fires after setVisible displays the dialog.
			panel.addAncestorListener(new AncestorListener() {

				public void ancestorRemoved(AncestorEvent event) {
				}

				public void ancestorMoved(AncestorEvent event) {
				}

				public void ancestorAdded(AncestorEvent event) {
					menu.show(panel, 0, 0);
				}
			});

			popup.setContentPane(panel);
			for (MenuItem item : items) {
				addOption(menu, item);
			}

			popup.pack();
			int x = MouseInfo.getPointerInfo().getLocation().x;
			int y = MouseInfo.getPointerInfo().getLocation().y;
			popup.setLocation(x, y);
			// Blocks here until one of the menu listeners disposes the dialog.
			popup.setVisible(true);

			return ret;
		}

		public void addOption(JComponent container, MenuItem item) {
			// A cName of "-" becomes a separator. Items with a submenu become AppMenu nodes filled
			// recursively, and only leaves become check-box items with this listener, so only
			// leaves can set ret.
			if ("-".equals(item.jsGet_cName())) {
				container.add(new JSeparator());
			} else {
				JMenuItem appItem;
				if (item.jsGet_oSubMenu() != null) {
					appItem = new AppMenu(item);
					for (MenuItem subItem : item.jsGet_oSubMenu()) {
						addOption(appItem, subItem);
					}

				} else {
					appItem = new AppCheckBoxMenuItem(item);
					appItem.addActionListener(this);
				}
				container.add(appItem);
			}
		}

		public void actionPerformed(ActionEvent e) {
			// The cast holds because this listener is registered only on AppCheckBoxMenuItem
			// leaves.
			ret = ((AppCheckBoxMenuItem) e.getSource()).returnValue;
		}
	}

	public static class AppCheckBoxMenuItem extends JCheckBoxMenuItem {
		public String returnValue;

		public AppCheckBoxMenuItem(MenuItem item) {
			// Carries the script's cName, bMarked and bEnabled into the Swing item and keeps
			// cReturn for actionPerformed.
			super(item.jsGet_cName(), item.jsGet_bMarked());
			setEnabled(item.jsGet_bEnabled());
			returnValue = item.jsGet_cReturn();
		}
	}

	public static class AppMenu extends JMenu {
		public String returnValue;

		public AppMenu(MenuItem item) {
			super(item.jsGet_cName());
			setEnabled(item.jsGet_bEnabled());
			returnValue = item.jsGet_cReturn();
		}
	}

	public static class JSAlertException extends Exception {

		/**
		 * Constructs a <code>JSAlertException</code> with the specified message.
		 * 
		 * @param message  The message for this exception.
		 */
		public JSAlertException(String message) {

			super(message);
		}
	}

	/**
	 * Read-only properties: formsVersion (version of the PDF forms support),
	 * viewerVersion (version of the viewer application) and viewerType.
	 */

	public Integer jsGet_formsVersion() {
		return new Integer(10);
	}

	public Integer jsGet_viewerVersion() {
		return new Integer(10);
	}

	public String jsGet_viewerType() {
		return "Exchange-Pro";
	}
}
