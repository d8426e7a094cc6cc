package de.ei.eas2.api.v2.rest;

/**
 * One sort criterion: a property name and a direction.
 */
public class Order {

	/**
	 * Sort direction; the constant names are used as SQL keywords.
	 */
	public enum Direction {
		/**
		 * The names go into SQL text, so renaming a constant changes the generated query.
		 */
		ASC, DESC
	}

	private final Direction direction;
	private final String property;

	/**
	 * A null direction sorts ascending.
	 */
	public Order(Direction direction, String property) {
		// Normalised so getDirection is never null and exactly one of isAscending and isDescending
		// is true.
		this.direction = direction == null ? Direction.ASC : direction;
		this.property = property;
	}

	public String getProperty() {
		return property;
	}

	public Direction getDirection() {
		return direction;
	}

	public boolean isAscending() {
		return direction == Direction.ASC;
	}

	public boolean isDescending() {
		return direction == Direction.DESC;
	}
}
