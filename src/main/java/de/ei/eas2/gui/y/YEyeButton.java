/*
 * Toggles a password field between masked and plain text on each click by switching its echo
 * character between the one it had at construction and zero, which makes the field show its text.
 * The inner icon reads that same state each time it paints.
 */
package de.ei.eas2.gui.y;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button with an eye icon that shows or hides the content of a password field.
 */
public class YEyeButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final YPasswordField field;

	/**
	 * Captured once in the constructor. If the field already had echo character zero, both toggle
	 * states show plain text.
	 */
	private final char echoChar;

	public YEyeButton(YPasswordField field) {
		this.field = field;
		this.echoChar = field.getEchoChar();
		setIcon(new EyeIcon());
		addActionListener(e -> toggle());
	}

	private boolean isPasswordShown() {
		return field.getEchoChar() == 0;
	}

	private void toggle() {
		field.setEchoChar(isPasswordShown() ? echoChar : (char) 0);
		// The icon's cross depends on isPasswordShown, so the button is repainted to draw or drop
		// it.
		repaint();
	}

	/**
	 * Painted eye; crossed out while the password is hidden.
	 */
	private final class EyeIcon implements Icon {

		private static final int SIZE = 16;

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
			g2.setStroke(new BasicStroke(1.5f));
			g2.drawArc(x + 1, y + 4, SIZE - 2, 14, 30, 120);
			g2.drawArc(x + 1, y - 2, SIZE - 2, 14, 210, 120);
			// Pupil of 6 by 6 pixels, centred: with SIZE 16 it spans x+5 to x+11.
			g2.fillOval(x + SIZE / 2 - 3, y + SIZE / 2 - 3, 6, 6);
			if (!isPasswordShown()) {
				g2.drawLine(x + 2, y + SIZE - 2, x + SIZE - 2, y + 2);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return SIZE;
		}

		@Override
		public int getIconHeight() {
			return SIZE;
		}
	}
}
