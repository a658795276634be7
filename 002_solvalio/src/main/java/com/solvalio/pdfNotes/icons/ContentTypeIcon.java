/*
 * Draws a small glyph picked by an integer content-type code (all, text, image, path, shade, or
 * text plus image), with a pointer arrow outline drawn on top, and optionally places it on a
 * bordered white page. The constructors set either the frame flag or the type, so an instance made
 * through them is either a framed ALL icon or an unframed icon of one type. drawIcon works in
 * design units scaled by 0.1. It keeps a stack of saved transforms whose pushes and pops must
 * balance, so that the final pop restores the caller's transform. describe reports the selected
 * type, and resized builds a rescaled copy through clone and withSize.
 */
package com.solvalio.pdfNotes.icons;

import com.solvalio.pdfViewer.icons.AbstractIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class ContentTypeIcon extends AbstractIcon {
	/**
	 * Type codes read by drawIcon and describe; any other int gives no suffix in describe and
	 * makes drawIcon draw only the pointer arrow.
	 */
	public static final int ALL = 0;
	public static final int TEXT = 1;
	public static final int IMAGE = 2;
	public static final int PATH = 3;
	public static final int SHADE = 4;
	public static final int TEXT_AND_IMAGE = 5;

	/**
	 * Selected type code; stays ALL unless the (size, type) constructor sets it.
	 */
	private int type = ALL;
	/**
	 * When true, drawIcon first draws a white page with a gray border behind the glyph; only the
	 * (size, boolean) constructor sets it.
	 */
	private boolean framed = false;
	

	/**
	 * Makes an ALL icon, optionally framed; the type keeps its default.
	 */
	public ContentTypeIcon(int size, boolean framed) {
		super();
		this.size = size;
		this.framed = framed;
	}

	/**
	 * Makes an unframed icon of the given type code; the value is not range-checked.
	 */
	public ContentTypeIcon(int size, int type) {
		super();
		this.size = size;
		this.type = type;
	}

	/**
	 * Return description of icon.
	 */
	@Override
	public String describe() {
		// Keeps its initial value when no case matches, so an unknown code appends nothing to the
		// superclass description.
		String typeName = "";
		switch(type){
		case ALL:
			typeName = "All";
			break;
		case TEXT:
			typeName = "Text";
			break;
		case IMAGE:
			typeName = "Image";
			break;
		case PATH:
			typeName = "Path";
			break;
		case SHADE:
			typeName = "Shade";
			break;
		case TEXT_AND_IMAGE:
			typeName = "TextAndImg";
			break;
		}
		return super.describe() + typeName;
	}

	/**
	 * Rescale icon
	 */
	@Override
	public AbstractIcon resized(int size) {
		try {
			// Works on a clone so this instance keeps its size; the result of withSize is cast
			// back, so it must be a ContentTypeIcon or the cast throws.
			ContentTypeIcon icon = (ContentTypeIcon)((AbstractIcon)clone()).withSize(size);
			icon.framed = framed;
			return icon;
		} catch (CloneNotSupportedException e) {
			// If cloning is refused, the icon itself is returned at its old size.
			return this;
		}
	}

	/**
	 * Do the actual drawing of icon.
	 */
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// Used as a stack through push/pop; every push in the branches below is matched by a pop,
		// so only the entry transform is left for the final pop.
		LinkedList<AffineTransform> list = new LinkedList<AffineTransform>();

		list.push(g2.getTransform());
		// Design coordinates are in tenths: a point at 9920 lands at 992 in the caller's space.
		g2.transform(new AffineTransform(0.1f, 0.0f, 0.0f, 0.1f, 0, 0));
		// Stays off while axis-aligned rectangles are filled; it is switched on before curves and
		// slanted edges are drawn.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		if (framed) {
			GeneralPath path = new GeneralPath();

			path.moveTo(640.0, 0.0);
			path.lineTo(9920.0, 0.0);
			path.lineTo(9920.0, 9920.0);
			path.lineTo(640.0, 9920.0);
			path.closePath();
			// White page covering x 640 to 9920 and y 0 to 9920.
			g2.setPaint((enabled) ? Color.white : disabledColor);
			g2.fill(path);
			path = new GeneralPath();
			path.moveTo(640.0, 0.0);
			path.lineTo(9920.0, 0.0);
			path.lineTo(9920.0, 9920.0);
			path.lineTo(640.0, 9920.0);
			path.closePath();
			// This inner rectangle runs the opposite way round, so under the path's default
			// non-zero winding it stays empty and only a 320-unit gray border is filled, for
			// example 640 to 960 on the left and 9600 to 9920 on the right.
			path.moveTo(9600.0, 320.0);
			path.lineTo(960.0, 320.0);
			path.lineTo(960.0, 9600.0);
			path.lineTo(9600.0, 9600.0);
			path.closePath();
			
			g2.setPaint((enabled) ? grayColor : disabledColor);
			g2.fill(path);	
		}
		
		
		// The all-content glyph is a hollow bar split into colored segments, plus six gray bars.
		if (type == ALL) {
			GeneralPath path = new GeneralPath();		
			path.moveTo(1280.0, 3200.0);
			path.lineTo(1280.0, 4480.0);
			path.lineTo(9280.0, 4480.0);
			path.lineTo(9280.0, 3200.0);
			path.closePath();
			// Wound opposite to the outer rectangle, leaving a 320-unit rim in the first color;
			// the next two fills cover the hole with alternating segments.
			path.moveTo(1600.0, 3520.0);
			path.lineTo(8960.0, 3520.0);
			path.lineTo(8960.0, 4160.0);
			path.lineTo(1600.0, 4160.0);
			path.closePath();
			g2.setPaint((enabled) ? new Color(0x4C81B6) : disabledColor);
			g2.fill(path);
			path = new GeneralPath();		
			// Lighter segments at x 1600–4160, 6933–7360 and 8533–8960; the darker fill that
			// follows covers the gaps, so together they span the whole 1600–8960 hole.
			path.moveTo(1600.0, 3520.0);
			path.lineTo(4160.0, 3520.0);
			path.lineTo(4160.0, 4160.0);
			path.lineTo(1600.0, 4160.0);
			path.closePath();
			path.moveTo(6933.3335, 3520.0);
			path.lineTo(7360.0, 3520.0);
			path.lineTo(7360.0, 4160.0);
			path.lineTo(6933.3335, 4160.0);
			path.closePath();
			path.moveTo(8533.334, 3520.0);
			path.lineTo(8960.0, 3520.0);
			path.lineTo(8960.0, 4160.0);
			path.lineTo(8533.334, 4160.0);
			path.closePath();
			g2.setPaint((enabled) ? new Color(0x62B5F6) : disabledColor);
			g2.fill(path);
			path = new GeneralPath();		
			path.moveTo(4160.0, 3520.0);
			path.lineTo(6933.333, 3520.0);
			path.lineTo(6933.333, 4160.0);
			path.lineTo(4160.0, 4160.0);
			path.closePath();
			path.moveTo(7360.0, 3520.0);
			path.lineTo(8533.333, 3520.0);
			path.lineTo(8533.333, 4160.0);
			path.lineTo(7360.0, 4160.0);
			path.closePath();
			g2.setPaint((enabled) ? new Color(0x2F83C4) : disabledColor);
			g2.fill(path);			
			path = new GeneralPath();		
			path.moveTo(1493.3335, 8640.0);
			path.lineTo(2986.667, 8640.0);
			path.lineTo(2986.667, 9280.0);
			path.lineTo(1493.3336, 9280.0);
			path.closePath();
			path.moveTo(2560.0, 7360.0);
			path.lineTo(4266.667, 7360.0);
			path.lineTo(4266.667, 8000.0);
			path.lineTo(2560.0002, 8000.0);
			path.closePath();
			path.moveTo(3840.0, 6080.0);
			path.lineTo(5333.333, 6080.0);
			path.lineTo(5333.333, 6720.0);
			path.lineTo(3839.9998, 6720.0);
			path.closePath();
			path.moveTo(2560.0, 4800.0);
			path.lineTo(4266.667, 4800.0);
			path.lineTo(4266.667, 5440.0);
			path.lineTo(2560.0, 5440.0);
			path.closePath();
			path.moveTo(2560.0, 2240.0);
			path.lineTo(4266.667, 2240.0);
			path.lineTo(4266.667, 2880.0);
			path.lineTo(2560.0, 2880.0);
			path.closePath();
			path.moveTo(1600.0, 960.0);
			path.lineTo(7253.333, 960.0);
			path.lineTo(7253.333, 1600.0);
			path.lineTo(1600.0, 1600.0);
			path.closePath();
			// All six bars share one path and one gray fill.
			g2.setPaint((enabled) ? grayColor : disabledColor);
			g2.fill(path);
		}else if(type == TEXT_AND_IMAGE){
			GeneralPath path = new GeneralPath();

			path.moveTo(640.0, 0.0);
			path.lineTo(9920.0, 0.0);
			path.lineTo(9920.0, 9920.0);
			path.lineTo(640.0, 9920.0);
			path.closePath();
			g2.setPaint((enabled) ? Color.white : disabledColor);
			g2.fill(path);
			path = new GeneralPath();
			path.moveTo(640.0, 0.0);
			path.lineTo(9920.0, 0.0);
			path.lineTo(9920.0, 9920.0);
			path.lineTo(640.0, 9920.0);
			path.closePath();
			path.moveTo(9600.0, 320.0);
			path.lineTo(960.0, 320.0);
			path.lineTo(960.0, 9600.0);
			path.lineTo(9600.0, 9600.0);
			path.closePath();
			
			g2.setPaint((enabled) ? grayColor : disabledColor);
			g2.fill(path);	
			path = new GeneralPath();
			path.moveTo(6400.0, 1280.0);
			path.lineTo(8960.0, 1280.0);
			path.lineTo(8960.0, 1920.0);
			path.lineTo(6400.0, 1920.0);
			path.closePath();			
			path.moveTo(6400.0, 2560.0);
			path.lineTo(8960.0, 2560.0);
			path.lineTo(8960.0, 3200.0);
			path.lineTo(6400.0, 3200.0);
			path.closePath();		
			path.moveTo(6400.0, 3840.0);
			path.lineTo(8960.0, 3840.0);
			path.lineTo(8960.0, 4480.0);
			path.lineTo(6400.0, 4480.0);
			path.closePath();
			path.moveTo(1600.0, 5120.0);
			path.lineTo(8960.0, 5120.0);
			path.lineTo(8960.0, 5760.0);
			path.lineTo(1600.0, 5760.0);
			path.closePath();
			path.moveTo(1600.0, 6400.0);
			path.lineTo(3840.0, 6400.0);
			path.lineTo(3840.0, 7040.0);
			path.lineTo(1600.0, 7040.0);
			path.closePath();
			path.moveTo(1600.0, 7680.0);
			path.lineTo(3840.0, 7680.0);
			path.lineTo(3840.0, 8320.0);
			path.lineTo(1600.0, 8320.0);
			path.closePath();
			// There is no setPaint here: these six text lines take the gray (or disabled) paint
			// set for the border.
			g2.fill(path);
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			list.push(g2.getTransform());
			// The letter and picture are drawn at 0.65 size, shifted 640 across and 320 up, so
			// they fit inside the page.
			g2.transform(new AffineTransform(0.65, 0.0, 0.0, 0.65, 640.0, -320.0));
			list.push(g2.getTransform());
			g2.transform(new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, 1550, 0));
			list.push(g2.getTransform());
			g2.transform(new AffineTransform(0.981425f, 0.0f, 0.0f, 1.01893f, 0, 0));
			g2.setPaint((enabled) ? fillColor : disabledColor);
			// createLetterPath comes from the superclass; the 1550 shift and the slight
			// non-uniform stretch are applied to it before filling.
			g2.fill(createLetterPath());

			// These pops return first to the shifted transform and then to the plain 0.65-scaled
			// one, so the picture shares the letter's 0.65 scaling but not its offset or stretch.
			g2.setTransform(list.pop());
			g2.setTransform(list.pop());

			list.push(g2.getTransform());
			// The picture's own coordinates are shifted by (3840, 7360) before the 0.65 scaling,
			// so its left edge at 1600 lands at 0.65 × 5440 + 640 = 4176 on the page.
			g2.transform(new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, 3840, 7360));
			
			path = new GeneralPath();
			
			path.moveTo(5048.0, 6149.0);
			path.curveTo(3676.0, 5601.0, 3179.0, 4764.0, 1600.0, 6080.0);
			path.lineTo(1600.0, 6697.0);
			path.lineTo(1715.0, 6741.0);
			path.curveTo(3009.0, 7239.0, 4015.0, 6983.0, 5048.0, 6149.0);
			path.closePath();
			
			// This paint is also used for the next fill, so both shapes share one color.
			g2.setPaint((enabled) ? new Color(0x6EC7AA) : disabledColor);
			g2.fill(path);
			
			path = new GeneralPath();
			
			path.moveTo(1600.0, 7040.0);
			path.curveTo(5760.0, 8640.0, 6720.0, 2560.0, 8640.0, 5440.0);
			path.lineTo(8640.0, 8000.0);
			path.lineTo(1600.0, 8000.0);
			path.lineTo(1600.0, 7040.0);
			path.closePath();
			
			g2.fill(path);
			
			path = new GeneralPath();
			
			path.moveTo(1600.0, 2240.0);
			path.lineTo(8640.0, 2240.0);
			path.lineTo(8640.0, 4908.0);
			path.curveTo(8362.0, 4585.0, 8007.0, 4324.0, 7563.0, 4334.0);
			path.curveTo(7082.0, 4345.0, 6659.0, 4675.0, 6317.0, 4981.0);
			path.curveTo(5979.0, 5284.0, 5665.0, 5610.0, 5327.0, 5912.0);
			path.curveTo(5083.0, 5824.0, 4845.0, 5716.0, 4599.0, 5592.0);
			path.curveTo(4206.0, 5393.0, 3797.0, 5154.0, 3358.0, 5081.0);
			path.curveTo(2693.0, 4972.0, 2109.0, 5279.0, 1600.0, 5670.0);
			path.lineTo(1600.0, 2240.0);
			path.closePath();
			// Approximates a circle of radius 1280 centred at (4480, 3840), running the opposite
			// way to the outer outline, so it is left as a round hole.
			path.moveTo(4480.0, 2560.0);
			path.curveTo(3773.0, 2560.0, 3200.0, 3133.0, 3200.0, 3840.0);
			path.curveTo(3200.0, 4547.0, 3773.0, 5120.0, 4480.0, 5120.0);
			path.curveTo(5187.0, 5120.0, 5760.0, 4547.0, 5760.0, 3840.0);
			path.curveTo(5760.0, 3133.0, 5187.0, 2560.0, 4480.0, 2560.0);
			path.closePath();
			
			g2.setPaint((enabled) ? new Color(0x2584E5) : disabledColor);
			g2.fill(path);
			
			
			// Pops the 0.65-scaled transform and then the one saved before it, returning to the
			// plain tenth-unit scale for the arrow.
			g2.setTransform(list.pop());
			g2.setTransform(list.pop());
			path = new GeneralPath();
			// White fill of the arrow's outline, laid under the gray outline drawn after the
			// branches so the arrow's interior covers the glyph beneath it.
			path.moveTo(9600.0, 7040.0);
			path.lineTo(8098.0, 7140.0);
			path.lineTo(8860.0, 8860.274);
			path.lineTo(7900.0, 9293.8955);
			path.lineTo(7100.0, 7520.0);
			path.lineTo(5760.0, 8520.0);
			path.lineTo(5760.0, 3586.6665);
			path.lineTo(9600.0, 6878.909);
			path.lineTo(9600.0, 320.0);
			path.closePath();
			g2.setPaint((enabled) ? Color.white : disabledColor);
			g2.fill(path);
		}else {

			// Single-type glyphs, and any unknown code, are drawn with antialiasing on.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (type == TEXT) {
				list.push(g2.getTransform());
				// Same letter placement as in the text-plus-image glyph, but at full size, without
				// the 0.65 scaling.
				g2.transform(new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, 1550, 0));
				list.push(g2.getTransform());
				g2.transform(new AffineTransform(0.981425f, 0.0f, 0.0f, 1.01893f, 0, 0));

				g2.setPaint((enabled) ? fillColor : disabledColor);
				g2.fill(createLetterPath());
				
				g2.setTransform(list.pop());
				g2.setTransform(list.pop());			
			}else if (type == IMAGE) {
				GeneralPath path = new GeneralPath();

				// Same picture as in the text-plus-image glyph, drawn without its shift and
				// scaling.
				path.moveTo(5048.0, 6149.0);
				path.curveTo(3676.0, 5601.0, 3179.0, 4764.0, 1600.0, 6080.0);
				path.lineTo(1600.0, 6697.0);
				path.lineTo(1715.0, 6741.0);
				path.curveTo(3009.0, 7239.0, 4015.0, 6983.0, 5048.0, 6149.0);
				path.closePath();
				
				g2.setPaint((enabled) ? new Color(0x6EC7AA) : disabledColor);
				g2.fill(path);
				
				path = new GeneralPath();
				
				path.moveTo(1600.0, 7040.0);
				path.curveTo(5760.0, 8640.0, 6720.0, 2560.0, 8640.0, 5440.0);
				path.lineTo(8640.0, 8000.0);
				path.lineTo(1600.0, 8000.0);
				path.lineTo(1600.0, 7040.0);
				path.closePath();
				
				g2.fill(path);
				
				path = new GeneralPath();
				
				path.moveTo(1600.0, 2240.0);
				path.lineTo(8640.0, 2240.0);
				path.lineTo(8640.0, 4908.0);
				path.curveTo(8362.0, 4585.0, 8007.0, 4324.0, 7563.0, 4334.0);
				path.curveTo(7082.0, 4345.0, 6659.0, 4675.0, 6317.0, 4981.0);
				path.curveTo(5979.0, 5284.0, 5665.0, 5610.0, 5327.0, 5912.0);
				path.curveTo(5083.0, 5824.0, 4845.0, 5716.0, 4599.0, 5592.0);
				path.curveTo(4206.0, 5393.0, 3797.0, 5154.0, 3358.0, 5081.0);
				path.curveTo(2693.0, 4972.0, 2109.0, 5279.0, 1600.0, 5670.0);
				path.lineTo(1600.0, 2240.0);
				path.closePath();
				path.moveTo(4480.0, 2560.0);
				path.curveTo(3773.0, 2560.0, 3200.0, 3133.0, 3200.0, 3840.0);
				path.curveTo(3200.0, 4547.0, 3773.0, 5120.0, 4480.0, 5120.0);
				path.curveTo(5187.0, 5120.0, 5760.0, 4547.0, 5760.0, 3840.0);
				path.curveTo(5760.0, 3133.0, 5187.0, 2560.0, 4480.0, 2560.0);
				path.closePath();
				
				g2.setPaint((enabled) ? new Color(0x2584E5) : disabledColor);
				g2.fill(path);
				
			}else if(type == PATH) {
				GeneralPath path = new GeneralPath(); 
				// The path glyph is a slanted curved band with a square handle at each end.
				path.moveTo(2306.0, 6720.0);
				path.curveTo(2732.0, 5139.0, 3904.0, 4971.0, 5075.0, 4804.0);
				path.curveTo(5981.0, 4674.0, 6886.0, 4545.0, 7260.0, 3520.0);
				path.lineTo(7934.0, 3520.0);
				path.curveTo(7508.0, 5101.0, 6336.0, 5269.0, 5165.0, 5436.0);
				path.curveTo(4259.0, 5566.0, 3354.0, 5695.0, 2980.0, 6720.0);
				path.lineTo(2306.0, 6720.0);
				path.closePath();
				
				g2.setPaint((lastEnabled) ?  fillColor : disabledColor);
				g2.fill(path);
				
				path = new GeneralPath();
				path.moveTo(1920.0, 7040.0);
				path.lineTo(3200.0, 7040.0);
				path.lineTo(3200.0, 8320.0);
				path.lineTo(1920.0, 8320.0);
				path.lineTo(1920.0, 7040.0);
				path.closePath();
				// The inner square runs the other way, leaving each handle hollow; both handles
				// reuse the band's paint.
				path.moveTo(2240.0, 7360.0);
				path.lineTo(2240.0, 8000.0);
				path.lineTo(2880.0, 8000.0);
				path.lineTo(2880.0, 7360.0);
				path.lineTo(2240.0, 7360.0);
				path.closePath();
				g2.fill(path);
				
				path = new GeneralPath();
				path.moveTo(7040.0, 1920.0);
				path.lineTo(8320.0, 1920.0);
				path.lineTo(8320.0, 3200.0);
				path.lineTo(7040.0, 3200.0);
				path.lineTo(7040.0, 1920.0);
				path.closePath();
				path.moveTo(7360.0, 2240.0);
				path.lineTo(7360.0, 2880.0);
				path.lineTo(8000.0, 2880.0);
				path.lineTo(8000.0, 2240.0);
				path.lineTo(7360.0, 2240.0);
				path.closePath();
				g2.fill(path);
			}else if(type == SHADE) {
				GeneralPath path = new GeneralPath();
				
				// The shade glyph has three stacked shapes: the bottom trapezoid in fillColor, and
				// each higher shape one further darker() step.
				path.moveTo(8853.0, 7680.0);
				path.lineTo(9600.0, 8960.0);
				path.lineTo(640.0, 8960.0);
				path.lineTo(1387.0, 7680.0);
				path.closePath();
				
				g2.setPaint((enabled) ? fillColor : disabledColor);
				g2.fill(path);
				
				path = new GeneralPath();
				
				path.moveTo(7360.0, 5120.0);
				path.lineTo(8667.0, 7360.0);
				path.lineTo(1573.0, 7360.0);
				path.lineTo(2880.0, 5120.0);
				path.closePath();
				
				g2.setPaint((enabled) ? fillColor.darker() : disabledColor);
				g2.fill(path);
				
				path = new GeneralPath();
				
				path.moveTo(5120.0, 1280.0);
				path.lineTo(7173.0, 4800.0);
				path.lineTo(3067.0, 4800.0);
				path.closePath();
				
				g2.setPaint((enabled) ? fillColor.darker().darker() : disabledColor);
				g2.fill(path);
				
			}
			// White underlay for the arrow, as in the text-plus-image branch.
			GeneralPath path = new GeneralPath();
			path.moveTo(9600.0, 7040.0);
			path.lineTo(8098.0, 7140.0);
			path.lineTo(8860.0, 8860.274);
			path.lineTo(7900.0, 9293.8955);
			path.lineTo(7100.0, 7520.0);
			path.lineTo(5760.0, 8520.0);
			path.lineTo(5760.0, 3586.6665);
			path.lineTo(9600.0, 6878.909);
			path.lineTo(9600.0, 320.0);
			path.closePath();
			g2.setPaint((enabled) ? Color.white : disabledColor);
			g2.fill(path);
		}



		// Needed for the ALL branch, which leaves antialiasing off until this point.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		GeneralPath path = new GeneralPath();
		path.moveTo(9600.0, 7040.0);
		path.lineTo(8098.0, 7140.0);
		path.lineTo(8860.0, 8860.274);
		path.lineTo(7900.0, 9293.8955);
		path.lineTo(7100.0, 7520.0);
		path.lineTo(5760.0, 8520.0);
		path.lineTo(5760.0, 3586.6665);
		path.lineTo(9600.0, 6878.909);
		path.lineTo(9600.0, 320.0);
		path.closePath();
		// This inner subpath runs opposite to the outer one, so the gray fill forms only the
		// arrow's outline, over the white underlay or, for ALL, directly over the bars.
		path.moveTo(8340.0, 8739.814);
		path.lineTo(7540.0, 6927.2803);
		path.lineTo(9026.667, 6846.6665);
		path.lineTo(6086.667, 4200.0227);
		path.lineTo(6126.667, 7899.461);
		path.lineTo(7180.968, 7012.4185);
		path.lineTo(8106.4307, 8960.0);
		path.closePath();
		g2.setPaint((enabled) ? grayColor : disabledColor);
		g2.fill(path);
		
		
		
		
		
		// Pops the transform saved on entry and restores the caller's transform, leaving the stack
		// empty.
		g2.setTransform(list.pop());
	}
}
