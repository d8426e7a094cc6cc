package de.ei.eas2.gui.partners;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.GuiMain;

/**
 * Choice of another partner, e.g. as master or forward partner: an empty entry for none, then the
 * IDs of all partners but the current one.
 */
public class ModelPartnersCombo extends AbstractListModel<String> implements ComboBoxModel<String> {

	private static final long serialVersionUID = 1L;

	private final List<String> entries = new ArrayList<>();
	private Object selectedItem;

	/**
	 * @param current the partner being shown, null for a new one
	 */
	public ModelPartnersCombo(Partner current) {
		// The empty entry is always index 0 and stands for no partner; getPidFromComboBoxEntry
		// turns it back into null.
		entries.add("");
		final ModelPartners partners = GuiMain.getPtab().getPlistModel();
		for (int i = 0; i < partners.getSize(); i++) {
			final Partner p = partners.get(i);
			// A new partner (current null) may pick any listed partner; otherwise the partner
			// itself is left out, matched by partner ID.
			if (current == null || !p.getPid().equals(current.getPid())) {
				entries.add(getComboBoxEntryFromPartner(p));
			}
		}
	}

	/** the entry of a partner, "" for none */
	public static String getComboBoxEntryFromPartner(Partner p) {
		return p == null ? "" : p.getPid();
	}

	/** the partner ID of an entry, null for the empty entry */
	public static String getPidFromComboBoxEntry(String entry) {
		return entry == null || entry.isEmpty() ? null : entry;
	}

	@Override
	public int getSize() {
		return entries.size();
	}

	@Override
	public String getElementAt(int index) {
		return entries.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		selectedItem = item;
		// The range -1..-1 tells the JComboBox that the selection changed, not the entries.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}
}
