package de.ei.eas2.db;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Finds the field that holds the database ID of an object, for setting it by reflection.
 */
public interface Identifier {

	/**
	 * Matches by name only, so any field called id counts, whatever its type.
	 */
	Predicate<Field> ID_FIELD_FILTER = f -> f.getName().equals("id");
}
