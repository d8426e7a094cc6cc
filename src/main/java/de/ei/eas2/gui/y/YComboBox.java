package de.ei.eas2.gui.y;

import javax.swing.JComboBox;

/**
 * Combo box that remembers which index was selected before the latest selection, so that action
 * listeners can see where a change came from.
 */
public class YComboBox<E> extends JComboBox<E> {

	private static final long serialVersionUID = 1L;

	private int previouslySelectedIndex = -1;

	public YComboBox(E[] items) {
		super(items);
	}

	/**
	 * Records the current index before the selection changes; every selection (by index, by item,
	 * by the user) goes through here before the listeners are told.
	 */
	@Override
	public void setSelectedItem(Object item) {
		// Read before super changes the selection, since super tells the listeners; read
		// afterwards it would already be the new index. Selecting the same item again sets it to
		// the current index.
		previouslySelectedIndex = getSelectedIndex();
		super.setSelectedItem(item);
	}

	/**
	 * @return the index that was selected before the latest selection, -1 if there was none
	 */
	public int getPreviouslySelectedIndex() {
		return previouslySelectedIndex;
	}
}
