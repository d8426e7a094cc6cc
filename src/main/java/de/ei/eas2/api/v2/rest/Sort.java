package de.ei.eas2.api.v2.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of sort criteria; the first order is the primary one.
 */
public class Sort {

	private final List<Order> orders;

	/**
	 * An unsorted instance without any order.
	 */
	public Sort() {
		// Immutable empty list, so getOrders is never null.
		this.orders = Collections.emptyList();
	}

	/**
	 * Parses a request parameter such as "alias", "alias,desc" or "alias,name,asc": comma-separated
	 * property names, optionally followed by a direction (case-insensitive) that applies to all of
	 * them. Spring uses this constructor to bind "?sort=..." onto {@link Pageable#setSort(Sort)}
	 * without a registered converter.
	 */
	public Sort(String value) {
		List<String> parts = new ArrayList<>();
		// A null value yields an unsorted instance, like the no-argument constructor.
		if (value != null) {
			for (String part : value.split(",")) {
				// Blank pieces are dropped, so "alias,,desc" and "alias,desc," both give one
				// descending order.
				if (!part.isBlank()) {
					parts.add(part.trim());
				}
			}
		}
		Order.Direction direction = Order.Direction.ASC;
		if (!parts.isEmpty()) {
			// Only the last token can be a direction: "desc,alias" sorts by the properties "desc"
			// and "alias", both ascending. "desc" alone leaves no orders.
			String last = parts.get(parts.size() - 1);
			if (last.equalsIgnoreCase("asc") || last.equalsIgnoreCase("desc")) {
				// The checks above limit this to "ASC" or "DESC", so valueOf cannot throw.
				direction = Order.Direction.valueOf(last.toUpperCase());
				parts.remove(parts.size() - 1);
			}
		}
		List<Order> list = new ArrayList<>();
		for (String property : parts) {
			list.add(new Order(direction, property));
		}
		// Unmodifiable, so callers cannot change a parsed sort.
		this.orders = Collections.unmodifiableList(list);
	}

	public List<Order> getOrders() {
		return orders;
	}

	/**
	 * True when at least one order is present.
	 */
	public boolean isSorted() {
		return !orders.isEmpty();
	}
}
