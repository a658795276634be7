/*
 * Configures each Rhino context that this factory makes for document scripts.
 */
package com.solvalio.pdf.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The context factory installed for document scripts: interpreted mode at the ES6 language
 * level.
 */
public class QJavaScriptContextFactory extends ContextFactory {

	@Override
	protected Context makeContext() {
		Context cx = super.makeContext();
		cx.setLanguageVersion(Context.VERSION_ES6);
		// Level -1 runs scripts in Rhino's interpreter instead of compiling them to bytecode.
		cx.setOptimizationLevel(-1);
		return cx;
	}
}
