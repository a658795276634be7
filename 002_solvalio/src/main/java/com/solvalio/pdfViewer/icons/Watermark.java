/*
 * Paints a scalable vector icon with Java2D in one of several styles: a framed page with a check
 * mark, a layered badge over the page's upper left, and optionally an import shape or a letter A
 * as an overlay; the logo style paints only the check mark. The style is chosen through the
 * constructor, describe() adds its name to the icon's text, and drawIcon does all painting.
 * drawIcon keeps a stack of saved AffineTransforms, pushing before each nested coordinate change
 * and popping after it, so every branch leaves the Graphics2D with the transform it had on entry.
 * Each fill uses the enabled flag to choose between its own colour or gradient and the inherited
 * disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.PdfUtil;

/**
 * The style is fixed at construction; size and disabledColor are inherited fields that this class
 * sets or reads.
 */
public class Watermark extends AbstractIcon {
	/**
	 * Style codes for the two-argument constructor. Any other value, including the default -1,
	 * matches none of them, so drawIcon paints the page, check and badge with no overlay, and
	 * describe appends nothing.
	 */
	public final static int IMPORT = 0;
	public final static int PDFA = 1;
	public final static int LOGO = 2;
	
	/**
	 * -1 lies outside all three codes, so the one-argument constructor gives the plain icon
	 * without an overlay.
	 */
	private int style = -1;
	
	public Watermark(int size) {
		this.size = size;
	}
	
	/**
	 * Create a watermark icon of the size indicated and with the specified style.
	 */
	public Watermark(int size, int style) {
		this.size = size;
		this.style = style;
	}
	
	/**
	 * Override describe to add the name of the style to the icon description.
	 */
	@Override
	public String describe() {
		// Stays empty for unknown style codes, so such icons keep the base description unchanged.
		String styleName = "";
		
		switch (style) {
			case IMPORT:
				styleName = "Import";
				break;
			case PDFA:
				styleName = "PDFA";
				break;
			case LOGO:
				styleName = "Logo";
				break;
			default:
		}
		
		// The style name is appended directly, with no space or separator.
		return super.describe() + styleName;
	}

    /**
     * Draw order matters because later fills cover earlier ones: the white page goes down before
     * its gray frame, the check mark lands on the page, the badge layers stack in the order
     * written, and the overlay comes last, over everything else.
     */
    @Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
    	// Used as a stack: push saves the current transform and pop returns the most recent one.
    	// In the full style it holds at most four entries (original, scaled, badge, flipped), and
    	// each push is matched by a pop, so the final pop restores the transform from entry.
    	LinkedList<AffineTransform> states = new LinkedList<AffineTransform>();
    	
    	//Save original transformation
        states.push(g2d.getTransform());
        
        // Scale the icon coordinates
        AffineTransform at = new AffineTransform(0.1F, 0.0F, 0.0F, 0.1F, 0.0F, 0.0F);
        // Every coordinate below is multiplied by 0.1. For example, the PDFA triangle's corner at
        // 10880,10240 ends up at 1088,1024.
        g2d.transform(at);
        
        //PDF logo
        
        GeneralPath pp = new GeneralPath();
        
        //Paper
        if(style != LOGO) {
        	// Saves the scaled transform so the 1280-unit shift below can be undone before the
        	// badge. The check mark is drawn while the shift is active, so in the logo style,
        	// where no shift is applied, it sits 1280 units (128 after scaling) further left.
        	states.push(g2d.getTransform());
	        // Concatenated after the scale, so a point x maps to 0.1*(x+1280): the page's left
	        // edge at 1280 becomes 256 and its right edge at 8960 becomes 1024.
	        g2d.transform(new AffineTransform(1.0F,0.0F,0.0F,1.0F, 1280.0f, 0.0f));
	        
	        pp.moveTo(1280.0f,640.0f);
	        pp.lineTo(6510.0f,640.0f);
	        pp.curveTo(6862.0f,640.0f,7166.0f,766.0f,7415.0f,1015.0f);
	        pp.lineTo(8585.0f,2185.0f);
	        pp.curveTo(8834.0f,2434.0f,8960.0f,2738.0f,8960.0f,3090.0f);
	        pp.lineTo(8960.0f,9600.0f);
	        pp.lineTo(1280.0f,9600.0f);
	        pp.lineTo(1280.0f,640.0f);
	        pp.closePath();
	        
	        // The white fill gives the page an opaque body before its frame is painted over it. It
	        // ignores the enabled flag, so disabled icons keep a white page.
	        g2d.setPaint( Color.WHITE);
	        g2d.fill(pp);
	
	        // Repeats pp's outline, then adds two subpaths traced in the opposite direction. Under
	        // GeneralPath's default non-zero winding rule, those subpaths cut holes, leaving a
	        // frame with a triangular gap at the folded corner.
	        GeneralPath paper1 = new GeneralPath();
	        
	        paper1.moveTo(1280.0f,640.0f);
	        paper1.lineTo(6510.0f,640.0f);
	        paper1.curveTo(6862.0f,640.0f,7166.0f,766.0f,7415.0f,1015.0f);
	        paper1.lineTo(8585.0f,2185.0f);
	        paper1.curveTo(8834.0f,2434.0f,8960.0f,2738.0f,8960.0f,3090.0f);
	        paper1.lineTo(8960.0f,9600.0f);
	        paper1.lineTo(1280.0f,9600.0f);
	        paper1.lineTo(1280.0f,640.0f);
	        paper1.closePath();
	        
	        paper1.moveTo(7040.0f,1600.0f);
	        paper1.lineTo(7040.0f,2560.0f);
	        paper1.lineTo(8000.0f,2560.0f);
	        paper1.lineTo(7040.0f,1600.0f);
	        paper1.closePath();
	        
	        // The inner rectangle has its upper right corner notched out from 6400 to 8320, which
	        // keeps the fold triangle inside the frame band rather than inside this hole.
	        paper1.moveTo(1920.0f,1280.0f);
	        paper1.lineTo(1920.0f,8960.0f);
	        paper1.lineTo(8320.0f,8960.0f);
	        paper1.lineTo(8320.0f,3520.0f);
	        paper1.curveTo(8320.0f,3344.0f,8176.0f,3200.0f,8000.0f,3200.0f);
	        paper1.lineTo(6400.0f,3200.0f);
	        paper1.lineTo(6400.0f,1600.0f);
	        paper1.curveTo(6400.0f,1424.0f,6256.0f,1280.0f,6080.0f,1280.0f);
	        paper1.lineTo(1920.0f,1280.0f);
	        paper1.closePath();
	
	        g2d.setPaint( enabled ? Color.GRAY : this.disabledColor);
	        g2d.fill(paper1);
        }
        
        //Check
        GeneralPath chk = new GeneralPath();
        // Has no closePath; fill closes the last point, 3010.12,2703.86, back to the start at
        // 3011,2705, which is already within a unit of it.
        chk.moveTo(3011f, 2705f);
        chk.lineTo(3152.4f, 2827f);
        chk.curveTo(3359.0f, 2638.4f, 3924.4f, 2161.6f, 4359.4f, 2416.8f);
        chk.curveTo(5272.5f, 2981.8f, 3152.4f, 6552.8f, 3152.4f, 6552.8f);
        chk.lineTo(3564.7f, 6952.6997f);
        chk.lineTo(5995.7f, 4465.6997f);
        chk.curveTo(5634.0f, 5077.1997f, 4126.7f, 7750.6997f, 4938.7f, 8366.699f);
        chk.curveTo(5754.2f, 8987.699f, 6863.7f, 7534.8994f, 6863.7f, 7534.8994f);
        chk.lineTo(6722.4004f, 7412.8994f);
        chk.curveTo(6515.0005f, 7601.199f, 5948.4004f, 8076.9995f, 5513.4004f, 7823.0996f);
        chk.curveTo(4685.0005f, 7310.1997f, 6351.1006f, 4327.0996f, 6668.4004f, 3775.0996f);
        chk.lineTo(6674.1924f, 3769.1655f);
        chk.lineTo(6672.7f, 3767.6436f);
        chk.curveTo(6672.953f, 3767.2305f, 6673.231f, 3766.7146f, 6673.4844f, 3766.3015f);
        chk.lineTo(6672.4224f, 3767.3596f);
        chk.lineTo(6261.1226f, 3347.8596f);
        chk.curveTo(6261.1226f, 3347.8596f, 4293.1226f, 5377.8594f, 3869.1226f, 5787.8594f);
        chk.curveTo(4217.1226f, 5198.8594f, 5750.1226f, 2491.8594f, 4935.1226f, 1871.8594f);
        chk.curveTo(4791.1226f, 1762.8594f, 4638.1226f, 1717.8594f, 4484.1226f, 1717.8594f);
        chk.curveTo(3763.1226f, 1717.8594f, 3010.1226f, 2703.8594f, 3010.1226f, 2703.8594f);
        // Color(int) takes red, green and blue from bits 16-23, 8-15 and 0-7 of the packed value,
        // with full opacity.
        g2d.setPaint( enabled ? new Color(12582912) : this.disabledColor);
        g2d.fill(chk);
        
        if(style != LOGO) {
        	// Returns to the scaled-only transform, dropping the 1280 shift, then saves it again
        	// so the whole badge mapping can be undone later.
        	g2d.setTransform(states.pop());
	        states.push(g2d.getTransform());
	        
	        // Maps x to 1.073x+0.1548 and y to 1.052y-401.6 before the 0.1 scale. For example, the
	        // plate's corner at 63.5,1049 lands near 6.8,70.2, and its opposite corner at
	        // 3514.9,4569.6 lands near 377.2,440.6, overlapping the page's left edge at 256.
	        g2d.transform(new AffineTransform(1.073F, 0.0f, 0.0f, 1.052F, 0.1548F, -401.6F));
	        
	        GeneralPath pdfr = new GeneralPath();
	        pdfr.moveTo(341.2f, 1049.0f);
	        pdfr.curveTo(188.1f, 1049.0f, 63.5f, 1176.0f, 63.5f, 1332.3f);
	        pdfr.lineTo(63.5f, 4286.3f);
	        pdfr.curveTo(63.5f, 4442.4f, 188.0f, 4569.5996f, 341.2f, 4569.5996f);
	        pdfr.lineTo(3237.2f, 4569.5996f);
	        pdfr.curveTo(3390.3f, 4569.5996f, 3514.9f, 4442.5996f, 3514.9f, 4286.3f);
	        pdfr.lineTo(3514.9f, 1332.2998f);
	        pdfr.curveTo(3514.9f, 1176.0999f, 3390.2998f, 1048.9998f, 3237.2f, 1048.9998f);
	        pdfr.lineTo(341.19995f, 1048.9998f);
	        pdfr.closePath();
	        // The gradient is defined on a unit circle at the origin, and its own transform
	        // stretches that circle into an ellipse centred at 1801,1289 with radii 3260 by 3326
	        // in badge space. Colour blends from the first stop at that centre to the second at
	        // the ellipse edge, and NO_CYCLE holds the end colour beyond it.
	        g2d.setPaint( enabled ? new RadialGradientPaint(new Point2D.Double(0.0F, 0.0F), 1.0F, new Point2D.Double(0.0F, 0.0F), new float[] { 0.0F, 1.0F }, new Color[] { new Color(2254003), new Color(17041) },RadialGradientPaint.CycleMethod.NO_CYCLE, RadialGradientPaint.ColorSpaceType.SRGB, new AffineTransform(3260.0f, 0.0f, 0.0f, 3326.0f, 1801.0f, 1289.0f)) : this.disabledColor);
	        g2d.fill(pdfr);
	        
	        // Saved so the badge transform is restored once the flipped shapes are done.
	        states.push(g2d.getTransform());
	        // Flips the y axis and scales by about 25: y maps to -25.8y+11260, so larger source y
	        // values land higher. For example, the white rectangle's y range of 271.4 to 373.4
	        // becomes about 4257.9 down to 1626.3 in badge units.
	        g2d.transform(new AffineTransform(25.29F, 0.0f, 0.0f, -25.8F, -632.9F, 11260.0F));
	        
	        states.push(g2d.getTransform());
	        // Moves the origin to 153,398.2, so the frame below is written relative to its own
	        // corner, mostly in negative coordinates.
	        g2d.transform(new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, 153.0F, 398.2F));
	        
	        GeneralPath big = new GeneralPath();
	        big.moveTo(0.0F, 0.0F);
	        big.lineTo(-114.5F, 0.0F);
	        big.curveTo(-121.945F, 0.0F, -127.979996F, -6.033F, -127.979996F, -13.48F);
	        big.lineTo(-127.979996F, -127.979996F);
	        big.curveTo(-127.979996F, -135.42099F, -121.947F, -141.45F, -114.5F, -141.45F);
	        big.lineTo(0.0F, -141.45F);
	        big.curveTo(7.444F, -141.45F, 13.48F, -135.41699F, 13.48F, -127.979996F);
	        big.lineTo(13.48F, -13.479996F);
	        big.curveTo(13.48F, -5.952996F, 7.444F, 0.08000469F, 0.0F, 0.08000469F);
	        // This second subpath runs opposite to the first, so the non-zero fill leaves only a
	        // band about five units wide between the two rounded rectangles.
	        big.moveTo(0.0F, -4.9199953F);
	        big.curveTo(4.675F, -4.9199953F, 8.478F, -8.722996F, 8.478F, -13.396996F);
	        big.lineTo(8.478F, -127.896996F);
	        big.curveTo(8.478F, -132.56999F, 4.6749997F, -136.371F, 0.0F, -136.371F);
	        big.lineTo(-114.5F, -136.371F);
	        big.curveTo(-119.173996F, -136.371F, -122.978F, -132.57F, -122.978F, -127.897F);
	        big.lineTo(-122.978F, -13.397003F);
	        big.curveTo(-122.978F, -8.723003F, -119.173996F, -4.920003F, -114.5F, -4.920003F);
	        big.lineTo(0.0F, -4.908003F);
	        g2d.setPaint( enabled ? new Color(13684) : this.disabledColor);
	        g2d.fill(big);
	        // Drops the origin shift and returns to the flipped transform, which the white
	        // rectangle's absolute coordinates rely on.
	        g2d.setTransform(states.pop());
	        
	        GeneralPath sm = new GeneralPath();
	        sm.moveTo(143.6F, 271.4F);
	        sm.lineTo(54.410004F, 271.4F);
	        sm.lineTo(54.410004F, 373.4F);
	        sm.lineTo(143.6F, 373.4F);
	        sm.lineTo(143.6F, 271.4F);
	        sm.closePath();
	        g2d.setPaint( Color.WHITE);
	        g2d.fill(sm);
	        // Back to the badge transform for the two large shapes that follow.
	        g2d.setTransform(states.pop());
	
	        GeneralPath df = new GeneralPath();
	        // This rounded rectangle lies inside the plate drawn first: it spans 255.7 to 3320.6
	        // across, against the plate's 63.5 to 3514.9.
	        df.moveTo(435.1F, 1214.0F);
	        df.curveTo(336.02002F, 1214.0F, 255.70001F, 1295.89F, 255.70001F, 1397.0F);
	        df.lineTo(255.70001F, 4158.0F);
	        df.curveTo(255.70001F, 4259.1F, 336.03003F, 4341.0F, 435.1F, 4341.0F);
	        df.lineTo(3141.1F, 4341.0F);
	        df.curveTo(3240.2002F, 4341.0F, 3320.6F, 4259.08F, 3320.6F, 4158.0F);
	        df.lineTo(3320.6F, 1397.0F);
	        df.curveTo(3320.6F, 1295.9F, 3240.24F, 1214.0F, 3141.1F, 1214.0F);
	        df.lineTo(435.1001F, 1214.0F);
	        df.closePath();
	        // This subpath runs opposite to the rectangle, so the non-zero fill cuts it out as a
	        // hole through which earlier layers show.
	        df.moveTo(1367.0F, 3818.0F);
	        df.curveTo(1249.8F, 3777.47F, 1155.8F, 3723.83F, 1085.0F, 3657.0F);
	        df.curveTo(1014.1F, 3590.33F, 956.9F, 3507.5F, 913.3F, 3408.5F);
	        df.curveTo(869.67F, 3309.58F, 839.92F, 3209.2F, 824.19F, 3107.4F);
	        df.curveTo(808.36F, 3005.5999F, 800.46F, 2892.0F, 800.46F, 2766.2998F);
	        df.curveTo(800.46F, 2577.2998F, 826.06F, 2410.4998F, 877.30005F, 2265.9998F);
	        df.curveTo(928.52F, 2121.4998F, 1000.50006F, 2004.5997F, 1093.1001F, 1915.5997F);
	        df.curveTo(1185.7501F, 1826.6597F, 1293.4001F, 1759.6997F, 1416.1001F, 1714.5997F);
	        df.curveTo(1538.8F, 1669.5997F, 1674.6001F, 1647.0797F, 1824.1001F, 1647.0797F);
	        df.curveTo(1976.8F, 1647.0797F, 2111.7002F, 1667.8997F, 2228.8F, 1709.6198F);
	        df.curveTo(2345.9001F, 1751.2898F, 2440.0F, 1805.5198F, 2510.8F, 1872.2197F);
	        df.curveTo(2581.6702F, 1938.9697F, 2639.7F, 2020.1198F, 2685.0F, 2115.7197F);
	        df.curveTo(2730.25F, 2211.3696F, 2761.01F, 2307.2197F, 2777.4F, 2403.4197F);
	        df.curveTo(2793.76F, 2499.6096F, 2801.91F, 2603.8196F, 2801.91F, 2716.1196F);
	        df.curveTo(2801.91F, 2838.4197F, 2794.7769F, 2946.5195F, 2780.64F, 3040.4197F);
	        df.curveTo(2766.45F, 3134.3896F, 2744.65F, 3216.1196F, 2715.26F, 3285.5198F);
	        df.curveTo(2685.84F, 3355.0798F, 2657.19F, 3411.5198F, 2629.36F, 3454.8198F);
	        df.curveTo(2601.61F, 3498.19F, 2565.37F, 3547.14F, 2520.6602F, 3601.6199F);
	        df.curveTo(2574.06F, 3649.43F, 2643.7603F, 3716.72F, 2729.9602F, 3803.42F);
	        df.curveTo(2816.0303F, 3890.16F, 2868.4602F, 3942.42F, 2886.86F, 3960.22F);
	        df.curveTo(2865.06F, 3994.69F, 2823.12F, 4042.81F, 2760.9602F, 4104.52F);
	        df.curveTo(2698.86F, 4166.24F, 2653.6602F, 4207.12F, 2625.2603F, 4227.12F);
	        df.lineTo(2203.3604F, 3791.82F);
	        df.curveTo(2194.6594F, 3794.039F, 2170.6804F, 3803.25F, 2131.4504F, 3819.32F);
	        df.curveTo(2092.1904F, 3835.5F, 2043.6804F, 3849.3801F, 1985.9504F, 3861.04F);
	        df.curveTo(1928.1504F, 3872.7F, 1858.9504F, 3878.56F, 1778.3505F, 3878.56F);
	        df.curveTo(1621.3505F, 3878.56F, 1484.4504F, 3858.28F, 1367.0505F, 3817.6702F);
	        // Uses the same two colour stops as the plate, but this gradient's ellipse is centred
	        // at 1811,1227 with radii 3359 by 3426.
	        g2d.setPaint( enabled ? new RadialGradientPaint(new Point2D.Double(0.0F, 0.0F), 1.0F, new Point2D.Double(0.0F, 0.0F), new float[] { 0.0F, 1.0F }, new Color[] { new Color(2254003), new Color(17041) }, RadialGradientPaint.CycleMethod.NO_CYCLE, RadialGradientPaint.ColorSpaceType.SRGB, new AffineTransform(3359.0f, 0.0f, 0.0f, 3426.0f, 1811.0F, 1227.0F)) : this.disabledColor);
	        g2d.fill(df);
	
	        GeneralPath df2 = new GeneralPath();
	        // Lies inside the hole cut in df, so filling it puts colour back in the middle and
	        // leaves only a band of that hole open.
	        df2.moveTo(1579.0F, 2063.0F);
	        df2.curveTo(1511.36F, 2090.84F, 1458.3F, 2126.14F, 1419.6F, 2168.9F);
	        df2.curveTo(1380.88F, 2211.7F, 1349.79F, 2266.2F, 1326.39F, 2332.2998F);
	        df2.curveTo(1302.97F, 2398.4797F, 1287.67F, 2463.2998F, 1280.58F, 2526.5999F);
	        df2.curveTo(1273.4719F, 2589.97F, 1269.9299F, 2662.2F, 1269.9299F, 2743.4F);
	        df2.curveTo(1269.9299F, 3010.2F, 1310.2699F, 3202.7F, 1390.9299F, 3320.5999F);
	        df2.curveTo(1471.57F, 3438.4F, 1602.4299F, 3497.2998F, 1783.5299F, 3497.2998F);
	        df2.curveTo(1966.6299F, 3497.2998F, 2104.5298F, 3435.92F, 2197.13F, 3312.9998F);
	        df2.curveTo(2289.7798F, 3190.1997F, 2336.13F, 2995.3997F, 2336.13F, 2728.2998F);
	        df2.curveTo(2336.13F, 2484.7998F, 2294.98F, 2306.1997F, 2212.73F, 2192.0999F);
	        df2.curveTo(2130.3699F, 2078.0999F, 1998.73F, 2021.1998F, 1817.9299F, 2021.1998F);
	        df2.curveTo(1726.34F, 2021.1998F, 1646.83F, 2035.1099F, 1579.23F, 2062.8699F);
	        g2d.setPaint( enabled ? new RadialGradientPaint(new Point2D.Double(0.0F, 0.0F), 1.0F, new Point2D.Double(0.0F, 0.0F), new float[] { 0.0F, 1.0F }, new Color[] { new Color(2254003), new Color(17041) }, RadialGradientPaint.CycleMethod.NO_CYCLE, RadialGradientPaint.ColorSpaceType.SRGB, new AffineTransform(3369.0F, 0.0F, 0.0F, 3437.0F, 1791.0F, 1235.0F)) : this.disabledColor);
	        g2d.fill(df2);
	        
	        // Reapplies the same flip used for the frame, but without the origin shift, because
	        // i's coordinates are absolute.
	        states.push(g2d.getTransform());
	        g2d.transform(new AffineTransform(25.29F, 0.0f, 0.0f, -25.8F, -632.9F, 11260.0F));
	        
	        GeneralPath i = new GeneralPath();
	        // The outer rounded rectangle spans 30.1 to 161.5 by 278.43 to 393.2 with corner
	        // radius 8. The subpath starting at 388.2 runs the opposite way with radius 3, so the
	        // fill is a band five units wide.
	        i.moveTo(153.5F, 393.2F);
	        i.lineTo(38.1F, 393.2F);
	        i.curveTo(33.682F, 393.2F, 30.099998F, 389.618F, 30.099998F, 385.2F);
	        i.lineTo(30.099998F, 286.43002F);
	        i.curveTo(30.099998F, 282.01202F, 33.682F, 278.43002F, 38.1F, 278.43002F);
	        i.lineTo(153.5F, 278.43002F);
	        i.curveTo(157.918F, 278.43002F, 161.5F, 282.01202F, 161.5F, 286.43002F);
	        i.lineTo(161.5F, 385.2F);
	        i.curveTo(161.5F, 389.618F, 157.918F, 393.2F, 153.5F, 393.2F);
	        i.moveTo(153.5F, 388.2F);
	        i.curveTo(155.154F, 388.2F, 156.5F, 386.854F, 156.5F, 385.2F);
	        i.lineTo(156.5F, 286.43002F);
	        i.curveTo(156.5F, 284.77603F, 155.154F, 283.43002F, 153.5F, 283.43002F);
	        i.lineTo(38.1F, 283.43002F);
	        i.curveTo(36.446F, 283.43002F, 35.1F, 284.77603F, 35.1F, 286.43002F);
	        i.lineTo(35.1F, 385.2F);
	        i.curveTo(35.1F, 386.854F, 36.446F, 388.2F, 38.1F, 388.2F);
	        i.lineTo(153.5F, 388.2F);
	        // With three stops, the colour holds constant out to 0.5939 of the radius and then
	        // blends to the third. The gradient transform's negative y scale matches the flipped
	        // space and gives a circle of radius 66.49 centred at 94.93,388.7.
	        g2d.setPaint( enabled ? new RadialGradientPaint(new Point2D.Double(0.0F, 0.0F), 1.0F, new Point2D.Double(0.0F, 0.0F), new float[] { 0.0F, 0.5939F, 1.0F }, new Color[] { new Color(5735869), new Color(5735869), new Color(1135522) }, RadialGradientPaint.CycleMethod.NO_CYCLE, RadialGradientPaint.ColorSpaceType.SRGB, new AffineTransform(66.49f, 0.0f, 0.0f, -66.49f, 94.93f, 388.7f)) : this.disabledColor);
	        g2d.fill(i);
	        // Two pops: the first returns to the badge transform, the second to the scaled-only
	        // transform. The overlay below is therefore drawn with the 0.1 scale but without the
	        // 1280 shift or the badge mapping.
	        g2d.setTransform(states.pop());
	        g2d.setTransform(states.pop());
	        
	        // Overlays are drawn last so they cover the page. They reach past the page's right
	        // edge at 1024: for example, the import shape's x of 11520 becomes 1152 after scaling.
	        if(style == IMPORT) {
	        	/** Import overlay shape **/
	        	GeneralPath box = new GeneralPath();
	        	box.moveTo(5947.0f, 7813.0f);
	        	box.lineTo(6447.0f, 7313.0f);
	        	box.curveTo(6494.0f, 7266.0f, 6560.0f, 7253.0f, 6621.0f, 7278.0f);
	        	box.curveTo(6682.0f, 7304.0f, 6720.0f, 7360.0f, 6720.0f, 7426.0f);
	        	box.lineTo(6720.0f, 8354.0f);
	        	box.lineTo(7215.0f, 7828.0f);
	        	box.curveTo(7681.0f, 7331.0f, 8321.0f, 7040.0f, 9005.0f, 7040.0f);
	        	box.curveTo(10057.0f, 7040.0f, 10966.0f, 7727.0f, 11339.0f, 8687.0f);
	        	box.curveTo(11462.0f, 9003.0f, 11521.0f, 9339.0f, 11517.0f, 9683.0f);
	        	box.lineTo(11520.0f, 10720.0f);
	        	box.curveTo(11520.0f, 10764.0f, 11504.0f, 10162.0f, 11473.0f, 10193.0f);
	        	box.curveTo(11442.0f, 10220.0f, 11404.0f, 10240.0f, 11360.0f, 10240.0f);
	        	box.lineTo(10405.0f, 10240.0f);
	        	box.curveTo(10317.0f, 10240.0f, 10245.0f, 10168.0f, 10245.0f, 10080.0f);
	        	box.lineTo(10242.0f, 9673.0f);
	        	box.curveTo(10244.0f, 9490.0f, 10213.0f, 9313.0f, 10149.0f, 9147.0f);
	        	box.curveTo(9965.0f, 8675.0f, 9523.0f, 8320.0f, 9005.0f, 8320.0f);
	        	box.curveTo(8670.0f, 8320.0f, 8374.0f, 8462.0f, 8145.0f, 8703.0f);
	        	box.lineTo(7596.0f, 9280.0f);
	        	box.lineTo(8574.0f, 9280.0f);
	        	box.curveTo(8640.0f, 9280.0f, 8696.0f, 9318.0f, 8722.0f, 9379.0f);
	        	box.curveTo(8747.0f, 9440.0f, 8734.0f, 9506.0f, 8687.0f, 9553.0f);
	        	box.lineTo(8187.0f, 10053.0f);
	        	box.curveTo(8063.0f, 10177.0f, 7911.0f, 10240.0f, 7735.0f, 10240.0f);
	        	box.lineTo(6080.0f, 10240.0f);
	        	box.curveTo(5904.0f, 10240.0f, 5760.0f, 10096.0f, 5760.0f, 9920.0f);
	        	box.lineTo(5760.0f, 8265.0f);
	        	box.curveTo(5760.0f, 8089.0f, 5823.0f, 7937.0f, 5947.0f, 7813.0f);
	        	box.closePath();
	        	
	        	// When PdfUtil.colorsMatch reports the background as black, white is used instead;
	        	// otherwise the background colour itself is used.
	        	Color c = PdfUtil.colorsMatch(g2d.getBackground(),
	        			Color.BLACK) ? Color.white : g2d.getBackground();
	        	
	        	g2d.setPaint(c);
	        	// The 640-unit stroke is centred on the outline, so it reaches 320 units past the
	        	// shape. The fill that follows covers the inner half, leaving a 320-unit border in
	        	// c that separates the overlay from the page beneath.
	        	g2d.setStroke(new BasicStroke(640.0F));
	        	g2d.draw(box);

	        	g2d.setPaint(enabled ? new Color(7776151) : this.disabledColor);
	        	g2d.fill(box);
	        } else if(style == PDFA) {
	        	/** Background behind the letter A **/
	        	GeneralPath a = new GeneralPath();
	        	// The triangle is larger than the letter: its base spans 4480 to 10880 against the
	        	// A's 5120 to 10240, and its apex starts at 4480 against 5120. This leaves a
	        	// 640-unit band of c along the A's sides and top.
	        	a.moveTo(4480.0f, 10240.0f);
	        	a.lineTo(6720.0f, 4480.0f);
	        	a.lineTo(8640.0f, 4480.0f);
	        	a.lineTo(10880.0f, 10240.0f);
	        	a.closePath();
	        	
	        	Color c = PdfUtil.colorsMatch(g2d.getBackground(),
	        			Color.BLACK) ? Color.white : g2d.getBackground();
	        	
	        	// Uses the same background-or-white choice as the import overlay, and, like that
	        	// stroke, ignores the enabled flag.
	        	g2d.setPaint(c);
	        	g2d.fill(a);
	        	
	        	/** Hollow A **/
	        	GeneralPath hollow = new GeneralPath();
	        	hollow.moveTo(5120.0f, 10240.0f);
	        	hollow.lineTo(5760.0f, 10240.0f);
	        	hollow.lineTo(6320.0f, 8960.0f);
	        	hollow.lineTo(9040.0f, 8960.0f);
	        	hollow.lineTo(9600.0f, 10240.0f);
	        	hollow.lineTo(10240.0f, 10240.0f);
	        	hollow.lineTo(8000.0f, 5120.0f);
	        	hollow.lineTo(7360.0f, 5120.0f);
	        	hollow.closePath();
	        	// The counter is traced opposite to the outer outline, so the non-zero fill leaves
	        	// it empty and lets the band colour show through.
	        	hollow.moveTo(7680.0f, 5760.0f);
	        	hollow.lineTo(8760.0f, 8320.0f);
	        	hollow.lineTo(6600.0f, 8320.0f);
	        	hollow.closePath();
	        	
	        	// Unlike the band beneath it, this fill switches to disabledColor when the icon is
	        	// disabled.
	        	g2d.setPaint(enabled ? Color.BLACK : this.disabledColor);
	        	g2d.fill(hollow);
	        }
       	}
       	
       	//Reset the graphics context
        g2d.setTransform(states.pop());
        
    }

}
