/*
 * Reads a nested XML configuration file and exposes its values as public string fields, most of
 * them directory paths. The constructor runs a SAX parse with this object as the handler.
 * startElement pushes each element name on pathStack, and characters appends text to a buffer
 * keyed by the dotted path of the open elements. endElement reads that buffer, matches the path
 * against a fixed list of names and stores the value, then pops. Directory values are normalized
 * to end in "/", and toString prints the collected values back in the same dotted-path form.
 */
package org.torneren;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class Config
        extends DefaultHandler2
        implements SAXParserHandler,Serializable {
   /**
    * These three fields hold parsing state only; they are transient so a serialized Config carries
    * just the configuration values.
    */
   transient Locator locator;
   /**
    * Names of the currently open elements, outermost first; buildPath joins them into keys such as
    * "config.images.cropped".
    */
   transient ArrayList<String> pathStack=new ArrayList<>();
   /**
    * Text buffers keyed by dotted path. Whitespace between child elements is stored under the
    * parent's path, which matches no field and so is ignored.
    */
   transient Hashtable<String,StringBuilder> buffers=
           new Hashtable<>();
   /**
    * Each value stays null until its element is seen. An element that is present but empty gives
    * "/" for directory fields, because fixup runs on the empty trimmed value.
    */
   public String dataDirectory;
   public String transcoderDirectory;
   public String textsDirectory;
   public String textHeadersDirectory;
   public String textHeadersHTMLDirectory;
   public String textHeadersJsonTranslationDirectory;
   public String textHeadersJsonManuscriptDirectory;
   public String dictionaryHeadersDirectory;
   public String dictionaryHeadersHTMLDirectory;
   public String masterCatalog;
   public String imagesLayout;
   public String imageAnnotations;
   public String catalogEntriesOriginal;
   public String catalogEntriesWithFacsimiles;
   public String catalogEntriesHTML;
   public String imagesSitaAnnotated;
   public String imagesSitaAnnotatedReduced;
   public String imagesCropped;
   public String imagesCroppedReduced;
   public String croppedXMLOriginal;
   public String croppedXMLRepaired;
   public String titusDirectory;
   public String SLDirectory;
   public String demoDirectory;
   public String htmlDirectory;
   public Config(String fileName)
           throws Exception {
      SAXParserFactory factory=SAXParserFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      SAXParser saxParser=factory.newSAXParser();
      try {
         // The whole parse runs inside the constructor, so once it returns every field found in
         // the file is filled; any parse or I/O failure propagates to the caller.
         saxParser.parse(new File(fileName),this);
      } catch(Exception ex) {
         throw ex;
      }
   }
   private void push(String qName) {
      pathStack.add(qName);
   }
   /**
    * Removes and returns the innermost element name, or returns null when no element is open.
    */
   private String pop() {
      String temp=null;
      int last=pathStack.size()-1;
      if(last >= 0) {
         temp=pathStack.get(last);
         pathStack.remove(last);
      }
      return temp;
   }
   /**
    * Returns the same value as pop but leaves the stack unchanged.
    */
   private String peek() {
      String temp=null;
      int last=pathStack.size()-1;
      if(last >= 0) {
         temp=pathStack.get(last);
      }
      return temp;
   }
   /**
    * Joins the open element names with "." and no leading dot, so the stack [config, utilities,
    * demo] gives "config.utilities.demo".
    */
   private String buildPath() {
      StringBuilder sb=new StringBuilder();
      String delim="";
      for(String name : pathStack) {
         sb.append(String.format("%s%s",delim,name));
         delim=".";
      }
      return sb.toString();
   }
   /**
    * Prefixes the message with the line number that the parser reports through the locator handed
    * to setDocumentLocator.
    */
   private void displayError(String msg) {
      System.out.format("Line %d: %s\n",
              locator.getLineNumber(),msg);
   }
   /**
    * Warnings are printed rather than thrown, so they do not stop the parse by themselves.
    */
   @Override
   public void warning(SAXParseException exception)
           throws SAXException {
      displayError(exception.getMessage());
   }
   /**
    * Recoverable errors are likewise printed rather than thrown.
    */
   @Override
   public void error(SAXParseException exception)
           throws SAXException {
      displayError(exception.getMessage());
   }
   @Override
   public void fatalError(SAXParseException exception)
           throws SAXException {
      displayError(exception.getMessage());
   }
   @Override
   public void setDocumentLocator(Locator locator) {
      this.locator=locator;
   }
   @Override
   public void startDocument()
           throws SAXException {
   }
   @Override
   public void endDocument()
           throws SAXException {
   }
   @Override
   public void startPrefixMapping(String prefix,String uri)
           throws SAXException {
   }
   @Override
   public void endPrefixMapping(String prefix)
           throws SAXException {
   }
   @Override
   public void startElement(String uri,String localName,
                            String qName,Attributes atts)
           throws SAXException {
      // Only the element name is recorded and attributes are ignored, so every setting must be
      // given as element text.
      push(qName);
   }
   /**
    * Appends a trailing "/" when it is missing, so "data" becomes "data/" while "data/" stays as
    * it is; callers can then append file names directly.
    */
   private String fixup(String s) {
      if(!s.endsWith("/")) {
         s=s+"/";
      }
      return s;
   }
   @Override
   public void endElement(String uri,String localName,
                          String qName)
           throws SAXException {
      // The path is built before pop, so it still ends with the element being closed.
      String path=buildPath();
      StringBuilder buffer=buffers.get(path);
      String value="";
      if(buffer != null) {
         // Trimming keeps the newlines and indentation around the text in the file out of the
         // stored paths.
         value=buffer.toString().trim();
         // Clearing the buffer stops a repeated element at the same path from piling its text onto
         // the earlier value.
         buffer.setLength(0);
      }
      // Paths are matched exactly, including case, and an unknown path sets nothing. For example,
      // <config><images><cropped> img/c </cropped></images></config> gives imagesCropped the value
      // "img/c/".
      if(path.equals("config.dataDirectory")) {
         dataDirectory=fixup(value);
      } else if(path.equals("config.masterCatalog")) {
         masterCatalog=value;
      } else if(path.equals("config.imagesLayout")) {
         imagesLayout=value;
      } else if(path.equals("config.imageAnnotations")) {
         imageAnnotations=fixup(value);
      } else if(path.
              equals("config.catalogEntries.manuscripts.headers")) {
         catalogEntriesOriginal=fixup(value);
      } else if(path.equals(
              "config.catalogEntries.manuscripts.headersWithFacsimiles")) {
         catalogEntriesWithFacsimiles=fixup(value);
      } else if(path.equals(
              "config.catalogEntries.manuscripts.HTML")) {
         catalogEntriesHTML=fixup(value);
      } else if(path.
              equals("config.catalogEntries.texts.content")) {
         textsDirectory=fixup(value);
      } else if(path.
              equals("config.catalogEntries.texts.headers")) {
         textHeadersDirectory=fixup(value);
      } else if(path.
              equals("config.catalogEntries.texts.HTML")) {
         textHeadersHTMLDirectory=fixup(value);
      } else if(path.equals(
              "config.catalogEntries.texts.jsonForTranslation")) {
         textHeadersJsonTranslationDirectory=fixup(value);
      } else if(path.equals(
              "config.catalogEntries.texts.jsonForManuscript")) {
         textHeadersJsonManuscriptDirectory=fixup(value);
      } else if(path.equals(
              "config.catalogEntries.dictionaries.headers")) {
         dictionaryHeadersDirectory=fixup(value);
      } else if(path.equals(
              "config.catalogEntries.dictionaries.HTML")) {
         dictionaryHeadersHTMLDirectory=fixup(value);
      } else if(path.equals("config.images.sitaAnnotated")) {
         imagesSitaAnnotated=fixup(value);
      } else if(path.equals("config.images.reducedSitaAnnotated")) {
         imagesSitaAnnotatedReduced=fixup(value);
      } else if(path.equals("config.images.cropped")) {
         imagesCropped=fixup(value);
      } else if(path.equals("config.images.reducedCropped")) {
         imagesCroppedReduced=fixup(value);
      } else if(path.equals("config.croppedXML.original")) {
         croppedXMLOriginal=fixup(value);
      } else if(path.equals("config.croppedXML.repaired")) {
         croppedXMLRepaired=fixup(value);
      } else if(path.equals("config.utilities.transcoders")) {
         transcoderDirectory=fixup(value);
      } else if(path.equals("config.utilities.titusDirectory")) {
         titusDirectory=fixup(value);
      } else if(path.equals("config.utilities.SLDirectory")) {
         SLDirectory=fixup(value);
      } else if(path.equals("config.utilities.demo")) {
         demoDirectory=fixup(value);
      } else if(path.equals("config.html.htmlDirectory")) {
         htmlDirectory=fixup(value);
      }
      // pop comes last so that buildPath above saw the full path.
      pop();
   }
   @Override
   public void characters(char[] ch,int start,int length)
           throws SAXException {
      // Text for one element may arrive in several chunks; appending them to that path's buffer
      // joins them before endElement reads the result.
      String path=buildPath();
      StringBuilder sb=buffers.get(path);
      if(sb == null) {
         sb=new StringBuilder();
         buffers.put(path,sb);
      }
      sb.append(new String(ch,start,length));
   }
   @Override
   public void comment(char[] ch,int start,int length)
           throws SAXException {
   }
   @Override
   public String toString() {
      StringBuilder sb=new StringBuilder();
      sb.append(String.format("config.dataDirectory=%s\n",dataDirectory));
      sb.append(String.format("config.masterCatalog=%s\n",masterCatalog));
      sb.append(String.format("config.imagesLayout=%s\n",imagesLayout));
      sb.append(String.format("config.imageAnnotations=%s\n",imageAnnotations));
      sb.append(String.format("config.catalogEntries.manuscripts.headers=%s\n",
              catalogEntriesOriginal));
      sb.append(String.format("config.catalogEntries.manuscripts.headersWithFacsimiles=%s\n",
              catalogEntriesWithFacsimiles));
      sb.append(String.format("config.catalogEntries.manuscripts.HTML=%s\n",
              catalogEntriesHTML));
      sb.append(String.format("config.catalogEntries.texts.content=%s\n",
              textsDirectory));
      sb.append(String.format("config.catalogEntries.texts.headers=%s\n",
              textHeadersDirectory));
      sb.append(String.format("config.catalogEntries.texts.HTML=%s\n",
              textHeadersHTMLDirectory));
      sb.append(String.format("config.catalogEntries.texts.jsonForTranslation=%s\n",
              textHeadersJsonTranslationDirectory));
      sb.append(String.format("config.catalogEntries.texts.jsonForManuscript=%s\n",
              textHeadersJsonManuscriptDirectory));
      sb.append(String.format("config.catalogEntries.dictionaries.headers=%s\n",
              dictionaryHeadersDirectory));
      sb.append(String.format("config.catalogEntries.dictionaries.HTML=%s\n",
              dictionaryHeadersHTMLDirectory));
      sb.append(String.format("config.images.sitaAnnotated=%s\n",
              imagesSitaAnnotated));
      sb.append(String.format("config.images.reducedSitaAnnotated=%s\n",
              imagesSitaAnnotatedReduced));
      sb.append(String.format("config.images.cropped=%s\n",imagesCropped));
      sb.append(String.format("config.images.reducedCropped=%s\n",
              imagesCroppedReduced));
      sb.append(String.format("config.croppedXML.original=%s\n",
              croppedXMLOriginal));
      sb.append(String.format("config.croppedXML.repaired=%s\n",
              croppedXMLRepaired));
      sb.append(String.format("config.utilities.transcoders=%s\n",
              transcoderDirectory));
      sb.append(String.format("config.utilities.titusDirectory=%s\n",
              titusDirectory));
      sb.append(String.format("config.utilities.SLDirectory=%s\n",
              SLDirectory));
      sb.append(String.format("config.utilities.demo=%s\n",
              demoDirectory));
      sb.append(String.format("config.html.htmlDirectory=%s\n",
              htmlDirectory));
      return sb.toString();
   }
}
