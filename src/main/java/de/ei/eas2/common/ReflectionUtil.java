package de.ei.eas2.common;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Sets fields that have no public setter, such as the ID and VERSION read from the database.
 */
public class ReflectionUtil {

	private ReflectionUtil() {
	}

	/**
	 * Sets the first field of the object's class or its superclasses that the filter accepts.
	 *
	 * @throws IllegalStateException when there is no such field
	 */
	public static void setRequiredFieldValue(Object target, Predicate<Field> filter, Object value) {
		// Walks from the concrete class up to Object, so a matching field in a subclass wins over
		// one in a superclass. Within one class the order of getDeclaredFields is unspecified.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (filter.test(f)) {
					try {
						// Needed for private and final instance fields.
						f.setAccessible(true);
						f.set(target, value);
						return;
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalStateException("no matching field in " + target.getClass().getName());
	}
}
