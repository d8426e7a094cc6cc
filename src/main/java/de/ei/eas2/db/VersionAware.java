package de.ei.eas2.db;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * A database object whose rows carry an optimistic-locking VERSION, held in its @Version field.
 */
public interface VersionAware {

	Predicate<Field> VERSION_FIELD_FILTER = f -> f.isAnnotationPresent(Version.class);

	void setVersion(Long version);

	/** reads the @Version field */
	default Long getVersion() {
		// Walks up from the concrete class, so a @Version field declared in a superclass is found
		// too; the first match wins.
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (VERSION_FIELD_FILTER.test(f)) {
					try {
						// Needed because the field is usually private.
						f.setAccessible(true);
						return (Long) f.get(this);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalStateException("no @Version field in " + getClass().getName());
	}
}
