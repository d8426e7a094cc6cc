package de.ei.eas2.gui.partners;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Focus order given by the order of addComponent calls, closed by finish(). Components that cannot
 * take the focus at the moment (hidden, disabled, not focusable) are skipped; the order wraps
 * around at both ends.
 */
class MyFocusTraversalPolicy extends FocusTraversalPolicy {

	private List<Component> order = new ArrayList<>();

	private boolean finished = false;

	void addComponent(Component c) {
		if (finished) {
			throw new IllegalStateException("focus order already finished");
		}
		order.add(c);
	}

	/**
	 * Ends the list of components; the order cannot be changed afterwards.
	 */
	void finish() {
		// The list becomes unmodifiable, so it can no longer change by any route, not only through
		// addComponent.
		order = Collections.unmodifiableList(new ArrayList<>(order));
		finished = true;
	}

	@Override
	public Component getComponentAfter(Container root, Component c) {
		return step(indexOf(c), 1);
	}

	@Override
	public Component getComponentBefore(Container root, Component c) {
		int i = indexOf(c);
		// A component outside the order starts one past the end, so stepping back reaches the last
		// acceptable component; getComponentAfter starts at -1 and reaches the first.
		return step(i < 0 ? order.size() : i, -1);
	}

	@Override
	public Component getFirstComponent(Container root) {
		return step(-1, 1);
	}

	@Override
	public Component getLastComponent(Container root) {
		return step(order.size(), -1);
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return getFirstComponent(root);
	}

	/**
	 * Position of c in the order, also when c lies inside one of the listed components; -1 if not
	 * found.
	 */
	private int indexOf(Component c) {
		int i = order.indexOf(c);
		if (i >= 0) {
			return i;
		}
		for (int k = 0; k < order.size(); k++) {
			Component listed = order.get(k);
			// A component inside a listed container counts as that container, so Tab moves on past
			// the whole container.
			if (listed instanceof Container && SwingUtilities.isDescendingFrom(c, listed)) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * The next acceptable component from position start in direction dir (1 or -1), wrapping
	 * around; null if there is none.
	 */
	private Component step(int start, int dir) {
		int n = order.size();
		// k runs 1..n, so the start component itself is tried last. It is returned only when no
		// other component qualifies. An empty order gives null without reaching floorMod.
		for (int k = 1; k <= n; k++) {
			// floorMod keeps negative sums in range: start 0, dir -1, n 5 gives index 4.
			Component c = order.get(Math.floorMod(start + dir * k, n));
			if (c.isVisible() && c.isDisplayable() && c.isEnabled() && c.isFocusable()) {
				return c;
			}
		}
		return null;
	}
}
