package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.form.AcroForm;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Window;
import java.util.Arrays;
import java.util.Vector;

public class AnnotationFocusPolicy extends ContainerOrderFocusTraversalPolicy {

	/**
	 * State object shared in getComponentAfter and getComponentBefore.
	 */
	private static class FocusState {
		boolean reached = false;
	}

	private Container root;

	/**
	 * One shared instance for every policy object. Each search resets reached and runs under the
	 * tree lock of the cycle root passed in, so searches under different roots can still touch it
	 * at once.
	 */
	public static final FocusState state = new FocusState();

	/**
	 * Construct the focus traversal policy
	 * 
	 * @param root
	 *            The root component that will have it's children traversed.
	 */
	public AnnotationFocusPolicy(Container root) {
		this.root = root;
	}

	/**
	 * Sort/Arrange form annotations
	 * 
	 * @param vis
	 *            Vector of all annotations
	 * @param acroform
	 *            AcroForm object for these formWidgets
	 * @param refon
	 *            passed on to the AcroForm when arranging the widgets
	 * @param pagenum
	 * @return vector of the non-widget annotations followed by the widgets
	 *         as arranged by the AcroForm
	 */
	public static Vector<Annotation> arrangeAnnotations(Vector<Annotation> vis, AcroForm acroform, String refon,
			int pagenum) {
		if (acroform == null)
			return vis;

		Vector<FormWidget> wv = new Vector<FormWidget>();
		Vector<Annotation> av = new Vector<Annotation>();

		// Splits widgets from other annotations while keeping each group in its original relative
		// order.
		for (int aa = 0; aa < vis.size(); aa++)
			if (vis.get(aa) instanceof FormWidget)
				wv.add((FormWidget) vis.get(aa));
			else
				av.add(vis.get(aa));

		// With no widgets there is nothing to reorder, so the original vector object is returned
		// rather than a copy.
		if (wv.size() == 0)
			return vis;

		Vector<Annotation> a = acroform.arrangeWidgets(wv, refon, pagenum);
		// Non-widget annotations are put in front of the arranged widgets, so they always come
		// first in traversal.
		a.addAll(0, av);
		return a;
	}

	@Override
	public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {

		if (focusCycleRoot == null || aComponent == null) {
			throw new IllegalArgumentException("focusCycleRoot and aComponent cannot be null");
		}

		if (!aComponent.isFocusCycleRoot(focusCycleRoot)) {
			throw new IllegalArgumentException("focusCycleRoot is not a focus cyle root of aComponent");
		}

		
		synchronized (focusCycleRoot.getTreeLock()) {
			state.reached = false;

			Component retVal = searchForward(focusCycleRoot, aComponent, state);
			
			if (retVal != null)
				return retVal;
			else if (state.reached)
				return getSiblingAfter(focusCycleRoot);
			else
				return null;
		}
	}
	
	/**
	 * Moves focus into the sibling that follows this cycle root in its parent, wrapping to index 0
	 * at the end. It returns the first component of that sibling. With no parent, no siblings or a
	 * non-container sibling, it falls back to the first component of this root.
	 */
	private Component getSiblingAfter(Container focusCycleRoot) {
		if (focusCycleRoot.getParent() != null) {
			Component[] siblings = focusCycleRoot.getParent().getComponents();

			if (siblings != null && siblings.length > 0) {
				Vector<Component> sibs = new Vector<Component>(Arrays.asList(siblings));
				int idx = sibs.indexOf(focusCycleRoot);
				Component ret = sibs.get(0);
				if (idx + 1 < sibs.size())
					ret = sibs.get(idx + 1);
				if (ret instanceof Container)
					return getFirstComponent((Container) ret);
			}
		}
		
		return getDefaultComponent(focusCycleRoot);
	}
	
	/**
	 * Mirror of getSiblingAfter. It takes the preceding sibling, wraps to the last one at index 0,
	 * and returns that sibling's last component.
	 */
	private Component getSiblingBefore(Container focusCycleRoot) {
		if (focusCycleRoot.getParent() != null) {
			Component[] siblings = focusCycleRoot.getParent().getComponents();

			if (siblings != null && siblings.length > 0) {
				Vector<Component> sibs = new Vector<Component>(Arrays.asList(siblings));
				int idx = sibs.indexOf(focusCycleRoot);
				Component ret = sibs.get(sibs.size() - 1);
				if (idx - 1 >= 0)
					ret = sibs.get(idx - 1);
				if (ret instanceof Container)
					return getLastComponent((Container) ret);
			}
		}
		
		return getDefaultComponent(focusCycleRoot);
	}

	/*
	 * Here we do a reverse depth-first search. If we hit a container before
	 * we've reached 'aComponent,' we need to search that container's children
	 * too because we haven't hit our target component yet.
	 */
	private Component searchForward(Container cont, Component target, FocusState state) {
		if (!cont.isVisible() || !cont.isDisplayable())
			return null;

		if (state.reached) {
			if (accept(cont)) {
				return cont;
			}
		} else if (cont == target) {
			state.reached = true;
		}

		// Children are walked from the last index down to 0, so "after" in this policy means the
		// component added earlier. A container that is not its own focus cycle root is searched in
		// place instead of being tested as a single stop.
		for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
			Component comp = cont.getComponent(i);

			if (comp instanceof Container && !((Container) comp).isFocusCycleRoot()) {
				Component ret = searchForward((Container) comp, target, state);
				
				if (ret != null) {
					return ret;
				}
			} else if (state.reached) {
				if (accept(comp)) {
					return comp;
				}
			} else if (comp == target) {
				state.reached = true;
			}

			/*
			 * If we reached the target component, trigger a recursive search in
			 * the new focus cycle root to get the first component after
			 * 'aComponent.'
			 */
			if (state.reached && comp instanceof Container && ((Container) comp).isFocusCycleRoot()) {
				Container root = (Container) comp;
				Component foo = root.getFocusTraversalPolicy().getDefaultComponent(root);

				if (foo != null) {
					return foo;
				}
			}
		}

		return null;
	}

	@Override
	public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
		if (focusCycleRoot == null || aComponent == null) {
			throw new IllegalArgumentException("focusCycleRoot and aComponent cannot be null");
		}

		if (!aComponent.isFocusCycleRoot(focusCycleRoot)) {
			throw new IllegalArgumentException("focusCycleRoot is not a focus cyle root of aComponent");
		}

		synchronized (focusCycleRoot.getTreeLock()) {
			state.reached = false;

			Component retVal = searchBackward(focusCycleRoot, aComponent, state);
			
			if (retVal != null)
				return retVal;
			else if (state.reached)
				return getSiblingBefore(focusCycleRoot);
			else
				return null;
		}
	}

	/*
	 * Here we do a depth-first search in container order. Once the target
	 * item has been reached, the next acceptable component found is returned;
	 * the container itself is checked after its children.
	 */
	private Component searchBackward(Container cont, Component target, FocusState state) {
		if (!cont.isVisible() || !cont.isDisplayable())
			return null;

		// This search runs in ascending index order, the reverse of searchForward. The container
		// is only tested after all of its children.
		for (int i = 0; i < cont.getComponentCount(); i++) {
			Component comp = cont.getComponent(i);

			// The target is matched before the container test, so if the target is a container,
			// its own children are skipped.
			if (comp == target) {
				state.reached = true;
			} else if (comp instanceof Container && !((Container) comp).isFocusCycleRoot()) {
				Component ret = searchBackward((Container) comp, target, state);
				
				if (ret != null) {
					return ret;
				}
			} else if (state.reached) {
				if (accept(comp)) {
					return comp;
				}
			}
		}

		if (state.reached) {
			if (accept(cont)) {
				return cont;
			}
		} else if (cont == target) {
			state.reached = true;
		}

		return null;
	}

	@Override
	public Component getFirstComponent(Container focusCycleRoot) {
		if (focusCycleRoot == null) {
			throw new IllegalArgumentException("focusCycleRoot cannot be null");
		}

		synchronized (focusCycleRoot.getTreeLock()) {
			if (!focusCycleRoot.isVisible() || !focusCycleRoot.isDisplayable()) {
				return null;
			}

			if (accept(focusCycleRoot)) {
				return focusCycleRoot;
			}

			// Descending order matches searchForward, so the first component is the one with the
			// highest index. The root itself is preferred over any child.
			for (int i = focusCycleRoot.getComponentCount() -1; i >= 0; i--) {
				Component comp = focusCycleRoot.getComponent(i);

				if (comp instanceof Container && !((Container) comp).isFocusCycleRoot()) {
					Component foo = getFirstComponent((Container) comp);

					if (foo != null) {
						return foo;
					}
				} else {
					if (accept(comp)) {
						return comp;
					}
				}
			}
		}

		return null;
	}

	@Override
	public Component getLastComponent(Container focusCycleRoot) {
		if (focusCycleRoot == null) {
			throw new IllegalArgumentException("focusCycleRoot cannot be null");
		}

		synchronized (focusCycleRoot.getTreeLock()) {
			if (!focusCycleRoot.isVisible() || !focusCycleRoot.isDisplayable()) {
				return null;
			}

			// Ascending order matches searchBackward, and the root is only tried after its
			// children.
			for (int i = 0; i < focusCycleRoot.getComponentCount(); i++) {
				Component comp = focusCycleRoot.getComponent(i);

				if (comp instanceof Container && !((Container) comp).isFocusCycleRoot()) {
					Component foo = getLastComponent((Container) comp);

					if (foo != null) {
						return foo;
					}
				} else {
					if (accept(comp)) {
						return comp;
					}
				}
			}

			if (accept(focusCycleRoot)) {
				return focusCycleRoot;
			}
		}

		return null;
	}

	@Override
	public Component getDefaultComponent(Container focusCycleRoot) {
		return getFirstComponent(focusCycleRoot);
	}

	@Override
	protected boolean accept(Component aComponent) {
		// Any component of the same class as the root container is never a focus stop. This keeps
		// nested viewers of that class out of the traversal.
		if (aComponent.getClass() == root.getClass())
			return false;

		if (!aComponent.isVisible() || !aComponent.isDisplayable() || !aComponent.isFocusable() || !aComponent.isEnabled()) {
			return false;
		}

		boolean retVal = false;

		if (aComponent instanceof Window) {
			retVal = true;
		} else {

			/*
			 * Walk up the ancestors up to the window; the component is
			 * rejected only if one of them is both disabled and heavyweight.
			 */
			Container cont = aComponent.getParent();
			// Only disabled heavyweight ancestors block a component. Disabled lightweight
			// ancestors do not. The walk stops at the first Window.
			while (cont != null) {
				if (!cont.isEnabled() && !cont.isLightweight()) {
					return false;
				} else if (cont instanceof Window) {
					break;
				}

				cont = cont.getParent();
			}
			retVal = true;
		}

		return retVal;
	}
}
