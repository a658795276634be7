package com.solvalio.pdf.annotations.text;

/**
 * Marks a comment tree entry (an annotation's group) that stays in the tree when its page's
 * comments are cleared.
 */
public interface PersistentGroup {
}
