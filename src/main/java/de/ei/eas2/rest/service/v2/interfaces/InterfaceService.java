package de.ei.eas2.rest.service.v2.interfaces;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

import de.ei.eas2.common.PropertyReader;

/**
 * The interfaces a partner can use, by their fixed ids: an interface exists when its
 * interface.root.&lt;id&gt;.name setting is set.
 */
@Service
public class InterfaceService {

	/**
	 * Map.of is immutable and rejects null keys, so contains(null) throws NullPointerException.
	 */
	private static final Map<String, Supplier<String>> NAMES = Map.of(
			"primary", PropertyReader::getPrimaryInterfaceName,
			"secondary", PropertyReader::getSecondaryInterfaceName,
			"primary.rest", PropertyReader::getPrimaryRestInterfaceName,
			"secondary.rest", PropertyReader::getSecondaryRestInterfaceName,
			"tertiary.rest", PropertyReader::getTertiaryRestInterfaceName,
			"quaternary.rest", PropertyReader::getQuaternaryRestInterfaceName);

	public boolean contains(String id) {
		final Supplier<String> name = NAMES.get(id);
		// The setting is read at each call, not cached here; an unknown id gives false.
		return name != null && name.get() != null;
	}
}
