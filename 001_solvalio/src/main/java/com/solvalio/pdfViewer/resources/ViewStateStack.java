package com.solvalio.pdfViewer.resources;

import java.util.Stack;

/**
 * Keeps the current graphics state plus a stack of saved copies.
 */
public class ViewStateStack {
	private Stack stateStack = new Stack();
	private GraphicsState currentState;

	public ViewStateStack (GraphicsState state) {
		// create default graphics state if one isn't provided
		if (state == null) {
			currentState = new GraphicsState ();
		} else {
			currentState = (GraphicsState)state.clone();
		}
	}

	public void saveState() {
		// Pushes a clone so later changes to the current state do not alter the saved one.
		stateStack.push( currentState.clone() );
	}

	public void restoreState() {
		// Restoring with nothing saved resets to a default state instead of failing.
		if (stateStack.size() > 0) {
			currentState = (GraphicsState)stateStack.pop();
		} else {
			// nothing saved; fall back to a default state
			currentState = new GraphicsState();
		}
	}

	public GraphicsState currentState() {
		return currentState;
	}
		
}
