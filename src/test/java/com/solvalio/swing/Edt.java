package com.solvalio.swing;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Builds a Swing component on the EDT, as Swing wants: a bean built on the test's thread sizes its
 * tool bar buttons there while the EDT runs the revalidations its constructor hands on, and a
 * button can be left with a maximum size set to nothing, which a later layout trips over.
 */
public final class Edt {

	private Edt() {
	}

	public static <T> T make(Supplier<T> maker) throws Exception {
		AtomicReference<T> made = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> made.set(maker.get()));
		return made.get();
	}

	/** A step that may throw, run by {@link #run}. */
	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step on the EDT and throws on the test's thread what it threw. */
	public static void run(Step step) throws Exception {
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}
}
