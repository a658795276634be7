package com.solvalio.pdf.content.commands;

/**
 * An entry of an ExtGState dictionary as read for a gs operator (line width, alpha, blend mode,
 * soft mask...). The gs command keeps them in the dictionary's order.
 */
public interface GraphicsStateParameter {
}
