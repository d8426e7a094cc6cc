package de.ei.eas2.gui.y;

import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

/**
 * Borderless panel with a RiverLayout, used to group some components into one cell of a form.
 */
public class YSubPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public YSubPanel() {
		// A JPanel has no border by default, so none is removed here.
		super(new RiverLayout());
	}
}
