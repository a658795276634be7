package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdfViewer.icons.AbstractIcon;

/**
 * Tool bar button that holds one value of a list (a line width, a transparency, a text
 * alignment). A click opens the list below it; picking an item sets the value and fires an action
 * event whose source is this button. The button's icon is drawn from the value where the icon
 * reads it from its component (LineWidthIcon, AlignmentIcon). reset() shows no value, as for a
 * selection whose values differ.
 */
public class ValueSpinner extends ListPopupButton {
	private LabeledItem[] items;

	public ValueSpinner(LabeledItem[] items, AbstractIcon iconFactory) {
		super(items, iconFactory);
		this.items = items;
		setFixedSize(HoverButton.DEFAULT_SIZE);
	}

	/**
	 * The item of the list whose value is the same number as the value (1 and 1.0 are one item),
	 * or a new item labelled with the value when the list has none.
	 */
	@Override
	protected LabeledItem findItem(Object value) {
		for (int i = 0; i < items.length; i++) {
			if (PdfUtil.toDouble(items[i].getValue()) == PdfUtil.toDouble(value)) {
				return items[i];
			}
		}
		return new LabeledItem(value, String.valueOf(value), null);
	}

	/**
	 * Shows no value (an asterisk on the button) until a value is set or picked.
	 */
	public void reset() {
		resetValue();
	}
}
