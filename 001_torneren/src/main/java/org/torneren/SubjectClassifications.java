/*
 * Collects a description for every category of an XML classification file, keyed by the category's
 * xml:id, and converts text tagged as SLP1 into roman transliteration. SAX callbacks track whether
 * parsing is inside a catDesc, and inside a foreign element within it, and send characters to one
 * of two buffers. When a foreign element ends, the pending description text and the foreign text
 * are each converted by their own language and joined, and a mark records how much is done. When
 * catDesc ends, the rest is converted and the whole is stored.
 */
package org.torneren;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SubjectClassifications extends DefaultHandler {
	/**
	 * Static, so every new instance replaces the map used by all instances.
	 */
	static TransformMap tmSLP1toRoman = null; 
	Hashtable<String,FSM[]> fsmh;
	ResourceInputStream ris;

	static int elementNumber = 0;
	String currentID = null;
	boolean inCatDesc = false;
	boolean inForeign = false;
	String catlang = null;
	String foreignlang = null;
	StringBuilder catDescBuffer = new StringBuilder();
	/** catDescBuffer up to here is already transcoded. */
	int transcoded = 0;
	StringBuilder foreignBuffer = new StringBuilder();

	Locator locator;
	File filename;
	/**
	 * Maps category id to converted description; a repeated id keeps its last description.
	 */
	Hashtable<String,String> h = new Hashtable();

	public SubjectClassifications(File filename, Hashtable<String,FSM[]> fsmh,
						   ResourceInputStream ris) throws Exception {
		this.filename = filename;
		this.fsmh = fsmh;
		this.ris = ris;
		tmSLP1toRoman = new TransformMap("*:slp1->roman", ris, fsmh);
	}

	public Hashtable<String,String> getClassifications() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			// Any failure is only printed, so the returned map may hold just the categories read
			// before it; each call parses again into the same map.
			saxParser.parse(filename, this);
		}catch (Throwable t) {
			t.printStackTrace();
		}
		return h;
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		// Every error kind throws, which ends the parse and is caught in getClassifications.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		++elementNumber;
		if (qName.equals("category")) {
			// currentID is never cleared, so each catDesc is filed under the most recent category.
			currentID = atts.getValue("xml:id");
		}else if (qName.equals("catDesc")) {
			catlang = atts.getValue("xml:lang");
			if (catlang != null) {
				inCatDesc = true;
			}
			inCatDesc = true;
		}else if (inCatDesc && qName.equals("foreign")) { //supports only one level deep
			// A foreign element outside catDesc is ignored; inside one, a missing xml:lang leaves
			// its text unconverted.
			foreignlang = atts.getValue("xml:lang");
			inForeign = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("catDesc")) {
			if (currentID != null) {
				// Joins the part already converted at foreign boundaries with the rest converted
				// now; after one foreign element, only the text following it is converted here.
				String transcodedText = catDescBuffer.substring(0, transcoded) + transcodeText(catDescBuffer.substring(transcoded), catlang);
				h.put(currentID, transcodedText);
			}
			inCatDesc = false;
			catlang = null;
			catDescBuffer.setLength(0);
			transcoded = 0;
		}else if (qName.equals("foreign")) {
			if (currentID != null && inCatDesc) {
				String transcodedText = transcodeText(foreignBuffer.toString(),
													foreignlang);
				// Converts the description text gathered since the mark before appending the
				// converted foreign text, then moves the mark to the end, so no text is converted
				// twice.
				catDescBuffer.replace(transcoded, catDescBuffer.length(), transcodeText(catDescBuffer.substring(transcoded), catlang));
				catDescBuffer.append(transcodedText);
				transcoded = catDescBuffer.length();
			}
			inForeign = false;
			foreignlang = null;
			foreignBuffer.setLength(0);
		}
	}

	String transcodeText(String s, String lang) throws SAXException {
		try {
			// Only this tag triggers conversion; any other or missing language returns the text as
			// it is. After conversion a single bracketed character loses its brackets, so [a]
			// becomes a.
			if (lang != null && lang.equals("sa-Latn-x-SLP1")) {
				s = WebServices.transformString(s, tmSLP1toRoman);
				String pattern = "\\[(.)\\]";
				s = s.replaceAll(pattern, "$1");
			}
			return s;
		}catch (Exception ex) {
			throw new SAXException(ex.getMessage());
		}	
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inCatDesc) {
			// Description text before any category has been seen is dropped.
			if (currentID == null) {
				return;
			}

			String content = new String(ch, start, length);
			
			if (inForeign) {
				foreignBuffer.append(content);
			}else if (inCatDesc) {
				catDescBuffer.append(content);
			}
		}
	}
}
