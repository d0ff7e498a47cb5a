/*
 * Reads a manuscripts XML file with SAX and writes a reordered copy beside it with the suffix
 * .fixedup. startElement builds a tree of ManuscriptInfo, ImageInfo and LineInfo objects, keeping
 * the current manuscript, image and line in fields. characters collects element text into buffers
 * keyed by the dotted element path, and endElement takes that text as a line transcription or
 * manuscript condition. At endDocument each image's lines are sorted by number through this
 * object's compare and the whole tree is written out. A line must sit inside an image and an image
 * inside a manuscript, because each is attached to the most recent parent.
 */
package org.torneren.viewer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserHandler;
import org.torneren.XML;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class OCRPreprocessor extends DefaultHandler2 implements  SAXParserHandler, Serializable, Comparator {

	/**
	 * Set by the parser through setDocumentLocator; displayError reads its current line number.
	 */
	transient Locator
					locator;

	/**
	 * Names of the open elements, outermost first; push in startElement and pop in endElement keep
	 * it equal to the current nesting.
	 */
	transient ArrayList<String>
					pathStack = new ArrayList<String>();

	/**
	 * Text of the open elements, keyed by dotted path; one entry is reused by every element with
	 * the same path and emptied when each of them ends.
	 */
	transient Hashtable<String, StringBuilder>
					buffers = new Hashtable<String, StringBuilder>();

	transient Regex
					re = new Regex("", "/(.*)\\.jpg$");

	private String
					xmlFile;                      // name of input XML file

	/**
	 * Image name to the first ImageInfo made for it, so a repeated image element adds its lines to
	 * that object instead of creating a second one.
	 */
	private Hashtable<String, ImageInfo> 
					hDuplicate = new Hashtable<String, ImageInfo>();

	private String
					currentJPG;                   // current image file

	ArrayList<ManuscriptInfo>
					manuscripts = new ArrayList<ManuscriptInfo>();

	ManuscriptInfo
					currentManuscript;

	ImageInfo
					currentImage;

	private LineInfo currentLineInfo;


	public OCRPreprocessor(String xmlFile) throws Exception {
		this.xmlFile = xmlFile;
	}

	public void setOCRPrepDirectory(String ocrPrepDirectory) { }

	/**
	 * The output file is written only from endDocument, so it appears only when the parse gets
	 * that far.
	 */
	public void parse() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(xmlFile), this);
		} catch(Exception ex) {
			throw ex;
		}
	}


	//========================================================================
	//
	//	Misc Utilities
	//
	//========================================================================
	private void push(String qName) {
		pathStack.add(qName);
	}

	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	private String pop() {
		int top = pathStack.size()-1;
		String popped = null;

		if (top >= 0) {
			popped = pathStack.get(top);
			pathStack.remove(top);
		}
		return popped;
	}

	private String peek() {
		int top = pathStack.size()-1;
		String peeked = null;

		if (top >= 0) {
			peeked = pathStack.get(top);
		}
		return peeked;
	}

	/**
	 * For the stack manuscripts, manuscript, condition this gives
	 * "manuscripts.manuscript.condition".
	 */
	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String s : pathStack) {
			sb.append(String.format("%s%s", delim, s));
			delim = ".";
		}
		return sb.toString();
	}

	private void displayError(String msg) {
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}
	//========================================================================
	//
	//	SAX Handlers
	//
	//========================================================================

	// ContentHandler
	// ==============
	
	// If the locator is set, it belongs to the ContentHandler
	//
	@Override
	public void warning(SAXParseException exception) throws SAXException { displayError(exception.getMessage()); }
	/**
	 * error and fatalError, like warning, print the message and do not rethrow, so a recoverable
	 * error lets parsing continue.
	 */
	@Override
	public void error(SAXParseException exception) throws SAXException { displayError(exception.getMessage()); }
	@Override
	public void fatalError(SAXParseException exception) throws SAXException { displayError(exception.getMessage()); }


	@Override
	public void setDocumentLocator(Locator locator) { this.locator = locator; }
	
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			// For input "books.xml" the output is "books.xml.fixedup" in the same directory.
			String fixupFile = xmlFile + ".fixedup";
			BufferedWriter bw = IOAssistance.openWriter(fixupFile);
			bw.write("<manuscripts>\n");

			for (ManuscriptInfo mi : manuscripts) {
				bw.write(String.format(" <manuscript catalog=\"%s\">\n", XML.escape(mi.catalog)));
				// The condition element and the images wrapper are written only when there is
				// something to put in them.
				if (mi.condition != null) {
					bw.write(String.format("  <condition>%s</condition>\n", XML.escape(mi.condition)));
				}
				if (mi.images.size() > 0) {
					bw.write("   <images>\n");
					for (ImageInfo image : mi.images) {
						bw.write(String.format("    <image name=\"%s\">\n", XML.escape(image.name)));
						// Collections.sort is stable, so lines sharing the same n keep their input
						// order.
						Collections.sort(image.lines, this);

						for (LineInfo li : image.lines) {
							// Flags are written only when true, matching how they were read: a
							// present attribute set the flag whatever its value.
							bw.write(String.format("     <line n=\"%d\"", li.n));
							if (li.corrected) {
								bw.write(" corrected=\"true\"");
							}
							if (li.incomplete) {
								bw.write(" incomplete=\"true\"");
							}
							bw.write(String.format(">%s</line>\n", XML.escape(li.transcription)));
						}
						bw.write(String.format("    </image>\n"));
					}
					bw.write("   </images>\n");
				}
				bw.write("  </manuscript>\n");
			}
			bw.write("</manuscripts>\n");
			bw.close();
		} catch (Exception ex) {
			// Wrapping lets write failures leave parse as a SAXException.
			throw new SAXException(ex);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Pushed first so characters for this element are filed under a path that includes it.
		push(qName);
		if (qName.equals("manuscript")) {
			String catalogName = atts.getValue("catalog");
			currentManuscript = new ManuscriptInfo(catalogName);
			manuscripts.add(currentManuscript);

		} else if (qName.equals("image")) {
			currentJPG = atts.getValue("name");

			currentImage = hDuplicate.get(currentJPG);
			// Only a first sighting creates an ImageInfo and lists it under the current
			// manuscript; a repeat under a later manuscript adds lines to the earlier one.
			if (hDuplicate.get(currentJPG) == null) {
				currentImage = new ImageInfo(currentJPG);
				hDuplicate.put(currentJPG, currentImage);
				currentManuscript.images.add(currentImage);
			}
	
		} else if (qName.equals("line")) {
			// A missing or non-numeric n makes Integer.parseInt throw NumberFormatException, which
			// ends the parse.
			currentLineInfo = new LineInfo(atts.getValue("n"));
			currentImage.lines.add(currentLineInfo);

			// Only the presence of these attributes counts; their values are ignored.
			currentLineInfo.corrected = atts.getValue("corrected") != null;
			currentLineInfo.incomplete = atts.getValue("incomplete") != null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Built before pop, so the path still ends with the element being closed.
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		String value = "";
		if (buffer != null) {
			value = buffer.toString().trim();
			// Emptied so the next element with the same path starts with no text.
			buffer.setLength(0);
		}

		if (qName.equals("line")) {
			currentLineInfo.transcription = value;

		} else if (qName.equals("condition")) {
			currentManuscript.condition = value;

		}
	
		// Popped last, after the path for this element has been used.
		pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);

		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}

		// The parser may deliver one text node in several chunks, so chunks are appended.
		sb.append(new String(ch, start, length));
	}

	// DTDHandler
	// ==========
	// notationDecl
	// unparsedEntityDecl
	
	// DeclHandler
	// ==========
	// attributeDecl
	// elementDecl
	// internalEntityDecl
	// externalEntityDecl
	
	// LexicalHandler
	// ==============
	// startDTD
	// endDTD
	// startEntity
	// endEntity
	// startCDATA (within a CDATASection)
	// endCDATA (within a CDATASection)

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		// do nothing
	}

	/**
	 * Orders lines by ascending n: lines numbered 3, 1, 2 are sorted to 1, 2, 3.
	 */
	@Override
	public int compare(Object t1, Object t2) {
		LineInfo li1 = (LineInfo) t1;
		LineInfo li2 = (LineInfo) t2;
		return li1.n - li2.n;
	}


	class ImageInfo {
		String name;
		ArrayList<LineInfo>
						lines = new ArrayList<LineInfo>();

		ImageInfo(String name) {
			this.name = name;
		}
	}

	class ManuscriptInfo {
		String catalog;
		String condition;
		ArrayList<ImageInfo>
						images = new ArrayList<ImageInfo>();
	
		ManuscriptInfo(String catalog) {
			this.catalog = catalog;
		}
	}

	class LineInfo {
		int n;
		boolean corrected = false;
		boolean incomplete = false;
		String transcription;

		LineInfo(String n) {
			this.n = Integer.parseInt(n);
		}
	}
}
