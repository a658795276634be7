/*
 * Draws a film strip from eight round holes, a framed band with two arrows in fillColor, and a
 * second framed band plus a smaller frame in grayColor; disabledColor replaces both colours when
 * disabled. Shapes are laid out in an unrotated 0..10240 square and then turned a quarter turn.
 * Each transform state is pushed on a local list and popped in reverse, so the caller's transform
 * is back in place at the end.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class FilmStripIcon extends AbstractIcon {

    public FilmStripIcon(int size) {
        this.size = size;
    }

    @Override
    protected void drawIcon(Graphics2D g2, boolean enabled) {
        LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
        transforms.push(g2.getTransform());

        g2.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));

        transforms.push(g2.getTransform());
        // Maps (x, y) to (10240 - y, x), a quarter turn that keeps the 0..10240 square in place.
        // For example, the circles at y 9600 land in the column x 0..640, and those at y 0 land in
        // x 9600..10240.
        g2.transform(new AffineTransform(0f, 1f, -1f, 0f, 10240f, 0f));

        g2.setPaint(enabled ? fillColor : disabledColor);
        g2.fill(new Ellipse2D.Double(2560, 9600, 640, 640));
        g2.fill(new Ellipse2D.Double(3840, 9600, 640, 640));
        g2.fill(new Ellipse2D.Double(5120, 9600, 640, 640));
        g2.fill(new Ellipse2D.Double(6400, 9600, 640, 640));
        g2.fill(new Ellipse2D.Double(2560, 0, 640, 640));
        g2.fill(new Ellipse2D.Double(3840, 0, 640, 640));
        g2.fill(new Ellipse2D.Double(5120, 0, 640, 640));
        g2.fill(new Ellipse2D.Double(6400, 0, 640, 640));

        GeneralPath gp = new GeneralPath();
        gp.moveTo(7680, 0);
        gp.lineTo(10240, 0);
        gp.lineTo(10240, 10240);
        gp.lineTo(7680, 10240);
        gp.closePath();
        // Traced in the opposite direction to the outer rectangle, so GeneralPath's default
        // non-zero winding rule leaves this inner rectangle unfilled. This leaves a 640-wide
        // border (7680..8320 and 9600..10240).
        gp.moveTo(9600, 640);
        gp.lineTo(8320, 640);
        gp.lineTo(8320, 9600);
        gp.lineTo(9600, 9600);
        gp.closePath();
        // The two arrows point at (5120, 8960) and (5120, 1280); after the quarter turn these tips
        // sit at (1280, 5120) and (8960, 5120), so the arrows point left and right.
        gp.moveTo(3200, 7680);
        gp.lineTo(4480, 7680);
        gp.lineTo(4480, 6400);
        gp.lineTo(5760, 6400);
        gp.lineTo(5760, 7680);
        gp.lineTo(7040, 7680);
        gp.lineTo(5120, 8960);
        gp.closePath();
        gp.moveTo(4480, 2560);
        gp.lineTo(3200, 2560);
        gp.lineTo(5120, 1280);
        gp.lineTo(7040, 2560);
        gp.lineTo(5760, 2560);
        gp.lineTo(5760, 3840);
        gp.lineTo(4480, 3840);
        gp.closePath();
        g2.fill(gp);

        gp = new GeneralPath();
        gp.moveTo(0, 0);
        gp.lineTo(2560, 0);
        gp.lineTo(2560, 10240);
        gp.lineTo(0, 10240);
        gp.closePath();
        gp.moveTo(1920, 640);
        gp.lineTo(640, 640);
        gp.lineTo(640, 9600);
        gp.lineTo(1920, 9600);
        gp.closePath();
        // This frame is filled after the first path, so where it overlaps the band at x
        // 7680..10240 it paints grayColor over fillColor.
        gp.moveTo(7680, 3200);
        gp.lineTo(10240, 3200);
        gp.lineTo(10240, 7040);
        gp.lineTo(7680, 7040);
        gp.closePath();
        gp.moveTo(9600, 3840);
        gp.lineTo(8320, 3840);
        gp.lineTo(8320, 6400);
        gp.lineTo(9600, 6400);
        gp.closePath();
        g2.setPaint(enabled ? grayColor : disabledColor);
        g2.fill(gp);

        // The first pop returns to the 0.1-scaled state and the second returns to the caller's
        // original transform.
        g2.setTransform(transforms.pop());
        g2.setTransform(transforms.pop());
    }

}
