package com.solvalio.pdf.annotations.text;

/**
 * Marks a comment tree entry (an annotation) that stays in the tree when its page's
 * comments are cleared.
 */
public interface PersistentAnnotation {
}
