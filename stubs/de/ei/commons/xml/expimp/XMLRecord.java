/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.xml.expimp;

import java.sql.Timestamp;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One record of an XML export, as XMLOutputDocument writes it.
 */
public class XMLRecord {

	private final Element record;

	public XMLRecord(Element record) {
		this.record = record;
	}

	public int getGeneration() {
		return Integer.parseInt(record.getAttribute("generation"));
	}

	public String readFieldAsString(String name) {
		final NodeList fields = record.getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++) {
			final Element f = (Element) fields.item(i);
			if (f.getAttribute("name").equals(name)) {
				return f.hasAttribute("null") ? null : f.getTextContent();
			}
		}
		return null;
	}

	public Timestamp readFieldAsTimestamp(String name) {
		final String s = readFieldAsString(name);
		return s == null ? null : Timestamp.valueOf(s);
	}

	public boolean readFieldAsBoolean(String name) {
		return Boolean.parseBoolean(readFieldAsString(name));
	}
}
