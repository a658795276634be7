/*
 * Pairs each message kind with a handler and its data; all are null until set, for example by
 * EventSetup.
 */
package com.solvalio.tiles;

/**
 * The message handlers of a codec and the data each is called with.
 */
public class EventManager {
	EventHandler infoHandler;
	Object infoData;
	EventHandler warningHandler;
	Object warningData;
	EventHandler errorHandler;
	Object errorData;
}
