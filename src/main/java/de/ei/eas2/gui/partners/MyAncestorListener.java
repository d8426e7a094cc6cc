package de.ei.eas2.gui.partners;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives the focus to the first component of a panel's focus order whenever the panel becomes
 * visible, e.g. when its dialog opens or its tab is selected.
 */
class MyAncestorListener implements AncestorListener {

	private final JComponent panel;

	MyAncestorListener(JComponent panel) {
		this.panel = panel;
	}

	/**
	 * Runs each time the panel is added to a shown hierarchy or becomes visible again, so the
	 * focus moves back on each opening.
	 */
	@Override
	public void ancestorAdded(AncestorEvent event) {
		// later, so that the window is shown and can take the focus
		SwingUtilities.invokeLater(() -> {
			FocusTraversalPolicy policy = panel.getFocusTraversalPolicy();
			// Focus is requested only if the panel has a policy of its own and that policy finds
			// an acceptable component.
			Component first = policy == null ? null : policy.getDefaultComponent(panel);
			if (first != null) {
				first.requestFocusInWindow();
			}
		});
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
		// nothing to do
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
		// nothing to do
	}
}
