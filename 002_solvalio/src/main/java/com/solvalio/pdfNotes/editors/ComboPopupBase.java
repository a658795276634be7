/*
 * Combo box whose list is split into groups, each opened by a bold, shaded header row that is
 * shown but never chosen. addGroup appends a HeaderItem and then the group's items, recording the
 * header's index in headerIndices. The dispatching renderer, the popup's selection model and the
 * key selection manager each use that set or the item type to treat headers apart. The model moves
 * any attempt to select a header onto a neighbouring item, so arrow keys step over headers.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboPopup;

public class ComboPopupBase extends JComboBox
{

	/**
	 * Model positions of header rows; these stay correct only while items are appended by addGroup
	 * and removed all together by clear.
	 */
	private Set<Integer> headerIndices = new HashSet<Integer>();
	private ListCellRenderer headerRenderer;
	private ListCellRenderer itemRenderer;

	public ComboPopupBase()
	{
		super();
		setHeaderRenderer(new HeaderRenderer());
		setItemRenderer(new ItemRenderer());
		setRenderer(new DispatchingRenderer());
		setModel(new GroupComboBoxModel());
		getPopupList().setSelectionModel(new SkipHeaderSelectionModel());
		setSelectedIndex(-1);
		// The default manager's match is kept unless it lands on a header, in which case -1 leaves
		// the selection where it is.
		final KeySelectionManager manager = getKeySelectionManager();
		setKeySelectionManager(new KeySelectionManager()
		{
			public int selectionForKey(char aKey, ComboBoxModel aModel)
			{
				int ret = manager.selectionForKey(aKey, aModel);
				if (ret != -1)
				{
					if (getItemAt(ret) instanceof HeaderItem) ret = -1;
				}
				return ret;
			}
		});
	}

	public void addGroup(ComboGroup group)
	{
		// The header goes at the current end of the list; after a first group of a header and two
		// items, the second header's index is 3.
		int startIndex = getItemCount();
		headerIndices.add(new Integer(startIndex));
		addItem(new HeaderItem(group.getHeader()));

		List items = group.getItems();
		for (int j = 0; j < items.size(); j++)
		{
			Object item = items.get(j);
			addItem(item);
		}
		// Adding items can set a selection, so it is cleared again and the combo starts with
		// nothing chosen.
		setSelectedIndex(-1);
	}

	private JList getPopupList()
	{
		// This works when the UI's first accessible child is a BasicComboPopup; for any other UI
		// null is returned.
		Accessible a = getUI().getAccessibleChild(this, 0);
		if (a instanceof BasicComboPopup)
		{
			return ((BasicComboPopup) a).getList();
		}
		return null;
	}

	public void clear()
	{
		headerIndices.clear();
		removeAllItems();
	}

	public void setItemRenderer(ListCellRenderer renderer)
	{
		itemRenderer = renderer;
	}

	public void setHeaderRenderer(ListCellRenderer renderer)
	{
		headerRenderer = renderer;
	}

	private static class HeaderItem
	{
		Object value;

		public HeaderItem(Object value)
		{
			this.value = value;
		}

		public String toString()
		{
			if (value != null) return value.toString();
			return "";
		}
	}

	public static class ComboGroup
	{
		private Object header;
		private List<? extends Object> items;

		public ComboGroup(Object header, List<? extends Object> items)
		{
			this.header = header;
			this.items = items;
		}

		public Object getHeader()
		{
			return header;
		}

		public List<? extends Object> getItems()
		{
			return items;
		}

	}
	
	/**
	 * Non-static, so getSelectedIndex below is the enclosing combo's current index.
	 */
	public class GroupComboBoxModel extends DefaultComboBoxModel
	{
		public void setSelectedItem(Object anItem)
		{
			if (anItem instanceof HeaderItem)
			{
				int selectedIndex = getSelectedIndex();
				int newIndex = getIndexOf(anItem);
				
				// Redirect by direction: with headers at 0 and 3, moving up from 4 onto header 3
				// selects 2, and moving down from 2 onto it selects 4; a header at index 0 reached
				// from below leaves the selection as it is.
				if (selectedIndex > newIndex)
				{
					if (newIndex > 0)
					{
						setSelectedItem(getElementAt(newIndex - 1));
					}
				}				
				else if (getSize() + 1 > newIndex)
				{
					setSelectedItem(getElementAt(newIndex + 1));
				}
			}
			else
			{
				super.setSelectedItem(anItem);
			}
		}
	}


	private class DispatchingRenderer implements ListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			// A header row is recognised by its position rather than by its HeaderItem type.
			if (headerIndices.contains(new Integer(index)))
			{
				return headerRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
			return itemRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Model which prevents the selection from setting on the header item.
	 */
	private class SkipHeaderSelectionModel extends DefaultListSelectionModel
	{
		public void setSelectionInterval(int index0, int index1)
		{
			// Any interval starting at a header is dropped, so pointing at a header in the popup
			// does not highlight it.
			if (!headerIndices.contains(new Integer(index0)))
			{
				super.setSelectionInterval(index0, index1);
			}
		}
	}

	/**
	 * Shown when a label is encountered in the list
	 */
	private static class HeaderRenderer extends DefaultListCellRenderer
	{
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setHorizontalAlignment(SwingConstants.LEFT);
			setBackground(Color.LIGHT_GRAY);
			setFont(getFont().deriveFont(Font.BOLD | Font.ITALIC));
			setBorder(BorderFactory.createEtchedBorder());
			return this;
		}
	}

	/**
	 * Indents the item renderer to give the headers more emphasis
	 */
	private static class ItemRenderer extends DefaultListCellRenderer
	{
		public ItemRenderer()
		{
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The four leading spaces indent items under their header.
			setText("    " + PdfUtil.toDisplayString(value));
			return this;
		}

	}
}
