/*
 * A callback for one kind of codec message, stored in an EventManager.
 */
package com.solvalio.tiles;

/**
 * Receives the messages of a codec: information, warnings or errors, with the data given when the
 * handler was set.
 */
public interface EventHandler {
	void report(String message, Object data);
}
