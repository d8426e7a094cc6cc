/*
 * Stand-in for the RiverLayout layout manager (se.datadosen.component.RiverLayout), which is not on
 * Maven Central. This is our own small LayoutManager2, written from the way the GUI panels call it;
 * it understands only the constraint words they pass.
 */
package se.datadosen.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lays components out in rows, in the order they were added. The constraint string given to
 * {@code add(String, Component)} holds blank-separated words:
 * <ul>
 * <li>{@code br}: the component starts a new row (ignored on the first component of the container)</li>
 * <li>{@code tab}: the component starts the next column; columns line up over all rows of the container</li>
 * <li>{@code left}, {@code center}: horizontal alignment of the component's row (left is the default)</li>
 * <li>{@code hfill}: the component is stretched so that its row reaches the right edge</li>
 * </ul>
 * Components within one column follow each other with a gap. Invisible components take no space,
 * but a {@code br} on them still ends the row. Each row is as high as its highest component, which
 * is centred vertically in it.
 */
public class RiverLayout implements LayoutManager2 {

	/** Gap between components of a row and between the columns */
	private static final int HGAP = 5;

	/** Gap between rows */
	private static final int VGAP = 5;

	private final Map<Component, String> constraints = new HashMap<>();

	public RiverLayout() {
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		constraints.put(comp, name == null ? "" : name.toLowerCase(Locale.ROOT));
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraint) {
		addLayoutComponent(constraint instanceof String ? (String) constraint : null, comp);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			List<Row> rows = buildRows(parent);
			int[] stops = tabStops(rows);
			int width = 0;
			int height = 0;
			for (Row row : rows) {
				width = Math.max(width, row.endX(stops));
				height += row.height();
			}
			if (!rows.isEmpty()) {
				height += (rows.size() - 1) * VGAP;
			}
			Insets in = parent.getInsets();
			return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
		// nothing cached
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			List<Row> rows = buildRows(parent);
			int[] stops = tabStops(rows);
			Insets in = parent.getInsets();
			int avail = parent.getWidth() - in.left - in.right;
			int y = in.top;
			for (Row row : rows) {
				int rowHeight = row.height();
				int extra = avail - row.endX(stops);
				int fills = row.hfillCount();
				int shift = 0;
				if (fills == 0 && row.center && extra > 0) {
					shift = extra / 2;
				}
				int offset = 0; // added width of stretched components so far in this row
				int fillsDone = 0;
				for (int c = 0; c < row.cells.size(); c++) {
					Cell cell = row.cells.get(c);
					int x = stops[c] + offset;
					for (Item item : cell.items) {
						Dimension d = item.comp.getPreferredSize();
						int w = d.width;
						if (item.hfill && fills > 0) {
							// share the remaining width; the last stretched component takes the rest
							int share = (fillsDone == fills - 1) ? extra - (extra / fills) * fillsDone : extra / fills;
							fillsDone++;
							w = Math.max(item.comp.getMinimumSize().width, d.width + share);
							offset += w - d.width;
						}
						int h = Math.min(d.height, rowHeight);
						item.comp.setBounds(in.left + shift + x, y + (rowHeight - h) / 2, w, h);
						x += w + HGAP;
					}
				}
				y += rowHeight + VGAP;
			}
		}
	}

	/**
	 * Splits the visible components of the container into rows and columns.
	 */
	private List<Row> buildRows(Container parent) {
		List<Row> rows = new ArrayList<>();
		Row row = new Row();
		boolean pendingBreak = false;
		for (Component comp : parent.getComponents()) {
			// Words other than br, tab, left, center and hfill are ignored in this stub, unlike
			// RiverLayout, which also acts on p, right, vfill and the vertical alignment words.
			String words = constraints.getOrDefault(comp, "");
			boolean br = has(words, "br") || pendingBreak;
			if (!comp.isVisible()) {
				pendingBreak = br && !row.cells.isEmpty();
				continue;
			}
			pendingBreak = false;
			if (br && !row.cells.isEmpty()) {
				rows.add(row);
				row = new Row();
			}
			if (row.cells.isEmpty()) {
				row.cells.add(new Cell());
			}
			if (has(words, "tab")) {
				row.cells.add(new Cell());
			}
			if (has(words, "center")) {
				row.center = true;
			} else if (has(words, "left")) {
				row.center = false;
			}
			row.cells.get(row.cells.size() - 1).items.add(new Item(comp, has(words, "hfill")));
		}
		if (!row.cells.isEmpty()) {
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Computes the x position (relative to the left inset) of each column: a column starts behind
	 * the widest content of the column before it, over all rows that go on to that column.
	 */
	private static int[] tabStops(List<Row> rows) {
		int columns = 0;
		for (Row row : rows) {
			columns = Math.max(columns, row.cells.size());
		}
		int[] stops = new int[columns];
		for (int c = 1; c < columns; c++) {
			int stop = stops[c - 1];
			for (Row row : rows) {
				if (row.cells.size() > c) {
					int w = row.cells.get(c - 1).width();
					stop = Math.max(stop, stops[c - 1] + w + (w > 0 ? HGAP : 0));
				}
			}
			stops[c] = stop;
		}
		return stops;
	}

	private static boolean has(String words, String word) {
		for (String w : words.trim().split("\\s+")) {
			if (w.equals(word)) {
				return true;
			}
		}
		return false;
	}

	/** One component with its fill flag */
	private static final class Item {
		final Component comp;
		final boolean hfill;

		Item(Component comp, boolean hfill) {
			this.comp = comp;
			this.hfill = hfill;
		}
	}

	/** The components of one row between two tabs */
	private static final class Cell {
		final List<Item> items = new ArrayList<>();

		int width() {
			int w = 0;
			for (Item item : items) {
				w += item.comp.getPreferredSize().width;
			}
			return items.isEmpty() ? 0 : w + (items.size() - 1) * HGAP;
		}
	}

	/** One row of cells */
	private static final class Row {
		final List<Cell> cells = new ArrayList<>();
		boolean center = false;

		int height() {
			int h = 0;
			for (Cell cell : cells) {
				for (Item item : cell.items) {
					h = Math.max(h, item.comp.getPreferredSize().height);
				}
			}
			return h;
		}

		/** Right end of the row at preferred sizes */
		int endX(int[] stops) {
			int last = cells.size() - 1;
			return stops[last] + cells.get(last).width();
		}

		int hfillCount() {
			int n = 0;
			for (Cell cell : cells) {
				for (Item item : cell.items) {
					if (item.hfill) {
						n++;
					}
				}
			}
			return n;
		}
	}
}
