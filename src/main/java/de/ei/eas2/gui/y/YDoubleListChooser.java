package de.ei.eas2.gui.y;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two lists side by side with buttons to move the selected entries from one to the other: the
 * left list holds the chosen entries, the right one those still available. Both lists are copied,
 * so the lists passed in are never changed.
 */
public class YDoubleListChooser<T> extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * How {@link YDoubleListChooser#setLeftContent(List, SetMode)} treats the right list
	 */
	public enum SetMode {
		/** entries put on the left side are taken out of the right side */
		REMOVE_FROM_OTHER_SIDE
	}

	private final DefaultListModel<T> leftModel = new DefaultListModel<>();
	private final DefaultListModel<T> rightModel = new DefaultListModel<>();
	private final JList<T> leftList = new JList<>(leftModel);
	private final JList<T> rightList = new JList<>(rightModel);
	private final JScrollPane leftScroll = new JScrollPane(leftList);
	private final JScrollPane rightScroll = new JScrollPane(rightList);
	private final JButton btnToLeft = new JButton("<");
	private final JButton btnToRight = new JButton(">");

	/** Order of the right side, as first given; entries moved back return to their place */
	private final List<T> rightOrder;

	/**
	 * @param width  preferred width of each list
	 * @param height preferred height of each list
	 */
	public YDoubleListChooser(List<T> left, List<T> right, int width, int height) {
		// Copied, so later changes to the caller's list do not change the ranks.
		rightOrder = new ArrayList<>(right);
		left.forEach(leftModel::addElement);
		right.forEach(rightModel::addElement);

		leftScroll.setPreferredSize(new Dimension(width, height));
		rightScroll.setPreferredSize(new Dimension(width, height));
		// Entries moved left are appended in selection order and not sorted, so the left side
		// keeps the order chosen.
		btnToLeft.addActionListener(e -> move(rightList, rightModel, leftModel));
		btnToRight.addActionListener(e -> {
			move(leftList, leftModel, rightModel);
			// Only the right side is put back in order after a move.
			sortRight();
		});

		JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 5));
		buttons.add(btnToLeft);
		buttons.add(btnToRight);
		JPanel buttonColumn = new JPanel();
		buttonColumn.add(buttons);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(leftScroll);
		add(buttonColumn);
		add(rightScroll);
	}

	public void setBorderTitle(String title) {
		setBorder(BorderFactory.createTitledBorder(title));
	}

	public void setLeftBorderTitle(String title) {
		leftScroll.setBorder(BorderFactory.createTitledBorder(title));
	}

	public void setRightBorderTitle(String title) {
		rightScroll.setBorder(BorderFactory.createTitledBorder(title));
	}

	/**
	 * Replaces the entries of the left side; the right side stays as it is.
	 */
	public void setLeftContent(List<T> content) {
		leftModel.clear();
		content.forEach(leftModel::addElement);
	}

	/**
	 * Replaces the entries of the left side and treats the right side as the mode says.
	 */
	public void setLeftContent(List<T> content, SetMode mode) {
		setLeftContent(content);
		if (mode == SetMode.REMOVE_FROM_OTHER_SIDE) {
			// removeElement takes out only the first equal entry, once per entry given; entries
			// not on the right are ignored. The right side is not re-sorted.
			content.forEach(rightModel::removeElement);
		}
	}

	/**
	 * @return a copy of the entries of the left side, in their order
	 */
	public Iterable<T> getLeftContent() {
		return new ArrayList<>(Collections.list(leftModel.elements()));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		leftList.setEnabled(enabled);
		rightList.setEnabled(enabled);
		btnToLeft.setEnabled(enabled);
		btnToRight.setEnabled(enabled);
	}

	/**
	 * Moves the selected entries of one list to the end of the other.
	 */
	private static <T> void move(JList<T> from, DefaultListModel<T> fromModel, DefaultListModel<T> toModel) {
		// The selected values are read once before removing, because removing shifts the indices.
		// With equal entries, the first equal one is removed, not necessarily the selected one.
		for (T item : from.getSelectedValuesList()) {
			fromModel.removeElement(item);
			toModel.addElement(item);
		}
		// Clearing avoids a selection left on indices whose entries have moved.
		from.clearSelection();
	}

	/**
	 * Puts the right side back into its first order; unknown entries go to the end.
	 */
	private void sortRight() {
		List<T> items = Collections.list(rightModel.elements());
		// The sort is stable, so unknown entries (all MAX_VALUE) keep their current order. First
		// order [a, b, c] and right side [c, x, a] give [a, c, x].
		items.sort((a, b) -> Integer.compare(rank(a), rank(b)));
		rightModel.clear();
		items.forEach(rightModel::addElement);
	}

	private int rank(T item) {
		int i = rightOrder.indexOf(item);
		// Integer.compare handles MAX_VALUE without the overflow a subtraction would cause;
		// entries that are equal rank at their first position.
		return i < 0 ? Integer.MAX_VALUE : i;
	}
}
