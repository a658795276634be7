/*
 * Shows a popup colour picker for a ColorButton. It offers an optional no-colour entry, a fixed
 * palette grid, a more-colours entry that opens a modal colour chooser, and a grid of recently
 * chosen colours. All buttons share one menu instance: open() binds it to a button and refreshes
 * the sample image, and the caller must still show it. Choosing a swatch or no colour hides the
 * menu and calls updateColor on the button. A chooser result is also pushed onto the shared recent
 * colour list, which is trimmed and rebuilt as swatches, and ctrl-clicking a recent swatch removes
 * that colour.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ColorPickerMenu extends JPopupMenu implements ActionListener {
	/**
	 * Grey outline drawn around every swatch and both entry icons.
	 */
	private static final Color borderColor = new Color(172, 168, 153);
	/**
	 * Swatches are 18 pixels square, multiplied by the UI scale; a scale of 1.5 gives 27.
	 */
	private static final Dimension swatchSize = new Dimension((int) (18 * JavaVersion.getUIScale()), (int) (18 * JavaVersion.getUIScale()));
	private static Color selectionColor;
	private static final Color selectionFill;
	/**
	 * Shared 12-pixel sample drawn beside the more-colours label; open() repaints it with the
	 * invoking button's colour.
	 */
	private static BufferedImage sampleImage = new BufferedImage((int) (12 * JavaVersion.getUIScale()), (int) (12 * JavaVersion.getUIScale()), BufferedImage.TYPE_INT_RGB);
	
	static {
		// The highlight follows the look and feel's list selection colour when one is defined.
		// selectionFill is that same colour at 20% opacity, used as the translucent press overlay.
		Color nimbus = UIManager.getColor("List.selectionBackground");
		if (nimbus != null) {
			selectionColor = nimbus;
		} else {
			selectionColor = new Color(153, 193, 218);
		}
		selectionFill = new Color(selectionColor.getRed() / 255f, selectionColor.getGreen() / 255f, selectionColor.getBlue() / 255f, .2f);
	}
	
	/**
	 * instance and colorChooser are static, so every ColorButton shares one menu and one chooser.
	 */
	private static ColorPickerMenu instance;
	private static JColorChooser colorChooser;
	/**
	 * Only open() sets invoker, and the more-colours entry and ctrl-removal use it. The other
	 * actions read getInvoker(), which is the component the popup was last shown on.
	 */
	private ColorButton invoker;
	private JLabel moreColorsLabel;
	private JPanel swatchPanel;
	private JRootPane noColorPane;
	private JLabel noColorLabel;

	/**
	 * The method is synchronized, so concurrent first calls create only one instance. The
	 * no-colour row is visible only when the button is in colour mode, and a null button colour is
	 * sampled as black.
	 */
	public static synchronized ColorPickerMenu open(ColorButton button) {
		if (instance == null) {
			instance = new ColorPickerMenu();
		}
		instance.invoker = button;
		instance.getNoColorPane().setVisible(button.isColorMode());
		
		Graphics g = sampleImage.createGraphics();
		g.setColor(button.getColor() != null ? button.getColor() : Color.black);
		// The fill stops one pixel short, and the outline drawn at width - 1 closes the last
		// column and row.
		g.fillRect(0, 0, sampleImage.getWidth() - 1, sampleImage.getHeight() - 1);

		g.setColor(borderColor);
		g.drawRect(0, 0, sampleImage.getWidth() - 1, sampleImage.getHeight() - 1);

		return instance;
	}
	
	/**
	 * The label is built once. Its paint draws the sample image two image-widths in from the right
	 * edge and centred vertically; a 100 by 20 label with a 12-pixel image places it at (76, 4).
	 */
	private JLabel getMoreColorsLabel() {
		if (moreColorsLabel == null) {		
			moreColorsLabel = new JLabel(Messages.getString("MoreColors") + "...") {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					g.drawImage(sampleImage, 
							moreColorsLabel.getWidth() - (sampleImage.getWidth() * 2), 
							(moreColorsLabel.getHeight() - sampleImage.getHeight()) / 2, 
							null);
				}
			};
			moreColorsLabel.setHorizontalAlignment(JLabel.CENTER);
			moreColorsLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		}
		
		return moreColorsLabel;
	}

	private ColorPickerMenu() {
		super();
		
		// The no-colour row, the palette and the more-colours entry are stacked in gridPanel, with
		// the recent swatch panel below them. pack sizes the menu once, during construction.
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createRaisedBevelBorder());
		
		JPanel gridPanel = new JPanel(new BorderLayout());
		gridPanel.add(getNoColorPane(), BorderLayout.NORTH);
		
		gridPanel.add(new PaletteGrid());
		gridPanel.add(new MoreColorsPane(), BorderLayout.SOUTH);
		add(gridPanel);
		
		add(rebuildSwatches(), BorderLayout.SOUTH);
		
		pack();
	}
	
	/**
	 * Each clickable row is a JRootPane whose transparent, visible glass pane lies over the label.
	 * The glass pane receives the mouse events and paints the press highlight on top.
	 */
	private class MoreColorsPane extends JRootPane {
		private boolean pressed;
		private boolean hovered;
		
		private MoreColorsPane() {	
			JPanel contents = new JPanel();
			contents.setLayout(new BorderLayout());
			contents.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			contents.add(getMoreColorsLabel());

			final JPanel glassPane = new JPanel() {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					// The highlight shows only while button 1 is held and the pointer is over the
					// pane, so dragging off removes it.
					if (pressed && hovered) {
						g.setColor(selectionColor);
						g.drawRect(getMoreColorsLabel().getX(), getMoreColorsLabel().getY(), getMoreColorsLabel().getWidth() - 1, getMoreColorsLabel().getHeight() - 1);
						g.setColor(selectionFill);
						g.fillRect(getMoreColorsLabel().getX(), getMoreColorsLabel().getY(), getMoreColorsLabel().getWidth() - 1, getMoreColorsLabel().getHeight() - 1);
					}
				}
			};
			
			glassPane.setOpaque(false);
			glassPane.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1) {
						pressed = true;
						// paintImmediately redraws the label area at once instead of waiting for a
						// queued repaint.
						glassPane.paintImmediately(getMoreColorsLabel().getX(), getMoreColorsLabel().getY(), getMoreColorsLabel().getWidth(), getMoreColorsLabel().getHeight());
					}
				}
				
				@Override
				public void mouseReleased(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1) {
						pressed = false;
						glassPane.paintImmediately(getMoreColorsLabel().getX(), getMoreColorsLabel().getY(), getMoreColorsLabel().getWidth(), getMoreColorsLabel().getHeight());
						
					}
				}
				
				@Override
				public void mouseEntered(MouseEvent me) {
					hovered = true;
					glassPane.paintImmediately(getMoreColorsLabel().getX(), getMoreColorsLabel().getY(), getMoreColorsLabel().getWidth(), getMoreColorsLabel().getHeight());					
				}
				
				@Override
				public void mouseExited(MouseEvent me) {
					hovered = false;
					glassPane.paintImmediately(getMoreColorsLabel().getX(), getMoreColorsLabel().getY(), getMoreColorsLabel().getWidth(), getMoreColorsLabel().getHeight());					
				}
				
				@Override
				public void mouseClicked(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1) {						
						// The menu is hidden before the modal dialog opens.
						instance.setVisible(false);
						
						// On first use, the look and feel's swatch sizes are scaled by the UI
						// scale before the chooser is built, so the chooser's swatch panels use
						// the larger sizes.
						if (colorChooser == null) {
							java.lang.Object swatchSize = UIManager.get("ColorChooser.swatchesRecentSwatchSize");
							Dimension d = new Dimension((int) (((Dimension) swatchSize).width * JavaVersion.getUIScale()), (int) (((Dimension) swatchSize).height * JavaVersion.getUIScale()));
							UIManager.put("ColorChooser.swatchesRecentSwatchSize", d);
							UIManager.put("ColorChooser.swatchesSwatchSize", d);
							colorChooser = new JColorChooser();
						}
						// The OK listener applies the colour, then puts it at the front of the
						// recent list unless it is already first. It trims the list to twice the
						// palette's column count (16 entries for 8 columns) and rebuilds the
						// recent swatches.
						final JDialog d = JColorChooser.createDialog(SwingUtilities.windowForComponent(invoker), 
								Messages.getString("ChooseColor"), true, colorChooser, 
								new ActionListener() {
									public void actionPerformed(ActionEvent de) {
										invoker.updateColor(colorChooser.getColor());
										if (ColorPalette.getRecentColors().isEmpty() ||
												!colorChooser.getColor().equals(ColorPalette.getRecentColors().firstElement())) {
											ColorPalette.getRecentColors().add(0, colorChooser.getColor());
											while (ColorPalette.getRecentColors().size() > ColorPalette.getPalette().length * 2) {
												ColorPalette.getRecentColors().remove(ColorPalette.getRecentColors().size() - 1);
											}
											rebuildSwatches();
										}
									}
								}, 
								null);
						// The chooser starts from the invoking button's current colour.
						colorChooser.setColor(invoker.getColor());
						// Calling toFront when the dialog is shown brings it above other windows.
						d.addComponentListener(new ComponentAdapter() {
							@Override
							public void componentShown(ComponentEvent ce) {
								d.toFront();
							}
						});
						d.setVisible(true);
					}
				}
			});
			
			setGlassPane(glassPane);
			setContentPane(contents);
			
			glassPane.setVisible(true);
		}
	}

	
	private JRootPane getNoColorPane() {
		if (noColorPane == null) {
			noColorPane = new NoColorPane();
		}
		return noColorPane;
	}
	
	private class NoColorPane extends JRootPane {
		private boolean pressed;
		private boolean hovered;
		
		private NoColorPane() {			
			JPanel contents = new JPanel();
			contents.setLayout(new BorderLayout());
			contents.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			contents.add(getNoColorLabel());

			final JPanel glassPane = new JPanel() {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					// No colour also stays highlighted while the invoker has no colour, marking it
					// as the current choice.
					if ((pressed && hovered) || invoker.getColor() == null) {
						g.setColor(selectionColor);
						g.drawRect(getNoColorLabel().getX(), getNoColorLabel().getY(), getNoColorLabel().getWidth() - 1, getNoColorLabel().getHeight() - 1);
						g.setColor(selectionFill);
						g.fillRect(getNoColorLabel().getX(), getNoColorLabel().getY(), getNoColorLabel().getWidth() - 1, getNoColorLabel().getHeight() - 1);
					}
				}
			};
			
			glassPane.setOpaque(false);
			glassPane.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1) {
						pressed = true;
						glassPane.paintImmediately(getNoColorLabel().getX(), getNoColorLabel().getY(), getNoColorLabel().getWidth(), getNoColorLabel().getHeight());						
					}
				}
				
				@Override
				public void mouseReleased(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1) {
						pressed = false;
						glassPane.paintImmediately(getNoColorLabel().getX(), getNoColorLabel().getY(), getNoColorLabel().getWidth(), getNoColorLabel().getHeight());						
					}
				}
				
				@Override
				public void mouseEntered(MouseEvent me) {
					hovered = true;
					glassPane.paintImmediately(getNoColorLabel().getX(), getNoColorLabel().getY(), getNoColorLabel().getWidth(), getNoColorLabel().getHeight());						
				}
				
				@Override
				public void mouseExited(MouseEvent me) {
					hovered = false;
					glassPane.paintImmediately(getNoColorLabel().getX(), getNoColorLabel().getY(), getNoColorLabel().getWidth(), getNoColorLabel().getHeight());						
				}
				
				@Override
				public void mouseClicked(MouseEvent me) {
					if (me.getButton() == MouseEvent.BUTTON1) {
						// A no-colour click hides the menu and passes null to updateColor.
						ColorButton button = (ColorButton) getInvoker();
						ColorPickerMenu.this.setVisible(false);
						button.updateColor((Color) null);
					}
				}
			});
			
			setGlassPane(glassPane);
			setContentPane(contents);
			
			glassPane.setVisible(true);
		}
	}
	
	private JLabel getNoColorLabel() {
		if (noColorLabel == null) {
			// Icon for the no-colour entry: a white square with a red diagonal from top right to
			// bottom left and a grey outline.
			final BufferedImage noColorImage = new BufferedImage((int) (12 * JavaVersion.getUIScale()), (int) (12 * JavaVersion.getUIScale()), BufferedImage.TYPE_INT_RGB);
			
			Graphics g = noColorImage.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, noColorImage.getWidth() - 1, noColorImage.getHeight() - 1);
			
			g.setColor(Color.red);			
			g.drawLine(noColorImage.getWidth() - 1, 0, 0, noColorImage.getHeight() - 1);
			
			g.setColor(borderColor);
			g.drawRect(0, 0, noColorImage.getWidth() - 1, noColorImage.getHeight() - 1);
			
			noColorLabel = new JLabel(Messages.getString("NoColor")) {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					g.drawImage(noColorImage, 
							noColorLabel.getWidth() - (noColorImage.getWidth() * 2), 
							(noColorLabel.getHeight() - noColorImage.getHeight()) / 2, 
							null);
				}
			};
			noColorLabel.setHorizontalAlignment(JLabel.CENTER);
			noColorLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		}
		
		return noColorLabel;
	}

	private class PaletteGrid extends JPanel {
		private PaletteGrid() {
			Color[][] palette = ColorPalette.getPalette();
			// The palette is indexed [column][row]. The grid has palette[0].length rows and
			// palette.length columns, and swatches are added row by row, so palette.length 8 and
			// palette[0].length 5 give 5 rows of 8.
			setLayout(new GridLayout(palette[0].length, palette.length));
			for (int n = 0; n < palette[0].length; n++) {
				for (int m = 0; m < palette.length; m++) {
					add(new SwatchButton(palette[m][n], false));
				}
			}
		}		
	}

	/**
	 * The single swatch panel is reused and sized for the recent colours, in rows as wide as the
	 * palette. rows is the count divided by the width, rounded up, and the last row is padded with
	 * inert blank swatches. For example, width 8 and 11 colours give 2 rows: 11 swatches and 5
	 * blanks. With no recent colours, the panel is simply emptied.
	 */
	private Component rebuildSwatches() {
		if (swatchPanel == null) {
			swatchPanel = new JPanel();
		}

		int width = ColorPalette.getPalette().length;
		int rows = ColorPalette.getRecentColors().size() / width + (ColorPalette.getRecentColors().size() % width > 0 ? 1 : 0);
		swatchPanel.setLayout(new GridLayout(rows, width));		
		swatchPanel.removeAll();
		if (rows > 0) {
			for (int n = 0; n < ColorPalette.getRecentColors().size(); n++) {
				swatchPanel.add(new SwatchButton(ColorPalette.getRecentColors().get(n), true));
			}

			if (ColorPalette.getRecentColors().size() % width > 0) {
				int empties = width - ColorPalette.getRecentColors().size() % width;
				for (int n = 0; n < empties; n++) {
					swatchPanel.add(new SwatchButton(null, false));
				}
			}
		}

		return swatchPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof SwatchButton) {
			SwatchButton swatch = (SwatchButton) e.getSource();
			// A ctrl-click on a recent swatch removes that colour. Recent swatches are added first
			// and in list order, so a swatch's position in its panel equals its index in the
			// recent list. The menu is then hidden and shown again under the invoker so that it
			// resizes.
			if (swatch.removable && (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
				int index = -1;
				Component[] comps = swatch.getParent().getComponents();
				for (int n = 0; n < comps.length; n++) {
					if (comps[n] == swatch) {
						index = n;
						break;
					}
				}

				if (index >= 0) {
					ColorPalette.getRecentColors().remove(index);

					rebuildSwatches();
					setVisible(false);
					show(invoker, 0, invoker.getHeight());
				}
			} else {
				// Any other click closes the menu and applies the swatch colour to the component
				// the popup was shown on.
				ColorButton button = (ColorButton) getInvoker();
				setVisible(false);
				button.updateColor(swatch.color);
			}
		}
	}

	/**
	 * A swatch with a null colour is a filler: it gets no action listener or tooltip and draws
	 * only its outline.
	 */
	private class SwatchButton extends JButton {
		private Color color;
		private boolean removable;

		private SwatchButton(Color c, boolean removable) {
			color = c;
			this.removable = removable;

			// The preferred, minimum, maximum and current sizes are all fixed at swatchSize.
			setPreferredSize(swatchSize);
			setMinimumSize(swatchSize);
			setMaximumSize(swatchSize);
			setSize(swatchSize);

			setOpaque(false);

			if (color != null) {
				addActionListener(ColorPickerMenu.this);
				setToolTipText(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
			}
		}

		/**
		 * This replaces the button's normal painting. It draws a 50% tint when the swatch matches
		 * the button's current colour, then the colour square inset by 3 pixels and its grey
		 * outline. While the swatch is pressed it adds a selection-colour overlay.
		 */
		@Override
		public void paint(Graphics g) {
			ColorButton button = (ColorButton) getInvoker();
			if (color != null && color.equals(button.getColor())) {
				g.setColor(color);
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

				g.setColor(new Color(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, .5f));
				g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			}

			if (color != null) {
				g.setColor(color);
				g.fillRect(3, 3, getWidth() - 7, getHeight() - 7);
			}

			g.setColor(borderColor);
			g.drawRect(3, 3, getWidth() - 7, getHeight() - 7);

			if (((DefaultButtonModel)getModel()).isPressed() && color != null) {
				g.setColor(selectionColor);
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

				g.setColor(new Color(selectionColor.getRed() / 255f, selectionColor.getGreen() / 255f, selectionColor.getBlue() / 255f, .5f));
				g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			}

		}
	}
}
