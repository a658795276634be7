/*
 * Builds a JPopupMenu from a title panel and a scrolled, word-wrapping text area, and keeps its
 * size per annotation in a static table shared by all popups. The popup registers itself as its
 * own popup and mouse listener, and as a mouse listener on the text area. The text is reloaded
 * from the annotation each time the popup is about to show. The size is stored each time it hides
 * or is cancelled, so the next popup for the same annotation opens at that size until reset clears
 * the table.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The popup of an annotation on a page view: a title bar with the author and the date of the last
 * change, over the text of the annotation. With keepPopup the text can be edited (unless the
 * annotation is read only or its contents are locked) and the popup stays open until it is
 * closed; without it the text is only shown and the popup closes when the mouse leaves it or
 * clicks on it.
 */
public class PopupMenu extends JPopupMenu implements MouseListener, PopupMenuListener {
	private static final long serialVersionUID = 1L;

	/**
	 * The sizes the popups had when they were closed, by the hex hash code of their annotation,
	 * so that a popup opens again at its last size.
	 */
	protected static final Hashtable<String, Dimension> popupSizes = new Hashtable<String, Dimension>();

	private static final Dimension DEFAULT_SIZE = new Dimension(240, 160);

	/**
	 * Forgets the sizes of the popups closed so far; the viewer calls this when it closes its
	 * document, as the sizes are kept by the hash codes of that document's annotations.
	 */
	public static void reset() {
		popupSizes.clear();
	}

	protected BaseAnnotation annotation;
	protected SelectableAnnotationComponent annotComponent;
	protected boolean keepPopup;

	private JTextArea textArea;

	public PopupMenu(BaseAnnotation annotation, SelectableAnnotationComponent annotComponent, boolean keepPopup) {
		this.annotation = annotation;
		this.annotComponent = annotComponent;
		this.keepPopup = keepPopup;
		initialize();
	}

	/**
	 * Lays out the title bar and the text, at the size the popup last had.
	 */
	protected void initialize() {
		setLayout(new BorderLayout());
		add(createButtonPanel(), BorderLayout.NORTH);
		add(new JScrollPane(getTextArea()), BorderLayout.CENTER);

		// A stored size exists only for an annotation whose popup was closed since the last reset;
		// otherwise the popup opens at 240 by 160.
		Dimension size = popupSizes.get(Integer.toHexString(annotation.hashCode()));
		setPopupSize(size != null ? size : DEFAULT_SIZE);

		addPopupMenuListener(this);
		addMouseListener(this);
	}

	/**
	 * The title bar: the author of the annotation and the date of its last change, on the color
	 * of the annotation.
	 */
	protected JPanel createButtonPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		Color color = annotation.getColor();
		if (color != null) {
			panel.setBackground(color);
		}

		StringBuilder title = new StringBuilder();
		// Creator and date are each optional: with both they are joined by two spaces, and with
		// neither the label is empty.
		if (annotation.getCreator() != null) {
			title.append(annotation.getCreator());
		}
		if (annotation.getModifiedDate() != null) {
			if (title.length() > 0) {
				title.append("  "); //$NON-NLS-1$
			}
			// Uses the short date and time format of the default locale.
			title.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(annotation.getModifiedDate()));
		}
		panel.add(new JLabel(title.toString()), BorderLayout.WEST);
		return panel;
	}

	public JTextArea getTextArea() {
		if (textArea == null) {
			// Created once and reused; its first text is the contents at that moment, and the text
			// is replaced again on every show.
			textArea = new JTextArea(annotation.getContents());
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			// A popup without keepPopup is always display only, whatever the annotation's flags.
			textArea.setEditable(keepPopup && !annotation.isReadOnly() && !annotation.isLockedContents());
			// Clicks on the text area also reach mouseClicked, so a transient popup closes when
			// its text is clicked.
			textArea.addMouseListener(this);
		}
		return textArea;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (!keepPopup) {
			setVisible(false);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// The text may have changed since the popup was made.
		if (!keepPopup && e.getSource() == this) {
			getTextArea().setText(annotation.getContents());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Moving onto the text area also leaves the popup itself; only leaving its bounds closes it.
		if (!keepPopup && e.getSource() == this && !contains(e.getPoint())) {
			setVisible(false);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Platforms differ on whether press or release is the popup trigger, so both close the
		// popup, whatever keepPopup is.
		if (e.isPopupTrigger()) {
			setVisible(false);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			setVisible(false);
		}
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		getTextArea().setText(annotation.getContents());
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// The size is stored both on hiding and on cancelling, since a popup can end either way.
		popupSizes.put(Integer.toHexString(annotation.hashCode()), getSize());
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		popupSizes.put(Integer.toHexString(annotation.hashCode()), getSize());
	}
}
