/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.xml.expimp;

import org.w3c.dom.Element;

/**
 * An object that writes itself as one record of an XML export.
 */
public interface XMLExportable {

	Element asXmlElement(XMLOutputDocument doc);

	String getXmlRecordType();
}
