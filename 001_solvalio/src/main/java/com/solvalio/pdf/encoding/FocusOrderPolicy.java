/*
 * Provides an AWT focus traversal policy and a helper that puts components in a form's widget
 * order. The policy walks a container tree with a recursive search. Forward moves take children
 * from the highest index down and test a container before its children. Backward moves take
 * children from index 0 up and test the container after them. Both searches set a single static
 * found flag once the current component is passed, then return the next accepted component. If the
 * flag is set but nothing follows, traversal wraps into a neighboring sibling of the cycle root.
 */
package com.solvalio.pdf.encoding;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;
import java.util.Arrays;
import java.util.Vector;

import com.solvalio.pdf.form.acroform.AcroFormImpl;

public class FocusOrderPolicy extends ContainerOrderFocusTraversalPolicy {
	/**
	 * Only its class is used: accept rejects every component of exactly this class.
	 */
	private Container container;

	public FocusOrderPolicy(Container container) {
		this.container = container;
	}
	
	/**
	 * Returns a new Vector with the components named in the form's widget list first, in widget
	 * order, then the rest in their original order; a null form returns the input Vector itself.
	 * Example: comps [a,b,c] and widgets [c,x,a] give [c,a,b].
	 */
	public static Vector sortByOrder(Vector comps, AcroFormImpl form){
		
		if( form == null )
			return comps;
		
		Vector ordered = form.getWidgets();
		Vector newComps = new Vector();
		// Each match is removed from the clone, so what is left is the unmatched tail, and the
		// caller's Vector stays unchanged.
		Vector oldComps = (Vector)comps.clone();
		
		for (int i = 0; i < ordered.size(); i++){
			Object widget = ordered.get(i);
			int index = oldComps.indexOf(widget);
			if( index != -1 ){
				oldComps.remove(index);
				newComps.add(widget);
			}
		}
		
		newComps.addAll(oldComps);
		
		return newComps;
	}
	
	/**
	 * Returns the component after aComponent, or null when aComponent is not reached in the
	 * visible, displayable tree of focusCycleRoot.
	 */
	public Component getComponentAfter(java.awt.Container focusCycleRoot, java.awt.Component aComponent) {
		if (focusCycleRoot == null || aComponent == null) {
			throw new IllegalArgumentException("focusCycleRoot and aComponent cannot be null");
		} else if (!aComponent.isFocusCycleRoot(focusCycleRoot)) {
			throw new IllegalArgumentException("focusCycleRoot is not a focus cyle root of aComponent");
		} else {
			// The tree lock keeps the hierarchy from changing during the recursive walk.
			synchronized (focusCycleRoot.getTreeLock()) {

				// Start traversal
				state.found = false;
				// The flag was reset just above because one static object is shared by every
				// instance and call; the search sets it once aComponent is passed.
				Component comp = searchForwardFrom(focusCycleRoot, aComponent, state);
				if (comp != null)
					return comp;

				// Wrap
				if (state.found) {
					// aComponent was passed but nothing acceptable followed it, so focus moves
					// into the sibling after the cycle root.
					comp = getFirstInNextSibling(focusCycleRoot);
					return comp;
				} else {
					return null;
				}
			}
		}
	}
	
	/**
	 * With no parent, falls back to the root's first component. Otherwise takes the sibling after
	 * the root, wrapping to index 0 when the root is last, and descends into it only if it is a
	 * Container; any other sibling also falls back to the root's first component.
	 */
	private Component getFirstInNextSibling(Container focusCycleRoot) {
		Component component = focusCycleRoot;
		if (component.getParent() == null)
			return this.getDefaultComponent(focusCycleRoot);

		Component[] children = component.getParent().getComponents();

		if (children != null && children.length > 0) {

			Vector vector = new Vector(Arrays.asList(children));

			int index = vector.indexOf(component);
			// Starting from the first child makes the last sibling wrap around to the start.
			Component nextSibling = (Component) vector.get(0);
			if (index+1 < vector.size())
				nextSibling = (Component) vector.get(index + 1);

			if (nextSibling instanceof Container) {
				return getFirstComponent((Container) nextSibling);
			}
		}

		return getDefaultComponent(focusCycleRoot);
	}

	/**
	 * Backward counterpart of getFirstInNextSibling: takes the sibling before the root, wrapping
	 * to the last child when the root is first, and returns that sibling's last component if it is
	 * a Container.
	 */
	private Component getLastInPreviousSibling(Container focusCycleRoot) {
		Component component = focusCycleRoot;
		if (component.getParent() == null)
			return this.getDefaultComponent(focusCycleRoot);

		Component[] children = component.getParent().getComponents();

		if (children != null && children.length > 0) {

			Vector vector = new Vector(Arrays.asList(children));

			int index = vector.indexOf(component);
			Component nextSibling = (Component) vector.get(vector.size() - 1);
			if (index - 1 >= 0)
				nextSibling = (Component) vector.get(index - 1);

			if (nextSibling instanceof Container) {
				return getLastComponent((Container) nextSibling);
			}
		}

		return getDefaultComponent(focusCycleRoot);
	}

	/**
	 * Carried through the recursion; found becomes true once the base component has been passed.
	 */
	private static class TraversalState {
		boolean found = false;
	}

	/**
	 * One instance for the whole class, shared by every policy object and both directions.
	 */
	public static final TraversalState state = new TraversalState();

	/**
	 * Before the base is found, this walk only looks for it; after that, it returns the first
	 * accepted component, which can be a container on entry to a later subtree. It returns null
	 * when nothing acceptable follows, leaving found set so the caller wraps.
	 */
	private Component searchForwardFrom(Container rootContainer, Component baseComponent, TraversalState state) {

		// A hidden or undisplayable subtree is skipped, even if it holds the base, in which case
		// found stays false and the caller returns null.
		if (!rootContainer.isVisible() || !rootContainer.isDisplayable()) {
			return null;
		}

		// In forward order a container comes before its children, so it is tested on entry.
		if (state.found) {
			if (accept(rootContainer))
				return rootContainer;
		} else if (rootContainer == baseComponent) {
			state.found = true;
		}
		for (int i = rootContainer.getComponentCount() - 1; i >= 0; i--) {
			Component component = rootContainer.getComponent(i);
			// Only plain containers are recursed into; a nested focus cycle root is handled as a
			// leaf and entered through its own policy below.
			if (component instanceof Container && !((Container) component).isFocusCycleRoot()) {
				Component comp = searchForwardFrom((Container) component, baseComponent, state);
				if (comp != null)
					return comp;
			} else {
				if (state.found) {
					if (accept(component))
						return component;
				} else if (component == baseComponent) {
					state.found = true;
				}
			}
			// Reached for a leaf that was not accepted or was the base itself: a focus cycle root
			// at or after the base hands focus to its own policy's default component.
			if (state.found) {
				// if component is a focus cycle root check it's default component
				if (component instanceof Container && ((Container) component).isFocusCycleRoot()) {
					Container foren = (Container) component;
					FocusTraversalPolicy foretravpol = foren.getFocusTraversalPolicy();
					Component compo = foretravpol.getDefaultComponent(foren);
					if (compo != null)
						return compo;
				}

			}
		}
		return null;

	}

	/**
	 * Backward counterpart of getComponentAfter, using searchBackwardFrom and wrapping to the last
	 * component of the previous sibling.
	 */
	public Component getComponentBefore(java.awt.Container focusCycleRoot, java.awt.Component aComponent) {

		if (focusCycleRoot == null || aComponent == null) {
			throw new IllegalArgumentException("focusCycleRoot and aComponent cannot be null");
		} else if (!aComponent.isFocusCycleRoot(focusCycleRoot)) {
			throw new IllegalArgumentException("focusCycleRoot is not a focus cyle root of aComponent");
		} else {

			synchronized (focusCycleRoot.getTreeLock()) {

				// Start traversal
				state.found = false;
				Component comp = searchBackwardFrom(focusCycleRoot, aComponent, state);
				if (comp != null)
					return comp;

				// Wrap
				if (state.found) {
					comp = getLastInPreviousSibling(focusCycleRoot);
					return comp;
				} else {
					return null;
				}
			}

		}
	}

	/**
	 * The base is matched before recursion, so when the base is a container its own subtree is
	 * skipped and the search goes on with the siblings after it.
	 */
	private Component searchBackwardFrom(Container rootContainer, Component baseComponent, TraversalState state) {
		if (!rootContainer.isVisible() || !rootContainer.isDisplayable()) {
			return null;
		}
		for (int i = 0; i < rootContainer.getComponentCount(); i++) {
			Component component = rootContainer.getComponent(i);
			if (component == baseComponent) {
				// base component was found
				state.found = true;
			} else if (component instanceof Container && !((Container) component).isFocusCycleRoot()) {
				Component comp = searchBackwardFrom((Container) component, baseComponent, state);
				if (comp != null)
					return comp;
			} else {
				if (state.found) {
					if (accept(component))
						return component;
				}
			}
		}
		// In backward order the container comes after all its children, so it is tested only here.
		if (state.found) {
			if (accept(rootContainer))
				return rootContainer;
		} else if (rootContainer == baseComponent) {
			state.found = true;
		}

		return null;
	}

	/**
	 * Returns the root itself if accepted, otherwise the first accepted descendant with children
	 * taken from the highest index down, matching the forward order. Returns null for a hidden or
	 * undisplayable root, or when nothing is accepted.
	 */
	public Component getFirstComponent(java.awt.Container focusCycleRoot) {

		if (focusCycleRoot == null) {
			throw new IllegalArgumentException("focusCycleRoot cannot be null");
		} else {
 			synchronized (focusCycleRoot.getTreeLock()) {

				if (!focusCycleRoot.isVisible() || !focusCycleRoot.isDisplayable()) {
					return null;
				}
				// if container is accepted, return it
				if (accept(focusCycleRoot)) {
					return focusCycleRoot;
				}

				for (int i = focusCycleRoot.getComponentCount() - 1; i >= 0; i--) {
					Component component = focusCycleRoot.getComponent(i);
					if (component instanceof Container && !((Container) component).isFocusCycleRoot()) {
						Component comp = getFirstComponent((Container) component);
						if (comp != null)
							return comp;
					} else {
						if (accept(component))
							return component;
					}
				}

				return null;
			}
		}

	}

	/**
	 * Opposite of getFirstComponent: children from index 0 up, then the root itself last, matching
	 * the backward order.
	 */
	public Component getLastComponent(java.awt.Container focusCycleRoot) {
		if (focusCycleRoot == null) {
			throw new IllegalArgumentException("focusCycleRoot cannot be null");
		} else {
			synchronized (focusCycleRoot.getTreeLock()) {

				if (!focusCycleRoot.isVisible() || !focusCycleRoot.isDisplayable()) {
					return null;
				}
				for (int i = 0; i < focusCycleRoot.getComponentCount(); i++) {
					Component component = focusCycleRoot.getComponent(i);
					if (component instanceof Container && !((Container) component).isFocusCycleRoot()) {
						Component comp = getLastComponent((Container) component);
						if (comp != null)
							return comp;
					} else {
						if (accept(component))
							return component;
					}
				}

				// if container is accepted, return it
				if (accept(focusCycleRoot)) {
					return focusCycleRoot;
				}

				return null;
			}
		}

	}

	public Component getDefaultComponent(java.awt.Container focusCycleRoot) {

		return getFirstComponent(focusCycleRoot);
	}	
	
	/**
	 * Rejects exact-class matches with the constructor's container (subclasses pass), then any
	 * hidden, undisplayable, unfocusable or disabled component. Windows pass outright. For other
	 * components, a disabled heavyweight ancestor up to the nearest Window rejects them, while
	 * disabled lightweight ancestors do not.
	 */
	protected boolean accept(Component comp) {
		if (comp.getClass() == this.container.getClass()) {
			return false;
		}
		if (!(comp.isVisible() && comp.isDisplayable() && comp.isFocusable() && comp.isEnabled())) {
			return false;
		}
		if (comp instanceof Window) {
			return true;
		}

		if (!(comp instanceof Window)) {
			Container parent = comp.getParent();
			while (parent != null) {
				if (!parent.isEnabled() && !parent.isLightweight()) {
					return false;
				}
				if (parent instanceof Window) {
					break;
				}

				parent = parent.getParent();
			}
		}
		return true;
	}
}
