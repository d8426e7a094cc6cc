/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.xml.expimp;

/**
 * An object that reads itself from one record of an XML export.
 */
public interface XMLImportable {

	void loadXmlRecord(XMLRecord r) throws XMLInputDocument.ParseException;
}
