/*
 * A Swing border that draws dashed lines of a single color along all four edges of a component.
 * The dashes are 4-pixel segments separated by equal gaps.
 */
package com.solvalio.pdf.annotations.support;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

class PatternBorder implements Border {

    int thickness = 1;
    int dashWidth = 4;
    int dashHeight = 4;
    Color color;
    
    /**
     * Create a dotted black border.
     *
     */
    public PatternBorder() {
        this(Color.black);
    }
    
    /**
     * Create a dotted border.
     *
     */
    public PatternBorder(Color color) {
        this.color = color;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        
        Insets borderInsets = getBorderInsets(c);
        
        g.setColor(color);
        // The dash count is rounded down, and only even slots are painted, so dashes alternate
        // with gaps. For width 20, count is 5, and dashes start at x, x+8 and x+16.
        int count = Math.round(width / dashWidth);
    
        for (int i = 0; i <= count; i += 2) {
            g.fillRect(x + (i * dashWidth), y, dashWidth, thickness);
            // The bottom dash row starts at height minus the bottom inset, so it lies inside the
            // insets returned by getBorderInsets.
            g.fillRect(x + (i * dashWidth), y + height - borderInsets.bottom, dashWidth, thickness);
        }
        
        count = Math.round(height / dashHeight);
        
        for (int i = 0; i <= count; i += 2) {
            g.fillRect(x, y + (i * dashHeight), thickness, dashHeight);
            g.fillRect(x + width - borderInsets.right, y + (i * dashHeight), thickness, dashHeight);
        }
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(thickness, thickness, thickness, thickness);
    }

    public boolean isBorderOpaque() {
        // Returns false because the gaps between dashes are left unpainted.
        return false;
    }


}
