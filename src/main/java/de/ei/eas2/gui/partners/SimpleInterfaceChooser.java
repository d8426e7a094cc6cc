package de.ei.eas2.gui.partners;

import java.awt.FlowLayout;
import java.util.StringJoiner;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.InterfaceUsage;

/**
 * Check boxes for the interfaces a partner's received files go to: the primary and secondary
 * directory interface and the four REST interfaces, named as the settings name them. A new
 * partner uses the primary interface.
 */
class SimpleInterfaceChooser extends JPanel implements InterfaceUsage {

	private static final long serialVersionUID = 1L;

	/**
	 * The order is fixed: box i matches the i-th used value in setInterfaceUsage and the getter
	 * that calls used(i).
	 */
	private final JCheckBox[] boxes = {
			box(PropertyReader.getPrimaryInterfaceName(), "primary"),
			box(PropertyReader.getSecondaryInterfaceName(), "secondary"),
			box(PropertyReader.getPrimaryRestInterfaceName(), "primary REST"),
			box(PropertyReader.getSecondaryRestInterfaceName(), "secondary REST"),
			box(PropertyReader.getTertiaryRestInterfaceName(), "tertiary REST"),
			box(PropertyReader.getQuaternaryRestInterfaceName(), "quaternary REST") };

	/**
	 * @param clusterEdition whether the server is the cluster edition (a licence feature); the
	 *                       interfaces offered are the same in both editions
	 */
	SimpleInterfaceChooser(boolean clusterEdition) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		for (JCheckBox b : boxes) {
			add(b);
		}
		// Preselected for a new partner; setInterfaceUsage overrides it.
		boxes[0].setSelected(true);
	}

	private static JCheckBox box(String name, String fallback) {
		// A missing or blank name falls back to a fixed label, and getSelection then returns that
		// label as the name.
		return new JCheckBox(name == null || name.isBlank() ? fallback : name);
	}

	void setInterfaceUsage(InterfaceUsage u) {
		final int[] used = { u.getPrimaryInterfaceUsed(), u.getSecondaryInterfaceUsed(), u.getPrimaryRestInterfaceUsed(),
				u.getSecondaryRestInterfaceUsed(), u.getTertiaryRestInterfaceUsed(), u.getQuaternaryRestInterfaceUsed() };
		for (int i = 0; i < boxes.length; i++) {
			// Any nonzero value counts as used; the getters here return only 1 or 0.
			boxes[i].setSelected(used[i] != 0);
		}
	}

	/** the names of the chosen interfaces, comma-separated; "" for none */
	String getSelection() {
		final StringJoiner names = new StringJoiner(",");
		for (JCheckBox b : boxes) {
			if (b.isSelected()) {
				names.add(b.getText());
			}
		}
		// With boxes 0 and 3 chosen and labels A to F, the result is "A,D".
		return names.toString();
	}

	@Override
	public void requestFocus() {
		// The focus goes to the first box, never to the panel itself.
		boxes[0].requestFocus();
	}

	private int used(int i) {
		return boxes[i].isSelected() ? 1 : 0;
	}

	@Override
	public int getPrimaryInterfaceUsed() {
		return used(0);
	}

	@Override
	public int getSecondaryInterfaceUsed() {
		return used(1);
	}

	@Override
	public int getPrimaryRestInterfaceUsed() {
		return used(2);
	}

	@Override
	public int getSecondaryRestInterfaceUsed() {
		return used(3);
	}

	@Override
	public int getTertiaryRestInterfaceUsed() {
		return used(4);
	}

	@Override
	public int getQuaternaryRestInterfaceUsed() {
		return used(5);
	}
}
