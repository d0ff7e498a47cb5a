/*
 * Reads an XML description of texts and their section levels, then turns each described text file
 * into a nested index script plus three transliterated page files. The constructor parses the XML
 * at once, with this object as the SAX handler, and fills the name-to-DocumentInfo table that
 * generateStructures later looks up by file name, so construction must come first. Each line of a
 * text is matched against a regex built from its section markers. Changes in section values drive
 * the opening and closing of nested objects in the index, and the line text goes through three
 * TransformMaps into the page writers.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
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

public class SegmentSignature extends DefaultHandler {
	/**
	 * Running count, within the current file, of last-level values already flushed by
	 * closePreviousElements; it is written as the offset of each group, so a group whose first
	 * value is the 11th in the file gets offset 10.
	 */
	private int offset = 0;
	/**
	 * Matches an all-digit string; closePreviousElements uses it to decide whether collected
	 * last-level values can be treated as integers.
	 */
	private Regex intcheck = new Regex("", "^\\d+$");
	/**
	 * Tab indent per nesting level, indexed up to numSections, so a document can have at most ten
	 * section levels before the lookup runs past the array.
	 */
	private int marginSize[] = {1,3,5,7,9,11,13,15,17,19,21};
	/**
	 * Per-level prefix written before the next opening brace: bare tabs for the first child, then
	 * a comma, newline and tabs for each later sibling.
	 */
	private String delims[]  = null;
	private String tabString = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
	private Locator locator;
	//Datastructures:
	private Hashtable<String,DocumentInfo> h = new Hashtable();
	private String currentFile;
	/**
	 * Last-level values seen since the last flush, in order of appearance; closePreviousElements
	 * writes and clears them.
	 */
	private ArrayList<String> lastSectionValues = new ArrayList();

	private Hashtable<String, FSM[]> fsmh;
    private ResourceInputStream ris;

    /**
     * Page writers for the current file, in the same slp1, deva, roman order as tm; they are
     * reopened for every processed file and closed at its end, as are the map writers.
     */
    private BufferedWriter[] bw = new BufferedWriter[3];
	private BufferedWriter[] bwMap = new BufferedWriter[3];
	private TransformMap[] tm = new TransformMap[3];

    public SegmentSignature(String filename,
						   Hashtable<String, FSM[]> fsmh,
						   ResourceInputStream ris) throws Exception {
		this.fsmh = fsmh;
		this.ris = ris;
		// in the order of bw: .slp1, .deva, .roman
		tm[0] = new TransformMap("*:slp1->slp1", ris, fsmh);
		tm[1] = new TransformMap("*:slp1->deva", ris, fsmh);
		tm[2] = new TransformMap("*:slp1->roman", ris, fsmh);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			// Parsing runs inside the constructor, so the callbacks below have filled h by the
			// time the object exists; a parser warning, error or fatal error ends construction
			// with an exception.
			saxParser.parse(new File(filename), this);
		}catch (Exception t) {
			throw(t);
		}
	}

	public Hashtable<String,DocumentInfo> getHashtable() {
		return h;
	}

	/**
	 * inputdir must be a readable directory, since listFiles returns null otherwise; files with no
	 * description in h are skipped.
	 */
	public void generateStructures(String inputdir, String outputdir) throws Exception {
		StringBuilder buffer = new StringBuilder();
		StringBuilder vid = new StringBuilder();
		File dir = new File(inputdir); //Scan Directory
        for (File file : dir.listFiles()) { //For each file in Directory:
        	// Restarting offset per file makes each index count its offsets from that file's first
        	// last-level value.
        	offset = 0;
            String fn = file.getName();
            DocumentInfo di = h.get(fn);
            if (di != null) {
            	if (di.name.equals("sbm.txt")) {
					di.name = "sbm.txt";
				}

                // Prepare Regex:
                int numSections = di.sections.size();
                int lastSection = numSections;
				String values[] = new String[numSections];

                StringBuilder patternBuilder = new StringBuilder();
				int n = 1;
				// Each section adds its marker, a capture of everything up to the next ']', and a
				// gap; the last also captures the text after ': '. For markers A and B the pattern
				// is A\[([^\]]+).*B\[([^\]]+).*?: (.*), so 'A[1] B[3]: text' yields 1, 3 and text.
				// Markers are inserted unescaped and act as regex fragments.
				for (SectionInfo si : di.sections) {
					patternBuilder.append(si.value);
					patternBuilder.append("\\[([^\\]]+)");
					if (n < lastSection) {
						patternBuilder.append(".*");
					}else{
						patternBuilder.append(".*?: (.*)");
					}
					++n;
				}
				String pattern = patternBuilder.toString();

				Regex re = new Regex("", pattern);

				// strip the ".txt" suffix
				fn = fn.substring(0, fn.length() - 4);

				BufferedReader br = IOAssistance.openReader(String.format("%s/%s.txt", inputdir, fn));

				BufferedWriter bwIndex = IOAssistance.openWriter(String.format("%s/%s.index", outputdir, fn));

					bw[0] = IOAssistance.openWriter(String.format("%s/%s_page1.slp1", outputdir, fn));
					bw[1] = IOAssistance.openWriter(String.format("%s/%s_page1.deva", outputdir, fn));
					bw[2] = IOAssistance.openWriter(String.format("%s/%s_page1.roman", outputdir, fn));

				bwMap[0] = IOAssistance.openWriter(String.format("%s/%s_map.slp1", outputdir, fn));
				bwMap[1] = IOAssistance.openWriter(String.format("%s/%s_map.deva", outputdir, fn));
				bwMap[2] = IOAssistance.openWriter(String.format("%s/%s_map.roman", outputdir, fn));

				buffer.setLength(0);

                bwIndex.write("<script type='text/javascript'>\n");
                bwIndex.write("var baseOffset = 0;\n");
                bwIndex.write(String.format("var numLevels = %d;\n", numSections));
                bwIndex.write("var levelNames = [");
                String delim = "";
                delims = new String[numSections];
                for (int i = 0; i < numSections; ++i) {
                	bwIndex.write(String.format("%s'%s'",delim, di.sections.get(i).display));
                	delim = ", ";
                	delims[i] = generateTabs(marginSize[i]);
                }
                bwIndex.write("];\n");
                bwIndex.write("var $lists = [];\n");
                bwIndex.write("var bookGeometry =\n");
                bwIndex.write("[\n");
                bwIndex.write("\t{\n");
                bwIndex.write("\t\tvalue: 0,\n");
                bwIndex.write("\t\tsections :\n");
                bwIndex.write("\t\t[\n");
				String line;
                br.readLine(); //skip the first line
				String text = "";
				int lineno  = 2;
				while ((line = br.readLine()) != null) {
					// perform regex & process line
					re.reset(line); //After each line...
					if (re.find()) {
						//Match!
						int gc = re.getGroupCount(); // number of groups != number of sections
						// Groups 1 to gc-1 are the section values and group gc is the text;
						// values[j] holds group j+1 from the last matched line.
						for (int i = 1; i <= gc-1; ++i) {

							int j = i - 1;
							String s = re.getGroup(i);
              String v = values[j];

							//If the group value changed ===> WRITE!
							if (v == null || !v.equals(s)) {
								//write all sections with index >= i
								//Write Close Tags
								if (i != gc-1) {
									// Closing first ends every deeper object left open under the
									// previous value; when v is null, because this level was just
									// cleared or never set, nothing is closed.
									closePreviousElements(bwIndex, v, i, numSections);

									write(bwIndex, 0, String.format("%s{\n", delims[i]));
									delims[i] = ",\n" + generateTabs(marginSize[i]);
									// All-digit values are written bare and anything else quoted,
									// e.g. 3 gives value: 3 and 3a gives value: '3a'.
									write(bwIndex, marginSize[i] + 1, String.format(Regex.matches(s, "\\d+") ? "value: %s,\n" : "value: '%s',\n", s));
								}
								// Only levels with another object level below them open a sections
								// array here; the deepest object level gets its contents from
								// closePreviousElements when it closes.
								if (i < gc - 2) {
									write(bwIndex, marginSize[i] + 1, "sections:\n");
									write(bwIndex, marginSize[i] + 1, "[\n");
									delims[i + 1] = generateTabs(marginSize[i + 1]);
								}else if (i == gc-1) {
									// Last-level values are not written at once but collected, so
									// closePreviousElements can choose the compact or the list
									// form.
									lastSectionValues.add(s);
								}

								if (i != gc-1) {
									//Clear last values
									for (int k = i; k < numSections; ++k) {
										// Clearing from index i, the slots below j, makes every
										// deeper value count as changed on this line even if it
										// equals the old one, so a new parent always gets fresh
										// children.
										values[k] = null;
			        		}
								}

				    		values[j] = s;
				  		}
						}
						//Write Complete Line:
						vid.setLength(0);
						delim = "";
						for (String value : values) {
							vid.append(String.format("%s%s", delim, value));
							delim = ".";
						}
						text = String.format("%s %s\n", vid.toString(), re.getGroup(gc));
					}else if (line.indexOf(": ") != -1) {
						//Extended text
						text = String.format("%s\n", line.substring(line.indexOf(": ") + 2));
						buffer.append(text);
					}else{
						// Lines that neither match nor contain ': ' still produce a page line,
						// written as ??.
						text = "??\n";
					}
					//Write Pages
					++lineno;
					// Every line after the first, matched or not, yields one line in each page
					// file.
					writePages(text);
				}//while lines remain
				//Trailer
				br.close();
				// Passing the empty string rather than null closes from level 1, so the pending
				// last-level values and every open object are written, with a newline after each
				// closing brace.
				closePreviousElements(bwIndex, "", 1, numSections);
				bwIndex.write("\t\t]\n");
			  bwIndex.write("\t}\n");
				bwIndex.write("];\n");
				bwIndex.write("</script>\n\n");
				bwIndex.close();
				for (int i = 0; i < bw.length; ++i) {
					bw[i].close();
					bwMap[i].close();
				}
            }
        }
	}

	/**
	 * Writes the same text once per output, each time passed through the TransformMap at the same
	 * index.
	 */
	private void writePages(String text) throws Exception {
		for (int i = 0; i < bw.length; ++i) {
			bw[i].write(WebServices.transformString(text, tm[i]));
		}
	}
	public void generateTexts(String inputdir, String outputdir) throws Exception {

	}

	/**
	 * Flushes the collected last-level values into the deepest open object, then closes levels
	 * from the deepest down to i; v is the previous value at the changed level, and null means
	 * there is nothing to close. Consecutive integers are written compactly as offset, firstValue
	 * and numVerses, anything else as an array of value objects.
	 */
	void closePreviousElements(BufferedWriter bw, String v, int i, int numSections)
			throws Exception
	{
		if (v != null) {
			// A run like 4, 5, 6 stays sequential, while 4, 6 or 4a breaks it; an empty list
			// counts as sequential, and a single-level document always takes the list form.
			boolean sequential = true;
			int last = -1;
			if (numSections > 1) {
				int n;
				for (String lv : lastSectionValues) {
					intcheck.reset(lv);
					if (intcheck.find()) {
						n = Integer.parseInt(lv);
						if (last == -1) {
							last = n;
						} else if (n == last + 1) {
							last = n;
						} else {
							sequential = false;
							break;
						}
					} else {
						sequential = false;
						break;
					}
				}
			}else{
				sequential = false;
			}

			if (!sequential) {
				if (numSections > 1) {
					// With one level the values go straight into the top-level sections array
					// opened in the index header, so no offset header or array is written.
					write(bw, marginSize[numSections -1]+1, String.format("offset:%d, sections:\n", offset));
					write(bw, marginSize[numSections-1]+1, "[\n");
					
				}
				String delim = generateTabs(marginSize[numSections]);
				for (String lv : lastSectionValues) {
					write(bw, 0, String.format("%s{",delim) );
					delim = ",\n" + generateTabs(marginSize[numSections]);
					write(bw, 0, String.format("value:'%s'", lv));
					write(bw, 0, "}");
				}
				write(bw, 0, "\n");

				
			}else{
				// Setting numSections to 0 when nothing was collected makes the closing loop below
				// start at -1, so it writes no brackets at all.
				if (numSections == 0 || lastSectionValues.size() == 0) {
					numSections = 0;
				}else if (numSections > 1) {
					// E.g. values 1, 2, 3 at offset 10 write offset:10, firstValue:1, numVerses:3,
					// and offset then becomes 13.
					write(bw, marginSize[numSections-1] + 1, String.format("offset:%d, firstValue:%s, numVerses:%d\n", offset, lastSectionValues.get(0), lastSectionValues.size()));
				}else{
					write(bw, marginSize[numSections-1] + 1, String.format("{offset:%d, firstValue:%s, numVerses:%d}\n", offset, lastSectionValues.get(0), lastSectionValues.size()));
				}
			}

			// The offset advances by the number of values flushed, whichever form they took.
			offset += lastSectionValues.size();
			lastSectionValues.clear();

			for (int k = numSections-1; k >= i; --k) {
				// The compact form opened no array in the deepest object, so its ']' is skipped
				// there; every other level closes its sections array before its brace.
				if (!sequential || k != numSections-1) {
					write(bw, marginSize[k] + 1, "]\n");
				}
				write(bw, marginSize[k], "}");
				// The empty v of the final call puts each closing brace on its own line; otherwise
				// the next opening write supplies the comma and newline.
				if (v.length() == 0) {
					write(bw, 0, "\n");
				}
			}
		}
    }

	void write(BufferedWriter bw, int indent, String s) throws Exception {
		bw.write(generateTabs(indent));
		bw.write(s);
	}

	/**
	 * n must not exceed the length of tabString, otherwise substring throws.
	 */
	String generateTabs(int n) {
		return tabString.substring(0,n);
	}

	/*
	 * Event Handler Here:
	 */
	@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Each text element starts a new DocumentInfo, replacing any earlier one with the same
			// name.
			if (qName.equals("text")) {
				//Open New Book
				currentFile = atts.getValue("name");
				h.put(currentFile, new DocumentInfo(currentFile));
			}else if (qName.equals("section")) {
				//Add Section to currentFile
				DocumentInfo di = h.get(currentFile);
				String d = atts.getValue("display");
				String s = atts.getValue("value");
				// Only the presence of cum matters; its value is ignored.
				boolean accumulated = atts.getValue("cum") != null;

				//Add Section
				di.sections.add(new SectionInfo(d, s, accumulated));
			}
		}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
	}
	@Override
	public void warning(SAXParseException exception) throws SAXException {
		// Warnings are not tolerated: throwing here aborts the parse and thus the constructor.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		// Rethrowing keeps the parser's own exception, including its location.
		throw exception;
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
}
