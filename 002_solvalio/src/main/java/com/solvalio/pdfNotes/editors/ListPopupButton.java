/*
 * A button that opens a single-selection list of LabeledItems beneath itself, shows the chosen
 * item's icon beside a drop-down arrow, and fires an action event when the user picks an item with
 * the mouse. Subclasses map plain values to items through findItem, and setValue/getValue work in
 * values. One mouse listener and one motion listener serve both the button and the list. A left
 * press on the button toggles the lazily built popup, and hovering highlights rows. A left release
 * inside the list, or a left press on it, selects a row and closes the popup. resetValue clears
 * the value and makes paint draw an asterisk until setValue or disabling clears that mark.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdfNotes.dialogs.AnnotationMerger;
import com.solvalio.pdfViewer.icons.AbstractIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Field;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public abstract class ListPopupButton extends HoverButton {
	/**
	 * Width reserved at the right for the arrow. It is computed once, from the look-and-feel
	 * active when the class loads: the cross-platform look-and-feel adds 5 scaled pixels and
	 * others add 3. For example, a 7-pixel arrow at scale 2 gives 17 or 13.
	 */
	static protected int arrowSpace;

	/**
	 * Built from the first label the renderer returns and reused for every later cell.
	 */
	private Border cellBorder;
	private JList itemList;
	private JPopupMenu popup;
	protected LabeledItem selectedItem;
	private String caption = null;
	private AbstractIcon iconFactory, selectedIconFactory;
	private boolean iconShown = true;
	protected String toolTipText;
	/**
	 * In this code the flag only decides whether paint draws the asterisk.
	 */
	private boolean suppressPopup = false;

	static {
		if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getCrossPlatformLookAndFeelClassName()))
			arrowSpace = (int) (ColorButton.getArrowImage().getWidth() + JavaVersion.getScaleFactor() * 5);
		else
			arrowSpace = (int) (ColorButton.getArrowImage().getWidth() + JavaVersion.getScaleFactor() * 3);
	}

	public ListPopupButton(LabeledItem[] items, AbstractIcon iconFactory) {
		this(items, iconFactory, null);
	}

	/**
	 * Construct a new ListPopupButton, with the given items in the popup list.
	 */
	public ListPopupButton(LabeledItem[] items, AbstractIcon iconFactory, AbstractIcon selectedIconFactory) {
		super(null);

		// Reads the private HIDE_POPUP_KEY of Swing's basic combo UI and stores it as the
		// doNotCancelPopup client property. With it set, a press on this button does not
		// auto-close an open popup, so the press handler can toggle it. Any failure is swallowed
		// and the button works without the property.
		try {
			Class<?> comboUIClass = Class.forName("javax.swing.plaf.basic.BasicComboBoxUI");
			Field f = comboUIClass.getDeclaredField("HIDE_POPUP_KEY");
			f.setAccessible(true);
			Object hidePopupKey = f.get(comboUIClass);
			putClientProperty("doNotCancelPopup", hidePopupKey); //$NON-NLS-1$
		} catch (Throwable e) {
			// If anything goes wrong, security etc., just ignore this.
		}

		itemList = new JList(items);
		itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.iconFactory = iconFactory;

		this.selectedIconFactory = selectedIconFactory;

		installListeners();
	}

	/**
	 * Selects the given item, fires an action event and updates the icon.
	 */
	private void selectItem(LabeledItem item) {
		// This is the only path that fires an action event; setValue never fires one.
		this.selectedItem = item;

		fireActionPerformed(new ActionEvent(ListPopupButton.this, ActionEvent.ACTION_PERFORMED, getActionCommand()));

		updateIcon();
	}

	/**
	 * The match uses equals against each list element. An item that findItem returns but the list
	 * lacks is still kept as selectedItem, with no list row selected. A null value leaves nothing
	 * selected, and every call clears the asterisk.
	 */
	public void setValue(Object value) {
		selectedItem = null;
		itemList.clearSelection();

		if (value != null) {
			LabeledItem searchItem = findItem(value);

			ListModel model = itemList.getModel();
			for (int c = 0; c < model.getSize(); ++c) {
				if (model.getElementAt(c).equals(searchItem)) {
					selectedItem = (LabeledItem) model.getElementAt(c);
					itemList.setSelectedValue(selectedItem, true);
					break;
				}
			}

			if (selectedItem == null) {
				selectedItem = searchItem;
			}
		}

		suppressPopup = false;
		updateIcon();
	}

	/**
	 * Return the LabeledItem that represents the given value.
	 * 
	 * @param value
	 *            value to find.
	 * @return LabeledItem matching value.
	 */
	abstract protected LabeledItem findItem(Object value);

	public void setIconShown(boolean iconShown) {
		this.iconShown = iconShown;
	}

	private void updateIcon() {
		// The icon height is the preferred height minus the margin, and in caption mode also minus
		// the arrow height and one text line. For example, a preferred height of 40 and a margin
		// of 6 with no caption give 34. selectedIconFactory is used only when an item is selected,
		// icons are shown and the button is enabled.
		if (selectedItem != null && iconShown && isEnabled()) {
			setIcon((selectedIconFactory != null ? selectedIconFactory : iconFactory).withSize(getPreferredSize().height - FontSizeUtil.margin - (caption == null ? 0 : ColorButton.getArrowImage().getHeight() + getFontMetrics(getFont()).getHeight())));
		} else {
			setIcon(iconFactory.withSize(getPreferredSize().height - FontSizeUtil.margin - (caption == null ? 0 : ColorButton.getArrowImage().getHeight() + getFontMetrics(getFont()).getHeight())));
		}

		repaint();
	}

	public Object getValue() {
		return selectedItem != null ? selectedItem.getValue() : null;
	}

	/* Highlights the list item under the mouse. */
	private MouseMotionListener hoverListener = new MouseMotionListener() {
		@Override
		public void mouseDragged(MouseEvent e) {
			selectItemAt(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			selectItemAt(e);
		}

		private void selectItemAt(MouseEvent e) {
			if (!isEnabled())
				return;
			if (e.getSource() == ListPopupButton.this) {
				e = SwingUtilities.convertMouseEvent(ListPopupButton.this, e, itemList);
			}
			// Points outside the list are ignored and the last highlight stays.
			if (e.getX() < 0 || e.getX() >= itemList.getWidth() || e.getY() < 0 || e.getY() >= itemList.getHeight())
				return;

			int index = itemList.getUI().locationToIndex(itemList, e.getPoint());
			if (index >= 0)
				itemList.setSelectedIndex(index);
		};
	};

	private void installListeners() {
		addMouseListener(clickListener);
		addMouseMotionListener(hoverListener);

		itemList.addMouseMotionListener(hoverListener);
		itemList.addMouseListener(clickListener);

		// The item's own icon and label replace the default toString text.
		DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				label.setIconTextGap(10);
				if (cellBorder == null)
					cellBorder = createCellBorder(label);

				label.setBorder(cellBorder);

				LabeledItem item = (LabeledItem) value;
				label.setIcon(item.getIcon());
				label.setText(item.getLabel());
				return label;
			}
		};

		itemList.setCellRenderer(renderer);
	}

	private Border createCellBorder(JLabel label) {
		int top = 1;
		int bottom = 1;

		// Keeps the look-and-feel's vertical insets, defaulting to 1 each when the label has no
		// border, and uses the shared margin left and right.
		if (label.getBorder() != null) {
			Insets insets = label.getBorder().getBorderInsets(label);
			if (insets != null) {
				top = insets.top;
				bottom = insets.bottom;
			}
		}

		int inset = FontSizeUtil.margin;
		if (UIManager.getLookAndFeel().getName().toLowerCase().indexOf("nimbus") >= 0) //$NON-NLS-1$
			inset++;

		return BorderFactory.createEmptyBorder(top, inset, bottom, inset);
	}

	@Override
	public void paint(Graphics g) {
		// In caption mode the icon is removed while super paints, then drawn centred at the top.
		// The caption goes above the arrow, which is centred at the bottom. The icon is restored
		// afterwards so getIcon is unchanged.
		if (caption != null) {
			Icon icon = getIcon();
			setIcon(null);
			super.paint(g);
			icon.paintIcon(this, g, (getWidth() - icon.getIconHeight()) / 2, FontSizeUtil.margin / 2);
			g.setColor(Color.BLACK);
			g.drawString(caption, (getWidth() - g.getFontMetrics().stringWidth(caption)) / 2, getHeight() - FontSizeUtil.margin / 2 - ColorButton.getArrowImage().getHeight() - g.getFontMetrics().getDescent());
			g.drawImage(ColorButton.getArrowImage(), (getWidth() - ColorButton.getArrowImage().getWidth()) / 2, getHeight() - FontSizeUtil.margin / 2 - ColorButton.getArrowImage().getHeight(), null);
			setIcon(icon);
		} else {
			super.paint(g);
			// Without a caption, the arrow is drawn inside arrowSpace at the right edge and
			// centred vertically.
			g.drawImage(ColorButton.getArrowImage(), getWidth() - arrowSpace - 1, (getHeight() - ColorButton.getArrowImage().getHeight()) / 2, null);
		}

		if (suppressPopup) {
			AnnotationMerger.drawAsterisk(g);
		}
	}

	public void resetValue() {
		// setValue clears the asterisk flag, so the flag must be set after that call.
		setValue(null);
		suppressPopup = true;
	}

	/**
	 * Lazy instantiation of the popup part of the button.
	 * 
	 * @return the popup.
	 */
	private JPopupMenu getPopup() {
		// The popup is built on first use. Its border is borrowed from a throwaway JComboBox's
		// popup so it follows the look-and-feel.
		if (popup == null) {
			popup = new JPopupMenu();
			popup.setLayout(new BorderLayout());
			popup.add(itemList);

			/**
			 * Get the border from the popup menu, if there is one: a JComboBox is created and the border is taken from its popup child, so the
			 * popup border configured via the look-and-feel is used.
			 */
			JComboBox combo = new JComboBox();
			Accessible popupObject = combo.getUI().getAccessibleChild(combo, 0);
			if (popupObject instanceof JPopupMenu) {
				Border b = ((JPopupMenu) popupObject).getBorder();
				if (b != null)
					popup.setBorder(b);
			}

			// Sizes the popup to the list's preferred size.
			popup.pack();
		}
		return popup;
	}

	/**
	 * Only forwards action events generated by this button.
	 * 
	 * @param e
	 *            The original action event
	 */
	@Override
	protected void fireActionPerformed(ActionEvent e) {
		// Events that the button model raises for plain button clicks have the model as their
		// source and are dropped here. Only the events selectItem builds with this button as the
		// source reach listeners.
		if (e.getSource() == this)
			super.fireActionPerformed(e);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling drops the selected item and the asterisk. Enabling keeps the selected-item
		// icon only if that item is actually in the list. The icon is set before super.setEnabled.
		if (selectedItem != null && containsItem(selectedItem) && enabled) {
			setIcon((selectedIconFactory != null ? selectedIconFactory : iconFactory).withSize(getPreferredSize().height - FontSizeUtil.margin - (caption == null ? 0 : ColorButton.getArrowImage().getHeight() + getFontMetrics(getFont()).getHeight())));
		} else {
			if (!enabled) {
				selectedItem = null;
				suppressPopup = false;
			}
			setIcon(iconFactory.withSize(getPreferredSize().height - FontSizeUtil.margin - (caption == null ? 0 : ColorButton.getArrowImage().getHeight() + getFontMetrics(getFont()).getHeight())));
		}

		super.setEnabled(enabled);
		repaint();
	}

	private boolean containsItem(LabeledItem item) {
		ListModel model = itemList.getModel();
		for (int c = 0; c < model.getSize(); ++c) {
			if (item.equals(model.getElementAt(c)))
				return true;
		}
		return false;
	}

	/**
	 * No resize or repaint happens here; the caption takes effect in later setFixedSize and paint
	 * calls.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	public void setFixedSize(Dimension d) {
		// Caption mode widens the size to at least the caption's width and adds one text line plus
		// the arrow height. The width then gains arrowSpace, minus the arrow width in caption
		// mode. For example, 30x30 with no caption and arrowSpace 13 becomes 43x30.
		if (caption != null) {
			d = new Dimension(Math.max(d.width, getFontMetrics(getFont()).stringWidth(caption)), d.height + getFontMetrics(getFont()).getHeight() + ColorButton.getArrowImage().getHeight());
		}

		super.setFixedSize(new Dimension(d.width + arrowSpace - (caption == null ? 0 : ColorButton.getArrowImage().getWidth()), d.height));

		// setValue is rerun so the icon is resized for the new height. It clears the asterisk
		// flag, so the flag is saved and restored around it.
		boolean shouldSuppress = suppressPopup;
		if (selectedItem != null)
			setValue(selectedItem.getValue());
		else
			setValue(null);

		suppressPopup = shouldSuppress;
	}

	@Override
	public void setToolTipText(String tip) {
		super.setToolTipText(tip);
		toolTipText = tip;
	}

	@Override
	public String getToolTipText() {
		if (selectedItem == null)
			return toolTipText;
		// While an item is selected, its label replaces the stored tooltip.
		return selectedItem.getLabel();
	}

	private MouseListener clickListener = new MouseListener() {
		@Override
		public void mouseReleased(MouseEvent me) {
			if (!isEnabled())
				return;
			// A release over the button converts to a negative list y and returns, so a plain
			// click leaves the popup open. A release inside the list selects a row; a release
			// anywhere else closes the popup without a change.
			if (me.getButton() == MouseEvent.BUTTON1 && (me.getSource() == itemList || me.getSource() == ListPopupButton.this)) {
				if (me.getSource() == ListPopupButton.this) {
					me = SwingUtilities.convertMouseEvent(ListPopupButton.this, me, itemList);
					if (me.getY() < 0)
						return;
				}
				if (me.getX() >= 0 && me.getX() < itemList.getWidth() && me.getY() >= 0 && me.getY() < itemList.getHeight())
					selectItem((LabeledItem) itemList.getModel().getElementAt(itemList.getUI().locationToIndex(itemList, me.getPoint())));
				getPopup().setVisible(false);
			}
		}

		@Override
		public void mousePressed(MouseEvent me) {
			if (!isEnabled())
				return;
			if (me.getButton() == MouseEvent.BUTTON1) {
				if (me.getSource() == ListPopupButton.this) {
					// A press on the button toggles the popup. When it opens, the current item is
					// highlighted and scrolled into view.
					if (!getPopup().isVisible()) {
						getPopup().show(ListPopupButton.this, 0, ListPopupButton.this.getHeight());
						if (selectedItem != null) {
							itemList.setSelectedValue(selectedItem, true);
						}
					} else {
						getPopup().setVisible(false);
					}
				} else if (me.getSource() == itemList) {
					selectItem((LabeledItem) itemList.getModel().getElementAt(itemList.getUI().locationToIndex(itemList, me.getPoint())));
					getPopup().setVisible(false);
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent me) {
		}

		@Override
		public void mouseEntered(MouseEvent me) {
		}

		@Override
		public void mouseExited(MouseEvent me) {
			// Clears only the hover highlight; selectedItem is unaffected.
			itemList.clearSelection();
		}

	};

}
