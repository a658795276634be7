/*
 * Shows modal Swing dialogs for messages, warnings, errors, confirmations, custom button choices
 * and single-line text input. Each public static entry point stores a title and icon in static
 * fields, wraps the message into an HTML JLabel or panel, and passes it to showDialog, which picks
 * a Frame or Dialog owner and constructs a MessageDialog. The constructor builds the layout from
 * that static state and calls setVisible(true) on the modal dialog, so it returns only after a
 * button handler has recorded selectedIndex and inputResult and disposed the window. The static
 * method then reads those fields as its result, so the static state must be set before
 * construction and read after it.
 */
package com.solvalio.pdf.dialogs;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.print.ContextTextField;
import com.solvalio.pdfViewer.icons.CancelIcon;
import com.solvalio.pdfViewer.icons.CollapseIcon;
import com.solvalio.pdfViewer.icons.ExpandIcon;
import com.solvalio.pdfViewer.icons.InfoIcon;
import com.solvalio.pdfViewer.icons.QuestionIcon;
import com.solvalio.pdfViewer.icons.WarningIcon;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

public class MessageDialog extends BaseDialog {
	/**
	 * Button sets for showOptionDialog; any value not listed, including NONE, yields a single OK
	 * button.
	 */
	public static final int NONE = -1;
	public static final int YES_NO = 0;
	public static final int YES_NO_CANCEL = 1;
	public static final int OK_CANCEL = 2;
	public static final int CONTINUE_CANCEL = 3;

	/**
	 * Message types that choose the title and icon in showTypedDialog; any other value is treated
	 * like WARNING.
	 */
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int QUESTION = 2;
	public static final int MESSAGE = 3;

	/**
	 * Per-instance components built lazily by the create methods; each is created once and reused,
	 * so createButtonPanel(false) after construction returns the panel already in the layout.
	 */
	private JPanel contentPanel = null;
	private JPanel iconPanel = null;
	private JPanel buttonPanel = null;
	private JButton detailsButton = null;
	private JPanel detailsPanel = null;
	private JScrollPane detailsScrollPane = null;
	private JTextArea detailsTextArea = null;
	private JEditorPane detailsEditorPane = null;

	/**
	 * Handed from the static entry points to the dialog instance; initLayout and createIconPanel
	 * read them, so they must be set before the constructor runs.
	 */
	private static String dialogTitle = null;
	private static Icon dialogIcon = null;

	/**
	 * Assigned only by promptInput and read by createButton when button 0 is pressed.
	 */
	private static JTextField inputField = null;

	public static final int YES_OPTION = 0;
	public static final int NO_OPTION = 1;
	public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
	/**
	 * Index of the pressed button; showTypedDialog presets it to the last option, so closing the
	 * window without a button reports that index.
	 */
	private static int selectedIndex = JOptionPane.CANCEL_OPTION;
	/**
	 * Text returned by promptInput; stays null unless button 0 is pressed while inputField is set.
	 */
	private static String inputResult = null;

	/**
	 * Shared icons swapped on the Details button to show whether the details panel is expanded.
	 */
	private static final Icon hideDetailsIcon = new CollapseIcon(FontSizeUtil.iconSize(16));
	private static final Icon showDetailsIcon = new ExpandIcon(FontSizeUtil.iconSize(16));

	/**
	 * These overloads fill in defaults: empty default text, -1 for the default width, no password,
	 * no browse button and the localized Input title.
	 */
	public static String promptInput(Component parent, String message) {
		return promptInput(parent, message, "", -1, false, false, null);
	}

	public static String promptInput(Component parent, String message, boolean isPassword) {
		return promptInput(parent, message, "", -1, isPassword, false, null);
	}
    public static String promptInput (Component parent, String message, final String defaultValue) {
        return promptInput(parent, message, defaultValue, -1, false, false, null);
    }

	public static String promptInput(Component parent, String message, String defaultValue, boolean displayFileBrowse) {
		return promptInput(parent, message, defaultValue, -1, false, displayFileBrowse, null);
	}

	public static String promptInput(Component parent, String message, String defaultValue, int fieldLength) {
		return promptInput(parent, message, defaultValue, fieldLength, false, false, null);
	}

	public static String promptInput(Component parent, String message, String defaultValue, int fieldLength, boolean isPassword, String title) {
		return promptInput(parent, message, defaultValue, fieldLength, isPassword, false, title);
	}

	/**
	 * Prompt the user to input a value. The defaultValue is used as the
	 * initial value. If isPassword is true, the field is a password field. If
	 * displayFileBrowse is true then a button is added to set the input field
	 * text as the value of a file chooser. fieldLength is the width of the
	 * field in columns, or -1 for the default width. Returns the entered text
	 * if OK was clicked, otherwise null.
	 */
	public static String promptInput(Component parent, final String message, final String defaultValue, int fieldLength, boolean isPassword, boolean displayFileBrowse,
			String title) {
		// Cleared first so that closing the dialog without pressing OK returns null.
		inputResult = null;

		// set the dialog title
		dialogTitle = title == null ? Messages.bundle.getString("Input") : title; //$NON-NLS-1$
		// set the dialog icon
		dialogIcon = new QuestionIcon(FontSizeUtil.iconSize(32));

		// create the textfield used by the user. It could be a password
		// field.
		if (isPassword) {
			inputField = new JPasswordField(defaultValue);
		} else {
			inputField = new ContextTextField(defaultValue);
			// Places the caret after the default text; a null default puts it at 0.
			inputField.setCaretPosition(defaultValue == null ? 0 : defaultValue.length());
		}

		// -1 selects the default width of 20 columns; any other value is used as the column count.
		inputField.setColumns(fieldLength == -1 ? 20 : fieldLength);

		// lay out the panel with the message and the inputField
		final JPanel panel = new JPanel(new MigLayout("fillx")); //$NON-NLS-1$
		if (message != null) {
			// wrapText inserts newlines into long messages, which become <br/> breaks inside the
			// HTML label.
			JLabel messageLabel = new JLabel("<html>" + wrapText(message).replaceAll("\n", "<br/>") + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			panel.add(messageLabel, "wrap"); //$NON-NLS-1$
		}
		panel.add(inputField, "growx, align left"); //$NON-NLS-1$

		// if required, add a file browse button and action listener
		if (displayFileBrowse) {
			// Optional browse button that lets the user pick a directory into the field.
			JButton fileBrowse = new JButton("..."); //$NON-NLS-1$
			fileBrowse.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// The chooser opens at the path currently typed in the field, and only
					// directories can be selected.
					JFileChooser fc = new JFileChooser(inputField.getText());
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
						inputField.setText(fc.getSelectedFile().getAbsolutePath());

						// Moves the caret to the end so the end of the chosen path is in view.
						inputField.setCaretPosition(inputField.getText().length());
					}
				}

			});
			panel.add(fileBrowse);
		}

		// show the dialog and return the entered text
		showDialog(parent, panel, new String[] { Messages.bundle.getString("OK"), Messages.bundle.getString("Cancel") }, 0); //$NON-NLS-1$ //$NON-NLS-2$
		// showDialog returns only after the modal dialog is disposed; by then the OK handler has
		// filled inputResult, or it is still null.
		return inputResult;
	}

	/**
	 * Shows a non-editable dialog containing a message (a JLabel) with the
	 * buttons of the given dialog type. Returns the index of the button
	 * clicked, or the index of the last button if the dialog was closed.
	 */
	public static int showConfirm(Component parent, String message, int dialogType) {
		// Defaults: first button is the default button, no custom title, warning icon.
		return showConfirm(parent, message, dialogType, 0, null, WARNING);
	}

	public static int showConfirmDialog(Component parent, String message, int dialogType) {
		return showConfirm(parent, message, dialogType);
	}

	public static int showConfirm(Component parent, JComponent message, int dialogType) {
		// Uses the given component as the message as-is, without HTML wrapping.
		return showOptionDialog(parent, message, dialogType, 0, null, WARNING);
	}

	/**
	 * Shows a non-editable dialog containing a message (a JLabel) with the
	 * buttons of the given dialog type. Returns the index of the button
	 * clicked, or the index of the last button if the dialog was closed.
	 */
	public static int showConfirm(Component parent, String message, int dialogType, int defaultSelection) {
		return showConfirm(parent, message, dialogType, defaultSelection, null, WARNING);
	}

	public static int showConfirm(Component parent, String message, int dialogType, int defaultSelection, String title, int messageType) {
		return showOptionDialog(parent, new JLabel("<html>" + wrapText(message).replaceAll("\n", "<br/>") + "</html>"), dialogType, defaultSelection, title, messageType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static int showOptionDialog(Component parent, JComponent message, int dialogType, int defaultSelection, String title, int messageType) {
		String[] opts;

		// Maps dialogType to localized button labels; the returned index points into this array,
		// e.g. YES_NO_CANCEL gives 0 Yes, 1 No, 2 Cancel, and closing the window also gives 2.
		if (dialogType == MessageDialog.YES_NO) {
			opts = new String[] { Messages.bundle.getString("Yes"), Messages.bundle.getString("No") }; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (dialogType == MessageDialog.YES_NO_CANCEL) {
			opts = new String[] { Messages.bundle.getString("Yes"), Messages.bundle.getString("No"), Messages.bundle.getString("Cancel") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else if (dialogType == MessageDialog.OK_CANCEL) {
			opts = new String[] { Messages.bundle.getString("OK"), Messages.bundle.getString("Cancel") }; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (dialogType == MessageDialog.CONTINUE_CANCEL) {
			opts = new String[] { Messages.bundle.getString("Continue"), Messages.bundle.getString("Cancel") }; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Fallback for NONE and any unknown type: one OK button, so every outcome returns 0.
			opts = new String[] { Messages.bundle.getString("OK") }; //$NON-NLS-1$
		}

		return showTypedDialog(parent, message, opts, defaultSelection, title, messageType);
	}

	public static int showOptions(Component parent, String message, String[] buttons) {
		return showOptions(parent, message, buttons, 0);
	}

	/**
	 * Shows a non-editable dialog containing a message (a JLabel) with clickable
	 * buttons as provided in the array. Returns the index of the button clicked
	 * (0..n), where n is the length of the array - 1; or returns n if the
	 * dialog was closed.
	 */
	public static int showOptions(Component parent, String message, String[] buttons, int defaultSelection) {
		// The caller's labels are used as given; with A, B, C clicking B returns 1 and closing the
		// window returns 2.
		return showTypedDialog(parent, new JLabel("<html>" + wrapText(message).replaceAll("\n", "<br/>") + "</html>"), buttons, defaultSelection, null, WARNING); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static int showTypedDialog(Component parent, JComponent message, String[] opts, int defaultSelection, String title, int messageType) {
		// Preset to the last option because a window close triggers no button handler and so
		// leaves this value as the result.
		selectedIndex = opts.length - 1;

		if (messageType == ERROR) {
			dialogTitle = Messages.bundle.getString("Error"); //$NON-NLS-1$
			dialogIcon = new CancelIcon(FontSizeUtil.iconSize(32));
		} else if (messageType == MESSAGE) {
			dialogTitle = Messages.bundle.getString("Message"); //$NON-NLS-1$
			dialogIcon = new InfoIcon(FontSizeUtil.iconSize(32));
		} else if (messageType == QUESTION) {
			dialogTitle = Messages.bundle.getString("Question"); //$NON-NLS-1$
			dialogIcon = new QuestionIcon(FontSizeUtil.iconSize(32));
		} else {
			dialogTitle = Messages.bundle.getString("Warning"); //$NON-NLS-1$
			dialogIcon = new WarningIcon(FontSizeUtil.iconSize(32));
		}

		// A caller-supplied title replaces the type's default title, but the type's icon is kept.
		if (title != null) {
			dialogTitle = title;
		}

		// Returns only after the modal dialog is disposed, when selectedIndex holds the result.
		showDialog(parent, message, opts, defaultSelection);

		return selectedIndex;
	}

	/**
	 * Shows a non-editable dialog containing a message (a JLabel) with an OK
	 * button only.
	 */
	public static void showMessage(Component parent, String message) {
		// Passes null details and no option buttons, so the default Details/OK button panel is
		// built.
		showMessageWithDetails(parent, message, null);
	}

	public static void showMessageWithDetails(Component parent, String message, String details) {
		dialogTitle = Messages.bundle.getString("Message"); //$NON-NLS-1$
		dialogIcon = new InfoIcon(FontSizeUtil.iconSize(32));

		showDialog(parent, new JLabel("<html>" + wrapText(message).replaceAll("\n", "<br/>") + "</html>"), details); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public static void showException(Component parent, Throwable ex) {
		// A null exception gives an empty message; otherwise the exception's toString, its class
		// name and message, is shown.
		String msg = ex == null ? "" : ex.toString(); //$NON-NLS-1$
		// Permission errors show only their translated message text, and ex is set to null so no
		// stack trace is added to the details.
		if (ex instanceof PDFPermissionException) {
			msg = PdfUtil.getMessageText(ex.getMessage());
			ex = null;
		}

		showWarningException(parent, msg, ex);
	}

	/**
	 * Shows a non-editable warning dialog containing a message (a JLabel) with
	 * an OK button only.
	 */
	public static void showWarning(Component parent, String message) {
		showWarningWithDetails(parent, message, ""); //$NON-NLS-1$
	}

	public static void showWarningException(Component parent, String message, Throwable ex) {
		// Details start with PdfUtil.exceptionText and then get one indented at line per stack
		// frame, in the style of a printed stack trace.
		String details = PdfUtil.exceptionText(ex);
		if (ex != null) {
			for (StackTraceElement ste : ex.getStackTrace()) {
				details += "\n    at " + ste; //$NON-NLS-1$
			}
		}

		showWarningWithDetails(parent, message, details);
	}

	public static void showWarningWithDetails(Component parent, String message, String details) {
		dialogTitle = Messages.bundle.getString("Warning"); //$NON-NLS-1$
		dialogIcon = new WarningIcon(FontSizeUtil.iconSize(32));

		// details drives the Details toggle: the button is visible only when details is not empty,
		// and the minimum width then rises from 258 to 308.
		showDialog(parent, new JLabel("<html>" + wrapText(message).replaceAll("\n", "<br/>") + "</html>"), details); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public static void showWarningWithLinks(Component parent, String message) {
		dialogTitle = Messages.bundle.getString("Warning"); //$NON-NLS-1$
		dialogIcon = new WarningIcon(FontSizeUtil.iconSize(32));

		// The message is split at each <br/><br/> marker into separate HTML labels stacked with a
		// 10 pixel gap.
		JPanel panel = new JPanel(new MigLayout("ins 0 0 0 0, fillx")); //$NON-NLS-1$
		while (true) {
			// Takes the text up to the next <br/><br/>, or all remaining text if no marker is
			// left.
			String messagePart = message.substring(0, message.contains("<br/><br/>") ? message.indexOf("<br/><br/>") : message.length()); //$NON-NLS-1$ //$NON-NLS-2$

			final JLabel label = new JLabel("<html>" + messagePart + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panel.add(label, "wrap 10"); //$NON-NLS-1$
			// Only parts containing a link get the click and hand-cursor handlers.
			if (label.getText().contains("<a href")) { //$NON-NLS-1$
				label.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent me) {
						if (me.getClickCount() == 1) {
							try {
								// 9 is the length of <a href=" so linkBegin points at the first
								// character of the URL, which runs to the next quote; only the
								// first link in a part is opened.
								int linkBegin = label.getText().indexOf("<a href=\"") + 9; //$NON-NLS-1$
								String url = label.getText().substring(linkBegin, label.getText().indexOf("\"", linkBegin)); //$NON-NLS-1$
								// Any exception here, such as a malformed link, is swallowed, so
								// the click then does nothing.
								JavaVersion.openLink(url);
							} catch (Exception ex) {
								/* do nothing */ }
						}
					}

					@Override
					public void mouseEntered(MouseEvent me) {
						label.setCursor(new Cursor(Cursor.HAND_CURSOR));
					}

					@Override
					public void mouseExited(MouseEvent me) {
						label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				});
			}

			// When no marker is left, the last part has been added and the dialog is shown with
			// the default OK button.
			if (!message.contains("<br/><br/>")) { //$NON-NLS-1$
				showDialog(parent, panel, null);
				return;
			}
			// Skips past the marker; 10 is the length of <br/><br/>, so the next pass starts at
			// the following part.
			message = message.substring(message.indexOf("<br/><br/>") + 10); //$NON-NLS-1$
		}
	}

	/**
	 * Shows a non-editable error dialog containing a message with an OK
	 * button only.
	 */
	public static void showError(Component parent, String message) {
		showErrorWithDetails(parent, message, "", null, null); //$NON-NLS-1$
	}

	public static void showErrorWithReason(Component parent, String message, String reason) {
		showErrorWithDetails(parent, message, reason, null, null);
	}

	public static void showErrorWithException(Component parent, String message, String reason, Throwable ex) {
		StringWriter errors = new StringWriter();
		if (ex != null) {
			// Prints the stack trace, including causes, into the string; with a null exception the
			// details stay an empty string.
			ex.printStackTrace(new PrintWriter(errors));
			errors.flush();
		}

		showErrorWithDetails(parent, message, reason, errors.toString(), null);
	}

	public static void showErrorWithDetails(Component parent, String message, String reason, String details, Throwable ex) {
		dialogTitle = Messages.bundle.getString("Error"); //$NON-NLS-1$
		dialogIcon = new CancelIcon(FontSizeUtil.iconSize(32));

		// The message is prefixed with the localized Error title, e.g. Error: File not found.
		String text = dialogTitle + ": " + message; //$NON-NLS-1$
		text = wrapText(text).replaceAll("\n", "<br/>"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!PdfUtil.isEmpty(reason)) {
			// reasonText begins with a newline, so wrapText returns it unchanged and that newline
			// becomes the <br/> that puts the reason on its own line.
			String reasonText = "\n" + Messages.bundle.getString("Reason") + ": " + reason; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			text += wrapText(reasonText).replaceAll("\n", "<br/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		showDialog(parent, new JLabel("<html>" + text + "</html>"), details); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Private Methods, Inner Classes **/
	private static void showDialog(Component parent, JComponent content, String details) {
		showDialog(parent, content, details, null, 0);
	}

	private static void showDialog(Component parent, JComponent message, String[] opts, int defaultSelection) {
		showDialog(parent, message, null, opts, defaultSelection);
	}

	private static void showDialog(Component parent, JComponent message, String details, String[] opts, int defaultSelection) {
		// Components that are not windows are replaced by their enclosing window as owner; a
		// component with no window yields null and falls to the ownerless case.
		if (parent != null && !(parent instanceof Dialog) && !(parent instanceof Frame)) {
			parent = SwingUtilities.windowForComponent(parent);
		}

		if (parent instanceof Dialog) {
			new MessageDialog((Dialog) parent, message, details, opts, defaultSelection);
		} else if (parent instanceof Frame) {
			new MessageDialog((Frame) parent, message, details, opts, defaultSelection);
		} else {
			// No usable owner: the dialog is created with a null Frame.
			new MessageDialog((Frame) null, message, details, opts, defaultSelection);
		}
	}

	/**
	 * Construction also shows the dialog: after buttons and layout are built, setVisible(true) on
	 * the modal dialog blocks until a button handler disposes it.
	 */
	private MessageDialog(Frame owner, JComponent msg, String details, String[] opts, int defaultSelection) {
		super(owner);

		// Option buttons are built before initLayout so buttonPanel already exists and
		// createButtonPanel returns it instead of building the Details/OK pair.
		if (opts != null) {
			createButtons(opts, defaultSelection);

			// The current forward keys are copied and extended with Right arrow, so Tab keeps
			// working and the arrow also moves focus between buttons.
			Set<AWTKeyStroke> keys = new HashSet<AWTKeyStroke>(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			keys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0)); // add right arrow as 'move to next'
			setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);

			Set<AWTKeyStroke> keys2 = new HashSet<AWTKeyStroke>(getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
			keys2.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0)); // add left arrow as 'move to previous'
			setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keys2);
		}

		initLayout(msg, details);
		setLocationRelativeTo(owner);

		if (opts != null) {
			// createButtonPanel(false) returns the existing option panel; buttons were added in
			// index order, so component defaultSelection is that button and becomes the Enter
			// default. Out-of-range values leave no default button.
			if (defaultSelection >= 0 && defaultSelection < createButtonPanel(false).getComponentCount()) {
				getRootPane().setDefaultButton((JButton) createButtonPanel(false).getComponent(defaultSelection));
			}
		}

		setVisible(true);
	}

	/**
	 * Same steps as the Frame-owned constructor, for dialogs opened over another dialog.
	 */
	private MessageDialog(Dialog owner, JComponent msg, String details, String[] opts, int defaultSelection) {
		super(owner);
		if (opts != null) { // create buttons
			createButtons(opts, defaultSelection);

			Set<AWTKeyStroke> keys = new HashSet<AWTKeyStroke>(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			keys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0)); // add right arrow as 'move to next'
			setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);

			Set<AWTKeyStroke> keys2 = new HashSet<AWTKeyStroke>(getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
			keys2.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0)); // add left arrow as 'move to previous'
			setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keys2);
		}

		initLayout(msg, details);
		setLocationRelativeTo(owner);

		// set default button
		if (opts != null) {
			if (defaultSelection >= 0 && defaultSelection < createButtonPanel(false).getComponentCount()) {
				getRootPane().setDefaultButton((JButton) createButtonPanel(false).getComponent(defaultSelection));
			}
		}

		setVisible(true);
	}

	private void initLayout(JComponent msg, String details) {
		setTitle(dialogTitle);
		setContentPane(createContentPanel(msg, details));
		// Minimum size is 258 by 118, or 308 by 118 when details is not empty.
		setMinimumSize(new Dimension(PdfUtil.isEmpty(details) ? 258 : 308, 118));

		// Modality is set here, before the constructor calls setVisible, so showing blocks the
		// caller until disposal.
		setModal(true);
		this.pack();
	}

	private JPanel createContentPanel(JComponent msg, String details) {
		if (contentPanel == null) {
			// hidemode 3 lets the hidden details panel take no space until it is toggled visible.
			contentPanel = new JPanel(new MigLayout("fill, ins 0 0 0 0, hidemode 3")); //$NON-NLS-1$
			contentPanel.add(createIconPanel(msg), "growx, wrap 2"); //$NON-NLS-1$
			// The argument sets the Details button's visibility; it has no effect when option
			// buttons were already created.
			contentPanel.add(createButtonPanel(!PdfUtil.isEmpty(details)), "growx, wrap"); //$NON-NLS-1$
			contentPanel.add(createDetailsPanel(details), "grow"); //$NON-NLS-1$
		}

		return contentPanel;
	}

	private JPanel createIconPanel(JComponent msg) {
		if (iconPanel == null) {
			iconPanel = new JPanel(new MigLayout("flowy, fillx"));//$NON-NLS-1$

			// The icon spans the rows beside the message and comes from the static dialogIcon set
			// by the entry point.
			iconPanel.add(new JLabel(MessageDialog.dialogIcon), "spany, wrap 5"); //$NON-NLS-1$
			iconPanel.add(msg, "growx");//$NON-NLS-1$
		}
		return iconPanel;
	}

	public static String wrapText(String text) {
		// Empty text, text of at most 52 characters, or text already holding a newline or <br/> is
		// returned unchanged.
		if (PdfUtil.isEmpty(text) || text.length() <= 52 || text.contains("\n") || text.contains("<br/>")) {
			return text; // use default line breaks
		} else { // wrap text at word boundary if longer than 52 characters
			// Splits on spaces and appends each word plus a space; only word lengths count, so
			// with 6-letter words the count reaches 54 after the ninth word and a newline follows
			// it, giving 63-character lines. The result keeps a trailing space, and runs of spaces
			// collapse to one.
			StringTokenizer tokens = new StringTokenizer(text, " "); //$NON-NLS-1$
			int charsThisLine = 0;
			String result = ""; //$NON-NLS-1$
			while (tokens.hasMoreElements()) {
				String word = tokens.nextToken();
				result += word + " "; //$NON-NLS-1$
				charsThisLine += word.length();
				if (charsThisLine >= 52) {
					result += "\n"; //$NON-NLS-1$
					charsThisLine = 0;
				}
			}
			return result;
		}
	}

	private void createButtons(String[] opts, int defaultSelection) {
		// Builds the option panel that createButtonPanel later returns; buttons flow left-to-right
		// or right-to-left per JavaVersion.isLtr().
		buttonPanel = new JPanel(new MigLayout("fill, " + (JavaVersion.isLtr() ? "ltr" : "rtl"))); //$NON-NLS-1$

		for (int i = 0; i < opts.length; i++) {
			// sg 1 gives every button the same size, and split on the first puts them all in one
			// right-aligned cell, so panel component i is button i.
			buttonPanel.add(createButton(opts[i], i), "align right, sg 1" + (i == 0 ? ", split" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private JPanel createButtonPanel(boolean hasDetail) {
		if (buttonPanel == null) {
			// Default panel used when no options were given: a left Details button, hidden unless
			// details exist, and a right OK button with index 0.
			buttonPanel = new JPanel(new MigLayout("fill")); //$NON-NLS-1$
			buttonPanel.add(createDetailsButton(hasDetail), "align left"); //$NON-NLS-1$
			buttonPanel.add(createButton(Messages.bundle.getString("OK"), 0), "align right"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buttonPanel;
	}

	private JButton createDetailsButton(boolean visible) {
		if (detailsButton == null) {
			detailsButton = new JButton(Messages.bundle.getString("Details"), showDetailsIcon); //$NON-NLS-1$
			detailsButton.setVisible(visible);
			detailsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// createDetailsPanel(null) returns the panel already built in
					// createContentPanel, so the null is not used; the click toggles the panel,
					// swaps the icon and repacks so the window resizes to fit.
					createDetailsPanel(null).setVisible(!createDetailsPanel(null).isVisible());
					detailsButton.setIcon(createDetailsPanel(null).isVisible() ? hideDetailsIcon : showDetailsIcon);
					pack();
				}
			});
		}
		return detailsButton;
	}

	private JButton createButton(String text, final int buttonIndex) {
		JButton button = new JButton(text);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Records the pressed index, captures the field text only for button 0, and
				// disposes the window, which ends the modal setVisible in the constructor so the
				// static caller can read the results.
				selectedIndex = buttonIndex;
				inputResult = inputField != null && buttonIndex == 0 ? inputField.getText() : null;
				MessageDialog.this.dispose();
			}
		});
		return button;
	}

	private JPanel createDetailsPanel(String details) {
		if (detailsPanel == null) {
			detailsPanel = new JPanel(new MigLayout("fill")); //$NON-NLS-1$
			// Starts hidden; only the Details button makes it visible.
			detailsPanel.add(createDetailsScroll(details), "grow"); //$NON-NLS-1$
			detailsPanel.setVisible(false);
		}
		return detailsPanel;
	}

	private JScrollPane createDetailsScroll(String details) {
		if (detailsScrollPane == null) {
			detailsScrollPane = new JScrollPane();
			detailsScrollPane.setViewportView(createDetailsView(details));

			/*
			 * the preferred size uses the minimum width of the scroll pane and
			 * its calculated preferred height.
			 */
			Dimension preferredSize = new Dimension();
			// Preferred width is the scroll pane's minimum width so long detail lines scroll
			// instead of widening the dialog, while the height stays the preferred one, e.g. eight
			// rows of the text area.
			preferredSize.setSize(detailsScrollPane.getMinimumSize().getWidth(), detailsScrollPane.getPreferredSize().getHeight());
			detailsScrollPane.setPreferredSize(preferredSize);

		}
		return detailsScrollPane;
	}

	private Component createDetailsView(String details) {
		// Details starting with http are treated as a URL and loaded into an HTML pane; anything
		// else, including null, goes into a read-only 8-row text area.
		if (details == null || !details.startsWith("http")) {
			if (detailsTextArea == null) {
				detailsTextArea = new JTextArea(details);
				detailsTextArea.setRows(8);
				detailsTextArea.setEditable(false);
			}
		} else {
			if (detailsEditorPane == null) {
				detailsEditorPane = new JEditorPane();
				detailsEditorPane.setEditable(false);
				detailsEditorPane.setContentType("text/html; charset=iso-8859-1");
				detailsEditorPane.setPreferredSize(new Dimension(250, 150));
				try {
					// If the string is not a valid URL or loading fails, the string itself is
					// shown as the pane's text.
					detailsEditorPane.setPage(new URL(details));
				} catch (Exception e) {
					detailsEditorPane.setText(details);
				}

				// Style rules make the HTML body use the current Label font family and size; the
				// HTMLDocument cast relies on the text/html content type set above.
				Font font = UIManager.getFont("Label.font");
				String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt;}"; //$NON-NLS-1$
				((HTMLDocument) detailsEditorPane.getDocument()).getStyleSheet().addRule(bodyRule);
				((HTMLDocument) detailsEditorPane.getDocument()).getStyleSheet().addRule("p { margin:0; padding:0;");

			}
		}

		// Each dialog instance creates only one of the two views, so whichever is non-null is
		// returned.
		return detailsTextArea != null ? detailsTextArea : detailsEditorPane;
	}
}
