/*
 * Shows a color swatch button, optionally with a shape icon, a caption and a down-arrow, and opens
 * a color picker popup on each click. The constructor flags decide the layout. setFixedSize grows
 * the requested size for the arrow, icon or caption, and paint reads the same flags to place the
 * swatch inside that size. updateColor tells every registered EditorListener about the change,
 * while setColor only stores the color and repaints. The arrow image and the arrow icon are
 * static, so all instances share them.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdfNotes.dialogs.AnnotationMerger;
import com.solvalio.pdfViewer.icons.ArrowIcon;
import com.solvalio.pdfNotes.icons.ShapeIcon;
import com.solvalio.pdfViewer.icons.AbstractIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.Icon;

public class ColorButton extends HoverButton implements ActionListener {
	/**
	 * Default swatch size is 16 scaled pixels plus 6 in width and plus 4 in height, e.g. 22 x 20
	 * at scale 1 and 38 x 36 at scale 2.
	 */
	private static final Dimension iconSize = new Dimension((int) (16 * JavaVersion.getScaleFactor()) + 6,
			(int) (16 * JavaVersion.getScaleFactor()) + 4);
	/**
	 * Both stroke widths follow the display scale: the thin one draws the grey border and the
	 * thick one is set before the frame and the red slash are drawn.
	 */
	private static final BasicStroke thinStroke = new BasicStroke(new Float(JavaVersion.getScaleFactor()).floatValue());
	private static final BasicStroke thickStroke = new BasicStroke(
			new Float(3 * JavaVersion.getScaleFactor()).floatValue());

	private static final Color borderColor = new Color(170, 170, 170);

	/**
	 * Built lazily by getArrowImage and shared by every instance and by PopupArrowButton.
	 */
	private static BufferedImage arrowImage;

	/**
	 * One icon object serves all drop-down instances, and setFixedSize resizes it, so the latest
	 * call sets its size for all of them.
	 */
	private static ArrowIcon arrowIcon = new ArrowIcon(24);

	private Vector<EditorListener> listeners = new Vector<EditorListener>();
	private Color color;
	/**
	 * When false, a null color is replaced by black in the constructor and in setColor; when true,
	 * null is kept and painted as a white swatch with a red slash.
	 */
	private boolean colorMode;
	private boolean labelled;
	/**
	 * Starts true and the labelled constructor path clears it; when colorMode is also false, paint
	 * then draws a hollow frame instead of a solid square.
	 */
	private boolean filled = true, arrowVisible, iconVisible, dropDown;
	/**
	 * While set, the swatch is white and paint adds an asterisk; updateColor clears it.
	 */
	private boolean mixed = false;
	/**
	 * Draws the swatch as a ring of thickness inc instead of a solid square.
	 */
	private boolean inset = false;
	/**
	 * Keeps the real color on a disabled button instead of light grey.
	 */
	private boolean colorWhenDisabled = false;
	/**
	 * Popup opened by actionPerformed; a second click closes it and sets this back to null.
	 */
	private ColorPickerMenu popup;
	private String label = null;

	public ColorButton(boolean labelled, boolean colorMode) {
		this(labelled, colorMode, false);
	}

	/**
	 * setFixedSize widens the size according to dropDown, labelled and iconVisible, so these are
	 * assigned before it runs. The label is still null at this point. A labelled color-mode button
	 * therefore gets 32*2 plus the arrow width, and a labelled plain one gets 32 plus the arrow
	 * width plus 2 scaled pixels.
	 */
	public ColorButton(boolean labelled, boolean colorMode, boolean dropDown) {
		addActionListener(this);
		this.dropDown = dropDown;
		this.colorMode = colorMode;
		if (!this.colorMode) {
			color = Color.black;
		}
		this.labelled = labelled;
		if (this.labelled) {
			filled = false;
			if (this.colorMode) {
				setIconVisible(true);
			}
			setFixedSize(new Dimension(32, 32));
			setArrowVisible(true);
		} else {
			setFixedSize(iconSize);
		}
	}

	public ColorButton(boolean colorMode) {
		this(false, colorMode);
	}

	/**
	 * Only stores the text; setFixedSize must run again afterwards for the caption's width and
	 * height to be added to the size.
	 */
	public void setLabelText(String label) {
		this.label = label;

	}

	/**
	 * Derives the real size from the requested one. For a drop-down button at scale 1 the arrow
	 * image is 5 wide, so 22 x 20 becomes 27 x 20, and the shared arrow icon is sized to the
	 * height minus the padding.
	 */
	@Override
	public void setFixedSize(Dimension dimension) {
		if (dropDown) {
			dimension = new Dimension(dimension.width + getArrowImage().getWidth(), dimension.height);
			arrowIcon.withSize(dimension.height - FontSizeUtil.padding);
		} else if (labelled) {
			// With a caption, the width is the larger of the swatch and caption widths when the
			// icon is shown. Without the icon it is the larger of the caption and the word Border,
			// plus half the padding. Both cases then add 2 scaled pixels. The height grows by one
			// text line and the arrow image height.
			if (label != null) {
				dimension = new Dimension(
						(iconVisible ? Math.max(dimension.width,
								getFontMetrics(getFont()).stringWidth(label)) : Math.max(
								getFontMetrics(getFont()).stringWidth(label), getFontMetrics(getFont()).stringWidth(
										"Border"))
								+ FontSizeUtil.padding / 2) + ((int) (2 * JavaVersion.getScaleFactor())),
						dimension.height + getFontMetrics(getFont()).getHeight() + getArrowImage().getHeight());
			} else if (iconVisible && label == null) {
				// The icon and the swatch sit side by side, so the width doubles before the arrow
				// is added.
				dimension = new Dimension(dimension.width * 2 + getArrowImage().getWidth(), dimension.height);
			} else {
				dimension = new Dimension(dimension.width + getArrowImage().getWidth()
						+ ((int) (2 * JavaVersion.getScaleFactor())), dimension.height);
			}
		}

		// revalidate lets the parent layout pick up the new fixed size.
		super.setFixedSize(dimension);
		revalidate();
		repaint();
	}

	private void setArrowVisible(boolean arrowVisible) {
		this.arrowVisible = arrowVisible;
	}

	private void setIconVisible(boolean iconVisible) {
		this.iconVisible = iconVisible;
	}

	/**
	 * Unlike updateColor, this notifies no listener and leaves the mixed flag as it is.
	 */
	public void setColor(Color newColor) {
		if (newColor == null && !colorMode) {
			newColor = Color.black;
		}
		this.color = newColor;
		repaint();
	}

	public boolean isColorMode() {
		return colorMode;
	}

	/**
	 * Only the flag changes: nothing is repainted or resized, and a color already stored is kept.
	 */
	public void setColorMode(boolean colorMode) {
		this.colorMode = colorMode;
	}

	/**
	 * Entering the mixed state paints the swatch white through setColor; leaving it neither
	 * restores the earlier color nor repaints.
	 */
	public void setMixed(boolean mixed) {
		if (this.mixed && mixed) {
			return;
		}

		this.mixed = mixed;
		if (this.mixed) {
			setColor(Color.white);
		}
	}

	public boolean isMixed() {
		return mixed;
	}

	public void setInset(boolean inset) {
		this.inset = inset;
	}

	public void setColorWhenDisabled(boolean colorWhenDisabled) {
		this.colorWhenDisabled = colorWhenDisabled;
	}

	public Color getColor() {
		return color;
	}

	public void addListener(EditorListener listener) {
		listeners.add(listener);
	}

	public void removeListener(EditorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The color is stored before the listeners run, so getColor inside onColorChanged returns the
	 * new value. mixed is cleared only after the loop, so listeners still see the old isMixed()
	 * value. A null color is stored as given, without setColor's black substitution.
	 */
	void updateColor(Color newColor) {
		this.color = newColor;

		// inform everyone that the color changed
		for (int n = 0; n < listeners.size(); ++n) {
			listeners.get(n).onColorChanged(this);
		}

		mixed = false;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		// r starts as the whole button and is narrowed step by step: the caption strip is cut from
		// the bottom, the icon is skipped on the left, and with a side arrow the width is set
		// equal to the height.
		Rectangle r = new Rectangle(getSize());
		r.height -= label == null ? 0 : g.getFontMetrics().getHeight() + getArrowImage().getHeight();
		if (iconVisible) {
			// draw the icon on the button
			Icon icon;
			icon = new ShapeIcon(r.height - FontSizeUtil.padding);
			// Without a caption the icon sits 6 pixels from the left; with one it is centered, and
			// r.x then moves past the icon plus that offset.
			int x = label == null ? 6 : ((r.width - icon.getIconHeight()) / 2);
			icon.paintIcon(this, g, x, (r.height - icon.getIconHeight()) / 2);
			r.x += +icon.getIconHeight() + x;
		}

		// A square swatch leaves room on the right for the arrow image drawn near the end of
		// paint.
		if (arrowVisible && label == null) {
			r.width = r.height;
		}

		// set the desired color
		Color fillColor = Color.lightGray;
		// A disabled button shows light grey unless colorWhenDisabled is set; a null color shows
		// as white.
		if (isEnabled() || colorWhenDisabled) {
			fillColor = color != null ? color : Color.white;
		}

		g.setColor(fillColor);

		// Ring thickness for the hollow and inset styles is an eighth of the height less the
		// padding, e.g. 16 gives 2.
		int inc = ((r.height - FontSizeUtil.padding) / 8);
		// if the button is drop down than paint 'down arrow'
		if (dropDown) {
			// A drop-down button draws only the arrow icon, in the current fill color, half the
			// padding in from the top-left corner.
			arrowIcon.setColor(fillColor);
			arrowIcon.paintIcon(this, g, FontSizeUtil.padding / 2, FontSizeUtil.padding / 2);
		} else if (label != null && iconVisible) {

		}

		else {
			// not in color mode and not filled: draw a hollow frame
			if (!colorMode && !filled) {
				((Graphics2D) g).setStroke(thickStroke);
				// The outer rectangle is traced clockwise and the inner one counter-clockwise, so
				// under GeneralPath's default non-zero winding rule the fill covers only the ring
				// between them.
				GeneralPath switchShape = new GeneralPath();
				switchShape.moveTo(r.x + 5, r.y + 5);
				switchShape.lineTo(r.width - 5, r.y + 5);
				switchShape.lineTo(r.width - 5, r.height - 5);
				switchShape.lineTo(r.x + 5, r.height - 5);
				switchShape.closePath();
				switchShape.moveTo(r.x + 5 + inc, r.y + 5 + inc);
				switchShape.lineTo(r.x + 5 + inc, r.height - 5 - inc);
				switchShape.lineTo(r.width - 5 - inc, r.height - 5 - inc);
				switchShape.lineTo(r.width - 5 - inc, r.y + 5 + inc);
				switchShape.closePath();
				((Graphics2D) g).fill(switchShape);
			}
			// otherwise, draw the inner rectangle
			else {
				if (!inset) {
					g.fillRect(r.x + 5, r.y + 5, r.width - 10, r.height - 10);
				} else {
					((Graphics2D) g).setStroke(thickStroke);
					// The same ring as the hollow frame, drawn in the chosen color.
					GeneralPath switchShape = new GeneralPath();
					switchShape.moveTo(r.x + 5, r.y + 5);
					switchShape.lineTo(r.width - 5, r.y + 5);
					switchShape.lineTo(r.width - 5, r.height - 5);
					switchShape.lineTo(r.x + 5, r.height - 5);
					switchShape.closePath();
					switchShape.moveTo(r.x + 5 + inc, r.y + 5 + inc);
					switchShape.lineTo(r.x + 5 + inc, r.height - 5 - inc);
					switchShape.lineTo(r.width - 5 - inc, r.height - 5 - inc);
					switchShape.lineTo(r.width - 5 - inc, r.y + 5 + inc);
					switchShape.closePath();
					((Graphics2D) g).fill(switchShape);
				}
				// A null color on an enabled, non-mixed button is marked by a red diagonal,
				// clipped to the inner area so it stops at the swatch edge.
				if (color == null && isEnabled() && !mixed) {
					((Graphics2D) g).setStroke(thickStroke);
					((Graphics2D) g)
							.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setColor(Color.red);
					g.clipRect(r.x + 5, r.y + 5, r.width - 10, r.height - 10);
					g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
				}
			}

			// The clip must be reset here, or the red slash's clip would cut off the border.
			g.setClip(null);
			// drawRect covers width+1 pixels, hence width-9 for a border one pixel outside the
			// swatch, which is 10 pixels smaller than r.
			g.setColor(borderColor);
			((Graphics2D) g).setStroke(thinStroke);
			// draw the outer rectangle
			g.drawRect(r.x + 4, r.y + 4, r.width - 9, r.height - 9);
			// draw the border of the inner rectangle
			if (inset && !filled) {
				// Outlines the inner edge of the ring, only when inset and not filled.
				g.drawRect(r.x + 5 + inc, r.y + 5 + inc, r.width - 2 * (5 + inc) - 1, r.height - 2 * (5 + inc) - 1);
			}
		}

		// if mixed draw '*'
		if (mixed && isEnabled()) {
			AnnotationMerger.drawAsterisk(g);
		}
		// Without a caption the arrow image sits at the right edge, 2 scaled pixels in, vertically
		// centered.
		if (arrowVisible && label == null) {
			g.drawImage(getArrowImage(),
					getWidth() - getArrowImage().getWidth() - ((int) (2 * JavaVersion.getScaleFactor())),
					(getHeight() - getArrowImage().getHeight()) / 2, null);
		}

		// With a caption the text is centered just above the arrow, which sits half the padding
		// above the bottom edge.
		if (label != null) {
			g.setColor(Color.BLACK);
			g.drawString(label, (getWidth() - g.getFontMetrics().stringWidth(label)) / 2, getHeight()
					- FontSizeUtil.padding / 2 - getArrowImage().getHeight() - g.getFontMetrics().getDescent());
			g.drawImage(getArrowImage(), (getWidth() - getArrowImage().getWidth()) / 2, getHeight()
					- FontSizeUtil.padding / 2 - getArrowImage().getHeight(), null);
		}
	}

	/**
	 * Builds a downward triangle once, with an odd width so the tip is a single pixel. At scale 1
	 * the width is 5 and the rows span 0..4, 1..3 and 2..2 at height 3; at scale 2 the width is 11
	 * with 6 rows.
	 */
	public static BufferedImage getArrowImage() {
		if (arrowImage == null) {
			int width = ((int) (5 * JavaVersion.getScaleFactor()) / 2 * 2) + 1;
			arrowImage = new BufferedImage(width, (int) (3 * JavaVersion.getScaleFactor()),
					BufferedImage.TYPE_INT_ARGB);
			Graphics ng = arrowImage.createGraphics();
			ng.setColor(Color.black);
			for (int y = 0; y < (width + 1) / 2; ++y) {
				ng.drawLine(y, y, width - y - 1, y);
			}
		}
		return arrowImage;
	}

	// if our popup is visible close it, else open it
	@Override
	public void actionPerformed(ActionEvent e) {
		// A click while the popup is open closes it; otherwise a new picker is opened for this
		// button and shown just below it.
		if (popup != null && popup.isVisible()) {
			popup.setVisible(false);
			popup = null;
		} else {

			popup = ColorPickerMenu.open(this);
			popup.show(this, 0, getHeight());
		}
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	/**
	 * The icon flag takes precedence over drop-down, and a plain swatch button returns null.
	 */
	public AbstractIcon createIcon() {
		if (iconVisible) {
			return new ShapeIcon(24);
		} else if (dropDown) {
			return new ArrowIcon(24);
		}

		return null;
	}
}
