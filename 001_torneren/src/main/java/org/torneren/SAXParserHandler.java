package org.torneren;

/**
 * Marks the classes that read a file as a SAX handler of their own.
 */
public interface SAXParserHandler
{
}
