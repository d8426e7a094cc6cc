/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.xml.expimp;

import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML export: records of a type and format generation, holding named fields.
 */
public class XMLOutputDocument {

	private final Document doc;

	public XMLOutputDocument() throws ParserConfigurationException {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public Element makeRecord(String type, int generation) {
		final Element e = doc.createElement("record");
		e.setAttribute("type", type);
		e.setAttribute("generation", Integer.toString(generation));
		return e;
	}

	public Node makeField(String name, String value) {
		final Element e = doc.createElement("field");
		e.setAttribute("name", name);
		if (value != null) {
			e.setTextContent(value);
		} else {
			e.setAttribute("null", "true");
		}
		return e;
	}

	public Node makeField(String name, Timestamp value) {
		return makeField(name, value == null ? null : value.toString());
	}

	public Node makeField(String name, boolean value) {
		return makeField(name, Boolean.toString(value));
	}
}
