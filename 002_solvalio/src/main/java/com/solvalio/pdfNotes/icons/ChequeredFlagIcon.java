/*
 * Draws a cross of four black arms around a black centre square, each piece sitting on a slightly
 * larger white rim. When the finish flag is set, it also draws a black-and-white ring near the
 * lower right corner. The constructor stores the target size and the flag. drawIcon scales the
 * graphics by 0.1, fills the white rims, fills the black pieces on top, then draws the optional
 * ring, and finally restores the transform it saved on entry. The enabled argument does not change
 * any colour.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.ScalableIcon;

/*
 ** Size Specific Flag Icon
 */
public class ChequeredFlagIcon extends ScalableIcon {
	/**
	 * Set once in the constructor. It decides both whether drawIcon adds the ring pattern and
	 * whether describe appends its suffix.
	 */
	private boolean finish = false;

	/**
	 * Base Size of the icon drawing.
	 */
	@Override
	protected int getSize() {
		// Base drawing size in path units. The cross spans 0 to 7360 on each axis, and the ring's
		// black sides reach 8320.
		return 8320;
	}

	/**
	 * Constructs a new flag icon.
	 *
	 * @param size width and height of the icon.
	 * @param finish <code>true</code> if icon has flag with check pattern.
	 */
	public ChequeredFlagIcon(int size, boolean finish) {
		super();
		// size is inherited from ScalableIcon, which decides how it relates to the 8320-unit
		// drawing.
		this.size = size;
		this.finish = finish;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.pdfViewer.icons.ScalableIcon#describe()
	 */
	@Override
	public String describe() {
		// Gives the two variants different descriptions: if the inherited text were "Flag", the
		// finish variant would return "FlagFinish".
		return super.describe() + (finish ? "Finish" : "");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.solvalio.pdfViewer.icons.ScalableIcon#drawIcon(java.awt.Graphics2D,
	 * boolean)
	 */
	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> transformStack = new LinkedList<>();
		// Saves the caller's transform before scaling so the closing setTransform can restore it;
		// without that, the 0.1 scale would carry over into whatever the caller draws next.
		transformStack.push(g2d.getTransform());

		 // uniform scale
		AffineTransform at = new AffineTransform(.1f, 0f, 0f, .1f, 0f, 0f);
		// Shrinks every coordinate tenfold before the caller's own transform applies, so a point
		// at (8320, 8320) lands at (832, 832) in the caller's user space.
		g2d.transform(at);

		// create flag white area
		GeneralPath path = new GeneralPath();
		// Each white piece is a 320-unit rim around the black piece filled later at the same
		// place, cut away at the corners of its ends; this top arm spans x 3200 to 4160 around the
		// black arm at 3520 to 3840.
		path.moveTo(3520, 0);
		path.lineTo(3840, 0);
		path.lineTo(3840, 320);
		path.lineTo(4160, 320);
		path.lineTo(4160, 2560);
		path.lineTo(3840, 2560);
		path.lineTo(3840, 2880);
		path.lineTo(3520, 2880);
		path.lineTo(3520, 2560);
		path.lineTo(3200, 2560);
		path.lineTo(3200, 320);
		path.lineTo(3520, 320);
		path.closePath();

		// The right, bottom and left rims repeat the top rim rotated about the centre square,
		// which spans 3520 to 3840 on both axes.
		path.moveTo(4800, 3520);
		path.lineTo(4800, 3200);
		path.lineTo(7040, 3200);
		path.lineTo(7040, 3520);
		path.lineTo(7360, 3520);
		path.lineTo(7360, 3840);
		path.lineTo(7040, 3840);
		path.lineTo(7040, 4160);
		path.lineTo(4800, 4160);
		path.lineTo(4800, 3840);
		path.lineTo(4480, 3840);
		path.lineTo(4480, 3520);
		path.closePath();

		path.moveTo(3520, 4480);
		path.lineTo(3840, 4480);
		path.lineTo(3840, 4800);
		path.lineTo(4160, 4800);
		path.lineTo(4160, 7040);
		path.lineTo(3840, 7040);
		path.lineTo(3840, 7360);
		path.lineTo(3520, 7360);
		path.lineTo(3520, 7040);
		path.lineTo(3200, 7040);
		path.lineTo(3200, 4800);
		path.lineTo(3520, 4800);
		path.closePath();

		path.moveTo(320, 3520);
		path.lineTo(320, 3200);
		path.lineTo(2560, 3200);
		path.lineTo(2560, 3520);
		path.lineTo(2880, 3520);
		path.lineTo(2880, 3840);
		path.lineTo(2560, 3840);
		path.lineTo(2560, 4160);
		path.lineTo(320, 4160);
		path.lineTo(320, 3840);
		path.lineTo(0, 3840);
		path.lineTo(0, 3520);
		path.closePath();

		// Rim around the centre square; a 320-unit gap separates it from the inner end of each
		// arm's rim, e.g. the top rim ends at y 2880 and this one begins at 3200.
		path.moveTo(3520, 3520);
		path.lineTo(3520, 3200);
		path.lineTo(3840, 3200);
		path.lineTo(3840, 3520);
		path.lineTo(4160, 3520);
		path.lineTo(4160, 3840);
		path.lineTo(3840, 3840);
		path.lineTo(3840, 4160);
		path.lineTo(3520, 4160);
		path.lineTo(3520, 3840);
		path.lineTo(3200, 3840);
		path.lineTo(3200, 3520);
		path.closePath();

		g2d.setPaint(Color.WHITE);
		// White is filled first so the black pieces filled next sit on top of it; swapping the two
		// fills would hide the black under the rims.
		g2d.fill(path);

		// create black area
		GeneralPath bpath = new GeneralPath();
		// Black pieces are 320 units wide: arms run 2240 units, from 320 to 2560 and from 4800 to
		// 7040, and the centre square is 320 by 320.
		bpath.moveTo(3520, 320);
		bpath.lineTo(3840, 320);
		bpath.lineTo(3840, 2560);
		bpath.lineTo(3520, 2560);
		bpath.closePath();

		bpath.moveTo(4800, 3520);
		bpath.lineTo(7040, 3520);
		bpath.lineTo(7040, 3840);
		bpath.lineTo(4800, 3840);
		bpath.closePath();

		bpath.moveTo(3520, 4800);
		bpath.lineTo(3840, 4800);
		bpath.lineTo(3840, 7040);
		bpath.lineTo(3520, 7040);
		bpath.closePath();

		bpath.moveTo(320, 3520);
		bpath.lineTo(2560, 3520);
		bpath.lineTo(2560, 3840);
		bpath.lineTo(320, 3840);
		bpath.closePath();

		bpath.moveTo(3520, 3520);
		bpath.lineTo(3840, 3520);
		bpath.lineTo(3840, 3840);
		bpath.lineTo(3520, 3840);
		bpath.closePath();

		g2d.setPaint(Color.BLACK);
		g2d.fill(bpath);

		// Only the finish variant draws this ring. Its first fill uses the black paint still set
		// from above, so moving this block before that setPaint would change its colour.
		if (finish) {
			GeneralPath cbpath = new GeneralPath();
			// Four black sides of a ring around the square 7040 to 8000 on each axis, with the
			// corners left open for white squares filled below.
			cbpath.moveTo(6720, 7040);
			cbpath.lineTo(7040, 7040);
			cbpath.lineTo(7040, 8000);
			cbpath.lineTo(6720, 8000);
			cbpath.closePath();
			
			cbpath.moveTo(7040, 7040);
			cbpath.lineTo(7040, 6720);
			cbpath.lineTo(8000, 6720);
			cbpath.lineTo(8000, 7040);
			cbpath.closePath();
			
			cbpath.moveTo(8000, 7040);
			cbpath.lineTo(8320, 7040);
			cbpath.lineTo(8320, 8000);
			cbpath.lineTo(8000, 8000);
			cbpath.closePath();
			
			cbpath.moveTo(8000, 8000);
			cbpath.lineTo(7040, 8000);
			cbpath.lineTo(7040, 8320);
			cbpath.lineTo(8000, 8320);
			cbpath.closePath();
			
			g2d.fill(cbpath);
			
			GeneralPath wpath = new GeneralPath();
			// The first four white strips lie 320 units outside each black side, reaching 6400 and
			// 8640; the last four fill the open ring corners, e.g. 6720 to 7040 on both axes, so
			// black and white alternate around the ring.
			wpath.moveTo(6400, 7040);// white path
			wpath.lineTo(6720, 7040);
			wpath.lineTo(6720, 8000);
			wpath.lineTo(6400, 8000);
			wpath.closePath();
			
			wpath.moveTo(7040, 6720);
			wpath.lineTo(7040, 6400);
			wpath.lineTo(8000, 6400);
			wpath.lineTo(8000, 6720);
			wpath.closePath();
			
			wpath.moveTo(8320, 7040);
			wpath.lineTo(8640, 7040);
			wpath.lineTo(8640, 8000);
			wpath.lineTo(8320, 8000);
			wpath.closePath();
			
			wpath.moveTo(8000, 8320);
			wpath.lineTo(7040, 8320);
			wpath.lineTo(7040, 8640);
			wpath.lineTo(8000, 8640);
			wpath.closePath();
			
			wpath.moveTo(6720, 7040);
			wpath.lineTo(7040, 7040);
			wpath.lineTo(7040, 6720);
			wpath.lineTo(6720, 6720);
			wpath.closePath();
			
			wpath.moveTo(8320, 7040);
			wpath.lineTo(8320, 6720);
			wpath.lineTo(8000, 6720);
			wpath.lineTo(8000, 7040);
			wpath.closePath();
			
			wpath.moveTo(8000, 8320);
			wpath.lineTo(8320, 8320);
			wpath.lineTo(8320, 8000);
			wpath.lineTo(8000, 8000);
			wpath.closePath();
			
			wpath.moveTo(6720, 8000);
			wpath.lineTo(7040, 8000);
			wpath.lineTo(7040, 8320);
			wpath.lineTo(6720, 8320);
			wpath.closePath();
			
			g2d.setPaint(Color.WHITE);
			g2d.fill(wpath);
		}

		// restore the old transform
		g2d.setTransform(transformStack.pop());
	}
}
