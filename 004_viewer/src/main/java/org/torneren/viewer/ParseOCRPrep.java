/*
 * Turns a manuscripts XML file into an HTML review site for line crops: a main page linking each
 * manuscript, one page per manuscript filled into an HTML template, and a mappings text file per
 * manuscript. The table h gives, for each image key, how many line crops the image was cut into;
 * images missing from it are reported as errors and their lines dropped. In one SAX pass
 * startElement resets per-manuscript and per-image state, endElement appends JavaScript arrays,
 * HTML rows and slot numbers to StringBuilders, and the end of each manuscript writes them out.
 * setOCRPrepDirectory must be called before parse, since the mapping path is built from it.
 */
package org.torneren.viewer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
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

public class ParseOCRPrep extends DefaultHandler2 implements  SAXParserHandler, Serializable {
	transient Locator
					locator;

	transient ArrayList<String>
					pathStack = new ArrayList<String>();

	transient Hashtable<String, StringBuilder>
					buffers = new Hashtable<String, StringBuilder>();

	transient Regex
					re = new Regex("", "/(.*)\\.jpg$");

	/**
	 * HTML body of the current manuscript page: condition paragraphs, then per image a heading, a
	 * remove button, notes and a table of split rows.
	 */
	private StringBuilder
					sbBody = new StringBuilder();

	/**
	 * JavaScript array "index" with one entry per image that has splits, each pointing at its
	 * t<crop> transcriptions array.
	 */
	private StringBuilder
					sbIndex = new StringBuilder();

	private StringBuilder
					sbErrors = new StringBuilder();
                                        
        /**
         * Mapping text for the current manuscript, one "key:" line per image with splits; that
         * image's numbers wait in sbLineNumbers until the next such image starts or the manuscript
         * ends.
         */
        private StringBuilder
                                        sbState = new StringBuilder();

	/**
	 * Comma-separated zero-based slot numbers for the lines of the current image.
	 */
	private StringBuilder
                                        sbLineNumbers = new StringBuilder();
        private String
                                        delimLineNumbers = "";

	private String
					delimIndex = "";

	private StringBuilder
					sbTranscriptions = new StringBuilder();

	/**
	 * Each delimiter is empty before the first item of its list and a separator after it, so no
	 * list starts with a comma.
	 */
	private String
					delimScript = "";

	private String
					xmlFile,                      // name of input XML file
					htmlFile,                     // main page
					manuscriptsDirectory,         // sub directory for manuscript pages
					templateHTML;

	private Hashtable<String,Integer>
					h,                            // index into image splits of number of splits each page was cut into
					hDuplicate = new Hashtable<String, Integer>();

	private BufferedWriter
					bwMainPage,                   // manuscript name and link to catalog page
					bwManuscriptPage;             // all data for a specific catalog

	private String
					currentJPG,                   // current image file
					currentImageKey;              // image name without directory and .jpg extension

	private int		currentImageCount = 0,        // how many splits image was cut into
					currentOverflowIndex = 0,     // next line number given to overflow lines
					currentLineCount = 0,         // number of lines in image, regardless of line numbering
					currentMaxLine = 0,           // maximum line 'n' in image
					unknownSuffix = 1;

	private ArrayList<LineInfo>
					lines = new ArrayList<LineInfo>();
                                        
	private LineInfo
					currentLineInfo;

	private String	currentCatalogName;

	private String	ocrPrepDirectory;

	/**
	 * Counts images with splits in the current manuscript from 1; it names the t<n> arrays and
	 * numbers element IDs on the page.
	 */
	private int		currentCropNumber = 0;

	/**
	 * Gathers, across all manuscripts, one entry per image whose line count or highest line number
	 * exceeds its split count.
	 */
	StringBuilder
					badLines = new StringBuilder();

	boolean			incompleteLinesFound = false;
	boolean         duplicateLineFound = false;

	StringBuilder
					sbMissingImages = new StringBuilder(); // images without splits

	// Constructors
	// ============
	public ParseOCRPrep(String xmlFile, String htmlFile, String manuscriptsDirectory, Hashtable<String, Integer> h, String templateHTML) throws Exception {
		this.xmlFile = xmlFile;
		this.htmlFile = htmlFile;
		this.manuscriptsDirectory = manuscriptsDirectory;
		this.h = h;

		// The whole template is read now, so an unreadable template fails the constructor.
		this.templateHTML = IOAssistance.readEntireFile(templateHTML);
	}

	/**
	 * Joined to "mappings/" with no separator, so the value should end with one.
	 */
	public void setOCRPrepDirectory(String ocrPrepDirectory) {
		this.ocrPrepDirectory = ocrPrepDirectory;
	}

	public void parse() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		
		
		try {
			// Opened before parsing because startDocument writes to it; the finally closes it even
			// when parsing fails, and closing it again after endDocument has no effect.
			bwMainPage = IOAssistance.openWriter(htmlFile);
			
			 // skip anything before the first '<' character;
			 // if none is found, the parser reports the error
			 //
			File file = new File(xmlFile);
			// The first pass counts the bytes before the first '<'. The second stream skips
			// exactly that many, so leading bytes never reach the parser.
			InputStream is = new FileInputStream(file);
			// If the file starts with two spaces and then '<', count becomes 2 and the second
			// stream reads past exactly those two bytes.
			int count = 0;
			do {
				int b = is.read();
				if (b == '<' || b == -1) {  // '<' or end of file
					break;
				}
				count++;
			} while(true);
			is.close();
			is = new FileInputStream(file);
			for (int i=0; i<count; i++) is.read();  // skip to '<' character
			
			saxParser.parse(is, this);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if (bwMainPage != null) bwMainPage.close();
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
	@Override
	public void error(SAXParseException exception) throws SAXException { displayError(exception.getMessage()); }
	@Override
	public void fatalError(SAXParseException exception) throws SAXException { displayError(exception.getMessage()); }


	@Override
	public void setDocumentLocator(Locator locator) { this.locator = locator; }
	
	@Override
	public void startDocument() throws SAXException {
		try {
			bwMainPage.write("<html>\n<head>\n<title>OCR Prep</title>\n</head>\n<body>\n");

		} catch (Exception ex) {
			throw new SAXException(ex);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			bwMainPage.write("</body>\n");
			bwMainPage.close();
		} catch (Exception ex) {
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
		// Pushed before any work so the path stays in step with the nesting.
		push(qName);

		if (locator.getLineNumber() == 320) {
			localName = null;
		}

		try {
			if (qName.equals("manuscript")) {
				// Fallback image keys restart at _1 in each manuscript.
				unknownSuffix = 1;

				//--------------------------------------------------------------
				// Add a link to each manuscript page
				//--------------------------------------------------------------
				String catalogName = atts.getValue("catalog");
				// replace changes every ".xml": catalog "ms12.xml" gives page "ms12.html" and
				// catalog name "ms12".
				String shtml = catalogName.replace(".xml", ".html");

				currentCatalogName = catalogName.replace(".xml","");
				bwMainPage.write(String.format("<a target=\"_blank\" href=\"manuscripts/%s\">%s</a><br/>\n", shtml, currentCatalogName));
				//--------------------------------------------------------------
				// Create an html file for each manuscript page
				//--------------------------------------------------------------
				bwManuscriptPage = IOAssistance.openWriter(String.format("%s/%s", manuscriptsDirectory, shtml));
	
				// Per-manuscript buffers restart here; sbErrors and sbIndex get their opening text
				// so the manuscript end only closes them.
				sbBody.setLength(0);

				sbErrors.setLength(0);
				sbErrors.append("<div id=\"errors\">");

				sbIndex.setLength(0);
				sbIndex.append("\n");
				sbIndex.append("var index=[\n");

				sbTranscriptions.setLength(0);
				sbTranscriptions.append("\n");
                                
                                sbState.setLength(0);
				sbLineNumbers.setLength(0);
				// reset
				delimIndex = "";
				delimScript = "";
				delimLineNumbers = "";
				currentCropNumber = 0;

				
			} else if (qName.equals("image")) {
				// Reset per image so each note appears at most once for an image.
				incompleteLinesFound = false;
				duplicateLineFound = false;
				

				currentJPG = atts.getValue("name");

				if (currentJPG.equals("mscoll390_item351/mscoll390_item351_wk1_body0015_crop1.jpg")) {
					localName = null;
				}

				// count how many times each image appears
				Integer cnt = hDuplicate.get(currentJPG);
				if (cnt != null) {
					hDuplicate.put(currentJPG, new Integer(cnt.intValue()+1));
				} else {
					hDuplicate.put(currentJPG, new Integer(1));
				}

				re.reset(currentJPG);
				if (re.find()) {
					// When the name matches the slash-to-.jpg pattern, group 1 becomes the key
					// that is looked up in h.
					currentImageKey = re.getGroup(1);
				} else {
					// An unmatched name such as "page7.png" becomes "page7.png_1", the next one
					// gets _2.
					currentImageKey = String.format("%s_%d", currentJPG, unknownSuffix++);
				}

				//--------------------------------------------------------------
				// Initialize
				//--------------------------------------------------------------
				currentLineCount = 0;
				currentImageCount = 0;
				currentMaxLine = 0;

				// see how many images this jpg image was split into
				Integer s = h.get(currentImageKey);
				// An image absent from h keeps count 0 and takes the error branch below.
				if (s != null) currentImageCount = s.intValue();
				// Overflow slots follow the splits: with 5 splits the first overflow line takes
				// slot 6.
				currentOverflowIndex = currentImageCount+1;
				

				if (currentImageCount > 0) {
					currentCropNumber++;

					// Build index entry. The transcriptions array is named by the crop number: a key
					// such as "001" or "pg-1" is no JavaScript name.
					sbIndex.append(String.format("%s{transcriptions:t%d, numSplits:%d, nextOverflowID:%d}",
									delimIndex,
									currentCropNumber,
									currentImageCount,
									currentImageCount+1));

					// Build first part of transcription text
					sbTranscriptions.append(String.format("var t%d=[\n", currentCropNumber));
                                        
                                        // The previous image's numbers are flushed before the new
                                        // key; the first image skips this because sbState is still
                                        // empty, giving text such as "p1:0,1,2\np2:".
                                        if (sbState.length() > 0) {
                                            sbState.append(sbLineNumbers.toString());
                                            sbLineNumbers.setLength(0);
                                            sbState.append("\n");
                                        }
					sbState.append(String.format("%s:", currentImageKey));
					// Prepare for next
					delimIndex = ",\n";
					delimScript = "";
					delimLineNumbers = "";
				} else {
					// currentCropNumber is not advanced here, so t arrays and IDs count only
					// images with splits.
					sbErrors.append(String.format("<p style=\"color:red\">No splits for %s, transcriptions ignored.</p>\n", currentImageKey));
					sbMissingImages.append(String.format("%s\n", currentImageKey));
				}

			} else if (qName.equals("line")) {
				// Counts every line element, even ones repeating an n.
				currentLineCount++;

				// Gather info we need
				currentLineInfo = new LineInfo(atts.getValue("n"));
				if (currentLineInfo.n > currentMaxLine) currentMaxLine = currentLineInfo.n;
				lines.add(currentLineInfo);
				currentLineInfo.corrected = atts.getValue("corrected") != null;
				currentLineInfo.incomplete = atts.getValue("incomplete") != null;
				currentLineInfo.duplicate = atts.getValue("duplicate") != null;
			}

		} catch (Exception ex) {
			throw new SAXException(ex);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			String path = buildPath();
			StringBuilder buffer = buffers.get(path);
			String value = "";
			if (buffer != null) {
				value = buffer.toString().trim();
				buffer.setLength(0);
			}
	
			if (qName.equals("line")) {
				// Add to text
				if (currentImageCount > 0) {
					currentLineInfo.transcription = value;
					// complete is the inverse of incomplete; splitNumber is always written as -1.
					sbTranscriptions.append(String.format("%s{n:%d, splitNumber:-1, complete:%s, text:\"%s\"}", delimScript,
									currentLineInfo.n,
									currentLineInfo.incomplete ? "false" : "true",
									jsString(currentLineInfo.transcription)));
					delimScript = ",\n";
                                        // A line keeps its own number unless it is incomplete,
                                        // beyond the split count or marked duplicate; then it
                                        // takes the next overflow slot. With 3 splits, lines n=1,
                                        // n=2, n=4 and a duplicate n=2 get slots 1, 2, 4 and 5.
                                        int ln = currentLineInfo.n;
                                        if (currentLineInfo.incomplete) {
                                            ln = currentOverflowIndex++;
                                        } else if (currentLineInfo.n > currentImageCount) {
                                            ln = currentOverflowIndex++;
                                        } else if (currentLineInfo.duplicate) {
                                            ln = currentOverflowIndex++;
                                        }
					// Slots count from 1, so the ln-1 written is zero-based: slots 1, 2, 4, 5
					// appear as 0,1,3,4.
					sbLineNumbers.append(String.format("%s%d", delimLineNumbers, ln-1));
					delimLineNumbers = ",";
				}

			} else if (qName.equals("image")) {
				// finish up script
				if (currentImageCount > 0) {
					// Write edit table of images
					sbBody.append(String.format("<h2>%s</h2>\n", currentJPG));
					sbBody.append(String.format("<button id=\"remove.%d\" onclick=\"removeAll(this)\" style=\"font-size:24px\">Do not use for OCR training</button><br/><br/>\n", currentCropNumber));

					// One pass sets each note at most once, even if many lines carry the flag.
					for (int i=0; i<lines.size(); i++) {
						if (!incompleteLinesFound && lines.get(i).incomplete) {
							sbBody.append("<p style='color:red'>Note: incomplete lines are in transcription pool</p>\n");
							incompleteLinesFound = true;
						}
						if (!duplicateLineFound && lines.get(i).duplicate) {
							sbBody.append("<p style='color:red'>Note: duplicate line(s) are in transcription pool</p>\n");
							duplicateLineFound = true;
						}
					}
					// With 4 splits, 5 lines are reported as missing lines; 3 lines whose highest
					// n is 6 are reported as side lines.
					if (currentLineCount > currentImageCount) {
						if (currentImageCount > 0) {
							badLines.append(String.format("new ImageInfo(\"%s\", %d),  // missing lines?\n", currentJPG, currentLineCount));
							sbBody.append(String.format("<p style='color:red'>Note: overflow lines are in transcription pool</p>", currentJPG));
						}
					} else if (currentMaxLine > currentImageCount) {
						badLines.append(String.format("new ImageInfo(\"%s\", %d),  // side lines?\n", currentJPG, currentMaxLine));
						sbBody.append(String.format("<p style='color:red'>Note: overflow lines are in transcription pool</p>", currentJPG));
					}
					sbTranscriptions.append("\n];\n");
					// finish up html
					 if (h.get(currentImageKey) != null) {
						currentImageCount = h.get(currentImageKey).intValue();
					
						sbBody.append("<table border=\"1px\" style=\"border-collapse:collapse\">\n");
						// One row per split; rows are shown from 1 while i counts from 0.
						for (int i=0; i<currentImageCount; i++) {
							sbBody.append("<tr>\n");
							// The first row has no up button and the last no down button.
							String upButton = i != 0 ? String.format("<button id=\"%s\" onclick=\"moveLinesUp(this)\">up</button>",
									buildID("up",i)) : "";

							String downButton = i != currentImageCount-1 ? String.format("<button id=\"%s\" onclick=\"moveLinesDown(this)\">down</button>",
									buildID("down",i)) : "";
							String outButton = String.format("<button id=\"%s\" onclick=\"moveOut(this)\">out</button>",
									buildID("out",i));
	
							sbBody.append(String.format("<td>%d.</td>\n", i+1));
							sbBody.append(String.format("<td><div id=\"%s\">%s<br/>%s<br/>%s</div></td>\n", buildID("div", i), upButton, downButton, outButton));

							// The percent sign is passed as an argument so the format string need
							// not escape it; row i loads the image "<key>_line<i+1>".
							sbBody.append(String.format("<td><img id='%s' src=\"/ManuscriptViewer/OCRHelper?command=loadImage&image=%s_line%d\" height=\"20%s\"/><br><p id='x%d.%d'></p></td>\n",
									String.format("image%d.%d", currentCropNumber,i), currentImageKey, i+1, "%", currentCropNumber,i+1));
							
							sbBody.append("</tr>\n");
						}
						sbBody.append("</table>\n");

						sbBody.append(String.format("<div id='%s' style='border:2px solid red'></div>\n", "pool." + currentCropNumber));
					 }
				}
				// Cleared for every image, with or without splits, so no lines carry into the next
				// image.
				lines.clear();

			} else if (qName.equals("condition")) {
				sbBody.append(String.format("<p>%s</p>\n", XML.escape(value)));

			} else if (qName.equals("manuscript")) {
	
				sbIndex.append("];\n");
				sbErrors.append("</div>");
				// The template is a format string taking six %s values in this order, so any
				// literal percent sign in it must be written %%.
				bwManuscriptPage.write(String.format(templateHTML,
								currentCatalogName,
								currentCatalogName,
								sbTranscriptions.toString(),
								sbIndex.toString(),
								sbErrors.toString(),
								sbBody.toString()));

				bwManuscriptPage.close();
                                
				// With directory "/data/ocr/" and catalog "ms12" the file is
				// "/data/ocr/mappings/ms12.txt"; the last image's numbers, still in sbLineNumbers,
				// are written after sbState.
				BufferedWriter bwState = IOAssistance.openWriter(String.format("%smappings/%s.txt", ocrPrepDirectory, currentCatalogName));
				bwState.write(sbState.toString());
                                bwState.write(sbLineNumbers.toString());
                                sbState.setLength(0);
                                sbLineNumbers.setLength(0);
                                bwState.close();
			}

		} catch (Exception ex) {
			// Only the message is carried into the SAXException; the original exception is not
			// attached.
			throw new SAXException(ex.getMessage());
		} finally {
			// Popping in finally keeps the stack in step even when a step above throws.
			pop();
		}
	}

	// The text of a JavaScript string literal in a script element.
	private static String jsString(String s) {
		// Backslashes are doubled first so those added by later replacements stay single; '<'
		// becomes \x3c so text such as </script> cannot end the script element.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3c");
	}

	private String buildID(String type, int i) {
		// Crop 2, type "up" and i=0 give "image.2.up1".
		return String.format("image.%s.%s%s", currentCropNumber, type, (i+1));
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text chunks are appended under the current dotted path until endElement takes and clears
		// them.
		String path = buildPath();
		StringBuilder sb = buffers.get(path);

		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}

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
	 * The constructor parses n, so a missing or non-numeric value throws NumberFormatException.
	 */
	class LineInfo {
		int n;
		boolean corrected = false;
		boolean incomplete = false;
		boolean duplicate = false;
		String transcription;

		LineInfo(String n) {
			this.n = Integer.parseInt(n);
		}
	}
}
