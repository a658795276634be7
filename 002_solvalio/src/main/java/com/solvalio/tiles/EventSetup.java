/*
 * Fills an EventManager with handlers that pass each message to DebugLog with a prefix naming its
 * kind. Any handlers already there are replaced, the data fields are left as they are, and the
 * data argument is ignored.
 */
package com.solvalio.tiles;

import com.solvalio.util.DebugLog;

/**
 * The handlers a new codec starts with: messages go to the debug log, errors as warnings.
 */
class EventSetup {

	static void setDefaults(EventManager events) {
		events.infoHandler = new EventHandler() {
			@Override
			public void report(String message, Object data) {
				DebugLog.log("[INFO] " + message); //$NON-NLS-1$
			}
		};
		events.warningHandler = new EventHandler() {
			@Override
			public void report(String message, Object data) {
				DebugLog.log("[WARNING] " + message); //$NON-NLS-1$
			}
		};
		events.errorHandler = new EventHandler() {
			@Override
			public void report(String message, Object data) {
				DebugLog.warn("[ERROR] " + message); //$NON-NLS-1$
			}
		};
	}
}
