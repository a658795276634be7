/*
 * Helpers that run test code on the Swing event thread, pass its result or exception back to the
 * calling thread, and poll all windows for a showing component of a type.
 */
package com.solvalio.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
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
		// invokeAndWait returns only after maker ran, so the value set on the event thread is
		// there to read; the AtomicReference carries it across threads.
		SwingUtilities.invokeAndWait(() -> made.set(maker.get()));
		return made.get();
	}

	/** A step that may throw, run by {@link #run}. */
	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step on the EDT and throws on the test's thread what it threw. */
	public static void run(Step step) throws Exception {
		// An array holder, since the lambda cannot assign a local; only Exception is caught here,
		// anything else reaches the caller through invokeAndWait.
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

	/** The first showing component of the type in any window, waited for up to 10 seconds */
	public static Component find(Class<?> type) throws Exception {
		// 100 tries with a 100 ms sleep after each miss.
		for (int tries = 0; tries < 100; tries++) {
			Component[] found = new Component[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (found[0] == null)
						found[0] = find(w, type);
			});
			if (found[0] != null)
				return found[0];
			Thread.sleep(100);
		}
		return null;
	}

	private static Component find(Component c, Class<?> type) {
		// Depth first, so the first showing match in component order wins.
		if (type.isInstance(c) && c.isShowing())
			return c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Component f = find(k, type);
				if (f != null)
					return f;
			}
		return null;
	}
}
